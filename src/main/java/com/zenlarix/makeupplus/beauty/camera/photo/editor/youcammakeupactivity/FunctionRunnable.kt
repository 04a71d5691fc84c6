/*
 * Adapts a Kotlin no-argument lambda to an RxJava Action by calling it from run.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import io.reactivex.functions.Action

private class FunctionRunnable(private val function: () -> Unit) : Action {
    override fun run() = function()
}
