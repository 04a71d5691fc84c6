/*
 * Rx action that sets the camera flag of the setup task's controller to true, then closes that
 * controller's loading indicator.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import io.reactivex.functions.Action

class CloseAction(private val setupTask: CameraSetupTask) : Action {
    override fun run() {
        ShadeFinderCameraCtrl.setCameraFlag(setupTask.ctrl, true)
        setupTask.ctrl.getLoadingIndicator().close()
    }
}
