/*
 * On any emitted value, posts a new PostSetupRunnable to the controller's handler, so the setup
 * task's mode is applied when that handler runs it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import io.reactivex.functions.Consumer

class PostSetupConsumer(val setupTask: CameraSetupTask) : Consumer<Any> {
    override fun accept(t: Any) {
        ShadeFinderCameraCtrl.getHandler(setupTask.ctrl).post(PostSetupRunnable(this))
    }
}
