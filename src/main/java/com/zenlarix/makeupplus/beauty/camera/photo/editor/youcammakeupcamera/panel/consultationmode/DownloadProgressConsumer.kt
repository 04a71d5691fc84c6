/*
 * Receives download task progress and passes each fraction to the ProgressListener on the
 * activity's UI thread, where the listener updates views.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import android.app.Activity
import com.pf.common.network.DownloadTask
import io.reactivex.functions.Consumer

internal class DownloadProgressConsumer(private val activity: Activity, private val listener: AiBaTryLookAdapter.ProgressListener) : Consumer<DownloadTask.Progress> {

    override fun accept(taskProgress: DownloadTask.Progress?) {
        // Null progress events are skipped.
        if (taskProgress == null) return

        val progress = taskProgress.progress
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(ProgressRunnable(progress))
    }

    private inner class ProgressRunnable(private val progress: Double) : Runnable {

        override fun run() {
            listener.onProgress(progress)
        }
    }
}
