/*
 * Ignores the emitted value and posts ConfigureRunnable to the controller's handler, so
 * configuration runs on that handler's thread.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import io.reactivex.functions.Consumer

class PostConfigureConsumer internal constructor(
    val setupRunnable: CameraSetupRunnable
) : Consumer<Any> {
    override fun accept(value: Any) {
        AiBaCameraCtrl.getHandler(this.setupRunnable.ctrl).post(ConfigureRunnable(this))
    }
}
