/*
 * Builds a two-button dialog from a fixed layout, configured through a nested builder that holds
 * the activity, two click listeners and a cancelable flag. The builder starts each button with a
 * do-nothing listener and swaps any null it is given for that same listener, so the click handlers
 * call their listener with no null check. A tap only calls the button's listener with the matching
 * DialogInterface button constant; it does not dismiss the dialog, which is left to the listener.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import widget.dialogs.BaseDialog;

public class LocationPromotionDialog extends BaseDialog {
    /**
     * One shared listener that ignores the click, used wherever no listener was supplied.
     */
    private static final OnClickListener noOpListener = (dialog, which) -> {
    };

    private final OnClickListener negativeListener;
    private final OnClickListener positiveListener;

    private LocationPromotionDialog(LocationPromotionDialogBuilder builder) {
        super(builder.activity, R.layout.dialog_location_promotion);
        this.negativeListener = builder.negativeListener;
        this.positiveListener = builder.positiveListener;
        // Cancelable is true unless the builder was told otherwise.
        this.setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupButtons();
    }

    private void setupButtons() {
        // The dialog itself is passed as the DialogInterface, so a listener can dismiss it.
        findViewById(R.id.locationDialogNegative).setOnClickListener(v -> negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE));
        findViewById(R.id.locationDialogPositive).setOnClickListener(v -> positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE));
    }

    public static class LocationPromotionDialogBuilder {
        private final Activity activity;

        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        private boolean cancelable;

        public LocationPromotionDialogBuilder(Activity activity) {
            this.positiveListener = noOpListener;
            this.negativeListener = noOpListener;
            this.cancelable = true;
            this.activity = activity;
        }

        public LocationPromotionDialogBuilder setPositiveButton(DialogInterface.OnClickListener positiveListener) {
            this.positiveListener = positiveListener != null ? positiveListener : noOpListener;
            return this;
        }

        public LocationPromotionDialogBuilder setNegativeButton(DialogInterface.OnClickListener negativeListener) {
            this.negativeListener = negativeListener != null ? negativeListener : noOpListener;
            return this;
        }

        public LocationPromotionDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LocationPromotionDialog build() {
            return new LocationPromotionDialog(this);
        }
    }
}
