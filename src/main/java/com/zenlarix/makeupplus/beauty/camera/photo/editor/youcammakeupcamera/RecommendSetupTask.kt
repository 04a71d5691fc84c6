/*
 * Sets up the recommend camera, then posts a task to the controller's handler that later clears
 * the focus-moving flag.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

class RecommendSetupTask internal constructor(private val ctrl: AiRecommendCameraCtrl) : Runnable {
    override fun run() {
        AiRecommendCameraCtrl.setupCamera(this.ctrl)

        this.scheduleStop()
    }

    private fun scheduleStop() {
        AiRecommendCameraCtrl.getHandler(this.ctrl).post(RecommendDisableTask)
    }
}
