/*
 * Runs a three-shot acne skin check on a live camera preview. The camera opens on a background
 * executor, and cropped NV21 frames go to the live makeup controller, whose skin-check results
 * become on-screen and spoken guidance. When face, light and head turn all pass, a three-tick
 * countdown takes a shot. After the third shot the camera closes, and a two-question survey runs
 * alongside acne detection; a successful detection opens the result page, and products are fetched
 * only once both the survey and the detection have finished. Calls must come in the order
 * onCreate, then onResume and onPause, then onDestroy, and the camera opens only when the surface,
 * screen and resume flags are all set. The captures list, whose size runs from 0 to 3, picks the
 * pose rule, prompt and arrow, while the inDetail flag separates camera mode from the review page.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.VendorCustomerFormatter;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.cyberlink.clgpuimage.LiveFilterGroup;
import com.cyberlink.clgpuimage.Rotation;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.AcneScoreEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKAcneCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKAcneDiagnosticEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.LiveDemoConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.makeup.MakeupResources;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne.AcneCamTutorialDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne.GeaTipBubbleDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.AcneCompareView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.AcneDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.Product;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.ProductMenuAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareBrandCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.CloudBenchmark;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LowMemoryRestriction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.GpuBenchmarkActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.WebViewerExActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCapabilities;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationTracker;
import com.pf.common.debug.DebugTrace;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Checks;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.ElapsedTimer;
import com.pf.common.utility.ImageSaver;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.FocusController;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.PreviewCoordinator;
import com.pf.makeupcam.camera.SkinAnalysis;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.utility.CameraFeatureChecker;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.preview.CameraPreviewSize;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.BarrierView;
import w.DeviceSize;
import w.LoadingCircleView;
import w.dialogs.AlertDialog;
import w.utility.RecyclerSnapHelper;

public final class AcneCameraCtrl implements
        TextToSpeech.OnInitListener,
        SurfaceHolder.Callback, LiveCameraView, SkinAnalysis.CheckListener {

    /**
     * Counts instances for the life of the process; onCreate increments it so each instance
     * registers its brand center under its own key, e.g. the first instance gets
     * "SkinCareBrandCenter1".
     */
    private static int brandCenterCount = 0;
    /**
     * Folders of frame images for the turn-left and turn-right hint animations, read by loadFrames
     * in sorted file order.
     */
    private static final String leftDirectory = DownloadFolderHelper.getStorageRootFolder() + "/camera/left";
    private static final String rightDirectory = DownloadFolderHelper.getStorageRootFolder() + "/camera/right";
    /**
     * Static, so a low-frame-rate hint dialog already open from any instance blocks another;
     * showLiveMakeupWarning sets it through getAndSet and the frame-rate listener reads it.
     */
    private static final AtomicBoolean hintDialogShowing = new AtomicBoolean(false);
    /**
     * Cleared the first time the low-frame-rate warning is queued, so that warning is offered at
     * most once per process rather than once per screen.
     */
    private static boolean firstLiveWarning = true;
    /**
     * Score row views in order; row i is built from the i-th id and later read by AcneDaily.Score
     * ordinal, so this order has to follow the enum's order.
     */
    public static final int[] skinCareIds = new int[]{
            R.id.skin_care_gea,
            R.id.skin_care_pimple,
            R.id.skin_care_blackHead,
            R.id.skin_care_pigmentedMark
    };
    private PreviewCoordinator coordinator;
    /**
     * Set in selectPreviewSize when the chosen preview is 640x480 or the benchmark estimate is
     * negative; only then can a frame rate under 10 trigger the performance warning.
     */
    private boolean smallPreview;
    private LiveMakeupBenchmark.BenchmarkResult benchmarkResult;
    private LiveFilterGroup cameraFilter;
    /**
     * Volatile because the GL thread sets it from the filter's output size while the capture
     * executor reads it; a shot is refused until it is true.
     */
    private volatile boolean outputReady;
    private DetectIndicator detectLightingIndicator;
    private DetectIndicator detectFaceIndicator;
    private DetectIndicator detectFaceInCircleIndicator;
    /**
     * Set when onResume finds the result page open, where the camera is not reopened;
     * leaveDetailPage then readies the preview and waits for the surface instead of reopening the
     * camera directly.
     */
    private boolean resumedFromDetail;
    private OrientationEventListener orientationListener;
    private ElapsedTimer elapsedTimer;
    /**
     * tipExpanded follows the tip panel's state, and tipAnimating blocks expandTip and collapseTip
     * while a slide is running.
     */
    private boolean tipExpanded;
    private boolean tipAnimating;
    private ProductMenuAdapter productAdapter;
    private RecyclerView productRecyclerView;
    /**
     * Non-null only while a countdown is pending; onSkinCareCheck creates it when every check
     * passes and cancels and clears it as soon as the pose fails.
     */
    private ShotAndCountdownTimer countdownTimer;
    /**
     * True from onPause until the next onResume, which keeps a new countdown from starting.
     */
    private boolean stopped;
    private TextView countdownText;
    private TextView takePhotoText;
    private TextToSpeech tts;
    /**
     * Survey answers stored in the saved record and sent with the product request; doctorAnswer
     * also picks the tip text.
     */
    private boolean doctorAnswer;
    private boolean tightAnswer;
    private View analyzingView;
    private View loadingView;
    private LoadingCircleView loadingCircle;
    private ImageView backgroundPhoto;
    private BarrierView barrierView;
    /**
     * Views hidden together when compare mode opens and shown again when it closes; built in
     * enterDetailPage, so compare can only run after the result page is built.
     */
    private ViewUtils viewStateGroup;
    private View compareDisclaimer;
    private SkinCareBrandCenter brandCenter;
    private String brandCenterKey;
    /**
     * Both must be true before the analysis overlay fully hides and products are fetched; the
     * survey and the detection may finish in either order.
     */
    private boolean surveyDone;
    private boolean analysisDone;
    /**
     * Time from resume to a successful analysis, sent with diagnostic events; reset to 0 when
     * leaving the result page.
     */
    private long sessionDuration;
    private View faceCenterRegion;
    private View takePhotoAutoText;
    private View scorePanel;
    private TextView gradeText;
    private View productPanel;
    private ImageView brandIcon;
    private View tipPanel;
    private View productTitle;
    private View tipShortDescription;
    private View tipDescription;
    private View tipBackground;
    private View gradeTip;
    private View switchPrevious;
    private View switchNext;
    private View backMenu;
    private View bottomLeftContainer;
    private View saveToDiary;
    private View turnLeftArrow;
    private View turnRightArrow;
    private ImageView turnLeftAnimation;
    private ImageView turnRightAnimation;
    /**
     * True while the result page is shown; it gates swipes, the countdown, surface callbacks and
     * what onResume does.
     */
    private boolean inDetail;
    private GestureDetector tipGestureDetector;
    /**
     * After the first successful save, the save button opens the saved result instead of writing
     * the record again; reset when leaving the result page.
     */
    private boolean savedToDiary;
    private AnimatorSet tipAnimator;
    /**
     * True when the preview size ratio is roughly 16:9, as set in onPreviewReady; reported through
     * isRecording.
     */
    private boolean portraitRatio;
    /**
     * True while a countdown tick is running; isReady returns it, and the countdown keeps ticking
     * only while it stays set.
     */
    private boolean skinCareActive;
    /**
     * enterDetailPage reopens compare when this is still set, e.g. after onResume rebuilds the
     * result page.
     */
    private boolean compareMode;
    private FocusAreaView focusArea;
    private View cameraFacingButton;
    private View cameraBackButton;
    private View compareButton;
    private TextView faceCenterWarning;
    private ImageView detailImage;
    private AcneCompareView compareView;
    private GestureDetector gestureDetector;
    private View swipeView;
    private Display display;
    private Camera camera;
    private FocusController cameraFocus;
    /**
     * Index chosen by CameraFeatureChecker.findCameraId and reused for camera info, frame rotation
     * and display orientation.
     */
    private int cameraId;
    /**
     * One background thread for acne detection; the scheduler wraps it for RxJava and onDestroy
     * shuts it down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    private final Scheduler scheduler = Schedulers.from(executor);
    /**
     * The camera opens only when all three flags are true (see startCamera); the screen receiver,
     * surface callbacks and lifecycle methods set them from different threads, hence atomics.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    /**
     * Read from the intent, then overwritten from the opened camera's facing in startCamera and
     * flipped by changeCameraFacing; it also picks which yaw sign counts as a turn.
     */
    private boolean frontFacing = false;
    private final boolean showFps = PreferenceHelper.isShowFpsEnabled();
    private final boolean showCpu = PreferenceHelper.isShowCpuEnabled();
    private final boolean showGpu = PreferenceHelper.isShowGpuEnabled();
    private boolean quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
    /**
     * Set while a shot is being taken so orientation changes are ignored; cleared when the camera
     * opens or after a shot that leaves fewer than three captures.
     */
    private final AtomicBoolean cameraPaused = new AtomicBoolean(false);
    /**
     * Quarter-turn index of the device; the orientation listener acts only when the quadrant
     * changes.
     */
    private int previewRotation = -1;
    /**
     * True while the device is held in landscape; skin-check results are then ignored and the
     * indicators cleared.
     */
    private final AtomicBoolean orientationLocked = new AtomicBoolean(false);
    /**
     * Shots in capture order, index 0 being the front shot; the size, 0 to 3, drives the pose
     * rules, prompts and the save and review steps.
     */
    private final List<SkinAnalysis.CaptureResult> captures = new ArrayList<>();
    /**
     * Review order is capture 2, capture 0, capture 1, so the starting index 1 shows the front
     * shot with a side shot on either side.
     */
    private final List<SkinAnalysis.CaptureResult> reviewCaptures = new ArrayList<>();
    private int reviewIndex = 1;
    private final RecyclerSnapHelper snapHelper = new RecyclerSnapHelper();
    private List<Product> products = Collections.emptyList();
    private final Gson gson = new GsonBuilder().create();
    /**
     * Product ids and routines already reported this session, so each one is tracked once; cleared
     * on pause and when leaving the result page.
     */
    private final List<String> productRoutineShown = new ArrayList<>();
    private final List<String> productShown = new ArrayList<>();
    private final AcneDaily.ScoreRow[] scoreRows = new AcneDaily.ScoreRow[4];
    /**
     * One-shot callback: it removes itself after either result.
     */
    private final AccountManager.AccountCallback accountListener = new AccountManager.AccountCallback() {
        @Override
        public void onSuccess() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            AccountManager.removeCallback(accountListener);
            Log.debug("AcneCameraCtrl", "AcneCameraCtrl onSuccess");
        }

        @Override
        public void onFail(int error) {
            AccountManager.removeCallback(accountListener);
            Log.e("AcneCameraCtrl", "AcneCameraCtrl onFail");
        }
    };
    /**
     * SCREEN_ON also marks the surface ready; SCREEN_OFF only clears the screen flag, so the
     * camera won't open again until the screen is back on.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                screenOn.set(false);
            } else if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                screenOn.set(true);
                surfaceReady.set(true);
            } else if ("android.intent.action.CAMERA_BUTTON".equals(intent.getAction())) {
                isCameraActive();
            }
            Log.debug("isScreenOn", String.valueOf(screenOn.get()));
        }
    };
    /**
     * Swipes on the review page: a leftward fling (negative X velocity) goes to the next shot and
     * a rightward one to the previous shot, each only when the matching switch button is visible.
     */
    private final GestureDetector.OnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.verbose("fling", "Flinged.");
            if (inDetail) {
                if (velocityX < 0.0F && switchNext.getVisibility() == View.VISIBLE) {
                    nextReview();
                } else if (velocityX > 0.0F && switchPrevious.getVisibility() == View.VISIBLE) {
                    previousReview();
                }
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
    };
    /**
     * Runs after tipDescription lays out, which happens once expandTip makes it visible, and
     * slides the panels up to the computed offset.
     */
    private final View.OnLayoutChangeListener tipLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (tipDescription.getVisibility() != View.VISIBLE) {
                return;
            }

            // The offset is the t80dp size minus the description height, minus t134dp more when
            // products exist, so a taller description or a product panel gives a more negative
            // target, which moves the panels higher.
            int target;
            if (!CollectionUtils.isEmpty(products)) {
                target = DimensionUtils.getPixelSize(R.dimen.t80dp);
                target -= tipDescription.getHeight();
                target -= DimensionUtils.getPixelSize(R.dimen.t134dp);
            } else {
                target = DimensionUtils.getPixelSize(R.dimen.t80dp);
                target -= tipDescription.getHeight();
            }

            // Rotates the scroll arrow and marks the tip expanded when the slide starts, so a tap
            // during the slide collapses it; the listeners are dropped when it ends.
            animateTip(target, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    tipAnimating = true;
                    tipPanel.findViewById(R.id.tipScrollUp).setRotation(180.0F);
                    tipExpanded = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    tipAnimating = false;
                    tipAnimator.removeAllListeners();
                }
            });
        }
    };
    /**
     * Opens the grade bubble at the horizontal center of the tip view's top edge, in window
     * coordinates.
     */
    private final View.OnClickListener gradeTipClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int[] location = new int[2];
            gradeTip.getLocationInWindow(location);
            GeaTipBubbleDialog dialog = new GeaTipBubbleDialog(activity, location[0] + gradeTip.getWidth() / 2, location[1]);
            dialog.show();
        }
    };
    /**
     * Swallows touches on the product panel and title so they stop at these views.
     */
    private final View.OnTouchListener consumeTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
    /**
     * Feeds every touch on the tip panel to its gesture detector and always consumes it.
     */
    private final View.OnTouchListener tipTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            tipGestureDetector.onTouchEvent(event);
            return true;
        }
    };
    private Disposable fpsSampleDisposable;
    /**
     * Reports the render frame rate; in debug or demo mode, samples pass through a subject sampled
     * every 500 ms, so the overlay updates at most twice a second.
     */
    private final GPUImageRenderer.FrameRateListener frameRateListener = new GPUImageRenderer.FrameRateListener() {
        private final boolean enabled = TestConfigHelper.getInstance().isDebugMode() || LiveDemoConfigHelper.getInstance().isShowFps();
        private final PublishSubject<Float> fpsSubject = PublishSubject.create();

        {
            // The subscription is kept in a field so onDestroy can dispose it.
            fpsSampleDisposable = fpsSubject.sample(500L, TimeUnit.MILLISECONDS).subscribe(fps -> postFps(fps), RxSchedulers.LOG_ERROR);
        }

        private void postFps(Float fps) throws java.lang.Exception {
            onFpsUpdated(fps.floatValue());
        }

        @Override
        public void onFrameRate(float fps) {
            if (enabled) {
                fpsSubject.onNext(fps);
            }
            // A slow frame raises the warning only for the small preview, only once per process
            // and only when no hint dialog is open; the dialog itself is shown on the UI thread.
            if (fps < 10.0F && smallPreview && !hintDialogShowing.get() && firstLiveWarning) {
                firstLiveWarning = false;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLiveMakeupWarning(true);
                    }
                });
            }
        }
    };
    /**
     * Emits after a preview frame is drawn on the GL thread; setupPreviewAfterStart takes its
     * first emission to make the preview visible.
     */
    private final PublishSubject<Object> previewSubject = PublishSubject.create();
    private Disposable previewDisposable = Disposables.disposed();
    /**
     * Runs once after each successful camera start and is then reset to a no-op.
     */
    private Runnable pendingStart = Runnables.doNothing();
    /**
     * Posted one second after the first preview frame, so skin-check results only start arriving
     * after the preview has run a moment; onPause removes it and the listener.
     */
    private final Runnable benchmarkRunnable = new Runnable() {
        @Override
        public void run() {
            cameraExecutors.getLiveCtrl().setCheckListener(AcneCameraCtrl.this);
        }
    };
    /**
     * A first tap on the collapsed menu expands it and centers the tapped item; a tap on the
     * expanded menu opens that product's page.
     */
    private final ProductMenuAdapter.OnItemClickListener productClick = new ProductMenuAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            Product product = productAdapter.getItem(position).getProduct();
            if (!productAdapter.isExpanded()) {
                YMKAcneDiagnosticEvent.of("open_product_detail").productId(product.getProductId()).send();
                showBackMenu();
                productAdapter.setSelection(position);
                VendorCustomerFormatter.scrollToCenter(productRecyclerView, position);
            } else {
                productAdapter.setSelection(position);
                YMKAcneDiagnosticEvent.of("more").productId(product.getProductId()).send();
                openWebPage(productAdapter.getSelectedItem().getProduct().getProductUrl());
            }
        }
    };
    /**
     * Selects the tapped product and opens its store page.
     */
    private final ProductMenuAdapter.OnMoreInfoClickListener productStoreClick = new ProductMenuAdapter.OnMoreInfoClickListener() {
        @Override
        public void onMoreInfoClick(int position) {
            Product product = productAdapter.getItem(position).getProduct();
            productAdapter.setSelection(position);
            YMKAcneDiagnosticEvent.of("find_store").productId(product.getProductId()).send();
            openWebPage(productAdapter.getSelectedItem().getProduct().getStoreUrl());
        }
    };
    private final View.OnClickListener compareClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (compareMode) {
                hideCompare();
            } else {
                showCompare();
            }
        }
    };
    private String speechText = "";
    private final Activity activity;
    private final ActivityHost host;
    private final View rootView;
    private final GPUImageCameraView previewView;
    private final AnalysisListener analysisListener;
    private final ClickListenerFactory clickFactory;
    private final Handler mainHandler;
    private final LocationTracker locationTracker;
    private final CameraRunner cameraRunner;
    private final CameraExecutors cameraExecutors;

    /**
     * Wires the camera executors and puts the live controller into skin-care mode with only the
     * skin toner effect, setting face reshaper and eye enlarger intensity to 0 and committing the
     * registry.
     */
    AcneCameraCtrl(Activity activity, ActivityHost host, View rootView, GPUImageCameraView previewView, AnalysisListener listener) {
        this.activity = activity;
        this.host = host;
        this.rootView = rootView;
        this.previewView = previewView;
        analysisListener = listener;
        clickFactory = new ClickListenerFactory();
        // The overlay handler looks up its text views in its constructor, so rootView must already
        // be set here.
        mainHandler = new Handler(Looper.getMainLooper(), new FpsOverlayHandler());
        locationTracker = new LocationTracker(activity, null);
        // CameraRunner holds this controller weakly, so queued camera work doesn't keep it alive.
        cameraRunner = new CameraRunner(this);
        // Each effect apply gets an EffectResultCallback attached, and the apply task calls
        // config.apply() directly on whatever thread runs the callable.
        cameraExecutors = new CameraExecutors(previewView, MakeupResources.getInstance(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectConfig> applyEffect(Class<?> type, ApplyEffectCtrl.EffectConfig config) {
                return FutureHelper.withCallback(super.applyEffect(type, config), new EffectResultCallback(type));
            }

            @Override
            public Callable<ApplyEffectCtrl.EffectConfig> createApplyTask(ApplyEffectCtrl.EffectConfig config) {
                return new Callable<ApplyEffectCtrl.EffectConfig>() {
                    @Override
                    public ApplyEffectCtrl.EffectConfig call() throws java.lang.Exception {
                        config.apply();
                        return config;
                    }
                };
            }
        };
        // The initial facing comes from the launching intent's extra, and is false when the extra
        // is absent.
        frontFacing = activity.getIntent().getBooleanExtra("CAMERA_FACING_BACK", false);
        previewView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        cameraExecutors.getLiveCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugMode());
        cameraExecutors.getLiveCtrl().setShowDebugInfo(TestConfigHelper.getInstance().isShowFaceRect());
        TestConfigHelper.CameraConfigValue cameraValue = TestConfigHelper.getInstance().getCameraConfig();
        cameraExecutors.getLiveCtrl().setTestConfig(cameraValue != null ? cameraValue.getValue() : null);
        cameraExecutors.getLiveCtrl().setSkinCareMode(true);
        CameraExecutors executors = cameraExecutors;
        executors.setConfig(executors.currentConfig().with(BeautyMode.SKIN_TONER).build());
        BeautyEffectRegistry.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, 0);
        BeautyEffectRegistry.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, 0);
        BeautyEffectRegistry.getInstance().commit();
    }

    /**
     * Called by the live controller with each skin-check result and the head yaw; all handling is
     * posted to the main thread, where the captures list and views are touched.
     */
    @Override
    public void onSkinCareCheck(SkinCare.SkinCareCheckResult result, float yaw) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // While landscape is locked, results are dropped and only the indicators are
                // cleared, so no countdown can start.
                if (!orientationLocked.get()) {
                    updateIndicators();
                    // By operator precedence, frontal and lighting quality of 0 fail only when the
                    // shot count is 0 or 3; area quality must be exactly 3 and naked-eye quality
                    // nonzero in every case. Example: with one shot, frontal 0, area 3, lighting 0
                    // and naked-eye 1 still pass here.
                    boolean poseOk = !(result.m_face_frontal_quality == 0 && !isOneCapture() && !isTwoCaptures()
                            || result.m_face_area_quality != 3
                            || result.m_lighting_quality == 0 && !isOneCapture() && !isTwoCaptures()
                            || result.m_naked_eye_quality == 0);
                    // The front shot needs a straight face, the side shots a turned head.
                    if (isNoCapture()) {
                        // Front shot: yaw must be strictly between -10 and 10, so 12 fails.
                        poseOk = poseOk && yaw < 10.0F && yaw > -10.0F;
                    } else if (isTwoCaptures()) {
                        // Third shot: with frontFacing true the yaw must be below -20, otherwise
                        // above 20; the second shot uses the opposite sign, so a yaw of 25 passes
                        // for the second shot when frontFacing is true.
                        poseOk = poseOk && (frontFacing ? yaw < -20.0F : yaw > 20.0F);
                    } else if (isOneCapture()) {
                        poseOk = poseOk && (frontFacing ? yaw > 20.0F : yaw < -20.0F);
                    }
                    // For the first shot later checks overwrite earlier ones, so a lighting
                    // warning beats a frontal warning, which beats the distance or circle warning;
                    // an empty warning means nothing to fix.
                    String warning = "";
                    String speech = "";
                    if (isNoCapture()) {
                        if (!result.m_is_face_detected) {
                            warning = getString(R.string.skin_care_keep_your_face_inside_the_circle);
                        } else if (result.m_face_area_quality == 1) {
                            warning = getString(R.string.skin_care_too_far_away);
                        } else if (result.m_face_area_quality == 2) {
                            warning = getString(R.string.skin_care_keep_your_face_inside_the_circle);
                        }
                        if (result.m_face_frontal_quality == 1) {
                            warning = getString(R.string.skin_care_frontal_face_warning);
                        }
                        if (result.m_lighting_quality == 1) {
                            warning = getString(R.string.skin_care_light_warning);
                        }
                    } else if (isTwoCaptures() || isOneCapture()) {
                        // For the side shots each warning also has a spoken line; the turn prompt
                        // appears only when the face is found and close enough but the pose still
                        // fails.
                        if (!result.m_is_face_detected) {
                            warning = getString(R.string.skin_care_keep_your_face_inside_the_circle);
                            speech = getString(R.string.acne_your_face_cannot_be_detected);
                        } else if (result.m_face_area_quality == 1) {
                            warning = getString(R.string.skin_care_too_far_away);
                            speech = getString(R.string.acne_please_come_closer);
                        } else if (!poseOk) {
                            if (isOneCapture()) {
                                warning = getString(R.string.turn_left_and_hold_still);
                                speech = getString(R.string.turn_left_and_hold_still);
                            } else if (isTwoCaptures()) {
                                warning = getString(R.string.turn_right_and_hold_still);
                                speech = getString(R.string.turn_right_and_hold_still);
                            }
                        }
                    }
                    // A failed pose cancels a running countdown at once, so a shot is only taken
                    // after a full countdown during which the pose held.
                    if (!poseOk && countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
                    // Starts a 3-tick countdown only when there is no warning, none is running,
                    // the screen is not stopped or on the result page, and fewer than three shots
                    // exist.
                    if (TextUtils.isEmpty(warning) && countdownTimer == null && !stopped
                            && !inDetail && captures.size() < 3 && poseOk) {
                        countdownTimer = new ShotAndCountdownTimer();
                        countdownTimer.start(3);
                    }
                    // speak ignores empty text, so checks that set no spoken line stay silent.
                    speak(speech);
                    faceCenterWarning.setText(warning);
                } else {
                    hideTipIndicators();
                }
            }

            private String getString(int resId) {
                return Globals.getAppContext().getString(resId);
            }

            // Indicators show only while no countdown is ticking and the shot count is not 1 or 2;
            // otherwise they are hidden.
            private void updateIndicators() {
                if (!isTwoCaptures() && !isOneCapture() && !isReady()) {
                    setIndicatorsVisible(true);
                    // Lighting 0 marks the input unusable, 2 maps to ok, 3 to good and any other
                    // value to not good; frontal 2 maps to good and other nonzero values to not
                    // good; area 3 is good, anything else not good. Any unusable input blanks all
                    // three, e.g. lighting 2 with frontal 0 sets every indicator to state 0.
                    int lighting = result.m_lighting_quality;
                    boolean unusable;
                    int lightingState;
                    if (lighting != 0) {
                        unusable = false;
                        switch (lighting) {
                            case 2:
                                lightingState = 2;
                                break;
                            case 3:
                                lightingState = 3;
                                break;
                            default:
                                lightingState = 1;
                                break;
                        }
                    } else {
                        unusable = true;
                        lightingState = 0;
                    }
                    int frontal = result.m_face_frontal_quality;
                    int frontalState;
                    if (frontal != 0) {
                        frontalState = frontal != 2 ? 1 : 3;
                    } else {
                        unusable = true;
                        frontalState = 0;
                    }
                    int areaState = result.m_face_area_quality == 3 ? 3 : 1;
                    detectLightingIndicator.setState(unusable ? 0 : lightingState);
                    detectFaceIndicator.setState(unusable ? 0 : frontalState);
                    detectFaceInCircleIndicator.setState(unusable ? 0 : areaState);
                    return;
                }
                setIndicatorsVisible(false);
            }
        });
    }

    /**
     * Capture-count tests that decide which shot comes next: none taken means the front shot, one
     * taken the second shot, two taken the third.
     */
    private boolean isNoCapture() {
        return captures.isEmpty();
    }

    private boolean isOneCapture() {
        return captures.size() == 1;
    }

    private boolean isTwoCaptures() {
        return captures.size() == 2;
    }

    /**
     * The TTS instance is created in onCreate with this object as its listener.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setPitch(1.0F);
            tts.setSpeechRate(1.0F);
            int result = tts.setLanguage(LocaleHelper.getLocale());
            // Speech still runs, just not in the app locale.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    private <V extends View> V findView(int resId) {
        return rootView.findViewById(resId);
    }

    /**
     * Back from the result page returns to the camera and restarts the timer; back from the camera
     * closes the screen through the listener.
     */
    private void handleBack() {
        if (inDetail) {
            stopTimer();
            leaveDetailPage();
            YMKAcneCamEvent.of("show").send();
            YMKAcneDiagnosticEvent.of("back").send();
        } else if (analysisListener != null) {
            YMKAcneCamEvent.of("back").send();
            analysisListener.onClose();
            YMKAcneCamEvent.setActive(false);
        }
    }

    /**
     * Must run before onResume: it creates the coordinator, binds views, registers the screen
     * receiver that onDestroy unregisters, and builds the orientation listener that onResume
     * enables.
     */
    public void onCreate() {
        Log.debug("AcneCameraCtrl", "Create");
        display = activity.getWindowManager().getDefaultDisplay();
        previewRotation = display.getRotation() / 90;
        // Created before bindViews, because the focus controller built there takes this
        // coordinator.
        coordinator = new PreviewCoordinator(activity);
        tts = new TextToSpeech(activity, this);
        SkinCareDaily.load(SkinCareDaily.Period.TITLE_1W, true);
        AcneDaily.load(SkinCareDaily.Period.TITLE_1W, true);
        bindViews();
        setupCameraListeners();
        registerScreenReceiver();
        brandCenter = new SkinCareBrandCenter();
        brandCenter.observe().subscribe(Functions.emptyConsumer(), RxSchedulers.LOG_ERROR);
        brandCenterCount++;
        brandCenterKey = "SkinCareBrandCenter" + brandCenterCount;
        SkinCareBrandCenter.register(brandCenterKey, brandCenter);
        initQuickLaunch();
        CameraFeatureChecker.init(activity);
        Log.debug("AcneCameraCtrl", "setIntentFromCamera to false");
        StatusManager.getInstance().setIntentFromCamera(false);
        StatusManager.getInstance().setFromLiveCamera(false);
        StatusManager.getInstance().setApplyItems(Collections.emptyList());
        // cameraFocus exists only after bindViews, so this must come after it.
        cameraExecutors.getLiveCtrl().setFocusController(cameraFocus);
        setupPermissionFlow();
        // The swipe view's listener set in bindViews reads this detector at touch time, so
        // creating it last is enough.
        gestureDetector = new GestureDetector(activity, flingListener);
    }

    /**
     * On the first run the tutorial dialog shows with makeup processing off; dismissing it turns
     * processing on and records the tutorial as seen, which also lets speech start.
     */
    private void setupPermissionFlow() {
        if (!PreferenceHelper.hasShownAcneTutorial()) {
            setMakeupEnabled(false);
            AcneCamTutorialDialog dialog = new AcneCamTutorialDialog(activity);
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setMakeupEnabled(true);
                    PreferenceHelper.setAcneTutorialShown(true);
                }
            });
        } else {
            setMakeupEnabled(true);
        }
    }

    /**
     * Outside the result page this resets the countdown, prompts the user, and opens the camera
     * now if the surface exists, or hides the preview and leaves opening to surfaceCreated. On the
     * result page it rebuilds the page without touching the camera.
     */
    public void onResume() {
        Log.debug("AcneCameraCtrl", "Resume");
        stopped = false;
        LiveMakeupCtrl.setPaused(false);
        resumed.set(true);
        if (!inDetail) {
            clearCountdownAndIndicators();
            speak(DimensionUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            faceCenterWarning.setText(DimensionUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            // With a single camera there is nothing to switch to; INVISIBLE keeps the button's
            // layout space.
            if (Camera.getNumberOfCameras() == 1) {
                cameraFacingButton.setVisibility(View.INVISIBLE);
            }

            screenOn.set(true);
            if (surfaceReady.get()) {
                cameraRunner.open();
            } else {
                setPreviewAlpha(false);
                previewView.setVisibility(View.INVISIBLE);
                previewView.setVisibility(View.VISIBLE);
            }

            speak(DimensionUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            faceCenterWarning.setText(DimensionUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            orientationListener.enable();
            // The timer is created on the first resume and restarted on later ones; it measures
            // time on the camera screen for sessionDuration.
            if (elapsedTimer == null) {
                elapsedTimer = new ElapsedTimer();
            } else {
                elapsedTimer.start();
            }
            YMKAcneCamEvent.of("show").send();
        } else {
            resumedFromDetail = true;
            enterDetailPage();
            YMKAcneDiagnosticEvent.of("show").duration(sessionDuration).send();
            trackProductShow();
        }

        cameraExecutors.getLiveCtrl().resume();
        if (quickLaunch) {
            locationTracker.setEnabled(true);
        }
    }

    /**
     * Detaches the skin-check listener before closing the camera so no late result starts a
     * countdown, then cancels any countdown and clears per-session product tracking; stopped
     * blocks new countdowns until the next resume.
     */
    public void onPause() {
        Log.debug("AcneCameraCtrl", "Pause");
        locationTracker.setEnabled(false);
        orientationListener.disable();
        mainHandler.removeCallbacks(benchmarkRunnable);
        cameraExecutors.getLiveCtrl().setCheckListener(null);
        cameraRunner.close();
        screenOn.set(false);
        resumed.set(false);
        surfaceReady.set(false);
        setPreviewAlpha(false);
        cameraExecutors.getLiveCtrl().reset();
        cameraExecutors.getLiveCtrl().pause();
        previewDisposable.dispose();
        if (elapsedTimer != null) {
            elapsedTimer.stop();
        }

        stopped = true;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        productShown.clear();
        productRoutineShown.clear();
    }

    /**
     * Releases what onCreate set up; unregistering the receiver requires that onCreate ran, and
     * the detection executor takes no tasks after shutdown.
     */
    public void onDestroy() {
        Log.debug("AcneCameraCtrl", "Destroy");
        executor.shutdown();
        AccountManager.removeCallback(accountListener);
        activity.unregisterReceiver(screenReceiver);
        coordinator.release();
        cameraExecutors.getLiveCtrl().release();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        tipDescription.removeOnLayoutChangeListener(tipLayoutListener);
        fpsSampleDisposable.dispose();
    }

    /**
     * Always consumes back: compare mode closes first, otherwise handleBack decides.
     */
    public boolean onBackPressed() {
        if (compareMode) {
            hideCompare();
        } else {
            handleBack();
        }

        return true;
    }

    public void handleNewIntent(Intent intent) {
        if (inDetail) {
            leaveDetailPage();
        }
    }

    /**
     * Opens the camera only when the screen is on, the controller is resumed and no result page is
     * showing, since the result page keeps the camera closed.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.debug("AcneCameraCtrl", "surfaceCreated");
        if (screenOn.get() && resumed.get() && !inDetail) {
            surfaceReady.set(true);
            cameraRunner.open();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.debug("AcneCameraCtrl", "surfaceChanged");
    }

    /**
     * The camera closes on the runner's thread, while the preview is hidden right away.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.debug("AcneCameraCtrl", "surfaceDestroyed");
        surfaceReady.set(false);
        cameraRunner.close();
        setPreviewAlpha(false);
    }

    /**
     * Hides by alpha, which leaves the view's visibility unchanged.
     */
    private void setPreviewAlpha(boolean visible) {
        previewView.setAlpha(visible ? 1.0F : 0.0F);
    }

    /**
     * Looks up views and builds the helpers that need them; runs after the coordinator exists.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        focusArea = (FocusAreaView) findView(R.id.focusAreaView);
        cameraFacingButton = findView(R.id.cameraFacingButton);
        cameraBackButton = findView(R.id.cameraBackButton);
        compareButton = findView(R.id.compareButton);
        cameraFocus = new FocusController(coordinator, focusArea);
        faceCenterWarning = (TextView) findView(R.id.faceCenterWaringText);
        detectLightingIndicator = new DetectIndicator(R.id.detectLightingPanel, R.id.detectLighting);
        detectFaceIndicator = new DetectIndicator(R.id.detectFacePanel, R.id.detectFace);
        detectFaceInCircleIndicator = new DetectIndicator(R.id.detectFaceInCirclePanel, R.id.detectFaceInCircle);
        detailImage = (ImageView) findView(R.id.detail_image);
        compareView = (AcneCompareView) findView(R.id.compareView);
        swipeView = findView(R.id.swipeView);
        swipeView.setOnTouchListener((view, event) -> onSwipeTouch(view, event));
        if (TestConfigHelper.getInstance().isDebugMode()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }

        analyzingView = findView(R.id.analyzingView);
        loadingView = findView(R.id.loadingView);
        loadingCircle = (LoadingCircleView) findView(R.id.loadingCircle);
        backgroundPhoto = (ImageView) findView(R.id.backgroundPhoto);
        barrierView = (BarrierView) findView(R.id.barrier_view);
        barrierView.setOnBarrierTouchListener((view, event, touched) -> onBarrierTouch(view, event, touched));
        faceCenterRegion = findView(R.id.faceCenterRegion);
        takePhotoAutoText = findView(R.id.takePhotoAutoText);
        scorePanel = findView(R.id.scorePanel);
        gradeText = (TextView) findView(R.id.gradeTextSample);
        setGradeTextContent(gradeText);
        // One-shot: after the sample's first layout its text size is copied to every score row,
        // then the listener removes itself.
        gradeText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                gradeText.removeOnLayoutChangeListener(this);
                float textSize = gradeText.getTextSize();
                for (AcneDaily.ScoreRow row : scoreRows) {
                    row.setTextSize(textSize);
                }
            }
        });

        // Rows follow skinCareIds order; the GEA row also opens the grade bubble when tapped.
        for (int index = 0; index < scoreRows.length; index++) {
            scoreRows[index] = new AcneDaily.ScoreRow(findView(skinCareIds[index]), index == 0);
        }

        scoreRows[AcneDaily.Score.GEA.ordinal()].getView().setOnClickListener(clickFactory.wrap(gradeTipClick));
        bindTipViews();
        switchPrevious = findView(R.id.switchPrevious);
        switchNext = findView(R.id.switchNext);
        switchPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousReview();
            }
        });
        switchNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextReview();
            }
        });
        saveToDiary = findView(R.id.saveTodiary);
        saveToDiary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (savedToDiary) {
                    IntentHelper.openSkinCareResult(activity, false, SkinCareDaily.Score.ALL, frontFacing, brandCenterKey, true);
                } else {
                    YMKAcneDiagnosticEvent.of("save_to_diary").send();
                    saveRecord(false);
                }
            }
        });
        turnLeftArrow = findView(R.id.turnLeftArrow);
        turnRightArrow = findView(R.id.turnRightArrow);
        turnLeftAnimation = (ImageView) findView(R.id.turnLeftAnimation);
        turnRightAnimation = (ImageView) findView(R.id.turnRightAnimation);
        countdownText = (TextView) findView(R.id.countdownTextView);
        takePhotoText = (TextView) findView(R.id.takePhotoText);
        compareDisclaimer = findView(R.id.compareDisclaimerText);
    }

    /**
     * Passes every touch on the swipe view to the fling detector and consumes it.
     */
    private boolean onSwipeTouch(View view, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    // Fills the sample with the longest score label so every score row gets the same text size.
    public static void setGradeTextContent(TextView view) {
        String gea = AppContext.get().getString(R.string.gea_grade);
        String pimple = AppContext.get().getString(R.string.pimples_found);
        String blackhead = AppContext.get().getString(R.string.blackheads_found);
        String pigmentedMark = AppContext.get().getString(R.string.pigmented_marks_found);
        String maxText = gea;
        if (maxText.length() < pimple.length()) {
            maxText = pimple;
        }

        if (maxText.length() < blackhead.length()) {
            maxText = blackhead;
        }

        // Ties keep the earlier label, e.g. equal pimple and blackhead lengths leave the pimple
        // label.
        view.setText(maxText.length() < pigmentedMark.length() ? pigmentedMark : maxText);
    }

    /**
     * Steps back one shot; at index 0 the index drops to -1, is set back to 0 and nothing redraws,
     * so only the switch buttons refresh.
     */
    private void previousReview() {
        reviewIndex--;
        if (reviewIndex >= 0) {
            updateScoreRows();
            showReview();
        } else {
            reviewIndex = 0;
        }

        updateSwitchButtons();
    }

    /**
     * Steps forward; past the end, e.g. index 3 of 3 shots, the index goes back to 2 without
     * redrawing.
     */
    private void nextReview() {
        reviewIndex++;
        if (reviewIndex < reviewCaptures.size()) {
            updateScoreRows();
            showReview();
        } else {
            reviewIndex = reviewCaptures.size() - 1;
        }

        updateSwitchButtons();
    }

    /**
     * Shows the marked result image and gives the compare view the original and result of the same
     * shot.
     */
    private void showReview() {
        detailImage.setImageBitmap(reviewCaptures.get(reviewIndex).getResultImage());
        compareView.setBeforeImage(reviewCaptures.get(reviewIndex).getOriginalImage());
        compareView.setAfterImage(reviewCaptures.get(reviewIndex).getResultImage());
    }

    private void bindTipViews() {
        gradeTip = findView(R.id.gradeTip);
        gradeTip.setOnClickListener(clickFactory.wrap(gradeTipClick));
        tipPanel = findView(R.id.acneTipPanel);
        tipPanel.setOnTouchListener(tipTouch);
        // A single tap toggles the tip; an upward fling expands it only when products exist, and a
        // downward fling collapses it.
        tipGestureDetector = new GestureDetector(tipPanel.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tipExpanded) {
                    collapseTip();
                } else {
                    expandTip();
                }

                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!tipExpanded && velocityY < 0.0F && !CollectionUtils.isEmpty(products)) {
                    expandTip();
                } else if (tipExpanded && velocityY > 0.0F) {
                    collapseTip();
                }

                return true;
            }
        });
        tipShortDescription = tipPanel.findViewById(R.id.tipShortDescription);
        tipDescription = tipPanel.findViewById(R.id.tipDescription);
        tipDescription.addOnLayoutChangeListener(tipLayoutListener);
        tipBackground = findView(R.id.tipBackground);
        tipBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseTip();
            }
        });
        productTitle = findView(R.id.productTitle);
        productTitle.setOnTouchListener(consumeTouch);
        productPanel = findView(R.id.productPanel);
        productPanel.setOnTouchListener(consumeTouch);
        productRecyclerView = (RecyclerView) findView(R.id.productGridView);
        brandIcon = (ImageView) productPanel.findViewById(R.id.brandIcon);
        backMenu = productPanel.findViewById(R.id.backMenu);
        backMenu.setOnClickListener(clickFactory.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBackMenuPanel();
            }
        }));
        bottomLeftContainer = productPanel.findViewById(R.id.bottomLeftContainer);
        bottomLeftContainer.findViewById(R.id.brandBorder).setBackgroundResource(R.drawable.unit_skincare_acne_border);
        bottomLeftContainer.findViewById(R.id.brandIndicator).setVisibility(View.GONE);
    }

    /**
     * Registers this controller for surface callbacks, wires the camera buttons and builds the
     * orientation listener that onResume enables.
     */
    private void setupCameraListeners() {
        YMKAcneCamEvent.setActive(true);
        previewView.setKeepScreenOn(true);
        previewView.getHolder().addCallback(this);
        cameraFacingButton.setOnClickListener(clickFactory.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching disables the buttons until the new camera starts. During the side
                // shots the arrow is drawn for the facing after the switch: with one shot and
                // frontFacing true, isOneCapture() != frontFacing is false, the same as
                // setTurnArrows(frontFacing) once frontFacing flips to false.
                if (LiveMakeupCtrl.canTakeAction(false, true)) {
                    setCameraButtonsEnabled(false);
                    cameraRunner.switchFacing();
                    if (isOneCapture() || isTwoCaptures()) {
                        setTurnArrows(isOneCapture() != frontFacing);
                    }

                    YMKAcneCamEvent.of("change_camera").send();
                }
            }
        }));
        cameraBackButton.setOnClickListener(clickFactory.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LiveMakeupCtrl.canTakeAction(false, true)) {
                    handleBack();
                }
            }
        }));
        orientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Ignored until a camera is open, for an unknown orientation (-1) and while a shot
                // is in progress.
                if (camera != null && orientation != -1 && !cameraPaused.get()) {
                    // Rounds to the nearest quarter turn: 100 degrees gives 145 / 90 = 1, and 320
                    // gives 365 % 360 = 5, then 0; quadrants 1 and 3 are landscape.
                    int newRotation = (orientation + 45) % 360 / 90;
                    if (newRotation == previewRotation) {
                        return;
                    }
                    previewRotation = newRotation;
                    boolean landscape = previewRotation == 1 || previewRotation == 3;
                    // Only a switch between portrait and landscape changes the lock, and only
                    // entering landscape gives a warning.
                    if (landscape != orientationLocked.get()) {
                        orientationLocked.set(landscape);
                        if (landscape) {
                            speak(DimensionUtils.getString(R.string.skin_care_landscape_warning));
                            faceCenterWarning.setText(DimensionUtils.getString(R.string.skin_care_landscape_warning));
                        }
                    }
                }
            }
        };
    }

    /**
     * Needs all three captures: a background task saves the front, right and left shots from
     * capture indexes 0, 1 and 2, stops at the first failure, and otherwise writes the record. The
     * busy session closes on either outcome, and only success marks the diary saved and opens the
     * result screen.
     */
    private void saveRecord(boolean jump) {
        Date date = new Date();
        String baseName = AcneDaily.getBaseName(date);
        String frontOriginalFile = AcneDaily.getFrontOriginalPath(baseName);
        String frontThumbnailFile = AcneDaily.getFrontThumbnailPath(baseName);
        String frontResultFile = AcneDaily.getFrontResultPath(baseName);
        String leftOriginalFile = AcneDaily.getLeftOriginalPath(baseName);
        String leftThumbnailFile = AcneDaily.getLeftThumbnailPath(baseName);
        String leftResultFile = AcneDaily.getLeftResultPath(baseName);
        String rightOriginalFile = AcneDaily.getRightOriginalPath(baseName);
        String rightThumbnailFile = AcneDaily.getRightThumbnailPath(baseName);
        String rightResultFile = AcneDaily.getRightResultPath(baseName);
        BusySession busy = host.createSession(500L, 0);
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void aVoid) throws PromisedTask.TaskError {
                if (saveCapture(captures.get(0), frontOriginalFile, frontThumbnailFile, frontResultFile)
                        && saveCapture(captures.get(1), rightOriginalFile, rightThumbnailFile, rightResultFile)
                        && saveCapture(captures.get(2), leftOriginalFile, leftThumbnailFile, leftResultFile)) {
                    writeRecord();
                    return true;
                }
                return false;
            }

            // Writes the original and then the result image, creating parent folders as needed,
            // and then a thumbnail cut using the first face data; a thumbnail failure deletes only
            // the original file and returns false. The thumbnail bitmap is recycled in every case.
            private boolean saveCapture(SkinAnalysis.CaptureResult capture, String originalFile, String thumbnailFile, String resultFile) {
                File original = new File(originalFile);
                if (!original.getParentFile().exists() && !original.getParentFile().mkdirs()) {
                    return false;
                }
                Bitmaps.Writer.DEFAULT.write(capture.getOriginalImage(), original);
                File result = new File(resultFile);
                if (!result.getParentFile().exists() && !result.getParentFile().mkdirs()) {
                    return false;
                }
                Bitmaps.Writer.DEFAULT.write(capture.getResultImage(), result);
                Bitmap thumbnail = null;
                try {
                    thumbnail = AcneDaily.createThumbnail(capture.getOriginalImage(), (FaceAlignData) capture.getFaceData().get(0));
                    File thumbnailFileIO = new File(thumbnailFile);
                    Bitmaps.Writer.DEFAULT.write(thumbnail, thumbnailFileIO);
                } catch (java.lang.Exception e) {
                    original.delete();
                    Log.e("AcneCameraCtrl", "createThumbnail exception", e);
                    return false;
                } finally {
                    if (thumbnail != null) {
                        thumbnail.recycle();
                    }
                }
                return true;
            }

            // The record holds per-side pimple, blackhead and pigmented mark counts, with index 0
            // front, 1 right and 2 left, and a grade averaged and rounded over all shots, e.g.
            // grades 2, 2 and 3 give 7 / 3 = 2.33, stored as 2.
            private void writeRecord() {
                AcneDaily.AcneRecord record = new AcneDaily.AcneRecord();
                record.time = record.date = date;
                record.deviceInfo = new AcneDaily.DeviceInfo();
                // Device fields are lower-cased in Locale.US and trimmed, so they don't depend on
                // the user's locale.
                record.deviceInfo.manufacture = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
                record.deviceInfo.model = Build.MODEL.toLowerCase(Locale.US).trim();
                record.doctor = doctorAnswer;
                record.tight = tightAnswer;
                int totalGea = 0;

                for (int i = 0; i < captures.size(); i++) {
                    SkinAnalysis.Summary summary = captures.get(i).getSummary();
                    totalGea += summary.getGeaGrade();
                    switch (i) {
                        case 0:
                            record.frontFacePimple = summary.getPimpleCount();
                            record.frontFaceBlackhead = summary.getBlackheadCount();
                            record.frontFacePigmentedMark = summary.getPigmentedMarkCount();
                            break;
                        case 1:
                            record.rightFacePimple = summary.getPimpleCount();
                            record.rightFaceBlackhead = summary.getBlackheadCount();
                            record.rightFacePigmentedMark = summary.getPigmentedMarkCount();
                            break;
                        case 2:
                            record.leftFacePimple = summary.getPimpleCount();
                            record.leftFaceBlackhead = summary.getBlackheadCount();
                            record.leftFacePigmentedMark = summary.getPigmentedMarkCount();
                            break;
                        default:
                            break;
                    }
                }

                record.geaGrade = Math.round((float) totalGea / captures.size());
                record.leftFaceOriImg = leftOriginalFile;
                record.leftFaceThumbnail = leftThumbnailFile;
                record.leftFaceResultImg = leftResultFile;
                record.frontFaceOriImg = frontOriginalFile;
                record.frontFaceThumbnail = frontThumbnailFile;
                record.frontFaceResultImg = frontResultFile;
                record.rightFaceOriImg = rightOriginalFile;
                record.rightFaceThumbnail = rightThumbnailFile;
                record.rightFaceResultImg = rightResultFile;
                AcneDaily.addRecord(record);
                new AcneScoreEvent(record.geaGrade, record.leftFacePimple, record.leftFaceBlackhead, record.leftFacePigmentedMark,
                        record.frontFacePimple, record.frontFaceBlackhead, record.frontFacePigmentedMark,
                        record.rightFacePimple, record.rightFaceBlackhead, record.rightFacePigmentedMark).send();
            }
        }.execute(null).then(new PromisedTask.Callback<Boolean>() {
            @Override
            protected void onDone(Boolean result) {
                closeBusy();
                if (!Boolean.TRUE.equals(result)) {
                    return;
                }
                savedToDiary = true;
                IntentHelper.openSkinCareResult(activity, jump, SkinCareDaily.Score.ALL, frontFacing, brandCenterKey, true);
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                closeBusy();
            }

            private void closeBusy() {
                busy.close();
            }
        });
    }

    /**
     * Registered here and unregistered in onDestroy.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.CAMERA_BUTTON");
        activity.registerReceiver(screenReceiver, filter);
    }

    /**
     * Re-reads the quick-launch preference; onResume turns on location tracking only when it is
     * set.
     */
    private void initQuickLaunch() {
        quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        checkQuickLaunch();
    }

    /**
     * While no benchmark is stored and camera permission exists, a cloud result, if any, is turned
     * into front and back levels, saved, and the benchmark marked done; with no cloud result
     * nothing is stored and the method returns. In every other case only the low-end flag is
     * refreshed.
     */
    private void checkQuickLaunch() {
        if (!QuickLaunchPreferenceHelper.Benchmark.isBenchmarkDone() && PermissionFlow.hasPermission(activity, "android.permission.CAMERA")) {
            CloudBenchmark.BenchmarkResult result = CloudBenchmark.getResult();
            if (result != null) {
                QuickLaunchPreferenceHelper.Benchmark.setSource(result.source);
                CloudBenchmark.ModelPerformance perf = result.model;
                DeviceSize deviceSize = new DeviceSize(perf.res_width, perf.res_height);
                float deviceRes = deviceSize.getWidth() * deviceSize.getHeight();
                LiveMakeupBenchmark.BenchmarkResult front = CameraFeatureChecker.estimateBenchmark(1, perf.fps, deviceRes);
                LiveMakeupBenchmark.BenchmarkResult back = CameraFeatureChecker.estimateBenchmark(0, perf.fps, deviceRes);
                startGpuBenchmark(new GpuBenchmarkActivity.BenchmarkResult.Builder().setSize(deviceSize).setCpuFps(perf.cpu_fps).setGpuFps(perf.fps)
                        .setFrontLevel(CameraFeatureChecker.getLevel(front)).setBackLevel(CameraFeatureChecker.getLevel(back)).build());
                QuickLaunchPreferenceHelper.Benchmark.setDeviceSize(deviceSize);
                QuickLaunchPreferenceHelper.Benchmark.setBenchmarkDone();
            }
            return;
        }
        CameraCapabilities.updateLowEnd();
    }

    /**
     * Runs on the capture executor; returns a future failed with IllegalStateException when no
     * camera is open or LiveMakeupCtrl refuses the action, otherwise disables the buttons on the
     * main thread and starts the capture.
     */
    private ListenableFuture<Void> captureWhenReady() {
        if (camera != null && LiveMakeupCtrl.canTakeAction(false, true)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setCameraButtonsEnabled(false);
                }
            });
            return startCaptureFlow();
        }
        return Futures.immediateFailedFuture(new IllegalStateException("Camera is not ready"));
    }

    /**
     * When disabling, the pressed state is cleared first.
     */
    private void setCameraButtonsEnabled(boolean enable) {
        ViewUtils buttons = ViewUtils.of(new View[]{cameraBackButton, cameraFacingButton});
        if (!enable) {
            buttons.setPressed(false);
        }

        buttons.setEnabled(enable);
    }

    /**
     * Restarts the camera on the calling thread: the preview hides and the buttons disable on the
     * UI thread, the old camera is released and the live controller reset, then startCamera opens
     * a new one.
     */
    private void reopenCamera() {
        Log.debug("AcneCameraCtrl", "reopenCamera");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewAlpha(false);
                setCameraButtonsEnabled(false);
            }
        });
        stopCamera();
        if (cameraExecutors.getLiveCtrl() != null) {
            cameraExecutors.getLiveCtrl().reset();
        }

        startCamera();
    }

    /**
     * Runs on the camera executor; after the old camera is released, a task posted through Globals
     * flips the facing and reopens the camera.
     */
    private void changeCameraFacing() {
        Log.debug("AcneCameraCtrl", "changeCameraFacing");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewAlpha(false);
            }
        });
        stopCamera();
        if (cameraExecutors.getLiveCtrl() != null) {
            cameraExecutors.getLiveCtrl().reset();
        }

        Globals.post(new Runnable() {
            @Override
            public void run() {
                frontFacing = !frontFacing;
                cameraRunner.open();
            }
        });
    }

    /**
     * Shown when the device is marked low end or the caller forces it, unless the user ticked the
     * do-not-ask box before; getAndSet makes a second request return without showing a dialog.
     */
    private synchronized void showLiveMakeupWarning(boolean forceShow) {
        boolean hasShown = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
        if ((CameraCapabilities.getLowEnd() || forceShow) && !hasShown) {
            if (hintDialogShowing.getAndSet(true)) {
                return;
            }
            new AlertDialog.AlertDialogBuilder(activity).setCheckboxStyle()
                    .setMessage(R.string.camera_live_makeup_warning_message)
                    .setCheckboxText(R.string.Message_Dialog_Do_not_ask_me_agian)
                    .setCheckedPositiveButton(R.string.dialog_Ok, new AlertDialog.OnCheckedClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isCheckboxChecked) {
                            if (isCheckboxChecked) {
                                PreferenceHelper.setBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                            }
                        }
                    }).show();
        }
    }

    /**
     * Stores the benchmark numbers and levels, then recomputes the low-end flag from them.
     */
    private static void startGpuBenchmark(GpuBenchmarkActivity.BenchmarkResult result) {
        QuickLaunchPreferenceHelper.Benchmark.setResult(result.size, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.Benchmark.setFrontLevel(result.frontLevel);
        QuickLaunchPreferenceHelper.Benchmark.setBackLevel(result.backLevel);
        CameraCapabilities.updateLowEnd();
    }

    /**
     * Sends message 1 to the overlay handler, which prints it only in debug mode; stopCamera sends
     * -1.
     */
    private void onFpsUpdated(float fps) {
        mainHandler.obtainMessage(1, fps).sendToTarget();
    }

    /**
     * Synchronized with stopCamera. Opens a camera only when none is open and the surface, screen
     * and resume flags all hold; when a camera is already open it just re-enables the buttons.
     * Steps run in order: open, pick and set the preview size, read the real facing, set
     * orientation and focus, install the frame callback, attach to the live controller, finish
     * preview setup on the main thread, then run the pending start task.
     */
    private synchronized void startCamera() {
        boolean canStart = surfaceReady.get() && screenOn.get() && resumed.get();
        if (camera == null && canStart) {
            Log.debug("AcneCameraCtrl", "startCamera");
            try {
                // The facing argument is 0 when frontFacing is true and 1 otherwise.
                cameraId = CameraFeatureChecker.findCameraId(frontFacing ? 0 : 1);
                try {
                    camera = Camera.open(cameraId);
                } catch (java.lang.Exception e) {
                    if (camera != null) {
                        try {
                            camera.release();
                        } catch (java.lang.Exception ignored) {
                        }
                    }
                    camera = null;
                    if (!PackageUtils.isInstalled(Globals.getAppContext(), "com.huawei.pmplus")
                            && !PackageUtils.isInstalled(Globals.getAppContext(), "com.lbe.security.miui")
                            && !Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                            && !Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(R.string.camera_permission_warning_message);
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(R.string.camera_permission_warning_message);
                            }
                        });
                    }
                    handleBack();
                    return;
                }

                cameraPaused.set(false);
                mainHandler.post(() -> {
                    if (resumed.get()) {
                        orientationListener.enable();
                    }
                });
                onPreviewReady(selectPreviewSize());
                // frontFacing is reset from the camera actually opened: it is true when that
                // camera's facing value is 0.
                frontFacing = CameraFeatureChecker.getFacing(cameraId) == 0;
                Log.debug("FacingBack", String.valueOf(frontFacing));
                Camera.Parameters params = camera.getParameters();
                updateDisplayOrientation();
                // Only with the demo continuous-focus option does this replace the focus mode set
                // in selectPreviewSize; with frontFacing true, live makeup also pauses while focus
                // moves.
                if (LiveDemoConfigHelper.getInstance().isContinuousFocus()) {
                    if (CameraFeatureChecker.supportsContinuousPicture(params)) {
                        params.setFocusMode("continuous-picture");
                        if (frontFacing) {
                            camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                                @Override
                                public void onAutoFocusMoving(boolean start, Camera camera) {
                                    Log.debug("onAutoFocusMoving", String.valueOf(start));
                                    if (start) {
                                        LiveMakeupCtrl.setPaused(true);
                                    } else {
                                        LiveMakeupCtrl.setPaused(false);
                                    }
                                }
                            });
                        }
                    } else if (CameraFeatureChecker.supportsAutoFocus(params)) {
                        params.setFocusMode("auto");
                    }
                }

                camera.setParameters(params);
                // The frame callback crops against the size chosen in selectPreviewSize, captured
                // here as constants.
                final int previewWidth = benchmarkResult.previewSize.width;
                final int previewHeight = benchmarkResult.previewSize.height;
                // Runs for each preview frame. The first frame installs the frame-rate listener
                // and schedules benchmarkRunnable one second later; later frames queue frameDone
                // on the GL thread so previewSubject fires after a frame is drawn. Each frame is
                // cropped, size changes go to the live controller, and the frame is processed.
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    private boolean first = true;
                    private final DebugTrace debugCrop = DebugTrace.create(TestConfigHelper.getInstance().isDebugMode(), "cropNV21");
                    // The output size last sent to the live controller; a change in the cropped
                    // size resends the camera and filter sizes.
                    private int outWidth = previewWidth;
                    private int outHeight = previewHeight;
                    private final Runnable frameDone = new Runnable() {
                        @Override
                        public void run() {
                            previewSubject.onNext(this);
                        }
                    };

                    @Override
                    public void onPreviewFrame(byte[] sourceData, Camera camera) {
                        if (sourceData == null) {
                            return;
                        }
                        try {
                            if (first) {
                                previewView.setRenderFrameRateListener(frameRateListener);
                                mainHandler.postDelayed(benchmarkRunnable, 1000L);
                            } else {
                                cameraExecutors.getCameraView().getGPUImage().runOnDraw(frameDone);
                            }

                            int width = previewView.getGPUImage().getRenderer().getFrameWidth();
                            int height = previewView.getGPUImage().getRenderer().getFrameHeight();
                            LiveMakeupCtrl.CameraFrame frame;
                            try {
                                frame = buildFrame(sourceData, previewWidth, previewHeight, width, height);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                // A crop that doesn't fit the buffer drops this frame after
                                // logging every size involved.
                                Camera.Size size = camera.getParameters().getPreviewSize();
                                Log.warn("AcneCameraCtrl", String.format(Locale.US,
                                        "data.length=%d, previewW=%d, previewH=%d, frameW=%d, frameH=%d, cameraW=%d, cameraH=%d",
                                        sourceData.length, previewWidth, previewHeight, width, height, size.width, size.height), e);
                                return;
                            }

                            if (frame.width != outWidth || frame.height != outHeight) {
                                outWidth = frame.width;
                                outHeight = frame.height;
                                if (AcneCameraCtrl.this.camera != null) {
                                    cameraExecutors.getLiveCtrl().setCameraSize(AcneCameraCtrl.this.camera.new Size(outWidth, outHeight));
                                }
                                cameraExecutors.getLiveCtrl().getLiveFilter().setFrameSize(outWidth, outHeight);
                            }

                            cameraExecutors.getLiveCtrl().processFrame(frame);
                        } finally {
                            first = false;
                        }
                    }

                    // Crops the NV21 frame to the output aspect ratio, keeping the cropped side a multiple of 16.
                    private LiveMakeupCtrl.CameraFrame buildFrame(byte[] source, int previewWidth, int previewHeight, int width, int height) {
                        LiveMakeupCtrl.CameraFrame result = new LiveMakeupCtrl.CameraFrame();
                        result.data = source;
                        result.width = previewWidth;
                        result.height = previewHeight;
                        result.isFirstFrame = first;

                        // If camera info can't be read, the frame is returned uncropped.
                        Camera.CameraInfo cameraInfo;
                        try {
                            cameraInfo = CameraFeatureChecker.getCameraInfo(cameraId);
                        } catch (java.lang.Exception e) {
                            Log.e("AcneCameraCtrl", "onApplyOnPreview", e);
                            return result;
                        }

                        int rotateDegrees;
                        switch (display.getRotation()) {
                            case 0:
                                rotateDegrees = 0;
                                break;
                            case 1:
                                rotateDegrees = 90;
                                break;
                            case 2:
                                rotateDegrees = 180;
                                break;
                            case 3:
                                rotateDegrees = 270;
                                break;
                            default:
                                rotateDegrees = 0;
                                break;
                        }

                        // Frame rotation from sensor orientation and display rotation: with
                        // frontFacing false, sensor 90 and display rotation 0 give (360 - 90) %
                        // 360 = 270; with frontFacing true, sensor 270 and display 90 give (270 -
                        // 90 + 360) % 360 = 180.
                        int degrees;
                        if (!frontFacing) {
                            degrees = (360 - (cameraInfo.orientation + rotateDegrees) % 360) % 360;
                        } else {
                            degrees = (cameraInfo.orientation - rotateDegrees + 360) % 360;
                        }

                        Rotation frameRotation;
                        switch (degrees) {
                            case 90:
                                frameRotation = Rotation.ROTATION_90;
                                break;
                            case 180:
                                frameRotation = Rotation.ROTATION_180;
                                break;
                            case 270:
                                frameRotation = Rotation.ROTATION_270;
                                break;
                            default:
                                frameRotation = Rotation.NORMAL;
                                break;
                        }

                        // At 0 or 180 degrees width and height swap, so the output ratio is
                        // compared in the sensor's orientation.
                        if (frameRotation != Rotation.ROTATION_270 && frameRotation != Rotation.ROTATION_90) {
                            int swap = height;
                            height = width;
                            width = swap;
                        }

                        // Compares the preview's height/width with the output's width/height.
                        // Example: a 1280x720 preview with a 1080x1440 output at 90 degrees gives
                        // 0.5625 and 0.75; 0.5625 / 0.75 is below 1, so the width crops to
                        // alignTo16((int)(720 / 0.75)) = 960, centered at left 160.
                        float srcHeight = previewHeight;
                        float srcWidth = previewWidth;
                        float srcRatio = srcHeight / srcWidth;
                        float outRatio = (float) width / height;
                        if (srcRatio != outRatio) {
                            Rect rect;
                            // Example for this branch: an output of 720x1440 gives ratio 0.5, so
                            // the height crops to alignTo16((int)(1280 * 0.5)) = 640 with top (720
                            // - 640) / 2 = 40.
                            if (srcRatio / outRatio >= 1.0F) {
                                int cropHeight = alignTo16((int) (srcWidth * outRatio));
                                int top = (previewHeight - cropHeight) / 2;
                                rect = new Rect(0, top, previewWidth, cropHeight + top);
                            } else {
                                int cropWidth = alignTo16((int) (srcHeight / outRatio));
                                int left = (previewWidth - cropWidth) / 2;
                                rect = new Rect(left, 0, cropWidth + left, previewHeight);
                            }

                            DebugTrace.Section section = debugCrop.begin();
                            // Crops in place: the frame keeps the same buffer and takes the
                            // rectangle's size.
                            CameraFeatureChecker.cropNV21(source, previewWidth, previewHeight, rect);
                            section.close();
                            result.data = source;
                            result.width = rect.width();
                            result.height = rect.height();
                        }

                        return result;
                    }

                    // Rounds down to a multiple of 16, e.g. 650 becomes 640.
                    private int alignTo16(int x) {
                        return x - x % 16;
                    }
                });
                cameraExecutors.getLiveCtrl().attachCamera(camera, cameraId);
                setupPreviewAfterStart();
                // Runs once here and is then replaced by a no-op.
                pendingStart.run();
                pendingStart = Runnables.doNothing();
            } catch (java.lang.Exception e) {
                Log.debug("AcneCameraCtrl", "startCamera", e);
                if (camera != null) {
                    camera.release();
                    camera = null;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(R.string.launcherNoCameraAvailable);
                        handleBack();
                    }
                });
            }
            return;
        }
        if (camera != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCameraButtonsEnabled(true);
                }
            });
        }
    }

    /**
     * Main-thread setup after the camera opens: lays out the preview, gives the camera to the
     * focus controller, installs the filter on the GL thread, subscribes for the first drawn
     * frame, then starts the preview on the camera executor.
     */
    private void setupPreviewAfterStart() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    previewView.requestLayout();
                    updateFocusCamera();
                    applyOnPreview();
                    setCameraButtonsEnabled(true);
                    subscribePreview();
                    fadeInPreview();
                    cameraRunner.startPreview();
                } catch (java.lang.Exception e) {
                    Log.e("AcneCameraCtrl", "setupCameraParameters", e);
                }
            }

            // Only the first drawn frame counts: it makes the preview visible and applies the
            // default intensity, and an error still makes the preview visible.
            private void subscribePreview() {
                previewDisposable = previewSubject.take(1L).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        setPreviewAlpha(true);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                applyDefaults();
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        setPreviewAlpha(true);
                    }
                });
            }

            private void fadeInPreview() {
                setPreviewAlpha(true);
                setPreviewAlpha(false);
            }
        });
    }

    /**
     * Sets the live intensity to 65 and turns processing on if the tutorial has been seen;
     * otherwise the tutorial dialog's dismissal turns it on.
     */
    private void applyDefaults() {
        cameraExecutors.getLiveCtrl().setIntensity(65);
        if (PreferenceHelper.hasShownAcneTutorial()) {
            setMakeupEnabled(true);
        }
    }

    private void setMakeupEnabled(boolean enabled) {
        cameraExecutors.getLiveCtrl().setMakeupEnabled(enabled);
        cameraExecutors.getLiveCtrl().setFeaturesEnabled(enabled, enabled, enabled, enabled);
    }

    /**
     * Sets the preview rotation from the display rotation and camera id; does nothing without an
     * open camera.
     */
    private void updateDisplayOrientation() {
        if (camera != null) {
            int degrees = CameraFeatureChecker.getDisplayOrientation(display.getRotation(), cameraId);
            camera.setDisplayOrientation(degrees);
        }
    }

    private void updateFocusCamera() {
        if (cameraFocus != null) {
            cameraFocus.setCamera(camera);
            cameraFocus.setFacingBack(frontFacing);
        }
    }

    /**
     * Returns at once when no camera is open. Otherwise removes the frame-rate listener, sends -1
     * to the FPS overlay, stops the preview, detaches from the live controller and releases the
     * camera, logging failures instead of throwing so the field is always cleared.
     */
    synchronized void stopCamera() {
        if (camera == null) {
            return;
        }
        Log.debug("AcneCameraCtrl", "stopCamera");
        previewView.setRenderFrameRateListener(null);
        onFpsUpdated(-1.0F);
        try {
            camera.stopPreview();
        } catch (java.lang.Exception e) {
            Log.e("AcneCameraCtrl", "stopCamera", e);
        }

        cameraExecutors.getLiveCtrl().detachCamera();
        try {
            camera.release();
        } catch (java.lang.Exception e) {
            Log.e("AcneCameraCtrl", "stopCamera", e);
        }

        camera = null;
    }

    /**
     * Confirming the failure returns to the camera and restarts the timer.
     */
    private void showAnalysisFailedDialog() {
        new AlertDialog.AlertDialogBuilder(activity).setNoTitleStyle()
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveDetailPage();
                        stopTimer();
                    }
                }).setMessage(R.string.skin_care_analysis_status_warning).show();
    }

    /**
     * Runs on the capture executor. Without a filter output size the shot is cancelled and the
     * buttons re-enabled. Otherwise the live controller takes a picture, the result is added on
     * the main thread, and the next step follows from the new capture count; the returned future
     * completes when the add callback completes.
     */
    private ListenableFuture<Void> startAnalysisAndCapture() {
        trackAutoCapture();
        if (!outputReady) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setCameraButtonsEnabled(true);
                }
            });
            return Futures.immediateCancelledFuture();
        }
        SettableFuture<Void> done = SettableFuture.create();
        cameraExecutors.getLiveCtrl().takePicture(new SkinAnalysis.CaptureCallback() {
            @Override
            public void onCaptured(SkinAnalysis.CaptureResult result) {
                FutureHelper.withCallback(addCaptureAsync(result), new FutureCallbackAdapter<Void>() {
                    @Override
                    @SuppressLint("CheckResult")
                    public void onSuccess(Void aVoid) {
                        // With fewer than three shots the camera pause and orientation listener
                        // are released for the next shot; this is skipped once the screen is no
                        // longer resumed.
                        if (captures.size() < 3 && resumed.get()) {
                            cameraPaused.set(false);
                            orientationListener.enable();
                        }
                        // After the first shot the sound warning appears only once ever, and the
                        // turn-left prompt follows its OK; later sessions go straight to the
                        // prompt.
                        if (captures.size() == 1) {
                            if (!PreferenceHelper.hasShownSoundWarning()) {
                                new AlertDialog.AlertDialogBuilder(activity).setNoTitleStyle()
                                        .setMessage(R.string.open_sound_warning_message)
                                        .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onDialogOk(dialog, which)).show();
                                PreferenceHelper.setSoundWarningShown(true);
                            } else {
                                showTurnLeft();
                            }
                        } else if (captures.size() == 2) {
                            // After the second shot the prompt asks for a right turn, with the
                            // arrow side taken from frontFacing.
                            clearCountdownAndIndicators();
                            LiveMakeupCtrl.setPaused(false);
                            speak(DimensionUtils.getString(R.string.turn_right_and_hold_still));
                            faceCenterWarning.setText(R.string.turn_right_and_hold_still);
                            setTurnArrows(!frontFacing);
                        } else {
                            // After the third shot the camera is already closed (see
                            // onImageReady); the survey and acne detection run together and each
                            // ends in saveAndFetchProducts.
                            hideAnimation(turnLeftAnimation);
                            hideAnimation(turnRightAnimation);
                            showCapturedBackground();
                            askSurvey();
                            detectAcne().subscribe(isOk -> onDetected(isOk), RxSchedulers.LOG_ERROR);
                        }
                        setCameraButtonsEnabled(true);
                    }

                    private void onDialogOk(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showTurnLeft();
                    }

                    // On success the session duration is recorded, events are sent, the result
                    // page opens and the product fetch is tried; on failure a dialog leads back to
                    // the camera.
                    private void onDetected(Boolean isOk) throws java.lang.Exception {
                        analysisDone = true;
                        hideAnalysisOverlay();
                        if (isOk) {
                            sessionDuration = elapsedTimer != null ? elapsedTimer.getElapsed() : 0L;
                            YMKAcneDiagnosticEvent.of("create").duration(sessionDuration).send();
                            YMKAcneDiagnosticEvent.of("show").duration(sessionDuration).send();
                            enterDetailPage();
                            saveAndFetchProducts();
                        } else {
                            showAnalysisFailedDialog();
                        }
                    }

                    @Override
                    public void onComplete() {
                        done.set(null);
                    }
                });
            }

            @Override
            public void onImageReady() {
                Log.debug("PICTURE_TAKEN", "[CameraCtrl] - onImageReady");
                // Two stored shots mean the third is being taken, so skin checks stop and the
                // camera closes here.
                if (isTwoCaptures()) {
                    cameraExecutors.getLiveCtrl().setCheckListener(null);
                    cameraRunner.close();
                }
            }

            private void showTurnLeft() {
                LiveMakeupCtrl.setPaused(false);
                clearCountdownAndIndicators();
                speak(DimensionUtils.getString(R.string.turn_left_and_hold_still));
                faceCenterWarning.setText(R.string.turn_left_and_hold_still);
                setTurnArrows(frontFacing);
            }
        }, frontFacing, true);
        return done;
    }

    @SuppressLint("CheckResult")
    private Single<Boolean> detectAcne() {
        // Runs detection on the single detection thread and delivers the result on the main
        // thread; the list passed in is the captures list itself.
        return Single.just(captures).flatMap(captureList -> runDetection(captureList)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(scheduler);
    }

    /**
     * Saves debug copies when configured, runs acne detection through the live controller, and
     * logs a failed run with the shot count.
     */
    private SingleSource<Boolean> runDetection(List<SkinAnalysis.CaptureResult> captureResult) throws java.lang.Exception {
        saveDebugImages(captureResult);
        boolean isOk = getCamera().getLiveCtrl().detectAcne(captureResult);
        if (!isOk) {
            Log.e("AcneCameraCtrl", "detectAcne unsuccessful, captureResult size: " + captureResult.size());
        }
        return Single.just(isOk);
    }

    /**
     * Saves each original as JPEG to the debug folder, only when the test config enables it.
     */
    private static void saveDebugImages(List<SkinAnalysis.CaptureResult> captureResult) {
        if (TestConfigHelper.getInstance().isSaveCaptureImages()) {
            for (SkinAnalysis.CaptureResult result : captureResult) {
                ImageSaver.save(result.getOriginalImage(), Bitmap.CompressFormat.JPEG, Exporter.getDebugFolder());
            }
        }
    }

    /**
     * Adds the shot on the main thread behind the permission guard and completes the future after
     * the add.
     */
    private ListenableFuture<Void> addCaptureAsync(SkinAnalysis.CaptureResult result) {
        SettableFuture<Void> done = SettableFuture.create();
        Checks.EffectTask task = PermissionChecker.of(activity);
        mainHandler.post(PermissionChecker.guard(task, new Runnable() {
            @Override
            public void run() {
                captures.add(result);
                done.set(null);
            }
        }));
        return done;
    }

    private void showCapturedBackground() {
        backgroundPhoto.setImageBitmap(captures.get(0).getOriginalImage());
        loadingCircle.start();
        loadingView.setVisibility(View.VISIBLE);
        analyzingView.setVisibility(View.VISIBLE);
    }

    /**
     * The loading view hides once analysis is done, while the analyzing view and background photo
     * also wait for the survey; e.g. a survey answered first leaves the analyzing view up until
     * detection completes.
     */
    private void hideAnalysisOverlay() {
        if (analysisDone) {
            loadingView.setVisibility(View.GONE);
            if (surveyDone) {
                analyzingView.setVisibility(View.GONE);
                backgroundPhoto.setImageBitmap(null);
            }
        }
    }

    /**
     * A non-cancelable two-step survey: No on the first question ends it, Yes asks the second.
     * Every ending sets surveyDone and calls hideAnalysisOverlay and saveAndFetchProducts, which
     * act only once analysis is done as well.
     */
    private void askSurvey() {
        new AlertDialog.AlertDialogBuilder(activity).setNoTitleStyle()
                .setMessage(R.string.survey_question1)
                .setCancelable(false)
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doctorAnswer = false;
                        dialog.dismiss();
                        surveyDone = true;
                        hideAnalysisOverlay();
                        saveAndFetchProducts();
                    }
                }).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doctorAnswer = true;
                        new AlertDialog.AlertDialogBuilder(activity).setNoTitleStyle()
                                .setMessage(R.string.survey_question2)
                                .setCancelable(false)
                                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        tightAnswer = false;
                                        dialog.dismiss();
                                        surveyDone = true;
                                        hideAnalysisOverlay();
                                        saveAndFetchProducts();
                                    }
                                }).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        tightAnswer = true;
                                        dialog.dismiss();
                                        surveyDone = true;
                                        hideAnalysisOverlay();
                                        saveAndFetchProducts();
                                    }
                                }).show();
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return LiveCategoryCtrl.TabCategory.NONE;
    }

    @Override
    public CameraExecutors getCamera() {
        return cameraExecutors;
    }

    /**
     * Reports whether a countdown tick is active; the indicators stay hidden while it is.
     */
    @Override
    public boolean isReady() {
        return skinCareActive;
    }

    /**
     * Plays sound 2, then runs the capture on the capture executor and forwards its future to the
     * returned one.
     */
    private ListenableFuture<Void> startCaptureFlow() {
        coordinator.playSound(2);
        SettableFuture<Void> done = SettableFuture.create();
        CameraExecutors.CAPTURE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.setFuture(startAnalysisAndCapture());
            }
        });
        return done;
    }

    /**
     * Runs on the GL thread: applies demo filter params when present and the detection and debug
     * settings. A new filter group is installed only when the view's filter isn't the one made
     * earlier, and its output size callback sets outputReady.
     */
    private void applyOnPreview() {
        cameraExecutors.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.debug("AcneCameraCtrl", "applyOnPreview");
                CLMakeupLiveFilter filter = cameraExecutors.getLiveCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().hasFilterParams()) {
                    filter.setParams(LiveDemoConfigHelper.getInstance().getFilterParams());
                }

                cameraExecutors.getLiveCtrl().resetEffects();
                cameraExecutors.getLiveCtrl().setDetectInterval(50);
                cameraExecutors.getLiveCtrl().setShowFps(showFps);
                cameraExecutors.getLiveCtrl().setShowDebugInfo(showGpu);
                if (cameraFilter != null && cameraFilter == previewView.getFilter()) {
                    return;
                }
                cameraFilter = new LiveFilterGroup() {
                    @Override
                    public void onOutputSizeChanged(int width, int height) {
                        Log.debug("AcneCameraCtrl", "onOutputSizeChanged width " + width + " height " + height);
                        super.onOutputSizeChanged(width, height);
                        // A zero size, e.g. before the first layout, keeps shots blocked.
                        outputReady = width > 0 && height > 0;
                    }
                };
                cameraFilter.addFilter(filter);
                previewView.setFilter(cameraFilter);
            }
        });
    }

    /**
     * Needs an open camera. Picks a preview size from the supported list, the target fps, the
     * stored device size and the fixed estimate of 15 fps, sets it with NV21 format, uses the same
     * picture size only when supported, and prefers auto focus over continuous-picture.
     */
    private CameraPreviewSize selectPreviewSize() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
        float targetFps = QuickLaunchPreferenceHelper.Benchmark.getTargetFps();
        DeviceSize deviceSize = QuickLaunchPreferenceHelper.Benchmark.getDeviceSize();
        benchmarkResult = LiveMakeupBenchmark.selectPreviewSize(supportedSizes, targetFps, deviceSize.getWidth() * deviceSize.getHeight(), estimatedFps());
        CameraPreviewSize maxPreviewSize = benchmarkResult.previewSize;
        cameraExecutors.getLiveCtrl().getLiveFilter().setFrameSize(maxPreviewSize.width, maxPreviewSize.height);
        parameters.setPreviewSize(maxPreviewSize.width, maxPreviewSize.height);
        // NV21 is the layout buildFrame crops.
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Debug overlay messages 2 to 6 carry the size, estimated fps, bit rate and the CPU and
        // GPU scores.
        sendBenchmarkMessages(benchmarkResult);
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (size.width == maxPreviewSize.width && size.height == maxPreviewSize.height) {
                parameters.setPictureSize(maxPreviewSize.width, maxPreviewSize.height);
            }
        }

        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes.contains("auto")) {
            parameters.setFocusMode("auto");
        } else if (supportedFocusModes.contains("continuous-picture")) {
            parameters.setFocusMode("continuous-picture");
        }

        camera.setParameters(parameters);
        cameraExecutors.getLiveCtrl().setPreviewSize(maxPreviewSize);
        // E.g. a chosen 640x480 preview counts as small even with a positive estimate.
        smallPreview = benchmarkResult.previewSize.width == 640 && benchmarkResult.previewSize.height == 480 || benchmarkResult.estimatedFps < 0.0F;
        return maxPreviewSize;
    }

    private void sendBenchmarkMessages(LiveMakeupBenchmark.BenchmarkResult result) {
        mainHandler.obtainMessage(2, result.previewSize.width + "x" + result.previewSize.height).sendToTarget();
        mainHandler.obtainMessage(3, result.estimatedFps).sendToTarget();
        mainHandler.obtainMessage(4, result.bitRate).sendToTarget();
        mainHandler.obtainMessage(5, QuickLaunchPreferenceHelper.Benchmark.getCpuScore()).sendToTarget();
        mainHandler.obtainMessage(6, QuickLaunchPreferenceHelper.Benchmark.getGpuScore()).sendToTarget();
    }

    /**
     * Answers with portraitRatio, the 16:9 test from onPreviewReady.
     */
    @Override
    public boolean isRecording() {
        return portraitRatio;
    }

    @Override
    public boolean isVideoMode() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isBusy() {
        return LiveMakeupCtrl.isBusy();
    }

    /**
     * Posted to the main thread behind the permission guard.
     */
    private void onPreviewReady(CameraPreviewSize size) {
        mainHandler.post(PermissionChecker.guard(PermissionChecker.of(activity), new Runnable() {
            @Override
            public void run() {
                // Roughly 16:9 preview sizes.
                Range<Float> allowedRange = Range.open(1.6777778F, 1.8777778F);
                // E.g. 1920x1080 gives 1.778, inside the open range, while 1280x960 gives 1.333,
                // outside it.
                float sizeRatio = (float) size.width / size.height;
                portraitRatio = allowedRange.contains(sizeRatio);
            }
        }));
    }

    /**
     * Each indicator is null-checked and set to state 0, which blanks it while leaving it visible.
     */
    private void hideTipIndicators() {
        if (detectLightingIndicator != null) {
            detectLightingIndicator.setState(0);
        }

        if (detectFaceIndicator != null) {
            detectFaceIndicator.setState(0);
        }

        if (detectFaceInCircleIndicator != null) {
            detectFaceInCircleIndicator.setState(0);
        }
    }

    private boolean isCameraActive() {
        return !cameraPaused.get();
    }

    /**
     * Restarts timing from zero, so elapsed time covers only the current camera session.
     */
    private void stopTimer() {
        if (elapsedTimer != null) {
            elapsedTimer.stop();
            elapsedTimer.reset();
            elapsedTimer.start();
        }
    }

    /**
     * Sets visibility only; making tipDescription visible triggers its layout listener, which runs
     * the slide. The product panel appears only when products exist, and read more opens the first
     * product's article.
     */
    private void expandTip() {
        if (tipAnimating) {
            return;
        }
        if (!CollectionUtils.isEmpty(products)) {
            productPanel.setVisibility(View.VISIBLE);
            productTitle.setVisibility(View.VISIBLE);
        }

        tipShortDescription.setVisibility(View.GONE);
        tipDescription.setVisibility(View.VISIBLE);
        tipBackground.setVisibility(View.VISIBLE);
        tipPanel.findViewById(R.id.readMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CollectionUtils.isEmpty(products)) {
                    YMKAcneDiagnosticEvent.of("read_more").send();
                    Intents.startWebView(activity, Uri.parse(products.get(0).getArticleUrl()), null, null, true, false, null, 0L, true);
                }
            }
        });
        trackProductShow();
    }

    /**
     * Slides back to offset 0 and hides the expanded views when the slide ends.
     */
    private void collapseTip() {
        if (tipAnimating) {
            return;
        }
        animateTip(0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                tipAnimating = true;
                tipPanel.findViewById(R.id.tipScrollUp).setRotation(0.0F);
                tipExpanded = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                productPanel.setVisibility(View.GONE);
                productTitle.setVisibility(View.GONE);
                tipShortDescription.setVisibility(View.VISIBLE);
                tipDescription.setVisibility(View.GONE);
                tipBackground.setVisibility(View.GONE);
                tipAnimating = false;
                tipAnimator.removeAllListeners();
            }
        });
    }

    /**
     * Listeners are removed before cancel, since cancel also delivers the end callback and its
     * visibility changes.
     */
    private void cancelTipAnimation() {
        if (tipAnimator != null && tipAnimator.isRunning()) {
            tipAnimator.removeAllListeners();
            tipAnimator.cancel();
        }
    }

    /**
     * Returns the tip and its neighbors to the collapsed, untranslated state without animating.
     */
    private void resetTipLayout() {
        cancelTipAnimation();
        tipExpanded = false;
        tipAnimating = false;
        tipPanel.findViewById(R.id.tipScrollUp).setRotation(0.0F);
        tipPanel.setTranslationY(0.0F);
        scorePanel.setTranslationY(0.0F);
        saveToDiary.setTranslationY(0.0F);
        tipBackground.setTranslationY(0.0F);
        productPanel.setVisibility(View.GONE);
        productTitle.setVisibility(View.GONE);
        tipShortDescription.setVisibility(View.VISIBLE);
        tipDescription.setVisibility(View.GONE);
        tipBackground.setVisibility(View.GONE);
    }

    /**
     * Moves the tip, score panel and save button together over 500 ms. Background alpha goes from
     * 0 to 1 when expanding from collapsed, from 1 to 0 on collapse (offset 0), and stays at 1 for
     * a re-layout while expanded.
     */
    private void animateTip(int offsetY, Animator.AnimatorListener animatorListener) {
        ObjectAnimator tipTranlsate = ObjectAnimator.ofFloat(tipPanel, "translationY", new float[]{tipPanel.getTranslationY(), (float) offsetY});
        ObjectAnimator scoreTranslate = ObjectAnimator.ofFloat(scorePanel, "translationY", new float[]{scorePanel.getTranslationY(), (float) offsetY});
        ObjectAnimator saveTranslate = ObjectAnimator.ofFloat(saveToDiary, "translationY", new float[]{saveToDiary.getTranslationY(), (float) offsetY});
        float ta = offsetY != 0 && !tipExpanded ? 0.0F : 1.0F;
        float tb = offsetY != 0 ? 1.0F : 0.0F;
        ObjectAnimator backgroundAlpha = ObjectAnimator.ofFloat(tipBackground, "alpha", new float[]{ta, tb});
        tipAnimator = new AnimatorSet();
        tipAnimator.addListener(animatorListener);
        tipAnimator.playTogether(tipTranlsate, scoreTranslate, saveTranslate, backgroundAlpha);
        tipAnimator.setDuration(500L);
        tipAnimator.start();
    }

    /**
     * With the doctor answer yes the tip is description2; otherwise a grade of 1 or less picks
     * description1 and higher grades the base text. The short and full views get the same string.
     */
    private void updateTipText(int score) {
        String description;
        if (!doctorAnswer) {
            if (score <= 1) {
                description = DimensionUtils.getString(R.string.skincare_tip_description1);
            } else {
                description = DimensionUtils.getString(R.string.skincare_tip_description);
            }
        } else {
            description = DimensionUtils.getString(R.string.skincare_tip_description2);
        }

        TextView textView1 = (TextView) tipDescription.findViewById(R.id.tipDescriptionText);
        TextView textView2 = (TextView) tipShortDescription.findViewById(R.id.tipShortDescriptionText);
        textView1.setText(description);
        textView2.setText(description);
    }

    /**
     * Index 0 hides previous, 2 hides next, 1 shows both; any other value leaves the buttons as
     * they are.
     */
    private void updateSwitchButtons() {
        switch (reviewIndex) {
            case 0:
                switchPrevious.setVisibility(View.GONE);
                switchNext.setVisibility(View.VISIBLE);
                break;
            case 1:
                switchPrevious.setVisibility(View.VISIBLE);
                switchNext.setVisibility(View.VISIBLE);
                break;
            case 2:
                switchPrevious.setVisibility(View.VISIBLE);
                switchNext.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Needs three captures. Builds review order 2, 0, 1, fills the images and scores, switches the
     * views to result mode and gathers the views that compare mode hides.
     */
    private void enterDetailPage() {
        YMKAcneCamEvent.setActive(false);
        stopTimer();
        inDetail = true;
        reviewCaptures.clear();
        reviewCaptures.add(captures.get(2));
        reviewCaptures.add(captures.get(0));
        reviewCaptures.add(captures.get(1));
        compareView.init();
        showReview();
        detailImage.setVisibility(View.VISIBLE);
        compareView.setVisibility(View.INVISIBLE);
        swipeView.setVisibility(View.VISIBLE);
        updateSwitchButtons();
        cameraFacingButton.setVisibility(View.INVISIBLE);
        compareButton.setOnClickListener(compareClick);
        updateScoreRows();
        viewStateGroup = ViewUtils.of(new View[]{detailImage, scorePanel, saveToDiary, tipPanel, swipeView, cameraBackButton, switchPrevious, switchNext});
        setIndicatorsVisible(false);
        faceCenterRegion.setVisibility(View.GONE);
        takePhotoAutoText.setVisibility(View.GONE);
        scorePanel.setVisibility(View.VISIBLE);
        saveToDiary.setVisibility(View.VISIBLE);
        LiveMakeupCtrl.setPaused(false);
        if (compareMode) {
            showCompare();
        }
    }

    /**
     * Acts only when both survey and analysis are done, whichever finishes last calling it.
     * Updates the tip from the combined summary and requests products; the JSON reply parses to a
     * list (empty text gives an empty list), used only if non-empty and the result page is still
     * open.
     */
    private void saveAndFetchProducts() {
        if (surveyDone && analysisDone) {
            SkinAnalysis.Summary summary = buildSummary();
            updateTipText(summary.getGeaGrade());
            tipPanel.setVisibility(View.VISIBLE);
            NetworkUser.getAcneProducts(AccountManager.getAccountToken(), summary.getGeaGrade(), summary.getPimpleCount(), summary.getBlackheadCount(),
                    false, doctorAnswer, tightAnswer, Value.getLanguage(), null, null, CountrySettings.getCountryCode())
                    .then(new PromisedTask<String, Object, List<SkinCareDaily.Product>>() {
                        @Override
                        protected List<SkinCareDaily.Product> run(String products) throws PromisedTask.TaskError {
                            List<SkinCareDaily.Product> list = Collections.emptyList();
                            return !TextUtils.isEmpty(products) ? Model.parseList(SkinCareDaily.Product.class, products) : list;
                        }
                    }).then(new PromisedTask.Callback<List<SkinCareDaily.Product>>() {
                        @Override
                        protected void onDone(List<SkinCareDaily.Product> modelProducts) {
                            if (!CollectionUtils.isEmpty(modelProducts) && inDetail) {
                                ImmutableList.Builder<Product> builder = ImmutableList.builder();
                                for (SkinCareDaily.Product product : modelProducts) {
                                    builder.add(new Product(product));
                                }
                                products = builder.build();
                                if (PermissionChecker.of(activity).pass()) {
                                    // The brand icon comes from the first product and loads only
                                    // when the permission checker passes.
                                    Glide.with(activity).load(products.get(0).getBrandImageUrl()).into(brandIcon);
                                }
                                setupProductMenu(false);
                            }
                        }
                    });
        }
    }

    // Average GEA grade over all shots; pimples and blackheads take the larger of the front shot and the sides' sum.
    private SkinAnalysis.Summary buildSummary() {
        int captureCount = captures.size();
        int totalGea = 0;
        int frontPimple = 0;
        int sidePimple = 0;
        int frontBlackhead = 0;
        int sideBlackhead = 0;
        for (int i = 0; i < captureCount; i++) {
            SkinAnalysis.Summary summary = captures.get(i).getSummary();
            totalGea += summary.getGeaGrade();
            if (i == 0) {
                frontPimple = summary.getPimpleCount();
                frontBlackhead = summary.getBlackheadCount();
            } else {
                sidePimple += summary.getPimpleCount();
                sideBlackhead += summary.getBlackheadCount();
            }
        }

        // Example: grades 2, 3, 4 average 3; a front count of 5 pimples against sides 2 + 4 = 6
        // gives 6; 7 front blackheads against 1 + 1 give 7. The summary gets grade, blackhead,
        // pimple and 0 in that argument order.
        int avgGea = Math.round((float) totalGea / captureCount);
        int pimple = Math.max(frontPimple, sidePimple);
        int blackhead = Math.max(frontBlackhead, sideBlackhead);
        return new SkinAnalysis.Summary(avgGea, blackhead, pimple, 0);
    }

    private void setIndicatorsVisible(boolean visible) {
        detectLightingIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        detectFaceIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        detectFaceInCircleIndicator.setVisibility(!visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Resets every result-page flag and view and clears the captures so the next session starts at
     * the front shot. If onResume rebuilt the result page, the preview is readied and the camera
     * waits for the surface; otherwise the camera reopens directly on the calling thread.
     */
    private void leaveDetailPage() {
        Log.debug("AcneCameraCtrl", "leaveDetailPage start");
        YMKAcneCamEvent.setActive(true);
        savedToDiary = false;
        inDetail = false;
        surveyDone = false;
        analysisDone = false;
        Log.debug("AcneCameraCtrl", "leaveDetailPage mDetailImage.setImageBitmap(null)  " + detailImage);
        detailImage.setImageBitmap(null);
        Log.debug("AcneCameraCtrl", "leaveDetailPage mDetailImage.setVisibility(View.GONE);");
        detailImage.setVisibility(View.GONE);
        Log.debug("AcneCameraCtrl", "leaveDetailPage compareView.release();  " + compareView);
        compareView.release();
        Log.debug("AcneCameraCtrl", "leaveDetailPage compareView.setVisibility(View.GONE);");
        compareView.setVisibility(View.GONE);
        clearCountdownAndIndicators();
        swipeView.setVisibility(View.GONE);
        switchPrevious.setVisibility(View.GONE);
        switchNext.setVisibility(View.GONE);
        setIndicatorsVisible(true);
        faceCenterRegion.setVisibility(View.VISIBLE);
        takePhotoAutoText.setVisibility(View.VISIBLE);
        cameraFacingButton.setVisibility(View.VISIBLE);
        tipPanel.setVisibility(View.GONE);
        productTitle.setVisibility(View.GONE);
        scorePanel.setVisibility(View.GONE);
        productPanel.setVisibility(View.GONE);
        saveToDiary.setVisibility(View.GONE);
        compareButton.setVisibility(View.GONE);
        hideBackMenuPanel();
        resetTipLayout();
        LiveMakeupCtrl.setPaused(false);
        captures.clear();
        reviewCaptures.clear();
        reviewIndex = 1;
        hideTurnArrows();
        if (resumedFromDetail) {
            resumedFromDetail = false;
            if (Camera.getNumberOfCameras() == 1) {
                cameraFacingButton.setVisibility(View.INVISIBLE);
            }

            screenOn.set(true);
            setPreviewAlpha(false);
            previewView.setVisibility(View.INVISIBLE);
            previewView.setVisibility(View.VISIBLE);
        } else {
            reopenCamera();
        }

        productRoutineShown.clear();
        productShown.clear();
        sessionDuration = 0L;
        Log.debug("AcneCameraCtrl", "leaveDetailPage end");
    }

    /**
     * With no captures the indicators stay visible but blank; after a shot they are hidden.
     */
    private void clearCountdownAndIndicators() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        if (isNoCapture()) {
            hideTipIndicators();
        } else {
            setIndicatorsVisible(false);
        }
    }

    /**
     * Rebuilds the adapter each time; only the expanded menu snaps items into place.
     */
    private void setupProductMenu(boolean expand) {
        productAdapter = new ProductMenuAdapter(activity, products, expand, SkinCareDaily.Score.ACNE, productClick, productStoreClick);
        productRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        productRecyclerView.setAdapter(productAdapter);
        if (expand) {
            snapHelper.attachToRecyclerView(productRecyclerView);
        } else {
            snapHelper.attachToRecyclerView(null);
        }
    }

    /**
     * Empty URLs are ignored; others open in the in-app web viewer.
     */
    private void openWebPage(String redirectUrl) {
        if (!TextUtils.isEmpty(redirectUrl)) {
            Intent intent = new Intent(activity, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", redirectUrl);
            activity.startActivity(intent);
        }
    }

    /**
     * Collapses the product menu and moves the brand container back.
     */
    private void hideBackMenuPanel() {
        bottomLeftContainer.setTranslationX(0.0F);
        backMenu.setVisibility(View.INVISIBLE);
        setupProductMenu(false);
    }

    /**
     * Shifts the brand container right by f_40dp, shows the back button and expands the menu.
     */
    private void showBackMenu() {
        float width = DimensionUtils.getPixelSize(R.dimen.f_40dp);
        backMenu.setVisibility(View.VISIBLE);
        bottomLeftContainer.setTranslationX(width);
        setupProductMenu(true);
    }

    private void hideTurnArrows() {
        turnLeftArrow.setVisibility(View.GONE);
        turnRightArrow.setVisibility(View.GONE);
        turnLeftAnimation.setVisibility(View.GONE);
        turnRightAnimation.setVisibility(View.GONE);
    }

    /**
     * Skips low-memory devices, and does nothing when no frames are found. The drawable starts on
     * the view's next pre-draw, and the listener removes itself first.
     */
    public static void startAnimation(ImageView view, String directory, boolean oneShot, int durationMillis) {
        if (LowMemoryRestriction.isLowMemoryDevice()) {
            return;
        }
        AnimationDrawable animation = createAnimation(directory, oneShot, durationMillis);
        if (animation != null) {
            view.setBackground(animation);
            // Starts on pre-draw, when the view is about to draw. The listener then removes itself.
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    animation.start();
                    return true;
                }
            });
        }
    }

    /**
     * Each frame lasts durationMillis; returns null when the folder yields no frames.
     */
    private static AnimationDrawable createAnimation(String directory, boolean oneShot, int durationMillis) {
        AnimationDrawable animation = new AnimationDrawable();
        animation.setOneShot(oneShot);
        List<Drawable> drawables = loadFrames(directory);
        if (CollectionUtils.isEmpty(drawables)) {
            return null;
        }
        for (Drawable drawable : drawables) {
            animation.addFrame(drawable, durationMillis);
        }
        return animation;
    }

    /**
     * Returns null when the folder is missing or empty. Frames play in File sort order, which
     * compares path names as text, so 10.png comes before 2.png.
     */
    private static List<Drawable> loadFrames(String directory) {
        File file = new File(directory);
        if (!file.exists()) {
            return null;
        }
        if (file.listFiles().length <= 0) {
            return null;
        }
        List<File> pathFileList = Arrays.asList(file.listFiles());
        Collections.sort(pathFileList);
        List<Drawable> drawables = new ArrayList<>();
        for (File pathFile : pathFileList) {
            Log.debug("AcneCameraCtrl", "animation image path:" + pathFile.getPath());
            drawables.add(Drawable.createFromPath(pathFile.getPath()));
        }
        return drawables;
    }

    /**
     * Stops the animation, recycles every bitmap frame and drops callbacks and the background, so
     * these frames can't be drawn again; the next setTurnArrows loads fresh frames from disk.
     */
    private static void hideAnimation(ImageView view) {
        Drawable animation = view.getBackground();
        if (animation instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) animation;
            if (animationDrawable.isRunning()) {
                animationDrawable.setVisible(false, true);
                animationDrawable.stop();
            }

            for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
                Drawable frame = animationDrawable.getFrame(i);
                if (frame instanceof BitmapDrawable) {
                    ((BitmapDrawable) frame).getBitmap().recycle();
                }
                frame.setCallback(null);
            }

            animationDrawable.setCallback(null);
            view.setBackground(null);
        }
    }

    /**
     * true shows only the right arrow and its animation, false only the left; the animation loops
     * at 200 ms per frame.
     */
    private void setTurnArrows(boolean turnRight) {
        turnLeftArrow.setVisibility(turnRight ? View.GONE : View.VISIBLE);
        turnRightArrow.setVisibility(turnRight ? View.VISIBLE : View.GONE);
        turnLeftAnimation.setVisibility(turnRight ? View.GONE : View.VISIBLE);
        turnRightAnimation.setVisibility(turnRight ? View.VISIBLE : View.GONE);
        startAnimation(turnRight ? turnRightAnimation : turnLeftAnimation, turnRight ? rightDirectory : leftDirectory, false, 200);
    }

    /**
     * The grade row shows the rounded average over all shots, while the count rows show the
     * current shot. Compare is offered when the average is 2 or less and the country code isn't
     * US, e.g. grades 1, 2, 2 give 1.67, rounded to 2, so the button shows.
     */
    private void updateScoreRows() {
        int totalGea = 0;
        for (SkinAnalysis.CaptureResult result : reviewCaptures) {
            totalGea += result.getSummary().getGeaGrade();
        }

        int avgGea = Math.round((float) totalGea / reviewCaptures.size());
        SkinAnalysis.Summary summary = reviewCaptures.get(reviewIndex).getSummary();
        scoreRows[AcneDaily.Score.GEA.ordinal()].setScore(avgGea);
        scoreRows[AcneDaily.Score.PIMPLE.ordinal()].setScore(summary.getPimpleCount());
        scoreRows[AcneDaily.Score.BLACKHEAD.ordinal()].setScore(summary.getBlackheadCount());
        scoreRows[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore(summary.getPigmentedMarkCount());
        if (avgGea <= 2 && !CountrySettings.getCountryCode().equalsIgnoreCase("US")) {
            compareButton.setVisibility(View.VISIBLE);
        } else {
            compareButton.setVisibility(View.GONE);
        }
    }

    private void setSkinCareActive(boolean active) {
        skinCareActive = active;
    }

    /**
     * Hides the result views and shows the before and after comparison with its disclaimer.
     */
    private void showCompare() {
        YMKAcneDiagnosticEvent.of("compare").send();
        compareMode = true;
        compareView.startCompare();
        compareView.setVisibility(View.VISIBLE);
        compareButton.setActivated(true);
        viewStateGroup.hide();
        compareDisclaimer.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the result views, then recomputes the switch buttons because the restored group
     * includes both of them.
     */
    private void hideCompare() {
        compareMode = false;
        compareView.stopCompare();
        compareView.setVisibility(View.INVISIBLE);
        compareButton.setActivated(false);
        viewStateGroup.show();
        updateSwitchButtons();
        compareDisclaimer.setVisibility(View.GONE);
    }

    /**
     * Skips empty text, the text spoken last (ignoring case), anything while speech is playing,
     * and everything before the tutorial is seen. Since the last text is kept, the same prompt
     * twice in a row is spoken once.
     */
    private void speak(String speech) {
        if (!TextUtils.isEmpty(speech) && !speechText.equalsIgnoreCase(speech) && !tts.isSpeaking() && PreferenceHelper.hasShownAcneTutorial()) {
            speechText = speech;
            // Any queued utterance is dropped.
            tts.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * The event name gives the number of the shot about to be taken: with no stored shot it is
     * auto_captured_1.
     */
    private void trackAutoCapture() {
        if (isNoCapture()) {
            YMKAcneCamEvent.of("auto_captured_1").send();
        } else if (isOneCapture()) {
            YMKAcneCamEvent.of("auto_captured_2").send();
        } else if (isTwoCaptures()) {
            YMKAcneCamEvent.of("auto_captured_3").send();
        }
    }

    /**
     * Reports only while the product panel is visible, each product id and routine once per
     * session.
     */
    private void trackProductShow() {
        if (productPanel.getVisibility() == View.VISIBLE) {
            for (Product product : products) {
                if (!productShown.contains(product.getProductId())) {
                    YMKAcneDiagnosticEvent.of("product_show").productId(product.getProductId()).send();
                    productShown.add(product.getProductId());
                }
                if (!productRoutineShown.contains(product.getRoutine())) {
                    YMKAcneDiagnosticEvent.of("product_routine_show").routine(product.getRoutine()).send();
                    productRoutineShown.add(product.getRoutine());
                }
            }
        }
    }

    /**
     * Fixed estimate passed to preview size selection.
     */
    private float estimatedFps() {
        return 15.0F;
    }

    /**
     * Consumes every touch on the barrier view.
     */
    private static boolean onBarrierTouch(View v, MotionEvent event, boolean handled) {
        return true;
    }

    /**
     * This screen has no shopping cart; the LiveCameraView members that follow return fixed
     * answers or do nothing.
     */
    @Override
    public ShoppingCartWidget getShoppingCart() {
        return null;
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public final boolean isSponsored() {
        return false;
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public final void showImageUri(Uri imageUri) {
    }

    @Override
    public void applySku(SkuUnit2 sku, int colorIndex) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setTorch(boolean enable) {
    }

    @Override
    public void showMessage(String text) {
    }

    @Override
    public void openUri(Uri uri) {
    }

    @Override
    public void setProgress(int percent) {
    }

    @Override
    public void setSwitchVisibility(int visibility) {
    }

    @Override
    public void setSwitchEnabled(boolean enable) {
    }

    @Override
    public void setShutterEnabled(boolean enable) {
    }

    /**
     * Counts down on the looper of the thread that creates it, the main thread in onSkinCareCheck,
     * and takes a shot at zero. start always cancels any earlier run first.
     */
    class ShotAndCountdownTimer {
        private int countdown;
        private CountdownTick tick;
        private final Handler handler = new Handler();

        /**
         * Fails the pending tick's future with the nested cancellation type, removes the tick from
         * the handler, hides the countdown text and shows the face region again outside the result
         * page.
         */
        public void cancel() {
            setSkinCareActive(false);
            if (tick != null) {
                tick.result.setException(new Exception());
                handler.removeCallbacks(tick);
                tick = null;
            }

            countdownText.setVisibility(View.GONE);
            takePhotoText.setVisibility(View.GONE);
            faceCenterRegion.setVisibility(inDetail ? View.GONE : View.VISIBLE);
        }

        /**
         * E.g. start(3) shows 3, 2 and 1 at 666 ms steps, about 2 s in all, and then takes the
         * shot.
         */
        void start(int seconds) {
            cancel();
            countdown = seconds;
            tick = new CountdownTick();
            tick.begin();
            faceCenterRegion.setVisibility(View.GONE);
        }

        /**
         * Pauses orientation handling and starts the capture on the capture executor.
         */
        ListenableFuture<Void> capture() {
            cameraPaused.set(true);
            orientationListener.disable();
            SettableFuture<Void> future = SettableFuture.create();
            CameraExecutors.CAPTURE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    captureWhenReady();
                }
            });
            return future;
        }

        private void showCountdown(CharSequence text, float textSizePx) {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(text);
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            takePhotoText.setVisibility(View.VISIBLE);
        }

        class CountdownTick implements Runnable {
            final SettableFuture<Void> result = SettableFuture.create();

            public void begin() {
                setSkinCareActive(true);
                run();
            }

            public void finish() {
                setSkinCareActive(false);
            }

            @Override
            public void run() {
                // A tick with count 0, or one run while skinCareActive is false, goes to the
                // capture branch.
                if (countdown > 0 && isReady()) {
                    showCountdown(String.valueOf(countdown),
                            DimensionUtils.getDimension(new int[]{countdown > 0 ? R.dimen.t126dp : R.dimen.t47dp}));
                    handler.postDelayed(this, 666L);
                    if (showCpu) {
                        coordinator.playSound(1);
                    }
                    countdown--;
                } else {
                    hideTurnArrows();
                    countdownText.setText(null);
                    takePhotoText.setVisibility(View.GONE);
                    result.setFuture(capture());
                    finish();
                }
            }
        }

        /**
         * Cancellation used to fail a tick's future; it logs when constructed.
         */
        class Exception extends CancellationException {
            public Exception() {
                Log.e("AcneCameraCtrl", "ShotAndCountdownTimer#Exception");
            }
        }
    }

    /**
     * Queues camera work on the shared camera executor through a weak reference, so opens, closes
     * and facing switches run in order on that thread and are skipped once the controller is gone.
     */
    private static class CameraRunner {
        private final Executor executor = CameraExecutors.CAMERA_EXECUTOR;
        private final WeakReference<AcneCameraCtrl> ref;

        CameraRunner(AcneCameraCtrl ctrl) {
            ref = new WeakReference<>(ctrl);
        }

        /**
         * A failed preview start releases the camera and clears the field.
         */
        void startPreview() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    AcneCameraCtrl ctrl = ref.get();
                    if (ctrl != null && ctrl.camera != null) {
                        try {
                            ctrl.camera.startPreview();
                        } catch (java.lang.Exception e) {
                            try {
                                ctrl.camera.release();
                            } catch (java.lang.Exception ignored) {
                            }
                            ctrl.camera = null;
                        }
                    }
                }
            });
        }

        /**
         * Disables the buttons on the caller's thread, then starts the camera on the executor and
         * unpauses live makeup on the main thread.
         */
        void open() {
            AcneCameraCtrl ctrl = ref.get();
            if (ctrl == null) {
                return;
            }
            ctrl.setCameraButtonsEnabled(false);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.startCamera();
                    resumeLiveMakeup();
                }

                private void resumeLiveMakeup() {
                    ctrl.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setPaused(false);
                        }
                    });
                }
            });
        }

        void close() {
            AcneCameraCtrl ctrl = ref.get();
            if (ctrl == null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.stopCamera();
                }
            });
        }

        void switchFacing() {
            AcneCameraCtrl ctrl = ref.get();
            if (ctrl == null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.changeCameraFacing();
                }
            });
        }
    }

    /**
     * Shows debug numbers by message code: 1 fps, 2 preview size, 3 estimated fps, 4 bit rate, 5
     * CPU score, 6 GPU score. Outside debug mode every message returns false and no text is set.
     */
    private class FpsOverlayHandler implements Handler.Callback {
        private final boolean enabled;
        private final TextView fpsView;
        private final TextView previewView;
        private final TextView estimatedView;
        private final TextView bitRateView;
        private final TextView cpuView;
        private final TextView gpuView;
        private final DecimalFormat format;

        FpsOverlayHandler() {
            enabled = TestConfigHelper.getInstance().isDebugMode();
            fpsView = (TextView) findView(R.id.cameraFpsTextView);
            previewView = (TextView) findView(R.id.previewSizeTextView);
            estimatedView = (TextView) findView(R.id.estimatedFpsTextView);
            bitRateView = (TextView) findView(R.id.videoBitRateTextView);
            cpuView = (TextView) findView(R.id.cpuBenchmarkTextView);
            gpuView = (TextView) findView(R.id.gpuBenchmarkTextView);
            // One decimal with US symbols, so 29.87 shows as 29.9.
            format = enabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public boolean handleMessage(Message msg) {
            if (!enabled) {
                return false;
            }
            switch (msg.what) {
                case 1:
                    fpsView.setText("FPS : " + format.format(msg.obj));
                    break;
                case 2:
                    previewView.setText("Preview Size : " + msg.obj);
                    break;
                case 3:
                    estimatedView.setText("Estimated FPS : " + format.format(msg.obj));
                    break;
                case 4:
                    bitRateView.setText("Video Bit Rate : " + msg.obj);
                    break;
                case 5:
                    cpuView.setText("CPU Benchmark : " + msg.obj);
                    break;
                case 6:
                    gpuView.setText("GPU Benchmark : " + msg.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Both callbacks do nothing; onSuccess only forwards to an empty onResult.
     */
    private final class EffectResultCallback extends FutureCallbackAdapter<ApplyEffectCtrl.EffectConfig> {
        private final Class<?> type;

        @Override
        public void onSuccess(ApplyEffectCtrl.EffectConfig result) {
            onResult(result);
        }

        EffectResultCallback(Class<?> type) {
            this.type = type;
        }

        public void onResult(ApplyEffectCtrl.EffectConfig newConfig) {
        }

        @Override
        public void onFailure(Throwable thr) {
        }
    }

    /**
     * Pairs a panel with its label, both looked up at construction.
     */
    private class DetectIndicator {
        View view;
        TextView label;

        DetectIndicator(int viewId, int labelId) {
            view = findView(viewId);
            label = (TextView) findView(labelId);
        }

        // 0: no result, 1: not good, 2: ok, 3: good.
        public void setState(int state) {
            if (view != null && label != null) {
                // The view is re-enabled before each state, and only state 0 disables it and
                // clears the label. States 1 to 3 set selected and activated to off and off, off
                // and on, and on and on.
                view.setEnabled(true);
                if (state == 0) {
                    view.setEnabled(false);
                    label.setText("");
                } else if (state == 1) {
                    view.setSelected(false);
                    view.setActivated(false);
                    label.setText(R.string.skin_care_detect_result_not_good);
                } else if (state == 2) {
                    view.setSelected(false);
                    view.setActivated(true);
                    label.setText(R.string.skin_care_detect_result_ok);
                } else if (state == 3) {
                    view.setSelected(true);
                    view.setActivated(true);
                    label.setText(R.string.skin_care_detect_result_good);
                }
            }
        }

        public void setVisibility(int visibility) {
            view.setVisibility(visibility);
            label.setVisibility(visibility);
        }
    }

    /**
     * Called from handleBack when the user leaves the camera screen.
     */
    interface AnalysisListener {
        void onClose();
    }
}
