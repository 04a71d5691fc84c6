/*
 * Shows a progress layout without a title. A message set with setMessage before or after onCreate
 * ends up in the view, since onCreate applies the stored id again.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.Window;
import android.widget.TextView;

/**
 * Progress dialog with the given layout; setMessage writes into its android:id/message view.
 */
public class LoadingDialog extends Dialog {
    @LayoutRes
    private final int layoutId;
    @StringRes
    private int messageId;

    public LoadingDialog(@NonNull final Activity activity, final boolean cancelable, @LayoutRes final int layoutId) {
        super(activity);
        this.layoutId = layoutId;
        setCancelable(cancelable);
        // Touches outside never close it, even when cancelable lets the back key do so.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        updateMessage();
    }

    public void setMessage(@StringRes final int messageId) {
        this.messageId = messageId;
        updateMessage();
    }

    private void updateMessage() {
        final TextView messageView = findViewById(android.R.id.message);
        // A messageId of 0 means no message was set, so the layout's own text stays. A layout
        // without android:id/message is left as it is.
        if (messageView != null && messageId != 0) {
            messageView.setText(messageId);
        }
    }
}
