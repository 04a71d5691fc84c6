/*
 * Builds the call panel in code as a full-screen dialog whose content depends on the mode picked
 * on Builder: callee, caller or busy. Builder collects texts, brand colour, click callbacks and an
 * optional audio manager; show creates the dialog, shows it and starts ringing, or hands back
 * EMPTY when the activity is finishing. Through CallPanel the caller later updates the status
 * line, stops the ringing when the other side answers and dismisses the panel, which also releases
 * the ringback tone. Buttons appear only for callbacks that were set.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.clrtc.rtc.RTCAudioManager;
import com.pf.common.utility.Log;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;

/**
 * The full-screen call panel: the callee's incoming call (answer or hang up), the caller's
 * ringing screen, and the busy page when nobody answers (call another BA, be reminded, leave a
 * message, close).
 */
public class PhoneCallPanelDialog extends Dialog implements CallPanel {
    private static final String TAG = "PhoneCallPanelDialog";

    /** No panel: every call does nothing. */
    public static final CallPanel EMPTY = new CallPanel() {
        @Override
        public void dismiss() {
        }

        @Override
        public void updateStatus(String status) {
        }

        @Override
        public void stopRinging() {
        }
    };

    private enum Mode {
        CALLEE, CALLER, BUSY
    }

    /**
     * The only view kept after construction, since updateStatus is the only later change to the
     * panel's text.
     */
    private final TextView statusView;
    /**
     * Ringtone of an incoming call; null in the other modes or when the platform gives no
     * ringtone. Chosen once in the constructor.
     */
    private final Ringtone ringtone;
    /**
     * Ringback of an outgoing call; not final because dismiss releases it and sets it to null, so
     * a second dismiss does not release it again.
     */
    private ToneGenerator ringback;

