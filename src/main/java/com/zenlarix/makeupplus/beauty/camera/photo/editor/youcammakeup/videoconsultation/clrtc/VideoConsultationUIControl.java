/*
 * Runs the screen for a one-to-one video consultation between a user and a BA, on top of an RTC
 * handler that calls back into this class. When the RTC layer first reports ready, startConsult
 * installs a caller chain (CallerIdle, CreatedState, JoinedState) or a callee chain
 * (CalleeIdleState, RingingState, then JoinedState or TransferCallState). Each state's next()
 * result goes back through consultCallback into the shared consultState field. Three subjects
 * (stream ready, peer info ready, joined state created) are combined, and the live UI appears only
 * after all three have emitted. Around that it manages ring, busy and connection panels, the
 * picture-in-picture swap, teaching mode, mic and camera toggles, heartbeats and RTC rejoin, and
 * leaveConsult tears the call down and opens the next screen.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cyberlink.beautycircle.controller.fragment.AdvisorsFragment;
import com.cyberlink.beautycircle.controller.push.PushTokens;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkNotify;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.cyberlink.clgpuimage.FrameRenderer;
import com.cyberlink.clgpuimage.FrameSource;
import com.cyberlink.clrtc.PFRTCHandler;
import com.cyberlink.clrtc.RtcCallback;
import com.cyberlink.clrtc.rtc.RTCAudioManager;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.LaunchHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneCallingBusyPageEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneCallingEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneDuringTheCallEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneProductList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneRingWaitPopupEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.PanelMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActivityIntents;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility.VideoConsultationLog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.BAChatMenuActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.CallingHistoryActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.DummyImageViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.VideoConsultationUserActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.dialogs.CallPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.dialogs.ConsultSummaryDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.dialogs.PhoneCallPanelDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.LookStateMessage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.ServerMessage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.WebViewerExActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryTypes;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.PfCommons;
import com.pf.common.android.ActivityTracker;
import com.pf.common.concurrent.ThreadChecks;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxErrors;
import com.pf.common.rx.RxObservers;
import com.pf.common.rx.RxSubscribers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DebugToast;
import com.pf.common.utility.FadeGroup;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.UriBuilder;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveEffectManager;
import com.pf.makeupcam.camera.LiveMakeupSettings;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import w.DeviceSize;
import w.dialogs.AlertDialog;

/**
 * The RTC handler reaches this object through PFRTCHandler.Callback: onRtcReady starts or
 * refreshes the state machine, onStreamingReady feeds readyStreamSubject, and onRtcError can start
 * a rejoin. Most methods run on the main thread. Network callbacks and Rx chains on io threads
 * reach the UI through PfCommons.runOnUiThread or AndroidSchedulers.mainThread.
 */
public class VideoConsultationUIControl extends VideoConsultBaseUi implements PFRTCHandler.Callback {
    /**
     * Sentinel meaning no rejoin is pending. Code compares it by identity (rejoinState == noWait),
     * so each real pending rejoin must be a new TimeoutState. Its restore callable only returns
     * FALSE.
     */
    private static final TimeoutState noWait = new TimeoutState(false, false, () -> Boolean.FALSE);

    /**
     * Set to true only in onReadyForConsult, after the live UI is shown. Several visibility
     * helpers and isBackBlocked read it to tell the ringing phase from the call.
     */
    private volatile boolean joined;
    /**
     * Set to true as the first step of leaveConsult and never set back to false. It is volatile
     * because network callbacks on other threads read it before touching the UI.
     */
    private volatile boolean consultEnded;
    private AlertDialog teachingModeDialog;
    private DoNetworkCall.CallInfoParticipant otherParticipant;
    private DoNetworkCall.CallStatusParticipant callStatusParticipant;
    /**
     * hasPendingFlags and pendingFlags hold the camera and mic state to send to the server when
     * the activity resumes. setPendingMedia fills them, and applyPendingMedia consumes and clears
     * them.
     */
    private boolean hasPendingFlags;
    private PendingFlags pendingFlags;
    private AlertDialog busyDialog;
    /**
     * Becomes true when CreatedState sees zero online BAs, or when createCall fails with 814 in
     * the no-camera mode. Once true, the waiting timer switches from the fixed 30-tick deadline to
     * a deadline 10 ticks after the busy state was first seen.
     */
    private boolean allBaBusy;
    /**
     * Computed in updateCameraOffViews. While true, the peer name and cart text are hidden and
     * bothCameraOffView is shown, unless a web page covers the screen.
     */
    private boolean cameraOffHint;
    private boolean multiSkuSelected;
    /**
     * The one-second ring ticker started by showCallerRingPanel. onParticipantReady,
     * showBusyRingPanel, onBusyRingHangUp, the 816 createCall failure and leaveConsult all dispose
     * it.
     */
    private Disposable waitingTimer;
    /**
     * Null until leaveConsult passes the lifecycle gate for the first time. After that the stored
     * value makes every later leaveConsult return early, so the first reason wins.
     */
    private Integer leaveReason;
    private boolean ringWaitOpened;
    private volatile Disposable rtcDisposable;
    /**
     * Set when the callee taps answer. RingingState's polling checks it and then posts message 6,
     * which advances to the join step.
     */
    private volatile boolean waitPopupAccepted;
    private boolean teachingModeEntered;
    private PanelMode unitMode;
    private DoNetworkBrand.BrandResult brandResult;
    /**
     * Starts as the EMPTY panel, and dismissCallPanel resets it to EMPTY. Code can therefore call
     * dismiss, updateStatus and stopRinging on it with no null check.
     */
    private CallPanel callPanel = PhoneCallPanelDialog.EMPTY;
    /**
     * Set when the caller ring panel appears. Every calling event reports waitTime as the
     * milliseconds between this value and now.
     */
    private final AtomicLong callStartNanos = new AtomicLong(0L);
    private String endReason = "AppClose";
    /**
     * INIT until startConsult installs the first real state. setConsultState changes it under this
     * object's lock, and ENDED is the value kept once the consult has ended.
     */
    private volatile CallStateMachine.ConsultState consultState = CallStateMachine.INIT;
    /**
     * Reported as the fail reason when the caller hangs up while ringing. shouldKeepWaiting
     * changes it from USER_ABANDON to USER_MISSED at tick 4.
     */
    private YMKOneToOneCallingEvent.FailReason failReason = YMKOneToOneCallingEvent.FailReason.USER_ABANDON;
    /**
     * While true, a caller hang-up first shows a "keep waiting" prompt. shouldKeepWaiting clears
     * it after tick 15, and later hang-ups end the call at once.
     */
    private boolean allowRetryWait = true;
    /**
     * These three PublishSubjects are combined in startConsult. A PublishSubject does not replay,
     * so values emitted before the subscription are lost. readyStreamSubject is also reused as the
     * streaming-ready signal by the rejoin and transfer chains.
     */
    private final PublishSubject<Boolean> readyStreamSubject = PublishSubject.create();
    private final PublishSubject<DoNetworkCall.CallInfoParticipant> participantSubject = PublishSubject.create();
    private final PublishSubject<CallStateMachine.BaseState> stateSubject = PublishSubject.create();
    /**
     * Holds the camera and mic state captured when the first -20 RTC error arrives, plus the
     * callable that restores them. JoinedState reads it to decide between a status check and a
     * rejoin.
     */
    private volatile TimeoutState rejoinState = noWait;
    /**
     * Filled from observePreviewSize and passed to buildDeviceInfo when a call is created,
     * pre-joined or transferred.
     */
    private final Point pointSize = new Point(0, 0);
    private final List<String> categories = Arrays.asList("eye_shadow", "eye_lash", "eye_line", "eye_brow",
            "lipstick", "blush", "skin_toner", "skin_care");
    /**
     * This client's capability info (app version, a fixed version string and the supported makeup
     * categories). It is sent with device info and applied against the peer's info once the
     * participant is known.
     */
    private final DoNetworkCall.ExInfo exInfo = new DoNetworkCall.ExInfo(Value.getAppVersion(), "38.0", categories);

    /**
     * Receives the result of a state's next() or leave() and makes it the current state. Failures
     * are ignored, so the current state stays as it was.
     */
    private final FutureCallback<CallStateMachine.ConsultState> consultCallback = new FutureCallback<CallStateMachine.ConsultState>() {
        @Override
        public void onSuccess(CallStateMachine.ConsultState result) {
            setConsultState(result);
        }

        @Override
        public void onFailure(Throwable t) {
        }
    };

    /**
     * Used by the transfer chain to install the state that TransferCallState.next() produces.
     */
    private final Consumer<CallStateMachine.ConsultState> consultStateConsumer = state -> setConsultState(state);

    /**
     * "Call another BA" on the busy page. leaveConsult handles reason 3 by calling
     * leaveState(true) and upgradeToBrandCall, which reads brandResult.
     */
    private final View.OnClickListener busyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKOneToOneCallingBusyPageEvent.Builder(YMKOneToOneCallingBusyPageEvent.Operation.CALL_OTHER_BA)
                    .baId(meetingInfo.getBaId()).send();

