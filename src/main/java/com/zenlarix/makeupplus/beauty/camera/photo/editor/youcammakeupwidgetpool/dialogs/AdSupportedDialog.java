/*
 * Builds a message and two buttons in code and sends each way out to the RateDialogListener once.
 * Both buttons dismiss the dialog, call the listener, then call meraAD.ADD_Chalao. The back key or
 * a touch outside goes through the OnCancelListener set in the constructor.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * Asks to get the app's newer version from the store, and may show an ad after either button.
 * Confirm and cancel go to the listener; backing out of the dialog counts as cancel.
 */
public class AdSupportedDialog extends AdDialog {
    @Nullable
    private RateDialogListener listener;

    public AdSupportedDialog(@NonNull final Activity activity) {
        super(activity);
        // Dismiss does not fire this listener, so a button click never reaches onCancel twice. The
        // listener field is read when the event comes, so setListener still works after show.
        setOnCancelListener(dialog -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
    }

    public void setListener(@Nullable final RateDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the window accepts features only before content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);

        final TextView message = new TextView(getContext());
        message.setText(R.string.newer_version_prompt);
        content.addView(message);

        final Button confirmButton = new Button(getContext());
        confirmButton.setText(R.string.dialog_update_btn);
        confirmButton.setOnClickListener(view -> {
            // Closing first, then telling the listener, and only then calling ADD_Chalao fixes the
            // order that the caller and meraAD see.
            dismiss();
            if (listener != null) {
                listener.onConfirm();
            }
            meraAD.ADD_Chalao();
        });
        content.addView(confirmButton);

        final Button cancelButton = new Button(getContext());
        cancelButton.setText(R.string.later);
        cancelButton.setOnClickListener(view -> {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
            meraAD.ADD_Chalao();
        });
        content.addView(cancelButton);

        setContentView(content);
    }

    public interface RateDialogListener {
        void onCancel();

        void onConfirm();
    }
}
