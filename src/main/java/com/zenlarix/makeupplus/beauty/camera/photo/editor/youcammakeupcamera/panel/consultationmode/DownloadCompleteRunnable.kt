/*
 * Wraps a ProgressListener as an Rx Action, so that doFinally in resolveLookId can signal
 * completion.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import io.reactivex.functions.Action

internal class DownloadCompleteRunnable(private val listener: AiBaTryLookAdapter.ProgressListener) : Action {

    override fun run() {
        listener.onComplete()
    }
}
