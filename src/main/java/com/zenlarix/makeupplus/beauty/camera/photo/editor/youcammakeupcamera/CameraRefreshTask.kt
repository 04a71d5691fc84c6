/*
 * Runnable that calls refresh on the given camera controller when run.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

internal class CameraRefreshTask(private val ctrl: AiBaCameraCtrl) : Runnable {
    override fun run() = ctrl.refresh()
}
