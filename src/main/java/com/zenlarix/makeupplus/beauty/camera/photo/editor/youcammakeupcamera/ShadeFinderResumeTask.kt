/*
 * Runnable that resumes shade finding on its controller when a handler runs it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

class ShadeFinderResumeTask(private val ctrl: ShadeFinderCameraCtrl) : Runnable {
    override fun run() {
        ctrl.resumeShadeFinder()
    }
}
