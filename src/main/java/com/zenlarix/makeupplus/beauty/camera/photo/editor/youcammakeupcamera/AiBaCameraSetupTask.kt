/*
 * Runnable that sets up the given AiBaCameraCtrl's camera, and only after setupCamera returns,
 * posts LiveMakeupDisableTask to that controller's handler.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

class AiBaCameraSetupTask internal constructor(private val ctrl: AiBaCameraCtrl) : Runnable {
    override fun run() {
        AiBaCameraCtrl.setupCamera(ctrl)

        this.scheduleStop()
    }

    private fun scheduleStop() {
        AiBaCameraCtrl.getHandler(ctrl).post(LiveMakeupDisableTask)
    }
}
