/*
 * Starts focusing on the given controller, then queues FocusMoveStopTask on that controller's
 * handler, so the focus-moving flag is cleared on a later handler turn.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

class FocusMoveTask(private val ctrl: ShadeFinderCameraCtrl) : Runnable {
    override fun run() {
        ShadeFinderCameraCtrl.startFocus(ctrl)
        postFocusMoveStop()
    }

    private fun postFocusMoveStop() {
        ShadeFinderCameraCtrl.getHandler(ctrl).post(FocusMoveStopTask)
    }
}
