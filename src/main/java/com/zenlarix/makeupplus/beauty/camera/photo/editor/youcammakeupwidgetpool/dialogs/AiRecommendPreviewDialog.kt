/*
 * Shows a preview bitmap with apply and cancel buttons and reports the user's choice to an
 * optional listener. The buttons are wired only inside setPreviewImage, so it must be called
 * before the user can act. dismiss clears both the listener and the image, so no callback can fire
 * once the dialog has closed.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import w.dialogs.BaseDialog

class AiRecommendPreviewDialog(activity: Activity) :
    BaseDialog(activity, R.layout.ai_recommend_preview_dialog) {
    private var mListener: AiRecommendPreviewDialogListener? = null

    interface AiRecommendPreviewDialogListener {
        fun onCancel()
        fun onApply()
    }

    /**
     * Besides setting the image, this attaches both button handlers. Each handler notifies the
     * listener if one is set, then dismisses. Passing null leaves the image view empty.
     */
    fun setPreviewImage(image: Bitmap?) {
        val imageView = findViewById<View>(R.id.previewOriginal) as ImageView
        imageView.setImageBitmap(image)

        findViewById<View>(R.id.okButton)!!.setOnClickListener {
            if (mListener != null) {
                mListener!!.onApply()
            }
            dismiss()
        }

        findViewById<View>(R.id.cancelButton)!!.setOnClickListener {
            if (mListener != null) {
                mListener!!.onCancel()
            }
            dismiss()
        }
    }

    fun setListener(callback: AiRecommendPreviewDialogListener) {
        mListener = callback
    }

    /**
     * The listener is dropped before the base dismiss runs, so a click that lands during closing
     * reaches no one. Clearing the bitmap releases the view's hold on the preview image.
     */
    override fun dismiss() {
        mListener = null
        val imageView = findViewById<View>(R.id.previewOriginal) as ImageView
        imageView.setImageBitmap(null)
        super.dismiss()
    }
}
