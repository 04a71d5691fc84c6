/*
 * A confirmation dialog whose only button closes it, with a subtitle that switches between a
 * new-look message and a new-color message. The live-preview flag is stored through a setter but
 * is not read by the code shown here.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import w.dialogs.BaseDialog

class ConfirmDialog(activity: Activity) :
        BaseDialog(activity, R.layout.kiss_and_try_dialog) {

    // Whether the dialog was opened from the live preview (kept for the dialog's caller).
    private var fromLivePreview = false

    fun setFromLivePreview(fromLivePreview: Boolean) {
        this.fromLivePreview = fromLivePreview
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<View>(R.id.kissAndTryOkButton)!!.setOnClickListener { dismiss() }
    }

    /**
     * Looks up the subtitle view with !!, so call this only after the content view exists, that is
     * after onCreate. true picks the new-look string and false picks the new-color string.
     */
    fun setSubtitle(newLook: Boolean) {
        val subtitle = findViewById<TextView>(R.id.kissAndTrySubtitle)!!
        if (newLook) {
            subtitle.text = Globals.getInstance().getText(R.string.kiss_n_try_new_look)
        } else {
            subtitle.text = Globals.getInstance().getText(R.string.kiss_n_try_new_color)
        }
    }
}
