/*
 * Shows a non-cancelable gift dialog built from a gift detail and claims the gift over the network
 * when its button is tapped. The Builder copies the gift's amount, image, title, description and
 * id from the detail. In onCreate, bindViews fills the views and wires the claim button according
 * to whether an account is signed in. Claiming closes the dialog first and then calls the server.
 * On success an optional two-second prompt may appear before the claimed callback runs; on failure
 * the callback runs after the error is logged.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility.VideoConsultationLog;
import com.pf.common.AppContext;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import w.PfImageView;
import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

import java.util.concurrent.TimeUnit;

public class GiftClaimDialog extends BaseDialog {
    private final String tag = "POUDialog";

    private final Activity activity;
    private final long giftAmount;
    private final String imageUrl;
    private final String title;
    private final String description;
    private final long giftId;
    /**
     * Runs on the UI thread after a claim attempt, both on success and on failure.
     */
    private final Runnable onClaimed;
    /**
     * Stays false unless the Builder's setShowPrompt is called with true.
     */
    private final boolean showPrompt;

    private TextView claimButton;

    private GiftClaimDialog(Builder builder) {
        super(builder.activity, builder.layoutId, 0);
        this.activity = builder.activity;
        this.giftAmount = builder.amount;
        this.imageUrl = builder.imageUrl;
        this.title = builder.title;
        this.description = builder.description;
        this.giftId = builder.giftId;
        this.onClaimed = builder.callback;
        this.showPrompt = builder.showPrompt;

        // The dialog cannot be closed by back or outside taps, so the claim button is the only way
        // out.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
    }

    private void bindViews() {
        final TextView amount = findViewById(R.id.amount);
        final TextView description = findViewById(R.id.description);
        final TextView title = findViewById(R.id.title);
        claimButton = findViewById(R.id.btnWelcomeGiftConfirm);
        final PfImageView image = findViewById(R.id.imgGift);

        // The amount is shown as its decimal form, for example 50 becomes "50".
        amount.setText(String.valueOf(giftAmount));
        image.setImageURI(Uri.parse(imageUrl));
        description.setText(this.description);
        title.setText(this.title);
        setupClaimButton();
    }

    private void setupClaimButton() {
        // Without a signed-in account the button only closes the dialog.
        if (AccountManager.getAccount() == null) {
            claimButton.setOnClickListener(v -> dismiss());
            return;
        }
        // With an account, tapping claims the gift using the current account token.
        claimButton.setOnClickListener(this::claimGift);
    }

    private void claimGift(View clicked) {
        // The dialog is closed before the request starts, so later results never touch this
        // dialog's views.
        dismiss();
        DoNetworkUser.claimGift(AccountManager.getAccountToken(), giftId)
                .done(new PromisedTask.TaskCallback<Void>() {
                    @Override
                    protected void onDone(Void result) {
                        // The prompt needs both the flag and a passing activity check; otherwise
                        // the claimed callback runs at once.
                        if (showPrompt && PermissionChecker.check(activity).pass()) {
                            // The gift amount is passed as a string argument into the formatted
                            // prompt message.
                            final Dialog dialog = new AlertDialog.AlertDialogBuilder(activity)
                                    .setSimpleStyle()
                                    .setMessage(String.format(activity.getResources().getString(R.string.get_pou_prompt),
                                            String.valueOf(giftAmount)))
                                    .show();
                            // Close the prompt automatically after two seconds
                            AppContext.postDelayed(() -> dismissPrompt(dialog), TimeUnit.SECONDS.toMillis(2));
                        } else {
                            // runOnUiThread runs the callback immediately when already on the UI
                            // thread and posts it otherwise.
                            activity.runOnUiThread(onClaimed);
                        }
                        VideoConsultationLog.info(tag, "claimGift success");
                    }

                    private void dismissPrompt(Dialog dialog) {
                        // onClaimed runs after the delay whether or not the prompt is still showing;
                        // with showPrompt off it is called directly in onDone.
                        if (PermissionChecker.check(activity).pass()) {
                            // The prompt may already be gone, for example if the user closed it
                            // within the two seconds.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            activity.runOnUiThread(onClaimed);
                        }
                    }

                    // A failed claim still calls onClaimed, so the caller cannot tell success from
                    // failure through that callback.
                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        VideoConsultationLog.error(tag, "claimGift fail, task error: " + error);
                        activity.runOnUiThread(onClaimed);
                    }
                });
    }

    /**
     * Collects the gift fields from a GiftDetail once, at construction; only the callback and
     * prompt flag can be changed afterwards.
     */
    public static class Builder {

        private final Activity activity;
        private final int layoutId;
        private final long amount;
        private final String imageUrl;
        private final String title;
        private final String description;
        private final long giftId;
        private Runnable callback;
        private boolean showPrompt;

        public Builder(Activity activity, DoNetworkUser.GiftDetail detail) {
            this.activity = activity;
            // The layout is fixed; callers cannot choose another one.
            layoutId = R.layout.dialog_one_to_one_pou;
            this.amount = detail.getInfo().getAmount();
            this.imageUrl = detail.getInfo().getImageUrl();
            this.title = detail.getInfo().getTitle();
            this.description = detail.getInfo().getDescription();
            this.giftId = detail.getId();
        }

        public Builder setCallback(Runnable callback) {
            this.callback = callback;
            return this;
        }

        public Builder setShowPrompt(boolean showPrompt) {
            this.showPrompt = showPrompt;
            return this;
        }

        public GiftClaimDialog build() {
            return new GiftClaimDialog(this);
        }

        /**
         * Builds and shows in one step, returning the shown dialog so the caller can dismiss it
         * later.
         */
        public GiftClaimDialog show() {
            GiftClaimDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }

}
