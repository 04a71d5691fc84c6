/*
 * Applies lip colours to the camera for either all recommended products or only the applied ones.
 * The pattern comes from resolvePatternId, not from a pattern list selection. setApplyEnabled
 * builds a pattern effect with palette id "ai_product" and collects the colours. It then saves
 * layer 0 through PanelDataCenter and submits the config, blocking until it completes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.pf.common.utility.CollectionUtils
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import android.util.Log
import java.util.concurrent.ExecutionException

/** 唇色面板 */
class LipstickPanel2 : AiProductBasePanel() {

    private var cache: HashMap<Any, Any>? = null

    override fun getBeautyMode(): BeautyMode = BeautyMode.LIP_STICK

    override fun setApplyEnabled(applyAll: Boolean) {
        val list: List<String?>
        if (applyAll) {
            list = AiProductBasePanel.getRecommendedGuids(beautyMode)
        } else {
            list = AiProductBasePanel.getAppliedIds(beautyMode)
        }
        if (CollectionUtils.isEmpty(list)) {
            return
        }
        // The pattern id is resolved before any colours are built, and it is the empty string when
        // no pattern candidate exists.
        val patternId = resolvePatternId(applyAll)
        val patternEffect = ApplyEffectCtrl.PatternEffect.PatternEffectBuilder()
            .mode(beautyMode).paletteId("ai_product").patternId(patternId).build()
        val arrayList = ArrayList<YMKPrimitiveData.ColorValue>()
        for (i in list) {
            val nonPrefix = AiProductBasePanel.trimColorCode(i!!)
            val findColor: YMKPrimitiveData.ColorValue
            // A colour reused from colorMap keeps its existing palette id; only colours created
            // from the id get the mode's palette id.
            if (applyAll && colorMap!!.keys.contains(nonPrefix)) {
                findColor = colorMap!![nonPrefix]!!
            } else {
                findColor = AiProductBasePanel.createColor(beautyMode, i!!)
                findColor.setPaletteId(AiProductBasePanel.paletteIdFor(beautyMode))
            }
            arrayList.add(findColor)
        }
        var builder = cameraUi.makeupCamKernel.applyEffectCtrl.mode(beautyMode)
            .patternId(patternId)
            .source("ai_product")
            .colors(arrayList)
            .patternEffect(PanelDataCenter.registerPatternEffect(patternEffect))
        PanelDataCenter.savePanelLayer(beautyMode, builder.layer(0))
        val config = builder.build()
        try {
            // Waits on the kernel. An interrupt sets the interrupt flag again, and an execution
            // failure is only logged.
            cameraUi.makeupCamKernel.submit(config).get()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            Log.w("LipstickPanel2", "Lip effect submission interrupted", e)
        } catch (e: ExecutionException) {
            Log.e("LipstickPanel2", "Lip effect submission failed", e)
        }
    }

    /**
     * Example: with applyAll and a selected product whose paletteId is non-empty, that id is
     * looked up and the pattern's guid is returned. Otherwise, including when there is no selected
     * item, the first id from getPatternIdsForMode is used, or "" if that list is empty. Both
     * lookups block on blockingGet.
     */
    fun resolvePatternId(applyAll: Boolean): String {
        if (applyAll) {
            val pid: String = productAdapter?.getSelectedItem()?.paletteId ?: ""
            if (pid.isNotEmpty()) {
                val pattern: YMKPrimitiveData.PatternData? = PanelDataCenter.getPatternById(pid).blockingGet()
                return pattern!!.guid
            }
        }
        val candidate = AiProductBasePanel.getPatternIdsForMode(beautyMode).blockingGet()
        return if (!CollectionUtils.isEmpty(candidate)) candidate[0] else ""
    }

    override val isPatternButtonVisible: Boolean = false

    override fun clearViewCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
