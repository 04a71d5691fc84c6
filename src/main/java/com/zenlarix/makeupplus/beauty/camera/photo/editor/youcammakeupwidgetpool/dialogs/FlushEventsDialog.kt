/*
 * Shows progress while queued analytics events are sent, then asks the user to confirm before
 * running the supplied action. The constructor registers a flush listener whose queue-size reports
 * drive a percentage on the bar. show either starts the flush or, with nothing pending, jumps to
 * 100 and closes after one second. Each dismiss unregisters the listener and opens the completion
 * prompt, whose yes button runs actionDone.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs

import android.app.Activity
import android.content.DialogInterface
import android.widget.ProgressBar
import android.widget.TextView
import com.cyberlink.uma.UMA
import com.cyberlink.uma.countly.Countly
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.pf.common.AppContext
import com.pf.common.utility.Log
import w.dialogs.AlertDialog
import w.dialogs.BaseDialog

class FlushEventsDialog(activity: Activity, private val actionDone: Runnable) : BaseDialog(activity, R.layout.flush_events_progress_dialog, 0) {
    private var totalEvents = 0
    private var lastRemaining = 0
    private val statusText: TextView = findViewById<TextView>(R.id.download_text)!!
    private val progressBar: ProgressBar = findViewById<ProgressBar>(R.id.progress_bar)!!

    /**
     * Reports may arrive off the UI thread. The counters update in place, while the view changes
     * are posted through runOnUiThread.
     */
    private var flushListener: Countly.FlushListener = object : Countly.FlushListener {
        override fun onFlushDone() {
            Log.d("FlushEventsProgressDialog", "onFlushDone")
            AppContext.postDelayed({ this@FlushEventsDialog.dismiss() }, 1000L)
        }

        override fun onRemainingQueueSizeChanged(remainingQueueSize: Int) {
            // Grow the estimated total when new events were queued since the last report
            if (totalEvents == 0) {
                // The first report counts the events still remaining plus the one just sent, so 4
                // remaining gives a total of 5. For non-negative sizes this makes totalEvents at
                // least 1 before the division below.
                totalEvents = remainingQueueSize + 1
            } else if (remainingQueueSize >= lastRemaining) {
                // A size no smaller than the last one means new events were queued. For example,
                // with a last value of 3 and a new value of 6, the total grows by 4.
                totalEvents += remainingQueueSize - lastRemaining + 1
            }
            AppContext.runOnUiThread({
                Log.d("FlushEventsProgressDialog", "remainingQueueSize: $remainingQueueSize")
                // For example, a total of 5 with 3 remaining gives (5-3)*100/5 = 40. A total of 9
                // with 6 remaining gives 33, because integer division rounds down.
                progressBar.progress = (totalEvents - remainingQueueSize) * 100 / totalEvents
                updateProgressText(progressBar.progress)
            })
            // This is recorded after the check, so the next report is compared against this one.
            lastRemaining = remainingQueueSize
        }
    }

    init {
        statusText.text = String.format(activity.resources.getString(R.string.data_sending), 0)
        progressBar.max = 100
        Countly.addFlushListener(flushListener)
    }

    override fun show() {
        super.show()
        Log.d("FlushEventsProgressDialog", "Countly.hasPendingEvents(): " + Countly.hasPendingEvents())
        if (Countly.hasPendingEvents()) {
            UMA.flushEvents()
        } else {
            progressBar.progress = 100
            updateProgressText(100)
            AppContext.postDelayed({ this.dismiss() }, 1000L)
        }
    }

    /**
     * Unregisters the listener so later flush reports no longer reach this dialog. dismiss is also
     * reached from the delayed posts in onFlushDone and show.
     */
    override fun dismiss() {
        super.dismiss()
        Countly.removeFlushListener(flushListener)
        showFlushCompleteDialog()
    }

    private fun updateProgressText(progress: Int) {
        statusText.text = String.format(hostActivity().resources.getString(R.string.data_sending), progress)
    }

    private fun showFlushCompleteDialog() {
        AlertDialog.AlertDialogBuilder(hostActivity()).setDefaultStyle().setMessage(R.string.flush_events_complete_prompt).setPositiveButton(R.string.btn_yes, DialogInterface.OnClickListener { _, _ -> actionDone.run() }).show()
    }
}
