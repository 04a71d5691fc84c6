/*
 * Runnable that stops the camera for the given controller.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

internal class CameraStopTask(private val ctrl: AiBaCameraCtrl) : Runnable {
    override fun run() = AiBaCameraCtrl.stopCamera(ctrl)
}
