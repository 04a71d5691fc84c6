/*
 * Applies eye shadow colours to the camera as a palette pattern effect, for either all recommended
 * products or only the applied ones, using the pattern selected in patternAdapter. setApplyEnabled
 * resolves the colours and tags each one with the mode's palette id. It then builds the effect
 * through buildPatternEffect, saves the layer and submits the config synchronously.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.pf.common.utility.CollectionUtils
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.makeupcam.camera.PaletteConfig.PaletteColor
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import java.util.concurrent.ExecutionException
import android.util.Log

/** 眼影面板 */
class EyeShadowPanel2 : AiProductBasePanel() {

    private var cache: HashMap<Any, Any>? = null

    companion object {
        /**
         * Wraps each colour in its own PaletteColor with its list index as the position, so three
         * colours give entries indexed 0, 1 and 2. It returns the effect as registered by
         * PanelDataCenter.
         */
        fun buildPatternEffect(patternId: String, paletteId: String,
                               paletteColors: List<YMKPrimitiveData.ColorValue>): ApplyEffectCtrl.PatternEffect {
            val list = ArrayList<PaletteColor?>()
            for (i in paletteColors.indices) {
                val role = PaletteColor(patternId, paletteId, 0, i, listOf(paletteColors[i]))
                list.add(role)
            }
            return PanelDataCenter.registerPatternEffect(ApplyEffectCtrl.PatternEffect.PatternEffectBuilder()
                .colors(list)
                .paletteId(paletteId)
                .mode(BeautyMode.EYE_SHADOW)
                .build())
        }
    }

    override fun getBeautyMode(): BeautyMode = BeautyMode.EYE_SHADOW

    /**
     * Returns without submitting when the id list is empty, the selected pattern position is
     * invalid, or the selected item has no pattern id.
     */
    override fun setApplyEnabled(applyAll: Boolean) {
        val ids: List<String>
        if (applyAll) {
            ids = AiProductBasePanel.getRecommendedGuids(beautyMode)
        } else {
            ids = AiProductBasePanel.getAppliedIds(beautyMode)
        }
        val list = ids
        if (CollectionUtils.isEmpty(list)) {
            return
        }
        val position = if (patternAdapter == null) -1 else patternAdapter!!.getSelectedPosition()
        if (patternAdapter?.isValidPosition(position) != true) {
            return
        }
        var patternId: String? = null
        val item = patternAdapter?.getSelectedItem()
        if (item == null) return
        patternId = item.pattern.patternId
        if (patternId == null) return
        val arrayList = ArrayList<YMKPrimitiveData.ColorValue>()
        for (i in list!!) {
            val nonPrefix = AiProductBasePanel.trimColorCode(i)
            val findColor: YMKPrimitiveData.ColorValue
            // With applyAll, a colour already in colorMap under the trimmed code is reused;
            // otherwise one is created from the untrimmed id.
            if (applyAll && colorMap!!.keys.contains(nonPrefix)) {
                findColor = colorMap!![nonPrefix]!!
            } else {
                findColor = AiProductBasePanel.createColor(beautyMode, i)
            }
            findColor.setPaletteId(AiProductBasePanel.paletteIdFor(beautyMode))
            arrayList.add(findColor)
        }
        var builder = cameraUi.makeupCamKernel.applyEffectCtrl.mode(beautyMode)
            .patternId(patternId)
            .source("ai_product")
            .colors(arrayList)
            .patternEffect(buildPatternEffect(patternId, "ai_product", arrayList))
        // layer(0) is saved through PanelDataCenter before build() is called on the same builder.
        PanelDataCenter.savePanelLayer(beautyMode, builder.layer(0))
        val config = builder.build()
        try {
            // Blocks until the kernel finishes. An interrupt sets the interrupt flag again, and a
            // failure is logged with no retry.
            cameraUi.makeupCamKernel.submit(config).get()
        } catch (e: InterruptedException) {
            Log.e("EyeShadowPanel2", "submit interrupted", e)
            Thread.currentThread().interrupt()
        } catch (e: ExecutionException) {
            Log.e("EyeShadowPanel2", "submit failed", e)
        }
    }

    override fun clearViewCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
