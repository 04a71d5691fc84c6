/*
 * Final step of the frame wait: sets the controller's focus flag back to true, then closes the
 * controller's closeable.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import io.reactivex.functions.Action

class FinishAction internal constructor(
    private val setupRunnable: CameraSetupRunnable
) : Action {
    override fun run() {
        AiBaCameraCtrl.setFocusFlag(this.setupRunnable.ctrl, true)
        this.setupRunnable.ctrl.getCloseable().close()
    }
}/*FinishAction*/
