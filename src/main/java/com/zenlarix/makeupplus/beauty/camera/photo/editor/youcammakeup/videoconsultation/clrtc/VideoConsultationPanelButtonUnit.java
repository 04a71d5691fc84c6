/*
 * Builds the button strip shown under a makeup panel during a video consultation. When no such
 * strip is wanted it returns a variant that does nothing; otherwise it returns a unit that finds
 * the look-details, add-to-cart and teaching-mode views inside the panel's view. setupButton hides
 * the strip and picks one current button from the mode and the meeting state, and the set*Visible
 * methods then show or hide that button depending on whether the cache holds info for a product
 * id. Teaching mode is kept as a boolean extra on the activity's intent, so the message listener,
 * the switch's dialog and the query methods all read and write the same flag. The listener is
 * added in the constructor, and unregister is the only place that removes it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.MessageSink;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.LookStateMessage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.common.base.ObjectUtils;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.EffectTasks;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewUtils;

import w.dialogs.AlertDialog;

public abstract class VideoConsultationPanelButtonUnit {

    public enum Type {
        LOOK_DETAILS,
        ADD_TO_CART,
        NO_BUTTON,
        NONE
    }

    /**
     * Every method here does nothing or returns false or null. Callers can therefore use the
     * result of create the same way whether or not a real unit was built.
     */
    public static final VideoConsultationPanelButtonUnit NO_OP = new VideoConsultationPanelButtonUnit() {
        @Override
        public void show() {}

        @Override
        public void hide() {}

        @Override
        public void setupButton(Type mode, View.OnClickListener listener) {}

        @Override
        public void setLookDetailsVisible(String productId) {}

        @Override
        public void setAddToCartVisible(String productId) {}

        @Override
        public void setNoButtonVisible(String productId) {}

        @Override
        public boolean hasActiveMeeting() {
            return false;
        }

        @Override
        public void unregister() {}

        @Override
        public MeetingInfo getMeetingInfo() {
            return null;
        }

        @Override
        public boolean isTeachingLive() {
            return false;
        }

        @Override
        public boolean isTeachingWithoutMeeting() {
            return false;
        }

        @Override
        public boolean isTeachingMode() {
            return false;
        }

        @Override
        public void showTeachIndicator() {}
    };

    public abstract void setupButton(
            Type mode,
            View.OnClickListener downloadButtonListener);

    public abstract void show();

    public abstract void hide();

    public abstract boolean hasActiveMeeting();

    public abstract void unregister();

    public abstract MeetingInfo getMeetingInfo();

    public abstract boolean isTeachingLive();
    public abstract boolean isTeachingWithoutMeeting();
    public abstract boolean isTeachingMode();
    public abstract void showTeachIndicator();

    public abstract void setLookDetailsVisible(String productId);

    public abstract void setNoButtonVisible(String productId);

    public abstract void setAddToCartVisible(String productId);

    /**
     * The panel and message sink are only used when a real unit is built. The unit's constructor
     * needs both the panel's activity and the panel's view to be non-null, and it fails through
     * checkNotNull if either is missing.
     */
    public static VideoConsultationPanelButtonUnit create(
            Type mode,
            boolean hasMessageHandler,
            BaseMakeupPanel panel,
            MessageSink messageHelper) {
        // Only NONE or a missing message handler leads to NO_OP. NO_BUTTON still builds a real
        // unit, which ends up with no current button.
        if (mode == VideoConsultationPanelButtonUnit.Type.NONE || ! hasMessageHandler) {
            return NO_OP;
        } else {
            return new TeachingButtonUnit(panel, messageHelper);
        }
    }

    private static class TeachingButtonUnit extends VideoConsultationPanelButtonUnit {
        private final Activity activity;
        private final MessageSink messageHelper;
        private final BaseMakeupPanel panel;
        private final EffectTasks.EffectTask permissionGate;
        private final MeetingInfo meetingInfo;
        private final ClickListenerFactory clickHelper;
        private final View rootView;

        private final View lookDetailsButton;
        private final View addToCartButton;
        private final View teachingModeArea;
        private final View teachingModeSwitch;
        private final View teachIndicator;

        /**
         * Holds the three views that setupButton hides together before it decides what to show
         * again.
         */
        private final ViewUtils buttonGroup;
        /**
         * setupButton sets this and clears it on every call. It stays null for LOOK_DETAILS-less
         * modes such as NO_BUTTON, and for ADD_TO_CART in an active non-private meeting; while it
         * is null the set*Visible calls have no effect.
         */
        private View currentButton;
        /**
         * Keeps the last bounce animation started by showTeachIndicator so that
         * cancelIndicatorAnimation can stop it and detach its listener.
         */
        private ObjectAnimator indicatorAnimator;

        private TeachingButtonUnit(
                final BaseMakeupPanel panel,
                final MessageSink messageHelper) {

            this.panel = panel;
            this.activity = ObjectUtils.checkNotNull(this.panel.getActivity());
            final Activity activity = this.activity;
            // When the activity is a BaseFragmentActivity, its shared click listener factory is
            // reused; any other activity gets a fresh factory of its own.
            this.clickHelper = activity instanceof BaseFragmentActivity
                    ? ((BaseFragmentActivity) activity).getClickListenerFactory()
                    : new ClickListenerFactory();
            this.permissionGate = PermissionChecker.forActivity(this.activity);
            this.messageHelper = messageHelper;
            // messageListener is a field initializer, and Java runs field initializers before this
            // constructor body, so it is already set at this point.
            this.messageHelper.addListener(LookStateMessage.class, messageListener);
            // Read once at construction and never refreshed. A missing extra leaves this null,
            // which makes hasActiveMeeting and isPrivateMeeting both false.
            this.meetingInfo = this.activity.getIntent().getParcelableExtra("MEETING_INFO");
            // Every view looked up below lives inside this container. The panel's view must
            // already exist when the unit is created.
            this.rootView = ObjectUtils.checkNotNull(panel.getView()).findViewById(R.id.unit_video_consultation_panel_button);
            this.lookDetailsButton = rootView.findViewById(R.id.look_details_button);
            this.addToCartButton = rootView.findViewById(R.id.add_to_cart_button);
            this.teachingModeArea = rootView.findViewById(R.id.teaching_mode_area);
            this.teachingModeSwitch = rootView.findViewById(R.id.teaching_mode_switch_button);
            this.teachIndicator = rootView.findViewById(R.id.indicator_teach_mode);
            this.buttonGroup = ViewUtils.of(new View[]{lookDetailsButton, addToCartButton, teachingModeArea});
        }

        @Override
        public void showTeachIndicator() {
            if (hasActiveMeeting() && rootView.isShown()) {
                // Removing the extra right after reading it means later calls do nothing until
                // something sets the extra again. As a result, the indicator bounces at most once
                // per time the flag is set.
                if (activity.getIntent().getBooleanExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR", false)) {
                    activity.getIntent().removeExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR");

                    teachIndicator.setVisibility(View.VISIBLE);
                    startIndicatorAnimation();
                }
            }
        }

        @Override
        public void setLookDetailsVisible(String productId) {
            // This changes whichever button setupButton chose, not necessarily the look-details
            // button. The same holds for the two methods below, which differ only in the cache
            // lookup they use.
            setCurrentVisible(VideoConsultationUtility.getCache().getLookDetailsInfo(productId) != null);
        }

        @Override
        public void setAddToCartVisible(String productId) {
            setCurrentVisible(VideoConsultationUtility.getCache().getAddToCartInfo(productId) != null);
        }

        @Override
        public void setNoButtonVisible(String productId) {
            setCurrentVisible(VideoConsultationUtility.getCache().getNoButtonInfo(productId)!= null);
        }

        private void setCurrentVisible(boolean visible) {
            if (currentButton != null) {
                // GONE is used here, whereas hide() uses INVISIBLE on the whole root.
                currentButton.setVisibility(visible ? View.VISIBLE: View.GONE);
            }
        }

        @Override
        public void setupButton(Type mode, View.OnClickListener downloadButtonListener) {

            // The group is cleared first so that a button chosen by an earlier call does not stay
            // selected. The newly chosen button is not made visible here; only a later set*Visible
            // call does that.
            buttonGroup.hideAll();
            currentButton = null;
            switch (mode) {
                case LOOK_DETAILS:
                    currentButton = lookDetailsButton;
                    break;
                // With no active meeting, or in a private meeting (type 2), add-to-cart becomes
                // current. In an active non-private meeting it stays null, and the teaching switch
                // below is shown instead.
                case ADD_TO_CART:
                    if (!hasActiveMeeting()) {
                        currentButton = addToCartButton;
                    } else if (isPrivateMeeting()) {
                        currentButton = addToCartButton;
                    }
                    break;
            }

            // The teaching area is shown only for an active non-private meeting. Its activated
            // state is restored from the intent flag, so it matches any mode entered earlier.
            if (hasActiveMeeting() && !isPrivateMeeting()) {
                teachingModeArea.setVisibility(View.VISIBLE);
                teachingModeSwitch.setOnClickListener(clickHelper.wrap(new TeachingModeClickListener()));
                setTeachingActivated(isTeachingMode());
            }

            // If no button was chosen, or the listener is null, no click listener is attached.
            if (currentButton != null && downloadButtonListener != null) {
                currentButton.setOnClickListener(clickHelper.wrap(downloadButtonListener));
            }
        }

        @Override
        public void show() {
            rootView.setVisibility(View.VISIBLE);
        }

        @Override
        public void hide() {
            // INVISIBLE keeps the root's space in the layout, unlike the GONE used for single
            // buttons.
            rootView.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean hasActiveMeeting() {
            final MeetingInfo meetingInfo = getMeetingInfo();
            // A meeting counts as active only if meeting info exists and its isActive flag is set.
            return meetingInfo != null && meetingInfo.isActive;
        }

        @Override
        public void unregister() {
            this.messageHelper.removeListener(LookStateMessage.class, messageListener);
        }

        @Override
        public MeetingInfo getMeetingInfo() {
            return this.meetingInfo;
        }

        public boolean isPrivateMeeting() {
            return this.meetingInfo != null && this.meetingInfo.meetingType == 2;
        }

        @Override
        public boolean isTeachingLive() {
            // This method and the next split teaching mode by meeting state: with an active
            // meeting it is live, and without one it is teaching-without-meeting.
            return isTeachingMode() && hasActiveMeeting();
        }

        @Override
        public boolean isTeachingWithoutMeeting() {
            return isTeachingMode() && ! hasActiveMeeting();
        }

        @Override
        public boolean isTeachingMode() {
            // The flag is read fresh from the intent on every call. It therefore reflects changes
            // made by enableTeachingMode and disableTeachingMode, and defaults to false when
            // absent.
            return activity.getIntent().getBooleanExtra("BUNDLE_KEY_IS_TEACHING_MODE", false);
        }

        // The activated state of the area is passed on to the switch inside it.
        private void setTeachingActivated(boolean requested) {
            teachingModeArea.setActivated(requested);
        }

        private void enableTeachingMode() {
            // The intent flag is written before the UI is updated, so any later isTeachingMode
            // call agrees with the activated state.
            activity.getIntent().putExtra("BUNDLE_KEY_IS_TEACHING_MODE", true);
            setTeachingActivated(true);
        }

        private void disableTeachingMode() {
            // Removing the extra rather than setting it to false gives the same result, because
            // every read defaults to false.
            activity.getIntent().removeExtra("BUNDLE_KEY_IS_TEACHING_MODE");
            setTeachingActivated(false);
        }

        /**
         * Teaching mode changes only when a received ENTER or LEAVE ack action arrives. Acks of
         * sent messages are ignored.
         */
        private final MessageHelper.MessageListener<LookStateMessage> messageListener = new MessageHelper.MessageListener<LookStateMessage>() {

            @Override
            public void onAck(LookStateMessage message) {}

            @Override
            public void onReceive(LookStateMessage message) {
                if (MessageHelper.Action.ENTER.ack.equals(message.action)) {
                    enableTeachingMode();
                } else  if (MessageHelper.Action.LEAVE.ack.equals(message.action)) {
                    disableTeachingMode();
                }
                // The switch is re-enabled for any received look-state message, even one with
                // another action. This ends the disabled period that sendAction starts.
                teachingModeSwitch.setEnabled(true);
            }
        };

        private void cancelIndicatorAnimation() {
            if (indicatorAnimator != null) {
                indicatorAnimator.cancel();
                // Removing the listeners stops the finished animator from calling back into this
                // unit again.
                indicatorAnimator.removeAllListeners();
            }
        }

        private void startIndicatorAnimation() {

            final float y1 = teachIndicator.getTranslationY();
            // The indicator bounces between its current offset and that offset plus the t2dp
            // dimension.
            final float y2 = DimensionUtils.getDimension(R.dimen.t2dp);

            indicatorAnimator = ObjectAnimator.ofFloat(teachIndicator, View.TRANSLATION_Y, y1, y1 + y2);
            // A repeat count of 6 in REVERSE mode gives 7 passes of 500 ms, about 3.5 s in total.
            // Because the number of passes is odd, the last pass ends at the offset position just
            // before the view is hidden.
            indicatorAnimator.setRepeatCount(6);
            indicatorAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            indicatorAnimator.setDuration(500);

            indicatorAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    teachIndicator.setVisibility(View.GONE);
                    cancelIndicatorAnimation();
                }
            });

            indicatorAnimator.start();
        }

        private class TeachingModeClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {

                // A click is ignored when the permission gate does not pass, or when the call
                // control reports that it is busy.
                if (! permissionGate.pass() || isSessionActive()) {
                    return;
                }

                // A switch that is not activated asks to enter teaching mode, and an activated one
                // asks to leave. The existing comment above explains that the activated state
                // comes from the area.
                final boolean isEnter = ! view.isActivated();
                AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(activity).setDefaultStyle();

                    // Neither dialog button changes the switch's state directly. Cancel only
                    // dismisses the dialog, and the positive button sends a message; the state
                    // flips only when onReceive gets the matching ack.
                    if (isEnter) {
                        builder.setNegativeButton(R.string.common_Cancel, this::dismissEnterDialog)
                               .setPositiveButton(R.string.teaching_mode_enter, this::sendEnter)
                               .setMessage(R.string.teaching_mode_dialog_enter);
                    } else {
                        builder.setNegativeButton(R.string.common_Cancel, this::dismissLeaveDialog)
                               .setPositiveButton(R.string.leave_app_hint, this::sendLeave)
                               .setMessage(R.string.teaching_mode_dialog_exit);
                    }

                    builder.create().show();
            }

            private void dismissEnterDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            private void sendEnter(DialogInterface dialog, int which) {
                sendAction(MessageHelper.Action.ENTER);
            }

            private void dismissLeaveDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            private void sendLeave(DialogInterface dialog, int which) {
                sendAction(MessageHelper.Action.LEAVE);
            }

            private boolean isSessionActive() {
                final CallControl callControl = messageHelper.getCallControl();
                // A null call control counts as not busy.
                return callControl != null && callControl.isBusy();
            }

            private void sendAction(MessageHelper.Action action) {

                // The switch stays disabled until a look-state message arrives or the send fails.
                // A successful send leaves it disabled while it waits for that message.
                teachingModeSwitch.setEnabled(false);
                final String guid = panel.getPanelType();
                final String skuGuid = (panel instanceof CameraBasePanel)
                        ? ((CameraBasePanel) panel).getSkuGuid() : "";
                FutureHelper.addCallback(
                        messageHelper.sendMessage(MessageHelper.newTeachModeMessage(action, guid, skuGuid)),
                        new FutureCallbackAdapter<Void>() {
                            @Override
                            public void onSuccess(Void result) { }

                            @Override
                            public void onFailure(Throwable t) {
                                teachingModeSwitch.setEnabled(true);
                            }
                        }
                );
            }
        }
    }
}
