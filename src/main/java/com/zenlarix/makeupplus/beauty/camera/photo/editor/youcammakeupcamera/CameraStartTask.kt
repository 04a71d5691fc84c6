/*
 * Runnable that starts the camera for the given controller.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

internal class CameraStartTask(private val ctrl: AiBaCameraCtrl) : Runnable {
    override fun run() = AiBaCameraCtrl.startCamera(ctrl)
}
