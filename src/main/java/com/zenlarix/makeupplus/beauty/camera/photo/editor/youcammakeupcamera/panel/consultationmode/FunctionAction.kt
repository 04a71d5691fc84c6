/*
 * Adapts a Kotlin lambda into an RxJava Action, invoking the callback every time run is called.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import io.reactivex.functions.Action

/**
 * RxJava Action 包装：执行传入的回调。
 */
class FunctionAction(private val callback: () -> Unit) : Action {
    @Throws(Throwable::class)
    override fun run() {
        callback()
    }
}
