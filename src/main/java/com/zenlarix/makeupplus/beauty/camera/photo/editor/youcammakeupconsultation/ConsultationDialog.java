package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pf.common.utility.ActivityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * The error dialog of consultation mode: the message, an OK button and, when a second listener is
 * set, a retry button. It cannot be cancelled, so one of the buttons has to be pressed.
 */
public final class ConsultationDialog {
    private final Activity activity;
    private final String message;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public ConsultationDialog(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    /** The OK button's listener. */
    public ConsultationDialog setOnPositive(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
        return this;
    }

    /** The retry button's listener; without one there is no retry button. */
    public ConsultationDialog setOnNegative(DialogInterface.OnClickListener listener) {
        negativeListener = listener;
        return this;
    }

    /** Shows the dialog unless the activity is finishing or gone. */
    public void show() {
        if (!ActivityUtils.isValid(activity)) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_Ok, positiveListener);
        if (negativeListener != null) {
            builder.setNegativeButton(R.string.more_retry, negativeListener);
        }
        builder.show();
    }
}
