/*
 * Runs a live-camera skin analysis screen. The camera is opened on a camera executor, and preview
 * frames are center-cropped to the renderer's aspect and fed to the live makeup controller.
 * Streamed quality checks and skin reports update the indicators and score panel, and a complete
 * report starts a countdown that captures automatically. The host must call create, start, resume,
 * pause, stop and destroy in lifecycle order; opening the camera needs three flags (surface ready,
 * screen on, resumed) that surface callbacks, the screen receiver and resume/pause set. After
 * capture a compare view shows before/after images, score taps re-render a per-category analysis,
 * and the diary buttons save the record and open the diary screen.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.FilterGroup;
import com.cyberlink.clgpuimage.FrameRenderer;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.Rotation;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.abtest.ABTestController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SkincarePreviewEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SkincareScoreEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKAcneCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKAcneDiagnosticEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSkincareLivecam;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.LiveDemoConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.makeup.MakeupResources;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceStore;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne.SkinCareTutorialDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne.SkinScoreInputDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.AcneDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareBrandCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.CloudBenchmark;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LastLocationManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.GpuBenchmarkActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCapabilities;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.SkinCareCompareView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye.TutorialHelper;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.debug.TraceTimer;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayLock;
import com.pf.common.utility.ElapsedTimer;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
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
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.utility.CameraFeatureChecker;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.preview.CameraPreviewSize;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.DeviceSize;
import w.dialogs.AlertDialog;

/**
 * Receives surface callbacks, diary load callbacks and live analysis callbacks (SkinCare.Listener)
 * from the live controller. Most LiveCameraView members near the end are fixed answers or no-ops,
 * because this screen has no cart, panels or recording.
 */
