/*
 * Runnable that starts the preview on the given recommend camera controller.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

internal class StartPreviewTask(private val ctrl: AiRecommendCameraCtrl) : Runnable {
    override fun run() = this.ctrl.startPreview()
}
