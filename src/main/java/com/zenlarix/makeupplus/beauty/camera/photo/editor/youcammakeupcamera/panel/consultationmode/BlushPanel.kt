/*
 * Applies blush colours to the camera for either all recommended products or only the applied
 * ones, using the pattern selected in patternAdapter. setApplyEnabled stops early when the id list
 * is empty, no valid pattern is selected or the pattern has no id. Otherwise it saves the pattern
 * id through PanelDataCenter and submits a built effect config, waiting for it to finish.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import java.util.concurrent.ExecutionException
import android.util.Log

/** 腮红面板 */
class BlushPanel : AiProductBasePanel() {

    private var cache: HashMap<Any, Any>? = null

    override fun getBeautyMode(): BeautyMode = BeautyMode.BLUSH

    override fun setApplyEnabled(applyAll: Boolean) {
        val ids: List<String>
        if (applyAll) {
            // applyAll picks the recommended guids, and false picks only the ids already applied
            // for this mode.
            ids = AiProductBasePanel.getRecommendedGuids(beautyMode)
        } else {
            ids = AiProductBasePanel.getAppliedIds(beautyMode)
        }
        val list =  ids
        if (CollectionUtils.isEmpty(list)) {
            return
        }
        val patCtrl = patternAdapter
        val position = if (patCtrl == null) -1 else patCtrl!!.selectedPosition
        if (patternAdapter?.isValidPosition(position) != true) {
            return
        }
        val arrayList = ArrayList<YMKPrimitiveData.ColorValue>()
        for (i in list!!) {
            val findColor = AiProductBasePanel.createColor(beautyMode, i)
            arrayList.add(findColor)
        }
        var patternId: String? = null
        val item = patternAdapter?.getSelectedItem()
        if (item == null) return
        patternId = item.pattern.patternId
        if (patternId == null) return
        PanelDataCenter.savePanelData(beautyMode, patternId)
        val config = cameraUi.makeupCamKernel.applyEffectCtrl.mode(beautyMode)
            .patternId(patternId)
            .source("ai_product")
            .colors(arrayList)
            .build()
        try {
            // get() blocks the calling thread until the kernel has applied the effect. An
            // interrupt sets the thread's interrupt flag again, and a failed effect is only
            // logged.
            cameraUi.makeupCamKernel.submit(config).get()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            Log.w("BlushPanel", "apply blush interrupted", e)
        } catch (e: ExecutionException) {
            Log.e("BlushPanel", "apply blush failed", e)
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