    private PhoneCallPanelDialog(final Builder builder) {
        super(builder.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable: back cannot close the panel, so it ends only through a button callback
        // or dismiss.
        setCancelable(false);

        final Activity activity = builder.activity;
        // The brand colour fills the answer and other main buttons; without a brand they fall back
        // to dark grey.
        final int backgroundColor = builder.brand != null ? builder.brand.getBackgroundColor() : Color.DKGRAY;

        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        final int padding = dp(24);
        root.setPadding(padding, dp(64), padding, padding);

        final ImageView avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(avatar, new LinearLayout.LayoutParams(dp(120), dp(120)));
        // The avatar view is always added but hidden without a URL, so the title moves up into its
        // place.
        if (!TextUtils.isEmpty(builder.avatarUrl)) {
            Glide.with(activity).load(builder.avatarUrl).into(avatar);
        } else {
            avatar.setVisibility(View.GONE);
        }

        final TextView titleView = newText(activity, 24);
        titleView.setText(builder.title);
        titleView.setVisibility(TextUtils.isEmpty(builder.title) ? View.GONE : View.VISIBLE);
        root.addView(titleView, wrap());

        final TextView messageView = newText(activity, 16);
        root.addView(messageView, wrap());

        statusView = newText(activity, 12);
        root.addView(statusView, wrap());

        // Weight 1 takes all free height, pushing the buttons to the bottom of the screen.
        final View spacer = new View(activity);
        root.addView(spacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The order of the addButton calls is the top-to-bottom order of the buttons.
        switch (builder.mode) {
            case CALLEE:
                addButton(root, R.string.call_now, backgroundColor, builder.onAnswer);
                addButton(root, R.string.hang_up, Color.RED, builder.onHangUp);
                break;
            case CALLER:
                // Caller mode shows a message only when no BA is free; noCamera picks the
                // not-online message naming the callee over the general one.
                if (builder.allBusy) {
                    messageView.setText(builder.noCamera ? activity.getString(R.string.ba_is_not_online, builder.calleeName)
                            : activity.getString(R.string.no_beauty_advisors_are_available_now));
                }
                addButton(root, R.string.hang_up, Color.RED, builder.onHangUp);
                break;
            case BUSY:
            default:
                // Both strings get calleeName as format argument, which the builder keeps
                // non-null.
                messageView.setText(activity.getString(builder.noCamera ? R.string.ba_is_not_online : R.string.brand_ba_nobody_online, builder.calleeName));
                if (builder.hasOtherBa) {
                    // The call-another-BA action reuses the call_now label.
                    addButton(root, R.string.call_now, backgroundColor, builder.onCallOtherBa);
                }
                addButton(root, R.string.remind_me_when_service_hours_begin, backgroundColor, builder.onRemind);
                addButton(root, R.string.el_live_chat_title, backgroundColor, builder.onLeaveMessage);
                addButton(root, R.string.end_this_call, Color.GRAY, builder.onHangUp);
                break;
        }

        setContentView(root);
        if (getWindow() != null) {
            // Alpha 230 of 255: a nearly opaque black behind the root view.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(230, 0, 0, 0)));
        }

        // Ringing is heard only when the panel has call audio and is not the busy page.
        Ringtone tone = null;
        // audioManager is only tested for null here; without it the panel is silent in every mode.
        if (builder.audioManager != null && builder.mode == Mode.CALLEE) {
            tone = RingtoneManager.getRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        } else if (builder.audioManager != null && builder.mode == Mode.CALLER) {
            try {
                // The ToneGenerator constructor throws RuntimeException when the audio system
                // cannot create it; the panel then shows without ringback instead of failing.
                ringback = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
            } catch (RuntimeException e) {
                Log.e(TAG, "no ringback tone", e);
            }
        }
        // Assigned once after the branches so the field can stay final.
        ringtone = tone;
    }

    private static TextView newText(Activity activity, int sizeSp) {
        final TextView view = new TextView(activity);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return view;
    }

    private static LinearLayout.LayoutParams wrap() {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        return params;
    }

    /**
     * A null listener adds no button: in busy mode a missing onRemind or onLeaveMessage hides that
     * action, and in callee mode a missing onAnswer leaves only hang up.
     */
    private void addButton(LinearLayout root, int text, int color, final View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        final Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        button.setOnClickListener(listener);
        root.addView(button, wrap());
    }

    /**
     * Pixels from the system display metrics, rounded: at density 3.0, dp(24) is 72.
     */
    private static int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                android.content.res.Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * Called by Builder.show after the dialog is shown; either field may be null, and the
     * constructor sets at most one of them, chosen by mode.
     */
    private void startRinging() {
        if (ringtone != null) {
            ringtone.play();
        }
        if (ringback != null) {
            ringback.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        }
    }

    @Override
    public void stopRinging() {
        // stopRinging can run twice, once when the other side answers and again from dismiss;
        // stopping only a playing ringtone makes the second call do nothing to it.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        if (ringback != null) {
            ringback.stopTone();
        }
    }

    @Override
    public void updateStatus(final String status) {
        // Posted to the view so callers on any thread can report progress; the text changes on the
        // UI thread in posting order.
        statusView.post(new Runnable() {
            @Override
            public void run() {
                statusView.setText(status);
            }
        });
    }

    @Override
    public void dismiss() {
        // Stops the sound before the window goes, then frees the ringback generator's native
        // resources.
        stopRinging();
        if (ringback != null) {
            ringback.release();
            ringback = null;
        }
        // Dismissing a panel that is not showing does nothing beyond the sound cleanup.
        if (isShowing()) {
            super.dismiss();
        }
    }

    /**
     * Each as-method sets the mode and the flags it needs but leaves other flags as they were; the
     * mode defaults to caller.
     */
    public static class Builder {
        private final Activity activity;
        private Mode mode = Mode.CALLER;
        private boolean allBusy;
        private boolean noCamera;
        private boolean hasOtherBa;
        private VideoConsultationUtility.POCBrand brand;
        private RTCAudioManager audioManager;
        private String title;
        private String calleeName = "";
        private String avatarUrl;
        private View.OnClickListener onHangUp;
        private View.OnClickListener onAnswer;
        private View.OnClickListener onCallOtherBa;
        private View.OnClickListener onRemind;
        private View.OnClickListener onLeaveMessage;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** An incoming call: answer or hang up. */
        public Builder asCallee() {
            mode = Mode.CALLEE;
            return this;
        }

        /** This side calls; allBusy tells that no BA is free at the moment. */
        public Builder asCaller(boolean allBusy, boolean noCamera, VideoConsultationUtility.POCBrand brand) {
            mode = Mode.CALLER;
            this.allBusy = allBusy;
            this.noCamera = noCamera;
            this.brand = brand;
            return this;
        }

        /** Nobody answered; hasOtherBa offers the brand's other BAs. */
        public Builder asBusy(boolean noCamera, boolean hasOtherBa, VideoConsultationUtility.POCBrand brand) {
            mode = Mode.BUSY;
            this.noCamera = noCamera;
            this.hasOtherBa = hasOtherBa;
            this.brand = brand;
            return this;
        }

        public Builder audioManager(RTCAudioManager audioManager) {
            this.audioManager = audioManager;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /** The advisor or brand called, named in the busy messages. */
        public Builder calleeName(String calleeName) {
            // Null becomes empty so the busy messages always get a format argument.
            this.calleeName = calleeName == null ? "" : calleeName;
            return this;
        }

        public Builder avatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder onHangUp(View.OnClickListener listener) {
            onHangUp = listener;
            return this;
        }

        public Builder onAnswer(View.OnClickListener listener) {
            onAnswer = listener;
            return this;
        }

        public Builder onCallOtherBa(View.OnClickListener listener) {
            onCallOtherBa = listener;
            return this;
        }

        public Builder onRemind(View.OnClickListener listener) {
            onRemind = listener;
            return this;
        }

        public Builder onLeaveMessage(View.OnClickListener listener) {
            onLeaveMessage = listener;
            return this;
        }

        /** Shows the panel; a finishing activity gets none and the empty panel is given back. */
        public CallPanel show() {
            // A finishing activity cannot show a dialog, so no panel is made and the caller gets
            // EMPTY, on which every later call does nothing.
            if (activity == null || activity.isFinishing()) {
                return EMPTY;
            }
            final PhoneCallPanelDialog dialog = new PhoneCallPanelDialog(this);
            dialog.show();
            // Ringing starts only after show, so the sound is not heard without the panel on
            // screen.
            dialog.startRinging();
            return dialog;
        }
    }
}
