/*
 * Supplies the look panel with the makeup look GUIDs from PanelDataCenter. GuidListMapper sorts
 * them in natural string order before the adapter receives them, and selection is always reported
 * as locked.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraView
import io.reactivex.Single
import io.reactivex.functions.Function
import java.util.Collections

class CollectionPanelLoader(panel: LookEffectPanel, cameraCtrl: LiveCameraView) : LookEffectAdapter<LookEffectItem.BaseLookItem>(panel, cameraCtrl) {

    override fun refreshLooks(): Single<List<String>> {
        return PanelDataCenter.getMakeupLookGuids().map(GuidListMapper)
    }

    override fun isSelectionLocked(): Boolean {
        return true
    }

    private object GuidListMapper : Function<List<String>, List<String>> {
        // Sorts the look GUIDs in place.
        override fun apply(lookGUIDs: List<String>): List<String> {
            // Collections.sort on an unmodifiable list throws UnsupportedOperationException, which
            // would surface as an error of the returned Single.
            Collections.sort(lookGUIDs)
            return lookGUIDs
        }
    }
}
