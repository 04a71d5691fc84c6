/*
 * Runnable that starts shade finding on its controller through
 * ShadeFinderCameraCtrl.startShadeFinder.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

class ShadeFinderStartTask(private val ctrl: ShadeFinderCameraCtrl) : Runnable {
    override fun run() {
        ShadeFinderCameraCtrl.startShadeFinder(ctrl)
    }
}
