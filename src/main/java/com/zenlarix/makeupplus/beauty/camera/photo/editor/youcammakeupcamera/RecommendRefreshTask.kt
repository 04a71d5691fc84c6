/*
 * Runnable that calls refresh on the given recommend camera controller.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

internal class RecommendRefreshTask(private val ctrl: AiRecommendCameraCtrl) : Runnable {
    override fun run() = this.ctrl.refresh()

}
