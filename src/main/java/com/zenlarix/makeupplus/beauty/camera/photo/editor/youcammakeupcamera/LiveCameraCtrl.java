/*
 * Runs a live makeup camera screen: it opens an Android camera on a background executor, sizes and
 * crops each preview frame, hands frames to a GPU makeup pipeline, and shows makeup panels chosen
 * by category tab or by sku and look requests. Lifecycle, surface and screen-broadcast callbacks
 * set three atomic flags (screen on, resumed, surface ready), and startCamera opens the camera
 * only when all three are true, while stopCamera releases it under the same lock. In live event
 * mode, intents and local broadcasts that carry look and sku GUIDs start one Rx chain. That chain
 * downloads and applies the look, downloads the skus, re-applies history items in the background
 * and finally opens the matching panel. A main-looper handler writes debug statistics, and
 * preferences keep the saved GUIDs and the last request fields when the controller is destroyed.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyberlink.beautycircle.BeautyCirclePrefs;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLFilterGroup;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveLeftRightFlipFilter;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.RenderStats;
import com.cyberlink.clgpuimage.Rotation;
import com.google.common.base.Function;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FrameAverageEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKMakeupStayTimeEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.LiveDemoConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.makeup.MakeupResources;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.EventPreference;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.Result;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.CloudBenchmark;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.EventUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItemRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.IntentExtras;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.QuickLaunchWarmup;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.GpuBenchmarkActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.BasePanelFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CloseablePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.ColorEffectPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.RefreshablePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.SkuSelectablePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLookHowToUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.debug.CropLogger;
import com.pf.common.futures.FluentFutures;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.makeupcam.camera.CameraPreviewCtrl;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.PreviewCoordinator;
import com.pf.makeupcam.utility.CameraFeatureChecker;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.ComponentTemplate;
import com.pf.ymk.template.FunStickerTemplate;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.DeviceSize;
import w.InterceptableRelativeLayout;
import w.dialogs.AlertDialog;
import w.dialogs.DialogBackListener;

import ycl.socket.msg.HostMessage;

public class LiveCameraCtrl extends BaseCameraCtrl {
    /**
     * Set once the low-performance dialog has been shown. Because it is static it stays set for
     * every later controller in the process, and the frame-rate callback reads it before it posts
     * any work to the UI thread.
     */
    private static volatile boolean performanceHintShown;
    /**
     * Generated once when the class loads, so every instance in a process shares the same value
     * and a new process gets a new one.
     */
    public static final UUID INSTANCE_ID = UUID.randomUUID();
    /**
     * Starts true and is cleared the first time the frame-rate callback schedules the performance
     * hint, so that callback schedules it at most once per process even if low frame rates
     * continue.
     */
    private static boolean checkLowFps = true;
    /**
     * Zoom position kept across instances. -1 means nothing has been saved yet, and in that case
     * restoreZoom derives a starting value from the camera's zoom state instead.
     */
    private static int savedZoomLevel = -1;
    /**
     * Look with GUID "empty" that loadLook returns when no look was requested.
     * applyLookAndQuerySkus recognises that GUID and clears other sessions instead of applying a
     * look.
     */
    private static final YMKPrimitiveData.LookData EMPTY_LOOK = new YMKPrimitiveData.LookData("empty", "", "", 1.0F,
            new ComponentTemplate(), new ComponentTemplate(), YMKPrimitiveData.SourceType.DEFAULT,
            Boolean.valueOf(false));
    /**
     * The panel most recently passed to showPanel. It is set before the fragment transaction
     * actually runs, so it can name a panel that is not attached yet.
     */
    private BaseMakeupPanel currentPanel;
    private View panelContainer;
    private LiveCategoryCtrl.LiveCategory liveCategory;
    private boolean lowPerformancePreview;
    private LiveMakeupBenchmark.Result benchmarkResult;
    private ShoppingCartWidget shoppingCartWidget;
    private View shoppingCartContainer;
    private TextView shopCartCount;
    private CameraPreviewCtrl previewCtrl;
    private PreviewCoordinator previewCoordinator;
    /**
     * Records whether the panel was last opened or closed. setPanelDisplayStatus compares the
     * requested status with it to choose between animating and only setting visibility.
     */
    private PanelDisplayStatus panelDisplayStatus;
    /**
     * True when the chosen preview size has an aspect inside the open range checked in
     * updateAspectRatio; isSponsored returns this value.
     */
    private boolean isTallPreview;
    /**
     * GUIDs collected while the screen is open. They are loaded from preferences in
     * onCameraStarted, extended without duplicates by addSavedSku and addSavedSkus, and written
     * back in onDestroyCamera.
     */
    private List<String> savedLookGuids;
    private List<String> savedSkuGuids;
    private TextView tryLookMessage;
    private TextView tryLookName;
    /**
     * Holds 0, 1 or 2, the same numbers kept in requestNone, requestLook and requestSku. Intent
     * handling sets 2 when an sku GUID is present and 1 otherwise.
     */
    private int requestType;
    /**
     * Copied from skuGuid and skuPatternGuid by saveAppliedSku, so that showSwitchToast can
     * compare the next sku request with the one applied last.
     */
    private String appliedSkuGuid;
    private String appliedPatternGuid;
    private String skuGuid;
    private String skuPatternGuid;
    private String skuType;
    private String skuItemGuid;
    private String skuSubPalette;
    private String lookGuid;
    private String lookDownloadUrl;
    private String historySkuList;
    private BroadcastReceiver skuChangeReceiver;
    FocusAreaView focusAreaView;
    boolean liveEventMode;
    boolean matchScreenAspect;
    boolean hasOutputSize;
    /**
     * Number of look applications in flight. applyLook raises it before building the effect, and
     * each completion path of that future lowers it again.
     */
    private int applyingEffectCount;
    private CameraZoomView zoomView;
    private View cameraArea;
    private Display display;
    private BroadcastReceiver screenReceiver;
    private Camera camera;
    private int cameraId;
    private boolean skipNextResume;
    /**
     * Starting the camera needs all three flags true: screen on, activity resumed and preview
     * surface ready. Lifecycle callbacks, surface callbacks and the screen broadcast receiver each
     * update some of them, from different threads.
     */
    private final AtomicBoolean isScreenOn = new AtomicBoolean(false);
    private final AtomicBoolean isResumed = new AtomicBoolean(false);
    private final AtomicBoolean isSurfaceReady = new AtomicBoolean(false);
    private int initialIndex = -1;
    private int screenRotation = 0;
    /**
     * These three values are read from preferences when the controller is built. isBackCamera is
     * later overwritten with the facing of the camera that actually opened.
     */
    private boolean isBackCamera = PreferenceHelper.isBackCameraSelected();
    private boolean previewOptionEnabled = PreferenceHelper.isPreviewOptionEnabled();
    private boolean locationEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
    /**
     * Volatile because startCamera reads it on the camera executor while setCameraEnabled writes
     * it. When it is false, startCamera returns at once.
     */
    private volatile boolean cameraEnabled = true;
    /**
     * busySession covers the first preview and is closed once a frame is ready, or in
     * onCameraError. lookBusySession covers the look and sku loading that an intent starts.
     */
    private final BusySession.SessionHolder busySession = new BusySession.SessionHolder();
    private final BusySession.SessionHolder lookBusySession = new BusySession.SessionHolder();
    private LiveCategoryCtrl.TabCategory tabCategory = LiveCategoryCtrl.TabCategory.LOOKS;
    private UIMode uiMode = UIMode.FULL_SCREEN;
    /**
     * Averages the first five frame-rate samples taken after the camera starts and sends that
     * average once.
     */
    private final FrameRateSampler frameRateSampler = new FrameRateSampler(5);
    private final String tag;
    private final int requestNone;
    private final int requestLook;
    private final int requestSku;
    private Disposable skuChangeDisposable;
    /**
     * Empty list handed on when there are no sku GUIDs to download, so the chain still reaches
     * applyHistory and triggerPanel.
     */
    private final List<Result<String>> emptySkuResults;
    private int appliedType;
    /**
     * Set by handleSkuChangeIntent whenever it runs in live event mode. After that, onResumeCamera
     * no longer replays the activity's intent, but broadcasts are still processed.
     */
    private AtomicBoolean skuIntentHandled;
    /**
     * The key order must match the order of values built in saveIntentState, which pairs keys and
     * values by index.
     */
    private final String[] prefKeys;
    /**
     * Returning true consumes every touch, so touches on the category container do not reach the
     * views behind it.
     */
    private final View.OnTouchListener consumeTouchListener;
    private final RenderStats.FrameRateListener frameRateListener;
    /**
     * Both subjects feed subscribePreviewReady. The first is emitted by the frame callback's
     * notifier runnable; the second is emitted when the camera view's layout changes after
     * layoutCameraArea.
     */
    private final PublishSubject<Object> frameRenderedSubject;
    private final PublishSubject<Object> layoutChangedSubject;
    /**
     * Disposed in onPreviewStarted, so a preview-ready wait left from an earlier start cannot show
     * the preview after teardown.
     */
    private Disposable previewReadyDisposable;
    private Disposable fpsSubscription;
    private PreviewType previewType;
    /**
     * Executed once on the AsyncTask pool after the camera opens and its setup has been posted,
     * then reset to a no-op, so each assigned task runs at most once.
     */
    private Runnable pendingCameraTask;
    /**
     * Passed to EventUnit together with the activity intent in onPauseCamera.
     */
    private final Runnable eventPanelRunnable;
    final FragmentActivity activity;
    private final ActivityHost activityHost;
    private View rootView;
    private final GPUImageCameraView cameraView;
    private final CameraCtrl.Listener listener;
    private int panelContainerId;
    /**
     * Main-looper handler. Besides debug messages, it moves toasts, zoom restore and view setup
     * off the camera executor.
     */
    private final Handler handler;
    private final LocationHelper locationHelper;
    private View categoryContainer;
    private final LiveCategoryCtrl categoryCtrl;
    /**
     * Opens, starts and releases the camera on a background executor, holding this controller only
     * through a weak reference.
     */
    private final CameraWorker cameraWorker;
    /**
     * Camera executor wrapper, subclassed in the constructor; getCamera returns it.
     */
    private final CameraExecutors effectCtrl;

    /**
     * Fields are initialised in order. findView works in this constructor only because rootView is
     * assigned before categoryContainer is looked up.
     */
    public LiveCameraCtrl(FragmentActivity activity, ActivityHost activityHost, View rootView,
            GPUImageCameraView cameraView, CameraCtrl.Listener listener) {
        tag = "LiveCameraCtrl";
        requestNone = 0;
        requestLook = 1;
        requestSku = 2;
        skuChangeDisposable = Disposables.disposed();
        emptySkuResults = new ArrayList<>();
        appliedType = 0;
        skuIntentHandled = new AtomicBoolean(false);
        prefKeys = new String[]{"PREF_SKU_GUID", "PREF_SKU_PATTERN_GUID", "PREF_SKU_TYPE", "PREF_SKU_ITEM_GUID",
                "PREF_HISTORY_SKU_INFO", "PREF_LOOK_GUID", "PREF_LOOK_DOWNLOAD_URL"};
        consumeTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        };
        frameRateListener = new RenderStats.FrameRateListener() {
            // FPS values reach the sampling stream only in debug mode or when FPS logging is
            // enabled. The five-sample average and the low-fps check run in every mode.
            private final boolean sampleFps = TestConfigHelper.getInstance().isDebugMode() || LiveDemoConfigHelper.getInstance().isFpsLogEnabled();
            private final PublishSubject<Float> fpsSubject = PublishSubject.create();

            {
                // Instance initializer. The subject is sampled every 500 ms, so at most one FPS
                // value per half second reaches postFps and the debug label. The subscription is
                // kept so that onCameraError can dispose it.
                LiveCameraCtrl.this.fpsSubscription = fpsSubject.sample(500L, TimeUnit.MILLISECONDS).subscribe((Consumer<Float>) this::onSampledFps,
                        RxErrorHandlers.a);
            }

            private void onSampledFps(Float fps) throws Exception {
                LiveCameraCtrl.this.postFps(fps.floatValue());
            }

            // Called by the renderer with each frame-rate measurement. It feeds the optional debug
            // stream, the five-sample average and the one-time low-fps check.
            @Override
            public void a(float fps) {
                if (sampleFps) {
                    fpsSubject.onNext(fps);
                }
                LiveCameraCtrl.this.frameRateSampler.addSample(fps);
                // The hint is scheduled only when all of these hold: FPS below 10, a preview
                // flagged low-performance, the hint never shown before, and the check flag still
                // set. For example, 8.5 FPS on a 640x480 preview triggers it, while 12 FPS does
                // not.
                if (fps < 10.0F && LiveCameraCtrl.this.lowPerformancePreview && !LiveCameraCtrl.performanceHintShown
                        && LiveCameraCtrl.checkLowFps) {
                    // Cleared before posting, so callbacks that arrive before the UI thread runs
                    // the hint do not post it again.
                    LiveCameraCtrl.checkLowFps = false;
                    Globals.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // force=true skips the low-end device check inside
                            // showPerformanceHint.
                            LiveCameraCtrl.this.showPerformanceHint(true);
                        }
                    });
                }
            }
        };
        frameRenderedSubject = PublishSubject.create();
        layoutChangedSubject = PublishSubject.create();
        previewReadyDisposable = Disposables.disposed();
        previewType = PreviewType.PHOTO;
        pendingCameraTask = Runnables.doNothing();
        eventPanelRunnable = new Runnable() {
            @Override
            public void run() {
                // The event panel opens only when permissions are granted, the current panel is a
                // BasePanelFragment and an event is stored. In any other case the runnable does
                // nothing.
                if (PermissionChecker.forActivity(LiveCameraCtrl.this.activity).pass()
                        && LiveCameraCtrl.this.currentPanel instanceof BasePanelFragment
                        && EventPreference.getInstance().hasEvent()) {
                    ((BasePanelFragment) LiveCameraCtrl.this.currentPanel).showEvent();
                    return;
                }
            }
        };
        this.activity = activity;
        this.activityHost = activityHost;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.listener = listener;
        panelContainerId = R.id.cameraPanelContainer;
        // The BenchmarkHandler callback turns message codes 1 to 6 and 8 into debug text. The
        // obtainMessage calls elsewhere in the class use these codes.
        handler = new Handler(Looper.getMainLooper(), new BenchmarkHandler());
        locationHelper = new LocationHelper(activity, null);
        // categoryContainer must be found before LiveCategoryCtrl is built, because the category
        // controller takes it as its root view.
        categoryContainer = findView(R.id.liveCameraCategoryContainer);
        categoryCtrl = new LiveCategoryCtrl(categoryContainer, this, activity);
        cameraWorker = new CameraWorker(this);
        // The first override wraps every per-panel apply future with ApplyFutureCallback. The
        // second makes the callable call config.prepare() and return the same config.
        effectCtrl = new CameraExecutors(cameraView, MakeupResources.getInstance(),
                GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectConfig> a(Class<?> panelClass,
                    ApplyEffectCtrl.EffectConfig config) {
                return FutureHelper.addCallback(super.a(panelClass, config), new ApplyFutureCallback(panelClass));
            }

            @Override
            public Callable<ApplyEffectCtrl.EffectConfig> a(ApplyEffectCtrl.EffectConfig config) {
                return new Callable<ApplyEffectCtrl.EffectConfig>() {
                    @Override
                    public ApplyEffectCtrl.EffectConfig call() throws Exception {
                        return prepareConfig();
                    }

                    public ApplyEffectCtrl.EffectConfig prepareConfig() throws Exception {
                        config.prepare();
                        return config;
                    }
                };
            }
        };
        // The debug flag and a tracking value go to effectCtrl.b(). A test tracking mode other
        // than -1 takes priority; otherwise quick-launch mode passes 0; with neither, the value is
        // left unchanged.
        effectCtrl.b().d(TestConfigHelper.getInstance().isDebugMode());
        if (TestConfigHelper.getInstance().getTrackingMode() != -1) {
            effectCtrl.b().c(TestConfigHelper.getInstance().getTrackingMode());
        } else if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
            effectCtrl.b().c(0);
        }
        TestConfigHelper.CameraConfigValue cameraConfig = TestConfigHelper.getInstance().getCameraConfig();
        // A null test camera config is passed on as null.
        effectCtrl.getLiveMakeupCtrl().setTestConfig(cameraConfig != null ? cameraConfig.getValue() : null);
    }

    <V extends View> V findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * The stay-time event is sent even when there is no listener. Only with a listener does the
     * activity go back and finish.
     */
    private void goBack() {
        new YMKMakeupStayTimeEvent(YMKMakeupStayTimeEvent.Button.BACK).send();
        CameraCtrl.Listener cameraListener = listener;
        if (cameraListener != null) {
            cameraListener.goBackAndFinish();
        }
    }

    /**
     * The order of steps matters. previewCoordinator must exist before initViews builds
     * CameraPreviewCtrl with it. initViews must find the shopping-cart views before initCameraView
     * builds the widget. The panel container is hidden last, after initViews has opened the first
     * panel.
     */
    @Override
    public void onCameraStarted() {
        Log.e("LiveCameraCtrl", "Create");
        display = activity.getWindowManager().getDefaultDisplay();
        // The low-end state is refreshed here, and again in onCaptureStarted once a new benchmark
        // result is stored.
        CameraCapabilities.updateLowEnd();
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
            QuickLaunchWarmup.getInstance().start();
        }
        previewCoordinator = new PreviewCoordinator(activity);
        Intent intent = activity.getIntent();
        // Sponsored mode makes preview frames target the screen aspect. Live-camera mode enables
        // sku and look requests from intents and broadcasts.
        matchScreenAspect = CameraCtrl.isSponsoredMode(intent);
        liveEventMode = CameraCtrl.isLiveCamera(intent);
        initViews();
        initCameraView();
        registerScreenReceiver();
        initBenchmark();
        CameraFeatureChecker.init(activity);
        Log.b("LiveCameraCtrl", "setIntentFromCamera to false");
        StatusManager.getInstance().setIntentFromCamera(false);
        StatusManager.getInstance().setFromLiveCamera(false);
        // Clears status left by earlier screens, so this camera starts without carried-over intent
        // flags or applied items.
        StatusManager.getInstance().setApplyItems((Collection) Collections.emptyList());
        LiveMakeupDataFactory.clearOtherSessions();
        initFilters();
        initBeautyEffects();
        getCamera().b().a(previewCtrl);
        getCamera().b().a(false, false, false, false);
        initLayout();
        if (isCameraEnabled()) {
            // The sku broadcast receiver is registered only while the camera is enabled;
            // onCameraError unregisters it if it exists.
            registerSkuReceiver();
        }
        loadSavedGuids();
        panelContainer.setVisibility(View.GONE);
    }

    /**
     * Reads SkuType and SkuGuid from the launch intent. Without extras the mode stays UNDEFINED
     * and the GUID stays empty. LiveCategory.fromIntent then picks the starting category from
     * these values plus the subType extra.
     */
    private void initViews() {
        cameraArea = findView(R.id.CameraArea);
        focusAreaView = (FocusAreaView) findView(R.id.focusAreaView);
        zoomView = (CameraZoomView) findView(R.id.cameraZoomView);
        shoppingCartContainer = findView(R.id.shoppingCartContainer);
        shopCartCount = (TextView) findView(R.id.shopCartCount);
        categoryCtrl.setCategoryListener(new LiveCategoryCtrl.CategoryListener() {
            @Override
            public void onTabCategorySelected(LiveCategoryCtrl.TabCategory category) {
                LiveCameraCtrl.this.onTabSelected(category);
            }

            @Override
            public void onLiveCategorySelected(LiveCategoryCtrl.LiveCategory category) {
                LiveCameraCtrl.this.showCategory(category, null);
            }
        });
        panelContainer = findView(R.id.cameraPanelContainer);
        previewCtrl = new CameraPreviewCtrl(previewCoordinator, focusAreaView);
        Bundle extras = activity.getIntent().getExtras();
        BeautyMode mode = BeautyMode.UNDEFINED;
        String guid = "";
        if (extras != null) {
            String type = extras.getString("SkuType", "");
            guid = extras.getString("SkuGuid", "");
            mode = BeautyMode.valueOfDeepLinkType(type);
        }
        // Both sources are reset to empty before the first panel opens.
        ShopItemRepository.setSource("");
        ConsultationLookHowToUnit.setSource("");
        // showCategory opens the panel, and markCategorySelected highlights the same category in
        // the bar; both derive it from identical arguments.
        showCategory(LiveCategoryCtrl.LiveCategory.fromIntent(mode, activity.getIntent(),
                IntentExtras.getStringExtra(activity, "subType", ""), guid), null);
        categoryCtrl.markCategorySelected(LiveCategoryCtrl.LiveCategory.fromIntent(mode, activity.getIntent(),
                IntentExtras.getStringExtra(activity, "subType", ""), guid));
        // The debug overlay that BenchmarkHandler writes to is shown only in debug mode.
        if (TestConfigHelper.getInstance().isDebugMode()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the effect for the stored original look, then applies it as one composite config
     * together with the ColorEffectPanel disable command for the live filter. The composite's c()
     * returns lookEffect's c(). If building the look fails, the failure is ignored and nothing is
     * applied.
     */
    public void applyOriginalLook() {
        YMKPrimitiveData.LookData look = (YMKPrimitiveData.LookData) PanelDataCenter
                .getLookData("default_original_looks");
        FutureHelper.addCallback(BasePanelFragment.buildLookEffect(getCamera().c(), look), new FutureCallbackAdapter() {
            @Override
            public void onSuccess(Object result) {
                onLookEffect((ApplyEffectCtrl.EffectConfig) result);
            }

            public void onLookEffect(ApplyEffectCtrl.EffectConfig lookEffect) {
                ApplyEffectCtrl.EffectConfig filterEffect = ColorEffectPanel.createDisableCommand(LiveCameraCtrl.this.getCamera().b().j());
                LiveCameraCtrl.this.effectCtrl.b(new ApplyEffectCtrl.CompositeConfig(
                        Arrays.asList(new ApplyEffectCtrl.EffectConfig[]{filterEffect, lookEffect})) {
                    @Override
                    public YMKPrimitiveData.LookData c() {
                        return lookEffect.c();
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {}
        });
    }

    /**
     * Events are sent before tabCategory is updated at the end, so getTabCategory() inside them
     * still reports the tab selected before this call.
     */
    private void onTabSelected(LiveCategoryCtrl.TabCategory category) {
        switch (category) {
            case EFFECTS:
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT, getMode(), getTabCategory()).send();
                showCategory(LiveCategoryCtrl.LiveCategory.EFFECTS, null);
                break;
            case LOOKS:
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.LOOKS, getMode(), getTabCategory()).send();
                showCategory(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                break;
            case MAKEUP:
                // Selecting MAKEUP while the previous tab is NONE is logged with a stack trace,
                // but the selection still proceeds.
                if (LiveCategoryCtrl.TabCategory.NONE == getTabCategory()) {
                    Log.g("LiveCameraCtrl", "getTabCategory() is NONE", new IllegalStateException());
                }
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.MAKEUP, getMode(), getTabCategory()).send();
                // MAKEUP opens the panel that LiveCategoryCtrl returns from getOtherPanel, marks
                // the panel open, and turns the switch and torch controls off through their
                // overrides.
                showPanel(categoryCtrl.getOtherPanel());
                panelDisplayStatus = PanelDisplayStatus.OPEN;
                setPanelDisplayStatus(panelDisplayStatus);
                setSwitchEnabled(false);
                setTorch(false);
                break;
            default:
                break;
        }
        // Updated for every tab value, including values the switch does not handle.
        tabCategory = category;
    }

    /**
     * Repeating the current tab and category only forwards the bundle to currentPanel, which must
     * already be set on that path. Otherwise the panel for the category is fetched, given the
     * bundle, shown and opened.
     */
    private void showCategory(LiveCategoryCtrl.LiveCategory category, Bundle bundle) {
        if (category.getTab() == tabCategory && category == liveCategory) {
            currentPanel.setExtras(bundle);
            return;
        }
        liveCategory = category;
        BaseMakeupPanel panel = categoryCtrl.getPanel(liveCategory, false);
        panel.setExtras(bundle);
        // When a closeable panel closes, interception stops and the controller returns to the
        // makeup tab. That resets liveCategory, so the next category choice is not treated as a
        // repeat.
        if (panel instanceof CloseablePanel) {
            ((CloseablePanel) panel).setEnterRunnable(new Runnable() {
                @Override
                public void run() {
                    LiveCameraCtrl.this.stopIntercept();
                    LiveCameraCtrl.this.backToMakeupTab();
                }
            });
        }
        // Interception is turned on before the panel is shown, and only for categories that
        // shouldIntercept accepts.
        interceptIfNeeded();
        showPanel(panel);
        panelDisplayStatus = PanelDisplayStatus.OPEN;
        setPanelDisplayStatus(panelDisplayStatus);
        // For eye shadow, the panel container is redrawn 550 ms later. The null check covers a
        // container that has not been found yet.
        if (liveCategory == LiveCategoryCtrl.LiveCategory.EYE_SHADOW) {
            Globals.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (LiveCameraCtrl.this.panelContainer != null) {
                        LiveCameraCtrl.this.panelContainer.invalidate();
                    }
                }
            }, 550L);
        }
    }

    /**
     * NONE only records the state. When the requested status equals the stored one, visibility is
     * set without animation, and in demo mode an OPEN panel is left as it is. Callers in this
     * class set panelDisplayStatus = OPEN just before calling, so calls from them take this
     * same-status path.
     */
    private void setPanelDisplayStatus(PanelDisplayStatus status) {
        if (status == PanelDisplayStatus.NONE) {
            panelDisplayStatus = PanelDisplayStatus.NONE;
            return;
        }
        if (panelDisplayStatus == status) {
            switch (status) {
                case OPEN:
                    if (!LiveDemoConfigHelper.getInstance().isDemoMode()) {
                        setPanelVisible(true);
                    }
                    break;
                default:
                    setPanelVisible(false);
                    break;
            }
            return;
        }
        // A status change loads a fresh animator each time. OPEN shows the panel first and slides
        // it in from the top. Any other status records CLOSE and slides the panel out to the
        // bottom, hiding it only when that animation ends.
        Animator animator;
        switch (status) {
            case OPEN:
                {
                    AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Each listener detaches itself when the animation ends, so it runs
                            // once for its animator.
                            animator.removeListener(this);
                            LiveCameraCtrl.this.panelContainer.requestLayout();
                        }

                        @Override
                        public void onAnimationStart(Animator animator) {}
                    };
                    setPanelVisible(true);
                    panelDisplayStatus = PanelDisplayStatus.OPEN;
                    animator = AnimatorInflater.loadAnimator(activity, R.animator.panel_slide_fade_in_top);
                    animator.addListener(listenerAdapter);
                    break;
                }
            default:
                {
                    AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            animator.removeListener(this);
                            LiveCameraCtrl.this.panelContainer.requestLayout();
                            // Hiding waits until the fade-out has finished; otherwise the panel
                            // would vanish before the animation is seen.
                            LiveCameraCtrl.this.setPanelVisible(false);
                        }

                        @Override
                        public void onAnimationStart(Animator animator) {}
                    };
                    panelDisplayStatus = PanelDisplayStatus.CLOSE;
                    animator = AnimatorInflater.loadAnimator(activity, R.animator.panel_slide_fade_out_bottom);
                    animator.addListener(listenerAdapter);
                    break;
                }
        }
        // With no panel fragment attached, no animation starts, even though the status field has
        // already changed.
        View view = getPanelView();
        if (view != null) {
            animator.setTarget(view);
            animator.start();
        }
    }

    /**
     * Looks up the fragment currently held in the panel container rather than currentPanel, so it
     * returns null until the replace transaction from showPanel has run.
     */
    private View getPanelView() {
        BaseMakeupPanel panel = (BaseMakeupPanel) activity.getSupportFragmentManager()
                .findFragmentById(panelContainerId);
        return panel != null ? panel.getContentView() : null;
    }

    /**
     * The panel's content view and the container are set together; with no attached panel, neither
     * changes.
     */
    private void setPanelVisible(boolean visible) {
        View view = getPanelView();
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            panelContainer.setVisibility(!visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Requires granted permissions and a panel different from the current one. currentPanel
     * changes immediately, but the fragment replace waits until the activity host is attached and
     * then runs on a later main-thread pass. The replace is skipped when the panel is already
     * added, and commitAllowingStateLoss avoids an exception if the activity state was already
     * saved.
     */
    private void showPanel(BaseMakeupPanel panel) {
        if (PermissionChecker.forActivity(activity).pass() && currentPanel != panel) {
            currentPanel = panel;
            YMKTryoutEvent.setFlags(false, false);
            Runnable replaceTask = new Runnable() {
                @Override
                public void run() {
                    LiveCameraCtrl.this.updatePanelHint();
                    Globals.post(new Runnable() {
                        @Override
                        public void run() {
                            if (PermissionChecker.forActivity(LiveCameraCtrl.this.activity).pass() && !panel.isAdded()) {
                                FragmentTransaction transaction = LiveCameraCtrl.this.activity.getSupportFragmentManager()
                                        .beginTransaction();
                                transaction.replace(LiveCameraCtrl.this.panelContainerId, panel);
                                // Animations and transitions are set to 0 so the fragment swap
                                // itself is not animated; setPanelDisplayStatus does the
                                // animating.
                                transaction.setCustomAnimations(0, 0, 0, 0);
                                transaction.setTransition(0);
                                transaction.commitAllowingStateLoss();
                            }
                        }
                    });
                }
            };
            activityHost.runWhenAttached(replaceTask);
            return;
        }
    }

    /**
     * Only BasePanelFragment panels get the hint, which depends on whether the preview type is
     * photo.
     */
    private void updatePanelHint() {
        BaseMakeupPanel panel = currentPanel;
        if (!(panel instanceof BasePanelFragment)) {
            return;
        }
        ((BasePanelFragment) panel).updateHint(previewType.isPhoto());
    }

    private void interceptIfNeeded() {
        if (shouldIntercept(liveCategory)) {
            setIntercepted(true);
        }
    }

    private void stopIntercept() {
        setIntercepted(false);
    }

    /**
     * The setter acts only on views that are InterceptableRelativeLayout; any other views reached
     * through ViewUtils are left unchanged.
     */
    private void setIntercepted(boolean intercepted) {
        ViewUtils.Setter setter = new ViewUtils.Setter() {
            @Override
            public void set(View view) {
                if (view instanceof InterceptableRelativeLayout) {
                    ((InterceptableRelativeLayout) view).setIntercepted(intercepted);
                }
            }
        };
        ViewUtils.a(rootView, new Object[]{categoryContainer}).a(new ViewUtils.Setter[]{setter});
    }

    /**
     * Interception applies outside quick-launch mode, for every category except EFFECTS and LOOKS.
     * For example, EYE_SHADOW with quick launch off returns true.
     */
    private static boolean shouldIntercept(LiveCategoryCtrl.LiveCategory category) {
        return !QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() && category != LiveCategoryCtrl.LiveCategory.EFFECTS
                && category != LiveCategoryCtrl.LiveCategory.LOOKS;
    }

    private void backToMakeupTab() {
        // Reset so that showCategory does not treat a later pick of the previous category as a
        // repeat.
        liveCategory = LiveCategoryCtrl.LiveCategory.NONE;
        onTabSelected(LiveCategoryCtrl.TabCategory.MAKEUP);
    }

    @Override
    public void onPauseCamera() {
        Log.e("LiveCameraCtrl", "Start");
        // Hands the activity's intent to EventUnit together with eventPanelRunnable, which can
        // open the event panel.
        EventUnit.handleEventIntent(activity.getIntent(), eventPanelRunnable);
    }

    private void loadSavedGuids() {
        // The returned lists are extended later by addSavedSku and addSavedSkus, and saveGuids
        // writes them back.
        savedLookGuids = QuickLaunchPreferenceHelper.getSavedLookGuids();
        savedSkuGuids = QuickLaunchPreferenceHelper.getSavedSkuGuids();
    }

    /**
     * When skipNextResume is set, it swallows exactly one resume. Otherwise the screen and resumed
     * flags are set, and the camera opens now if the surface is ready. If not, it opens later from
     * surfaceCreated, which checks these two flags.
     */
    @Override
    public void onResumeCamera() {
        Log.e("LiveCameraCtrl", "Resume");
        if (skipNextResume) {
            skipNextResume = false;
            return;
        }
        LiveMakeupCtrl.setFocusMoving(false);
        isScreenOn.set(true);
        isResumed.set(true);
        getCamera().b().c();
        if (isSurfaceReady.get()) {
            cameraWorker.openCamera();
        } else {
            // Without a surface, the preview is hidden through alpha and the camera view's
            // visibility is cycled from invisible to visible.
            setPreviewVisible(false);
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setVisibility(View.VISIBLE);
        }
        if (locationEnabled) {
            locationHelper.a(true);
        }
        // The brand wall style is used as the rotation value: onRotationChanged maps 1 to 90
        // degrees, 3 to 270 and anything else to 0.
        screenRotation = ConsultationModeUnit.getCurrentBrandConfig().getBrandWallStyle();
        onRotationChanged(screenRotation);
        // The activity's sku intent is processed only on the first resume, and only while the
        // camera is enabled.
        if (!skuIntentHandled.get() && isCameraEnabled()) {
            handleSkuChangeIntent(activity.getIntent());
        }
        // 0 and 8 are View.VISIBLE and View.GONE. The look hint shows only in live event mode for
        // a look request.
        setHintVisibility(!liveEventMode || requestType != 1 ? 8 : 0);
    }

    /**
     * Teardown counterpart of onResumeCamera. All three start flags are cleared, so a queued
     * openCamera finds them false and does nothing. The release is queued on the camera executor,
     * and the preview-ready wait is disposed.
     */
    @Override
    public void onPreviewStarted() {
        Log.e("LiveCameraCtrl", "Pause");
        locationHelper.a(false);
        cameraWorker.releaseCamera();
        isScreenOn.set(false);
        isResumed.set(false);
        isSurfaceReady.set(false);
        zoomView.setCamera(null);
        setPreviewVisible(false);
        getCamera().b().f();
        getCamera().b().d();
        previewReadyDisposable.dispose();
    }

    /**
     * Runs only in live event mode. It records the requested sku and look, builds the list of
     * GUIDs to download, and starts one Rx chain that replaces any chain still running from an
     * earlier intent.
     */
    void handleSkuChangeIntent(Intent intent) {
        if (!liveEventMode) {
            return;
        }
        skuIntentHandled.set(true);
        skuChangeDisposable.dispose();
        skuGuid = intent.getStringExtra("extra_sku_guid");
        skuPatternGuid = intent.getStringExtra("extra_sku_pattern_guid");
        skuType = intent.getStringExtra("extra_sku_type");
        skuItemGuid = intent.getStringExtra("extra_sku_item_guid");
        // requestType becomes 2 with an sku GUID and 1 without one, so both look-only and empty
        // intents count as look requests.
        requestType = !TextUtils.isEmpty(skuGuid) ? 2 : 1;
        skuSubPalette = intent.getStringExtra("extra_sku_sub_palette");
        // GUIDs come from the makeups in the history JSON, and the requested sku is appended if it
        // is missing. For history A, B and requested C the list is [A, B, C]; for requested A it
        // stays [A, B].
        ArrayList list = new ArrayList<>();
        this.historySkuList = intent.getStringExtra("extra_history_sku_list");
        String history = this.historySkuList;
        HostMessage.Info info;
        if (history != null) {
            info = Model.parse(HostMessage.Info.class, history);
        } else {
            info = null;
        }
        if (info != null && info.makeups != null) {
            for (HostMessage.Makeup makeup : info.makeups) {
                list.add(makeup.skuGuid);
            }
        }
        String guid = skuGuid;
        if (guid != null && !list.contains(guid)) {
            list.add(skuGuid);
        }
        HostMessage.Info historyInfo = info;
        // Chain order: resolve or download the look, show the busy dialog on subscribe, load the
        // look data on the io scheduler, apply the look and download skus on the main thread, then
        // apply history skus. doFinally closes the busy dialog however the chain ends, and both
        // success and error end in triggerPanel.
        skuChangeDisposable = getDownloadLookTask(intent).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) disposable -> onSubscribed(disposable))
                .observeOn(AndroidSchedulers.mainThread()).doFinally(lookBusySession::close).observeOn(Schedulers.io())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<String, SingleSource>) guidToLoad -> {
            return loadLook(guidToLoad);
        })).observeOn(AndroidSchedulers.mainThread())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<YMKPrimitiveData.LookData, SingleSource>) look -> {
            return applyLookAndQuerySkus(list, look);
        })).observeOn(AndroidSchedulers.mainThread())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) results -> {
            return applyHistory(historyInfo, results);
        })).subscribe((Consumer<List>) results -> {
            onSkusApplied(results);
        }, (Consumer<Throwable>) error -> {
            onLoadError(error);
        });
    }

    private void onSubscribed(Disposable disposable) throws Exception {
        startLookBusySession();
    }

    /**
     * The "empty" GUID maps to EMPTY_LOOK. Any other GUID is looked up in PanelDataCenter on the
     * current scheduler.
     */
    private static SingleSource loadLook(String guid) throws Exception {
        return !"empty".equals(guid) ? Single.just(PanelDataCenter.getLookData(guid)) : Single.just(EMPTY_LOOK);
    }

    /**
     * For a real look, its GUID is recorded and the look applied; the name pops up only for a look
     * request. A look request also shows a switch toast if the last applied request was an sku,
     * then records itself as applied. The "empty" look instead clears other sessions and hides the
     * hint. Finally the sku list is downloaded, or the empty result list is returned when there is
     * nothing to fetch.
     */
    private SingleSource applyLookAndQuerySkus(ArrayList list, YMKPrimitiveData.LookData look) throws Exception {
        if (!"empty".equals(look.getGuid())) {
            addSavedSku(look.getGuid());
            showAndApplyLook(look, requestType == 1);
            if (requestType == 1) {
                if (appliedType == 2) {
                    ToastUtils.show((CharSequence) DimensionUtils.getString(R.string.camera_live_switch_product_to_look));
                }
                saveAppliedSku();
            }
        } else {
            LiveMakeupDataFactory.clearOtherSessions();
            setHintVisibility(8);
        }
        if (CollectionUtils.isEmpty((Collection) list)) {
            return Single.just((Object) emptySkuResults);
        }
        return SkuManager2.getInstance().downloadSkuByGuids((Collection) list).toList();
    }

    /**
     * Results are recorded, history skus are applied on a background executor, and the same list
     * is passed on unchanged.
     */
    private SingleSource applyHistory(HostMessage.Info info, List list) throws Exception {
        addSavedSkus(list);
        applyInBackground(info, list);
        return Single.just((Object) list);
    }

    private void onSkusApplied(List list) throws Exception {
        triggerPanel();
    }

    /**
     * Errors are logged and the panel still opens, so a failed download still leaves the requested
     * panel showing.
     */
    private void onLoadError(Throwable error) throws Exception {
        Log.b("LiveCameraCtrl", "error:" + error.getMessage());
        triggerPanel();
    }

    /**
     * Replaces the activity intent with one built from the current sku fields, so later reads of
     * activity.getIntent() see this request. Non-template modes also carry the pattern GUID as
     * SkuSubitemGuid. For an sku request, the switch toast appears only if something was applied
     * before, and the request is then recorded as applied.
     */
    private void triggerPanel() {
        Log.b("LiveCameraCtrl",
                "triggerPanel() skuType:" + skuType + ", skuGuid:" + skuGuid + ", skuItemGuid:" + skuItemGuid
                + "skuPatternGuid:" + skuPatternGuid + ", SkuSubPalette:" + skuSubPalette);
        Intent intent = new Intent();
        intent.putExtra("LiveCameraMode", true)
                .putExtra(DimensionUtils.getString(R.string.BACK_TARGET_FINISH), true)
                .putExtra("version", String.valueOf(TemplateConsts.toVersion("38.0"))).putExtra("SkuGuid", skuGuid)
                .putExtra("SkuType", skuType).putExtra("SkuItemGuid", skuItemGuid).putExtra("PatternGuid", skuPatternGuid)
                .putExtra("subPalette", skuSubPalette);
        if (!SkuTemplateUtils.isTemplateMode(SkuTemplateUtils.getBeautyMode(skuType))) {
            intent.putExtra("SkuSubitemGuid", skuPatternGuid);
        }
        activity.setIntent(intent);
        enterPanel(intent);
        if (requestType == 2) {
            if (appliedType != 0) {
                showSwitchToast();
            }
            saveAppliedSku();
        }
    }

    /**
     * Reads the target mode and GUID from the current intent. A panel of the same mode is
     * reloaded. A closeable panel is closed first, and its enter runnable then enters the
     * category. Any other panel enters the category at once. The bundle flag tells the panel it is
     * being reopened for a new intent.
     */
    @Override
    public void onStopCamera() {
        Bundle extras = activity.getIntent().getExtras();
        BeautyMode mode = BeautyMode.UNDEFINED;
        String guid = "";
        if (extras != null) {
            String type = extras.getString("SkuType", "");
            guid = extras.getString("SkuGuid", "");
            mode = BeautyMode.valueOfDeepLinkType(type);
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);
        panelContainer.setVisibility(View.VISIBLE);
        BaseMakeupPanel panel = currentPanel;
        // A null currentPanel skips the reload and falls through to the else branch, where it is
        // not closeable and goes straight to enterCategory.
        if (panel != null && panel.getBeautyMode() == mode) {
            currentPanel.reload();
        } else {
            BaseMakeupPanel shownPanel = currentPanel;
            if (shownPanel instanceof CloseablePanel) {
                BeautyMode targetMode = mode;
                String targetGuid = guid;
                ((CloseablePanel) shownPanel).setEnterRunnable(() -> enterPanelAfterClose(targetMode, targetGuid, bundle));
                ((CloseablePanel) currentPanel).clickCloseButton();
            } else {
                enterCategory(mode, guid, bundle);
            }
        }
    }

    private void enterPanelAfterClose(BeautyMode mode, String guid, Bundle bundle) {
        stopIntercept();
        enterCategory(mode, guid, bundle);
    }

    /**
     * The category is derived from the current activity intent plus mode and GUID, then
     * highlighted and shown. The tab switches to MAKEUP only when the category belongs to that
     * tab.
     */
    private void enterCategory(BeautyMode mode, String guid, Bundle bundle) {
        LiveCategoryCtrl.LiveCategory category = LiveCategoryCtrl.LiveCategory.fromIntent(mode, activity.getIntent(),
                IntentExtras.getStringExtra(activity, "subType", ""), guid);
        categoryCtrl.markCategorySelected(category);
        showCategory(category, bundle);
        if (category.getTab() == LiveCategoryCtrl.TabCategory.MAKEUP) {
            tabCategory = LiveCategoryCtrl.TabCategory.MAKEUP;
        }
    }

    /**
     * Called only for sku requests after something has been applied. After a look, the product
     * toast names the new category. After an sku, a different sku GUID gives the same toast, and
     * the same sku with a changed pattern gives the pattern toast. For example, sku X pattern P1
     * followed by sku X pattern P2 shows the pattern toast, while X followed by Y shows the
     * product toast.
     */
    private void showSwitchToast() {
        int categoryNameId = LiveCategoryCtrl.LiveCategory.fromIntent(SkuTemplateUtils.getBeautyMode(skuType), activity.getIntent(),
                IntentExtras.getStringExtra(activity, "subType", ""), skuGuid).getTextId();
        if (appliedType == 1) {
            ToastUtils.show((CharSequence) DimensionUtils.getString(R.string.camera_live_switch_to_product,
                    new Object[]{DimensionUtils.getString(categoryNameId)}));
        } else {
            String previousSkuGuid = this.appliedSkuGuid;
            if (previousSkuGuid != null && !skuGuid.equals(previousSkuGuid)) {
                ToastUtils.show((CharSequence) DimensionUtils.getString(R.string.camera_live_switch_to_product,
                        new Object[]{DimensionUtils.getString(categoryNameId)}));
            } else {
                String previousPatternGuid = appliedPatternGuid;
                if (previousPatternGuid != null && !previousPatternGuid.equals(skuPatternGuid)) {
                    ToastUtils.show((CharSequence) DimensionUtils.getString(R.string.camera_live_switch_pattern));
                }
            }
        }
    }

    /**
     * Adds the look GUID to savedLookGuids unless it is already there.
     */
    private void addSavedSku(String guid) {
        if (!savedLookGuids.contains(guid)) {
            savedLookGuids.add(guid);
        }
    }

    /**
     * Adds each result's value, whether or not the result is present, and skips values already
     * saved. A null or empty list adds nothing.
     */
    private void addSavedSkus(List<Result<String>> list) {
        if (!CollectionUtils.isEmpty((Collection) list)) {
            for (int i = 0; i < list.size(); i++) {
                if (!savedSkuGuids.contains(list.get(i).getValue())) {
                    savedSkuGuids.add(list.get(i).getValue());
                }
            }
        }
    }

    /**
     * Snapshot of the current request, which showSwitchToast and applyLookAndQuerySkus compare
     * against on the next request.
     */
    private void saveAppliedSku() {
        appliedType = requestType;
        appliedSkuGuid = skuGuid;
        appliedPatternGuid = skuPatternGuid;
    }

    /**
     * Work runs only when history was parsed and there is at least one result. It goes to the
     * CameraExecutors.c executor rather than the main thread.
     */
    private void applyInBackground(HostMessage.Info info, List<Result<String>> list) {
        if (info != null && !CollectionUtils.isEmpty((Collection) list)) {
            Runnable runnable = () -> applyUsedSkus(info, list);
            CameraExecutors.c.execute(runnable);
            return;
        }
    }

    /**
     * Re-applies each history makeup except those whose type is the currently shown type or whose
     * sku did not download; a makeup with a null type passes this check. Each applied makeup gets
     * its colours, intensity and palette indices, saves its setting in PanelDataCenter and sends
     * its config to the camera.
     */
    private void applyUsedSkus(HostMessage.Info info, List list) {
        if (info.makeups != null) {
            for (HostMessage.Makeup makeup : info.makeups) {
                if (makeup.type != null && (makeup.type.equals(info.currentType) || !isSkuAvailable(makeup, list))) {
                    continue;
                }
                BeautyMode mode = SkuTemplateUtils.getBeautyMode(makeup.type);
                String patternGuid = makeup.patternGuid;
                // Palette modes are keyed by pattern, others by SKU item.
                String itemGuid;
                if (SkuTemplateUtils.isTemplateMode(mode)) {
                    itemGuid = makeup.patternGuid;
                } else {
                    itemGuid = makeup.skuItemGuid;
                }
                YMKPrimitiveData.ProductDataItem productData = PanelDataCenter.getProductData(itemGuid);
                // The check comes after getProductData, so the lookup also runs for makeups that
                // are then skipped.
                if (isMissingGuids(mode, patternGuid, itemGuid)) {
                    continue;
                }
                List colors = PanelDataCenter.getColorValues(productData);
                // Intensity is the registry value for the mode. With both GUIDs present, palette
                // indices from buildColorIndices are applied; otherwise only the intensity is
                // applied.
                int intensity = (int) BeautyEffectRegistry.getIntensity(mode);
                SkuUnit2.ColorIndices defaultIndices = new SkuUnit2.ColorIndices.Builder().setIndex(intensity).build();
                if (!TextUtils.isEmpty(patternGuid) && !TextUtils.isEmpty(itemGuid)) {
                    TemplateConsts.Applier.a(colors, buildColorIndices(patternGuid, itemGuid, defaultIndices).getIndices(),
                            intensity);
                } else {
                    TemplateConsts.Applier.a(colors, intensity);
                }
                if (!colors.isEmpty()) {
                    Log.b("LiveCameraCtrl",
                            "applyUsedSkus->  beautyMode:" + mode + " ,skuGuid:" + makeup.skuGuid + " ,patternGuid:"
                            + patternGuid + " ,paletteGuid:" + patternGuid + " ,intensity:"
                            + ((YMKPrimitiveData.ColorValue) colors.get(0)).getIntensity());
                }
                ApplyEffectCtrl.ConfigBuilder builder = getCamera().getApplyEffectCtrl().newConfigBuilder().a(mode).a(patternGuid).b(itemGuid).a(colors);
                PanelDataCenter.saveSetting(mode, builder.a(0));
                ApplyEffectCtrl.EffectConfig config = builder.a();
                getCamera().b(config);
            }
        }
    }

    /**
     * The primary index is the first saved palette index; failing that, the first colour's
     * intensity; failing that, -1. Secondary and tertiary come from their saved indices, falling
     * back to the defaults' values when the saved one is -1. For example, no palette indices, a
     * first colour intensity of 60, saved secondary -1 with default 3, and saved tertiary 2 give
     * 60, 3 and 2.
     */
    public SkuUnit2.ColorIndices buildColorIndices(String patternGuid, String itemGuid,
            SkuUnit2.ColorIndices defaults) {
        List<Integer> paletteIndices = PanelDataCenter.getPaletteIndices(patternGuid, itemGuid);
        int primary;
        if (!paletteIndices.isEmpty()) {
            primary = paletteIndices.get(0).intValue();
        } else {
            primary = -1;
        }
        YMKPrimitiveData.ProductDataItem productData = PanelDataCenter.getProductData(itemGuid);
        if (primary == -1) {
            List<YMKPrimitiveData.ColorValue> colors = PanelDataCenter.getColorValues(productData);
            if (!CollectionUtils.isEmpty((Collection) colors)) {
                primary = colors.get(0).getIntensity();
            } else {
                primary = -1;
            }
        }
        int savedSecondary = PanelDataCenter.getSecondaryIndex(patternGuid, itemGuid);
        int secondary = savedSecondary == -1 ? defaults.getFallbackA() : savedSecondary;
        int savedTertiary = PanelDataCenter.getTertiaryIndex(patternGuid, itemGuid);
        int tertiary = savedTertiary == -1 ? defaults.getFallbackB() : savedTertiary;
        return new SkuUnit2.ColorIndices.Builder().setIndex(primary).setFallbackA(secondary).setFallbackB(tertiary).build();
    }

    /**
     * SKIN_TONER needs only an item GUID; every other mode needs both a pattern GUID and an item
     * GUID.
     */
    private boolean isMissingGuids(BeautyMode mode, String patternGuid, String itemGuid) {
        if (mode == BeautyMode.SKIN_TONER) {
            return TextUtils.isEmpty(itemGuid);
        }
        return TextUtils.isEmpty(patternGuid) || TextUtils.isEmpty(itemGuid);
    }

    /**
     * The first result whose value matches the makeup's sku GUID decides, by whether it is
     * present; if nothing matches, the sku counts as unavailable.
     */
    private boolean isSkuAvailable(HostMessage.Makeup makeup, List<Result<String>> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getValue().equals(makeup.skuGuid)) {
                return list.get(i).isPresent();
            }
        }
        return false;
    }

    /**
     * Stores the look GUID and download URL on the controller. It then yields "empty" when both
     * are missing, the GUID itself when that look is already downloaded, and otherwise a download
     * by URL when one is given, or by GUID alone.
     */
    private Single<String> getDownloadLookTask(Intent intent) {
        lookGuid = intent.getStringExtra("extra_look_guid");
        lookDownloadUrl = intent.getStringExtra("extra_download_url");
        Log.b("LiveCameraCtrl", "getDownloadLookTask(), lookGuid:" + lookGuid + " ,lookDownloadUrl:" + lookDownloadUrl);
        if (TextUtils.isEmpty(lookGuid) && TextUtils.isEmpty(lookDownloadUrl)) {
            return Single.just("empty");
        }
        if (PanelDataCenter.isDownloaded(lookGuid)) {
            return Single.just(lookGuid);
        }
        return (TextUtils.isEmpty(lookDownloadUrl)
                ? DownloadMakeupHelper.TaskBuilder.forGuids(Collections.singletonList(lookGuid))
                : DownloadMakeupHelper.TaskBuilder.forUrl(lookDownloadUrl, lookGuid)).withCategory(com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType.toCategoryName(com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType.LOOKS)).build().download(true);
    }

    /**
     * The mode comes from the skuType field, not from the intent argument, so that field must be
     * set before this call. KEEP_CURRENT_SETTING skips all panel changes.
     */
    private void enterPanel(Intent intent) {
        Bundle extras = intent.getExtras();
        BeautyMode mode = BeautyMode.UNDEFINED;
        boolean keepCurrentSetting;
        if (extras != null) {
            mode = BeautyMode.valueOfDeepLinkType(skuType);
            keepCurrentSetting = extras.getBoolean("KEEP_CURRENT_SETTING", false);
        } else {
            keepCurrentSetting = false;
        }
        // The panel container is shown only when an sku GUID was requested; 8 and 0 are View.GONE
        // and View.VISIBLE.
        panelContainer.setVisibility(TextUtils.isEmpty(skuGuid) ? 8 : 0);
        if (!keepCurrentSetting) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);
            BaseMakeupPanel panel = currentPanel;
            if (panel instanceof CloseablePanel) {
                // A closeable panel of another mode is closed, and its enter runnable enters the
                // sku category. For the same mode, an sku-selectable panel selects the requested
                // items. Template modes find the palette by pattern GUID and the pattern by item
                // GUID; other modes do the reverse. If both indices are negative the panel
                // reloads; otherwise each non-negative index is selected.
                if (panel.getBeautyMode() != mode) {
                    String guid = skuGuid;
                    BeautyMode targetMode = mode;
                    ((CloseablePanel) currentPanel).setEnterRunnable(() -> enterSkuPanelAfterClose(targetMode, guid, bundle));
                    ((CloseablePanel) currentPanel).clickCloseButton();
                } else if (currentPanel instanceof SkuSelectablePanel) {
                    int primaryIndex;
                    int secondaryIndex;
                    if (SkuTemplateUtils.isTemplateMode(mode)) {
                        primaryIndex = ((SkuSelectablePanel) currentPanel).getPaletteIndex(skuPatternGuid);
                        secondaryIndex = ((SkuSelectablePanel) currentPanel).getPatternIndex(skuItemGuid);
                    } else {
                        primaryIndex = ((SkuSelectablePanel) currentPanel).getPaletteIndex(skuItemGuid);
                        secondaryIndex = ((SkuSelectablePanel) currentPanel).getPatternIndex(skuPatternGuid);
                    }
                    if (primaryIndex < 0 && secondaryIndex < 0) {
                        currentPanel.reload();
                    } else {
                        if (primaryIndex >= 0) {
                            ((SkuSelectablePanel) currentPanel).onPaletteSelected(primaryIndex);
                        }
                        if (secondaryIndex >= 0) {
                            ((SkuSelectablePanel) currentPanel).onPatternSelected(secondaryIndex);
                        }
                    }
                }
            } else {
                // Panels that are not closeable go straight to the category for the requested mode
                // and sku GUID.
                Log.b("LiveCameraCtrl", "enterPanel() " + skuGuid);
                enterCategory(mode, skuGuid, bundle);
            }
        }
    }

    /**
     * Reads the sku and look to show from the activity's intent (a sponsored launch copies them
     * there).
     */
    void parseIntent() {
        Intent intent = activity.getIntent();
        skuType = intent.getStringExtra("SkuType");
        skuGuid = intent.getStringExtra("SkuGuid");
        skuItemGuid = intent.getStringExtra("SkuItemGuid");
        lookGuid = intent.getStringExtra("Guid");
        // requestSku and requestLook hold 2 and 1, the same values handleSkuChangeIntent assigns
        // as literals.
        requestType = !TextUtils.isEmpty(skuGuid) ? requestSku : requestLook;
    }

    /**
     * Opens the panel of the sku that parseIntent read, with its item selected.
     */
    void applySku() {
        // enterPanel takes the mode from the skuType field that parseIntent set, and the
        // keep-setting flag from the intent itself.
        enterPanel(activity.getIntent());
    }

    private void enterSkuPanelAfterClose(BeautyMode mode, String guid, Bundle bundle) {
        stopIntercept();
        enterCategory(mode, guid, bundle);
    }

    /**
     * values is indexed in the same order as prefKeys, and null fields are written as they are.
     */
    private void saveIntentState() {
        int length = prefKeys.length;
        String[] values = new String[7];
        values[0] = skuGuid;
        values[1] = skuPatternGuid;
        values[2] = skuType;
        values[3] = skuItemGuid;
        values[4] = historySkuList;
        values[5] = lookGuid;
        values[6] = lookDownloadUrl;
        for (int i = 0; i < length; i++) {
            BeautyCirclePrefs.a().a(prefKeys[i], values[i]);
        }
    }

    /**
     * A closeable panel is closed first, and its enter runnable shows the name; if permissions are
     * missing, nothing is shown. Other panels show the name at once.
     */
    private void showTryLook(String name) {
        if (currentPanel instanceof CloseablePanel) {
            if (PermissionChecker.forActivity(activity).pass()) {
                ((CloseablePanel) currentPanel).setEnterRunnable(() -> setTryLookNameAfterClose(name));
                ((CloseablePanel) currentPanel).clickCloseButton();
            }
        } else {
            setTryLookName(name);
        }
    }

    private void setTryLookNameAfterClose(String name) {
        setTryLookName(name);
    }

    private void setTryLookName(String name) {
        tryLookName.setText(name);
        setHintVisibility(0);
    }

    /**
     * Posted to the UI thread because callers include the Rx chain and startCamera on the camera
     * executor. With a null activity this call does nothing.
     */
    private void setHintVisibility(int visibility) {
        FragmentActivity currentActivity = activity;
        if (currentActivity != null) {
            currentActivity.runOnUiThread(() -> setTextVisibility(visibility));
        }
    }

    /**
     * The message and name views share one visibility value, and either is skipped if it has not
     * been found yet.
     */
    private void setTextVisibility(int visibility) {
        TextView message = this.tryLookMessage;
        if (message != null) {
            message.setVisibility(visibility);
        }
        TextView name = this.tryLookName;
        if (name != null) {
            name.setVisibility(visibility);
        }
    }

    /**
     * With needPopLookInfo the look name is shown; otherwise the hint is hidden. The look is
     * applied in both cases.
     */
    private void showAndApplyLook(YMKPrimitiveData.LookData look, boolean needPopLookInfo) {
        Log.b("LiveCameraCtrl", "needPopLookInfo = " + needPopLookInfo);
        if (needPopLookInfo) {
            showTryLook(look.getName());
        } else {
            setHintVisibility(8);
        }
        applyLook(look);
    }

    /**
     * The counter is raised before building, and every outcome of the combined future (success,
     * cancel or failure) lowers it again. The transform's function returns applyEffect's future,
     * which onSuccess receives as its result and passes to an empty handler.
     */
    private void applyLook(YMKPrimitiveData.LookData look) {
        increaseApplyingEffectCount();
        FluentFutures.from(BasePanelFragment.buildLookEffect(getCamera().c(), look))
                .transform((Function<ApplyEffectCtrl.EffectConfig, ListenableFuture>) config -> applyEffect(config))
                .addCallback(new FutureCallbackAdapter() {
            @Override
            public void onSuccess(Object result) {
                LiveCameraCtrl.this.reduceApplyingEffectCount();
                onFutureReady((ListenableFuture) result);
            }

            @Override
            public void onCancelled() {
                LiveCameraCtrl.this.reduceApplyingEffectCount();
            }

            public void onFutureReady(ListenableFuture<ApplyEffectCtrl.EffectConfig> future) {}

            @Override
            public void onFailure(Throwable error) {
                Log.e("LiveCameraCtrl", "applyLook", error);
                LiveCameraCtrl.this.reduceApplyingEffectCount();
            }
        });
    }

    /**
     * A null config throws NullPointerException here, inside the transform.
     */
    private ListenableFuture applyEffect(ApplyEffectCtrl.EffectConfig config) {
        return getCamera().b(Objects.requireNonNull(config));
    }

    /**
     * The surface counts as ready only when the screen is on and the activity is resumed;
     * otherwise the flag stays false.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e("LiveCameraCtrl", "surfaceCreated");
        if (isScreenOn.get() && isResumed.get()) {
            isSurfaceReady.set(true);
            cameraWorker.openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e("LiveCameraCtrl", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag is cleared first so that a queued openCamera cannot start the camera on a
        // destroyed surface; then the release is queued.
        Log.e("LiveCameraCtrl", "surfaceDestroyed");
        isSurfaceReady.set(false);
        cameraWorker.releaseCamera();
        setPreviewVisible(false);
    }

    /**
     * Alpha rather than visibility hides the view, so the surface itself is kept.
     */
    private void setPreviewVisible(boolean visible) {
        if (visible) {
            cameraView.setAlpha(1.0F);
        } else {
            cameraView.setAlpha(0.0F);
        }
    }

    /**
     * Both the sku-change and the look-change broadcasts go to handleSkuChangeIntent, which reads
     * whichever extras are present.
     */
    private void registerSkuReceiver() {
        skuChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LiveCameraCtrl.this.handleSkuChangeIntent(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("live_event_message_change_sku");
        filter.addAction("live_event_message_change_look");
        LocalBroadcastManager.getInstance(activity).registerReceiver(skuChangeReceiver, filter);
    }

    @Override
    public void onDestroyCamera() {
        // Persists the saved GUIDs and the current request fields so they outlast this controller.
        Log.e("LiveCameraCtrl", "Stop");
        saveGuids();
        saveIntentState();
    }

    /**
     * Undoes what onCameraStarted set up: the FPS sampling subscription, the screen receiver
     * registered on the activity, the preview coordinator, the first-preview busy session and, if
     * registered, the local sku receiver.
     */
    @Override
    public void onCameraError() {
        Log.e("LiveCameraCtrl", "Destroy");
        fpsSubscription.dispose();
        activity.unregisterReceiver(screenReceiver);
        getCamera().b().e();
        previewCoordinator.a();
        busySession.close();
        BroadcastReceiver receiver = this.skuChangeReceiver;
        if (receiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            this.skuChangeReceiver = null;
        }
    }

    private void saveGuids() {
        QuickLaunchPreferenceHelper.setSavedLookGuids(savedLookGuids);
        QuickLaunchPreferenceHelper.setSavedSkuGuids(savedSkuGuids);
    }

    private void initCameraView() {
        // Registers this controller as the surface callback, so surfaceCreated and
        // surfaceDestroyed drive camera open and release.
        cameraView.setKeepScreenOn(true);
        cameraView.getHolder().addCallback(this);
        tryLookMessage = (TextView) findView(R.id.tryLookMessage);
        tryLookName = (TextView) findView(R.id.tryLookName);
        categoryContainer.setOnTouchListener(consumeTouchListener);
        activity.getWindowManager().getDefaultDisplay().getRotation();
        View view = shoppingCartContainer;
        // The shopping cart widget is built only when both its container and its count view exist.
        if (view != null && shopCartCount != null) {
            shoppingCartWidget = new ShoppingCartWidget.Builder(activity, view).a(shopCartCount)
                    .a(ShoppingCartWidget.SourceType.SHOPCART_CAM).a();
        }
    }

    /**
     * SCREEN_ON also marks the surface ready. CAMERA_BUTTON only reaches the log line.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.CAMERA_BUTTON");
        activity.registerReceiver(screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    LiveCameraCtrl.this.isScreenOn.set(false);
                } else if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                    LiveCameraCtrl.this.isScreenOn.set(true);
                    LiveCameraCtrl.this.isSurfaceReady.set(true);
                }
                Log.e("isScreenOn", String.valueOf(LiveCameraCtrl.this.isScreenOn.get()));
            }
        }, filter);
    }

    /**
     * Re-reads the location preference, then imports the benchmark result.
     */
    private void initBenchmark() {
        locationEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
        onCaptureStarted();
    }

    /**
     * Needs the permissions listed by getRequiredPermissions. A finished benchmark only refreshes
     * the low-end state. Otherwise, when a cloud result is available, its FPS and pixel count give
     * front (1) and back (0) levels, which are stored and marked done. Without a cloud result
     * nothing is stored, and the next call tries again. A 1280x720 result gives a pixel count of
     * 921600.
     */
    @Override
    public void onCaptureStarted() {
        if (!hasLocationPermission()) {
            return;
        }
        if (QuickLaunchPreferenceHelper.Benchmark.isDone()) {
            CameraCapabilities.updateLowEnd();
            return;
        }
        CloudBenchmark.BenchmarkResult cloudResult = CloudBenchmark.getResult();
        if (cloudResult != null) {
            QuickLaunchPreferenceHelper.Benchmark.setVersion(cloudResult.source);
            CloudBenchmark.ModelPerformance performance = cloudResult.model;
            DeviceSize size = new DeviceSize(performance.res_width, performance.res_height);
            float pixels = size.getWidth() * size.getHeight();
            LiveMakeupBenchmark.Result frontResult = CameraFeatureChecker.estimate(1, performance.fps, pixels);
            LiveMakeupBenchmark.Result backResult = CameraFeatureChecker.estimate(0, performance.fps, pixels);
            saveBenchmarkResult(new GpuBenchmarkActivity.BenchmarkResult.Builder().setSize(size)
                    .setCpuFps(performance.cpu_fps).setGpuFps(performance.fps).setFrontLevel(CameraFeatureChecker.getLevel(frontResult))
                    .setBackLevel(CameraFeatureChecker.getLevel(backResult)).build());
            QuickLaunchPreferenceHelper.Benchmark.setMaxResolution(size);
            QuickLaunchPreferenceHelper.Benchmark.markDone();
        }
    }

    /**
     * Synchronized with stopCamera so that open and release never overlap. It returns unless the
     * camera is enabled, not already open, and all three start flags are set.
     */
    private synchronized void startCamera() {
        if (!cameraEnabled) {
            return;
        }
        boolean canStart = isSurfaceReady.get() && isScreenOn.get() && isResumed.get();
        if (camera == null && canStart) {
            setHintVisibility(liveEventMode && requestType == 1 ? 0 : 8);
            Log.e("LiveCameraCtrl", "startCamera");
            try {
                PreferenceHelper.setBackCameraSelected(isBackCamera);
                // The camera id comes from CameraFeatureChecker for argument 1. If opening fails,
                // a permission warning is posted and the screen is left.
                cameraId = CameraFeatureChecker.getCameraId(1);
                try {
                    camera = Camera.open(cameraId);
                } catch (Exception openError) {
                    if (camera != null) {
                        try {
                            camera.release();
                        } catch (Exception ignored) {}
                    }
                    camera = null;
                    if (!PackageUtils.isPackageInstalled(Globals.getInstance(), "com.huawei.pmplus")
                            && !PackageUtils.isPackageInstalled(Globals.getInstance(), "com.lbe.security.miui")
                            && !"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                            && !"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showRes(R.string.camera_permission_warning_message);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showRes(R.string.camera_permission_warning_message);
                            }
                        });
                    }
                    goBack();
                    return;
                }
                // 0 is the value of Camera.CameraInfo.CAMERA_FACING_BACK, so this records which
                // camera actually opened.
                isBackCamera = CameraFeatureChecker.getFacing(cameraId) == 0;
                Log.b("LiveCameraCtrl", "isCameraFacingBack=" + String.valueOf(isBackCamera));
                // setupPreviewSize must run before the parameters are read again below. It writes
                // preview, picture and focus settings to the camera and sets benchmarkResult,
                // which the following lines use.
                updateAspectRatio(setupPreviewSize());
                Camera.Parameters parameters = camera.getParameters();
                updateDisplayOrientation();
                // Only the continuous-focus demo setting changes focus here. On the back camera,
                // the focus-move callback keeps LiveMakeupCtrl's focus-moving flag current, and
                // onKeyUp reads that flag.
                if (LiveDemoConfigHelper.getInstance().isContinuousFocus()) {
                    if (CameraFeatureChecker.supportsContinuousFocus(parameters)) {
                        parameters.setFocusMode("continuous-picture");
                        if (isBackCamera) {
                            camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                                @Override
                                public void onAutoFocusMoving(boolean moving, Camera camera) {
                                    Log.e("onAutoFocusMoving", String.valueOf(moving));
                                    if (moving) {
                                        LiveMakeupCtrl.setFocusMoving(true);
                                    } else {
                                        LiveMakeupCtrl.setFocusMoving(false);
                                    }
                                }
                            });
                        }
                    } else if (CameraFeatureChecker.supportsAutoFocus(parameters)) {
                        parameters.setFocusMode("auto");
                    }
                }
                camera.setParameters(parameters);
                // These are the width and height that setupPreviewSize gave the camera, so the
                // frame callback crops against the actual preview size.
                int previewWidth = benchmarkResult.a.a;
                int previewHeight = benchmarkResult.a.b;
                camera.setPreviewCallback(new PreviewFrameCallback(previewWidth, previewHeight));
                getCamera().b().a(camera, cameraId);
                setupCameraParameters(previewWidth, previewHeight);
                frameRateSampler.event.setResolution(previewWidth, previewHeight).setBackCamera(isBackCamera);
                frameRateSampler.start();
                // The pending task runs on the AsyncTask pool and is then reset, so it does not
                // run again on the next start.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(pendingCameraTask);
                pendingCameraTask = Runnables.doNothing();
                // Zoom is restored on the main thread after this open, using the static saved
                // level.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LiveCameraCtrl.this.restoreZoom();
                    }
                });
            } catch (Exception error) {
                // Any failure after opening releases the camera, then shows the no-camera toast
                // and leaves the screen on the UI thread.
                Log.e("LiveCameraCtrl", "startCamera", error);
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ToastUtils.Builder().create()
                                .setText(AppContext.getContext().getResources()
                                .getText(R.string.launcherNoCameraAvailable))
                                .show();
                        LiveCameraCtrl.this.goBack();
                    }
                });
            }
            return;
        }
    }

    public void startCameraAsync() {
        cameraWorker.openCamera();
    }

    /**
     * Does nothing when no camera is open. Sampling stops, the FPS listener is removed, -1 is
     * posted to the debug label and the preview controller is unbound before the preview stops.
     * Failures in stopPreview and release are only logged, so release is still attempted and
     * camera always ends null.
     */
    public synchronized void stopCamera() {
        if (camera == null) {
            return;
        }
        setHintVisibility(8);
        frameRateSampler.stop();
        Log.e("LiveCameraCtrl", "stopCamera");
        cameraView.setRenderFrameRateListener(null);
        postFps(-1.0F);
        previewCtrl.setCamera((Camera) null);
        effectCtrl.b().h();
        try {
            camera.stopPreview();
        } catch (Exception error) {
            Log.e("LiveCameraCtrl", "stopCamera", error);
        }
        getCamera().b().g();
        try {
            camera.release();
        } catch (Exception error) {
            Log.e("LiveCameraCtrl", "stopCamera", error);
        }
        camera = null;
        zoomView.setCamera(null);
    }

    /**
     * Shows at most once per process, on low-end devices or when force is set. It never shows
     * after the user ticked the do-not-ask box, which is the only case that sets the preference.
     */
    private void showPerformanceHint(boolean force) {
        if (!performanceHintShown && PermissionChecker.forActivity(activity).pass()) {
            if (!CameraCapabilities.getLowEnd() && !force) {
                return;
            }
            if (PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false)) {
                return;
            }
            performanceHintShown = true;
            new AlertDialog.Builder(activity).setCheckboxStyle()
                    .setMessage(R.string.camera_live_makeup_warning_message)
                    .setCheckboxText(R.string.Message_Dialog_Do_not_ask_me_agian)
                    .setCheckedPositiveButton(R.string.dialog_Ok, new AlertDialog.OnCheckedClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean doNotAskAgain) {
                    if (doNotAskAgain) {
                        PreferenceHelper.setBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                    }
                }
            }).show();
            return;
        }
    }

    /**
     * The scale type is set, then the standard camera controls are hidden and only the back button
     * is shown. With the camera enabled, a busy session opens, which subscribePreviewReady closes
     * once the first preview is ready.
     */
    private void initLayout() {
        cameraView.getGPUImage().a(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        ViewUtils.a(rootView, categoryContainer,
                Integer.valueOf(R.id.cameraMediaButtons),
                Integer.valueOf(R.id.cameraTopBarContainer),
                Integer.valueOf(R.id.resetEffectButton),
                Integer.valueOf(R.id.cameraBottomBarContainer),
                Integer.valueOf(R.id.unitSeekBar),
                Integer.valueOf(R.id.consultation_watermark))
                .hide();
        View backButton = findView(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(view -> onBackClicked(view));
        if (isCameraEnabled()) {
            busySession.setSession(activityHost.createSession(0L, 0));
        }
    }

    private void onBackClicked(View view) {
        goBack();
    }

    /**
     * The rect argument is not used; padding is reset to zero on all sides.
     */
    void applyContentPadding(View view, Rect rect) {
        view.setPadding(0, 0, 0, 0);
    }

    /**
     * Rotation 1 gives 90 degrees, 3 gives 270 and any other value 0, and only the zoom view is
     * rotated by that angle. The panel receives the screenRotation field, which onResumeCamera
     * sets to the same value it passes here.
     */
    void onRotationChanged(int rotation) {
        float degrees = rotation != 1 ? rotation != 3 ? 0.0F : 270.0F : 90.0F;
        BaseMakeupPanel panel = currentPanel;
        if (panel != null) {
            panel.setCachedMode(screenRotation);
        }
        LiveCategoryCtrl ctrl = categoryCtrl;
        if (ctrl != null) {
            ctrl.applyDisplayMode(rotation);
        }
        CameraZoomView zoom = zoomView;
        if (zoom != null) {
            zoom.setRotation(degrees);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume and camera keys are always consumed. Back is consumed only while the camera
        // reports focus moving.
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_BACK && LiveMakeupCtrl.isFocusMoving();
    }

    @Override
    public String getSkuGuid() {
        return skuGuid;
    }

    /**
     * Has a side effect: a camera panel with a back target triggers goBack. The result is true
     * unless the current panel is closeable with fling disabled.
     */
    @Override
    public boolean isBackEnabled() {
        if (currentPanel instanceof CameraBasePanel && ((CameraBasePanel) currentPanel).hasBackTarget()) {
            goBack();
        }
        BaseMakeupPanel panel = currentPanel;
        return !(panel instanceof CloseablePanel) || ((CloseablePanel) panel).isFlingEnabled();
    }

    /**
     * A new list of the camera and storage permissions is built on every call.
     */
    public static Collection<String> getRequiredPermissions() {
        Collection<String> permissions = new ArrayList<>();
        permissions.add("android.permission.CAMERA");
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        return permissions;
    }

    public boolean hasLocationPermission() {
        return PermissionFlow.hasPermissions(activity, getRequiredPermissions());
    }

    public static void saveBenchmarkResult(GpuBenchmarkActivity.BenchmarkResult result) {
        QuickLaunchPreferenceHelper.Benchmark.setResult(result.size, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.Benchmark.setFrontLevel(result.frontLevel);
        QuickLaunchPreferenceHelper.Benchmark.setBackLevel(result.backLevel);
        CameraCapabilities.updateLowEnd();
    }

    /**
     * Message 1 updates the debug FPS label on the main looper.
     */
    private void postFps(float fps) {
        handler.obtainMessage(1, Float.valueOf(fps)).sendToTarget();
    }

    public void setCameraEnabled(boolean enabled) {
        this.cameraEnabled = enabled;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    /**
     * previewType is only ever assigned PHOTO in this class, so the benchmark target here is 15
     * FPS; VIDEO or RANDOM_MAKEUP would give 20.
     */
    private float getTargetFps() {
        return previewType.isVideo() ? 20.0F : 15.0F;
    }

    /**
     * Runs on the main thread because it touches views. The steps are: lay out the area, bind the
     * preview controller and zoom view, apply demo zoom and preview effects, set up the
     * preview-ready wait, then start the preview on the camera executor. Any exception is logged
     * and the remaining steps are skipped.
     */
    private void setupCameraParameters(int width, int height) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LiveCameraCtrl.this.layoutCameraArea(width, height);
                    LiveCameraCtrl.this.bindPreviewCamera();
                    LiveCameraCtrl.this.zoomView.setCamera(LiveCameraCtrl.this.camera);
                    if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                        LiveCameraCtrl.this.zoomView.setZoomLevel(LiveDemoConfigHelper.getInstance().getZoomLevel());
                    }
                    LiveCameraCtrl.this.applyOnPreview();
                    subscribePreviewReady();
                    togglePreviewVisibility();
                    LiveCameraCtrl.this.cameraWorker.startPreview();
                } catch (Exception error) {
                    Log.e("LiveCameraCtrl", "setupCameraParameters", error);
                }
            }

            // Shows the preview once a frame is rendered and the layout settled (or 5 s passed).
            private void subscribePreviewReady() {
                LiveCameraCtrl ctrl = LiveCameraCtrl.this;
                // combineLatest with take(1) completes once a frame has rendered and the layout
                // side has emitted, whichever happens last. On completion the preview is shown,
                // the busy session closes, and a closeable panel is refreshed unless exclusive
                // mode is active. The empty error consumer swallows errors.
                ctrl.previewReadyDisposable = Observable.combineLatest(ctrl.frameRenderedSubject, layoutOrTimeout(),
                        new BiFunction<Object, Object, Object>() {
                    @Override
                    public Object apply(Object frame, Object layout) throws Exception {
                        return frame;
                    }
                }).take(1L).observeOn(AndroidSchedulers.mainThread()).doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        LiveCameraCtrl.this.setPreviewVisible(true);
                        LiveCameraCtrl.this.busySession.close();
                        if (!ExclusiveModeUnit.isActive() && LiveCameraCtrl.this.currentPanel instanceof CloseablePanel) {
                            ((CloseablePanel) LiveCameraCtrl.this.currentPanel).refreshUi();
                        }
                    }
                }).subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
            }

            // ambArray follows whichever source emits first. A layout change within 5 seconds
            // wins; otherwise the timer lets the preview show anyway.
            private ObservableSource<Object> layoutOrTimeout() {
                return Observable.ambArray(new ObservableSource[]{Observable.timer(5L, TimeUnit.SECONDS),
                        LiveCameraCtrl.this.layoutChangedSubject});
            }

            // Ends with alpha 0, so the preview stays hidden until subscribePreviewReady shows it.
            private void togglePreviewVisibility() {
                LiveCameraCtrl.this.setPreviewVisible(true);
                LiveCameraCtrl.this.setPreviewVisible(false);
            }
        });
    }

    /**
     * The orientation is computed from the current display rotation and the id of the opened
     * camera.
     */
    private void updateDisplayOrientation() {
        int orientation = CameraFeatureChecker.getDisplayOrientation(display.getRotation(), cameraId);
        camera.setDisplayOrientation(orientation);
    }

    void bindPreviewCamera() {
        previewCtrl.setCamera(camera);
        previewCtrl.setBackCamera(isBackCamera);
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public boolean isFullScreen() {
        return uiMode == UIMode.FULL_SCREEN;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return tabCategory;
    }

    @Override
    public CameraExecutors getCamera() {
        return effectCtrl;
    }

    @Override
    public ShoppingCartWidget getShoppingCart() {
        return shoppingCartWidget;
    }

    public void setShoppingCartWidget(ShoppingCartWidget widget) {
        shoppingCartWidget = widget;
    }

    /**
     * The live makeup filter is always in the group. Test mirror mode 2 adds a portrait flip
     * filter and mode 3 a landscape one; other non-zero modes add none. Mode 0 adds the landscape
     * flip only when shouldFlipForLandscape holds.
     */
    private void initFilters() {
        CLMakeupLiveFilter liveFilter = getCamera().b().j();
        CLFilterGroup filterGroup = new CLFilterGroup() {
            @Override
            public void a(int width, int height) {
                // hasOutputSize records, after each size change, whether the group has a positive
                // output size.
                Log.b("LiveCameraCtrl", "onOutputSizeChanged width " + width + " height " + height);
                super.a(width, height);
                LiveCameraCtrl.this.hasOutputSize = width > 0 && height > 0;
            }
        };
        filterGroup.a(liveFilter);
        int flipMode = TestConfigHelper.getInstance().getCameraMirror();
        if (flipMode != 0) {
            switch (flipMode) {
                case 2:
                    {
                        CLMakeupLiveLeftRightFlipFilter flipFilter = new CLMakeupLiveLeftRightFlipFilter();
                        flipFilter.a(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_PORTRAIT_ORIENTATION);
                        filterGroup.a(flipFilter);
                        break;
                    }
                case 3:
                    {
                        CLMakeupLiveLeftRightFlipFilter flipFilter = new CLMakeupLiveLeftRightFlipFilter();
                        flipFilter.a(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_LANDSCAPE_ORIENTATION);
                        filterGroup.a(flipFilter);
                        break;
                    }
                default:
                    break;
            }
        } else if (shouldFlipForLandscape()) {
            CLMakeupLiveLeftRightFlipFilter flipFilter = new CLMakeupLiveLeftRightFlipFilter();
            flipFilter.a(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_LANDSCAPE_ORIENTATION);
            filterGroup.a(flipFilter);
        }
        cameraView.setFilter(filterGroup);
    }

    // True when only a back camera exists in consultation mode.
    private static boolean shouldFlipForLandscape() {
        try {
            if (CameraFeatureChecker.findCameraInfo(1) == null && CameraFeatureChecker.findCameraInfo(0) != null
                    && QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                return true;
            }
            return false;
        } catch (Throwable error) {
            return false;
        }
    }

    private void applyOnPreview() {
        // The runnable reads the demo strength and the preference flags each time it runs, so it
        // uses current settings rather than those at setup time.
        effectCtrl.a(new Runnable() {
            @Override
            public void run() {
                Log.b("LiveCameraCtrl", "applyOnPreview");
                CLMakeupLiveFilter liveFilter = LiveCameraCtrl.this.getCamera().b().j();
                if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                    liveFilter.setStrength(LiveDemoConfigHelper.getInstance().getFilterStrength());
                }
                LiveCameraCtrl.this.getCamera().b().i();
                LiveCameraCtrl.this.getCamera().b().b(PreferenceHelper.isSkinSmoothEnabled());
                LiveCameraCtrl.this.getCamera().b().b(PreferenceHelper.isBeautyFilterEnabled());
                LiveCameraCtrl.this.getCamera().b().c(LiveCameraCtrl.this.previewOptionEnabled);
            }
        });
    }

    @Override
    public void selectCategory(LiveCategoryCtrl.LiveCategory category) {
        showCategory(category, null);
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        return categoryCtrl.getLiveCategories();
    }

    /**
     * LiveMakeupBenchmark picks the preview size from the supported sizes, the stored CPU score,
     * the benchmark pixel count and the target FPS. A test size replaces it only for the front
     * camera, and only when both dimensions are positive. The size goes to the live filter and to
     * the camera as the NV21 preview size. It becomes the picture size only if a supported picture
     * size matches exactly.
     */
    private Camera.Size setupPreviewSize() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        float cpuScore = QuickLaunchPreferenceHelper.Benchmark.getCpuScore();
        DeviceSize benchmarkSize = QuickLaunchPreferenceHelper.Benchmark.getDeviceSize();
        benchmarkResult = LiveMakeupBenchmark.a(supportedPreviewSizes, cpuScore,
                benchmarkSize.getWidth() * benchmarkSize.getHeight(), getTargetFps());
        int testWidth = TestConfigHelper.getInstance().getPreviewWidth();
        int testHeight = TestConfigHelper.getInstance().getPreviewHeight();
        if (!isBackCamera && testWidth > 0 && testHeight > 0) {
            Log.b("LiveCameraCtrl", "Use testing preview size. width=" + testWidth + ", height=" + testHeight);
            benchmarkResult.a.a = testWidth;
            benchmarkResult.a.b = testHeight;
        }
        Camera.Size size = camera.new Size(benchmarkResult.a.a, benchmarkResult.a.b);
        effectCtrl.b().j().c(size.width, size.height);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        postBenchmarkInfo(benchmarkResult);
        for (Camera.Size pictureSize : parameters.getSupportedPictureSizes()) {
            if (pictureSize.width == size.width && pictureSize.height == size.height) {
                parameters.setPictureSize(size.width, size.height);
            }
        }
        // Auto focus is preferred and continuous-picture is the fallback; with neither, the focus
        // mode is unchanged. startCamera may override this in continuous-focus demo mode.
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes.contains("auto")) {
            parameters.setFocusMode("auto");
        } else if (supportedFocusModes.contains("continuous-picture")) {
            parameters.setFocusMode("continuous-picture");
        }
        camera.setParameters(parameters);
        getCamera().b().a(size);
        // The preview counts as low-performance at exactly 640x480 or when the result's b value is
        // negative, and that arms the low-FPS hint.
        lowPerformancePreview = benchmarkResult.a.a == 640 && benchmarkResult.a.b == 480 || benchmarkResult.b < 0.0F;
        return size;
    }

    /**
     * Messages 2 to 6 fill the debug overlay; for example, the preview size text reads "1280x720".
     */
    private void postBenchmarkInfo(LiveMakeupBenchmark.Result result) {
        handler.obtainMessage(2, result.a.a + "x" + result.a.b).sendToTarget();
        handler.obtainMessage(3, Float.valueOf(result.b)).sendToTarget();
        handler.obtainMessage(4, Integer.valueOf(result.videoBitRate)).sendToTarget();
        handler.obtainMessage(5, Float.valueOf(QuickLaunchPreferenceHelper.Benchmark.getCpuBenchmark())).sendToTarget();
        handler.obtainMessage(6, Float.valueOf(QuickLaunchPreferenceHelper.Benchmark.getGpuBenchmark())).sendToTarget();
    }

    /**
     * Normalises the preview into a long and a short side and scales it to the parent width: a
     * 1280x720 preview in a 1080-wide parent gives 1280*1080/720 = 1920. The rect computed here is
     * passed to applyContentPadding. The one-shot layout listener then emits on
     * layoutChangedSubject, which releases the preview-ready wait.
     */
    private void layoutCameraArea(int width, int height) {
        ViewGroup parent = (ViewGroup) this.cameraArea.getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        int longSide = width;
        int shortSide;
        if (width > height) {
            shortSide = height;
        } else {
            shortSide = width;
            longSide = height;
        }
        int scaledHeight = longSide * parentWidth / shortSide;
        Rect rect = computeLetterboxRect(shortSide, longSide, parentWidth, parentHeight,
                uiMode == UIMode.FLOATING_WINDOW ? scaledHeight : categoryContainer.getTop(), scaledHeight);
        applyContentPadding(this.cameraArea, rect);
        cameraView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                // Removed on its first call, so each layoutCameraArea emits at most once.
                view.removeOnLayoutChangeListener(this);
                LiveCameraCtrl.this.layoutChangedSubject.onNext(this);
            }
        });
        cameraView.requestLayout();
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getLiveCategory() {
        return liveCategory;
    }

    @Override
    public boolean isSponsored() {
        return isTallPreview;
    }

    /**
     * Posted to the main thread, wrapped with the activity's permission check. A 1920x1080 preview
     * has aspect 1.7777778, inside the open range, so the category bar turns half transparent and
     * the divider gets alpha 0.8. A 1280x960 preview gives 1.3333333, outside the range, so the
     * bar stays solid. isRecording returns false here, so the half-transparent colour is the one
     * used for tall previews.
     */
    private void updateAspectRatio(Camera.Size size) {
        handler.post(PermissionChecker.wrapWithPermission(PermissionChecker.forActivity(activity), new Runnable() {
            @Override
            public void run() {
                Range<Float> range = Range.open(1.6777778F, 1.8777778F);
                float aspect = (float) size.width / size.height;
                LiveCameraCtrl.this.isTallPreview = range.contains(aspect);
                int transparentColor = DimensionUtils.getColor(LiveCameraCtrl.this.isRecording()
                        ? R.color.camera_panel_background_full_transparent
                        : R.color.camera_panel_background_half_transparent);
                int solidColor = DimensionUtils.getColor(R.color.camera_panel_background);
                LiveCameraCtrl.this.findView(R.id.liveCameraCategoryContainer)
                        .setBackgroundColor(!LiveCameraCtrl.this.isTallPreview ? solidColor : transparentColor);
                LiveCameraCtrl.this.findView(R.id.liveCameraCategoryTopDivider)
                        .setAlpha(LiveCameraCtrl.this.isTallPreview ? 0.8F : 1.0F);
            }
        }));
    }

    /**
     * Face reshaper and eye enlarger intensities come from preferences before every mode's
     * intensity is re-applied from the registry.
     */
    private void initBeautyEffects() {
        BeautyEffectRegistry.b().a(BeautyMode.FACE_RESHAPER, PreferenceHelper.getFaceReshaperIntensity());
        BeautyEffectRegistry.b().a(BeautyMode.EYE_ENLARGER, PreferenceHelper.getEyeEnlargerIntensity());
        restoreEffectIntensities();
    }

    private void restoreEffectIntensities() {
        for (BeautyMode mode : ApplyEffectCtrl.MODES) {
            applyEffectIntensity(mode, (int) BeautyEffectRegistry.getIntensity(mode));
        }
    }

    /**
     * Each mode gets its own config with only the mode and intensity set.
     */
    private void applyEffectIntensity(BeautyMode mode, int intensity) {
        ApplyEffectCtrl.EffectConfig config = getCamera().getApplyEffectCtrl().newConfigBuilder().setBeautyMode(mode).setIntensity(intensity).build();
        effectCtrl.b(config);
    }

    /**
     * Does nothing without an open camera. A saved level of 0 or more is reused; otherwise a
     * default computed from the zoom state is used. Either value is then saved as the new static
     * level.
     */
    private void restoreZoom() {
        if (camera == null) {
            return;
        }
        LiveMakeupCtrl.ZoomState zoomState = getCamera().b().r();
        int saved = savedZoomLevel;
        setZoomPosition(saved < 0 ? zoomState.d() - zoomState.c() : saved);
    }

    private void setZoomPosition(int position) {
        getCamera().b().r().a(position);
        saveZoomLevel(position);
    }

    private static void saveZoomLevel(int position) {
        savedZoomLevel = position;
    }

    public final void increaseApplyingEffectCount() {
        applyingEffectCount++;
    }

    /**
     * A drop below zero is logged with a stack trace but not corrected.
     */
    public final void reduceApplyingEffectCount() {
        applyingEffectCount--;
        if (applyingEffectCount < 0) {
            Log.e("LiveCameraCtrl", "reduceApplyingEffectCount", new IllegalStateException("count < 0"));
        }
    }

    @Override
    public ListenableFuture<FunStickerTemplate> loadStickerTemplate(FunStickerTemplate template) {
        // Message 8 shows the sticker GUID in the debug overlay before the template loads.
        handler.obtainMessage(8, template.getGuid()).sendToTarget();
        return effectCtrl.b().a(template);
    }

    /**
     * Any existing session is closed first, so only one look busy dialog exists at a time. The
     * session is attached to the camera back button. Backing out of the dialog closes it and, when
     * permissions are granted, presses back on the activity.
     */
    private void startLookBusySession() {
        if (lookBusySession.hasSession()) {
            lookBusySession.close();
        }
        UiSession session = (UiSession) activityHost.createDefaultSession();
        lookBusySession.setSession(session);
        session.attachView(ViewUtils.find(activity, Integer.valueOf(R.id.cameraBackButton)));
        session.setEnabled(true);
        session.showDialog((DialogBackListener) () -> onBusyDialogBack(session));
    }

    private boolean onBusyDialogBack(UiSession session) {
        session.close();
        if (PermissionChecker.forActivity(activity).pass()) {
            activity.onBackPressed();
        }
        return false;
    }

    /**
     * Always false in this controller, as is isRecording.
     */
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public void showLoading() {
        startLookBusySession();
    }

    @Override
    public void hideLoading() {
        lookBusySession.close();
    }

    /**
     * These overrides do nothing in this controller.
     */
    @Override
    public final void showImageUri(Uri uri) {}

    @Override
    public void applySku(SkuUnit2 skuUnit, int position) {}

    @Override
    public void setTitle(CharSequence text) {}

    @Override
    public void setTorch(boolean enabled) {}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void showMessage(String text) {}

    @Override
    public void openUri(Uri uri) {}

    @Override
    public void setProgress(int value) {}

    @Override
    public void setSwitchVisibility(int value) {}

    @Override
    public void setSwitchEnabled(boolean enabled) {}

    @Override
    public void setShutterEnabled(boolean enabled) {}

    /**
     * Collects the first capacity frame-rate values after start and sends their average once.
     * After that, done stays true and both addSample and stop return immediately. The fields are
     * checked before and again inside the lock, so the common case avoids locking.
     */
    private static final class FrameRateSampler {
        volatile int generation;
        private int sampleIndex;
        private int skipFrames;
        private boolean sampling;
        private boolean done;
        private final Object lock = new Object();
        final FrameAverageEvent.Builder event = new FrameAverageEvent.Builder();
        private final int capacity;
        private final float[] samples;

        FrameRateSampler(int capacity) {
            this.capacity = capacity;
            samples = new float[this.capacity];
        }

        private void start() {
            synchronized (lock) {
                sampling = true;
            }
        }

        /**
         * Stopping does not reset sampleIndex, so a later start fills the remaining slots rather
         * than starting over.
         */
        void stop() {
            if (done) {
                return;
            }
            synchronized (lock) {
                if (done) {
                    return;
                }
                sampling = false;
                generation++;
                return;
            }
        }

        void addSample(float fps) {
            if (!done && sampling && sampleIndex != capacity) {
                synchronized (lock) {
                    if (!done && sampling && sampleIndex != capacity) {
                        if (skipFrames > 0) {
                            skipFrames--;
                            return;
                        }
                        samples[sampleIndex] = fps;
                        sampleIndex++;
                        // Reported once the last slot fills: 30, 28, 32, 30 and 30 FPS sum to 150,
                        // and 150/5 sends an average of 30.
                        if (sampleIndex == capacity) {
                            report();
                        }
                        return;
                    }
                    return;
                }
            }
        }

        private void report() {
            float[] values = samples;
            float sum = 0.0F;
            for (float value : values) {
                sum += value;
            }
            event.setAverage(sum / samples.length).send();
            done = true;
        }
    }

    /**
     * uiMode is only FULL_SCREEN in this class; FLOATING_WINDOW would change the offset passed in
     * layoutCameraArea.
     */
    public enum UIMode {
        FULL_SCREEN,
        FLOATING_WINDOW
    }

    /**
     * RANDOM_MAKEUP counts as video for the target FPS and shares the video hint text.
     */
    private enum PreviewType {
        PHOTO(R.string.camera_hint_photo_mode),
        VIDEO(R.string.camera_hint_video_mode),
        RANDOM_MAKEUP(R.string.camera_hint_video_mode);

        final int hintResId;

        PreviewType(int hintResId) {
            this.hintResId = hintResId;
        }

        public boolean isPhoto() {
            return this == PHOTO;
        }

        public boolean isVideo() {
            return this == VIDEO || this == RANDOM_MAKEUP;
        }
    }

    /**
     * Camera open, preview start and release all go to the single executor CameraExecutors.d_3.
     * The controller is held by WeakReference, so once it has been collected these calls do
     * nothing.
     */
    private static final class CameraWorker {
        private final Executor executor = CameraExecutors.d_3;
        private final Reference<LiveCameraCtrl> ctrlRef;

        CameraWorker(LiveCameraCtrl ctrl) {
            ctrlRef = new WeakReference<>(ctrl);
        }

        void startPreview() {
            executor.execute(() -> startPreviewNow());
        }

        /**
         * A failed startPreview releases and clears the camera. Either way, effectCtrl.b().a is
         * then called with 1 for a front camera and 0 for a back camera.
         */
        private void startPreviewNow() {
            LiveCameraCtrl ctrl = ctrlRef.get();
            if (ctrl != null && ctrl.camera != null) {
                try {
                    ctrl.camera.startPreview();
                } catch (Exception error) {
                    try {
                        ctrl.camera.release();
                    } catch (Exception ignored) {}
                    ctrl.camera = null;
                }
                ctrl.effectCtrl.b().a(!ctrl.isBackCamera ? 1 : 0);
            }
        }

        void openCamera() {
            // The reference is resolved before queuing, so the queued task keeps the controller
            // alive until it runs. After startCamera, the focus-moving flag is cleared on the main
            // thread.
            LiveCameraCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.startCamera();
                    resetFocusOnMain();
                }

                private void resetFocusOnMain() {
                    ctrl.handler.post(() -> resetFocus());
                }

                private void resetFocus() {
                    LiveMakeupCtrl.setFocusMoving(false);
                }
            });
        }

        void releaseCamera() {
            LiveCameraCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            // stopCamera is synchronized with startCamera, so a queued release waits for any open
            // in progress.
            executor.execute(ctrl::stopCamera);
        }
    }

    /**
     * Handles debug messages on the main looper. With debug mode off, every message returns false
     * and nothing is written; format exists only in debug mode, the only mode that uses it.
     */
    private class BenchmarkHandler implements Handler.Callback {
        private final boolean enabled = TestConfigHelper.getInstance().isDebugMode();
        private final TextView fpsView = (TextView) LiveCameraCtrl.this.findView(R.id.cameraFpsTextView);
        private final TextView previewSizeView = (TextView) LiveCameraCtrl.this.findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsView = (TextView) LiveCameraCtrl.this.findView(R.id.estimatedFpsTextView);
        private final TextView bitRateView = (TextView) LiveCameraCtrl.this.findView(R.id.videoBitRateTextView);
        private final TextView cpuBenchmarkView = (TextView) LiveCameraCtrl.this.findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuBenchmarkView = (TextView) LiveCameraCtrl.this.findView(R.id.gpuBenchmarkTextView);
        private final TextView stickerGuidView = (TextView) LiveCameraCtrl.this.findView(R.id.funStickerGuidTextView);
        private final DecimalFormat format = enabled
                ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;

        BenchmarkHandler() {}

        @Override
        @SuppressLint("SetTextI18n")
        public boolean handleMessage(Message message) {
            if (!enabled) {
                return false;
            }
            // Codes 1 and 3 format floats to one decimal with US symbols, so 29.46 becomes "29.5".
            // Other codes append the object as it is, and 7 or any unknown code returns false.
            switch (message.what) {
                case 1:
                    fpsView.setText("FPS : " + format.format(message.obj));
                    break;
                case 2:
                    previewSizeView.setText("Preview Size : " + message.obj);
                    break;
                case 3:
                    estimatedFpsView.setText("Estimated FPS : " + format.format(message.obj));
                    break;
                case 4:
                    bitRateView.setText("Video Bit Rate : " + message.obj);
                    break;
                case 5:
                    cpuBenchmarkView.setText("CPU Benchmark : " + message.obj);
                    break;
                case 6:
                    gpuBenchmarkView.setText("GPU Benchmark : " + message.obj);
                    break;
                case 8:
                    stickerGuidView.setText("Fun Sticker GUID : " + message.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Receives every preview frame. It checks the GPU output aspect, asks for a relayout when the
     * aspect is off, crops the frame to the output aspect and hands it on to the makeup pipeline.
     */
    private final class PreviewFrameCallback implements Camera.PreviewCallback {
        private boolean layoutValid;
        private boolean firstFrame = true;
        private final CropLogger cropTimer = CropLogger.a(TestConfigHelper.getInstance().isDebugMode(), "cropNV21");
        /**
         * The screen aspect is height over width, for example 1920/1080 = 1.7777778 on a 1080x1920
         * portrait display.
         */
        private final float screenAspect = getScreenAspect();
        private final Runnable frameRenderedNotifier = new Runnable() {
            @Override
            public void run() {
                LiveCameraCtrl.this.frameRenderedSubject.onNext(this);
            }
        };
        private final int previewWidth;
        private final int previewHeight;
        private final float previewAspect;
        private final float targetAspect;
        private final Range<Float> aspectRange;
        private int frameWidth;
        private int frameHeight;

        private PreviewFrameCallback(int previewWidth, int previewHeight) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            previewAspect = (float) previewWidth / previewHeight;
            // Live event and sponsored modes target the screen aspect; otherwise the target is the
            // preview's own width-over-height aspect. Frames are accepted within plus or minus 0.1
            // of the target.
            targetAspect = !LiveCameraCtrl.this.liveEventMode && !LiveCameraCtrl.this.matchScreenAspect
                    ? previewAspect : screenAspect;
            aspectRange = Range.open(targetAspect - 0.1F, targetAspect + 0.1F);
            frameWidth = previewWidth;
            frameHeight = previewHeight;
        }

        private float getScreenAspect() {
            Point point = new Point();
            LiveCameraCtrl.this.display.getSize(point);
            return (float) point.y / point.x;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data == null) {
                return;
            }
            try {
                // The FPS listener is installed on the first frame, once the camera has started
                // delivering frames.
                if (firstFrame) {
                    LiveCameraCtrl.this.cameraView.setRenderFrameRateListener(LiveCameraCtrl.this.frameRateListener);
                }
                int outputWidth = LiveCameraCtrl.this.cameraView.getGPUImage().a().e();
                int outputHeight = LiveCameraCtrl.this.cameraView.getGPUImage().a().f();
                // Output is compared as height over width. A mismatch drops the frame and may
                // request a relayout.
                if (!aspectRange.contains((float) outputHeight / outputWidth)) {
                    relayout();
                    return;
                }
                layoutValid = true;
                LiveMakeupCtrl.CameraFrame frame = prepareFrame(data, camera, outputWidth, outputHeight);
                // From the second frame onward the notifier is queued through the GPU image, and
                // its run emits on frameRenderedSubject.
                if (!firstFrame) {
                    LiveCameraCtrl.this.getCamera().a().getGPUImage().a(frameRenderedNotifier);
                }
                LiveCameraCtrl.this.getCamera().b().a(frame);
            } finally {
                // Cleared in finally, so even a dropped or failing first frame ends the
                // first-frame phase.
                firstFrame = false;
            }
        }

        private void relayout() {
            // layoutValid starts false and is set by an accepted frame. At most one relayout is
            // posted per run of mismatching frames, and none before any frame has been accepted.
            if (layoutValid) {
                layoutValid = false;
                LiveCameraCtrl.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LiveCameraCtrl.this.layoutCameraArea(PreviewFrameCallback.this.previewWidth,
                                PreviewFrameCallback.this.previewHeight);
                    }
                });
            }
        }

        private LiveMakeupCtrl.CameraFrame prepareFrame(byte[] data, Camera camera, int outputWidth,
                int outputHeight) {
            LiveMakeupCtrl.CameraFrame frame = cropFrame(data, previewWidth, previewHeight, outputWidth, outputHeight);
            // When cropping changes the frame size, the new size goes to effectCtrl.b() and to the
            // live filter from j(); an unchanged size skips both updates.
            if (frame.width != frameWidth || frame.height != frameHeight) {
                frameWidth = frame.width;
                frameHeight = frame.height;
                if (camera != null) {
                    LiveCameraCtrl.this.effectCtrl.b().a(camera.new Size(frameWidth, frameHeight));
                }
                LiveCameraCtrl.this.effectCtrl.b().j().c(frameWidth, frameHeight);
            }
            return frame;
        }

        /**
         * Frames keep their full size if the camera info cannot be read.
         */
        private LiveMakeupCtrl.CameraFrame cropFrame(byte[] data, int width, int height, int outputWidth,
                int outputHeight) {
            LiveMakeupCtrl.CameraFrame frame = new LiveMakeupCtrl.CameraFrame();
            frame.data = data;
            frame.width = width;
            frame.height = height;
            frame.firstFrame = firstFrame;
            Camera.CameraInfo info;
            try {
                info = CameraFeatureChecker.getCameraInfo(LiveCameraCtrl.this.cameraId);
            } catch (Exception error) {
                Log.e("LiveCameraCtrl", "onApplyOnPreview", error);
                return frame;
            }
            int displayDegrees = toDegrees(LiveCameraCtrl.this.display.getRotation());
            // Front camera: (360 - (orientation + display) mod 360) mod 360. Back camera:
            // (orientation - display + 360) mod 360. A front camera at 270 with display rotation 0
            // gives 90, so ROTATION_90; a back camera at 90 with the display at 90 gives 0, so
            // NORMAL.
            Rotation rotation = toRotation(!LiveCameraCtrl.this.isBackCamera
                    ? (360 - (info.orientation + displayDegrees) % 360) % 360
                    : (info.orientation - displayDegrees + 360) % 360);
            // For rotations other than 90 and 270, the output width and height are swapped before
            // the aspects are compared.
            if (rotation != Rotation.ROTATION_270 && rotation != Rotation.ROTATION_90) {
                int swap = outputHeight;
                outputHeight = outputWidth;
                outputWidth = swap;
            }
            float frameAspect = (float) height / width;
            float outputAspect = (float) outputWidth / outputHeight;
            // When the aspects differ at all, the frame is cropped in place in the same byte
            // array, and the frame then reports the crop rect's size. In debug mode cropTimer
            // times the crop.
            if (frameAspect != outputAspect) {
                CropLogger.Session session = cropTimer.a();
                Rect rect = BaseCameraCtrl.computeCenterCropRect(width, height, frameAspect, outputAspect);
                CameraFeatureChecker.cropNV21(data, width, height, rect);
                session.close();
                frame.data = data;
                frame.width = rect.width();
                frame.height = rect.height();
            }
            return frame;
        }

        private Rotation toRotation(int degrees) {
            // Only 90, 180 and 270 map to a rotation; any other value gives NORMAL.
            return degrees != 90 ? degrees != 180 ? degrees != 270 ? Rotation.NORMAL : Rotation.ROTATION_270
                    : Rotation.ROTATION_180 : Rotation.ROTATION_90;
        }

        private int toDegrees(int rotation) {
            int degrees;
            switch (rotation) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
            return degrees;
        }
    }

    private enum PanelDisplayStatus {
        OPEN,
        CLOSE,
        NONE
    }

    /**
     * Attached to every per-panel apply future. Only applies whose panel class is exactly
     * BasePanelFragment refresh the eye shadow panel's filter; failures and cancellations are
     * ignored.
     */
    private final class ApplyFutureCallback extends FutureCallbackAdapter {
        private final Class<?> panelClass;

        @Override
        public void onSuccess(Object result) {
            onApplied((ApplyEffectCtrl.EffectConfig) result);
        }

        ApplyFutureCallback(Class<?> panelClass) {
            this.panelClass = panelClass;
        }

        public void onApplied(ApplyEffectCtrl.EffectConfig config) {
            refreshPanel();
        }

        private void refreshPanel() {
            if (panelClass == BasePanelFragment.class) {
                BaseMakeupPanel panel = LiveCameraCtrl.this.categoryCtrl.getEyeShadowPanel();
                if (panel instanceof RefreshablePanel) {
                    ((RefreshablePanel) panel).refreshFilter();
                }
            }
        }

        @Override
        public void onCancelled() {}

        @Override
        public void onFailure(Throwable error) {}
    }
}