public final class SkinCareCtrl implements SurfaceHolder.Callback, LiveCameraView, AcneDaily.Listener,
        SkinCareDaily.Listener, SkinCare.Listener {
    private static final String TAG = "SkinCareCtrl";
    /**
     * Process-wide count of create calls, appended to the brand center key so each instance
     * registers under a distinct key.
     */
    private static int createdCount;
    /**
     * Process-wide; showPerformanceHint sets it with getAndSet, so at most one hint dialog is
     * built per process across instances.
     */
    private static final AtomicBoolean sPerformanceHintShown = new AtomicBoolean(false);
    /**
     * One-shot process-wide gate: the first qualifying low-fps frame clears it, so the hint check
     * is posted only once per process.
     */
    private static boolean sLowFpsCheckPending = true;
    private final Activity activity;
    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final ActivityHost activityHost;
    private final StatusListener backCallback;
    private final ClickListenerFactory clickFactory;
    private final Handler handler;
    private final CameraExecutors effectHost;
    private final WeakCtrlRunner weakRunner;
    /**
     * startCamera opens the camera only when screenOn, resumed and surfaceReady are all true;
     * pause clears all three.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    /**
     * These three preferences are read once at construction; previewFlag and alternateMode are
     * pushed into the live controller in applyPreviewFilter, and countdownSound is checked on
     * every countdown tick.
     */
    private final boolean previewFlag = PreferenceHelper.isPreviewFlagEnabled();
    private final boolean countdownSound = PreferenceHelper.isCountdownSoundEnabled();
    private final boolean alternateMode = PreferenceHelper.isAlternateModeEnabled();
    private final LocationHelper locationHelper;
    private FocusAreaView focusArea;
    private View facingButton;
    private View diaryButton;
    private View backButton;
    private View detectRegion;
    private View scoreRegion;
    private View scorePanel;
    private View helpButton;
    private View compareButton;
    private View faceCenterRegion;
    private SkinCareCompareView compareView;
    private TextView skinAgeText;
    private TextView warningText;
    private TextView countdownText;
    private TextView takePhotoText;
    private TextView totalScoreText;
    private TextView healthText;
    private View healthView;
    private View diaryView;
    private View acneView;
    private Display display;
    private Camera camera;
    private FocusController focusController;
    private int cameraId;
    /**
     * Starts from the intent extra, is toggled by changeCameraFacing, and is recomputed in
     * startCamera from the facing of the camera that actually opened.
     */
    private boolean facingBack = false;
    /**
     * Refreshed in create; when true, resume enables location updates and saving a capture stores
     * the last location.
     */
    private boolean quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunch();
    private PreviewCoordinator previewCoordinator;
    /**
     * Set by selectPreviewSize; startCamera reads its previewSize for the preview callback, so the
     * size must be selected before the callback is installed.
     */
    private LiveMakeupBenchmark.Result benchmark;
    /**
     * True for a 640x480 preview or a negative estimated fps; only the fps listener reads it, to
     * decide on the performance hint.
     */
    private boolean lowResolutionPreview;
    private OrientationEventListener orientationListener;
    private DisplayLock displayLock;
    /**
     * Computed on a background task by refreshSkinDiary; restartPreview uses it to restore the
     * diary button without reloading records.
     */
    private boolean hasSkinRecords;
    /**
     * Paused in pause, restarted in resume and resetTimer; its elapsed value is sent as stay time
     * when a capture starts.
     */
    private ElapsedTimer elapsedTimer;//record the time from enter the camera page to show the skin results
    private SkinCareBrandCenter brandCenter;
    /**
     * Passed to the diary, acne camera and skin care intents so the next screen can look up the
     * same brand center registered in create.
     */
    private String brandCenterKey;
    private TextView detectAcneText;
    private TextView skinDiaryText;
    private TextView bottomBarText;
    /**
     * On success it saves the capture and opens the diary with animated scores on the UI thread;
     * it removes itself on success and on failure, so each registration fires once.
     */
    private final AccountManager.AccountListener accountCallback = new AccountManager.AccountListener() {
        @Override
        public void onSuccess() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveAndOpen(true);
                    }
                });
            }
            AccountManager.removeListener(accountCallback);
            Log.debug(TAG, "SkinCareCtrl onSuccess");
        }

        @Override
        public void onFail(int errorCode) {
            AccountManager.removeListener(accountCallback);
            Log.e(TAG, "SkinCareCtrl onFail");
        }
    };
    /**
     * Screen on also marks the surface ready, because the surface is not recreated when only the
     * screen toggles; screen off clears screenOn so startCamera refuses to open.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOn.set(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn.set(true);
                surfaceReady.set(true);
            }
            Log.debug("isScreenOn", String.valueOf(screenOn.get()));
        }
    };
    /**
     * Non-null while an auto-capture countdown runs; showReport creates it, and pause,
     * prepareRestart and incomplete reports cancel and clear it.
     */
    private ShotAndCountdownTimer shotTimer;
    /**
     * Set in pause and cleared in resume; while true showReport will not start a countdown.
     */
    private boolean paused;
    /**
     * Indexed by SkinCareDaily.Score ordinal and filled from SCORE_VIEW_IDS in bindViews;
     * setScores and clearScores address the entries by ordinal.
     */
    private final ScoreIndicator[] scoreIndicators = new ScoreIndicator[5];
    private boolean comparing;
    private boolean countdownActive;
    /**
     * The latest capture, merged with the live report; the compare view, score taps and diary
     * saving read it, and destroy recycles its original bitmap.
     */
    private LiveMakeupCtrl.CaptureResult captureResult;
    /**
     * Category the user last tapped in result mode; it is passed to the diary so it opens on that
     * score, and restartPreview resets it to ALL.
     */
    private SkinCareDaily.Score selectedScore = SkinCareDaily.Score.ALL;
    /**
     * Set when resume finds the compare view showing (no camera is opened then); restartPreview
     * then recreates the surface instead of reopening a camera that was never opened.
     */
    private boolean pendingRestart;
    /**
     * Filter group installed on the camera view; applyPreviewFilter rebuilds it when missing or
     * when the view holds a different filter.
     */
    private FilterGroup cameraFilter;
    /**
     * Written by the filter group's output-size callback and read by captureSkin on the capture
     * executor; true only once the output size is positive in both dimensions.
     */
    private volatile boolean previewReady;
    /**
     * Incremented for every saved capture and reported as the picture count in the preview
     * analytics events.
     */
    private int captureCount = 0;
    /**
     * With debug or fps logging on, fps values are sampled every 500 ms and sent as handler
     * message 1. Separately, a low frame rate on a low-resolution preview triggers the one-time
     * performance hint.
     */
    private final FrameRenderer.FrameRateListener renderFpsListener = new FrameRenderer.FrameRateListener() {
        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugEnabled()
                || LiveDemoConfigHelper.getInstance().isFpsLogEnabled();
        private final PublishSubject<Float> fpsSubject = PublishSubject.create();
        private final Disposable fpsDisposable =
                fpsSubject.sample(500L, TimeUnit.MILLISECONDS).subscribe(new Consumer<Float>() {
                    @Override
                    public void accept(Float fps) throws Exception {
                        sendFps(fps);
                    }
                }, RxSchedulers.ERROR_LOGGER);

        @Override
        public void onFrameRate(float fps) {
            if (debugEnabled) {
                fpsSubject.onNext(fps);
            }
            // Example: fps 8.5 with lowResolutionPreview true, no hint shown yet and the check
            // still pending clears the pending flag and posts showPerformanceHint(true) to the UI
            // thread; a second slow frame no longer passes.
            if (fps < 10.0F && lowResolutionPreview && !sPerformanceHintShown.get() && sLowFpsCheckPending) {
                sLowFpsCheckPending = false;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPerformanceHint(true);
                    }
                });
            }
        }
    };
    /**
     * Set by applyAspect from the selected preview size and returned by isRecording.
     */
    private boolean aspectInRange;
    /**
     * Cleared by startCamera once a camera opens; while true, orientation changes, reports and
     * check results are dropped.
     */
    private final AtomicBoolean closing = new AtomicBoolean(false);
    private final PublishSubject<Object> previewFrameSubject = PublishSubject.create();
    /**
     * Starts disposed so pause can dispose it before the first subscription exists.
     */
    private Disposable previewDisposable = io.reactivex.disposables.Disposables.disposed();
    /**
     * Quarter-turn index 0 to 3 last seen by the orientation listener; a new event is handled only
     * when its index differs from this.
     */
    private int lastRotation = -1;
    /**
     * True while the orientation listener sees a landscape quarter turn; reports are then
     * discarded and the scores cleared.
     */
    private final AtomicBoolean landscapeMode = new AtomicBoolean(false);
    /**
     * Copy of the latest portrait report; its completeness decides whether a capture is saved, and
     * mergeCaptureResult folds the captured values into it.
     */
    private SkinCare.SkinAnalysisReport lastReport;
    /**
     * Runs once after the next successful camera start and is then reset to a no-op.
     */
    private Runnable pendingTask = Runnables.doNothing();
    private final View.OnClickListener detectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onScoreClicked(v, true);
        }
    };
    private final View.OnClickListener compareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (comparing) {
                stopCompare();
            } else {
                startCompare();
            }
        }
    };
    /**
     * Posted one second after the first preview frame so analysis callbacks start only once frames
     * flow; pause removes it so a late post does not re-register a paused screen.
     */
    private final Runnable registerRunnable = new Runnable() {
        @Override
        public void run() {
            effectHost.getLiveCtrl().setSkinCareListener(SkinCareCtrl.this);
        }
    };
    /**
     * Quality indicators for lighting, frontal face and face-in-circle, driven by
     * onSkinCareCheckResult with states 0 to 3.
     */
    private DetectIndicator lightingIndicator;
    private DetectIndicator faceIndicator;
    private DetectIndicator faceInCircleIndicator;

    /**
     * rootView must be assigned before the handler is created, because DebugInfoHandler looks up
     * its TextViews through findView as soon as it is constructed.
     */
    SkinCareCtrl(Activity activity, ActivityHost activityHost, View rootView, GPUImageCameraView cameraView, StatusListener statusListener) {
        this.activity = activity;
        this.activityHost = activityHost;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.backCallback = statusListener;
        this.clickFactory = new ClickListenerFactory();
        // Main-looper handler whose callback shows debug messages 1 to 6; posted Runnables run
        // normally whatever the callback returns.
        this.handler = new Handler(Looper.getMainLooper(), new DebugInfoHandler());
        this.locationHelper = new LocationHelper(activity, null);
        this.weakRunner = new WeakCtrlRunner(this);
        // The effect host wraps every async apply with ApplyEffectCallback, and its apply task
        // simply calls config.apply() and returns the same config.
        this.effectHost = new CameraExecutors(cameraView, MakeupResources.getInstance(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectConfig> applyEffectAsync(Class<?> creator, ApplyEffectCtrl.EffectConfig config) {
                return FutureHelper.addCallback(super.applyEffectAsync(creator, config), new ApplyEffectCallback(creator));
            }

            @Override
            public Callable<ApplyEffectCtrl.EffectConfig> createApplyTask(final ApplyEffectCtrl.EffectConfig config) {
                return new Callable<ApplyEffectCtrl.EffectConfig>() {
                    @Override
                    public ApplyEffectCtrl.EffectConfig call() throws Exception {
                        config.apply();
                        return config;
                    }
                };
            }
        };
        Intent intent = this.activity.getIntent();
        // A missing extra defaults to the front camera.
        facingBack = intent.getBooleanExtra("CAMERA_FACING_BACK", false);

        this.cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        this.effectHost.getLiveCtrl().setDebugEnabled(TestConfigHelper.getInstance().isDebugEnabled());
        this.effectHost.getLiveCtrl().setAlternateMode(TestConfigHelper.getInstance().isAlternateMode());
        TestConfigHelper.CameraConfigValue externalConfig = TestConfigHelper.getInstance().getCameraConfig();
        this.effectHost.getLiveCtrl().setExternalConfig((externalConfig != null) ? externalConfig.getValue() : null);
        this.effectHost.getLiveCtrl().setSkinCareMode(true);

        // Turns on the skin toner mode in the current effect config before any frame is rendered.
        effectHost.setConfig(
                effectHost.currentConfig()
                        .with(BeautyMode.SKIN_TONER)
                        .build());

        // Both intensities are zeroed in the shared registry and applied, so no face reshaping or
        // eye enlarging is carried into this screen.
        BeautyEffectRegistry.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, 0);
        BeautyEffectRegistry.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, 0);
        BeautyEffectRegistry.getInstance().apply();
    }

    private <V extends View> V findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * In compare mode, back returns to the live preview and resets the stay timer; otherwise it
     * stops the livecam events and hands control to the host listener. Camera failures also route
     * here.
     */
    private void handleBack() {
        if (isCompareShown()) {
            restartPreview();
            resetTimer();
            SkincarePreviewEvent.setSessionSourceId("back").setPage("cam_preview").send();
            //send skin diagnosis show event
            YMKSkincareLivecam.setSessionSourceId("show").send();
        } else {
            //send skin detect back event
            YMKSkincareLivecam.setSessionSourceId("back").send();
            //send preview exit event
            YMKSkincareLivecam.setEnabled(false);
            if (backCallback != null) {
                backCallback.onBack();
            }
        }
    }

    /**
     * previewCoordinator must exist before bindViews, which builds the FocusController from it,
     * and views must be bound before setupListeners attaches listeners to them.
     */
    @SuppressLint("CheckResult")
    public void create() {
        Log.debug(TAG, "Create");
        this.display = activity.getWindowManager().getDefaultDisplay();
        // Seeds lastRotation so the orientation listener only reacts to an actual change.
        lastRotation = display.getRotation() / 90;
        previewCoordinator = new PreviewCoordinator(activity);
        bindViews();
        setupListeners();
        registerScreenReceiver();
        brandCenter = new SkinCareBrandCenter();
        // Subscribing activates the brand center observable; values are ignored and errors are
        // logged.
        brandCenter.observe().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxSchedulers.ERROR_LOGGER);
        ++createdCount;
        brandCenterKey = "SkinCareBrandCenter" + createdCount;
        SkinCareBrandCenter.register(brandCenterKey, brandCenter);
        refreshQuickLaunch();
        CameraFeatureChecker.init(activity);
        Log.debug(TAG, "setIntentFromCamera to false");
        // Clears shared status left by other camera screens: pending, lock and the detected face
        // list.
        StatusManager.getInstance().setPending(false);
        StatusManager.getInstance().setLocked(false);
        StatusManager.getInstance().setDetectedFaces((Collection) Collections.emptyList());
        this.effectHost.getLiveCtrl().setFocusController(focusController);
        //register the callback to get the skin care data
        SkinCareDaily.addListener(this);
        // Loads one week of records; the results come back through onSkinRecordsLoaded and
        // onAcneRecordsLoaded, which refresh the diary and acne buttons.
        SkinCareDaily.load(SkinCareDaily.Period.TITLE_1W, false);
        //register the callback to get the acne data
        AcneDaily.addListener(this);
        AcneDaily.load(SkinCareDaily.Period.TITLE_1W, false);
        //show tutorial if first time
        if (ABTestController.isSkinCareTutorialEnabled()
                && PreferenceStore.getInstance().getBoolean("FIRST_ENTER_SKIN_CARE", true)
                && PermissionChecker.guard(activity).pass()) {
            effectHost.getLiveCtrl().setAnalysisEnabled(false);
            SkinCareTutorialDialog skinCareTutorialDialog = new SkinCareTutorialDialog(activity);
            skinCareTutorialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    PreferenceStore.getInstance().putBoolean("FIRST_ENTER_SKIN_CARE", false);
                    effectHost.getLiveCtrl().setAnalysisEnabled(true);
                }
            });
            skinCareTutorialDialog.show();
        }
    }

    public void start() {
        Log.debug(TAG, "Start");
        focusArea.onStart();
    }

    /**
     * With no capture shown, the UI is reset and the camera is opened, directly if the surface is
     * already ready, otherwise through surfaceCreated. With a capture shown, the camera stays
     * closed, pendingRestart is set and the captured report is redisplayed.
     */
    public void resume() {
        Log.debug(TAG, "Resume");
        paused = false;
        LiveMakeupCtrl.setBusy(false);
        resumed.set(true);
        if (!isCompareShown()) {
            prepareRestart();
            warningText.setText(Globals.getContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
            // With only one camera there is nothing to switch to, so the facing button is hidden.
            if (Camera.getNumberOfCameras() == 1) {
                facingButton.setVisibility(View.INVISIBLE);
            }
            screenOn.set(true);
            // When the surface is not ready, the preview is hidden and the view's visibility is
            // toggled; surfaceCreated then opens the camera once the screen and resume flags are
            // set.
            if (surfaceReady.get()) {
                weakRunner.openCamera();
            } else {
                setPreviewAlpha(false);
                cameraView.setVisibility(View.INVISIBLE);
                cameraView.setVisibility(View.VISIBLE);
            }
            warningText.setText(Globals.getContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
            orientationListener.enable();

            //send show skin detect event
            YMKSkincareLivecam.getInitialId();
            YMKSkincareLivecam.setSessionSourceId("show").send();
            //start timer to record time from enter camera page to show the skin results
            ElapsedTimer timer = this.elapsedTimer;
            if (timer == null) {
                this.elapsedTimer = new ElapsedTimer();
            } else {
                timer.start();
            }
        } else {
            pendingRestart = true;
            // captureResult is non-null here because the compare view is only shown after a
            // capture.
            showReport(captureResult.report, false);
            SkincarePreviewEvent.setSessionSourceId("show").setAcneCamShow(acneView.getVisibility() == View.VISIBLE).setPage("cam_preview").send();
        }
        displayLock.attach(warningText);
        this.effectHost.getLiveCtrl().onResume();
        if (quickLaunch) {
            locationHelper.setEnabled(true);
        }
    }

    /**
     * The analysis listener is detached and the delayed registration removed before the camera
     * closes, so no callbacks reach a paused screen. All three open flags are cleared, so nothing
     * reopens until resume and a ready surface.
     */
    public void pause() {
        Log.debug(TAG, "Pause");
        locationHelper.setEnabled(false);
        orientationListener.disable();
        displayLock.detach();
        handler.removeCallbacks(registerRunnable);
        this.effectHost.getLiveCtrl().setSkinCareListener((SkinCare.Listener) null);
        weakRunner.closeCamera();
        screenOn.set(false);
        resumed.set(false);
        surfaceReady.set(false);
        setPreviewAlpha(false);
        this.effectHost.getLiveCtrl().clearFrame();
        this.effectHost.getLiveCtrl().onPause();
        previewDisposable.dispose();
        //pause timers
        ElapsedTimer timer = this.elapsedTimer;
        if (timer != null) {
            timer.pause();
        }
        paused = true;
        // A running countdown is cancelled; otherwise it could trigger a capture after the user
        // has left.
        ShotAndCountdownTimer timerToStop = this.shotTimer;
        if (timerToStop != null) {
            // Auto stop the timer if the user leaves the page.
            timerToStop.cancel();
            this.shotTimer = null;
        }
    }

    public void stop() {
        Log.debug(TAG, "Stop");
        focusArea.onStop();
    }

    /**
     * Undoes create: the receiver and diary listeners registered there are removed, the captured
     * original bitmap is recycled, the compare view is cleared and the live controller released.
     */
    public void destroy() {
        Log.debug(TAG, "Destroy");
        AccountManager.removeListener(accountCallback);
        activity.unregisterReceiver(screenReceiver);
        previewCoordinator.release();
        LiveMakeupCtrl.CaptureResult result = captureResult;
        // captureResult is null when nothing was captured in this session.
        if (result != null && result.originalImage != null) {
            Log.debug("FABRIC_CANT_DRAW_TAG", "onDestroy - mSkinCareCaptureResult.originalResultImage.recycle()");
            captureResult.originalImage.recycle();
        }
        stopCompareAndPreview();
        this.effectHost.getLiveCtrl().release();
        //unregister the skin care callback
        SkinCareDaily.removeListener(this);
        //unregister the acne callback
        AcneDaily.removeListener(this);
    }

    /**
     * Camera and Enter keys count as a shutter, as does any key CameraCtrl recognizes.
     */
    public boolean isCaptureKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_CAMERA
                || keyCode == KeyEvent.KEYCODE_ENTER
                || CameraCtrl.isShutterKey(keyCode);
    }

    /**
     * Back counts here only while the live controller is busy, so it is treated like a volume key
     * rather than navigating during capture.
     */
    public boolean isVolumeKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_CAMERA
                || (keyCode == KeyEvent.KEYCODE_BACK && LiveMakeupCtrl.isBusy());
    }

    /**
     * Always consumes the back press; handleBack decides between leaving compare mode and leaving
     * the screen.
     */
    public boolean onBackPressed() {
        handleBack();
        return true;
    }

    /**
     * If the screen is off or the activity is not resumed, surfaceReady stays false and resume
     * opens the camera later.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.debug(TAG, "surfaceCreated");
        if (screenOn.get() && resumed.get()) {
            surfaceReady.set(true);
            weakRunner.openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.debug(TAG, "surfaceChanged");
    }

    /**
     * The camera is closed on the camera executor and the preview hidden; surfaceCreated or resume
     * reopens it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.debug(TAG, "surfaceDestroyed");
        surfaceReady.set(false);
        weakRunner.closeCamera();
        setPreviewAlpha(false);
    }

    /**
     * Hides the preview through alpha rather than visibility, so the surface stays alive; the
     * first frame after start sets it back to 1.
     */
    private void setPreviewAlpha(boolean visible) {
        cameraView.setAlpha(visible ? 1F : 0F);
    }

    /**
     * Besides finding views, this wires the diary and acne buttons, builds the score and quality
     * indicators, starts the async diary refreshes and tutorial lookup, and syncs label font
     * sizes.
     */
    private void bindViews() {
        focusArea = findView(R.id.focusAreaView);
        facingButton = findView(R.id.cameraFacingButton);
        diaryButton = findView(R.id.cameraDailyButton);
        backButton = findView(R.id.cameraBackButton);
        detectRegion = findView(R.id.skinDetectRegion);
        scoreRegion = findView(R.id.skinScoreRegion);
        scorePanel = findView(R.id.scorePanel);
        this.focusController = new FocusController(previewCoordinator, focusArea);
        compareView = findView(R.id.detail_image);
        skinAgeText = findView(R.id.skinAge);
        warningText = findView(R.id.faceCenterWaringText);
        faceCenterRegion = findView(R.id.faceCenterRegion);
        countdownText = findView(R.id.countdownTextView);
        takePhotoText = findView(R.id.takePhotoText);
        compareButton = findView(R.id.compareButton);
        totalScoreText = findView(R.id.totalScore);
        healthText = findView(R.id.skinHealthText);
        healthView = findView(R.id.skinHealth);
        diaryView = findView(R.id.skinDiaryBtn);
        diaryView.setOnClickListener(clickFactory.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkincarePreviewEvent.setSessionSourceId("skin_diary").setPicNum(captureCount).setPage("cam_preview").send();
                // Outside compare mode this click only sends the analytics event.
                if (isCompareShown()) {
                    openDiary();
                }
            }
        }));
        acneView = findView(R.id.dectecAcneBtn);
        acneView.setOnClickListener(clickFactory.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SkincarePreviewEvent.setSessionSourceId("acne_cam").setPicNum(captureCount).setPage("cam_preview").send();
                //send cam show event
                YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKINCARE_PREVIEW, null);
                YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKINCARE_PREVIEW, null);

                // Opens the acne camera, forwarding the back-to-makeup flag, the brand center key
                // and this activity as the return target, then finishes this screen.
                Intent intent = new Intent(activity, AcneCamActivity.class);
                intent.putExtra("SKINCAM_BACK_TO_MAKEUPCAM", activity.getIntent() != null ? activity.getIntent().getBooleanExtra("SKINCAM_BACK_TO_MAKEUPCAM", false) : false);
                intent.putExtra("BRAND_CENTER_KEY", brandCenterKey);
                intent.putExtra(Globals.getContext().getString(R.string.BACK_TARGET_CLASS), SkinCareActivity.class);
                SkinCareCtrl.this.activity.startActivity(intent);
                SkinCareCtrl.this.activity.finish();
            }
        }));
        // SCORE_VIEW_IDS must hold at least five ids ordered like SkinCareDaily.Score, since every
        // later lookup indexes by ordinal.
        for (int i = 0; i < scoreIndicators.length; ++i) {
            scoreIndicators[i] = new ScoreIndicator(findView(SkinCareDaily.SCORE_VIEW_IDS[i]));
        }
        lightingIndicator = new DetectIndicator(R.id.detectLightingPanel, R.id.detectLighting);
        faceIndicator = new DetectIndicator(R.id.detectFacePanel, R.id.detectFace);
        faceInCircleIndicator = new DetectIndicator(R.id.detectFaceInCirclePanel, R.id.detectFaceInCircle);

        if (TestConfigHelper.getInstance().isDebugEnabled()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
        refreshSkinDiary();
        refreshAcneDiary();
        loadTutorial();
        detectAcneText = findView(R.id.detectAcneText);
        skinDiaryText = findView(R.id.skinDiaryText);
        bottomBarText = findView(R.id.bottomBarTextSample);
        applyDetectLabel(bottomBarText);
        // Waits until the acne button is visible, then copies the sample label's measured pixel
        // size to both button labels and removes itself, so the copy happens once.
        bottomBarText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left,
                                       int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (acneView.getVisibility() == View.VISIBLE) {
                    bottomBarText.removeOnLayoutChangeListener(this);
                    float fontSize = bottomBarText.getTextSize();
                    detectAcneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    skinDiaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
            }
        });
    }

    /**
     * Compares character counts and uses the longer label as the size sample; on a tie detect_acne
     * is kept. For example, 11 versus 12 characters picks analyze_skin.
     */
    public static void applyDetectLabel(TextView detectTextSample) {
        // Uses the longer of the detect_acne and analyze_skin labels as the size sample.
        String detectAcne = AppContext.get().getString(R.string.detect_acne);
        String analyzeSkin = AppContext.get().getString(R.string.analyze_skin);
        String textSample = detectAcne;
        if (detectAcne.length() < analyzeSkin.length()) {
            textSample = analyzeSkin;
        }
        detectTextSample.setText(textSample);
    }

    /**
     * Without a signed-in user the result is false. Otherwise one week of records is filled out
     * over a three-month period, and any entry makes the diary button visible on completion.
     */
    private void refreshSkinDiary() {
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void param) throws PromisedTask.TaskError {
                UserInfo info = AccountManager.getUserInfo();
                boolean hasSkinRecords = false;
                if (info != null) {
                    TreeMap<Date, SkinCareDaily.SkinRecord> data = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                    TreeMap<Date, SkinCareDaily.SkinRecord> filterData = SkinCareDaily.fillPeriod(new Date(), data, SkinCareDaily.Period.TITLE_3M, false);
                    if (filterData != null && !filterData.isEmpty()) {
                        hasSkinRecords = true;
                    }
                }
                return hasSkinRecords;
            }
        }.execute(null).then(new PromisedTask.Callback<Boolean>() {
            @Override
            protected void onDone(Boolean hasSkinRecords) {
                SkinCareCtrl.this.hasSkinRecords = hasSkinRecords;
                diaryButton.setVisibility(hasSkinRecords ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Skipped when the acne feature is disabled. When records exist, the diary and acne buttons
     * switch to their highlighted colors and the red dot is hidden; nothing reverts the styling
     * when there are none.
     */
    private void refreshAcneDiary() {
        if (!AcneDaily.isEnabled()) {
            return;
        }
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void param) throws PromisedTask.TaskError {
                UserInfo info = AccountManager.getUserInfo();
                boolean hasAcneRecords = false;
                if (info != null) {
                    TreeMap<Date, AcneDaily.AcneRecord> data = AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                    TreeMap<Date, AcneDaily.AcneRecord> filterData = AcneDaily.fillPeriod(new Date(), data,
                            SkinCareDaily.Period.TITLE_3M, false);
                    if (filterData != null && !filterData.isEmpty()) {
                        hasAcneRecords = true;
                    }
                }
                return hasAcneRecords;
            }
        }.execute(null).then(new PromisedTask.Callback<Boolean>() {
            @Override
            protected void onDone(Boolean hasAcneRecords) {
                if (hasAcneRecords) {
                    diaryView.setBackgroundColor(Color.WHITE);
                    ((ImageView) diaryView.findViewById(R.id.skinDiaryImg)).setImageResource(R.drawable.ico_skincare_calendar_green);
                    ((TextView) diaryView.findViewById(R.id.skinDiaryText)).setTextColor(ResourceUtils.getColor(R.color.skin_care_main_style_color));
                    acneView.setBackgroundColor(ResourceUtils.getColor(R.color.skin_care_acne_main_color));
                    ((ImageView) acneView.findViewById(R.id.detectAcneImg)).setImageResource(R.drawable.ico_skincare_camera_wht_l);
                    ((TextView) acneView.findViewById(R.id.detectAcneText)).setTextColor(Color.WHITE);
                    acneView.findViewById(R.id.redDot).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Enables livecam analytics and registers this object as the surface callback, so
     * surfaceCreated and surfaceDestroyed drive camera open and close.
     */
    private void setupListeners() {
        YMKSkincareLivecam.setEnabled(true);
        //send skin event
        YMKSkincareLivecam.getInitialId();
        cameraView.setKeepScreenOn(true);
        cameraView.getHolder().addCallback(this);
        facingButton.setOnClickListener(clickFactory.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching is ignored while the live controller is not idle; controls are
                // disabled until startCamera re-enables them.
                if (LiveMakeupCtrl.isIdle(false, true)) {
                    setControlsVisible(false);
                    weakRunner.switchCamera();
                    //send change camera state clicked event
                    YMKSkincareLivecam.setSessionSourceId("change_camera").send();
                }
            }
        }));
        diaryButton.setOnClickListener(clickFactory.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkincarePreviewEvent.setSessionSourceId("see_diary").setPicNum(captureCount).setPage("cam_preview").send();
                if (isCompareShown()) {
                    openDiary();
                } else {
                    // Outside compare mode nothing is saved: the diary opens directly with the
                    // current score selection and this screen finishes.
                    IntentHelper.startSkinCare(activity, SkinCareActivity.class, false, selectedScore, facingBack, brandCenterKey, false);
                    activity.finish();
                    //send enter skin diary event
                    YMKSkincareLivecam.setSessionSourceId("skin_diary").send();
                    YMKSkincareLivecam.setEnabled(false);
                }
            }
        }));
        backButton.setOnClickListener(clickFactory.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LiveMakeupCtrl.isIdle(false, true)) {
                    handleBack();
                }
            }
        }));
        // Reacts only to changes between quarter turns, and ignores events while no camera is
        // open, the angle is unknown or closing is set.
        orientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (camera == null || orientation == ORIENTATION_UNKNOWN || closing.get()) {
                    return;
                }
                // Rounds to the nearest quarter turn: 44 gives 89/90 = 0, 46 gives 91/90 = 1, 300
                // gives 345/90 = 3, and 350 wraps to 35/90 = 0.
                int currentRotation = ((orientation + 45) % 360) / 90;
                if (currentRotation == lastRotation) {
                    return;
                }
                lastRotation = currentRotation;
                // Indexes 1 and 3 are landscape. Entering landscape clears the scores and shows
                // the landscape warning; leaving it changes nothing here, and later check results
                // overwrite the text.
                boolean isLandscape = (lastRotation == 1 || lastRotation == 3);
                if (isLandscape != landscapeMode.get()) {
                    landscapeMode.set(isLandscape);
                    if (isLandscape) {
                        resetScores();
                        warningText.setText(Globals.getContext().getString(R.string.skin_care_landscape_warning));
                    }
                }
            }
        };
        displayLock = new DisplayLock(activity);
    }

    /**
     * Null views are skipped; a null listener removes any existing click listener instead of
     * wrapping.
     */
    private void setClickListeners(View.OnClickListener listener, View... views) {
        for (View view : views) {
            if (view != null) {
                if (listener != null) {
                    view.setOnClickListener(clickFactory.wrap(listener));
                } else {
                    view.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * The camera button action is also registered, but the receiver only acts on screen on and
     * screen off.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CAMERA_BUTTON);
        activity.registerReceiver(screenReceiver, filter);
    }

    private void refreshQuickLaunch() {
        quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunch();
        runBenchmarkIfNeeded();
    }

    /**
     * Runs only while no benchmark is stored and the camera permission is granted. If a cloud
     * result exists, portrait (1) and landscape (0) levels are estimated from its fps and pixel
     * count, saved and marked done; either way this branch returns. Otherwise the low-end flag is
     * refreshed from stored data.
     */
    private void runBenchmarkIfNeeded() {
        // The cloud result is only used once the camera permission is granted.
        if (!QuickLaunchPreferenceHelper.Benchmark.isDone() && PermissionFlow.hasPermission(activity, Manifest.permission.CAMERA)) {
            CloudBenchmark.BenchmarkResult benchmarkResult = CloudBenchmark.getResult();
            if (benchmarkResult != null) {
                QuickLaunchPreferenceHelper.Benchmark.setSource(benchmarkResult.source);
                CloudBenchmark.ModelPerformance cloudResult = benchmarkResult.model;
                DeviceSize res = new DeviceSize(cloudResult.res_width, cloudResult.res_height);
                // For example, a 1280x720 cloud resolution gives 921600 pixels for the estimates.
                float pixels = res.getWidth() * res.getHeight();
                LiveMakeupBenchmark.Result portraitResult = CameraFeatureChecker.estimate(1, cloudResult.fps, pixels);
                LiveMakeupBenchmark.Result landscapeResult = CameraFeatureChecker.estimate(0, cloudResult.fps, pixels);
                saveBenchmark(new GpuBenchmarkActivity.BenchmarkResult.Builder()
                        .setSize(res)
                        .setCpuFps(cloudResult.cpu_fps)
                        .setGpuFps(cloudResult.fps)
                        .setFrontLevel(CameraFeatureChecker.toLevel(portraitResult))
                        .setBackLevel(CameraFeatureChecker.toLevel(landscapeResult))
                        .build());
                QuickLaunchPreferenceHelper.Benchmark.setMaxResolution(res);
                QuickLaunchPreferenceHelper.Benchmark.markDone();
            }
            return;
        }
        CameraCapabilities.updateLowEnd();
    }

    /**
     * Fails immediately when no camera is open or the controller is busy; otherwise the controls
     * are disabled and the capture runs on the capture executor.
     */
    private ListenableFuture<Void> analyzeAndCapture(SkinCare.SkinAnalysisParameters parameters, String clickEvent) {
        if (camera != null && LiveMakeupCtrl.isIdle(false, true)) {
            setControlsVisible(false);
            return captureWithAnalysis(parameters, clickEvent);
        }
        return Futures.immediateFailedFuture(new IllegalStateException("Camera is not ready"));
    }

    /**
     * Despite its name this enables or disables the back and facing buttons rather than changing
     * visibility; disabling also turns off the animation.
     */
    private void setControlsVisible(boolean visible) {
        ViewUtils controls = ViewUtils.of(new View[]{backButton, facingButton});
        if (!visible) {
            controls.setAnimate(false);
        }
        controls.setEnabled(visible);
    }

    private void setNavVisible(boolean visible) {
        if (visible) {
            backButton.setVisibility(View.VISIBLE);
            facingButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
            facingButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The preview and controls are hidden on the UI thread, then the camera is stopped and started
     * synchronously on the calling thread; clearFrame drops the last frame so it is not shown
     * after reopening.
     */
    private void reopenCamera() {
        Log.debug(TAG, "reopenCamera");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewAlpha(false);
                setControlsVisible(false);
            }
        });
        stopCamera();
        if (effectHost.getLiveCtrl() != null) {
            effectHost.getLiveCtrl().clearFrame();
        }
        startCamera();
    }

    /**
     * Runs on the camera executor through switchCamera. The facing is flipped only after the old
     * camera is stopped, and the reopen goes back through openCamera so startCamera's checks
     * apply.
     */
    private void changeCameraFacing() {
        Log.debug(TAG, "changeCameraFacing");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewAlpha(false);
            }
        });
        stopCamera();
        if (effectHost.getLiveCtrl() != null) {
            effectHost.getLiveCtrl().clearFrame();
        }
        Globals.post(new Runnable() {
            @Override
            public void run() {
                facingBack = !facingBack;
                weakRunner.openCamera();
            }
        });
    }

    /**
     * Shown when the device is marked low end or a non-cloud check asks for it, and the user has
     * not chosen never to see it again; getAndSet keeps it to one dialog per process. Checking the
     * box persists that choice.
     */
    private synchronized void showPerformanceHint(boolean nonCloud) {
        boolean hasShown = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
        if ((CameraCapabilities.getLowEnd() || nonCloud) && !hasShown) {
            if (sPerformanceHintShown.getAndSet(true)) {
                return;
            }
            new AlertDialog.AlertDialogBuilder(activity).checkBoxStyle()
                    .setMessage(R.string.camera_live_makeup_warning_message)
                    .setCheckBoxText(R.string.Message_Dialog_Do_not_ask_me_agian)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.CheckBoxListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            if (isChecked) {
                                PreferenceHelper.putBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                            }
                        }
                    }).show();
        }
    }

    boolean hasCameraPermission() {
        return PermissionFlow.hasPermissions(activity, CameraCtrl.getRequiredPermissions());
    }

    /**
     * Persists the benchmark sizes, fps and levels, then refreshes the low-end flag from the saved
     * values.
     */
    private static void saveBenchmark(GpuBenchmarkActivity.BenchmarkResult result) {
        QuickLaunchPreferenceHelper.Benchmark.setResult(result.size, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.Benchmark.setPortraitLevel(result.frontLevel);
        QuickLaunchPreferenceHelper.Benchmark.setLandscapeLevel(result.backLevel);
        CameraCapabilities.updateLowEnd();
    }

    /**
     * Message 1 feeds the debug fps view; stopCamera sends -1 so the display shows the camera has
     * stopped.
     */
    private void sendFps(float fps) {
        handler.obtainMessage(1, Float.valueOf(fps)).sendToTarget();
    }

    /**
     * Synchronized with stopCamera so open and close never interleave. It opens only when no
     * camera exists and all three flags are set, then selects the preview size, sets orientation
     * and focus, installs the frame callback, hands the camera to the live controller and posts
     * the remaining setup to the main thread.
     */
    private synchronized void startCamera() {
        boolean surfaceAvailable = surfaceReady.get() && screenOn.get() && resumed.get();
        if (camera == null && surfaceAvailable) {
            Log.debug(TAG, "startCamera");
            try {
                cameraId = CameraFeatureChecker.findCameraId(facingBack ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
                try {
                    camera = Camera.open(cameraId);
                } catch (Exception e) {
                    if (camera != null) {
                        try {
                            camera.release();
                        } catch (Exception e1) {
                            // Ignore this
                        }
                    }
                    camera = null;
                    boolean permissionApps = PackageUtils.isInstalled(Globals.getContext(), "com.huawei.pmplus")
                            || PackageUtils.isInstalled(Globals.getContext(), "com.lbe.security.miui")
                            || Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || Build.MANUFACTURER.equalsIgnoreCase("HUAWEI");
                    if (!permissionApps) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(R.string.camera_permission_warning_message);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(R.string.camera_permission_warning_message);
                            }
                        });
                    }
                    handleBack();
                    return;
                }
                // Cleared once a camera is open, so orientation and analysis callbacks are
                // accepted again.
                closing.set(false);
                // Must run before the preview callback is created, since the callback reads
                // benchmark.previewSize.
                applyAspect(selectPreviewSize());
                // Recomputed from the opened camera, so rotation and mirroring below use the
                // facing actually in use.
                facingBack = (Camera.CameraInfo.CAMERA_FACING_BACK == CameraFeatureChecker.getFacing(cameraId));
                Log.debug("FacingBack", String.valueOf(facingBack));
                // Fetched after selectPreviewSize applied its own settings; the focus block below
                // may replace the focus mode chosen there.
                Camera.Parameters parameters = camera.getParameters();
                setDisplayOrientation();

                // set focus mode
                if (LiveDemoConfigHelper.getInstance().isFocusModeEnabled()) {
                    if (CameraFeatureChecker.supportsContinuousPicture(parameters)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        if (facingBack) {
                            // On the back camera, focus movement marks the live controller busy,
                            // which makes isIdle checks refuse captures and switches until focus
                            // settles.
                            camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                                @Override
                                public void onAutoFocusMoving(boolean start, Camera camera) {
                                    Log.debug("onAutoFocusMoving", String.valueOf(start));
                                    if (start) {
                                        LiveMakeupCtrl.setBusy(true);
                                    } else {
                                        LiveMakeupCtrl.setBusy(false);
                                    }
                                }
                            });
                        }
                    } else if (CameraFeatureChecker.supportsAutoFocus(parameters)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
                camera.setParameters(parameters);
                final int previewW = benchmark.previewSize.width;
                final int previewH = benchmark.previewSize.height;
                // Each camera open installs a fresh callback, so firstFrame and the tracked frame
                // size restart per open.
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    private boolean firstFrame = true;

                    // for debugging
                    private final TraceTimer cropDebug = TraceTimer.create(TestConfigHelper.getInstance().isDebugEnabled(), "cropNV21");

                    // Last frame size pushed to the live controller; it is updated only when a
                    // cropped frame differs.
                    private int frameW = previewW;
                    private int frameH = previewH;

                    // Runs on the GL draw queue and emits into previewFrameSubject;
                    // subscribeFrames takes the first emission to reveal the preview.
                    private final Runnable postFrame = new Runnable() {
                        @Override
                        public void run() {
                            previewFrameSubject.onNext(this);
                        }
                    };

                    @Override
                    public void onPreviewFrame(byte[] data, Camera c) {
                        if (data == null) {
                            return;
                        }
                        try {
                            // The first frame attaches the fps listener and schedules listener
                            // registration a second later; later frames queue postFrame, so the
                            // reveal is triggered from the second frame on.
                            if (firstFrame) {
                                cameraView.setRenderFrameRateListener(renderFpsListener);
                                handler.postDelayed(registerRunnable, 1000L);
                            } else {
                                effectHost.getCameraView().getGPUImage().runOnDraw(postFrame);
                            }
                            int frameLimitW = cameraView.getGPUImage().getRenderer().getFrameWidth();
                            int frameLimitH = cameraView.getGPUImage().getRenderer().getFrameHeight();
                            final LiveMakeupCtrl.CameraFrame frame;
                            try {
                                // buildFrame may crop the NV21 bytes in place and shrink the
                                // reported size.
                                frame = buildFrame(data, previewW, previewH, frameLimitW, frameLimitH);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                Camera.Size cameraSize = c.getParameters().getPreviewSize();
                                String msg = String.format(Locale.US, "data.length=%d, previewW=%d, previewH=%d, " +
                                                "frameW=%d, frameH=%d, cameraW=%d, cameraH=%d",
                                        data.length, previewW, previewH,
                                        frameLimitW, frameLimitH,
                                        cameraSize.width, cameraSize.height);
                                Log.report(TAG, msg, e);
                                return;
                            }
                            // A size change caused by cropping is pushed to both the controller
                            // and the live filter before the frame is processed.
                            if (frame.width != frameW || frame.height != frameH) {
                                frameW = frame.width;
                                frameH = frame.height;
                                if (camera != null) {
                                    effectHost.getLiveCtrl().setFrameSize(camera.new Size(frameW, frameH));
                                }
                                effectHost.getLiveCtrl().getLiveFilter().setFrameSize(frameW, frameH);
                            }
                            effectHost.getLiveCtrl().processFrame(frame);
                        } finally {
                            firstFrame = false;
                        }
                    }

                    // Computes how the raw buffer is rotated relative to the display, orients the
                    // renderer limits to match, then center-crops the buffer to the limits'
                    // aspect. If the camera info cannot be read, the frame is returned uncropped.
                    private LiveMakeupCtrl.CameraFrame buildFrame(byte[] data, int previewW, int previewH, int frameLimitW, int frameLimitH) {
                        LiveMakeupCtrl.CameraFrame frame = new LiveMakeupCtrl.CameraFrame();
                        frame.data = data;
                        frame.width = previewW;
                        frame.height = previewH;
                        frame.firstFrame = firstFrame;
                        Camera.CameraInfo info;
                        try {
                            info = CameraFeatureChecker.getCameraInfo(cameraId);
                        } catch (Exception e) {
                            Log.e(TAG, "onApplyOnPreview", e);
                            return frame;
                        }
                        int degrees = 0;
                        switch (display.getRotation()) {
                            case Surface.ROTATION_0:
                                degrees = 0;
                                break;
                            case Surface.ROTATION_90:
                                degrees = 90;
                                break;
                            case Surface.ROTATION_180:
                                degrees = 180;
                                break;
                            case Surface.ROTATION_270:
                                degrees = 270;
                                break;
                        }
                        int dataRotation;
                        if (!facingBack) {
                            // Front cameras are mirrored, hence the negated angle. Example: sensor
                            // orientation 270 at display rotation 0 gives (360 - 270) % 360 = 90;
                            // a back sensor at 90 with display rotation 0 gives 90 as well.
                            dataRotation = (360 - (info.orientation + degrees) % 360) % 360;
                        } else {
                            dataRotation = (info.orientation - degrees + 360) % 360;
                        }
                        Rotation rotation;
                        switch (dataRotation) {
                            case 90:
                                rotation = Rotation.ROTATION_90;
                                break;
                            case 180:
                                rotation = Rotation.ROTATION_180;
                                break;
                            case 270:
                                rotation = Rotation.ROTATION_270;
                                break;
                            default:
                                rotation = Rotation.NORMAL;
                                break;
                        }
                        // For 90 and 270 the limits already match the buffer's layout; for 0 and
                        // 180 width and height are swapped before comparing aspects.
                        if (rotation != Rotation.ROTATION_270 && rotation != Rotation.ROTATION_90) {
                            // Swap the frame limits
                            int w = frameLimitH;
                            frameLimitH = frameLimitW;
                            frameLimitW = w;
                        }
                        float height = previewH;
                        float width = previewW;
                        // Compares height/width of the preview with width/height of the limits.
                        // Example: preview 1280x720 against limits 1080x1920 at ROTATION_90 gives
                        // 0.5625 for both, so no crop is done.
                        float previewAspect = height / width;
                        float limitAspect = (float) frameLimitW / frameLimitH;
                        if (previewAspect != limitAspect) {
                            final Rect toCrop;
                            // Example: preview 1280x960 against limits 1080x1920 gives 0.75 /
                            // 0.5625 = 1.33, so the height is cropped: newH = alignTo16(720) =
                            // 720, top = 120, giving Rect(0, 120, 1280, 840).
                            if (previewAspect / limitAspect >= 1.0F) {
                                // Crop height
                                int newH = alignTo16((int) (width * limitAspect));
                                int top = (previewH - newH) / 2;
                                toCrop = new Rect(0, top, previewW, newH + top);
                            } else {
                                // Crop width
                                int newW = alignTo16((int) (height / limitAspect));
                                int left = (previewW - newW) / 2;
                                toCrop = new Rect(left, 0, newW + left, previewH);
                            }
                            TraceTimer.Tick tick = cropDebug.start();
                            // Crops within the same array; the frame keeps that array and takes
                            // the crop rectangle's dimensions.
                            CameraFeatureChecker.cropNV21(data, previewW, previewH, toCrop);
                            tick.close();
                            frame.data = data;
                            frame.width = toCrop.width();
                            frame.height = toCrop.height();
                        }
                        return frame;
                    }

                    // Aligns down to a multiple of 16.
                    private int alignTo16(int l) {
                        // For example, 1000 becomes 992 and 720 stays 720.
                        return l - l % 16;
                    }
                });
                // The camera is handed to the live controller before the main-thread setup posted
                // below starts the preview.
                effectHost.getLiveCtrl().setCamera(camera, cameraId);
                setupCameraParameters();
                pendingTask.run();
                pendingTask = Runnables.doNothing();
            } catch (Exception e) {
                Log.debug(TAG, "startCamera", e);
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
        // Reached when a camera already exists or opening is not allowed yet; only an existing
        // camera re-enables the controls.
        if (camera != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setControlsVisible(true);
                }
            });
        }
    }

    /**
     * Runs on the main thread: layout, focus controller, filter queue and controls first, then the
     * first-frame subscription, and last the preview start on the camera executor. The
     * subscription precedes startPreview because a PublishSubject does not replay earlier
     * emissions.
     */
    private void setupCameraParameters() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraView.requestLayout();
                    updateFocusController();
                    applyPreviewFilter();
                    setControlsVisible(true);
                    subscribeFrames();
                    primeView();
                    weakRunner.startPreview();
                } catch (Exception e) {
                    Log.e(TAG, "setupCameraParameters", e);
                }
            }

            private void subscribeFrames() {
                // take(1) reacts only to the first drawn frame: the preview becomes visible and
                // analysis setup is posted. On error the preview is revealed anyway so the screen
                // does not stay blank.
                previewDisposable = previewFrameSubject.take(1L).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        setPreviewAlpha(true);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPreviewReady();
                            }
                        });
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable tr) {
                        setPreviewAlpha(true);
                    }
                });
            }

            // Sets alpha to 1 and straight back to 0, so the preview stays hidden until the first
            // frame arrives.
            private void primeView() {
                setPreviewAlpha(true);
                setPreviewAlpha(false);
            }
        });
    }

    /**
     * All four analysis targets are enabled at level 50. Analysis turns on unless the tutorial is
     * pending (first-enter flag true and A/B flag on); in that case the tutorial's dismiss
     * listener turns it on.
     */
    private void onPreviewReady() {
        effectHost.getLiveCtrl().setAnalysisTargets(true, true, true, true);
        effectHost.getLiveCtrl().setAnalysisLevel(50);
        if (!PreferenceStore.getInstance().getBoolean("FIRST_ENTER_SKIN_CARE", true) || !ABTestController.isSkinCareTutorialEnabled()) {
            effectHost.getLiveCtrl().setAnalysisEnabled(true);
        }
    }

    /**
     * Orientation depends on both display rotation and the camera id, so it is set per open.
     */
    private void setDisplayOrientation() {
        if (camera != null) {
            int result = CameraFeatureChecker.getDisplayOrientation(display.getRotation(), cameraId);
            camera.setDisplayOrientation(result);
        }
    }

    /**
     * A local copy is null-checked; the facing is set after the camera so the controller uses the
     * current camera.
     */
    private void updateFocusController() {
        FocusController controller = this.focusController;
        if (controller != null) {
            controller.setCamera(camera);
            this.focusController.setFacingBack(facingBack);
        }
    }

    /**
     * Does nothing when no camera is open. The fps listener is detached and -1 sent, the preview
     * is stopped, and the live controller is told the camera is gone before release; stop and
     * release errors are only logged.
     */
    synchronized void stopCamera() {
        if (camera == null) {
            return;
        }
        Log.debug(TAG, "stopCamera");
        cameraView.setRenderFrameRateListener(null);
        sendFps(-1.0F);
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.e(TAG, "stopCamera", e);
        }
        this.effectHost.getLiveCtrl().onCameraReleased();
        try {
            camera.release();
        } catch (Exception e) {
            Log.e(TAG, "stopCamera", e);
        }
        camera = null;
    }

    /**
     * Shown when a capture yields no complete report; pressing OK returns to live preview and
     * restarts the stay timer.
     */
    private void showAnalysisStatusWarning() {
        new AlertDialog.AlertDialogBuilder(activity).simpleStyle()
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restartPreview();
                        resetTimer();
                    }
                })
                .setMessage(R.string.skin_care_analysis_status_warning)
                .show();
    }

    /**
     * Runs on the capture executor. Before the filter reports a positive output size it re-enables
     * the controls and returns a cancelled future. Otherwise a capture is saved only when the last
     * live report is complete and the capture succeeded; any other outcome completes the future
     * and shows the status warning.
     */
    private ListenableFuture<Void> captureSkin(final SkinCare.SkinAnalysisParameters parameters) {
        if (!previewReady) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setControlsVisible(true);
                }
            });
            return Futures.immediateCancelledFuture();
        }
        final SettableFuture<Void> future = SettableFuture.create();
        effectHost.getLiveCtrl().capture(new LiveMakeupCtrl.CaptureCallback() {
            @Override
            public void onCaptured(final LiveMakeupCtrl.CaptureResult result) {
                // Completeness is judged on lastReport, the live report, not on the captured
                // report.
                if (isReportComplete(lastReport) && result.success) {
                    FutureHelper.addCallback(saveCapture(result), new FutureCallbackAdapter<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                        }

                        @Override
                        public void onComplete() {
                            future.set(null);
                        }
                    });
                    return;
                }
                future.set(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAnalysisStatusWarning();
                    }
                });
            }

            @Override
            public void onImageReady() {
                Log.debug("PICTURE_TAKEN", "[CameraCtrl] - onImageReady");
                // The camera is closed as soon as the image is available, before the result is
                // processed.
                weakRunner.closeCamera();
            }
        }, facingBack, true, parameters);
        return future;
    }

    /**
     * The work is wrapped by the permission guard and posted to the main thread. It merges the
     * result, optionally shows a test score-input dialog, and then shows the compare view with all
     * categories selected, restarts the timer, counts the capture and completes the future.
     */
    private ListenableFuture<Void> saveCapture(final LiveMakeupCtrl.CaptureResult result) {
        final SettableFuture<Void> future = SettableFuture.create();
        final ActivityUtils.EffectTask task = PermissionChecker.guard(activity);
        handler.post(PermissionChecker.wrap(task, new Runnable() {
            @Override
            public void run() {
                final SkinCareCtrl ctrl = SkinCareCtrl.this;
                captureResult = ctrl.mergeCaptureResult(result);
                if (TestConfigHelper.getInstance().isSkinScoreInputEnabled()) {
                    SkinScoreInputDialog dialog = new SkinScoreInputDialog(activity, captureResult.report);
                    dialog.setOnDismissListener(PermissionChecker.wrap(task, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onDismissed(dialog);
                        }
                    }));
                    dialog.show();
                } else {
                    save();
                }
            }

            private void onDismissed(DialogInterface dialog) {
                save();
            }

            private void save() {
                if (quickLaunch) {
                    LastLocationManager.getInstance().updateLocation(locationHelper.getLocation());
                }
                showCaptureResult(false);
                applyReport(captureResult.report, true);
                AnalysisFlags flags = new AnalysisFlags(true, true, true, true);
                applyAnalysisFlags(flags);
                resetTimer();
                ++captureCount;
                SkincarePreviewEvent.setSessionSourceId("show").setAcneCamShow(acneView.getVisibility() == View.VISIBLE).setPage("cam_preview").send();
                future.set(null);
            }
        }));
        return future;
    }

    /**
     * Starts from the live report and replaces a category only when the captured value differs by
     * more than 10. Example: live spot 70, captured 85 gives a difference of 15, so 85 is used;
     * captured 78 gives 8, so 70 is kept. Total score and age are taken from the capture only when
     * the live value is 0. The merge changes lastReport itself.
     */
    private LiveMakeupCtrl.CaptureResult mergeCaptureResult(LiveMakeupCtrl.CaptureResult in) {
        final SkinCare.SkinAnalysisReport report = lastReport;
        if (report != null) {
            if (Math.abs(report.spot_report - in.report.spot_report) > 10) {
                report.spot_report = in.report.spot_report;
            }
            if (Math.abs(report.texture_report - in.report.texture_report) > 10) {
                report.texture_report = in.report.texture_report;
            }
            if (Math.abs(report.wrinkle_report - in.report.wrinkle_report) > 10) {
                report.wrinkle_report = in.report.wrinkle_report;
            }
            if (Math.abs(report.dark_circle_report - in.report.dark_circle_report) > 10) {
                report.dark_circle_report = in.report.dark_circle_report;
            }
            if (report.total_score == 0) {
                report.total_score = in.report.total_score;
            }
            if (report.skin_age == 0) {
                report.skin_age = in.report.skin_age;
            }
            // The merged result is always marked successful; without a live report the capture is
            // returned as is.
            return new LiveMakeupCtrl.CaptureResult(in.originalImage, in.afterImage, in.beforeImage, in.faces, report, true);
        }
        return in;
    }

    /**
     * Switches to result mode: rotation tracking and live analysis stop, the before and after
     * images are loaded, score taps are enabled, and the diary and acne buttons appear. The
     * compare listener is attached but the button stays hidden.
     */
    private void showCaptureResult(boolean sendEvent) {
        orientationListener.disable();
        compareView.reset();
        compareView.setBeforeImage(captureResult.beforeImage);
        compareView.setAfterImage(captureResult.afterImage);
        compareView.setVisibility(View.VISIBLE);
        backButton.setClickable(true);
        facingButton.setVisibility(View.INVISIBLE);
        compareButton.setVisibility(View.GONE);
        compareButton.setOnClickListener(compareClickListener);
        diaryButton.setVisibility(View.GONE);
        effectHost.getLiveCtrl().setSkinCareListener((SkinCare.Listener) null);
        setScoreIndicatorsEnabled(true);
        setFaceCenterVisible(false);
        LiveMakeupCtrl.setBusy(false);
        YMKSkincareLivecam.setEnabled(false);
        diaryView.setVisibility(View.VISIBLE);
        acneView.setVisibility(!AcneDaily.isEnabled() ? View.GONE : View.VISIBLE);
    }

    /**
     * Cancels a pending countdown and clears the scores while keeping the controls disabled until
     * the camera is ready.
     */
    private void prepareRestart() {
        ShotAndCountdownTimer timer = this.shotTimer;
        if (timer != null) {
            timer.cancel();
            this.shotTimer = null;
        }
        setControlsVisible(false);
        setNavVisible(true);
        resetScores();
    }

    /**
     * Zeroes and animates the four scores, blanks the quality indicators, unchecks the categories
     * and leaves result mode.
     */
    private void resetScores() {
        setScores(true, 0, 0, 0, 0);
        clearIndicators();
        clearScores();
        setResultMode(false);
    }

    /**
     * Returns from compare mode to live preview. If the camera was never opened in this resume
     * (pendingRestart), the surface is recreated so surfaceCreated opens it; otherwise the camera
     * is reopened directly.
     */
    private void restartPreview() {
        stopCompareAndPreview();
        LiveMakeupCtrl.setBusy(false);
        prepareRestart();
        selectedScore = SkinCareDaily.Score.ALL;
        orientationListener.enable();
        diaryButton.setVisibility(hasSkinRecords ? View.VISIBLE : View.INVISIBLE);
        warningText.setText(Globals.getContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
        diaryView.setVisibility(View.GONE);
        acneView.setVisibility(View.GONE);
        if (pendingRestart) {
            pendingRestart = false;
            if (Camera.getNumberOfCameras() == 1) {
                facingButton.setVisibility(View.INVISIBLE);
            }
            screenOn.set(true);
            setPreviewAlpha(false);
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setVisibility(View.VISIBLE);
        } else {
            reopenCamera();
        }
    }

    /**
     * Clears the compare view and the controller's last result, shows the face circle again and
     * re-enables livecam analytics.
     */
    private void stopCompareAndPreview() {
        stopCompare();
        compareView.setVisibility(View.GONE);
        compareView.clear();
        compareButton.setVisibility(View.GONE);
        setFaceCenterVisible(true);
        effectHost.getLiveCtrl().clearResult();
        YMKSkincareLivecam.setEnabled(true);
    }

    private void setFaceCenterVisible(boolean visible) {
        faceCenterRegion.setVisibility(visible ? View.VISIBLE : View.GONE);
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
        return effectHost;
    }

    /**
     * The countdown reads this through isReady, so cancelling the countdown also stops its ticks
     * from continuing.
     */
    @Override
    public boolean isReady() {
        return countdownActive;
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
     * Plays the shutter sound, sends the capture event with the elapsed stay time (0 without a
     * timer), and chains captureSkin's future from the capture executor into the returned one.
     */
    private ListenableFuture<Void> captureWithAnalysis(final SkinCare.SkinAnalysisParameters parameters, String eventId) {
        previewCoordinator.playSound(2);
        //send skin start capture event and timer
        YMKSkincareLivecam.Builder event = YMKSkincareLivecam.setSessionSourceId(eventId);
        ElapsedTimer timer = this.elapsedTimer;
        event.setStaytime(timer != null ? timer.getElapsed() : 0L).send();
        final SettableFuture<Void> future = SettableFuture.create();
        CameraExecutors.CAPTURE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                future.setFuture(captureSkin(parameters));
            }
        });
        return future;
    }

    /**
     * Queued on the effect host. It loads any demo filter config, applies the skin care effect at
     * intensity 50, and installs a filter group whose output size sets previewReady.
     */
    private void applyPreviewFilter() {
        effectHost.queue(new Runnable() {
            @Override
            public void run() {
                Log.debug(TAG, "applyOnPreview");
                CLMakeupLiveFilter filter = effectHost.getLiveCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().hasFilterConfig()) {
                    filter.setConfig(LiveDemoConfigHelper.getInstance().getFilterConfig());
                }
                effectHost.getLiveCtrl().applySkinCareEffect();
                effectHost.getLiveCtrl().setIntensity(50);
                effectHost.getLiveCtrl().setPreviewFlag(previewFlag);
                effectHost.getLiveCtrl().setAlternateMode(alternateMode);
                // A new group is built when none exists or the view holds a different filter, so a
                // reopen does not wrap the live filter twice.
                if (cameraFilter == null || cameraFilter != cameraView.getFilter()) {
                    cameraFilter = new FilterGroup() {
                        @Override
                        public void onOutputSizeChanged(int width, int height) {
                            Log.debug(TAG, "onOutputSizeChanged width " + width + " height " + height);
                            super.onOutputSizeChanged(width, height);
                            previewReady = width > 0 && height > 0;
                        }
                    };
                    cameraFilter.addFilter(filter);
                    cameraView.setFilter(cameraFilter);
                }
            }
        });
    }

    /**
     * Picks the preview size from the supported sizes using the stored CPU fps and maximum pixel
     * count, with a range of 15. The preview uses NV21, the picture size is set only when a
     * supported picture size matches exactly, and AUTO focus is preferred over continuous.
     */
    private CameraPreviewSize selectPreviewSize() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        float cpuFps = QuickLaunchPreferenceHelper.Benchmark.getCpuFps();
        DeviceSize size = QuickLaunchPreferenceHelper.Benchmark.getMaxResolution();
        // For example, a stored maximum of 1920x1080 passes 2073600 pixels as the limit.
        benchmark = LiveMakeupBenchmark.select(supportedPreviewSizes, cpuFps, size.getWidth() * size.getHeight(), benchmarkRange());
        CameraPreviewSize result = benchmark.previewSize;
        effectHost.getLiveCtrl().getLiveFilter().setFrameSize(result.width, result.height);
        parameters.setPreviewSize(result.width, result.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        logBenchmark(benchmark);
        for (Camera.Size size1 : parameters.getSupportedPictureSizes()) {
            if (size1.width == result.width && size1.height == result.height) {
                parameters.setPictureSize(result.width, result.height);
            }
        }
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        effectHost.getLiveCtrl().setPreviewSize(result);
        // Marked low resolution for exactly 640x480 or when the estimate is negative.
        lowResolutionPreview = benchmark.previewSize.width == 640 && benchmark.previewSize.height == 480 || benchmark.estimatedFps < 0.0F;
        return result;
    }

    /**
     * Sends the preview size, estimated fps, bit rate and CPU/GPU benchmarks as debug messages 2
     * to 6.
     */
    private void logBenchmark(LiveMakeupBenchmark.Result benchmark) {
        handler.obtainMessage(2, benchmark.previewSize.width + "x" + benchmark.previewSize.height).sendToTarget();
        handler.obtainMessage(3, Float.valueOf(benchmark.estimatedFps)).sendToTarget();
        handler.obtainMessage(4, Integer.valueOf(benchmark.videoBitRate)).sendToTarget();
        handler.obtainMessage(5, Float.valueOf(QuickLaunchPreferenceHelper.Benchmark.getCpuBenchmark())).sendToTarget();
        handler.obtainMessage(6, Float.valueOf(QuickLaunchPreferenceHelper.Benchmark.getGpuBenchmark())).sendToTarget();
    }

    @Override
    public boolean isRecording() {
        return aspectInRange;
    }

    /**
     * Runs on the main thread under the permission guard. The open range excludes its endpoints:
     * 1920x1080 gives 1.7778 and is inside, 1280x960 gives 1.3333 and 2160x1080 gives 2.0, both
     * outside.
     */
    private void applyAspect(final CameraPreviewSize size) {
        handler.post(PermissionChecker.wrap(PermissionChecker.guard(activity), new Runnable() {
            @Override
            public void run() {
                Range<Float> range = Range.open(1.6777778F, 1.8777778F);
                float aspect = (float) size.width / size.height;
                aspectInRange = range.contains(aspect);
            }
        }));
    }

    /**
     * Reports arrive off the main thread and are posted. In portrait a copy is stored, so later
     * merging does not alter the object passed in; in landscape the stored report is dropped and
     * an empty report shown.
     */
    @Override
    public void onSkinAnalysisReport(final SkinCare.SkinAnalysisReport report) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (closing.get()) {
                    return;
                }
                if (!landscapeMode.get()) {
                    lastReport = copyReport(report);
                    showReport(report, true);
                } else {
                    lastReport = null;
                    showReport((SkinCare.SkinAnalysisReport) null, true);
                }
            }
        });
    }

    private SkinCare.SkinAnalysisReport copyReport(SkinCare.SkinAnalysisReport src) {
        SkinCare.SkinAnalysisReport report = new SkinCare.SkinAnalysisReport();
        report.wrinkle_report = src.wrinkle_report;
        report.spot_report = src.spot_report;
        report.texture_report = src.texture_report;
        report.dark_circle_report = src.dark_circle_report;
        report.total_score = src.total_score;
        report.skin_age = src.skin_age;
        return report;
    }

    /**
     * Starts a three-step countdown when no timer runs, the report is complete, the screen is not
     * paused and no capture is shown; an incomplete or null report cancels a running countdown.
     * The score panel is updated in either case.
     */
    private void showReport(final SkinCare.SkinAnalysisReport report, final boolean animateScore) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (closing.get()) {
                    return;
                }
                if (shotTimer == null && isReportComplete(report) && !paused && !isCompareShown()) {
                    // Take the picture automatically after a countdown.
                    shotTimer = new ShotAndCountdownTimer();
                    shotTimer.start(3);
                }
                if (shotTimer != null && !isReportComplete(report)) {
                    shotTimer.cancel();
                    shotTimer = null;
                }
                applyReport(report, animateScore);
            }
        });
    }

    /**
     * A complete report lights the panel and fills in the scores; otherwise the panel is dimmed to
     * 0.4 alpha, all categories unchecked and the scores zeroed.
     */
    private void applyReport(SkinCare.SkinAnalysisReport report, boolean animateScore) {
        boolean enable = isReportComplete(report);
        setResultMode(enable);
        if (enable) {
            scorePanel.setAlpha(1F);
            scorePanel.setActivated(true);
            totalScoreText.setText(String.valueOf(report.total_score));
            skinAgeText.setText(String.valueOf(report.skin_age));
            setScores(animateScore, report.spot_report, report.wrinkle_report, report.texture_report, report.dark_circle_report);
        } else {
            applyAnalysisFlags(new AnalysisFlags(false, false, false, false));
            scorePanel.setAlpha(0.4F);
            scorePanel.setActivated(false);
            setScores(animateScore, 0, 0, 0, 0);
        }
    }

    /**
     * A category whose score is 0 is shown disabled.
     */
    private void setScores(boolean animate, int spot, int wrinkle, int texture, int darkCircle) {
        scoreIndicators[SkinCareDaily.Score.SPOT.ordinal()].setScore(spot, animate);
        scoreIndicators[SkinCareDaily.Score.SPOT.ordinal()].setScoreEnabled(spot != 0);

        scoreIndicators[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(wrinkle, animate);
        scoreIndicators[SkinCareDaily.Score.WRINKLE.ordinal()].setScoreEnabled(wrinkle != 0);

        scoreIndicators[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(texture, animate);
        scoreIndicators[SkinCareDaily.Score.TEXTURE.ordinal()].setScoreEnabled(texture != 0);

        scoreIndicators[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(darkCircle, animate);
        scoreIndicators[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScoreEnabled(darkCircle != 0);
    }

    /**
     * Unchecks the four categories, then re-enables all five indicators, including the one outside
     * the four scored categories.
     */
    private void clearScores() {
        scoreIndicators[SkinCareDaily.Score.SPOT.ordinal()].setChecked(false, false);
        scoreIndicators[SkinCareDaily.Score.WRINKLE.ordinal()].setChecked(false, false);
        scoreIndicators[SkinCareDaily.Score.TEXTURE.ordinal()].setChecked(false, false);
        scoreIndicators[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setChecked(false, false);
        for (ScoreIndicator indicator : scoreIndicators) {
            indicator.setScoreEnabled(true);
        }
    }

    private void clearIndicators() {
        if (lightingIndicator != null) {
            lightingIndicator.setState(0);
        }
        if (faceIndicator != null) {
            faceIndicator.setState(0);
        }
        if (faceInCircleIndicator != null) {
            faceInCircleIndicator.setState(0);
        }
    }

    /**
     * Any zero field, or a null report, counts as incomplete, so the countdown and saving require
     * all six values to be nonzero.
     */
    private static boolean isReportComplete(SkinCare.SkinAnalysisReport report) {
        return report != null
                && report.skin_age != 0
                && report.total_score != 0
                && report.spot_report != 0
                && report.wrinkle_report != 0
                && report.texture_report != 0
                && report.dark_circle_report != 0;
    }

    /**
     * In result mode the detect region is replaced by the score region, and the health view and
     * four scores become clickable; leaving result mode removes those listeners and shows the face
     * circle.
     */
    private void setResultMode(boolean resultModeEnabled) {
        detectRegion.setVisibility(resultModeEnabled ? View.GONE : View.VISIBLE);
        scoreRegion.setVisibility(resultModeEnabled ? View.VISIBLE : View.GONE);
        setClickListeners(resultModeEnabled ? detectClickListener : null,
                healthView,
                scoreIndicators[SkinCareDaily.Score.SPOT.ordinal()].getView(),
                scoreIndicators[SkinCareDaily.Score.WRINKLE.ordinal()].getView(),
                scoreIndicators[SkinCareDaily.Score.TEXTURE.ordinal()].getView(),
                scoreIndicators[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView());
        setFaceCenterVisible(!resultModeEnabled);
        YMKSkincareLivecam.markScoreShown(resultModeEnabled);
    }

    /**
     * Maps each quality value to an indicator state: lighting 2 gives OK and 3 gives good; frontal
     * 2 gives good; area 3 gives good; other nonzero values give not good. Any 0 marks the result
     * not ready and blanks all three indicators.
     */
    @Override
    public void onSkinCareCheckResult(final SkinCare.SkinCareCheckResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (closing.get()) {
                    return;
                }
                if (result != null && !landscapeMode.get()) {
                    int lightingQuality = result.m_lighting_quality;
                    int areaState = 3;
                    int hiddenState = 0;
                    int notReady;
                    int lightingState;
                    if (lightingQuality != 0) {
                        switch (lightingQuality) {
                            case 2:
                                notReady = 0;
                                lightingState = 2;
                                break;
                            case 3:
                                notReady = 0;
                                lightingState = 3;
                                break;
                            default:
                                notReady = 0;
                                lightingState = 1;
                                break;
                        }
                    } else {
                        notReady = 1;
                        lightingState = 0;
                    }
                    int frontalQuality = result.m_face_frontal_quality;
                    int frontalState;
                    if (frontalQuality != 0) {
                        if (frontalQuality != 2) {
                            frontalState = 1;
                        } else {
                            frontalState = 3;
                        }
                    } else {
                        notReady = 1;
                        frontalState = 0;
                    }
                    int areaQuality = result.m_face_area_quality;
                    if (areaQuality != 0) {
                        if (areaQuality != 3) {
                            areaState = 1;
                        }
                    } else {
                        notReady = 1;
                        areaState = 0;
                    }
                    lightingIndicator.setState(notReady != 0 ? 0 : lightingState);
                    faceIndicator.setState(notReady != 0 ? 0 : frontalState);
                    faceInCircleIndicator.setState(notReady == 0 ? areaState : hiddenState);
                    // Warnings follow priority: lighting first, then frontal, then area. Example:
                    // lighting 2, frontal 2, area 1 with a face detected gives states 2, 3, 1, and
                    // area quality 1 selects the too-far-away text.
                    if (result.m_is_face_detected && notReady == 0) {
                        if (1 == lightingState) {
                            warningText.setText(Globals.getContext().getString(R.string.skin_care_light_warning));
                        } else if (1 == frontalState) {
                            warningText.setText(Globals.getContext().getString(R.string.skin_care_frontal_face_warning));
                        } else if (1 == areaState) {
                            if (result.m_face_area_quality != 1) {
                                warningText.setText(Globals.getContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
                            } else {
                                warningText.setText(Globals.getContext().getString(R.string.skin_care_too_far_away));
                            }
                        } else {
                            warningText.setText("");
                        }
                    } else {
                        // No face, or a not-ready result, falls back to the
                        // keep-your-face-inside-the-circle prompt.
                        warningText.setText(Globals.getContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
                    }
                } else {
                    clearIndicators();
                }
            }
        });
    }

    /**
     * Covers only the four category views; disabling also turns off animation.
     */
    private void setScoreIndicatorsEnabled(boolean enable) {
        ViewUtils indicators = ViewUtils.of(new View[]{scoreIndicators[SkinCareDaily.Score.SPOT.ordinal()].getView(),
                scoreIndicators[SkinCareDaily.Score.WRINKLE.ordinal()].getView(),
                scoreIndicators[SkinCareDaily.Score.TEXTURE.ordinal()].getView(),
                scoreIndicators[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()});
        if (!enable) {
            indicators.setAnimate(false);
        }
        indicators.setEnabled(enable);
    }

    /**
     * Tapping the already selected view does nothing. Each category view builds parameters for
     * that category alone; any other view (the health view) selects all four. Indicators are
     * disabled here and re-enabled when cropAndStore shows the result again.
     */
    private void onScoreClicked(View view, boolean sendEvent) {
        if (view.isSelected()) {
            return;
        }
        setScoreIndicatorsEnabled(false);
        AnalysisFlags latestFlags;
        SkinCare.SkinAnalysisParameters parameters;
        String eventId;
        if (view == scoreIndicators[SkinCareDaily.Score.WRINKLE.ordinal()].getView()) {
            latestFlags = new AnalysisFlags(true, false, false, false);
            parameters = buildParameters(latestFlags);
            selectedScore = SkinCareDaily.Score.WRINKLE;
            isCompareShown();
            eventId = "wrinkle";
        } else if (view == scoreIndicators[SkinCareDaily.Score.SPOT.ordinal()].getView()) {
            latestFlags = new AnalysisFlags(false, true, false, false);
            parameters = buildParameters(latestFlags);
            selectedScore = SkinCareDaily.Score.SPOT;
            isCompareShown();
            eventId = "spot";
        } else if (view == scoreIndicators[SkinCareDaily.Score.TEXTURE.ordinal()].getView()) {
            latestFlags = new AnalysisFlags(false, false, true, false);
            parameters = buildParameters(latestFlags);
            selectedScore = SkinCareDaily.Score.TEXTURE;
            isCompareShown();
            eventId = "texture";
        } else if (view == scoreIndicators[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()) {
            latestFlags = new AnalysisFlags(false, false, false, true);
            parameters = buildParameters(latestFlags);
            selectedScore = SkinCareDaily.Score.DARK_CIRCLE;
            isCompareShown();
            eventId = "dark_circle";
        } else {
            latestFlags = new AnalysisFlags(true, true, true, true);
            parameters = buildParameters(latestFlags);
            selectedScore = SkinCareDaily.Score.ALL;
            eventId = isCompareShown() ? "all" : null;
        }
        runScoreAnalysis(parameters, eventId, latestFlags, sendEvent);
    }

    /**
     * Acts only in compare mode: it checks the chosen categories, sends the event and re-renders
     * the before image for them.
     */
    private void runScoreAnalysis(SkinCare.SkinAnalysisParameters parameters, String eventId, AnalysisFlags latestFlags, boolean animateScore) {
        if (isCompareShown()) {
            applyAnalysisFlags(latestFlags);
            SkincarePreviewEvent.setSessionSourceId(eventId)
                    .setAcneCamShow(acneView.getVisibility() == View.VISIBLE)
                    .setPage("cam_preview")
                    .send();
            cropAndStore(parameters, captureResult, animateScore);
        }
    }

    private void openDiary() {
        saveAndOpen(false);
    }

    /**
     * Writes the original image and a face avatar on a background task, saves the record only if
     * both succeed, then navigates to the diary. A busy session blocks the UI meanwhile, and both
     * completion and error close it.
     */
    private void saveAndOpen(final boolean animateScore) {
        final Date now = new Date();
        String recordName = SkinCareDaily.getRecordName(now);
        final String originalPath = SkinCareDaily.getOriginalPath(recordName);
        final String avatarPath = SkinCareDaily.getAvatarPath(recordName);
        final BusySession lock = activityHost.createSession(500L, 0);

        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void param) throws PromisedTask.TaskError {
                if (saveImages()) {
                    saveRecord();
                }
                return null;
            }

            private boolean saveImages() {
                File file = new File(originalPath);
                // When the folder is missing and cannot be created, nothing is written and no
                // record is saved.
                if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                    return false;
                }
                Bitmaps.Writer.DEFAULT.write(captureResult.originalImage, file);
                Bitmap crop = null;
                try {
                    // The avatar is cut around the first face; an empty face list throws here, and
                    // the original file is then deleted and no record saved.
                    crop = SkinCareDaily.createAvatar(captureResult.originalImage, captureResult.faces.get(0).faceRect);
                    File saveToFile = new File(avatarPath);
                    Bitmaps.Writer.DEFAULT.write(crop, saveToFile);
                } catch (Exception e) {
                    file.delete();
                    e.printStackTrace();
                    return false;
                } finally {
                    if (crop != null) {
                        crop.recycle();
                    }
                }
                return true;
            }

            private void saveRecord() {
                SkinCareDaily.SkinRecord skinRecord = new SkinCareDaily.SkinRecord();
                skinRecord.date = now;
                skinRecord.originalUrl = Uri.fromFile(new File(originalPath));
                skinRecord.avatarUrl = Uri.fromFile(new File(avatarPath));
                skinRecord.spot = captureResult.report.spot_report;
                skinRecord.texture = captureResult.report.texture_report;
                skinRecord.wrinkle = captureResult.report.wrinkle_report;
                skinRecord.darkCircle = captureResult.report.dark_circle_report;
                skinRecord.totalScore = captureResult.report.total_score;
                skinRecord.skinAge = captureResult.report.skin_age;
                skinRecord.time = now;
                skinRecord.deviceInfo = new SkinCareDaily.DeviceInfo();
                skinRecord.deviceInfo.manufacture = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
                skinRecord.deviceInfo.model = Build.MODEL.toLowerCase(Locale.US).trim();
                SkinCareDaily.save(skinRecord);

                //send score event
                new SkincareScoreEvent(
                        skinRecord.skinAge,
                        skinRecord.totalScore,
                        skinRecord.spot,
                        skinRecord.wrinkle,
                        skinRecord.texture,
                        skinRecord.darkCircle
                ).send();
            }
        }.execute(null).then(new PromisedTask.Callback<Void>() {
            @Override
            protected void onDone(Void v) {
                YMKSkincareLivecam.setEnabled(false);
                finishBusy();
                String targetClassName = activity.getResources().getString(R.string.BACK_TARGET_CLASS);
                Class targetClass = (Class) activity.getIntent().getSerializableExtra(targetClassName);
                // The stored back target is reused only when it is the acne camera or skin care
                // screen. Example: a null extra, or any other class, sends the user to
                // SkinCareActivity.
                boolean fromOtherPlace = targetClass == null || (!targetClass.equals(AcneCamActivity.class) && !targetClass.equals(SkinCareActivity.class));
                IntentHelper.startSkinCare(activity, fromOtherPlace ? SkinCareActivity.class : targetClass, animateScore, selectedScore, facingBack, brandCenterKey, false);
                activity.finish();
            }

            @Override
            protected void onError(int err) {
                super.onError(err);
                ToastUtils.show(R.string.more_error);
                finishBusy();
            }

            private void finishBusy() {
                lock.close();
                setScoreIndicatorsEnabled(true);
            }
        });
    }

    /**
     * Non-live parameters with only the flagged categories enabled.
     */
    private SkinCare.SkinAnalysisParameters buildParameters(AnalysisFlags flags) {
        return SkinCare.SkinAnalysisParameters.create().setLive(false).setWrinkle(flags.wrinkle).setSpot(flags.spot)
                .setTexture(flags.texture).setDarkCircle(flags.darkCircle);
    }

    /**
     * With all four flags the health view is selected, no category is checked and the text shadows
     * are removed; with a subset, those categories are checked and the shadows restored.
     */
    private void applyAnalysisFlags(AnalysisFlags flags) {
        final boolean all = flags.wrinkle && flags.spot && flags.texture && flags.darkCircle;
        scoreIndicators[SkinCareDaily.Score.SPOT.ordinal()].setChecked(flags.spot && !all, true);
        scoreIndicators[SkinCareDaily.Score.WRINKLE.ordinal()].setChecked(flags.wrinkle && !all, true);
        scoreIndicators[SkinCareDaily.Score.TEXTURE.ordinal()].setChecked(flags.texture && !all, true);
        scoreIndicators[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setChecked(flags.darkCircle && !all, true);
        healthView.setSelected(all);
        if (all) {
            healthText.setShadowLayer(0F, 0, 0, Color.TRANSPARENT);
            totalScoreText.setShadowLayer(0F, 0, 0, Color.TRANSPARENT);
        } else {
            healthText.setShadowLayer(2F, 1F, 1F, Color.BLACK);
            totalScoreText.setShadowLayer(2F, 1F, 1F, Color.BLACK);
        }
    }

    /**
     * Compare-view visibility is the single test this class uses for whether a captured result is
     * on screen.
     */
    private boolean isCompareShown() {
        return compareView.getVisibility() == View.VISIBLE;
    }

    /**
     * On a background task the original image is read into an ARGB int array and the chosen
     * categories are rendered over it; a 1280x720 image needs 921600 ints. A non-null render
     * replaces the before image in captureResult, and either way the busy session closes and the
     * result view is shown again.
     */
    private void cropAndStore(final SkinCare.SkinAnalysisParameters parameters, final LiveMakeupCtrl.CaptureResult result, final boolean animateScore) {
        final BusySession busy = activityHost.createSession(500L, 0);
        class CropTask extends PromisedTask<Void, Void, Bitmap> {
            @Override
            protected Bitmap run(Void param) {
                // Missing parameters, result, faces or original image yield null, and the previous
                // images are kept.
                if (parameters != null && result != null && !CollectionUtils.isEmpty((Collection) result.faces) && result.originalImage != null) {
                    int width = result.originalImage.getWidth();
                    int height = result.originalImage.getHeight();
                    int[] pixels = new int[width * height];
                    result.originalImage.getPixels(pixels, 0, width, 0, 0, width, height);
                    return effectHost.getLiveCtrl().renderAnalysis(width, height, parameters, pixels);
                }
                return null;
            }

            void onResult(Bitmap cropped) {
                if (cropped != null) {
                    captureResult = new LiveMakeupCtrl.CaptureResult(result.originalImage, result.afterImage, cropped, result.faces, result.report, result.success);
                }
                finishBusy();
            }

            @Override
            protected void onError(PromisedTask.TaskError e) {
                super.onError(e);
                finishBusy();
            }

            private void finishBusy() {
                busy.close();
                stopCompare();
                showCaptureResult(animateScore);
            }
        }
        final CropTask task = new CropTask();
        task.execute(null).then(new PromisedTask.Callback<Bitmap>() {
            @Override
            protected void onDone(Bitmap cropped) {
                task.onResult(cropped);
            }
        });
    }

    /**
     * Shows the compare overlay and marks the compare button active.
     */
    private void startCompare() {
        comparing = true;
        compareView.showCompare();
        SkincarePreviewEvent.setSessionSourceId("compare")
                .setPage("cam_preview")
                .send();
        compareButton.setActivated(true);
    }

    private void stopCompare() {
        comparing = false;
        compareView.hideCompare();
        compareButton.setActivated(false);
    }

    /**
     * Loaded records only trigger a fresh check; the period and records passed in are not used.
     */
    @Override
    public void onAcneRecordsLoaded(SkinCareDaily.Period period, TreeMap<Date, AcneDaily.AcneRecord> records) {
        refreshAcneDiary();
    }

    @Override
    public void onSkinRecordsLoaded(SkinCareDaily.Period period, TreeMap<Date, SkinCareDaily.SkinRecord> records) {
        refreshSkinDiary();
    }

    /**
     * Pauses, resets and restarts the stay timer, so the next capture event measures from now;
     * without a timer nothing happens.
     */
    private void resetTimer() {
        ElapsedTimer timer = this.elapsedTimer;
        if (timer != null) {
            timer.pause();
            this.elapsedTimer.reset();
            this.elapsedTimer.start();
        }
    }

    /**
     * The help button is shown only when the tutorial post ids include the skin care one; tapping
     * it opens that post. Load errors are only logged.
     */
    private void loadTutorial() {
        TutorialHelper.loadPostIds().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onTutorialLoaded((Map) o);
            }

            public void onTutorialLoaded(Map<String, Long> map) throws Exception {
                helpButton = findView(R.id.cameraHelpButton);
                if (helpButton != null && TutorialHelper.hasPostId(TutorialHelper.SKIN_CARE.getButtonId())) {
                    helpButton.setVisibility(View.VISIBLE);
                    helpButton.setOnClickListener(activityHost.getClickListenerFactory().wrap(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            YMKSkincareLivecam.setSessionSourceId("tutorial").send();
                            Uri uri = TutorialHelper.getPostUri(TutorialHelper.SKIN_CARE.getButtonId());
                            Intents.openUri(activity, uri, null, null);
                        }
                    }));
                }
            }
        }, new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onError((Throwable) o);
            }

            public void onError(Throwable e) throws Exception {
                Log.d(TAG, "", e);
            }
        });
    }

    private void setCountdownActive(boolean countdownActive) {
        this.countdownActive = countdownActive;
    }

    /**
     * Fixed range value passed to LiveMakeupBenchmark.select when choosing the preview size.
     */
    private float benchmarkRange() {
        return 15.0F;
    }

    /**
     * No shopping cart exists on this screen; this and the following no-op members satisfy
     * LiveCameraView without any effect.
     */
    @Override
    public ShoppingCartWidget getShoppingCart() {
        return null;
    }

    public boolean hasShoppingCart() {
        return false;
    }

    public final boolean isTryoutMode() {
        return false;
    }

    public void onPanelOpened() {}

    public void onPanelClosed() {}

    @Override
    public final void showImageUri(Uri uri) {}

    @Override
    public void applySku(SkuUnit2 sku, int position) {}

    public void showHint(CharSequence hint) {}

    public void setPanelVisible(boolean visible) {}

    public void onLookApplied(String lookId) {}

    public void onVideoSaved(Uri uri) {}

    public void onCategorySelected(int category) {}

    public void onIntensityChanged(int intensity) {}

    public void setFaceDetected(boolean detected) {}

    public void setRecording(boolean recording) {}

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public final boolean isSponsored() {
        return false;
    }

    @Override
    public void showLoading() {}

    @Override
    public void hideLoading() {}

    @Override
    public void setTitle(CharSequence title) {}

    @Override
    public void setTorch(boolean on) {}

    /**
     * One of the few interface callbacks that acts: it shows the message as a toast.
     */
    @Override
    public void showMessage(String message) {
        ToastUtils.show(message);
    }

    @Override
    public void openUri(Uri redirectUri) {
        Intents.openUri(activity, redirectUri, null, null);
    }

    @Override
    public void setProgress(int progress) {}

    @Override
    public void setSwitchEnabled(boolean enabled) {}

    @Override
    public void setSwitchVisibility(int visibility) {}

    @Override
    public void setShutterEnabled(boolean enabled) {}

    /**
     * Created inside a runnable posted to the main handler, so its own Handler is bound to the
     * main looper and the ticks run there.
     */
    class ShotAndCountdownTimer {
        private int remaining;
        private CountdownTick tick;
        private final Handler handler = new Handler();

        /**
         * Clears countdownActive first so a pending tick's isReady check fails, fails the tick's
         * future with CountdownCancelled, removes the queued tick and hides both labels. Safe to
         * call when nothing is running.
         */
        public void cancel() {
            setCountdownActive(false);
            CountdownTick current = tick;
            if (current != null) {
                current.result.setException(new CountdownCancelled());
                handler.removeCallbacks(tick);
                tick = null;
            }
            countdownText.setVisibility(View.GONE);
            takePhotoText.setVisibility(View.GONE);
        }

        /**
         * Any earlier countdown is cancelled before a new tick starts; the first tick runs
         * synchronously.
         */
        void start(int countdown) {
            cancel();
            remaining = countdown;
            tick = new CountdownTick();
            tick.start();
        }

        /**
         * Starts an all-category capture on the capture executor under the event id auto_captured.
         */
        ListenableFuture<Void> capture() {
            SettableFuture<Void> future = SettableFuture.create();
            CameraExecutors.CAPTURE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    AnalysisFlags flags = new AnalysisFlags(true, true, true, true);
                    analyzeAndCapture(buildParameters(flags), "auto_captured");
                }
            });
            return future;
        }

        private void showCountdown(CharSequence remaining, float size) {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(remaining);
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            takePhotoText.setVisibility(View.VISIBLE);
        }

        class CountdownTick implements Runnable {
            final SettableFuture<Void> result = SettableFuture.create();

            public void start() {
                setCountdownActive(true);
                run();
            }

            public void finish() {
                setCountdownActive(false);
            }

            /**
             * Example with start(3): "3" shows at once, "2" after 666 ms, "1" after 1332 ms, and
             * at about 2 seconds remaining is 0, so the labels clear and the capture begins.
             */
            @Override
            public void run() {
                if (remaining > 0 && isReady()) {
                    showCountdown(String.valueOf(remaining),
                            ResourceUtils.getDimension(new int[]{remaining > 0 ? R.dimen.t126dp : R.dimen.t47dp}));
                    handler.postDelayed(this, 666L);
                    if (countdownSound) {
                        previewCoordinator.playSound(1);
                    }
                    --remaining;
                } else {
                    countdownText.setText(null);
                    takePhotoText.setVisibility(View.GONE);
                    result.setFuture(capture());
                    finish();
                }
            }
        }

        /**
         * Logs an error each time one is created, so every cancelled countdown leaves a log line.
         */
        class CountdownCancelled extends CancellationException {
            public CountdownCancelled() {
                Log.e(TAG, "ShotAndCountdownTimer#Exception");
            }
        }
    }

    /**
     * A checked category is shown as the view's selected state; the animate argument is ignored,
     * and onScoreClicked reads isSelected to skip repeat taps.
     */
    private class ScoreIndicator extends SkinCareDaily.ScoreItem {
        ScoreIndicator(View indicator) {
            super(indicator);
        }

        @Override
        public void setChecked(boolean value, boolean animate) {
            if (view != null && value != view.isSelected()) {
                view.setSelected(value);
            }
        }
    }

    /**
     * Which of the four analysis categories apply; all true means the whole-face view.
     */
    private static class AnalysisFlags {
        boolean wrinkle;
        boolean spot;
        boolean texture;
        boolean darkCircle;

        AnalysisFlags(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle) {
            this.wrinkle = wrinkle;
            this.spot = spot;
            this.texture = texture;
            this.darkCircle = darkCircle;
        }
    }

    /**
     * Runs camera start, open, close and switch on CameraExecutors.CAMERA_EXECUTOR through a weak
     * reference; each call does nothing once the controller has been collected.
     */
    private static class WeakCtrlRunner {
        private final Executor executor = CameraExecutors.CAMERA_EXECUTOR;
        private final WeakReference<SkinCareCtrl> ref;

        WeakCtrlRunner(SkinCareCtrl ctrl) {
            ref = new WeakReference<>(ctrl);
        }

        /**
         * If startPreview fails, the camera is released and cleared, and the UI thread shows the
         * no-camera toast and backs out.
         */
        void startPreview() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final SkinCareCtrl ctrl = ref.get();
                    if (ctrl != null && ctrl.camera != null) {
                        try {
                            ctrl.camera.startPreview();
                        } catch (Exception e) {
                            Log.e(TAG, "startPreview", e);
                            ctrl.effectHost.getLiveCtrl().onCameraReleased();
                            try {
                                ctrl.camera.release();
                            } catch (Exception ex) {}
                            ctrl.camera = null;
                            ctrl.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(R.string.launcherNoCameraAvailable);
                                    ctrl.handleBack();
                                }
                            });
                        }
                    }
                }
            });
        }

        /**
         * Controls are disabled on the calling thread first; after startCamera the busy flag is
         * cleared on the main thread, whether or not a camera opened.
         */
        void openCamera() {
            final SkinCareCtrl ctrl = ref.get();
            if (ctrl == null) {
                return;
            }
            ctrl.setControlsVisible(false);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.startCamera();
                    resetBusy();
                }

                private void resetBusy() {
                    ctrl.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setBusy(false);
                        }
                    });
                }
            });
        }

        void closeCamera() {
            final SkinCareCtrl ctrl = ref.get();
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

        void switchCamera() {
            final SkinCareCtrl ctrl = ref.get();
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
     * Returns false when debug is off, leaving messages unhandled. Codes: 1 fps, 2 preview size, 3
     * estimated fps, 4 video bit rate, 5 CPU and 6 GPU benchmark.
     */
    private class DebugInfoHandler implements Handler.Callback {
        private final boolean enabled = TestConfigHelper.getInstance().isDebugEnabled();

        private final TextView fpsView = findView(R.id.cameraFpsTextView);
        private final TextView previewSizeView = findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsView = findView(R.id.estimatedFpsTextView);
        private final TextView bitRateView = findView(R.id.videoBitRateTextView);
        private final TextView cpuView = findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuView = findView(R.id.gpuBenchmarkTextView);
        /**
         * The formatter exists only in debug mode, and only the enabled path uses it.
         */
        private final DecimalFormat formatter = enabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;

        @SuppressLint("SetTextI18n")
        @Override
        public boolean handleMessage(Message msg) {
            if (!enabled) {
                return false;
            }
            switch (msg.what) {
                case 1:
                    // Example: 29.64f displays as "FPS : 29.6", and the -1 sent on stop displays
                    // as "FPS : -1.0".
                    fpsView.setText("FPS : " + formatter.format(msg.obj));
                    break;
                case 2:
                    previewSizeView.setText("Preview Size : " + msg.obj);
                    break;
                case 3:
                    estimatedFpsView.setText("Estimated FPS : " + formatter.format(msg.obj));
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
     * Success is forwarded to an empty onApplied and failures are ignored, so effect applies here
     * only complete the futures.
     */
    private final class ApplyEffectCallback extends FutureCallbackAdapter<ApplyEffectCtrl.EffectConfig> {
        private final Class<?> targetClass;

        ApplyEffectCallback(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        @Override
        public void onSuccess(ApplyEffectCtrl.EffectConfig appliedConfig) {
            onApplied(appliedConfig);
        }

        public void onApplied(ApplyEffectCtrl.EffectConfig appliedConfig) {}

        @Override
        public void onFailure(Throwable t) {}
    }

    /**
     * State 0 disables the panel and blanks the label; 1 clears selected and activated (not good);
     * 2 sets activated only (OK); 3 sets both (good). The panel is re-enabled first, so only state
     * 0 ends disabled; other values leave the label unchanged.
     */
    private class DetectIndicator {
        View view;
        TextView label;

        DetectIndicator(int panel, int label) {
            this.view = findView(panel);
            this.label = (TextView) findView(label);
        }

        public void setState(int state) {
            View panel = view;
            if (panel != null && label != null) {
                panel.setEnabled(true);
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
    }

    /**
     * Implemented by the host; handleBack calls it when leaving the live preview.
     */
    interface StatusListener {
        void onBack();
    }
}
