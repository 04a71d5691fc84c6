/*
 * Feeds BaseLookLoader with the favorite looks. The stored favorite GUIDs are turned into look
 * items by GuidToLookMapper, which reverses their order and drops shop looks without metadata.
 * isFavoriteOnly marks this loader as favorites-only.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraView
import io.reactivex.Single

/** Provides LookEffectItems of all favorite looks.  */
internal class FavoriteLookSource(panel: BasePanelFragment, cameraCtrl: LiveCameraView) : BaseLookLoader<LookEffectItem.BaseLookItem>(panel, cameraCtrl) {

    override fun loadLooks(): Single<List<LookEffectItem.BaseLookItem>> =
            PanelDataCenter.getMakeupCamFavoriteLookGuids().map(GuidToLookMapper)

    override fun isFavoriteOnly(): Boolean = true
}
