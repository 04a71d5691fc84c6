/*
 * Wraps a Kotlin lambda as an RxJava Action that invokes it in run().
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel

import io.reactivex.functions.Action

private class FunctionAction(private val action: () -> Unit) : Action {

    override fun run() {
        action()
    }
}
