/*
 * Lays out, in code, a vertical column with the callee's name, the fee line, the caller line and
 * two buttons. All of it is built in the constructor, which Builder.show runs before showing the
 * dialog. The Builder carries every setting, and the dialog copies the name and fee fields from
 * it. The caller line is filled by refresh, which the constructor calls once and which can be
 * called again to redraw it from the current account.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.perfectcorp.model.network.account.UserInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * Asks whether to start a video call with a brand or one of its beauty advisors: the callee's
 * name, the price per minute (or that the call is free), who calls, and the call and cancel
 * buttons.
 */
public class BrandCallDialog extends Dialog {

    private final boolean free;
    private final String calleeName;
    private final int feePerMin;
    /**
     * Kept so that refresh can rewrite the caller line after construction.
     */
    private TextView callerText;

    private BrandCallDialog(Builder builder) {
        super(builder.activity);
        free = builder.free;
        calleeName = builder.calleeName;
        feePerMin = builder.feePerMin;
        // Requested before setContentView, as the window needs. The view is built here rather than
        // in onCreate, so refresh can run right away.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(builder.cancelable);

        final LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // A third of the platform app icon size: for example, an icon size of 144 px gives 48 px
        // of padding on each side.
        final int padding = getContext().getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 3;
        root.setPadding(padding, padding, padding, padding);

        final TextView nameText = new TextView(getContext());
        nameText.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
        nameText.setText(calleeName);
        root.addView(nameText);

        final TextView feeText = new TextView(getContext());
        // free wins over the fee. With feePerMin 30 and free false, the text is coin_per_min
        // filled with "30". feePerMin is 0 when setFeePerMin was never called.
        feeText.setText(free
                ? getContext().getString(R.string.video_chat_free_prompt_bold)
                : getContext().getString(R.string.coin_per_min, String.valueOf(feePerMin)));
        root.addView(feeText);

        callerText = new TextView(getContext());
        root.addView(callerText);

        final Button callButton = new Button(getContext());
        callButton.setText(R.string.call_now);
        // Unlike cancel, this button does not close the dialog; the call listener decides what
        // happens.
        callButton.setOnClickListener(builder.callListener);
        root.addView(callButton);

        final Button cancelButton = new Button(getContext());
        cancelButton.setText(R.string.dialog_Cancel);
        // Dismisses before the optional cancel listener runs.
        cancelButton.setOnClickListener(v -> {
            dismiss();
            if (builder.cancelListener != null) {
                builder.cancelListener.onClick(v);
            }
        });
        root.addView(cancelButton);

        setContentView(root);
        refresh();
    }

    /**
     * Shows who will call: the signed-in account, or a guest.
     */
    public void refresh() {
        final UserInfo userInfo = AccountManager.getCurrentUserInfo();
        // Falls back to guest_caller when no one is signed in or the display name is null or
        // empty.
        callerText.setText(userInfo != null && !TextUtils.isEmpty(userInfo.displayName)
                ? userInfo.displayName
                : getContext().getString(R.string.guest_caller));
    }

    /**
     * Whom the call goes to: the brand, or one of its beauty advisors.
     */
    public enum CallFromWhere {
        BRAND,
        BA
    }

    public static class Builder {
        private final Activity activity;
        private final boolean free;
        private final String calleeName;
        private final CallFromWhere callFromWhere;
        private int feePerMin;
        /**
         * Defaults to true, so the back key closes the dialog unless setCancelable(false) is
         * called.
         */
        private boolean cancelable = true;
        private View.OnClickListener callListener;
        private View.OnClickListener cancelListener;

        public Builder(Activity activity, boolean free, String calleeName, CallFromWhere callFromWhere) {
            this.activity = activity;
            this.free = free;
            this.calleeName = calleeName;
            this.callFromWhere = callFromWhere;
        }

        public Builder setFeePerMin(int feePerMin) {
            this.feePerMin = feePerMin;
            return this;
        }

        public Builder setOnCallClickListener(View.OnClickListener listener) {
            callListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnCancelClickListener(View.OnClickListener listener) {
            cancelListener = listener;
            return this;
        }

        /**
         * Builds the dialog and shows it in one step; the returned dialog can be refreshed or
         * dismissed later.
         */
        public BrandCallDialog show() {
            final BrandCallDialog dialog = new BrandCallDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