            callPanel.dismiss();
            leaveConsult(3, "AppClose");
        }
    };

    /**
     * "Leave a message" on the busy page. It does nothing when the meeting has no chat URL.
     * Otherwise it opens the chat page in WebViewerExActivity, with the user consultation screen
     * attached as its back target, and finishes this activity.
     */
    private final View.OnClickListener eventListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = meetingInfo.getChatUrl();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            new YMKOneToOneCallingBusyPageEvent.Builder(YMKOneToOneCallingBusyPageEvent.Operation.EL_WEB_MESSAGE)
                    .baId(meetingInfo.getBaId()).send();

            Intent intent = new Intent(PfCommons.getContext(), VideoConsultationUserActivity.class);
            // The back intent opens the user consultation page with an end-consult code of 0. It
            // also says whether the cart still holds items to check out.
            intent.putExtra("NO_SHOW_POU", true)
                    .putExtra("VideoConsultationUserActivity_INTENT_KEY_END_CONSULT", 0)
                    .putExtra("INTENT_KEY_CHECK_OUT_CART", !cartHelper.isEmpty());

            Intent backIntent = new Intent(activity, WebViewerExActivity.class);
            backIntent.putExtra("RedirectUrl", url)
                    .putExtra("Title",
                            PfCommons.getContext().getResources().getString(R.string.el_live_chat_title))
                    .putExtra(PfCommons.getContext().getResources().getString(R.string.BACK_TARGET_INTENT), intent);

            activity.startActivity(backIntent);
            activity.finish();
        }
    };

    /**
     * "Remind me" on the busy page, handled by registerCallbackReminder.
     */
    private final View.OnClickListener closeListener = view -> registerCallbackReminder(view);

    private final MessageHelper messageHelper;

    private final MessageHelper.MessageListener<LookStateMessage> messageListener;

    /**
     * NORMAL means the local camera fills the main preview and the remote video is in the small
     * window. SWITCHED is the reverse, with the local GL preview shrunk onto the small window.
     */
    private PreviewStatus previewStatus;
    /**
     * Kept as fields so postMaskMove can cancel a queued move by identity before posting a new
     * one.
     */
    private final Runnable onBarrierShowTop;
    private final Runnable onBarrierShowBottom;
    /**
     * Added only while SWITCHED, so the shrunken main preview follows the small window when it
     * lays out again.
     */
    private final View.OnLayoutChangeListener layoutChangeListener;
    private final PreviewSizeNotifier previewSizeNotifier;
    private final PhoneStateListener phoneStateListener;
    /**
     * True when the meeting targets a specific BA guid. In this mode the busy page shows the
     * meeting title, skips its SHOW event, and a 814 createCall error leads to the busy ring
     * panel.
     */
    private final boolean isNoCamera;
    private final PanelLayoutController panelLayoutController;
    private final RtcController rtcListener;
    private RTCAudioManager audioManager;
    private final FrameGate frameGate;

    /**
     * The order matters. messageHelper must exist before the listener is registered. The audio
     * manager must exist before showCalleeRingPanelIfNecessary, because the callee panel is built
     * with it. The UI is hidden and the first preview applied before any RTC callback can arrive.
     */
    VideoConsultationUIControl(BaseFragmentActivity activity, CameraCtrl ctrl) {
        super(activity, ctrl);

        messageHelper = new MessageHelper(this);
        messageListener = new MessageHelper.MessageListener() {
            @Override
            public void onAck(ServerMessage message) {
                handleAck((LookStateMessage) message);
            }

            @Override
            public void onReceive(ServerMessage message) {
                handleMessage((LookStateMessage) message);
            }

            // Handles ENTER and LEAVE messages from the peer. It returns without acking when the
            // lifecycle gate is closed or the camera controller is gone. Otherwise it always acks
            // with Error.NONE, including for actions that match neither branch.
            private void handleMessage(LookStateMessage msg) {
                CameraCtrl ctrl = cameraCtrlRef.get();
                if (!lifecycleGate.pass() || ctrl == null) {
                    return;
                }

                // ENTER turns teaching mode on, shows the one-time dialog and moves back to the
                // NORMAL preview unless a web page is open. It applies a look only when the
                // message names a type.
                if (MessageHelper.Action.ENTER.value.equals(msg.action)) {
                    onTeachingModeChanged(true);
                    showTeachingModeDialog();
                    if (!isWebViewShown()) {
                        switchPreview(PreviewStatus.NORMAL);
                    }
                    if (!TextUtils.isEmpty(msg.type)) {
                        applyLook(ctrl, msg);
                    }
                } else if (MessageHelper.Action.LEAVE.value.equals(msg.action)) {
                    onTeachingModeChanged(false);
                    dismissTeachingModeDialog();
                    showMessage(R.string.teaching_mode_ended);

                    restoreBottomPanel();
                }

                onSendAck(MessageHelper.Error.NONE);
            }

            // Chooses among three paths for the message type. skin_care selects the skincare
            // category directly. A type that maps to a BeautyMode with a live category is selected
            // through fromIntent. Any other type is written into the activity intent, with the
            // earlier palette, pattern, item and subitem extras removed, and the camera is
            // stopped. All three then refresh the bottom container.
            private void applyLook(CameraCtrl ctrl, LookStateMessage msg) {
                BeautyMode bm = BeautyMode.valueOfDeepLinkType(msg.type);

                if ("skin_care".equals(msg.type)) {
                    ctrl.selectCategory(LiveCategoryCtrl.LiveCategory.SKINCARE);
                    ctrl.categoryCtrl.selectCategory(LiveCategoryCtrl.LiveCategory.SKINCARE);
                } else if (bm != BeautyMode.UNDEFINED && !TextUtils.isEmpty(LiveCategoryTypes.of(bm))) {
                    ctrl.selectCategory(LiveCategoryCtrl.LiveCategory.fromIntent(bm, VideoConsultationUIControl.this.activity.getIntent(),
                            ActivityIntents.getString(VideoConsultationUIControl.this.activity, "subType", ""), msg.skuGuid));
                } else {
                    Intent intent = VideoConsultationUIControl.this.activity.getIntent();
                    intent.putExtra("SkuType", msg.type);
                    intent.putExtra("SkuGuid", msg.skuGuid);
                    intent.removeExtra("PaletteGuid");
                    intent.removeExtra("PatternGuid");
                    intent.removeExtra("SkuItemGuid");
                    intent.removeExtra("SkuSubitemGuid");
                    intent.removeExtra("APPLY_NONE");
                    ctrl.onStopCamera();
                }
                updateBottomContainer();
            }

            // Handles acks for messages this side sent. An ENTER ack moves to SWITCHED, makes this
            // listener the LiveMakeupSettings owner and applies the message. A LEAVE ack clears
            // the owner and goes back to NORMAL. Both refresh every panel.
            private void handleAck(LookStateMessage msg) {
                CameraCtrl ctrl = cameraCtrlRef.get();
                if (ctrl == null) {
                    return;
                }
                if (MessageHelper.Action.ENTER.ack.equals(msg.action)) {
                    onTeachingModeChanged(true);
                    switchPreview(PreviewStatus.SWITCHED);
                    LiveMakeupSettings.setOwner(this);
                    msg.apply();
                } else if (MessageHelper.Action.LEAVE.ack.equals(msg.action)) {
                    onTeachingModeChanged(false);
                    LiveMakeupSettings.clearOwner();
                    switchPreview(PreviewStatus.NORMAL);
                }
                ctrl.refreshAllPanels();
            }
        };
        previewStatus = PreviewStatus.NORMAL;
        onBarrierShowTop = () -> showPanelInTop();
        onBarrierShowBottom = () -> showPanelInBottom();
        layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> alignMainPreviewToSub();
        previewSizeNotifier = new PreviewSizeNotifier();
        phoneStateListener = new CallStateListener(this);

        initAutoHideViews();

        // A non-empty targetBaGuid turns on the no-camera mode used by the ring and busy panels.
        isNoCamera = !TextUtils.isEmpty(meetingInfo.targetBaGuid);
        panelLayoutController = new PanelLayoutController();
        rtcListener = new RtcController(activity.getWindow().getDecorView(), this,
                this.activity.findViewById(R.id.one_to_one_debug_info_container));

        audioManager = RTCAudioManager.create(PfCommons.getContext());
        audioManager.setListener(rtcListener);

        // The hang-up shown while a panel is open asks for confirmation through confirmHangUp. The
        // decline and center hang-up buttons below call leaveConsult(0) directly.
        hangupButtonWhenPanelOpen.setOnClickListener(this.activity.getClickListenerFactory().wrap(
                view -> confirmHangUp(() -> leaveConsult(0, "UserClose"))));
        View.OnClickListener declineClick = this.activity.getClickListenerFactory().wrap(new DeclineClick());
        tryOnMakeup.setOnClickListener(this.activity.getClickListenerFactory().wrap(new PanelClick()));
        muteButton.setOnClickListener(this.activity.getClickListenerFactory().wrap(new MicToggleClick()));
        noCamButton.setOnClickListener(this.activity.getClickListenerFactory().wrap(new CameraToggleClick()));
        hangupCenterButton.setOnClickListener(declineClick);
        hangupButton.setOnClickListener(declineClick);
        mainPreviewClickArea.setOnClickListener(this.activity.getClickListenerFactory().wrap(new LivePanelClick()));
        subPreviewArea.setOnClickListener(this.activity.getClickListenerFactory().wrap(new PreviewSwitchClick()));

        // Shows the callee ring panel only when the role is 1. Callers get their panel from the
        // CallerIdle constructor.
        showCalleeRingPanelIfNecessary();

        // The touch listener below returns the detector's result and so consumes every event. The
        // view's own click would then never fire, so a confirmed single tap calls performClick
        // instead. onDown returns true so the detector keeps getting the rest of the gesture.
        final GestureDetector detector = new GestureDetector(this.activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                subPreviewArea.performClick();
                return true;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }
        });
        // Lets the small preview be dragged inside the panel container while a web page is shown.
        subPreviewArea.setOnTouchListener(new View.OnTouchListener() {
            float downX;
            float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isWebViewShown()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Stores the gap between the finger and the current translation, so the
                        // window moves without jumping. Example: raw X 300 with translation 50
                        // gives downX 250, and a move to 320 sets translation 70.
                        downX = event.getRawX() - v.getTranslationX();
                        downY = event.getRawY() - v.getTranslationY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        v.setTranslationX(clampX(v, event.getRawX() - downX));
                        v.setTranslationY(clampY(v, event.getRawY() - downY));
                    }
                }
                return detector.onTouchEvent(event);
            }

            // Keeps the window inside cameraPanelContainer vertically. Example: top 100, height
            // 200 and container height 1000 allow translations from -100 to 700.
            private float clampY(View v, float requestY) {
                return Math.min(Math.max(-v.getTop(), requestY),
                        cameraPanelContainer.getHeight() - v.getTop() - v.getHeight());
            }

            // Same clamp on the X axis, using left and width against the container width.
            private float clampX(View v, float requestX) {
                return Math.min(Math.max(-v.getLeft(), requestX),
                        cameraPanelContainer.getWidth() - v.getLeft() - v.getWidth());
            }
        });

        // The call UI stays hidden until onReadyForConsult. The initial preview is applied with
        // the camera flag set to true.
        hideVideoConsultationUI();
        applyInitialPreview();

        registerMessageHandler(LookStateMessage.class, messageListener);

        // The gate controls the alpha of the GL camera surface while the local preview moves
        // between full screen and the small window.
        frameGate = new FrameGate((GLSurfaceView) mainPreviewContainer.findViewById(R.id.cameraGLSurfaceView));
        listenPhoneState();
    }

    /**
     * Arrays.asList returns a fixed-size list, so it is copied into a LinkedList before the
     * user-side views are added.
     */
    @Override
    void initAutoHideViews() {
        // The checkout and capture controls fade only on the user side. On the BA side (isBa)
        // they are left out of the group.
        Collection collection = new LinkedList<>(Arrays.asList(new View[]{othersName, switchCamButton, checkoutCartIndicatorText, callDuration}));
        if (!isBa()) {
            collection.addAll(Arrays.asList(new View[]{checkoutCartButton, checkoutCartIndicatorText, captureButton}));
        }
        fadeViews = FadeGroup.of(collection);
    }

    private void applyInitialPreview() {
        // Passes true for the camera flag because the RTC layer has not reported camera state yet.
        switchPreview(previewStatus, true);
    }

    private CallStateMachine.ConsultState getConsultState() {
        synchronized (this) {
            return consultState;
        }
    }

    /**
     * Once consultEnded is set, any state other than ENDED that still arrives is told to leave at
     * once with the current products and endReason, and ENDED is stored instead. A late next()
     * result cannot bring a finished call back.
     */
    private void setConsultState(CallStateMachine.ConsultState state) {
        synchronized (this) {
            if (consultEnded && state != CallStateMachine.ENDED) {
                VideoConsultationLog.info("VideoConsultationUIControl", "[LIFECYCLE] consult already ended !");
                state.leave(true, getProducts(), endReason);
                consultState = CallStateMachine.ENDED;
                return;
            }
            consultState = state;
        }
    }

    /**
     * Runs when all three readiness signals have arrived. It starts message exchange with the
     * joined params, starts the call timer and asks for camera and mic on. If media flags are
     * pending (the activity was paused), the request is deferred to onResume instead of being sent
     * now.
     */
    private void completeJoin(CallStateMachine.ConsultState state) {
        VideoConsultationLog.info("VideoConsultationUIControl", "completeJoin");
        final CallStateMachine.CallParams params = state.getParams();
        messageHelper.start(params);
        activity.addDisposable(startCallTimer());

        FutureCallback<Integer> callback = new FutureCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                // Skipped if the call ended while the media update was in flight. Otherwise it
                // gives the RTC controller the call id and token, moves to SWITCHED so the remote
                // video is large, and resumes local video.
                if (consultEnded) {
                    return;
                }
                DoNetworkCall.checkCallStatus(params.isGuest, params.callId, params.selfId, params.peerId, params.region);
                rtcListener.setCallInfo(params.callId, params.accessToken, params.isGuest);
                switchPreview(PreviewStatus.SWITCHED, true);
                rtcListener.resumeVideo();
            }

            @Override
            public void onFailure(Throwable t) {
                VideoConsultationLog.error("VideoConsultationUIControl", "Update media after join complete fail: " + t);
            }
        };
        if (pendingFlags != null) {
            setPendingMedia(true, true, callback);
        } else {
            FutureHelper.addCallback(state.updateMedia(true, true), callback);
        }
    }

    private void startConsult(int type, String rtcUserId, String rtcToken) {
        // combineLatest emits only after each subject has emitted at least once, and take(1) keeps
        // the first combined value. The subscription is made before the initial state is created,
        // because the JoinedState constructor emits on stateSubject and a PublishSubject would
        // drop an earlier emission.
        rtcDisposable = Observable.combineLatest(
                readyStreamSubject.doOnNext((Consumer<Boolean>) ready -> {
                    callPanel.updateStatus("streamingServerReady");
                    VideoConsultationLog.info("VideoConsultationUIControl", "[LIFECYCLE]streamingServerReady");
                }),
                participantSubject.doOnNext((Consumer<DoNetworkCall.CallInfoParticipant>) participant -> {
                    callPanel.updateStatus("otherSideInfoReady");
                    VideoConsultationLog.info("VideoConsultationUIControl", "[LIFECYCLE]otherSideInfoReady");
                }),
                stateSubject.doOnNext((Consumer<CallStateMachine.BaseState>) state -> {
                    callPanel.updateStatus("stateReady");
                    VideoConsultationLog.info("VideoConsultationUIControl", "[LIFECYCLE]stateReady");
                }),
                (ready, participant, state) -> checkReady(ready, participant, state))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .take(1L)
                .subscribe((Consumer<CallStateMachine.BaseState>) state -> onReadyForConsult(state),
                        (Consumer<Throwable>) e -> onReadyForConsultFail(e));

        activity.addDisposable(rtcDisposable);

        // joinMode is 10001 for a BA and 10002 for a user. It is sent with createCall and
        // preJoinCall, and the summary dialog reuses it.
        CallStateMachine.CallParams.Builder builder = new CallStateMachine.CallParams.Builder()
                .isGuest(meetingInfo.isGuest)
                .accountId(meetingInfo.accountId)
                .accessToken(meetingInfo.accessToken)
                .baId(meetingInfo.getBaId())
                .joinMode(isBa() ? 10001 : 10002)
                .rtcUserId(rtcUserId)
                .rtcToken(rtcToken);

        // The type is meetingInfo.role. 0 builds a caller chain aimed at targetBaGuid. 1 builds a
        // callee chain for an existing meeting id, region and device id. Any other value throws.
        switch (type) {
            case 0: {
                CallStateMachine.CallParams params = builder
                        .targetBaGuid(meetingInfo.targetBaGuid)
                        .build();
                setConsultState(new CallerIdle(params));
                break;
            }

            case 1: {
                CallStateMachine.CallParams params = builder
                        .callId(meetingInfo.getMeetingId())
                        .region(meetingInfo.region)
                        .deviceId(meetingInfo.deviceId)
                        .build();
                setConsultState(new CalleeIdleState(params));
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type:" + type);
        }

        // Stores each preview size in pointSize. When the size stream completes, it calls next()
        // on the current state. The first network step (createCall or preJoinCall) therefore runs
        // only after the device info it sends has a real preview size.
        activity.addDisposable(rtcListener.observePreviewSize(cameraCtrlRef.get())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnComplete(() -> FutureHelper.addCallback(getConsultState().next(), consultCallback))
                .subscribe((Consumer<Point>) p -> {
                    pointSize.x = p.x;
                    pointSize.y = p.y;
                }, RxErrors.LOG));
    }

    /**
     * Runs as the combiner of the three readiness streams. A false, or a missing participant or
     * state, throws, and the subscriber's error path sends that to onReadyForConsultFail, which
     * leaves the call.
     */
    private CallStateMachine.BaseState checkReady(Boolean streamingReady,
                                                  DoNetworkCall.CallInfoParticipant callInfoParticipant,
                                                  CallStateMachine.BaseState baseState) throws Exception {
        if (!streamingReady || callInfoParticipant == null || baseState == null) {
            throw new IllegalStateException("streamingReady:" + streamingReady + ", callInfoParticipant" + callInfoParticipant
                    + ", baseState" + baseState);
        }
        callPanel.updateStatus("Ready for consult!");
        return baseState;
    }

    /**
     * Ignores a late readiness signal after the call reached ENDED. Otherwise it finishes the
     * join, starts audio, removes the ring panel and reveals the call UI. joined is set last, so
     * helpers called during showVideoConsultationUI still see joined as false.
     */
    private void onReadyForConsult(CallStateMachine.BaseState state) throws Exception {
        if (getConsultState() == CallStateMachine.ENDED) {
            VideoConsultationLog.info("VideoConsultationUIControl", "[LIFECYCLE]readyForConsultDisposable disposed");
            return;
        }
        VideoConsultationLog.info("VideoConsultationUIControl", "[LIFECYCLE]readyForConsultDisposable success, hide ring panel and show camera preview");
        completeJoin(state);
        startAudio();
        dismissCallPanel();
        showVideoConsultationUI();
        setUnitMode(PanelMode.CONSULTATION);
        joined = true;
    }

    /**
     * Records the mode the panel units run in. Nothing switches it back during a call.
     */
    private void setUnitMode(PanelMode mode) {
        VideoConsultationLog.info("VideoConsultationUIControl", "setUnitMode: " + mode);
        unitMode = mode;
    }

    private void onReadyForConsultFail(Throwable throwable) throws Exception {
        VideoConsultationLog.info("VideoConsultationUIControl", "[LIFECYCLE]readyForConsultDisposable fail: " + throwable);
        // The stream observes on the main thread, but leaveConsult is still posted through
        // runOnUiThread.
        PfCommons.runOnUiThread(() -> leaveConsult(801, "AppClose"));
    }

    /**
     * Works only on the peer's feature list. When the peer's version converts to a number below
     * 37, eye shadow is removed; for example 36 removes it and 38 keeps it. A conversion error is
     * logged, and the list is stored anyway. An empty or null list leaves the stored features
     * unchanged.
     */
    private static void updateSupportedFeatures(DoNetworkCall.ExInfo ownInfo, DoNetworkCall.ExInfo peerInfo) {
        List<String> features = peerInfo.getFeatures();
        if (!CollectionUtils.isEmpty((Collection) features)) {
            try {
                if (Float.valueOf(TemplateConsts.toVersionNumber(peerInfo.getVersion())) < 37.0F && !CollectionUtils.isEmpty((Collection) features)) {
                    features.remove(SkuBeautyMode.FeatureType.EYE_SHADOW.toString());
                }
            } catch (Throwable e) {
                Log.error("VideoConsultationUIControl", "" + e);
            }
            VideoConsultationUtility.getInstance().setSupportedFeatures(features);
        }
    }

    /**
     * Called from the JoinedState constructor. It fetches the peer's call info, records the
     * participant, applies the peer's capability info and then runs onParticipantReady, which
     * emits the second readiness signal. Results that arrive after the consult ended are dropped.
     */
    private void updateOtherSideParticipantInfo(final String callId, String selfId, int role) {
        DoNetworkCall.getCallInfo(callId, selfId, role).then(new PromisedTask.TaskCallback() {
            @Override
            protected void onDone(Object result) {
                handleResult((DoNetworkCall.CallInfo) result);
            }

            protected void handleResult(final DoNetworkCall.CallInfo callInfo) {
                if (callInfo == null || callInfo.getParticipant() == null || consultEnded) {
                    return;
                }

                VideoConsultationLog.info("VideoConsultationUIControl", "getCallInfo success at updateOtherSideParticipantInfo");
                otherParticipant = callInfo.getParticipant();
                if (otherParticipant != null && otherParticipant.getExInfo() != null
                        && cameraCtrlRef.get() != null
                        && cameraCtrlRef.get().categoryCtrl != null) {
                    updateSupportedFeatures(exInfo, otherParticipant.getExInfo());
                }

                activity.addDisposable(rtcListener.applyPeerExInfo(cameraCtrlRef.get(), otherParticipant.getExInfo(), exInfo)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(() -> onParticipantReady(callInfo, callId))
                        .subscribe(() -> {
                        }, RxErrors.LOG));
            }

            // Runs on the main thread once peer info is applied. It fills a missing BA id from the
            // peer's account id, copies peer role and user id into meetingInfo and writes
            // meetingInfo back into the activity intent. It then fills the name, avatar and
            // camera-off masks, reports success on the caller side, and emits on
            // participantSubject.
            private void onParticipantReady(DoNetworkCall.CallInfo callInfo, String callId) throws Exception {
                if (TextUtils.isEmpty(meetingInfo.getBaId())) {
                    meetingInfo.setBaId(String.valueOf(otherParticipant.getAccountId()));
                }

                loadBrandLogo(meetingInfo.getBaId());
                meetingInfo.setPeerRole(callInfo.getParticipant().getUserRole());
                meetingInfo.setPeerUserId(otherParticipant.getUserId());

                activity.getIntent().putExtra("MEETING_INFO", meetingInfo);

                if (otherParticipant != null) {
                    String msg = "callId(" + callId + "), " +
                            "userId(" + otherParticipant.getUserId() + "), " +
                            "name(" + otherParticipant.getName() + ")";
                    rtcListener.setDebugInfo(msg);
                }

                othersName.setText(otherParticipant.getName());
                switchPreview(previewStatus);

                cameraOffOthersName.setText(otherParticipant.getName());

                if (lifecycleGate.pass() && isNotBlank(otherParticipant.getAvatar())) {
                    cameraOffOthersAvatar.setImageURI(Uri.parse(otherParticipant.getAvatar()));
                }

                updateCameraOffViews(rtcListener.isCameraOn(), rtcListener.isMicOn(), callStatusParticipant);

                // On the caller side this reports a successful call with the ring wait in
                // milliseconds. Disposing waitingTimer here is what stops the 30-second ring
                // timeout once the peer is known.
                if (meetingInfo.role == 0) {
                    new YMKOneToOneCallingEvent.Builder(YMKOneToOneCallingEvent.Success.YES)
                            .ringWaitOpened(ringWaitOpened)
                            .baAccountId(String.valueOf(otherParticipant.getUserId()))
                            .userId(String.valueOf(meetingInfo.accountId))
                            .callId(meetingInfo.getMeetingId()).baId(meetingInfo.getBaId())
                            .waitTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartNanos.get()))).send();

                    if (waitingTimer != null && !waitingTimer.isDisposed()) {
                        waitingTimer.dispose();
                    }
                }

                // On the user side the cart is tied to the peer's user id, so products go to the
                // connected BA.
                if (cartHelper != null && !isBa()) {
                    cartHelper.setBaAccountId(otherParticipant.getUserId());
                }

                participantSubject.onNext(otherParticipant);

                // userId and baAccountId swap by side: a BA reports the peer as the user, and a
                // user reports the peer as the BA.
                new YMKOneToOneDuringTheCallEvent.Builder(YMKOneToOneDuringTheCallEvent.Operation.SHOW)
                        .userId(String.valueOf(isBa() ? otherParticipant.getUserId() : meetingInfo.accountId))
                        .baAccountId(String.valueOf(isBa() ? meetingInfo.accountId : otherParticipant.getUserId()))
                        .callId(meetingInfo.getMeetingId())
                        .baId(meetingInfo.getBaId())
                        .isBa(isBa()).send();
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                VideoConsultationLog.error("VideoConsultationUIControl", "getCallInfo fail, task error: " + error);
            }
        });
    }

    /**
     * Callee only. The answer button only sets waitPopupAccepted. The join itself starts when
     * RingingState's next poll sees the flag. Hang-up leaves with reason 2.
     */
    private void showCalleeRingPanelIfNecessary() {
        if (meetingInfo.role != 1 || !lifecycleGate.pass()) {
            return;
        }
        Log.debug("VideoConsultationUIControl", "showCalleeRingPanelIfNecessary");
        dismissCallPanel();
        callPanel = new PhoneCallPanelDialog.Builder(activity)
                .asCallee()
                .audioManager(audioManager)
                .onHangUp(view -> {
                    callPanel.dismiss();
                    leaveConsult(2, "UserClose");
                })
                .onAnswer(view -> waitPopupAccepted = true)
                .show();
        callPanel.updateStatus(meetingInfo.userName);
    }

    /**
     * Stopping RTC comes before the event and leaveConsult. leaveConsult disposes the waiting
     * timer, so its deadline tick cannot run after leaving.
     */
    private void cancelRinging() {
        rtcListener.stopCall();
        new YMKOneToOneCallingEvent.Builder(YMKOneToOneCallingEvent.Success.NO)
                .ringWaitOpened(ringWaitOpened)
                .failReason(failReason)
                .waitTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartNanos.get()))).send();

        leaveConsult(801, "UserClose");
    }

    /**
     * Sends the BUSY_REMINDER event and registers a call-back reminder with the push token, device
     * id and the BA id. Long.valueOf requires the BA id to be numeric. On completion the
     * confirmation dialog is shown on the main thread.
     */
    private void registerCallbackReminder(View view) {
        new YMKOneToOneCallingBusyPageEvent.Builder(YMKOneToOneCallingBusyPageEvent.Operation.BUSY_REMINDER)
                .baId(meetingInfo.getBaId()).send();

        DoNetworkNotify.addCallbackReminder(meetingInfo.isGuest, meetingInfo.accessToken,
                PushTokens.get(), Long.valueOf(meetingInfo.getBaId()), UMAUniqueID.getId(PfCommons.getContext()))
                .toSingle().ignoreElement().observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> showReminderDialog())
                .subscribe(RxObservers.completable());
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK. OK closes the busy panel, reports
     * an ALL_BUSY failure and leaves with reason 1, which leaveConsult sends to finishConsult(1).
     */
    private void showReminderDialog() throws Exception {
        new AlertDialog.AlertDialogBuilder(activity)
                .setTitle(R.string.you_will_be_reminded_to_call_back)
                .setMessage(R.string.reminded_register_prompt)
                .setPositiveButton(R.string.dialog_Ok, (DialogInterface dialog, int which) -> {
                    callPanel.dismiss();

                    new YMKOneToOneCallingEvent.Builder(YMKOneToOneCallingEvent.Success.NO)
                            .ringWaitOpened(ringWaitOpened)
                            .failReason(YMKOneToOneCallingEvent.FailReason.ALL_BUSY)
                            .waitTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartNanos.get()))).send();

                    leaveConsult(1, "AppClose");
                }).show().setCancelable(false);
    }

    /**
     * Caller only. It shows the ringing panel, records the start time and starts a one-second
     * ticker. The AtomicLong shared by the predicate and the consumer holds the busy deadline,
     * where 0 means the busy state has not been seen yet.
     */
    private void showCallerRingPanel() {
        if (meetingInfo.role != 0 || !lifecycleGate.pass()) {
            return;
        }

        VideoConsultationLog.info("VideoConsultationUIControl", "Show caller ring panel and start waitingTimerDisposable.");

        dismissCallPanel();

        callPanel = new PhoneCallPanelDialog.Builder(activity)
                .asCaller(false,
                        isNoCamera,
                        VideoConsultationUtility.POCBrand.of(meetingInfo.getBrand()))
                .audioManager(audioManager)
                .title(meetingInfo.title)
                .avatarUrl(meetingInfo.avatarUrl)
                .onHangUp(view -> onCallerHangUp(view))
                .show();

        callStartNanos.set(System.nanoTime());

        final AtomicLong theWaitingTimeAfterAllBAIsBusy = new AtomicLong();
        // takeWhile runs after observeOn, so the predicate and the tick handler both run on the
        // main thread and read allBaBusy in the same order as the UI code that sets it.
        waitingTimer = Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .takeWhile((Predicate<Long>) timer -> shouldKeepWaiting(theWaitingTimeAfterAllBAIsBusy, timer))
                .subscribe((Consumer<Long>) timer -> onWaitingTick(theWaitingTimeAfterAllBAIsBusy, timer),
                        (Consumer<Throwable>) e -> DebugToast.show(e.toString()));
    }

    /**
     * For roughly the first 15 ticks, hang-up opens a prompt that cannot be cancelled: OK logs
     * WAIT and keeps ringing, and "hang up" logs HANG_UP and cancels. After allowRetryWait is
     * cleared, hang-up cancels at once.
     */
    private void onCallerHangUp(View view) {
        if (allowRetryWait) {
            ringWaitOpened = true;
            new YMKOneToOneRingWaitPopupEvent.Builder(YMKOneToOneRingWaitPopupEvent.Operation.SHOW)
                    .baId(meetingInfo.getBaId()).send();

            new AlertDialog.AlertDialogBuilder(activity).withoutTitle().setMessage(R.string.hang_up_prompt)
                    .setPositiveButton(R.string.dialog_Ok, (DialogInterface dialog, int which) ->
                            new YMKOneToOneRingWaitPopupEvent.Builder(YMKOneToOneRingWaitPopupEvent.Operation.WAIT)
                                    .baId(meetingInfo.getBaId()).send())
                    .setNegativeButton(R.string.hang_up, (DialogInterface dialog, int which) -> {
                        new YMKOneToOneRingWaitPopupEvent.Builder(YMKOneToOneRingWaitPopupEvent.Operation.HANG_UP)
                                .baId(meetingInfo.getBaId()).send();

                        callPanel.dismiss();
                        cancelRinging();
                    }).show().setCancelable(false);
        } else {
            callPanel.dismiss();
            cancelRinging();
        }
    }

    /**
     * Worked ticks: tick 4 switches the fail reason to USER_MISSED, and ticks above 15 turn off
     * the retry prompt. The first tick that sees allBaBusy sets the deadline to tick + 10; busy
     * seen at tick 7 gives a deadline of 17. Ticks pass while they are at or below the deadline,
     * or 30 when not busy. The first tick past it completes the stream without being emitted.
     */
    private boolean shouldKeepWaiting(AtomicLong theWaitingTimeAfterAllBAIsBusy, Long timer) throws Exception {
        if (timer == 4L) {
            failReason = YMKOneToOneCallingEvent.FailReason.USER_MISSED;
        }

        if (timer > 15L) {
            allowRetryWait = false;
        }
        if (allBaBusy && theWaitingTimeAfterAllBAIsBusy.get() == 0L) {
            Log.debug("VideoConsultationUIControl", "isAllBABusy is true, timer: " + timer);
            theWaitingTimeAfterAllBAIsBusy.set(timer + 10L);
        }

        Log.debug("VideoConsultationUIControl", "isAllBABusy: " + allBaBusy + "\n" + "theWaitingTimeAfterAllBAIsBusy.get(): " + theWaitingTimeAfterAllBAIsBusy.get() + "\ntimer: " + timer);

        return timer <= (allBaBusy ? theWaitingTimeAfterAllBAIsBusy.get() : 30L);
    }

    /**
     * Acts only on the tick equal to the deadline, the last one takeWhile lets through. It removes
     * the panel, stops RTC, leaves the current state and shows the busy page. It returns early
     * when the timer was already disposed, for example by onParticipantReady.
     */
    private void onWaitingTick(AtomicLong theWaitingTimeAfterAllBAIsBusy, Long timer) throws Exception {
        Disposable currentTimer = waitingTimer;
        if (currentTimer == null || currentTimer.isDisposed()) {
            return;
        }
        if (timer != (allBaBusy ? theWaitingTimeAfterAllBAIsBusy.get() : 30L)) {
            return;
        }
        dismissCallPanel();
        rtcListener.stopCall();
        leaveState(true);

        // A brand lookup runs only when the meeting has a brand id different from the BA id.
        // Long.valueOf requires the brand id to be numeric. A lookup error shows the busy page
        // without the brand option.
        if (!TextUtils.isEmpty(meetingInfo.getBrandId()) && !meetingInfo.getBrandId().equals(meetingInfo.getBaId())) {
            activity.addDisposable(DoNetworkBrand.getBrand(Long.valueOf(meetingInfo.getBrandId()).longValue(), false).toSingle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<DoNetworkBrand.Result<DoNetworkBrand.BrandResult>>) result -> onBrandResult(result),
                            (Consumer<Throwable>) e -> showBusyPage(false)));
        } else {
            showBusyPage(false);
        }
    }

    /**
     * The brand option appears only when the brand reports at least one BA. brandResult is stored
     * here, and upgradeToBrandCall reads it later.
     */
    private void onBrandResult(DoNetworkBrand.Result result) throws Exception {
        if (result != null && result.getResult() != null && ((DoNetworkBrand.BrandResult) result.getResult()).getBaCount() > 0) {
            brandResult = (DoNetworkBrand.BrandResult) result.getResult();
            showBusyPage(true);
        } else {
            showBusyPage(false);
        }
    }

    /**
     * Caller only. The SHOW event is sent only outside the no-camera mode, and the title is used
     * only inside it. Its buttons lead to hang-up (reason 1), call-another-BA (reason 3), remind,
     * and leave-a-message.
     */
    private void showBusyPage(boolean isExistsBabyBrand) {
        if (meetingInfo.role != 0 || !lifecycleGate.pass()) {
            return;
        }

        dismissCallPanel();

        if (!isNoCamera) {
            new YMKOneToOneCallingBusyPageEvent.Builder(YMKOneToOneCallingBusyPageEvent.Operation.SHOW)
                    .baId(meetingInfo.getBaId()).send();
        }

        String title = isNoCamera ? meetingInfo.title : null;
        callPanel = new PhoneCallPanelDialog.Builder(activity)
                .asBusy(isNoCamera,
                        isExistsBabyBrand,
                        VideoConsultationUtility.POCBrand.of(meetingInfo.getBrand()))
                .title(title)
                .calleeName(meetingInfo.title)
                .avatarUrl(meetingInfo.avatarUrl)
                .onHangUp(view -> onBusyPageClose(view))
                .onCallOtherBa(busyListener)
                .onRemind(closeListener)
                .onLeaveMessage(eventListener)
                .show();
    }

    private void onBusyPageClose(View view) {
        callPanel.dismiss();

        new YMKOneToOneCallingEvent.Builder(YMKOneToOneCallingEvent.Success.NO)
                .ringWaitOpened(ringWaitOpened)
                .failReason(YMKOneToOneCallingEvent.FailReason.ALL_BUSY)
                .waitTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartNanos.get()))).send();

        leaveConsult(1, "AppClose");
    }

    /**
     * Shown when all BAs are found busy. In the no-camera mode the waiting timer is disposed here,
     * so the deadline busy page never follows, and the panel gets no audio manager.
     */
    private void showBusyRingPanel() {
        if (meetingInfo.role != 0 || !lifecycleGate.pass()) {
            return;
        }

        dismissCallPanel();

        if (isNoCamera) {
            Disposable timer = waitingTimer;
            if (timer != null && !timer.isDisposed()) {
                waitingTimer.dispose();
            }
        }

        callPanel = new PhoneCallPanelDialog.Builder(activity)
                .asCaller(allBaBusy, isNoCamera,
                        VideoConsultationUtility.POCBrand.of(meetingInfo.getBrand()))
                .audioManager(isNoCamera ? null : audioManager)
                .title(meetingInfo.title)
                .calleeName(meetingInfo.title)
                .avatarUrl(meetingInfo.avatarUrl)
                .onHangUp(view -> onBusyRingHangUp(view))
                .show();
    }

    /**
     * Reports the failure with the current failReason, stops RTC and the timer, then leaves with
     * 801.
     */
    private void onBusyRingHangUp(View view) {
        callPanel.dismiss();
        new YMKOneToOneCallingEvent.Builder(YMKOneToOneCallingEvent.Success.NO)
                .ringWaitOpened(ringWaitOpened).failReason(failReason)
                .waitTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartNanos.get()))).send();

        rtcListener.stopCall();

        Disposable timer = waitingTimer;
        if (timer != null && !timer.isDisposed()) {
            waitingTimer.dispose();
        }

        leaveConsult(801, "AppClose");
    }

    @Override
    ListenableFuture<Void> onMessage(ServerMessage msg) {
        return messageHelper.sendMessage(msg);
    }

    @Override
    boolean isOneOnOneCall() {
        return messageHelper.isConnected();
    }

    @Override
    public boolean isBusy() {
        return messageHelper.hasPendingSends();
    }

    @Override
    boolean isCallFinished() {
        return consultEnded;
    }

    /**
     * Must run on the main thread. The listener is removed from any running animation first, so
     * its onAnimationEnd cannot hide the message set here. "Applied" hides after one second.
     * "Unsuccessful" hides after one second and also opens a dialog on the BA side. Progress texts
     * twinkle until replaced, and other ids stay shown with no animation.
     */
    public void showStatusMessage(int id) {
        ThreadChecks.assertMainThread();

        Animation animation = messageNote.getAnimation();
        if (animation != null) {
            animation.setAnimationListener(null);
            animation = null;
        }

        hideStatusMessage();

        switch (id) {
            case R.string.applied:
                animation = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.no_animation_1s);
                animation.setAnimationListener(new ViewAnimationUtils.AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation myAnim) {
                        hideStatusMessage();
                    }
                });
                break;

            case R.string.apply_unsuccessful:
                animation = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.no_animation_1s);
                animation.setAnimationListener(new ViewAnimationUtils.AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation myAnim) {
                        hideStatusMessage();
                        if (isBa()) {
                            showApplyFailedDialog();
                        }
                    }
                });
                break;

            case R.string.applying_makeup___:
            case R.string.disabling_teaching_mode___:
            case R.string.enabling_teaching_mode___:
            case R.string.sending___:
                animation = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.twinkle);
                break;

            default:
                break;
        }

        messageNote.setText(id);
        messageNote.setVisibility(View.VISIBLE);
        if (animation != null) {
            messageNote.startAnimation(animation);
        }
    }

    public void hideStatusMessage() {
        messageNote.clearAnimation();
        messageNote.setVisibility(View.INVISIBLE);
    }

    private void showApplyFailedDialog() {
        new AlertDialog.AlertDialogBuilder(activity)
                .setTitle(R.string.apply_unsuccessful)
                .setMessage(R.string.user_apply_unsuccessful_prompt)
                .setPositiveButton(R.string.dialog_Ok, null)
                .show().setCancelable(false);
    }

    @Override
    ListenableFuture<Void> onSendAck(MessageHelper.Error err) {
        VideoConsultationLog.debug("VideoConsultationUIControl", "onSendAck");
        return messageHelper.onSendAck(err);
    }

    @Override
    final void registerMessageHandler(Class<? extends ServerMessage> cls, MessageHelper.MessageListener<? extends ServerMessage> listener) {
        messageHelper.addListener(cls, listener);
    }

    @Override
    final void unregisterMessageHandler(Class<? extends ServerMessage> cls, MessageHelper.MessageListener<? extends ServerMessage> listener) {
        messageHelper.removeListener(cls, listener);
    }

    @Override
    void onCallOperation(YMKOneToOneDuringTheCallEvent.Operation operation) {
        // Reads otherParticipant for the ids, which is set once peer info has arrived. userId and
        // baAccountId swap depending on which side is reporting.
        new YMKOneToOneDuringTheCallEvent.Builder(operation)
                .userId(String.valueOf(isBa() ? otherParticipant.getUserId() : meetingInfo.accountId))
                .baAccountId(String.valueOf(isBa() ? meetingInfo.accountId : otherParticipant.getUserId()))
                .baId(meetingInfo.getBaId())
                .callId(meetingInfo.getMeetingId())
                .isBa(isBa()).send();
    }

    /**
     * When try-on is hidden, the user button layout is forced even on the BA side. Otherwise the
     * brand logo plays, which happens only where the try-on button is visible.
     */
    private void showVideoConsultationUI() {
        Log.debug("VideoConsultationUIControl", "showVideoConsultationUI");
        setCheckoutCartVisible(true);
        resetButtons();

        if (VideoConsultationUtility.getInstance().uiSettings.isTryOnHidden()) {
            showUserButtons();
        } else {
            showBrandLogo();
        }

        subPreviewArea.setVisibility(View.VISIBLE);
    }

    private void showUserButtons() {
        tryOnMakeup.setVisibility(View.GONE);
        hangupButton.setVisibility(View.GONE);
        hangupCenterButton.setVisibility(View.VISIBLE);
        updateMainPreviewClickArea();
    }

    private void showBaButtons() {
        tryOnMakeup.setVisibility(View.VISIBLE);
        hangupButton.setVisibility(View.VISIBLE);
        hangupCenterButton.setVisibility(View.GONE);
        updateMainPreviewClickArea();
    }

    /**
     * The tap area over the main preview is active only when no web page is shown and the try-on
     * button is not visible.
     */
    private void updateMainPreviewClickArea() {
        mainPreviewClickArea.setVisibility(!isWebViewShown() && tryOnMakeup.getVisibility() != View.VISIBLE ?
                View.VISIBLE : View.INVISIBLE);
    }

    private void resetButtons() {
        mainButtonGroup.show();
        if (isBa()) {
            showBaButtons();
        } else {
            showUserButtons();
        }
    }

    private void hideVideoConsultationUI() {
        setCheckoutCartVisible(false);
        mainButtonGroup.hide();
        bottomViewGroup.hide();
        subPreviewArea.setVisibility(View.GONE);
        brandLogo.setVisibility(View.GONE);
        callDuration.setVisibility(View.GONE);

        hideCameraOffViews();
        hideTeachingModeMessage();
        hideProductsPanel();
    }

    /**
     * In SWITCHED the main preview container has been shrunk onto the small window, so in both
     * cases the view removed is the one in the small window.
     */
    private void removePreview() {
        switch (previewStatus) {
            case SWITCHED: {
                ViewGroup parent = (ViewGroup) mainPreviewContainer.getParent();
                if (parent != null) {
                    parent.removeView(mainPreviewContainer);
                }
                break;
            }

            case NORMAL: {
                ViewGroup parent = (ViewGroup) subPreviewArea.getParent();
                if (parent != null) {
                    parent.removeView(subPreviewArea);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Plays only when the try-on button is visible, and hides the logo again when the animation
     * ends.
     */
    private void showBrandLogo() {
        if (tryOnMakeup.getVisibility() != View.VISIBLE) {
            return;
        }

        brandLogo.setVisibility(View.VISIBLE);
        Animation logoAnimation = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.brand_try_more);
        brandLogo.startAnimation(logoAnimation);
        logoAnimation.setAnimationListener(new ViewAnimationUtils.AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation myAnim) {
                brandLogo.setVisibility(View.GONE);
            }
        });
    }

    private void updateOthersNameVisibility() {
        // Does nothing before the join and after the end, so ring-phase and teardown visibility
        // are left as they are.
        if (!joined || consultEnded) {
            return;
        }

        if (!multiSkuSelected && !isWebViewShown() && !cameraOffHint) {
            othersName.setVisibility(View.VISIBLE);
            checkoutCartIndicatorText.setVisibility(View.VISIBLE);
        } else {
            othersName.setVisibility(View.INVISIBLE);
            checkoutCartIndicatorText.setVisibility(View.INVISIBLE);
        }

        bothCameraOffView.setVisibility(!cameraOffHint || isWebViewShown() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The state returned by leave() goes through consultCallback, so it becomes the current state.
     */
    private void leaveState(boolean normal) {
        FutureHelper.addCallback(getConsultState().leave(normal, getProducts(), endReason), consultCallback);
    }

    private DoNetworkCall.Products getProducts() {
        // A BA has no cart, so null is sent as the product list.
        return isBa() ? null : cartHelper.getProducts();
    }

    @Override
    void setCheckoutCartVisible(boolean enable) {
        super.setCheckoutCartVisible(enable);
        updateHangupWhenPanelOpen();
        updateCaptureButton();
    }

    @Override
    void setCallMuted(boolean effectApplied) {
        if (cameraCtrlRef.get() == null) {
            return;
        }

        cameraPanelContainer.setVisibility(effectApplied ? View.VISIBLE : View.INVISIBLE);
        setCheckoutCartVisible(!effectApplied);

        updateOthersNameVisibility();
        updateMainPreviewClickArea();
        onTeachingModeChanged(isInTeachMode());
    }

    /**
     * Stops all outside sources and sends LEAVE_CALL to the server.
     */
    private void leaveConsult(final int from, String reason) {
        // These first steps run on every call, even repeated ones or after the activity is gone.
        // They mark the consult ended, shut down messaging and dispose the readiness stream and
        // the ring timer. The UI and server work below runs at most once.
        consultEnded = true;
        messageHelper.shutdown();

        if (rtcDisposable != null && !rtcDisposable.isDisposed()) {
            rtcDisposable.dispose();
            rtcDisposable = null;
        }
        Disposable timer = waitingTimer;
        if (timer != null && !timer.isDisposed()) {
            timer.dispose();
        }

        // Prints the current call stack to the log, showing which path asked to leave.
        new NotAnError().printStackTrace();
        if (!lifecycleGate.pass()) {
            return;
        }
        if (leaveReason != null) {
            return;
        }

        VideoConsultationLog.info("VideoConsultationUIControl", "[LIFECYCLE]leaveConsult:" + from);

        RtcController rtc = rtcListener;
        if (rtc != null) {
            rtc.stopCall();
        }
        if (isWebViewShown()) {
            closeWebView();
        }
        endReason = reason;
        leaveReason = from;
        // Three outcomes. Reason 0 after a real join calls the server leaveCall and then shows the
        // summary; on error it finishes with 801. Reason 3 opens a brand call. Every other reason,
        // including 0 before the join, leaves the state and calls finishConsult with the reason.
        if (leaveReason.intValue() == 0 && joined) {
            UserInfo info = AccountManager.getUserInfo();
            // The credit balance is taken before the server call, so the summary can set it
            // against creditUsed. Example: credit 120 and timeLimitCoin 30 give 150, and a missing
            // user or credit gives 0.
            final long credit = info != null && info.credit != null
                    ? NumberUtils.toLong(info.credit.credit) + NumberUtils.toLong(info.credit.timeLimitCoin) : 0L;
            final CallStateMachine.CallParams params = getConsultState().getParams();
            DoNetworkCall.leaveCall(params.isGuest, params.callId, params.selfId, params.peerId, params.region, getProducts(), endReason)
                    .then(new PromisedTask.TaskCallback() {
                        @Override
                        protected void onDone(Object result) {
                            handleResult((DoNetworkCall.LeaveCallSummary) result);
                        }

                        protected void handleResult(DoNetworkCall.LeaveCallSummary result) {
                            leaveState(false);
                            onLeaveCallSuccess(result, credit);
                            VideoConsultationLog.info("VideoConsultationUIControl", "LeaveCall success: " + params.callId + ", " + params.selfId + ", " + params.peerId + ", " + params.region);

                            PreferenceHelper.setHasConsulted(meetingInfo.accountId, true);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            leaveState(false);
                            finishConsult(801);
                            VideoConsultationLog.error("VideoConsultationUIControl", "LeaveCall fail: " + error);

                            PreferenceHelper.setHasConsulted(meetingInfo.accountId, true);
                        }
                    });
        } else if (leaveReason.intValue() == 3) {
            leaveState(true);
            upgradeToBrandCall();
        } else {
            leaveState(true);
            finishConsult(from);
        }
    }

    /**
     * Does nothing if the activity has gone. Otherwise it hides the call UI, removes the
     * small-window preview, reports END_CALL with the server's duration, pauses the camera and
     * opens the summary dialog, whose close finishes with code 0.
     */
    private void onLeaveCallSuccess(DoNetworkCall.LeaveCallSummary leaveCallSummary, long credit) {
        if (!lifecycleGate.pass()) {
            return;
        }

        hideVideoConsultationUI();
        removePreview();

        Log.debug("VideoConsultationUIControl", "mMeetingInfo.meetingId: " + meetingInfo.getMeetingId());
        new YMKOneToOneDuringTheCallEvent.Builder(YMKOneToOneDuringTheCallEvent.Operation.END_CALL)
                .baId(meetingInfo.getBaId())
                .baAccountId(String.valueOf(meetingInfo.accountId))
                .userId(String.valueOf(otherParticipant.getUserId()))
                .callId(meetingInfo.getMeetingId())
                .duration(String.valueOf(leaveCallSummary.getDuration()))
                .isBa(isBa())
                .teachingMode(teachingModeEntered)
                .send();

        CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (cameraCtrl != null) {
            cameraCtrl.pausePreview();
        }

        dismissCallPanel();

        Log.debug("VideoConsultationUIControl", "mParticipant.getAvatar(): " + otherParticipant.getAvatar());
        new ConsultSummaryDialog.Builder(activity)
                .isGuest(meetingInfo.isGuest)
                .onClose(() -> finishConsult(0))
                .joinMode(isBa() ? 10001 : 10002)
                .callId(meetingInfo.getMeetingId())
                .baId(meetingInfo.getBaId())
                .accountId(meetingInfo.accountId)
                .accessToken(meetingInfo.accessToken)
                .freeMode(meetingInfo.isFreeMode)
                .avatar(otherParticipant.getAvatar())
                .name(otherParticipant.getName())
                .credit(credit, leaveCallSummary.getCreditUsed())
                .duration(leaveCallSummary.getDuration())
                .extra(meetingInfo.getExtraInfo())
                .show();
    }

    /**
     * The code is passed on as the END_CONSULT extra. Activities started from outside get their
     * back-target intent, with call and party ids when the cart is not checked out. A BA goes to
     * the chat menu. A user who never joined goes to the user page. A joined guest opens calling
     * history built locally. Other users fetch one BA from the server first.
     */
    private void finishConsult(final int showRateDialog) {
        if (!lifecycleGate.pass()) {
            return;
        }

        if (LaunchHelper.isLaunchedFromOutside(activity)) {
            Intent intent = getBackTargetIntent();
            intent.putExtra("VideoConsultationUserActivity_INTENT_KEY_END_CONSULT", showRateDialog);
            intent.putExtra("INTENT_KEY_CHECK_OUT_CART", !cartHelper.isCheckedOut());
            if (!cartHelper.isCheckedOut()) {
                intent.putExtra("callId", meetingInfo.getMeetingId());
                intent.putExtra("baId", String.valueOf(isBa() ? meetingInfo.accountId : meetingInfo.getPeerUserId()));
                intent.putExtra("userId", String.valueOf(isBa() ? meetingInfo.getPeerUserId() : meetingInfo.accountId));
            }
            activity.startActivity(intent);
            activity.finish();
            return;
        }

        if (isBa()) {
            Intent intent = new Intent(activity, BAChatMenuActivity.class);
            intent.putExtra("BAChatMenuActivity_INTENT_KEY_END_CONSULT", showRateDialog);
            intent.putExtra("INTENT_KEY_LAST_CALL_ID", meetingInfo.getMeetingId());
            activity.startActivity(intent);
            activity.finish();
        } else {
            YMKOneToOneConsultationEvent.sendEnter(YMKOneToOneConsultationEvent.Source.AFTER_CALL.getName(), null);

            if (!joined) {
                backToUserPage(showRateDialog);
            } else if (meetingInfo.isGuest) {
                openCallingHistory(DoNetworkUser.BAInfo.create(true, otherParticipant.getUserId(), otherParticipant.getAvatar(), otherParticipant.getName()),
                        DoNetworkCall.CallHistory.create(System.currentTimeMillis(), getProducts()), savedLookIds);
            } else {
                // Asks for one called BA. If the list is empty, getFirstBa throws, and the error
                // path falls back to the user page.
                activity.addDisposable(
                        DoNetworkUser.listBa(meetingInfo.accountId, 1, null, false)
                                .toSingle()
                                .map(result -> getFirstBa((DoNetworkUser.Result) result))
                                .subscribe((Consumer<DoNetworkUser.BAInfo>) baInfo -> openCallingHistory(baInfo, null, null),
                                        (Consumer<Throwable>) error -> onListBaFail(showRateDialog, error))
                );
            }
        }
    }

    private static DoNetworkUser.BAInfo getFirstBa(DoNetworkUser.Result result) throws Exception {
        if (result == null || CollectionUtils.isEmpty((Collection) result.getResults())) {
            throw new IllegalArgumentException("The listCalledBA result is null or empty");
        }
        return (DoNetworkUser.BAInfo) ((List) result.getResults()).get(0);
    }

    private void onListBaFail(int showRateDialog, Throwable error) throws Exception {
        Log.error("VideoConsultationUIControl", "Something wrong when listCalledBA at meeting finish", error);
        backToUserPage(showRateDialog);
    }

    /**
     * Reached through reason 3 from the busy page. It queues a brand call to start once this
     * activity is destroyed, then launches a blurred placeholder screen with NEW_TASK and
     * CLEAR_TASK, which clears the task and so destroys this activity.
     */
    private void upgradeToBrandCall() {
        UriBuilder uriBuilder = new UriBuilder("ymk://action_consult/brand_call_from_bc_brand?");
        uriBuilder.append("BrandId", meetingInfo.getBrandId());
        uriBuilder.append("BrandName", brandResult.getBrand().getName());
        uriBuilder.append("BrandAvatar", brandResult.getBrand().getAvatar());
        uriBuilder.append("IsFreeMode", Boolean.valueOf(meetingInfo.isFreeMode));
        uriBuilder.append("AccountId", Long.valueOf(meetingInfo.accountId));
        uriBuilder.append("DefaultBrandId", meetingInfo.getBrandId());
        uriBuilder.append("DisplayName", meetingInfo.displayName);

        // Start the next consultation only after this activity is destroyed.
        Globals.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Other activities being destroyed are ignored. The callback unregisters itself
                // first, so the new call is requested only once.
                if (activity == VideoConsultationUIControl.this.activity) {
                    Globals.getInstance().unregisterActivityLifecycleCallbacks(this);
                    DoNetworkCall.getCallId().toSingle()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<DoNetworkCall.GetCallIdResponse>() {
                                @Override
                                public void accept(DoNetworkCall.GetCallIdResponse getCallIdResponse) throws Exception {
                                    // The new meeting is a caller meeting (role 0, not a BA) for
                                    // the brand. It reuses this session's account, token, display
                                    // name and free mode, and takes the brand name and avatar from
                                    // brandResult.
                                    MeetingInfo info =
                                            new MeetingInfo.MeetingInfoBuilder().callId(getCallIdResponse.getCallId())
                                                    .isGuest(meetingInfo.isGuest)
                                                    .isBa(false)
                                                    .accountId(meetingInfo.accountId)
                                                    .accessToken(meetingInfo.accessToken)
                                                    .displayName(meetingInfo.displayName)
                                                    .brandId(meetingInfo.getBrandId())
                                                    .role(0)
                                                    .brandName(brandResult.getBrand().getName())
                                                    .brandAvatar(brandResult.getBrand().getAvatar())
                                                    .freeMode(meetingInfo.isFreeMode)
                                                    .build();
                                    // The meeting starts from whatever activity is current at that
                                    // moment, and that activity is then closed with no transition.
                                    VideoConsultationUtility.startMeeting(ActivityTracker.getCurrentActivity(), info, false);
                                    Activity currentActivity = ActivityTracker.getCurrentActivity();
                                    if (currentActivity != null) {
                                        currentActivity.overridePendingTransition(0, 0);
                                        currentActivity.finish();
                                    }
                                }
                            }, RxErrors.LOG);
                }
            }
        });

        String userAvatarUrl = "";
        if (AccountManager.getUserInfo() != null && AccountManager.getUserInfo().avatarUrl != null) {
            userAvatarUrl = AccountManager.getUserInfo().avatarUrl.toString();
        }
        Log.debug("VideoConsultationUIControl", "userAvatarUrl: " + userAvatarUrl);
        Intent intent = new Intent(activity, DummyImageViewActivity.class)
                .putExtra("BACKGROUND_URL", userAvatarUrl)
                .putExtra("BACKGROUND_WITH_BLUR_EFFECT", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    private void backToUserPage(int showRateDialog) {
        Intent intent = new Intent(activity, VideoConsultationUserActivity.class);
        intent.putExtra("NO_SHOW_POU", true);
        intent.putExtra("VideoConsultationUserActivity_INTENT_KEY_END_CONSULT", showRateDialog);
        intent.putExtra("INTENT_KEY_CHECK_OUT_CART", !cartHelper.isEmpty());
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * BA info and guest history are serialized with Gson and URL-encoded as UTF-8. Every Java
     * platform supports UTF-8, so the catch only logs. Guest token, call id and saved looks are
     * added only when a call history is given, which only the guest path does.
     */
    private void openCallingHistory(DoNetworkUser.BAInfo baInfo, DoNetworkCall.CallHistory callHistory, ArrayList<String> looks) {
        Intent intent = new Intent(activity, CallingHistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            IntentHelper.putExtra(intent, "BAInfo", URLEncoder.encode(new Gson().toJson(baInfo), "UTF-8"));

            if (callHistory != null) {
                IntentHelper.putExtra(intent, "GuestCallHistory", URLEncoder.encode(new Gson().toJson(callHistory), "UTF-8"));

                IntentHelper.putExtra(intent, "GuestAccessToken", meetingInfo.accessToken);
                IntentHelper.putExtra(intent, "GuestCallId", meetingInfo.callId);
                if (!CollectionUtils.isEmpty((Collection) looks)) {
                    intent.putStringArrayListExtra("GuestSavedLook", looks);
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.debug("VideoConsultationUIControl", "", e);
        }

        Intent backTargetIntent = new Intent(PfCommons.getContext(), VideoConsultationUserActivity.class);
        backTargetIntent.putExtra("NO_SHOW_POU", true);
        intent.putExtra(PfCommons.getContext().getResources().getString(R.string.BACK_TARGET_INTENT), backTargetIntent);
        intent.putExtra("INTENT_KEY_CHECK_OUT_CART", !cartHelper.isEmpty());
        intent.putExtra("BackActivity", AdvisorsFragment.Page.CALL_END.getValue());

        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * After the query flow, the makeup panel is set up. The BA buttons and brand logo are shown
     * only during a live call with try-on enabled.
     */
    @Override
    void onQueryFlowFinish(CameraCtrl cameraCtrl) {
        super.onQueryFlowFinish(cameraCtrl);

        cameraCtrl.setupMakeupPanel();

        if (!VideoConsultationUtility.getInstance().uiSettings.isTryOnHidden() && joined && !consultEnded) {
            if (isBa()) {
                showBaButtons();
            }

            showBrandLogo();
        }
    }

    /**
     * teachingModeEntered never goes back to false, so the end-call event reports whether teaching
     * mode was used at any point. The on/off flag itself lives in the intent, and isInTeachMode
     * returns it.
     */
    private void setTeachingMode(boolean teachingModeOn) {
        if (teachingModeOn) {
            teachingModeEntered = true;
        }
        activity.getIntent().putExtra("BUNDLE_KEY_IS_TEACHING_MODE", teachingModeOn);
    }

    @Override
    public boolean isInTeachMode() {
        return activity.getIntent().getBooleanExtra("BUNDLE_KEY_IS_TEACHING_MODE", false);
    }

    @Override
    boolean isBa() {
        return meetingInfo != null && meetingInfo.isBa;
    }

    /**
     * Lays out teaching mode. An open web page hides everything. A user leaving teaching mode gets
     * the normal buttons back. A BA gets the bottom group unless the try-on button is showing. A
     * user gets no panel, just the camera panel container, or the full live panel, for zero, one
     * or several available categories.
     */
    private void onTeachingModeChanged(boolean teachingModeOn) {
        setTeachingMode(teachingModeOn);

        CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (cameraCtrl == null) {
            Log.warn("VideoConsultationUIControl", "CameraCtrl instance is null!");
            return;
        }

        if (isWebViewShown()) {
            mainButtonGroup.hide();
            bottomViewGroup.hide();
            hideTeachingModeMessage();
            cameraCtrl.closeLivePanel();
            return;
        }

        if (!teachingModeOn && !isBa()) {
            hideTeachingModeMessage();
            bottomViewGroup.hide();
            cameraCtrl.closeLivePanel();
            resetButtons();
            return;
        }

        teachingModeMessageText.setText(Globals.getInstance().getString(R.string.teaching_mode));
        if (isBa()) {
            if (tryOnMakeup.getVisibility() == View.VISIBLE) {
                bottomViewGroup.hide();
                cameraCtrl.closeLivePanel();
            } else {
                bottomViewGroup.show();
                Bundle bundle = activity.getIntent().getExtras();
                // The intent can ask to keep the bottom container hidden while teaching mode is
                // on.
                boolean withoutBottom = bundle != null && bundle.getBoolean("WITHOUT_BOTTOM_CONTAINER", false);
                bottomContainer.setVisibility(withoutBottom ? View.GONE : View.VISIBLE);
            }
        } else {
            mainButtonGroup.hide();

            List<LiveCategoryCtrl.LiveCategory> liveCategories = VideoConsultationUtility.getInstance().getAvailableCategories();
            // With no categories, it returns before the label visibility is updated at the end.
            if (liveCategories.isEmpty()) {
                bottomViewGroup.hide();
                cameraCtrl.closeLivePanel();
                return;
            }
            if (liveCategories.size() == 1) {
                bottomContainer.setVisibility(View.INVISIBLE);
                cameraPanelContainer.setVisibility(View.VISIBLE);
            } else {
                bottomViewGroup.show();
                cameraCtrl.openLivePanel();
            }

            // The live panel's close button is hidden on the user side during teaching mode.
            View closeBtnContainer = findView(R.id.livePanelCloseBtnContainer);
            if (closeBtnContainer != null) {
                closeBtnContainer.setVisibility(View.GONE);
            }
        }

        teachingModeMessageText.setVisibility(teachingModeOn ? View.VISIBLE : View.GONE);
    }

    private void dismissTeachingModeDialog() {
        AlertDialog dialog = teachingModeDialog;
        if (dialog != null) {
            dialog.dismiss();
            teachingModeDialog = null;
        }
    }

    /**
     * Only one dialog at a time. The dismiss listener clears the field, so a later ENTER can show
     * it again.
     */
    private void showTeachingModeDialog() {
        if (teachingModeDialog != null) {
            return;
        }

        teachingModeDialog = new AlertDialog.AlertDialogBuilder(activity)
                .setTitle(R.string.teaching_mode)
                .setMessage(R.string.user_enter_teaching_mode_prompt)
                .setPositiveButton(R.string.dialog_Ok, null)
                .cancelable(false)
                .noCloseButton()
                .show();
        teachingModeDialog.setOnDismissListener(dialog -> teachingModeDialog = null);
    }

    @Override
    void loadWebViewUrl(String url) {
        // The preview returns to NORMAL before the page opens. The open is posted to the UI
        // thread, and it then moves the small window to the bottom corner.
        switchPreview(PreviewStatus.NORMAL);
        PfCommons.runOnUiThread(() -> openWebPageInternal(url));
    }

    private void openWebPageInternal(String url) {
        super.loadWebViewUrl(url);

        updateSubPreviewLayout();
    }

    @Override
    void closeWebView() {
        super.closeWebView();

        // Drag offsets from the web-page mode are cleared before the window goes back to its
        // normal place.
        subPreviewArea.setTranslationX(0.0F);
        subPreviewArea.setTranslationY(0.0F);

        updateSubPreviewLayout();
    }

    /**
     * An open web page takes priority, then several selected SKUs, then the default top-start
     * position.
     */
    private void updateSubPreviewLayout() {
        if (isWebViewShown()) {
            panelLayoutController.placeAtBottomEnd();
        } else if (multiSkuSelected) {
            panelLayoutController.placeAtEnd();
        } else {
            panelLayoutController.placeAtStart();
        }
    }

    private void restoreBottomPanel() {
        // Sets the bottom group's state to INVISIBLE and then shows the regular buttons, unless a
        // web page is open.
        bottomViewGroup.setState(View.INVISIBLE);
        if (!isWebViewShown()) {
            resetButtons();
        }
        updateMainPreviewClickArea();
        updateHangupWhenPanelOpen();
        updateCaptureButton();
    }

    private boolean isMuteVisible() {
        return muteButton.getVisibility() == View.VISIBLE;
    }

    private void updateHangupWhenPanelOpen() {
        // The panel-open hang-up appears only during a live call, when the mute button is hidden
        // and no web page or multi-SKU view is showing.
        hangupButtonWhenPanelOpen.setVisibility(!isMuteVisible() &&
                !isWebViewShown() &&
                !multiSkuSelected &&
                !consultEnded &&
                joined ?
                View.VISIBLE : View.GONE);
    }

    private void updateCaptureButton() {
        // The capture button is user-side only. It needs the local preview full screen (not
        // SWITCHED), the camera on and a live call.
        captureButton.setVisibility(!isMuteVisible() &&
                previewStatus != PreviewStatus.SWITCHED &&
                !isBa() &&
                !isWebViewShown() &&
                !consultEnded &&
                joined &&
                rtcListener.isCameraOn() ?
                View.VISIBLE : View.GONE);
    }

    @Override
    void updateBottomContainer() {
        super.updateBottomContainer();
        mainButtonGroup.hide();
        updateMainPreviewClickArea();
        updateHangupWhenPanelOpen();
        updateCaptureButton();

        brandLogo.clearAnimation();
        brandLogo.setVisibility(View.GONE);
    }

    @Override
    public boolean isBackBlocked() {
        if (!lifecycleGate.pass()) {
            return false;
        }

        if (!joined) {
            return true;
        }

        if (isWebViewShown()) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                closeWebView();
            }
            return true;
        }

        if (hideProductsPanel()) {
            return true;
        }

        confirmHangUp(() -> leaveConsult(0, "UserClose"));
        return true;
    }

    @Override
    public void onCheckoutCart() {
        // Analytics failures here, such as a missing peer, are logged and not raised.
        try {
            new YMKOneToOneDuringTheCallEvent.Builder(YMKOneToOneDuringTheCallEvent.Operation.CART)
                    .userId(String.valueOf(isBa() ? otherParticipant.getUserId() : meetingInfo.accountId))
                    .baAccountId(String.valueOf(isBa() ? meetingInfo.accountId : otherParticipant.getUserId()))
                    .callId(meetingInfo.getMeetingId())
                    .baId(meetingInfo.getBaId())
                    .isBa(isBa()).send();
        } catch (Throwable e) {
            Log.error("VideoConsultationUIControl", "" + e);
        }
    }

    private void setMicrophoneEnabled(final boolean micOn) {
        if (cameraCtrlRef.get() == null) {
            return;
        }

        // The RTC callback's result is the actual mic state, and it chooses the toast and the
        // media update sent to the server. The mute button follows the requested value.
        rtcListener.setMicrophoneEnabled(micOn, new RtcCallback() {
            @Override
            public void onSuccess(Object result) {
                Boolean enabled = (Boolean) result;
                if (!enabled) {
                    showMessage(R.string.microphone_muted);
                } else {
                    showMessage(R.string.microphone_unmuted);
                }
                muteButton.setActivated(!micOn);
                updateCameraOffViews(rtcListener.isCameraOn(), micOn, callStatusParticipant);
                FutureHelper.addCallback(getConsultState().updateMedia(rtcListener.isCameraOn(), enabled.booleanValue()), new FutureCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        VideoConsultationLog.info("VideoConsultationUIControl", "updateMedia fail at setMicrophoneEnable: " + t);
                    }
                });
            }

            @Override
            public void onFailure(Object error) {
                showMessage(R.string.more_error);
            }
        });
    }

    private void setCameraEnabled(final boolean cameraOn) {
        final CameraCtrl ctrl = cameraCtrlRef.get();
        if (ctrl == null) {
            return;
        }

        // The callback's result is the actual camera state. It redraws the preview masks, pauses
        // or resumes the camera thread, disables and greys the switch-camera button while off, and
        // reports the new state to the server.
        rtcListener.setCameraEnabled(cameraOn, new RtcCallback() {
            @Override
            public void onSuccess(Object result) {
                Boolean enabled = (Boolean) result;
                switchPreview(previewStatus, enabled.booleanValue());
                noCamButton.setActivated(!enabled);

                if (enabled) {
                    ctrl.resumeCameraThread();
                } else {
                    ctrl.pausePreview();
                }
                setCameraButtonEnabled(enabled);

                FutureHelper.addCallback(getConsultState().updateMedia(enabled.booleanValue(), rtcListener.isMicOn()), new FutureCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        DoNetworkManager.getInstance().logError("VideoConsultationUIControl", "[onFailure]updateMedia:" + t);
                    }
                });
            }

            private void setCameraButtonEnabled(Boolean enabled) {
                switchCamButton.setClickable(enabled);
                if (enabled) {
                    switchCamButton.setColorFilter(null);
                } else {
                    switchCamButton.setColorFilter(Color.GRAY);
                }
            }

            @Override
            public void onFailure(Object error) {
                showMessage(R.string.more_error);
            }
        });
    }

    @Override
    void onCallReady() {
        CameraCtrl ctrl = cameraCtrlRef.get();
        if (ctrl == null) {
            return;
        }
        LiveEffectManager manager = ctrl.getEffectManager();
        Collection types = new ArrayList<>(ApplyEffectCtrl.ALL_EFFECTS);
        types.removeAll(ApplyEffectCtrl.LOOK_EFFECTS);

        manager.apply(LiveMakeupSettings.getInstance().getLook() != YMKPrimitiveData.Look.EMPTY ?
                manager.settingsBuilder().withLook(LiveMakeupSettings.getInstance().getLook(), PanelDataCenter::getLookEffects).build() :
                manager.settingsBuilder().fromEffects(types, LiveMakeupSettings.getInstance()));
    }

    private void hideCameraOffViews() {
        mainPreviewOffMask.setVisibility(View.GONE);
        subPreviewOffMask.setVisibility(View.INVISIBLE);
        subPreviewMuteIcon.setVisibility(View.GONE);
        subPreviewMuteOnlyIcon.setVisibility(View.INVISIBLE);
    }

    private void updateCameraOffViews(boolean cameraOn, boolean micOn, DoNetworkCall.CallStatusParticipant usersStatus) {
        // Stores the peer status, so later calls from switchPreview reuse it. cameraOffHint =
        // !(peerVideoOff || cameraOn). Example: own camera off and the peer status not flagged
        // video-off gives true. In SWITCHED the main mask follows the peer flag and the
        // small-window masks follow this side. In NORMAL the roles swap.
        callStatusParticipant = usersStatus;
        final boolean peerVideoOff = usersStatus != null && CallStateMachine.isVideoOff(usersStatus.getMediaStatus());
        final boolean peerAudioOff = usersStatus != null && CallStateMachine.isAudioOff(usersStatus.getMediaStatus());

        cameraOffHint = !(peerVideoOff || cameraOn);
        updateOthersNameVisibility();

        switch (previewStatus) {
            case SWITCHED:
                mainPreviewOffMask.setVisibility(peerVideoOff ? View.GONE : View.VISIBLE);
                subPreviewOffMask.setVisibility(cameraOn ? View.INVISIBLE : View.VISIBLE);

                subPreviewMuteIcon.setVisibility(View.GONE);
                subPreviewMuteOnlyIcon.setVisibility(View.INVISIBLE);

                if (!micOn) {
                    subPreviewMuteIcon.setVisibility(!cameraOn ? View.VISIBLE : View.GONE);
                    subPreviewMuteOnlyIcon.setVisibility(!cameraOn ? View.INVISIBLE : View.VISIBLE);
                }
                break;

            case NORMAL:
                mainPreviewOffMask.setVisibility(cameraOn ? View.GONE : View.VISIBLE);
                subPreviewOffMask.setVisibility(peerVideoOff ? View.INVISIBLE : View.VISIBLE);

                subPreviewMuteIcon.setVisibility(View.GONE);
                subPreviewMuteOnlyIcon.setVisibility(View.INVISIBLE);

                if (!peerAudioOff) {
                    subPreviewMuteIcon.setVisibility(!peerVideoOff ? View.VISIBLE : View.GONE);
                    subPreviewMuteOnlyIcon.setVisibility(!peerVideoOff ? View.INVISIBLE : View.VISIBLE);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Skipped when the mask is already in the top container. Otherwise the back container is
     * emptied first, because addView throws for a child that still has a parent.
     */
    private void moveMaskToMain() {
        if (mainPreviewOffMask.getParent() == mainPreviewOffMaskContainer) {
            return;
        }

        mainBackPreviewOffMaskContainer.removeAllViews();
        postMaskMove(onBarrierShowTop);
    }

    private void moveMaskToBack() {
        if (mainPreviewOffMask.getParent() == mainBackPreviewOffMaskContainer) {
            return;
        }

        mainPreviewOffMaskContainer.removeAllViews();
        postMaskMove(onBarrierShowBottom);
    }

    /**
     * Both queued moves are cancelled before posting, so only the latest move runs and the mask is
     * never added twice.
     */
    private void postMaskMove(Runnable show) {
        PfCommons.removeUiCallbacks(onBarrierShowTop);
        PfCommons.removeUiCallbacks(onBarrierShowBottom);
        PfCommons.runOnUiThread(show);
    }

    private void showPanelInTop() {
        mainPreviewOffMaskContainer.addView(mainPreviewOffMask);
        mainPreviewOffMaskContainer.addView(cameraPanelContainer);
    }

    private void showPanelInBottom() {
        mainBackPreviewOffMaskContainer.addView(mainPreviewOffMask);
        mainBackPreviewOffMaskContainer.addView(cameraPanelContainer);
    }

    private void switchPreview(PreviewStatus toPreviewStatus) {
        switchPreview(toPreviewStatus, rtcListener.isCameraOn());
    }

    /**
     * Stores the target status and clears the masks. When the large view must change, it hides the
     * GL surface, swaps which stream is main and, after 100 ms, resizes the local preview and
     * moves the mask. When nothing changes, it only redraws the masks. It returns early without a
     * camera controller.
     */
    private void switchPreview(PreviewStatus finalStatus, boolean isCameraOn) {
        if (cameraCtrlRef.get() == null) {
            return;
        }
        previewStatus = finalStatus;

        hideCameraOffViews();

        switch (previewStatus) {
            case SWITCHED:
                if (rtcListener.isLocalMain()) {
                    frameGate.hide();
                    rtcListener.showRemoteMain();
                    PfCommons.runOnUiThreadDelayed(() -> onSwitchedPreview(), 100L);
                    moveMaskToBack();
                } else {
                    updateCameraOffViews(isCameraOn, rtcListener.isMicOn(), callStatusParticipant);
                }
                mainPreviewMaskText.setText(String.format(Globals.getInstance().getString(R.string.others_camera_is_off),
                        getOthersName()));
                break;

            case NORMAL:
                if (!rtcListener.isLocalMain()) {
                    frameGate.hide();
                    PfCommons.runOnUiThreadDelayed(() -> onNormalPreview(), 100L);
                    moveMaskToMain();
                } else {
                    updateCameraOffViews(isCameraOn, rtcListener.isMicOn(), callStatusParticipant);
                }
                mainPreviewMaskText.setText(R.string.your_camera_is_off);
                break;

            default:
                break;
        }
        updateCaptureButton();
    }

    /**
     * Gives the local preview full size again and waits for a full-width frame before revealing
     * the surface.
     */
    private void onNormalPreview() {
        resetMainPreviewLayout();

        frameGate.waitForSize(previewSizeNotifier.observe(), true);
        rtcListener.showLocalMain();
        subPreviewArea.setBackgroundResource(R.drawable.img_1to1_consult_shadow);
        normalOverlay.setAlpha(1.0F);
        switchedOverlay.setAlpha(0.0F);
        previewModeText.setVisibility(View.VISIBLE);
    }

    /**
     * Shrinks the local preview onto the small window and waits for a frame narrower than the
     * screen before revealing the surface.
     */
    private void onSwitchedPreview() {
        attachMainPreviewToSub();
        frameGate.waitForSize(previewSizeNotifier.observe(), false);
        subPreviewArea.setBackground(null);
        normalOverlay.setAlpha(0.0F);
        switchedOverlay.setAlpha(1.0F);
        previewModeText.setVisibility(View.INVISIBLE);
    }

    private void resetMainPreviewLayout() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainPreviewContainer.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.topMargin = 0;
        params.leftMargin = 0;
        mainPreviewContainer.setLayoutParams(params);
        mainPreviewContainer.setBackground(null);
        mainPreviewContainer.setPadding(0, 0, 0, 0);

        // Stops following the small window's layout, which was needed only while the local preview
        // sat on it.
        subPreviewArea.removeOnLayoutChangeListener(layoutChangeListener);
    }

    private void attachMainPreviewToSub() {
        alignMainPreviewToSub();

        mainPreviewContainer.setBackgroundResource(R.drawable.img_1to1_consult_shadow);

        subPreviewArea.addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * Copies the small window's size and position into the main preview's margins, so the two
     * overlap exactly.
     */
    private void alignMainPreviewToSub() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainPreviewContainer.getLayoutParams();
        params.width = subPreviewArea.getWidth();
        params.height = subPreviewArea.getHeight();
        params.topMargin = subPreviewArea.getTop();
        params.leftMargin = subPreviewArea.getLeft();
        mainPreviewContainer.setLayoutParams(params);
    }

    private CharSequence getOthersName() {
        // A BA uses the user's name from the meeting info when there is one. Otherwise it uses the
        // name shown on screen.
        if (isBa() && !TextUtils.isEmpty(meetingInfo.userName)) {
            return meetingInfo.userName;
        }
        return othersName.getText();
    }

    private void hideTeachingModeMessage() {
        teachingModeMessageText.setVisibility(View.GONE);
    }

    @Override
    FrameRenderer getRenderer() {
        return rtcListener.getRenderer();
    }

    @Override
    FrameSource.Listener<? super FrameSource.Frame> getFrameListener() {
        return rtcListener.getFrameListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        rtcListener.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyPendingMedia();
    }

    /**
     * Sends the camera and mic state saved at pause time, attaches any deferred callback such as
     * completeJoin's, and keeps the camera paused if it was off. The pending data is always
     * cleared, even when nothing was sent.
     */
    private void applyPendingMedia() {
        CameraCtrl ctrl = cameraCtrlRef.get();
        if (hasPendingFlags && pendingFlags != null && ctrl != null) {
            ListenableFuture future = getConsultState().updateMedia(pendingFlags.cameraOn, pendingFlags.micOn);
            if (pendingFlags.callback != null) {
                FutureHelper.addCallback(future, pendingFlags.callback);
            }
            if (!pendingFlags.cameraOn) {
                ctrl.pausePreview();
            }
        }
        pendingFlags = null;
        hasPendingFlags = false;
    }

    @Override
    public void onPause() {
        if (joined) {
            setPendingMedia(rtcListener.isCameraOn(), rtcListener.isMicOn(), null);
        }
        super.onPause();
    }

    /**
     * Example: a pause during a call with camera and mic on stores (true, true) and sends (false,
     * mic) at once. On resume, applyPendingMedia sends (true, true).
     */
    private void setPendingMedia(boolean cameraOn, boolean micOn, FutureCallback<Integer> callback) {
        hasPendingFlags = true;
        PendingFlags flags = new PendingFlags();
        pendingFlags = flags;
        flags.cameraOn = cameraOn;
        flags.micOn = micOn;
        flags.callback = callback;
        getConsultState().updateMedia(false, rtcListener.isMicOn());
    }

    /**
     * Telephony, state, messaging, handlers, cached SKUs, RTC, panel and audio are released before
     * the base class is destroyed.
     */
    @Override
    public void onDestroy() {
        Log.debug("VideoConsultationUIControl", "onDestroy");
        stopListeningPhoneState();
        leaveState(true);
        messageHelper.shutdown();
        unregisterMessageHandler(LookStateMessage.class, messageListener);
        LiveMakeupDataFactory.clearSkuCache();
        rtcListener.release();
        dismissCallPanel();
        stopAudio();
        super.onDestroy();
    }

    @Override
    void resumeCamera() {
        rtcListener.resumeVideo();
    }

    @Override
    void releaseCamera() {
        rtcListener.pauseVideo();
    }

    private void dismissCallPanel() {
        callPanel.dismiss();
        callPanel = PhoneCallPanelDialog.EMPTY;
    }

    private void startAudio() {
        RTCAudioManager manager = audioManager;
        if (manager == null) {
            return;
        }
        manager.start();
    }

    /**
     * Clearing the field makes the stop run once, whether onDestroy or a phone call gets here
     * first.
     */
    private void stopAudio() {
        RTCAudioManager manager = audioManager;
        if (manager != null) {
            manager.stop();
            audioManager = null;
        }
    }

    @Override
    public void showProductAction(SkuUnit2 skuUnit, int productCount) {
        // Example: productCount 0 with three SKUs sets the flag, moves the small window to the end
        // and hides the cart. One SKU or any product count clears it.
        multiSkuSelected = productCount == 0 && skuUnit.getSkuList().size() > 1;
        updateSubPreviewLayout();
    }

    @Override
    public void onRtcReady(String rtcUserId, String token) {
        Log.debug("VideoConsultationUIControl", "onRtcReady");
        if (getConsultState() == CallStateMachine.INIT) {
            startConsult(meetingInfo.role, rtcUserId, token);
        } else {
            getConsultState().handleRtcReady(rtcUserId, token);
        }
    }

    @Override
    public void onStreamingReady() {
        Log.debug("VideoConsultationUIControl", "onStreamingReady");
        readyStreamSubject.onNext(Boolean.TRUE);
    }

    @Override
    public void onLowBandwidth() {
        Log.debug("VideoConsultationUIControl", "onLowBandwidth");
        showMessage(R.string.poor_connection);
    }

    @Override
    public void onRtcError(int err, String msg) {
        VideoConsultationLog.info("VideoConsultationUIControl", "onRtcError:" + msg + "(" + err + ")");
        DebugToast.show("onRtcError:" + msg + "(" + err + ")");

        // For -20, a ping and connectivity log runs on an io thread with errors swallowed. The
        // first -20 with no rejoin pending saves camera and mic, pauses video and arms
        // rejoinState. JoinedState's next status check then starts a rejoin.
        if (err == -20) {
            Completable.fromAction(() -> logNetwork())
                    .doOnError((Consumer<Throwable>) throwable ->
                            DoNetworkManager.getInstance().logError("VideoConsultationUIControl", "ping log fail" + throwable))
                    .subscribeOn(Schedulers.io())
                    .onErrorComplete()
                    .subscribe();
            if (rejoinState == noWait) {
                final boolean cameraOn = rtcListener.isCameraOn();
                final boolean micOn = rtcListener.isMicOn();
                rtcListener.pauseVideo();
                rejoinState = new TimeoutState(cameraOn, micOn, () -> restoreMedia(cameraOn, micOn));
            }
        }

        getConsultState().handleRtcError(err);
    }

    private void logNetwork() throws Exception {
        pingNetworkLog();
        logConnectivity();
    }

    /**
     * The TRUE returned here is the final value of the rejoin chain, and onRejoinSuccess receives
     * it.
     */
    private Boolean restoreMedia(boolean cameraOn, boolean micOn) throws Exception {
        if (cameraOn) {
            rtcListener.resumeVideo();
        } else {
            setCameraEnabled(false);
        }

        if (!micOn) {
            setMicrophoneEnabled(false);
        }
        return Boolean.TRUE;
    }

    @Override
    public void onStatInfo(Map<String, Integer> statInfo) {
        Log.verbose("VideoConsultationUIControl", "onStatInfo:" + statInfo);
    }

    @Override
    public void onQosInfo(Map<String, Integer> rtcQosInfo) {
        Log.verbose("VideoConsultationUIControl", "onQosInfo:" + rtcQosInfo);
        if (TestConfigHelper.getInstance().isQviFpsControlEnabled()) {
            adjustFps(rtcQosInfo);
        }
    }

    /**
     * Runs a blocking ping of three packets, so it must stay off the main thread. Output and
     * errors are merged and read byte by byte into one string for the logs. The process is always
     * destroyed.
     */
    private static void pingNetworkLog() {
        try {
            DoNetworkManager.getInstance().logInfo("VideoConsultationUIControl", "start ping");
            // The host to ping is a setting (ymk.pingHost); the build's runs and tests point it at this machine.
            Process p = new ProcessBuilder().command("/system/bin/ping", "-c 3", System.getProperty("ymk.pingHost", "8.8.8.8")).redirectErrorStream(true).start();
            try {
                StringBuilder result = new StringBuilder();
                InputStream istream = p.getInputStream();
                int b;
                while ((b = istream.read()) != -1) {
                    result.append((char) b);
                }
                istream.close();
                Log.debug("VideoConsultationUIControl", "[pingNetworkLog] result :" + result);
                DoNetworkManager.getInstance().logInfo("VideoConsultationUIControl", "[pingNetworkLog] result:" + result);
            } catch (Exception e) {
                DoNetworkManager.getInstance().logError("VideoConsultationUIControl", "[pingNetworkLog] fail" + e);
            } finally {
                p.destroy();
            }
        } catch (IOException e) {
            DoNetworkManager.getInstance().logError("VideoConsultationUIControl", "[pingNetworkLog] fail" + e);
        }
    }

    private void logConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                VideoConsultationLog.info("VideoConsultationUIControl", "[connectivityManagerLogger] " + activeNetwork);
                return;
            }
        }
        VideoConsultationLog.info("VideoConsultationUIControl", "[connectivityManagerLogger] Log failed.");
    }

    /**
     * Example from the table: qvi 400 gives 15 fps, and an unlisted value such as 250 falls back
     * to DEFAULT at 20 fps. A missing qvi leaves the frame rate unchanged.
     */
    private void adjustFps(Map<String, Integer> qosInfo) {
        Integer qvi = qosInfo.get("qvi");
        if (qvi == null) {
            return;
        }

        QVI idx = QVI.fromIndex(qvi);
        Log.debug("VideoConsultationUIControl", "QVI index=" + qvi + ", fps=" + idx.fps);

        CameraCtrl ctrl = cameraCtrlRef.get();
        if (ctrl != null) {
            ctrl.setFps(idx.fps);
        }
    }

    @Override
    void onLayoutChanged(int width, int height) {
        previewSizeNotifier.update(width, height);
    }

    private void listenPhoneState() {
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void stopListeningPhoneState() {
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Only one dialog at a time. It cannot be cancelled, so the user must press OK, which leaves
     * with the given reason.
     */
    private void showConnectionDialog(final CharSequence message, final int exitActivityId) {
        if (busyDialog != null || !lifecycleGate.pass()) {
            return;
        }

        busyDialog = new AlertDialog.AlertDialogBuilder(activity)
                .withoutTitle()
                .setMessageText(message)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onConnectionDialogOk(exitActivityId))
                .noCloseButton().show();
        busyDialog.setCancelable(false);
    }

    private void onConnectionDialogOk(final int exitActivityId) {
        AlertDialog dialog = busyDialog;
        if (dialog != null && dialog.isShowing()) {
            busyDialog.dismiss();
        }

        leaveConsult(exitActivityId, "AppClose");
    }

    /**
     * The SHOW event is sent only while the products container is visible.
     */
    @Override
    public void onProductListShown() {
        if (videoConsultationProductsContainer != null && videoConsultationProductsContainer.getVisibility() == View.VISIBLE) {
            new YMKOneToOneProductList.Builder()
                    .setup(builder -> fillProductEvent(builder))
                    .send(YMKOneToOneProductList.Operation.SHOW);
        }
    }

    private void fillProductEvent(YMKOneToOneProductList.Builder builder) throws Exception {
        builder.baAccountId = String.valueOf(getBaAccountId());
        builder.baId = meetingInfo.getBaId();
        builder.callId = meetingInfo.getMeetingId();
        builder.accountId = String.valueOf(meetingInfo.accountId);
        builder.isBa = meetingInfo.isBa;
    }

    @Override
    public void onAddToCart(String guid) {
        new YMKOneToOneProductList.Builder()
                .setup(builder -> fillProductEvent(guid, builder))
                .send(YMKOneToOneProductList.Operation.ADD_CART);
    }

    @Override
    public void onProductShown(String guid) {
        new YMKOneToOneProductList.Builder()
                .setup(builder -> fillProductEvent(guid, builder))
                .send(YMKOneToOneProductList.Operation.PRODUCT_SHOW);
    }

    private void fillProductEvent(String guid, YMKOneToOneProductList.Builder builder) throws Exception {
        builder.baAccountId = String.valueOf(getBaAccountId());
        builder.baId = meetingInfo.getBaId();
        builder.callId = meetingInfo.getMeetingId();
        builder.accountId = String.valueOf(meetingInfo.accountId);
        builder.skuGuid = guid;
        builder.isBa = meetingInfo.isBa;
    }

    @Override
    long getBaAccountId() {
        // The BA's account id is this account on the BA side and the peer's user id on the user
        // side.
        return isBa() ? meetingInfo.accountId : meetingInfo.getPeerUserId();
    }

    @Override
    public boolean isRemoteVideoOn() {
        return false;
    }

    /**
     * Maps the server's QVI quality value to a camera frame rate. Lower values get lower fps, from
     * 5 at 100 up to 20 at 600.
     */
    public enum QVI {
        I_100(100, 5),
        I_200(200, 10),
        I_300(300, 10),
        I_400(400, 15),
        I_500(500, 15),
        I_600(600, 20);

        public static final QVI DEFAULT = QVI.I_600;

        final int index;
        final int fps;

        QVI(int index, int fps) {
            this.index = index;
            this.fps = fps;
        }

        /**
         * Linear search over the six values. No match returns DEFAULT, not null.
         */
        static QVI fromIndex(int idx) {
            for (QVI v : values()) {
                if (v.index == idx) {
                    return v;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * Holds the control weakly, so the telephony registration does not keep it alive. Once the
     * device goes off-hook for a real call, audio stops and the consult is left with 801.
     */
    private static class CallStateListener extends PhoneStateListener {
        private final WeakReference<VideoConsultationUIControl> controlRef;

        private CallStateListener(VideoConsultationUIControl control) {
            controlRef = new WeakReference<>(control);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            VideoConsultationUIControl control = controlRef.get();
            if (control == null) {
                return;
            }
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                DoNetworkManager.getInstance().logInfo("VideoConsultationUIControl",
                        "[onCallStateChanged] receive a real phone call, leave consult!");
                DebugToast.show("Leave consult, because receive a real phone call");
                control.stopAudio();
                control.leaveConsult(801, "AppClose");
            }
        }
    }

    /**
     * Keeps the camera surface hidden until a frame of the expected size arrives or two seconds pass.
     */
    private static final class FrameGate {
        /**
         * The size returned when the two-second timer wins. Its -1 width matches no real frame.
         */
        private final DeviceSize size = new DeviceSize(-1, -1);
        private Disposable subscription = Disposables.disposed();
        private final GLSurfaceView view;
        private final int screenWidth;

        FrameGate(GLSurfaceView view) {
            this.view = view;
            screenWidth = PfCommons.getContext().getResources().getDisplayMetrics().widthPixels;
        }

        /**
         * A new wait disposes the previous one. The first matching frame or the timer wins through
         * ambWith. reveal runs on the matching frame and again on termination, and both times it
         * only sets alpha to 1.
         */
        void waitForSize(Observable<DeviceSize> sizeSource, final boolean toFullScreen) {
            subscription.dispose();

            subscription = sizeSource
                    .filter((Predicate<DeviceSize>) deviceSize -> matches(toFullScreen, deviceSize))
                    .take(1L)
                    .ambWith(Observable.timer(2L, TimeUnit.SECONDS).map(ignored -> timeoutSize(ignored)))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnTerminate(() -> reveal())
                    .subscribeWith(RxSubscribers.onNext(deviceSize -> onSizeReady((DeviceSize) deviceSize)));
        }

        /**
         * Example with a 1080-pixel screen: a 1080-wide frame satisfies a full-screen wait, and a
         * 360-wide frame satisfies a small-window wait.
         */
        private boolean matches(boolean toFullScreen, DeviceSize deviceSize) throws Exception {
            return toFullScreen && deviceSize.getWidth() == screenWidth || !toFullScreen && deviceSize.getWidth() != screenWidth;
        }

        private DeviceSize timeoutSize(Long ignored) throws Exception {
            return size;
        }

        private void onSizeReady(DeviceSize deviceSize) throws Exception {
            reveal();
        }

        /**
         * Queued on the GL thread first, so it runs after render events already queued there, then
         * moved to the UI thread to change alpha.
         */
        private void reveal() {
            view.queueEvent(() -> postReveal());
        }

        private void postReveal() {
            PfCommons.runOnUiThread(() -> showView());
        }

        private void showView() {
            view.setAlpha(1.0F);
        }

        void hide() {
            view.setAlpha(0.0F);
        }
    }

    /**
     * Emits only when width or height changes, so repeated layouts with the same size do not wake
     * FrameGate. The subject is serialized because updates may come from different threads. Late
     * subscribers see only later sizes.
     */
    private static final class PreviewSizeNotifier {
        private volatile int width;
        private volatile int height;
        private final Subject<DeviceSize> subject = PublishSubject.<DeviceSize>create().toSerialized();

        void update(int width, int height) {
            if (this.width != width || this.height != height) {
                this.width = width;
                this.height = height;
                subject.onNext(new DeviceSize(width, height));
            }
        }

        Observable<DeviceSize> observe() {
            return subject;
        }
    }

    /**
     * Moves the small window by changing its ConstraintLayout anchors. The start and end positions
     * sit under the peer-name space and also set cart visibility. The bottom-end position, used
     * while a web page is open, leaves the cart as it is.
     */
    final class PanelLayoutController {
        void placeAtStart() {
            ConstraintLayout.LayoutParams cp = getParams();
            cp.topToBottom = R.id.top_others_name_align_space;
            cp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            cp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            cp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            subPreviewArea.setLayoutParams(cp);
            setCheckoutCartVisible(true);
        }

        void placeAtEnd() {
            ConstraintLayout.LayoutParams cp = getParams();
            cp.topToBottom = R.id.top_others_name_align_space;
            cp.startToStart = ConstraintLayout.LayoutParams.UNSET;
            cp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            cp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            subPreviewArea.setLayoutParams(cp);
            setCheckoutCartVisible(false);
        }

        void placeAtBottomEnd() {
            ConstraintLayout.LayoutParams cp = getParams();
            cp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            cp.startToStart = ConstraintLayout.LayoutParams.UNSET;
            cp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            cp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            subPreviewArea.setLayoutParams(cp);
        }

        private ConstraintLayout.LayoutParams getParams() {
            return (ConstraintLayout.LayoutParams) subPreviewArea.getLayoutParams();
        }
    }

    /**
     * Camera and mic values to send on resume, plus an optional callback that runs when that media
     * update completes.
     */
    private static class PendingFlags {
        boolean cameraOn;
        boolean micOn;
        FutureCallback<Integer> callback;
    }

    private class CameraToggleClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // isCameraOn is read again after the request. The event is TURN_ON_CAM when that read
            // returns false.
            setCameraEnabled(!rtcListener.isCameraOn());
            onCallOperation(!rtcListener.isCameraOn() ? YMKOneToOneDuringTheCallEvent.Operation.TURN_ON_CAM
                    : YMKOneToOneDuringTheCallEvent.Operation.TURN_OFF_CAM);
        }
    }

    private class PreviewSwitchClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // While a web page is open, a tap closes the page instead of swapping the previews.
            onCallOperation(YMKOneToOneDuringTheCallEvent.Operation.SWITCH_PIP);
            if (isWebViewShown()) {
                closeWebView();
                return;
            }
            switchPreview(previewStatus.toggle());
        }
    }

    private enum PreviewStatus {
        NORMAL {
            @Override
            PreviewStatus toggle() {
                return SWITCHED;
            }
        },
        SWITCHED {
            @Override
            PreviewStatus toggle() {
                return NORMAL;
            }
        };

        abstract PreviewStatus toggle();
    }

    private class MicToggleClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            setMicrophoneEnabled(!rtcListener.isMicOn());
            onCallOperation(!rtcListener.isMicOn() ? YMKOneToOneDuringTheCallEvent.Operation.UNMUTE
                    : YMKOneToOneDuringTheCallEvent.Operation.MUTE);
        }
    }

    /**
     * Opens the live makeup panel. A BA in teaching mode moves to SWITCHED, and every other case
     * moves to NORMAL.
     */
    private class PanelClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            CameraCtrl ctrl = cameraCtrlRef.get();
            if (ctrl == null) {
                return;
            }
            onCallOperation(YMKOneToOneDuringTheCallEvent.Operation.PANEL);
            checkCategoriesAndShowMakeupPanel();
            ctrl.openLivePanel();
            if (isBa() && isInTeachMode()) {
                switchPreview(PreviewStatus.SWITCHED);
            } else {
                switchPreview(PreviewStatus.NORMAL);
            }
        }
    }

    private class LivePanelClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A tap first closes the products panel if one is open. A BA tap on an open camera
            // panel with no visible close button returns to the bottom buttons.
            if (hideProductsPanel()) {
                return;
            }
            if (isBa() && cameraPanelContainer.getVisibility() == View.VISIBLE) {
                View closeBtnContainer = findView(R.id.livePanelCloseBtnContainer);
                if (closeBtnContainer == null || closeBtnContainer.getVisibility() != View.VISIBLE) {
                    restoreBottomPanel();
                }
            }
        }
    }

    private class DeclineClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            VideoConsultationLog.info("VideoConsultationUIControl", "OnDeclineButtonClick clicked");
            // Ends at once with reason 0, with no confirmation. After a join, that calls the
            // server's leaveCall.
            leaveConsult(0, "UserClose");
        }
    }

    /**
     * Saved camera and mic state plus the action that restores them after a rejoin.
     */
    private static class TimeoutState {
        private final boolean cameraOn;
        private final boolean micOn;
        private final Callable<Boolean> restore;

        TimeoutState(boolean cameraOn, boolean micOn, Callable<Boolean> restore) {
            this.cameraOn = cameraOn;
            this.micOn = micOn;
            this.restore = restore;
        }
    }

    /**
     * Final state after JoinedState. Advancing from here fails, and that failure is ignored by
     * consultCallback.
     */
    private static class CompleteState extends CallStateMachine.BaseState {

        CompleteState(CallStateMachine.CallParams params) {
            super(params);
        }

        @Override
        protected ListenableFuture<Boolean> doNext() {
            return Futures.immediateFailedFuture(new IllegalStateException("CompleteState cannot go next"));
        }

        @Override
        protected CallStateMachine.ConsultState createNextState() {
            throw new IllegalStateException("CompleteState cannot go next");
        }

        @Override
        protected String tag() {
            return "[CompleteState]";
        }
    }

    /**
     * The state for a live call, driven by handler messages: 7 sends heartbeats, 2 polls call
     * status and 5 runs an RTC rejoin. The constructor starts both loops, fetches peer info and
     * emits this state as the third readiness signal.
     */
    private class JoinedState extends CallStateMachine.BaseState {
        private volatile Disposable rejoinTask;
        private long startMillis;
        private final PublishSubject<Pair<String, String>> rtcReadySubject = PublishSubject.create();
        /**
         * In milliseconds. It starts at 1000 and is replaced by the server's polling interval
         * times 1000 on each good status check.
         */
        private int heartbeatInterval = 1000;
        private String rtcUserId;
        private String rtcToken;

        JoinedState(CallStateMachine.CallParams params, int role) {
            super(params);
            scheduleHeartbeat(heartbeatInterval);
            scheduleStatusCheck(500L);
            rtcUserId = params.rtcUserId;
            rtcToken = params.rtcToken;
            updateOtherSideParticipantInfo(params.callId, params.selfId, role);
            stateSubject.onNext(this);
            updateMedia(true, true);
        }

        /**
         * With a rejoin pending and none queued or running, a rejoin is posted after 1 s instead
         * of a status check. Otherwise a status check is posted unless one is queued, and a delay
         * of zero or less becomes 1000 ms.
         */
        private void scheduleStatusCheck(long estimatedDelayMills) {
            if (rejoinState != noWait && !handler.hasMessages(5) && rejoinTask == null) {
                handler.sendMessageDelayed(handler.obtainMessage(5), 1000L);
            } else if (!handler.hasMessages(2)) {
                handler.sendMessageDelayed(handler.obtainMessage(2), estimatedDelayMills <= 0L ? 1000L : estimatedDelayMills);
            }
        }

        @Override
        protected ListenableFuture<Boolean> doNext() {
            return Futures.immediateFuture(Boolean.TRUE);
        }

        @Override
        protected CallStateMachine.ConsultState createNextState() {
            CallStateMachine.CallParams nextParams = new CallStateMachine.CallParams.Builder(params).build();
            return new CompleteState(nextParams);
        }

        /**
         * Empty credentials, or the same ones as before, are ignored, so only a fresh RTC login
         * wakes the waiting rejoin chain. Any exception leaves the call with 801.
         */
        @Override
        public void handleRtcReady(String userId, String token) {
            try {
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
                    return;
                }
                if (userId.equals(rtcUserId) && token.equals(rtcToken)) {
                    return;
                }
                rtcUserId = userId;
                rtcToken = token;
                VideoConsultationLog.info("VideoConsultationUIControl", tag() + "handleRTCReady:[" + userId + "]");
                rtcReadySubject.onNext(new Pair<>(rtcUserId, rtcToken));
            } catch (Throwable e) {
                VideoConsultationLog.error("VideoConsultationUIControl", tag() + "Throwable in handleRTCReady: " + e);
                PfCommons.runOnUiThread(() -> leaveConsult(801, "AppClose"));
            }
        }

        @Override
        public void handleRtcError(int err) {
            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "handleRTCError:" + err);
            // A new -20 cancels the rejoin in progress. Its dispose hook schedules a status check,
            // which starts a new rejoin because rejoinState is still pending.
            if (err == -20 && rejoinTask != null && !rejoinTask.isDisposed()) {
                removeDisposable(rejoinTask);
                rejoinTask.dispose();
                rejoinTask = null;
            }
        }

        /**
         * A null result retries in 1 s, and any result resets the timeout. A present peer with
         * more than 20000 ms idle ends the call; otherwise the masks are updated and the next
         * check is scheduled. A missing or "leaved" peer ends the call, with 1 before the join and
         * 0 after. Error 806 leaves with 806, a timeout opens the connection dialog, and other
         * errors retry.
         */
        private void checkCallStatus() {
            startMillis = System.currentTimeMillis();
            DoNetworkCall.checkCallStatus(params.isGuest, params.callId, params.selfId, params.peerId, params.region).then(new PromisedTask.TaskCallback() {
                @Override
                protected void onDone(Object result) {
                    handleResult((DoNetworkCall.CallStatus) result);
                }

                protected void handleResult(DoNetworkCall.CallStatus result) {
                    if (result == null) {
                        scheduleStatusCheck(1000L);
                        return;
                    }

                    JoinedState.this.timeoutChecker.reset();
                    DoNetworkCall.CallStatusParticipant callee = result.getParticipant(JoinedState.this.params.peerId);
                    if (callee != null && !"leaved".equalsIgnoreCase(callee.getStatus())) {
                        if (callee.getIdleTime() > 20000L) {
                            leaveConsult(!joined ? 1 : 0, "AppClose");
                            return;
                        }
                        updateCameraOffViews(rtcListener.isCameraOn(), rtcListener.isMicOn(), callee);
                        // The server gives the polling interval in seconds. Example: 5 becomes
                        // 5000 ms for both status checks and heartbeats.
                        heartbeatInterval = result.getPollingInterval() * 1000;
                        scheduleStatusCheck(heartbeatInterval);
                        return;
                    }
                    VideoConsultationLog.info("VideoConsultationUIControl", tag() + "Participant leaved, enter next state");
                    leaveConsult(!joined ? 1 : 0, "AppClose");
                }

                @Override
                protected void onError(PromisedTask.TaskError taskError) {
                    if (taskError != null && taskError.errorCode == 806) {
                        PfCommons.runOnUiThread(() -> leaveConsult(taskError.errorCode, "AppClose"));
                        return;
                    }
                    if (JoinedState.this.timeoutChecker.isTimedOut()) {
                        VideoConsultationLog.error("VideoConsultationUIControl", tag() + "checkCallStatus timeout");
                        PfCommons.runOnUiThread(() -> showConnectionDialog(
                                PfCommons.getContext().getResources().getString(R.string.check_connection_prompt), 1));
                        return;
                    }
                    scheduleStatusCheck(1000L);
                }
            });
        }

        private void scheduleHeartbeat(long estimatedDelayMills) {
            handler.sendMessageDelayed(handler.obtainMessage(7), estimatedDelayMills);
        }

        private void sendHeartbeat() {
            DoNetworkCall.heartbeat(params.isGuest, params.callId, params.selfId, params.peerId, params.region)
                    .then(new PromisedTask.TaskCallbackVoid() {
                        @Override
                        protected void onDone(Object result) {
                            JoinedState.this.timeoutChecker.reset();
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError taskError) {
                            if (JoinedState.this.timeoutChecker.isTimedOut()) {
                                VideoConsultationLog.error("VideoConsultationUIControl", tag() + "heartbeat timeout");
                                PfCommons.runOnUiThread(() -> showConnectionDialog(
                                        PfCommons.getContext().getResources().getString(R.string.check_connection_prompt), 1));
                            }
                        }
                    });
        }

        @Override
        protected void onMessage(Message msg) {
            int what = msg.what;
            // Message 7 sends a heartbeat only when more than one interval has passed since the
            // last status check started. Example: interval 5000 and 6000 ms since the check sends
            // one. Either way it reschedules itself.
            if (what == 2) {
                checkCallStatus();
            } else if (what == 5) {
                sendHeartbeat();
                VideoConsultationLog.info("VideoConsultationUIControl", tag() + "[MSG_REJOIN_TASK] start");
                rtcListener.rejoin();

                // Rejoin chain. It waits for fresh RTC credentials, calls the rejoin API and then
                // waits for streaming to be ready. It then sends the saved camera and mic state
                // and runs the restore action. Success clears rejoinState and resumes status
                // checks, and a failure schedules another rejoin after 1 s.
                rejoinTask = rtcReadySubject
                        .subscribeOn(Schedulers.io())
                        .take(1L)
                        .observeOn(Schedulers.io())
                        .doOnNext((Consumer<Pair<String, String>>) pair -> rejoinCall(pair))
                        .flatMap(pair -> onRejoinCallDone((Pair) pair))
                        .takeWhile((Predicate<Boolean>) ready -> ready)
                        .take(1L)
                        .flatMap(ready -> onRejoinStreamingReady((Boolean) ready))
                        .flatMap(result -> onRejoinMediaUpdated((Integer) result))
                        .doOnDispose(() -> onRejoinDisposed())
                        .subscribe((Consumer<Boolean>) result -> onRejoinSuccess(result),
                                (Consumer<Throwable>) throwable -> onRejoinFail(throwable));
                addDisposable(rejoinTask);
            } else if (what == 7) {
                long passTime = System.currentTimeMillis() - startMillis;
                int interval = heartbeatInterval;
                if (passTime > interval) {
                    sendHeartbeat();
                    scheduleHeartbeat(heartbeatInterval);
                } else {
                    scheduleHeartbeat(interval);
                }
            }
        }

        /**
         * Blocks its io thread until the status check, the rejoin API call and the message offset
         * update finish. Message handling then continues from the server's new offset.
         */
        private void rejoinCall(final Pair pair) throws Exception {
            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "[MSG_REJOIN_TASK] rtcReady");
            sendHeartbeat();

            DoNetworkCall.checkCallStatus(params.isGuest, params.callId, params.selfId, params.peerId, params.region)
                    .then(new PromisedTask<DoNetworkCall.CallStatus, Void, DoNetworkCall.DownloadMessage>() {
                        @Override
                        protected DoNetworkCall.DownloadMessage run(DoNetworkCall.CallStatus callStatus) {
                            try {
                                JoinedState.this.sendHeartbeat();
                                CallStateMachine.CallParams p = JoinedState.this.params;
                                return (DoNetworkCall.DownloadMessage) DoNetworkCall.rejoinCall(p.isGuest, p.callId,
                                        (String) pair.first, (String) pair.second, p.selfId, p.peerId, p.region).get();
                            } catch (Throwable e) {
                                VideoConsultationLog.error("VideoConsultationUIControl", tag() + "[MSG_REJOIN_TASK] reJoin fail:" + e);
                                fail(801);
                                return null;
                            }
                        }
                    })
                    .then(new PromisedTask<DoNetworkCall.DownloadMessage, Void, Void>() {
                        @Override
                        protected Void run(DoNetworkCall.DownloadMessage downloadMessage) {
                            JoinedState.this.sendHeartbeat();
                            messageHelper.forwardOffset(downloadMessage.getMsgOffset());
                            return null;
                        }
                    })
                    .get();
        }

        private ObservableSource onRejoinCallDone(Pair pair) throws Exception {
            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "[MSG_REJOIN_TASK] Do api reJoin success");
            rtcListener.onRejoined();
            return readyStreamSubject;
        }

        private ObservableSource onRejoinStreamingReady(Boolean ready) throws Exception {
            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "[MSG_REJOIN_TASK] streamingServerReady ");
            sendHeartbeat();
            return Observable.fromFuture(updateMedia(rejoinState.cameraOn, rejoinState.micOn), Schedulers.io());
        }

        private ObservableSource onRejoinMediaUpdated(Integer result) throws Exception {
            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "[MSG_REJOIN_TASK] updateMedia success");
            sendHeartbeat();
            return Observable.fromCallable(rejoinState.restore);
        }

        private void onRejoinDisposed() throws Exception {
            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "[MSG_REJOIN_TASK] dispose");
            handler.sendMessageDelayed(handler.obtainMessage(2), 1000L);
        }

        private void onRejoinSuccess(Boolean result) throws Exception {
            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "[MSG_REJOIN_TASK] success");
            rejoinState = noWait;
            removeDisposable(rejoinTask);
            rejoinTask = null;
            handler.sendMessageDelayed(handler.obtainMessage(2), 1000L);
        }

        private void onRejoinFail(Throwable throwable) throws Exception {
            VideoConsultationLog.error("VideoConsultationUIControl", tag() + "[MSG_REJOIN_TASK] fail, throwable: " + throwable);
            handler.sendMessageDelayed(handler.obtainMessage(5), 1000L);
        }

        @Override
        protected String tag() {
            return "[JoinedState]";
        }
    }

    /**
     * Used when confirming the join gave no download message. Message 3 leaves the current call
     * and asks RTC to rejoin. The chain then waits for new credentials, finds the reassigned call,
     * pre-joins it and advances once streaming is ready.
     */
    private class TransferCallState extends CallStateMachine.BaseState {
        private CallStateMachine.CallParams.Builder builder;
        private DoNetworkCall.DownloadMessage downloadMessage;
        private String rtcUserId;
        private String rtcToken;
        private int role;
        private final PublishSubject<Pair<String, String>> readySubject = PublishSubject.create();

        TransferCallState(CallStateMachine.CallParams params) {
            super(params);
            handler.sendMessageDelayed(handler.obtainMessage(3), 100L);
        }

        /**
         * The first new credentials set builder, which doNext and createNextState both read, so
         * this must run before the state advances.
         */
        @Override
        public void handleRtcReady(String userId, String token) {
            try {
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
                    return;
                }
                if (userId.equals(rtcUserId) && token.equals(rtcToken)) {
                    return;
                }

                VideoConsultationLog.info("VideoConsultationUIControl", tag() + "handleRTCReady:[" + userId + "]");
                rtcUserId = userId;
                rtcToken = token;
                builder = new CallStateMachine.CallParams.Builder(params)
                        .transferred(true)
                        .rtcUserId(userId)
                        .rtcToken(token);
                readySubject.onNext(new Pair<>(rtcUserId, rtcToken));
            } catch (Throwable e) {
                VideoConsultationLog.error("VideoConsultationUIControl", tag() + "Throwable in handleRTCReady: " + e);
                PfCommons.runOnUiThread(() -> leaveConsult(801, "AppClose"));
            }
        }

        /**
         * Confirms the join on the rebuilt params, records the download message and the peer role,
         * and shows a toast if the peer has left. It completes TRUE even after an error, and then
         * createNextState finds no message and builds another TransferCallState.
         */
        @Override
        protected ListenableFuture<Boolean> doNext() {
            final CallStateMachine.CallParams nextParams = builder.build();
            final SettableFuture<Boolean> source = SettableFuture.create();
            DoNetworkCall.confirmJoinCall(nextParams.accessToken, nextParams.callId)
                    .then(new PromisedTask<DoNetworkCall.DownloadMessage, Void, DoNetworkCall.CallStatus>() {
                        @Override
                        protected DoNetworkCall.CallStatus run(DoNetworkCall.DownloadMessage message) {
                            TransferCallState.this.downloadMessage = message;
                            try {
                                return (DoNetworkCall.CallStatus) DoNetworkCall.checkCallStatus(
                                        nextParams.isGuest, nextParams.callId, nextParams.selfId, nextParams.peerId, nextParams.region
                                ).get();
                            } catch (Throwable e) {
                                cancel(new PromisedTask.TaskError(e));
                                return null;
                            }
                        }
                    })
                    .then(new PromisedTask.TaskCallback() {
                        @Override
                        protected void onDone(Object result) {
                            handleResult((DoNetworkCall.CallStatus) result);
                        }

                        protected void handleResult(DoNetworkCall.CallStatus result) {
                            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "confirmJoinCall success");
                            DoNetworkCall.CallStatusParticipant callee = result.getParticipant(nextParams.peerId);
                            if (callee != null) {
                                if ("leaved".equalsIgnoreCase(callee.getStatus())) {
                                    showMessage(R.string.caller_hung_up);
                                }

                                role = callee.getRole();
                            }
                            source.set(Boolean.TRUE);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError taskError) {
                            DebugToast.show("confirmJoinCall:" + taskError);
                            VideoConsultationLog.error("VideoConsultationUIControl", tag() + "confirmJoinCall fail, task error: " + taskError);
                            source.set(Boolean.TRUE);
                        }
                    });
            return source;
        }

        @Override
        protected CallStateMachine.ConsultState createNextState() {
            // With a download message the transfer turns into a JoinedState that uses the new peer
            // id and message offset.
            DoNetworkCall.DownloadMessage message = downloadMessage;
            if (message != null) {
                CallStateMachine.CallParams nextParams = builder
                        .peerId(message.getPeerId())
                        .msgOffset(downloadMessage.getMsgOffset())
                        .build();
                return new JoinedState(nextParams, role);
            }

            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "downloadMessage is null");
            CallStateMachine.CallParams nextParams = builder.build();
            return new TransferCallState(nextParams);
        }

        @Override
        protected void onMessage(Message msg) {
            if (msg.what == 3) {
                VideoConsultationLog.info("VideoConsultationUIControl", tag() + "[MSG_CALLEE_TRANSFER_CALL_TASK] start");

                DoNetworkCall.leaveCall(
                        params.isGuest,
                        params.callId,
                        params.selfId,
                        params.peerId,
                        params.region,
                        getProducts(),
                        "AppClose"
                ).then(new PromisedTask.TaskCallbackVoid() {
                    @Override
                    protected void onDone(Object result) {
                        rtcListener.rejoin();
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError taskError) {
                        VideoConsultationLog.error("VideoConsultationUIControl", tag() + "[MSG_CALLEE_TRANSFER_CALL_TASK] fail error: " + taskError);
                        PfCommons.runOnUiThread(() -> leaveConsult(taskError.errorCode, "AppClose"));
                    }
                });

                addDisposable(readySubject
                        .subscribeOn(Schedulers.io())
                        .take(1L)
                        .observeOn(Schedulers.io())
                        .doOnNext((Consumer<Pair<String, String>>) pair -> preJoinTransferredCall(pair))
                        .flatMap(pair -> onTransferApiDone((Pair) pair))
                        .takeWhile((Predicate<Boolean>) ready -> ready)
                        .flatMap(ready -> onTransferStreamingReady((Boolean) ready))
                        .subscribe(consultStateConsumer, (Consumer<Throwable>) throwable -> onTransferFail(throwable)));
            }
        }

        /**
         * Blocks on source.get() until the chain ends. The first client returned by isClientExist
         * gives the new call id, region and BA id. preJoinCall then gets a token and self id,
         * which are written into builder. Failures come out of get() and end in onTransferFail.
         */
        private void preJoinTransferredCall(Pair pair) throws Exception {
            final SettableFuture<Void> source = SettableFuture.create();
            DoNetworkCall.isClientExist(params.callId, params.deviceId, params.joinMode)
                    .then(new PromisedTask<DoNetworkCall.IsClientExistInfo, Void, DoNetworkCall.PreJoinCallInfo>() {
                        @Override
                        protected DoNetworkCall.PreJoinCallInfo run(DoNetworkCall.IsClientExistInfo isClientExistInfo) {
                            DoNetworkCall.Client client = (DoNetworkCall.Client) isClientExistInfo.getClients().get(0);
                            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "[MSG_CALLEE_TRANSFER_CALL_TASK] Re-assign to callId: " + client.getCallId());

                            CallStateMachine.CallParams nextParams = builder
                                    .callId(client.getCallId())
                                    .region(client.getRegion())
                                    .baId(String.valueOf(client.getAccountId()))
                                    .build();
                            try {
                                return (DoNetworkCall.PreJoinCallInfo) DoNetworkCall.preJoinCall(
                                        nextParams.accessToken,
                                        Long.valueOf(nextParams.baId).longValue(),
                                        nextParams.callId,
                                        nextParams.callerId,
                                        nextParams.rtcUserId,
                                        nextParams.rtcToken,
                                        nextParams.joinMode,
                                        rtcListener.buildDeviceInfo(pointSize, exInfo)
                                ).get();
                            } catch (Throwable throwable) {
                                VideoConsultationLog.error("VideoConsultationUIControl", tag() + "[MSG_CALLEE_TRANSFER_CALL_TASK] Throwable when return preJoinCall: " + throwable);
                                fail(801);
                                return null;
                            }
                        }
                    })
                    .then(new PromisedTask<DoNetworkCall.PreJoinCallInfo, Void, Void>() {
                        @Override
                        protected Void run(DoNetworkCall.PreJoinCallInfo preJoinCallInfo) {
                            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "[MSG_CALLEE_TRANSFER_CALL_TASK] preJoinCall success");
                            rtcListener.onPreJoined(preJoinCallInfo);
                            builder.accessToken(preJoinCallInfo.getAccessToken()).selfId(preJoinCallInfo.getSelfId());
                            return null;
                        }
                    })
                    .then(new PromisedTask.TaskCallbackVoid() {
                        @Override
                        protected void onDone(Object result) {
                            source.set(null);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError taskError) {
                            source.setException(taskError);
                        }
                    });
            source.get();
        }

        private ObservableSource onTransferApiDone(Pair pair) throws Exception {
            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "[MSG_CALLEE_TRANSFER_CALL_TASK] Do api success");
            return readyStreamSubject;
        }

        private ObservableSource onTransferStreamingReady(Boolean ready) throws Exception {
            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "[MSG_CALLEE_TRANSFER_CALL_TASK] streamingServerReady");
            // Clearing rejoinState here keeps JoinedState from starting a rejoin for the error
            // that led to the transfer.
            rejoinState = noWait;
            return Observable.fromFuture(next(), Schedulers.io());
        }

        private void onTransferFail(Throwable throwable) throws Exception {
            VideoConsultationLog.error("VideoConsultationUIControl", tag() + "[MSG_CALLEE_TRANSFER_CALL_TASK] fail throwable: " + throwable);
            if (throwable instanceof PromisedTask.TaskError) {
                PfCommons.runOnUiThread(() -> leaveConsult(((PromisedTask.TaskError) throwable).errorCode, "AppClose"));
            } else {
                PfCommons.runOnUiThread(() -> leaveConsult(801, "AppClose"));
            }
        }

        @Override
        protected String tag() {
            return "[TransferCallState]";
        }
    }

    /**
     * Callee ringing. Message 1 polls isClientExist, and message 6, posted once the user answers,
     * advances the state. doNext clears all queued messages first, so polling stops during the
     * join.
     */
    private class RingingState extends CallStateMachine.BaseState {
        private DoNetworkCall.DownloadMessage downloadMessage;
        private int role;

        RingingState(CallStateMachine.CallParams params) {
            super(params);
            handler.sendMessageDelayed(handler.obtainMessage(1), 500L);
        }

        @Override
        protected ListenableFuture<Boolean> doNext() {
            handler.removeCallbacksAndMessages(null);
            final SettableFuture<Boolean> source = SettableFuture.create();
            DoNetworkCall.confirmJoinCall(params.accessToken, params.callId)
                    .then(new PromisedTask<DoNetworkCall.DownloadMessage, Void, DoNetworkCall.CallStatus>() {
                        @Override
                        protected DoNetworkCall.CallStatus run(DoNetworkCall.DownloadMessage message) {
                            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "confirmJoinCall success");
                            // Completes TRUE after both success and error. createNextState chooses
                            // JoinedState or TransferCallState by whether a download message
                            // arrived.
                            callPanel.updateStatus("confirmJoinCall done");
                            RingingState.this.downloadMessage = message;
                            try {
                                CallStateMachine.CallParams p = RingingState.this.params;
                                return (DoNetworkCall.CallStatus) DoNetworkCall.checkCallStatus(
                                        p.isGuest, p.callId, p.selfId, p.peerId, p.region
                                ).get();
                            } catch (Throwable e) {
                                cancel(new PromisedTask.TaskError(e));
                                return null;
                            }
                        }
                    })
                    .then(new PromisedTask.TaskCallback() {
                        @Override
                        protected void onDone(Object result) {
                            handleResult((DoNetworkCall.CallStatus) result);
                        }

                        protected void handleResult(DoNetworkCall.CallStatus result) {
                            DoNetworkCall.CallStatusParticipant caller = result.getParticipant(RingingState.this.params.peerId);
                            if (caller != null) {
                                if ("leaved".equalsIgnoreCase(caller.getStatus())) {
                                    showMessage(R.string.caller_hung_up);
                                }

                                role = caller.getRole();
                            }
                            source.set(Boolean.TRUE);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError taskError) {
                            VideoConsultationLog.error("VideoConsultationUIControl", tag() + "confirmJoinCall fail, task error: " + taskError);
                            source.set(Boolean.TRUE);
                        }
                    });

            return source;
        }

        @Override
        protected CallStateMachine.ConsultState createNextState() {
            if (downloadMessage != null) {
                CallStateMachine.CallParams nextParams = new CallStateMachine.CallParams.Builder(params)
                        .peerId(downloadMessage.getPeerId())
                        .msgOffset(downloadMessage.getMsgOffset())
                        .build();
                return new JoinedState(nextParams, role);
            }

            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "downloadMessage is null");
            CallStateMachine.CallParams nextParams = new CallStateMachine.CallParams.Builder(params).build();
            return new TransferCallState(nextParams);
        }

        @Override
        protected void onMessage(Message msg) {
            int what = msg.what;
            if (what == 1) {
                DoNetworkCall.isClientExist(params.callId, params.deviceId, params.joinMode)
                        .then(new PromisedTask.TaskCallback() {
                            @Override
                            protected void onDone(Object result) {
                                handleResult((DoNetworkCall.IsClientExistInfo) result);
                            }

                            // A null result polls again in 3 s. A first client idle for more than
                            // 20000 ms ends the call with reason 1. Otherwise polling follows the
                            // server's interval in seconds.
                            protected void handleResult(DoNetworkCall.IsClientExistInfo result) {
                                VideoConsultationLog.info("VideoConsultationUIControl", tag() + "isClientExist success");

                                if (result == null) {
                                    schedulePolling(3000L);
                                    return;
                                }
                                RingingState.this.timeoutChecker.reset();

                                if (!CollectionUtils.isEmpty((Collection) result.getClients())
                                        && ((DoNetworkCall.Client) result.getClients().get(0)).getIdleTime() > 20000L) {
                                    leaveConsult(1, "AppClose");
                                    return;
                                }

                                schedulePolling(result.getPollingInterval() * 1000);
                            }

                            // Ignored after the join. While online, error 813 leaves with 813 and
                            // any other error with 801. While offline it retries every 3 s until
                            // the timeout opens the connection dialog.
                            @Override
                            protected void onError(PromisedTask.TaskError taskError) {
                                if (joined) {
                                    VideoConsultationLog.info("VideoConsultationUIControl", tag() + "isClientExist fail but already joined!");
                                    return;
                                }
                                VideoConsultationLog.error("VideoConsultationUIControl", tag() + "isClientExist fail, task error: " + taskError);
                                if (NetworkUtils.isConnected()) {
                                    if (taskError != null && taskError.errorCode == 813) {
                                        PfCommons.runOnUiThread(() -> leaveConsult(813, "AppClose"));
                                    } else {
                                        PfCommons.runOnUiThread(() -> leaveConsult(801, "AppClose"));
                                    }
                                } else {
                                    if (RingingState.this.timeoutChecker.isTimedOut()) {
                                        VideoConsultationLog.error("VideoConsultationUIControl", tag() + "MSG_CALLEE_RINGING_STATE_POLLING_TASK timeout");
                                        PfCommons.runOnUiThread(() -> showConnectionDialog(
                                                PfCommons.getContext().getResources().getString(R.string.check_connection_prompt), 1));
                                        return;
                                    }
                                    schedulePolling(3000L);
                                }
                            }

                            // After answer, all queued messages are dropped and message 6 is
                            // posted at once, unless it is already queued. Otherwise the next poll
                            // is posted unless one is queued, and a delay of zero or less becomes
                            // 3000 ms.
                            private void schedulePolling(long delay) {
                                if (waitPopupAccepted && !handler.hasMessages(6)) {
                                    handler.removeCallbacksAndMessages(null);
                                    handler.sendMessage(handler.obtainMessage(6));
                                } else if (!handler.hasMessages(1)) {
                                    handler.sendMessageDelayed(handler.obtainMessage(1), delay <= 0L ? 3000L : delay);
                                }
                            }
                        });
            } else if (what == 6) {
                FutureHelper.addCallback(next(), consultCallback);
            }
        }

        @Override
        protected String tag() {
            return "[RingingState]";
        }
    }

    /**
     * First callee state. doNext pre-joins with the BA id as a number and hands the result to RTC.
     * An error completes FALSE and leaves with the server's error code. createNextState reads the
     * pre-join info, so it relies on doNext having succeeded.
     */
    private class CalleeIdleState extends CallStateMachine.BaseState {
        private DoNetworkCall.PreJoinCallInfo preJoinInfo;

        CalleeIdleState(CallStateMachine.CallParams params) {
            super(params);
        }

        @Override
        protected ListenableFuture<Boolean> doNext() {
            final SettableFuture<Boolean> source = SettableFuture.create();
            DoNetworkCall.preJoinCall(
                    params.accessToken, Long.valueOf(params.baId).longValue(), params.callId, params.callerId,
                    params.rtcUserId, params.rtcToken, params.joinMode,
                    rtcListener.buildDeviceInfo(pointSize, exInfo)
            ).then(new PromisedTask.TaskCallback() {
                @Override
                protected void onDone(Object result) {
                    handleResult((DoNetworkCall.PreJoinCallInfo) result);
                }

                protected void handleResult(DoNetworkCall.PreJoinCallInfo result) {
                    VideoConsultationLog.info("VideoConsultationUIControl", tag() + "preJoinCall success, call id: " + CalleeIdleState.this.params.callId);
                    callPanel.updateStatus("preJoinCall done:" + CalleeIdleState.this.params.callId);

                    preJoinInfo = result;
                    rtcListener.onPreJoined(preJoinInfo);
                    source.set(Boolean.TRUE);
                }

                @Override
                protected void onError(PromisedTask.TaskError taskError) {
                    DebugToast.show("preJoinCall fall:" + taskError.errorCode);
                    VideoConsultationLog.error("VideoConsultationUIControl", tag() + "preJoinCall fail, task error: " + taskError);
                    source.set(Boolean.FALSE);
                    PfCommons.runOnUiThread(() -> leaveConsult(taskError.errorCode, "AppClose"));
                }
            });
            return source;
        }

        @Override
        protected CallStateMachine.ConsultState createNextState() {
            CallStateMachine.CallParams nextParams = new CallStateMachine.CallParams.Builder(params)
                    .selfId(preJoinInfo.getSelfId())
                    .accessToken(preJoinInfo.getAccessToken())
                    .build();
            return new RingingState(nextParams);
        }

        @Override
        protected String tag() {
            return "[CalleeIdleState]";
        }
    }

    /**
     * The caller waits here for a BA to pick up. The constructor starts status polling after 500
     * ms. On the first streaming-ready TRUE, it turns media on for whichever state is current at
     * that time.
     */
    private class CreatedState extends CallStateMachine.BaseState {
        private int role;
        private String baId;

        CreatedState(CallStateMachine.CallParams params) {
            super(params);
            baId = params.baId;
            handler.sendMessageDelayed(handler.obtainMessage(0), 500L);

            addDisposable(readyStreamSubject
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .take(1L)
                    .subscribe((Consumer<Boolean>) ready -> {
                        if (ready) {
                            consultState.updateMedia(true, true);
                        }
                    }, (Consumer<Throwable>) t -> {
                    }));
        }

        @Override
        protected ListenableFuture<Boolean> doNext() {
            // Looks up the peer's account id for baId before joining. A failure reports a
            // NETWORK_ERROR calling event and completes FALSE.
            final SettableFuture<Boolean> source = SettableFuture.create();
            DoNetworkCall.getCallInfo(params.callId, params.selfId, params.peerId).then(new PromisedTask.TaskCallback() {
                @Override
                protected void onDone(Object result) {
                    handleResult((DoNetworkCall.CallInfo) result);
                }

                protected void handleResult(DoNetworkCall.CallInfo callInfo) {
                    VideoConsultationLog.info("VideoConsultationUIControl", tag() + "Get call info success");
                    baId = String.valueOf(callInfo.getParticipant().getAccountId());
                    source.set(Boolean.TRUE);
                }

                @Override
                protected void onError(PromisedTask.TaskError taskError) {
                    VideoConsultationLog.error("VideoConsultationUIControl", tag() + "Get call info fail at CreatedState, task error: " + taskError);
                    new YMKOneToOneCallingEvent.Builder(YMKOneToOneCallingEvent.Success.NO)
                            .ringWaitOpened(ringWaitOpened)
                            .failReason(YMKOneToOneCallingEvent.FailReason.NETWORK_ERROR)
                            .waitTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartNanos.get()))).send();
                    source.set(Boolean.FALSE);
                }
            });

            return source;
        }

        @Override
        protected CallStateMachine.ConsultState createNextState() {
            CallStateMachine.CallParams nextParams = new CallStateMachine.CallParams.Builder(params)
                    .baId(baId)
                    .build();
            return new JoinedState(nextParams, role);
        }

        /**
         * A null result polls again in 3 s. With no peer yet, the first report of zero online BAs
         * sets allBaBusy and shows the busy ring panel, and polling continues. A peer idle for
         * more than 20000 ms ends the call with reason 1. Otherwise the peer's role is kept,
         * ringing stops and the state advances.
         */
        private void checkCallStatus() {
            DoNetworkCall.checkCallStatus(params.isGuest, params.callId, params.selfId, params.peerId, params.region).then(new PromisedTask.TaskCallback() {
                @Override
                protected void onDone(Object result) {
                    handleResult((DoNetworkCall.CallStatus) result);
                }

                protected void handleResult(DoNetworkCall.CallStatus result) {
                    if (result == null) {
                        schedulePolling(3000L);
                        return;
                    }

                    CreatedState.this.timeoutChecker.reset();
                    DoNetworkCall.CallStatusParticipant callee = result.getParticipant(CreatedState.this.params.peerId);
                    if (callee == null) {
                        if (!allBaBusy && result.getOnlineBaCount() != null && result.getOnlineBaCount().intValue() == 0) {
                            allBaBusy = true;
                            showBusyRingPanel();
                        }

                        schedulePolling(result.getPollingInterval() * 1000);
                        return;
                    }
                    VideoConsultationLog.info("VideoConsultationUIControl", tag() + "Get CallStatus success");

                    if (callee.getIdleTime() > 20000L) {
                        leaveConsult(1, "AppClose");
                        return;
                    }

                    role = callee.getRole();
                    callPanel.stopRinging();
                    FutureHelper.addCallback(next(), consultCallback);
                }

                @Override
                protected void onError(PromisedTask.TaskError taskError) {
                    VideoConsultationLog.error("VideoConsultationUIControl", tag() + "Get CallStatus fail at CreatedState, task error: " + taskError);
                    schedulePolling(3000L);
                }

                // Checks the timeout before every reschedule, so repeated failures end in the
                // connection dialog instead of polling forever.
                private void schedulePolling(long delay) {
                    if (CreatedState.this.timeoutChecker.isTimedOut()) {
                        VideoConsultationLog.error("VideoConsultationUIControl", tag() + "checkCallStatus timeout");
                        PfCommons.runOnUiThread(() -> showConnectionDialog(
                                PfCommons.getContext().getResources().getString(R.string.check_connection_prompt), 1));
                        return;
                    }
                    if (!handler.hasMessages(0)) {
                        handler.sendMessageDelayed(handler.obtainMessage(0), delay <= 0L ? 3000L : delay);
                    }
                }
            });
        }

        @Override
        protected void onMessage(Message msg) {
            if (msg.what == 0) {
                checkCallStatus();
            }
        }

        @Override
        protected String tag() {
            return "[CreatedState]";
        }
    }

    /**
     * The caller's first state. Its constructor shows the ringing panel as soon as startConsult
     * installs it. doNext creates the call, using the brand id only when one is set, and hands the
     * result to RTC.
     */
    private class CallerIdle extends CallStateMachine.BaseState {
        private DoNetworkCall.CreateCallInfo createInfo;

        CallerIdle(CallStateMachine.CallParams params) {
            super(params);
            showCallerRingPanel();
        }

        @Override
        protected ListenableFuture<Boolean> doNext() {
            final SettableFuture<Boolean> source = SettableFuture.create();
            activity.addDisposable(
                    DoNetworkCall.createCall(
                            params.isGuest,
                            meetingInfo.getMeetingId(),
                            params.accessToken,
                            params.baId,
                            params.rtcUserId,
                            params.rtcToken,
                            params.joinMode,
                            TextUtils.isEmpty(params.brandId) ? null : Long.valueOf(params.brandId),
                            rtcListener.buildDeviceInfo(pointSize, exInfo)
                    )
                            .toSingle()
                            .subscribe((Consumer<DoNetworkCall.CreateCallInfo>) info -> onCallCreated(source, info),
                                    (Consumer<Throwable>) error -> onCreateCallFail(source, error))
            );
            return source;
        }

        private void onCallCreated(SettableFuture<Boolean> source, DoNetworkCall.CreateCallInfo info) throws Exception {
            VideoConsultationLog.info("VideoConsultationUIControl", tag() + "createCall success, call id is " + info.getCallId());
            callPanel.updateStatus("createCall done:" + info.getCallId());

            createInfo = info;
            rtcListener.onCallCreated(info);
            source.set(Boolean.TRUE);
        }

        /**
         * Always completes FALSE. 814 in the no-camera mode marks all BAs busy and shows the busy
         * ring panel. 816 marks the event BLACKLIST and opens a blocked dialog that finishes with
         * 816. Other task errors leave with their code, and other throwables leave with 801. The
         * event is sent last, so it carries the reason chosen here.
         */
        private void onCreateCallFail(SettableFuture<Boolean> source, Throwable error) throws Exception {
            DebugToast.show("createCall error:" + error);
            VideoConsultationLog.error("VideoConsultationUIControl", tag() + "createCall fail, error: " + error);

            YMKOneToOneCallingEvent.Builder builder =
                    new YMKOneToOneCallingEvent.Builder(YMKOneToOneCallingEvent.Success.NO)
                            .ringWaitOpened(ringWaitOpened)
                            .failReason(YMKOneToOneCallingEvent.FailReason.NETWORK_ERROR)
                            .waitTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartNanos.get())));

            source.set(Boolean.FALSE);
            if (error instanceof PromisedTask.TaskError) {
                final PromisedTask.TaskError taskError = (PromisedTask.TaskError) error;
                if (taskError.errorCode == 814 && isNoCamera) {
                    rtcListener.stopCall();
                    leaveState(true);
                    allBaBusy = true;
                    PfCommons.runOnUiThread(() -> showBusyRingPanel());
                } else if (taskError.errorCode == 816) {
                    builder.failReason(YMKOneToOneCallingEvent.FailReason.BLACKLIST);
                    rtcListener.stopCall();
                    leaveState(true);
                    waitingTimer.dispose();
                    dismissCallPanel();
                    PfCommons.runOnUiThread(() -> showBlockedDialog());
                } else {
                    PfCommons.runOnUiThread(() -> leaveConsult(taskError.errorCode, "AppClose"));
                }
            } else {
                PfCommons.runOnUiThread(() -> leaveConsult(801, "AppClose"));
            }

            builder.send();
        }

        private void showBlockedDialog() {
            new AlertDialog.AlertDialogBuilder(activity)
                    .setMessage(R.string.user_is_blocked_prompt)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .setOnDismissListener(dialog -> finishConsult(816))
                    .show();
        }

        /**
         * Builds CreatedState from the created call's id, self id, token and peer id, with a new
         * message offset.
         */
        @Override
        protected CallStateMachine.ConsultState createNextState() {
            CallStateMachine.CallParams nextParams = new CallStateMachine.CallParams.Builder(params)
                    .callId(createInfo.getCallId())
                    .selfId(createInfo.getSelfId())
                    .accessToken(createInfo.getAccessToken())
                    .peerId(createInfo.getPeerId())
                    .msgOffset(new DoNetworkCall.MsgOffset())
                    .build();
            return new CreatedState(nextParams);
        }

        @Override
        protected String tag() {
            return "[CallerIdleState]";
        }
    }
}
