/*
 * Builds the end-of-call summary as a dialog made in code: an optional avatar, the other side's
 * name, the call length and, when credit applies, a line of credit used and left, then an OK
 * button. Builder gathers the values, logs them when show is called, and either opens the dialog
 * or, for a finishing activity, runs onClose straight away. The dialog reads every value from the
 * builder it keeps, and any dismissal runs onClose.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility.VideoConsultationLog;

import java.util.concurrent.TimeUnit;

/**
 * What a finished call came to: whom this side talked to, how long, and, for a paid call of a
 * signed-in user, the credit it used and what is left. Closing it runs onClose.
 */
public class ConsultSummaryDialog extends Dialog {
    private static final String TAG = "ConsultSummaryDialog";
    /** joinMode of the BA side of a call. */
    private static final int JOIN_MODE_BA = 10001;

    /**
     * Kept so the dismiss listener can reach onClose after construction; the dialog reads the
     * builder's fields directly instead of copying them.
     */
    private final Builder builder;

    private ConsultSummaryDialog(Builder builder) {
        super(builder.activity);
        this.builder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back or an outside tap cannot close it; it closes only by OK or by a
        // dismiss call, and either way the dismiss listener runs onClose.
        setCancelable(false);

        final Activity activity = builder.activity;
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        final int padding = dp(20);
        root.setPadding(padding, padding, padding, padding);

        // With no avatar URL no image view is added, so the name becomes the first row.
        if (!TextUtils.isEmpty(builder.avatar)) {
            final ImageView avatar = new ImageView(activity);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(avatar, new LinearLayout.LayoutParams(dp(80), dp(80)));
            Glide.with(activity).load(builder.avatar).into(avatar);
        }

        root.addView(newText(activity, 20, builder.name), wrap());
        // The builder holds whole seconds and formatDuration takes milliseconds, so 90 seconds
        // goes in as 90000.
        root.addView(newText(activity, 16,
                VideoConsultationUtility.formatDuration(TimeUnit.SECONDS.toMillis(builder.durationSeconds))), wrap());

        // Credit matters only for a paid call of a signed-in user.
        if (!builder.freeMode && !builder.isGuest && builder.joinMode != JOIN_MODE_BA) {
            // Clamped at zero so a call that used more than there was shows no negative balance:
            // before 5 and used 8 gives "-8 / 0", before 20 and used 8 gives "-8 / 12".
            final long left = Math.max(0L, builder.creditBefore - builder.creditUsed);
            root.addView(newText(activity, 14, "-" + builder.creditUsed + " / " + left), wrap());
        }

        final Button ok = new Button(activity);
        ok.setText(R.string.dialog_Ok);
        // Dismissing goes through the dismiss listener, which is what runs onClose.
        ok.setOnClickListener(v -> dismiss());
        root.addView(ok, wrap());

        setContentView(root);
        // Runs on each dismissal; onClose may be null when the caller set none.
        setOnDismissListener(dialog -> {
            if (ConsultSummaryDialog.this.builder.onClose != null) {
                ConsultSummaryDialog.this.builder.onClose.run();
            }
        });
    }

    private static TextView newText(Activity activity, int sizeSp, String text) {
        final TextView view = new TextView(activity);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setText(text);
        return view;
    }

    /**
     * A new params object for each view, since one LayoutParams instance belongs to the view it is
     * added with; full width, content height, 8dp above.
     */
    private static LinearLayout.LayoutParams wrap() {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        return params;
    }

    /**
     * Converts dp to pixels with the system display metrics, rounded: at density 2.0, dp(20) gives
     * 40 pixels.
     */
    private static int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                android.content.res.Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * Fields left unset keep Java defaults, so an untouched credit shows as "-0 / 0" on a paid
     * call, and a joinMode of 0 counts as not the BA side.
     */
    public static class Builder {
        private final Activity activity;
        private boolean isGuest;
        private Runnable onClose;
        private int joinMode;
        private String callId;
        private String baId;
        private long accountId;
        private String accessToken;
        private boolean freeMode;
        private String avatar;
        private String name;
        private long creditBefore;
        private long creditUsed;
        private long durationSeconds;
        private String extra;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder isGuest(boolean isGuest) {
            this.isGuest = isGuest;
            return this;
        }

        public Builder onClose(Runnable onClose) {
            this.onClose = onClose;
            return this;
        }

        /** 10001 on the BA side, 10002 on the user side. */
        public Builder joinMode(int joinMode) {
            this.joinMode = joinMode;
            return this;
        }

        public Builder callId(String callId) {
            this.callId = callId;
            return this;
        }

        public Builder baId(String baId) {
            this.baId = baId;
            return this;
        }

        public Builder accountId(long accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder freeMode(boolean freeMode) {
            this.freeMode = freeMode;
            return this;
        }

        public Builder avatar(String avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** The credit before the call and what the call used of it. */
        public Builder credit(long creditBefore, long creditUsed) {
            this.creditBefore = creditBefore;
            this.creditUsed = creditUsed;
            return this;
        }

        public Builder duration(long seconds) {
            this.durationSeconds = seconds;
            return this;
        }

        public Builder extra(String extra) {
            this.extra = extra;
            return this;
        }

        /** Shows the summary; a finishing activity gets none and onClose runs at once. */
        public void show() {
            // callId, baId, accountId, accessToken and extra only reach this log line; the token
            // itself is not written, only whether it is empty.
            VideoConsultationLog.info(TAG, "call " + callId + " with BA " + baId + ", account " + accountId
                    + (isGuest ? " (guest)" : "") + (TextUtils.isEmpty(accessToken) ? ", no token" : "")
                    + ", joinMode " + joinMode + ", " + durationSeconds + "s" + (extra != null ? ", extra " + extra : ""));
            // A finishing activity cannot host a dialog, so the summary is skipped but onClose
            // still runs, so whatever follows the summary still happens.
            if (activity == null || activity.isFinishing()) {
                if (onClose != null) {
                    onClose.run();
                }
                return;
            }
            new ConsultSummaryDialog(this).show();
        }
    }
}
