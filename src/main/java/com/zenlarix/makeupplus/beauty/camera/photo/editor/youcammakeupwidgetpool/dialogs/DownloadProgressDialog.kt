/*
 * A modal progress dialog for downloads. The back key is swallowed so the user cannot close it.
 * When auto-hide is on, the dialog hides itself once progress reaches the bar's maximum.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs

import android.app.Activity
import android.view.KeyEvent
import android.widget.ProgressBar
import android.widget.TextView
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import w.dialogs.BaseDialog

class DownloadProgressDialog(activity: Activity, private val mAutoHide: Boolean, layoutId: Int) : BaseDialog(activity, layoutId) {
    private val mDownloadText: TextView
    private val mProgressBar: ProgressBar

    /**
     * The views are resolved once, at construction. The layoutId passed in must contain both ids,
     * or the !! throws.
     */
    init {
        mDownloadText = findViewById<TextView>(R.id.download_text)!!
        mProgressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event)
    }

    fun setDownloadText(stringResId: Int) {
        mDownloadText.setText(stringResId)
    }

    /**
     * With a max of 100, a progress of 100 hides the dialog; hide keeps it alive rather than
     * dismissing it. Call setMax before any updates so the comparison uses the intended maximum.
     */
    fun updateProgress(progress: Int) {
        mProgressBar.progress = progress
        if (mAutoHide && progress == mProgressBar.max) {
            hide()
        }
    }

    fun setMax(max: Int) {
        mProgressBar.max = max
    }
}
