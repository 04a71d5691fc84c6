/*
 * Runs the device camera and live makeup preview for a video consultation screen, and turns
 * consultation messages into makeup panel changes. A dedicated handler thread opens the camera
 * only while the screen is on, the host is resumed and a surface exists. It sizes the preview from
 * stored benchmark results and passes each NV21 preview frame, cropped, to the live makeup
 * controller and the GPU view. Panel fragments are swapped by category, and look, SKU and skin
 * care messages write intent extras before the matching panel is re-entered. onCameraStarted
 * builds the views and registers the message listeners; onCameraError removes them and tears
 * everything down.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.CameraRenderer;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.MakeupFilterGroup;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.LiveDemoConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.makeup.MakeupResources;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.CloudBenchmark;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItemRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.ItemAction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.IntentExtras;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.MessageSink;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.GuidMessage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.MakeupMessage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.ProductMessage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.ServerMessage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.GpuBenchmarkActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.BaseCameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCapabilities;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraTouchHandler;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraZoomView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.DefaultCategoryPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.BasePanelFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.EffectPanelCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.EyeShadowPanel2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLookHowToUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.debug.NotAnError;
import com.pf.common.debug.TimeProfiler;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.future.FutureHelper;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.makeupcam.camera.CaptureParams;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.FocusController;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.PreviewCoordinator;
import com.pf.makeupcam.utility.CameraFeatureChecker;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.FunStickerTemplate;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.DeviceSize;
import w.InterceptableRelativeLayout;

@SuppressWarnings("PMD.TooManyFields")
public class CameraCtrl extends BaseCameraCtrl implements MessageSink {
    private static final String TAG = "CameraCtrl";

    /**
     * Created once when the class loads, so every instance in the process shares this value.
     */
    public static final UUID sessionId = UUID.randomUUID();

    private final BaseFragmentActivity activity;
    private final ActivityHost host;
    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final boolean isRtcMode;
    private final Handler uiHandler;
    private final View categoryContainer;
    private final LocationHelper locationHelper;

    /**
     * Read from preferences once, when the controller is built, so later preference changes only
     * reach a newly created controller.
     */
    private final boolean useFaceTrack = PreferenceHelper.isFaceTrackEnabled();

    final LiveCategoryCtrl categoryCtrl;

    private final CameraThread cameraThread;
    private final CameraExecutors cameraManager;

    /**
     * Fixed at construction and passed to the live makeup controller each time
     * applyFiltersOnPreview runs.
     */
    private final boolean enableBeautyFilter = PreferenceHelper.isBeautyFilterEnabled();
    /**
     * A task that runs once on the AsyncTask thread pool after the next successful camera open;
     * openCamera then resets it to a no-op, so it never runs twice.
     */
    private Runnable pendingStartTask = Runnables.doNothing();
    private final CloseListener closeListener;
    private View panelView;
    private View bottomContainer;
    private PanelDisplayStatus panelStatus;
    /**
     * Written from the filter group's onOutputSizeChanged callback and read from other threads,
     * hence volatile; true only when both output dimensions are positive.
     */
    private volatile boolean outputSizeValid;

    private VideoConsultBaseUi videoConsultation;
    private FocusAreaView focusAreaView;
    private CameraZoomView cameraZoomView;
    private FocusController focusController;
    private CameraTouchHandler touchHandler;
    private PreviewCoordinator orientationHelper;
    private MakeupFilterGroup filterGroup;
    private LiveMakeupBenchmark.Result previewBenchmark;
    private boolean useLowResPreview;

    /**
     * screenOn, resumed and surfaceReady together gate openCamera: the camera opens only when all
     * three are true, and each lifecycle or surface callback flips only its own flag.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private int lastCameraId = -1;
    private int cameraId;
    private boolean meteringAreasSupported;
    private boolean isCameraFacingBack;
    private boolean locationEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();

    private Camera camera;
    /**
     * Frames per second requested from the camera; chooseCameraPreviewSize multiplies it by 1000
     * for the fps range, and CameraThread.setFps changes it at run time.
     */
    private int preferredFps = VideoConsultationUIControl.QVI.DEFAULT.fps;
    private Display display;
    private BroadcastReceiver screenReceiver;

    /**
     * Fed by PreviewFrameCallback.refreshTask; bindPreviewSubscription waits for its first item
     * before making the preview visible.
     */
    private final PublishSubject<Object> previewFrameSubject = PublishSubject.create();
    /**
     * Starts out already disposed, so disposing it in onPreviewStarted is harmless before any
     * preview subscription exists.
     */
    private Disposable subscription = Disposables.disposed();

    /**
     * Returning true consumes every touch on the category container, so touches do not reach the
     * views behind it.
     */
    private final View.OnTouchListener previewTouchListener = CameraCtrl::onPreviewTouch;

    private final int panelContainerId = R.id.cameraPanelContainer;
    /** current selected category */
    private LiveCategoryCtrl.TabCategory selectedTabCategory = LiveCategoryCtrl.TabCategory.LOOKS;
    private LiveCategoryCtrl.LiveCategory selectedLiveCategory;

    private static boolean onPreviewTouch(View v, MotionEvent event) {
        return true;
    }

    /** current panel shown in the camera */
    private BaseMakeupPanel currentPanel;

    /** the sampling subscription of fpsListener, disposed at destroy */
    private Disposable fpsSampling;

    /** throttles the rendered frame rate to the debug display */
    private final CameraRenderer.FrameRateListener fpsListener = new CameraRenderer.FrameRateListener() {
        // Computed once; when false, frame rates are dropped here and the sampling stream below
        // never emits.
        private final boolean enabled = TestConfigHelper.getInstance().isDebugEnabled()
                || LiveDemoConfigHelper.getInstance().isFpsLogEnabled();
        private final PublishSubject<Float> fpsUpdater = PublishSubject.create();
        {
            // Runs while CameraCtrl is being constructed; fpsSampling has no initializer of its
            // own, so this assignment stays in place until onCameraError disposes it. sample keeps
            // only the latest value in each 500 ms window, so a 60 fps stream reaches postFps
            // about twice a second.
            fpsSampling = fpsUpdater.sample(500L, TimeUnit.MILLISECONDS)
                    .subscribe(update -> postFps(update), RxSchedulers.ERROR_LOGGER);
        }

        @Override
        public void onFrameRate(float fps) {
            if (enabled) {
                fpsUpdater.onNext(fps);
            }
        }
    };

    /**
     * Handles a look request: it records the look guid in the activity intent and re-enters the
     * panel for it.
     */
    private final MessageHelper.MessageListener<GuidMessage> lookMessageListener = new MessageHelper.MessageListener() {
        @Override
        public void onAck(ServerMessage message) {
            GuidMessage guidMessage = (GuidMessage) message;
            ackGuid(guidMessage);

        }

        @Override
        public void onReceive(ServerMessage message) {
            GuidMessage guidMessage = (GuidMessage) message;
            handleGuid(guidMessage);
        }

        protected void ackGuid(GuidMessage guidMessage) {
        }

        protected void handleGuid(GuidMessage guidMessage) {
            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "onMessageReceived try look start");
            }
            // The guid is copied into the intent before onStopCamera runs, because onStopCamera
            // and the panels read their inputs from the intent extras.
            String guid = guidMessage.guid;

            // update image
            Uri uri = VideoConsultationUtility.getInstance().getLookImageUri(guid);
            showImageUri(uri);

            // update intent
            Intent intent = activity.getIntent();
            intent.putExtra("Guid", guid);
            intent.putExtra("IS_APPLY_EFFECT", true);
            activity.setIntent(intent);

            // Despite its name, onStopCamera here only reloads or re-enters the makeup panel from
            // the updated intent; the camera stays open.
            onStopCamera();
            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "after onNewIntent");
            }

            videoConsultation.updateBottomContainer();
            // Selecting LOOKS last makes the category bar match the look that was just applied.
            categoryCtrl.selectCategory(LiveCategoryCtrl.LiveCategory.LOOKS);

            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "onMessageReceived end");
            }
        }
    };

    /**
     * Handles a try-SKU request: only the first makeup entry is used, and its type, guids and
     * palette are written into the intent before the panel is re-entered.
     */
    private final MessageHelper.MessageListener<MakeupMessage> skuMessageListener = new MessageHelper.MessageListener() {
        @Override
        public void onAck(ServerMessage message) {
            MakeupMessage makeupMessage = (MakeupMessage) message;
            ackSku(makeupMessage);
        }

        @Override
        public void onReceive(ServerMessage message) {
            MakeupMessage makeupMessage = (MakeupMessage) message;
            handleSku(makeupMessage);
        }

        protected void ackSku(MakeupMessage makeupMessage) {
        }

        protected void handleSku(MakeupMessage makeupMessage) {
            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "onMessageReceived try sku start");
            }
            // An empty or missing list gets an error ack and stops here; nothing in the intent
            // changes.
            if (CollectionUtils.isEmpty((Collection) makeupMessage.info.makeups)) {
                VideoConsultationUtility.VideoConsultationLog.warn(TAG, "mTrySkuMessageListener makeups is empty");
                sendAckError(MessageHelper.Error.TRY_SKU_MAKEUP_LIST_IS_EMPTY);
                return;
            }
            MakeupMessage.PatternInfo makeupInfo = makeupMessage.info.makeups.get(0);

            // update image
            Uri uri = VideoConsultationUtility.getInstance().getSkuImageUri(makeupInfo.skuItemGuid);
            showImageUri(uri);

            // update intent
            Intent intent = activity.getIntent();
            intent.putExtra("SkuType", makeupInfo.type);
            intent.putExtra("SkuGuid", makeupInfo.skuGuid);
            // When both the item guid and the pattern guid are empty the request means "apply
            // nothing": APPLY_NONE is set and stale item and pattern extras are removed, so an
            // earlier SKU's values cannot leak into this one. Otherwise all three values and
            // subPalette are written.
            if (TextUtils.isEmpty(makeupInfo.skuItemGuid) && TextUtils.isEmpty(makeupInfo.patternGuid)) {
                intent.putExtra("APPLY_NONE", true);
                intent.removeExtra("SkuItemGuid");
                intent.removeExtra("PatternGuid");
            } else {
                intent.putExtra("APPLY_NONE", false);
                intent.putExtra("SkuItemGuid", makeupInfo.skuItemGuid);
                intent.putExtra("PatternGuid", makeupInfo.patternGuid);
                intent.putExtra("subPalette", makeupInfo.subPalette);
            }

            // Must follow the intent writes: onStopCamera reads SkuType and SkuGuid back from the
            // extras to choose the beauty mode and guid.
            onStopCamera();
            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "after onNewIntent");
            }

            videoConsultation.updateBottomContainer();
            // The category is derived from the same deep link type and SKU guid, so the tab bar
            // points at the panel that onStopCamera entered.
            categoryCtrl.selectCategory(LiveCategoryCtrl.LiveCategory.fromIntent(BeautyMode.valueOfDeepLinkType(makeupInfo.type), activity.getIntent(), "", makeupInfo.skuGuid));

            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "onMessageReceived try sku end");
            }
        }
    };

    /**
     * Handles a skin care request by looking the product up locally, pointing the shopping cart at
     * it and opening the SKINCARE panel.
     */
    private final MessageHelper.MessageListener<ProductMessage> skinCareMessageListener = new MessageHelper.MessageListener() {
        @Override
        public void onAck(ServerMessage message) {
            ProductMessage makeupMessage = (ProductMessage) message;
            ackSkinCare(makeupMessage);
        }

        @Override
        public void onReceive(ServerMessage message) {
            ProductMessage makeupMessage = (ProductMessage) message;
            handleSkinCare(makeupMessage);
        }

        protected void ackSkinCare(ProductMessage makeupMessage) {
        }

        protected void handleSkinCare(ProductMessage message) {
            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "onMessageReceived try skin care start");
            }
            String productId = message.prodId;
            // An empty product id is answered with an error ack. A product id that is not found
            // only logs a warning further down and returns without an ack.
            if (TextUtils.isEmpty(productId)) {
                VideoConsultationUtility.VideoConsultationLog.warn(TAG, "mTrySkinCareMessageListener product id is empty");
                sendAckError(MessageHelper.Error.TRY_SKIN_CARE_PRODUCT_IS_EMPTY);
                return;
            }

            final QueryProductBySkuResponse product = VideoConsultationUtility.getInstance().getProduct(productId);
            // bindSkinCareProduct ignores null, so it can run before the null check below.
            bindSkinCareProduct(product);
            if (null == product) {
                VideoConsultationUtility.VideoConsultationLog.warn(TAG, "mTrySkinCareMessageListener product not found");
                return;
            }

            BeautyEffectRegistry.getInstance().setSkinCareProduct(product.brandId, product.productId);
            // If SKINCARE is already the selected panel, initPanel takes its early-return path and
            // reloads that panel, so a second product replaces the first in place.
            initPanel(LiveCategoryCtrl.LiveCategory.SKINCARE, null);
            categoryCtrl.selectCategory(LiveCategoryCtrl.LiveCategory.SKINCARE);
            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "onMessageReceived end");
            }
        }
    };

    /**
     * Field order matters in the constructor: rootView is assigned before uiHandler is built,
     * because PreviewFpsHandler's field initializers look up their TextViews through findView,
     * which reads rootView.
     */
    public CameraCtrl(final BaseFragmentActivity activity
            , ActivityHost host
            , View rootView
            , final GPUImageCameraView cameraView
            , CloseListener closeListener
            , boolean isRtcMode
    ) {
        this.activity = activity;
        this.host = host;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.closeListener = closeListener;
        this.isRtcMode = isRtcMode;

        // The consultation UI object exists before anything else uses it; the message listeners,
        // the frame callback and the lifecycle methods all call into videoConsultation.
        createVideoConsultationUI();

        uiHandler = new Handler(Looper.getMainLooper(), new PreviewFpsHandler());

        LiveMakeupCtrl.CameraConfig config = null;
        locationHelper = new LocationHelper(activity, null);

        categoryContainer = findView(R.id.liveCameraCategoryContainer);
        categoryCtrl = new LiveCategoryCtrl(categoryContainer, this, this.activity);

        // The camera handler thread starts at this point, so camera work can be posted to it
        // before onCameraStarted runs.
        cameraThread = new CameraThread(CameraCtrl.this);

        // Adds an ApplyEffectListener to every effect future, so successful applies tagged with
        // BasePanelFragment.class can refresh an eye shadow panel.
        cameraManager = new CameraExecutors(cameraView, MakeupResources.getInstance(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectConfig> applyEffect(Class<?> tag, ApplyEffectCtrl.EffectConfig config) {
                ListenableFuture<ApplyEffectCtrl.EffectConfig> future = super.applyEffect(tag, config);
                return FutureHelper.addCallback(future, new ApplyEffectListener(tag));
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

        cameraManager.getLiveMakeupCtrl().setDebugEnabled(TestConfigHelper.getInstance().isDebugEnabled());
        // A tracking mode set in the test configuration wins; -1 means unset. Only then does a
        // consultation setting that disables tracking force mode 0.
        if (TestConfigHelper.getInstance().getTrackingMode() != -1) {
            cameraManager.getLiveMakeupCtrl().setTrackingMode(TestConfigHelper.getInstance().getTrackingMode());
        } else if (ConsultationModeUnit.getInstance().isTrackingDisabled()) {
            cameraManager.getLiveMakeupCtrl().setTrackingMode(0);
        }

        final TestConfigHelper.CameraConfigValue configValue = TestConfigHelper.getInstance().getCameraConfig();
        // The local config is always null here, so the camera config comes only from the test
        // configuration when it provides one.
        cameraManager.getLiveMakeupCtrl().setCameraConfig(null != configValue ? configValue.toConfig() : config);
    }

    /**
     * Builds the capture parameters on CameraExecutors.EXECUTOR and returns at once; the future
     * completes only when the live makeup controller calls back.
     */
    public ListenableFuture<LiveMakeupCtrl.MakeupState> getLiveMakeupStateAsync() {
        final SettableFuture<LiveMakeupCtrl.MakeupState> future = SettableFuture.create();
        CameraExecutors.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                loadLiveMakeupState(future);
            }
        });
        return future;
    }

    /**
     * onStateReady sets the state; onFailed fails the future.
     */
    private void loadLiveMakeupState(final SettableFuture<LiveMakeupCtrl.MakeupState> future) {
        // Uses the facing recorded by the most recent open, and turns eyebrow detection on only
        // when the eyebrow effect is enabled in the registry.
        CaptureParams.CaptureParamsBuilder builder = new CaptureParams.CaptureParamsBuilder();
        CaptureParams params = builder
                .setCameraFacingBack(isCameraFacingBack)
                .setLiveMode(true)
                .setDetectFace(true)
                .setTrackFace(true)
                .setEyebrowEnabled(BeautyEffectRegistry.getInstance().isEnabled(BeautyMode.EYE_BROW))
                .build();
        cameraManager.getLiveMakeupCtrl().requestMakeupState(params, null, new LiveMakeupCtrl.StateCallback() {
            @Override
            public void onStateReady(LiveMakeupCtrl.MakeupState state) {
                future.set(state);
            }

            @Override
            public void onFailed() {
                future.setException(new IllegalStateException("Failed to get makeup state."));
            }
        });
    }

    /**
     * Every view lookup is scoped to rootView, which the constructor sets before any call.
     */
    private <V extends View> V findView(int id) {
        return rootView.findViewById(id);
    }

    private void notifyClose() {
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    /**
     * deselect current item on hide case
     */
    void dismissCurrentPanel() {
        if (currentPanel != null) {
            currentPanel.deselectCurrentItem();
        }
    }

    /**
     * Picks one of three ways to show the panel for the SkuType and SkuGuid extras. With no extras
     * the mode is UNDEFINED and the guid is empty. The bundle flag marks the new panel's extras as
     * coming from this path.
     */
    @Override
    public void onStopCamera() {
        Bundle bundle = activity.getIntent().getExtras();
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        String trySkuGuid = "";
        if (null != bundle) {
            final String trySkuType = bundle.getString("SkuType", "");
            trySkuGuid = bundle.getString("SkuGuid", "");
            beautyMode = BeautyMode.valueOfDeepLinkType(trySkuType);
        }

        final Bundle callOnNewIntent = new Bundle();
        callOnNewIntent.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);
        // Example: the intent holds a lipstick SKU and the current panel already serves the
        // lipstick mode, so the panel just reloads from the new extras without being replaced.
        if (null != currentPanel && currentPanel.getBeautyMode() == beautyMode) {
            currentPanel.reload();
        } else if (isPanelDeferrable()) {
            final BeautyMode pendingMode = beautyMode;
            final String pendingGuid = trySkuGuid;
            ((CameraBasePanel) currentPanel).setEnterRunnable(new Runnable() {
                @Override
                public void run() {
                    hideCameraPanel();
                    enterPanel(pendingMode, pendingGuid, callOnNewIntent);
                }
            });
            ((CameraBasePanel) currentPanel).clickCloseButton();
        } else {
            enterPanel(beautyMode, trySkuGuid, callOnNewIntent);
        }
    }

    /**
     * Derives the category from the beauty mode, the intent, its subType extra and the SKU guid.
     * It selects that category in the bar first and then swaps in the panel.
     */
    private void enterPanel(BeautyMode beautyMode, String trySkuGuid, Bundle fragmentExtra) {
        if (VideoConsultationUtility.isDebugLogEnabled()) {
            Log.debug("YMK183912-0009", "enterPanel");
        }
        LiveCategoryCtrl.LiveCategory liveCategory = LiveCategoryCtrl.LiveCategory.fromIntent(beautyMode, activity.getIntent(), IntentExtras.getStringExtra(activity, "subType", ""), trySkuGuid);
        categoryCtrl.selectCategory(liveCategory);
        initPanel(liveCategory, fragmentExtra);
    }

    /**
     * One-time setup. orientationHelper must exist before initViews, which hands it to the
     * FocusController, and initViews must come before bindViews, which attaches listeners to the
     * views and controllers that initViews creates.
     */
    @Override
    public void onCameraStarted() {
        Log.e(TAG, "Create");
        display = activity.getWindowManager().getDefaultDisplay();
        orientationHelper = new PreviewCoordinator(activity);
        CameraCapabilities.updateLowEnd();

        initViews();
        bindViews();

        registerScreenReceiver();

        initQuickLaunch();
        CameraFeatureChecker.init(activity);

        Log.debug(TAG, "setIntentFromCamera to false");
        StatusManager.getInstance().setIntentFromCamera(false);
        StatusManager.getInstance().setFromLiveCamera(false);
        StatusManager.getInstance().setApplyItems((Collection) Collections.emptyList());
        LiveMakeupDataFactory.clearOtherSessions();
        // The live makeup controller gets the focus controller built in initViews; all four
        // feature flags are turned off.
        getCamera().getLiveMakeupCtrl().setFocusController(focusController);
        getCamera().getLiveMakeupCtrl().setFeatureFlags(false, false, false, false);

        cameraView.getGPUImage().a(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);

        cameraView.setZOrderMediaOverlay(true);

        // Registered here and removed in onCameraError, so consultation messages are handled only
        // between those two calls.
        addListener(GuidMessage.class, lookMessageListener);
        addListener(MakeupMessage.class, skuMessageListener);
        addListener(ProductMessage.class, skinCareMessageListener);
    }

    /**
     * RTC mode and the default mode get different UI controls; both are initialised immediately.
     */
    private void createVideoConsultationUI() {

        if (isRtcMode) {
            videoConsultation = new RtcVideoConsultationUIControl(activity, this);
        } else {
            videoConsultation = new VideoConsultationUIControl(activity, this);
        }
        videoConsultation.init();
    }

    /**
     * Starts the focus area view and the consultation UI; the camera itself is not touched here.
     */
    @Override
    public void onPauseCamera() {
        Log.e(TAG, "Start");
        focusAreaView.onStart();
        videoConsultation.onStart();
    }

    /**
     * Raises the screenOn and resumed flags and opens the camera when a surface already exists;
     * otherwise surfaceCreated opens it later. Once the call has finished it returns early and
     * does nothing.
     */
    @Override
    public void onResumeCamera() {
        Log.e(TAG, "Resume");
        if (null != videoConsultation && videoConsultation.isCallFinished()) {
            return;
        }
        final Intent intent = activity.getIntent();
        final boolean startAsVideo = intent.getBooleanExtra("START_AS_VIDEO", false);
        if (startAsVideo) {
            intent.removeExtra("START_AS_VIDEO");
        }
        LiveMakeupCtrl.setAutoFocusMoving(false);
        screenOn.set(true);
        resumed.set(true);
        getCamera().getLiveMakeupCtrl().resume();
        // With a ready surface the open is posted to the camera thread. openCamera still checks
        // all three flags and does nothing if a camera is already open.
        if (surfaceReady.get()) {
            cameraThread.openCameraAsync();
        } else {
            // avoid the white flash because of surfaceView change to opaque
            setPreviewAlpha(false);
            // Making the view invisible and then visible again, while its alpha is 0, gets the
            // surface recreated so that surfaceCreated can open the camera.
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setVisibility(View.VISIBLE);
        }
        if (locationEnabled) {
            locationHelper.setEnabled(true);
        }
        // Both arguments end up being the same brand wall style value: the field goes to the
        // current panel, and the parameter goes to the category bar.
        consultationMode = ConsultationModeUnit.getCurrentBrandConfig().getBrandWallStyle();
        updateConsultationMode(consultationMode);

        videoConsultation.onResume();
    }


    /**
     * Pauses the consultation UI and location updates, posts the camera release, and clears all
     * three open flags so that nothing reopens the camera until a resume and a new surface arrive.
     */
    @Override
    public void onPreviewStarted() {
        Log.e(TAG, "Pause");
        videoConsultation.onPause();
        locationHelper.setEnabled(false);

        // The release runs later on the camera thread, but the flags are cleared right away, so an
        // open still queued behind it finds the gate closed.
        cameraThread.releaseCameraAsync();
        screenOn.set(false);
        resumed.set(false);
        surfaceReady.set(false);

        cameraZoomView.setCamera(null);

        // no need for cameraView if no surface existing
        setPreviewAlpha(false);
        getCamera().getLiveMakeupCtrl().stop();
        getCamera().getLiveMakeupCtrl().pause();

        // Drops a pending wait for the first frame, so the preview alpha is not raised after the
        // pause.
        subscription.dispose();

    }

    /**
     * Only stops the focus area view; the camera itself is released elsewhere.
     */
    @Override
    public void onDestroyCamera() {
        Log.e(TAG, "Stop");
        focusAreaView.onStop();
    }

    /**
     * Final teardown. It unregisters the message listeners, stops fps sampling, ends the camera
     * thread, unregisters the screen receiver and releases the orientation helper, the live makeup
     * controller and the consultation UI. The screen receiver and helpers it releases are created
     * in onCameraStarted, so that must have run first.
     */
    @SuppressWarnings("PMD.NullAssignment")
    @Override
    public void onCameraError() {
        Log.e(TAG, "Destroy");

        removeListener(GuidMessage.class, lookMessageListener);
        removeListener(MakeupMessage.class, skuMessageListener);
        removeListener(ProductMessage.class, skinCareMessageListener);
        fpsSampling.dispose();

        cameraThread.quit();
        activity.unregisterReceiver(screenReceiver);
        orientationHelper.release();

        getCamera().getLiveMakeupCtrl().release();
        videoConsultation.onDestroy();
    }

    /**
     * Volume and camera keys are always consumed. Back is consumed only while the live makeup
     * controller reports that an interaction is in progress; every other key is passed on.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            // for handling back key
            case KeyEvent.KEYCODE_BACK:
                return LiveMakeupCtrl.isInteracting();
            default:
                return false;
        }
    }

    /**
     * Returns false while the consultation UI blocks back or the current panel is processing. A
     * CameraBasePanel then decides through its fling state, and any other panel allows it.
     */
    @Override
    public boolean isCapturing() {
        if (videoConsultation.isBackBlocked()) {
            return false;
        }
        if (currentPanel != null && currentPanel.isProcessing()) {
            return false;
        }
        return isPanelDeferrable() ? ((CameraBasePanel) currentPanel).isFlingEnabled() : true;
    }

    /**
     * Takes the current preview frame with the live makeup on it. The future fails when the
     * camera is not open.
     */
    ListenableFuture<LiveMakeupCtrl.CaptureResult> capture() {
        // Fails at once when there is no executor or no live makeup controller. Otherwise the
        // future completes with whatever the controller hands to onCaptured.
        final CameraExecutors executors = getCamera();
        if (executors == null || executors.getLiveMakeupCtrl() == null) {
            return Futures.immediateFailedFuture(new IllegalStateException("Camera is closed."));
        }
        final SettableFuture<LiveMakeupCtrl.CaptureResult> future = SettableFuture.create();
        executors.getLiveMakeupCtrl().capture(new LiveMakeupCtrl.CaptureCallback() {
            @Override
            public void onCaptured(LiveMakeupCtrl.CaptureResult result) {
                future.set(result);
            }
        });
        return future;
    }

    /**
     * The surface counts as ready only if the screen is on and the host is resumed. A surface
     * created while paused leaves surfaceReady false, and the camera then opens later from
     * onResumeCamera or from the screen-on receiver.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e(TAG, "surfaceCreated");
        if (screenOn.get() && resumed.get()) {
            surfaceReady.set(true);
            cameraThread.openCameraAsync();
        }
        // Refreshes the consultation UI's camera on the executor thread, whether or not the camera
        // open was started.
        CameraExecutors.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                refreshPreview();
            }
        });
    }

    private void refreshPreview() {
        videoConsultation.resumeCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e(TAG, "surfaceChanged");
    }

    /**
     * Clears the flag before posting the release, so an open posted after this call sees the gate
     * closed. The preview is hidden so that no stale frame shows while the camera is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(TAG, "surfaceDestroyed");
        surfaceReady.set(false);
        cameraThread.releaseCameraAsync();
        setPreviewAlpha(false);
    }

    /**
     * Only changes the view's alpha between 0 and 1; visibility is left alone, so the surface
     * stays alive while hidden.
     */
    private void setPreviewAlpha(boolean visible) {
        if (visible) {
            cameraView.setAlpha(1F);
        } else {
            cameraView.setAlpha(0F);
        }
    }

    private void initViews() {
        focusAreaView = findView(R.id.focusAreaView);
        cameraZoomView = findView(R.id.cameraZoomView);

        //init focus controller
        focusController = new FocusController(orientationHelper, focusAreaView);
        // The touch handler routes taps on the focus area to the focus controller and pinch zoom
        // to the zoom view; the last argument is null.
        touchHandler = new CameraTouchHandler(activity, focusController, cameraZoomView, null);

        // Tab selections go to onTabCategorySelected. Category selections go straight to initPanel
        // without extras.
        categoryCtrl.setCategoryListener(new LiveCategoryCtrl.CategoryListener() {
            @Override
            public void onTabCategorySelected(LiveCategoryCtrl.TabCategory tabCategory) {
                CameraCtrl.this.onTabCategorySelected(tabCategory);
            }

            @Override
            public void onLiveCategorySelected(LiveCategoryCtrl.LiveCategory liveCategory) {
                initPanel(liveCategory, null);
            }
        });

        panelView = findView(R.id.cameraPanelContainer);

        bottomContainer = findView(R.id.bottomContainer);

        ShopItemRepository.setSource("");
        ConsultationLookHowToUnit.setSource("");

        if (TestConfigHelper.getInstance().isDebugEnabled()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the opening panel from the available categories. None: the bottom container stays
     * hidden and no panel opens. One: that panel opens and the container stays hidden. Several:
     * the container extras are cleared, the list is given to the category bar, and LOOKS is
     * preferred over the first product category.
     */
    void setupMakeupPanel() {
        VideoConsultationUtility.VideoConsultationLog.debug(TAG, "[setupMakeupPanel] by productPanelTypeHelper productTypeEnumSet: " + VideoConsultationUtility.getInstance().productPanelTypeHelper.getProductTypeEnumSet());
        if (null != videoConsultation) {
            VideoConsultationUtility.VideoConsultationLog.debug(TAG, "[setupMakeupPanel] isBa=" + videoConsultation.isBa() + " isInTeachMode=" + videoConsultation.isInTeachMode() + " isPreviewMode=" + ConsultationModeUnit.isPreviewMode());
        }
        List<LiveCategoryCtrl.LiveCategory> categories = VideoConsultationUtility.getInstance().getAvailableCategories();
        // Hiding first means the single-category and empty cases need no extra step; only the
        // several-categories branch undoes it.
        hideBottomContainer();
        if (categories.isEmpty()) {
            return;
        }
        if (1 == categories.size()) {
            initPanel(categories.get(0), null);
        } else {
            showBottomContainer();
            categoryCtrl.setLiveCategories(categories);
            if (categories.contains(LiveCategoryCtrl.LiveCategory.LOOKS)) {
                initPanel(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                categoryCtrl.selectCategory(LiveCategoryCtrl.LiveCategory.LOOKS);
            } else {
                // A null first product category falls back to NONE, for which initPanel records
                // the selection without swapping fragments. The chosen category is also marked as
                // visited.
                LiveCategoryCtrl.LiveCategory productPanel = null != VideoConsultationUtility.getInstance().getProductCategories().get(0) ? (LiveCategoryCtrl.LiveCategory) VideoConsultationUtility.getInstance().getProductCategories().get(0) : LiveCategoryCtrl.LiveCategory.NONE;
                VideoConsultationUtility.getInstance().getVisitedCategories().add(productPanel);
                initPanel(productPanel, null);
                categoryCtrl.selectCategory(productPanel);
            }
        }
    }

    /**
     * Only removes the two extras that hideBottomContainer adds; the container view's visibility
     * is not changed here.
     */
    void showBottomContainer() {
        activity.getIntent().removeExtra("WITHOUT_BOTTOM_CONTAINER");
        activity.getIntent().removeExtra("WITHOUT_BOTTOM_CONTAINER_ENTER");
    }

    /**
     * Hides the view when it exists and always records the hidden state in the intent extras,
     * which other code reads.
     */
    void hideBottomContainer() {
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
        activity.getIntent().putExtra("WITHOUT_BOTTOM_CONTAINER", true);
        activity.getIntent().putExtra("WITHOUT_BOTTOM_CONTAINER_ENTER", true);
    }

    /**
     * Slides the current live panel in. The consultation UI shows the containers first.
     */
    void openLivePanel() {
        animatePanelStatus(PanelDisplayStatus.OPEN);
    }

    /**
     * Slides the current live panel out; it is hidden when the animation ends.
     */
    void closeLivePanel() {
        animatePanelStatus(PanelDisplayStatus.CLOSE);
    }

    /**
     * MAKEUP shows the shared category panel refreshed with the current product categories. LOOKS
     * and EFFECTS go through initPanel. The selected tab is stored after the switch in every case.
     */
    private void onTabCategorySelected(LiveCategoryCtrl.TabCategory category) {
        switch (category) {
            case MAKEUP:
                DefaultCategoryPanel makeupPanel = categoryCtrl.getOtherPanel();
                // use updated productPanel to replace the old one.
                makeupPanel.setCategories(VideoConsultationUtility.getInstance().getProductCategories());

                // panelStatus is set to OPEN before animatePanelStatus(OPEN), so that call takes
                // its same-status branch and shows the panel without the slide animation; in demo
                // mode it leaves visibility unchanged.
                replacePanel(makeupPanel);
                panelStatus = PanelDisplayStatus.OPEN;
                animatePanelStatus(panelStatus);
                break;
            case LOOKS:
                initPanel(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                break;
            case EFFECTS:
                initPanel(LiveCategoryCtrl.LiveCategory.EFFECTS, null);
                break;
            default:
                break;
        }
        selectedTabCategory = category;
    }

    /**
     * Swaps in the fragment for a category unless both the tab and the category are already
     * selected. When a fragment is swapped, the panel status is reset to NONE, so a later
     * openLivePanel animates it in.
     */
    private void initPanel(LiveCategoryCtrl.LiveCategory liveCategory, Bundle fragmentExtra) {
        Log.debug(TAG, "initPanel", new NotAnError());
        VideoConsultationUtility.VideoConsultationLog.debug(TAG, "[initPanel] by liveCategory=" + liveCategory + ", liveCategory.getTabCategory(): " + liveCategory.getTab() + ", fragmentExtra=" + fragmentExtra);
        Log.debug(TAG, "selectedLiveCategory: " + selectedLiveCategory + ", selectedTabCategory: " + selectedTabCategory);
        // early return if category didn't change
        LiveCategoryCtrl.TabCategory currentTabCategory = liveCategory.getTab();
        // Same tab and category: only the new extras reach the current panel, and SKINCARE
        // additionally reloads so that a new skin care product shows. This branch calls
        // currentPanel, so it relies on an earlier call having set it.
        if (currentTabCategory == selectedTabCategory && liveCategory == selectedLiveCategory) {
            currentPanel.setExtras(fragmentExtra);
            VideoConsultationUtility.VideoConsultationLog.debug(TAG, "[initPanel] early returned");
            if (liveCategory == LiveCategoryCtrl.LiveCategory.SKINCARE) {
                currentPanel.reload();
            }
            return;
        }

        // The selection is stored before the NONE check, so choosing NONE clears the tab state
        // without replacing the visible fragment.
        selectedLiveCategory = liveCategory;
        selectedTabCategory = currentTabCategory;
        if (selectedLiveCategory != LiveCategoryCtrl.LiveCategory.NONE) {
            setInterceptedState(false);
            final BaseMakeupPanel fragment = categoryCtrl.getPanel(selectedLiveCategory, false);
            fragment.setExtras(fragmentExtra);
            Log.debug(TAG, "initPanel, newPanel: " + fragment);
            replacePanel(fragment);
            panelStatus = PanelDisplayStatus.NONE;
            animatePanelStatus(panelStatus);
            // Panels that are not BasePanelFragment instances switch the camera switch off.
            if (!(fragment instanceof BasePanelFragment)) {
                setSwitchEnabled(false);
            }
        }

        // The eye shadow panel container is invalidated 550 ms after the swap. The delay lets the
        // posted fragment commit run first.
        if (selectedLiveCategory == LiveCategoryCtrl.LiveCategory.EYE_SHADOW) {
            Globals.postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidatePanelView();
                }
            }, 550L);
        }
    }

    private void invalidatePanelView() {
        if (null != panelView) {
            panelView.invalidate();
        }
    }

    private void hideCameraPanel() {
        setInterceptedState(false);
    }

    /**
     * Sets the intercepted flag on each InterceptableRelativeLayout among the views that ViewUtils
     * selects from rootView and the category container; other view types are skipped.
     */
    private void setInterceptedState(final boolean isIntercepted) {
        ViewUtils.ViewSetter visitor = new ViewUtils.ViewSetter() {
            @Override
            public void set(View view) {
                if (view instanceof InterceptableRelativeLayout) {
                    ((InterceptableRelativeLayout) view).setIntercepted(isIntercepted);
                }
            }
        };
        ViewUtils.select(rootView, new Object[]{categoryContainer}).apply(new ViewUtils.ViewSetter[]{visitor});
    }

    /**
     * Connects the camera view's surface callbacks to this controller and keeps the screen awake
     * while the preview is shown. Focus start clears the auto-focus-moving flag that the camera
     * callback in openCamera sets.
     */
    private void bindViews() {
        cameraView.setKeepScreenOn(true);
        cameraView.getHolder().addCallback(this);
        focusAreaView.setOnTouchListener(touchHandler);
        categoryContainer.setOnTouchListener(previewTouchListener);

        focusController.setFocusListener(new FocusController.FocusListener() {
            @Override
            public void onFocusStarted() {
                LiveMakeupCtrl.setAutoFocusMoving(false);
            }

            @Override
            public void onFocusSuccess() {
            }

            @Override
            public void onFocusFail() {
            }

            @Override
            public void onFocusPointChanged(PointF mappedFocus) {
            }
        });
        activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * The receiver is kept in screenReceiver so that onCameraError can unregister it.
     */
    private void registerScreenReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        activity.registerReceiver(screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    screenOn.set(false);
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    screenOn.set(true);
                    surfaceReady.set(true);
                }
                Log.e("isScreenOn", String.valueOf(screenOn.get()));
            }
        }, filter);
    }

    /**
     * Reloads the location preference and runs the benchmark step in onCaptureStarted during
     * setup.
     */
    private void initQuickLaunch() {
        locationEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
        onCaptureStarted();
    }


    /**
     * Without the required permissions nothing happens. A completed local benchmark only refreshes
     * the low-end flag. Otherwise the cloud result, if there is one, is turned into preview and
     * video levels and stored as completed. With no cloud result nothing is stored and the next
     * call tries again.
     */
    @Override
    public void onCaptureStarted() {
        if (!isFlashOn()) {
            return;
        }

        final boolean benchmarkAvailable = QuickLaunchPreferenceHelper.Benchmark.isCompleted();
        if (benchmarkAvailable) {
            CameraCapabilities.updateLowEnd();
            return;
        }
        CloudBenchmark.BenchmarkResult benchmarkResult = CloudBenchmark.getResult();
        if (null != benchmarkResult) {
            QuickLaunchPreferenceHelper.Benchmark.setVersion(benchmarkResult.source);
            CloudBenchmark.ModelPerformance result = benchmarkResult.model;
            DeviceSize previewSize = new DeviceSize(result.res_width, result.res_height);
            // The factor is the pixel count of the benchmarked resolution, e.g. 1280×720 gives
            // 921600.
            float factor = previewSize.getWidth() * previewSize.getHeight();

            // The same fps and factor are estimated at level 1 and at level 0. The first result is
            // stored as the front level and the second as the back level.
            LiveMakeupBenchmark.Result previewLevel = CameraFeatureChecker.estimate(1 /*benchmark_level */, result.fps, factor);
            LiveMakeupBenchmark.Result videoLowLevel = CameraFeatureChecker.estimate(0 /*benchmark_level */, result.fps, factor);
            GpuBenchmarkActivity.BenchmarkResult benchmark = new GpuBenchmarkActivity.BenchmarkResult.Builder()
                    .setSize(previewSize)
                    .setCpuFps(result.cpu_fps)
                    .setGpuFps(result.fps)
                    .setFrontLevel(CameraFeatureChecker.getLevel(previewLevel))
                    .setBackLevel(CameraFeatureChecker.getLevel(videoLowLevel))
                    .build();
            saveBenchmarkResult(benchmark);
            QuickLaunchPreferenceHelper.Benchmark.setPreviewSize(previewSize);
            QuickLaunchPreferenceHelper.Benchmark.setCompleted();
        }
    }

    /**
     * Runs on the camera thread from checkAndReopen: it hides the preview on the UI thread,
     * releases the camera, stops live makeup and opens again under the new fps constraint.
     */
    private void reopenCamera(float fpsConstraint) {
        Log.e(TAG, "reopenCamera:" + fpsConstraint);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePreviewOnUi();
            }
        });
        onCaptureFinished();
        if (null != getCamera().getLiveMakeupCtrl()) {
            getCamera().getLiveMakeupCtrl().stop();
        }
        openCamera(fpsConstraint);
    }

    private void hidePreviewOnUi() {
        setPreviewAlpha(false);
    }

    /**
     * When the live makeup controller reports that a restart is under way, the camera thread runs
     * changeCameraFacing. A restart therefore flips the facing.
     */
    void restartLiveMakeup() {
        boolean restarting = LiveMakeupCtrl.restart(false, true);
        if (restarting) {
            cameraThread.restartCameraAsync();
        }
    }

    /**
     * Releases the camera on the calling thread and then posts toggleFacingAndReload. The facing
     * flips on the posted thread, and the reopen is queued back on the camera thread.
     */
    private void changeCameraFacing() {
        Log.e(TAG, "changeCameraFacing");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePreviewOnUiAfterFacing();
            }
        });
        onCaptureFinished();
        if (null != getCamera().getLiveMakeupCtrl()) {
            getCamera().getLiveMakeupCtrl().stop();
        }
        Globals.post(new Runnable() {
            @Override
            public void run() {
                toggleFacingAndReload();
            }
        });
    }

    private void hidePreviewOnUiAfterFacing() {
        setPreviewAlpha(false);
    }

    /**
     * The flag is only a request: openCamera asks CameraFeatureChecker for an id of that type and
     * then sets the flag from the facing of the camera it actually opened.
     */
    private void toggleFacingAndReload() {
        isCameraFacingBack = !isCameraFacingBack;
        cameraThread.openCameraAsync();
    }

    /**
     * Returns a new mutable list on each call: camera, external storage writing and audio
     * recording.
     */
    public static Collection<String> getRequiredPermissions() {
        final Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        return permissions;
    }

    /**
     * Reports PermissionFlow's check for the required permissions; onCaptureStarted uses it as its
     * guard.
     */
    @Override
    public boolean isFlashOn() {
        return PermissionFlow.hasPermissions(this.activity, getRequiredPermissions());
    }


    /**
     * Has a side effect: the first call marks location as requested and asks for fine location.
     * Later calls ask for it only while the location preference is enabled.
     */
    public static Collection<String> getOptionalPermissions() {
        final Collection<String> permissions = new ArrayList<>();
        if (PreferenceHelper.isFirstLocationRequest()) {
            PreferenceHelper.markLocationRequested();
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (QuickLaunchPreferenceHelper.isLocationEnabled()) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return permissions;
    }

    /**
     * Acts only on flows that included fine location, and enables the location preference only
     * when that permission is granted. Any throwable from the check is swallowed, so a failure
     * leaves the preference unchanged.
     */
    public static void handlePermissionResult(Context ctx, PermissionFlow flow) {
        if (!flow.permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        try {
            if (PermissionFlow.hasPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)) {
                QuickLaunchPreferenceHelper.setLocationEnabled(true);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores the size and CPU and GPU fps, then the two levels, and then recomputes the low-end
     * flag from the new values.
     */
    private static void saveBenchmarkResult(GpuBenchmarkActivity.BenchmarkResult result) {
        QuickLaunchPreferenceHelper.Benchmark.setResult(result.size, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.Benchmark.setPreviewLevel(result.frontLevel);
        QuickLaunchPreferenceHelper.Benchmark.setVideoLevel(result.backLevel);
        CameraCapabilities.updateLowEnd();
    }

    /**
     * A value of -1 is posted when the camera stops; the handler formats whatever number it
     * receives.
     */
    private void postFps(float fps) {
        uiHandler.obtainMessage(PreviewFpsHandler.FPS_VALUE_UPDATE, fps).sendToTarget();
    }

    void resumeCameraThread() {
        cameraThread.openCameraAsync();
    }

    /**
     * Synchronized with onCaptureFinished, so an open and a release never overlap on this
     * instance. It returns at once when a camera is already open or when any of the surface,
     * screen and resume flags is false.
     */
    private synchronized void openCamera(float fpsConstraint) {
        final boolean needStart = surfaceReady.get() && screenOn.get() && resumed.get();
        if (null != camera || !needStart) {
            return;
        }
        Log.e(TAG, "startCamera:" + fpsConstraint);

        try {
            // Type 0 asks for a back camera and 1 for a front camera; CameraFeatureChecker maps
            // the type to an actual camera id.
            final int cameraType = isCameraFacingBack ? 0 : 1;
            cameraId = CameraFeatureChecker.findCameraId(cameraType);
            try {
                // If Camera.open throws, the camera field is cleared, a permission warning toast
                // is posted to the UI thread and the close listener is told; nothing else is
                // tried. Both branches of the package and manufacturer check post the same
                // message.
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                try {
                    if (camera != null) {
                        camera.release();
                    }
                } catch (Exception e2) {
                }
                camera = null;

                if (PackageUtils.isInstalled(Globals.getAppContext(), "com.huawei.pmplus")
                        || PackageUtils.isInstalled(Globals.getAppContext(), "com.lbe.security.miui")
                        || "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                        || "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(R.string.camera_permission_warning_message);
                        }
                    });
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(R.string.camera_permission_warning_message);
                        }
                    });
                }
                notifyClose();
                return;
            }

            // The facing is re-read from the opened id, so the field matches the real camera even
            // if the requested type was not available.
            isCameraFacingBack = CameraFeatureChecker.getCameraFacing(cameraId) == Camera.CameraInfo.CAMERA_FACING_BACK;
            Log.debug(TAG, "isCameraFacingBack=" + String.valueOf(isCameraFacingBack));
            // Must run before the getParameters call below: it writes size, format, fps range,
            // picture size and focus mode and commits them. That is why the parameters are then
            // fetched fresh.
            final Camera.Size previewSize = chooseCameraPreviewSize(fpsConstraint);

            applyPreviewSizeAsync(previewSize);
            Camera.Parameters parameters = camera.getParameters();
            final int maxMeterArea = parameters.getMaxNumMeteringAreas();
            // Metering areas are reset only when the device supports at least one.
            meteringAreasSupported = maxMeterArea > 0;
            if (meteringAreasSupported) {
                parameters.setMeteringAreas(null);
            }
            setDisplayOrientation();

            // When the demo focus mode is on, this overrides the focus mode chosen in
            // chooseCameraPreviewSize. Continuous picture focus wins over auto, and only a back
            // camera reports focus movement to the live makeup controller.
            if (LiveDemoConfigHelper.getInstance().isFocusModeEnabled()) {
                if (CameraFeatureChecker.supportsContinuousPictureFocus(parameters)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    if (isCameraFacingBack) {
                        camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                            @Override
                            public void onAutoFocusMoving(boolean start, Camera camera) {
                                Log.e("onAutoFocusMoving", String.valueOf(start));
                                if (start) {
                                    LiveMakeupCtrl.setAutoFocusMoving(true);
                                } else {
                                    LiveMakeupCtrl.setAutoFocusMoving(false);
                                }
                            }
                        });
                    }
                } else if (CameraFeatureChecker.supportsAutoFocus(parameters)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            // The second commit adds the metering and focus changes on top of what
            // chooseCameraPreviewSize already set.
            camera.setParameters(parameters);

            // The frame callback receives the benchmark size, not the size returned by
            // chooseCameraPreviewSize, which has been replaced by the getRatio16To9Size result;
            // the callback does its own cropping.
            final int width = previewBenchmark.size.width;
            final int height = previewBenchmark.size.height;

            camera.setPreviewCallback(new PreviewFrameCallback(width, height));
            getCamera().getLiveMakeupCtrl().setCamera(camera, cameraId);
            onCameraOpened(width, height);
            // Runs the queued start task once and resets it, so it belongs to exactly one
            // successful open.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(pendingStartTask);
            pendingStartTask = Runnables.doNothing();
        } catch (Exception ex) {
            Log.e(TAG, "startCamera", ex);
            if (camera != null) {
                camera.release();
                camera = null;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNoCameraError();
                }
            });
        }
    }

    private void showNoCameraError() {
        new ToastUtils.Builder().withDefaultStyle()
        .setText(AppContext.getContext().getResources().getText(R.string.launcherNoCameraAvailable))
        .show();
        notifyClose();
    }

    /**
     * All view work after an open runs on the UI thread. The order is: bind focus and zoom,
     * install the filters, wait for the first rendered frame, and only then post startPreview to
     * the camera thread. Exceptions are logged and the preview is not started.
     */
    private void onCameraOpened(final int previewWidth, final int previewHeight) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    bindCameraToFocus();
                    cameraZoomView.setCamera(camera);
                    if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                        cameraZoomView.setZoomLevel(LiveDemoConfigHelper.getInstance().getZoomLevel());
                    }
                    // The filter group is installed before the preview starts, so the first frames
                    // already pass through live makeup.
                    applyFiltersOnPreview();
                    bindPreviewSubscription();
                    flashPreview();

                    cameraThread.startPreviewAsync();
                } catch (Exception ex) {
                    Log.e(TAG, "setupCameraParameters", ex);
                }
            }

            // Only the first item matters. refreshTask is handed on only from the second frame
            // onwards, so the alpha rises once at least two frames have arrived.
            private void bindPreviewSubscription() {
                // show the preview once the first frame has been drawn
                subscription = previewFrameSubject.take(1L)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnComplete(() -> enablePreviewAlpha())
                        .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());
            }

            private void enablePreviewAlpha() throws Exception {
                setPreviewAlpha(true);
            }

            // Ends with alpha 0; bindPreviewSubscription raises it again when frames arrive.
            private void flashPreview() {
                setPreviewAlpha(true);
                setPreviewAlpha(false);
            }
        });
    }

    /**
     * The camera and the focus controller get the same orientation, so tap-to-focus coordinates
     * match what is displayed.
     */
    private void setDisplayOrientation() {
        int rotation = display.getRotation();
        final int result = CameraFeatureChecker.getDisplayOrientation(rotation, cameraId);
        camera.setDisplayOrientation(result);
        focusController.setDisplayOrientation(result);
    }

    private void bindCameraToFocus() {
        focusController.setCamera(camera);
        focusController.setFacingBack(isCameraFacingBack);
    }

    public void pausePreview() {
        cameraThread.releaseCameraAsync();
    }

    /**
     * Safe to call repeatedly: the null check turns a second release into a no-op. It first
     * detaches the fps listener and posts -1, then stops the preview, tells live makeup the camera
     * is gone and releases the camera. Stop and release errors are logged, so the field is still
     * cleared afterwards.
     */
    @Override
    public synchronized void onCaptureFinished() {
        if (camera == null) {
            // no need to stop if camera is not prepared, or it has been released
            return;
        }

        Log.e(TAG, "stopCamera");

        cameraView.setRenderFrameRateListener(null);
        postFps(-1);
        focusController.setCamera((Camera) null);
        try {
            camera.stopPreview();
        } catch (Exception ex) {
            Log.e(TAG, "stopCamera", ex);
        }
        // Runs after stopPreview and before release, so the live makeup controller gets no more
        // frames from a camera it has already dropped.
        getCamera().getLiveMakeupCtrl().onCameraReleased();
        try {
            camera.release();
        } catch (Exception ex) {
            Log.e(TAG, "stopCamera", ex);
        }
        camera = null;
        cameraZoomView.setCamera(null);
    }

    /**
     * Applied on the camera thread, so it is ordered with opens and releases.
     */
    void setFps(int fps) {
        cameraThread.setFpsAsync(fps);
    }

    /**
     * Completes after the camera thread has checked the current preview size and reopened the
     * camera if it holds fewer pixels than width×height.
     */
    io.reactivex.Completable observeReopen(int width, int height) {
        return cameraThread.checkPreviewResolution(width, height);
    }

    /**
     * Emits the resolution that the benchmark picks under a 10 fps constraint; when no camera is
     * open it waits for the next open.
     */
    Single<Point> getHdPreviewSize() {
        return cameraThread.getPreferredResolution();
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.NONE;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return selectedTabCategory;
    }

    @Override
    public CameraExecutors getCamera() {
        return cameraManager;
    }

    @Override
    public ShoppingCartWidget getShoppingCart() {
        return videoConsultation.getShoppingCartWidget();
    }


    /**
     * currentPanel changes immediately, even when the permission check fails and nothing is
     * committed, so later calls act on the new panel. The commit waits until the host is attached.
     */
    private void replacePanel(final BaseMakeupPanel panelFragment) {
        // replace the fragment only if the activity is still alive
        currentPanel = panelFragment;
        if (!PermissionChecker.of(activity).pass()) {
            VideoConsultationUtility.VideoConsultationLog.debug(TAG, "[replaceCurrentPanel] activity die");
            return;
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                commitPanelAsync(panelFragment);
            }
        };
        host.runWhenAttached(r);
    }

    /**
     * Unlocks the new panel, which currentPanel already points to, and then posts the commit, so
     * the transaction runs in a later main-thread pass and not inside the attach callback.
     */
    private void commitPanelAsync(final BaseMakeupPanel panelFragment) {
        unlockPanel();
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                commitPanel(panelFragment);
            }
        });
    }

    /**
     * Checks the permission state again, because it may have changed between posting and running.
     */
    private void commitPanel(BaseMakeupPanel panelFragment) {
        if (PermissionChecker.of(activity).pass()) {
            @SuppressLint("CommitTransaction")
            FragmentTransaction ft = activity.getSupportFragmentManager()
                    .beginTransaction();
            ft.replace(panelContainerId, panelFragment);
            ft.setCustomAnimations(0, 0, 0, 0);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            // Allowing state loss lets the swap run even after the activity has saved its state,
            // which can happen because the commit is posted.
            ft.commitAllowingStateLoss();
            VideoConsultationUtility.VideoConsultationLog.debug(TAG, "[replaceCurrentPanel] fragment commit");
        } else {
            VideoConsultationUtility.VideoConsultationLog.debug(TAG, "[replaceCurrentPanel] activity die after post");
        }
    }

    private void unlockPanel() {
        if (currentPanel instanceof BasePanelFragment) {
            ((BasePanelFragment) currentPanel).setLocked(false);
        }
    }

    /**
     * A small state machine over panelStatus. NONE only records the state. Asking for the state
     * already held just sets visibility without animating. A real change animates: OPEN shows the
     * panel and slides it in, CLOSE slides it out and hides it when the animation ends. Example:
     * after initPanel sets NONE, the first openLivePanel animates, and a second call only keeps
     * the panel visible.
     */
    private void animatePanelStatus(PanelDisplayStatus status) {
        if (PanelDisplayStatus.NONE == status) {
            panelStatus = PanelDisplayStatus.NONE;
            return;
        } else if (panelStatus == status) {
            switch (status) {
                case OPEN:
                    if (!LiveDemoConfigHelper.getInstance().isDemoMode()) {
                        setPanelVisible(true);
                    }
                    break;
                case CLOSE:
                default:
                    setPanelVisible(false);
                    break;
            }
            return;
        }

        final Animator animator;
        switch (status) {
            case OPEN:
                final AnimatorListenerAdapter openListener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator anim) {
                    }

                    @Override
                    public void onAnimationEnd(Animator anim) {
                        anim.removeListener(this);
                        panelView.requestLayout();
                    }
                };
                // The status changes before the animation runs, and it stays changed even if
                // getPanelView returns null and nothing is animated.
                setPanelVisible(true);
                panelStatus = PanelDisplayStatus.OPEN;
                animator = AnimatorInflater.loadAnimator(activity, R.animator.panel_slide_fade_in_top);
                animator.addListener(openListener);
                break;
            default:
                final AnimatorListenerAdapter closeListener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator anim) {
                    }

                    @Override
                    public void onAnimationEnd(Animator anim) {
                        anim.removeListener(this);
                        panelView.requestLayout();
                        // Hiding waits for the animation end, so the slide-out stays visible while
                        // it plays.
                        setPanelVisible(false);
                    }
                };
                panelStatus = PanelDisplayStatus.CLOSE;
                animator = AnimatorInflater.loadAnimator(activity, R.animator.panel_slide_fade_out_bottom);
                animator.addListener(closeListener);
                break;
        }
        // The animation targets the fragment's content view, not the container field.
        View panelView = getPanelView();
        if (null != panelView) {
            animator.setTarget(panelView);
            animator.start();
        }
    }

    /**
     * Returns null while the container is not visible during teach mode, which turns animations
     * and visibility changes into no-ops. Otherwise it returns the content view of the fragment
     * now in the container, or null when none is attached.
     */
    private View getPanelView() {
        if (panelView.getVisibility() != View.VISIBLE && videoConsultation.isInTeachMode()) {
            return null;
        }
        BaseMakeupPanel makeupPanel = (BaseMakeupPanel) activity.getSupportFragmentManager()
                .findFragmentById(R.id.cameraPanelContainer);
        return (makeupPanel != null) ? makeupPanel.getContentView() : null;
    }

    /**
     * Changes nothing unless a content view exists; then the content view and the container get
     * the same visibility.
     */
    private void setPanelVisible(boolean show) {
        // should find the right view to animate
        View panelView = getPanelView();
        if (panelView != null) {
            panelView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            this.panelView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The makeup settings are pushed on every call, but a new filter group is built only when the
     * view is not already showing the group this controller built.
     */
    private void applyFiltersOnPreview() {
        cameraManager.applyOnPreview(new Runnable() {
            @Override
            public void run() {
                Log.debug(TAG, "applyOnPreview");
                CLMakeupLiveFilter filter = getCamera().getLiveMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                    filter.setStrength(LiveDemoConfigHelper.getInstance().getFilterStrength());
                }
                getCamera().getLiveMakeupCtrl().applyLiveEffects();
                getCamera().getLiveMakeupCtrl().setSkinSmoothEnabled(PreferenceHelper.isSkinSmoothEnabled());
                getCamera().getLiveMakeupCtrl().setBeautyFilterEnabled(enableBeautyFilter);
                if (filterGroup != null && filterGroup == cameraView.getFilter()) {
                    return;
                }
                // Each new group tracks its own output size in outputSizeValid: for example 0×1080
                // leaves it false and 1080×1920 sets it true.
                filterGroup = new MakeupFilterGroup() {
                    @Override
                    public void onOutputSizeChanged(int width, int height) {
                        Log.debug(TAG, "onOutputSizeChanged width " + width + " height " + height);
                        super.onOutputSizeChanged(width, height);
                        outputSizeValid = width > 0 && height > 0;
                    }
                };
                filterGroup.addFilter(filter);
                // The consultation renderer is chained after the live filter only when the feature
                // check passes.
                if (CameraCapabilities.isFeatureSupported()) {
                    filterGroup.addFilter(videoConsultation.getRenderer());
                }
                cameraView.setFilter(filterGroup);
            }
        });
    }

    @Override
    public void selectCategory(LiveCategoryCtrl.LiveCategory category) {
        initPanel(category, null);
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        return categoryCtrl.getLiveCategories();
    }

    /**
     * whether the preview size is close to 16:9
     */
    private boolean isWideAspect;

    @Override
    public LiveCategoryCtrl.LiveCategory getLiveCategory() {
        return selectedLiveCategory;
    }

    /**
     * Returns the wide-aspect flag that updateAspectFlag last set on the UI thread.
     */
    @Override
    public boolean isRecording() {
        return isWideAspect;
    }

    /**
     * update the wide aspect flag on the UI thread
     *
     * @param size the camera preview size
     */
    private void applyPreviewSizeAsync(final Camera.Size size) {
        // The wrapped runnable is posted to the UI handler together with the activity's permission
        // checker, and it records whether the size is wide.
        uiHandler.post(PermissionChecker.wrap(PermissionChecker.of(activity), new Runnable() {
            @Override
            public void run() {
                updateAspectFlag(size);
            }
        }));
    }

    /**
     * One instance is created for each camera open, with that open's benchmark size. It crops each
     * NV21 frame, checks it, tracks size changes and hands it to live makeup, and from the second
     * frame onwards also hands refreshTask to the view's GPUImage.
     */
    private final class PreviewFrameCallback implements Camera.PreviewCallback {
        private boolean firstFrame = true;
        private final TimeProfiler cropLogger = TimeProfiler.create(TestConfigHelper.getInstance().isDebugEnabled(), "cropNV21");
        private final float aspectRatio = computeAspectRatio();
        /**
         * Emits itself into previewFrameSubject; only the first emission is used, by
         * bindPreviewSubscription.
         */
        private final Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                previewFrameSubject.onNext(this);
            }
        };
        /** preferred width adjusted by crop */
        private final int width;
        /** preferred height adjusted by crop */
        private final int height;
        private final float expectedAspect;
        private final Range<Float> aspectRange;
        private final float lastAspect;
        private final Range<Float> lastAspectRange;
        private int lastWidth, lastHeight;

        private PreviewFrameCallback(int width, int height) {
            this.width = width;
            this.height = height;
            expectedAspect = defaultAspect();
            aspectRange = Range.open(expectedAspect - 0.2F, expectedAspect + 0.2F);
            lastAspect = aspectRatio;
            lastAspectRange = Range.open(lastAspect - 0.1F, lastAspect + 0.1F);
            lastWidth = width;
            lastHeight = height;
        }

        private float computeAspectRatio() {
            Point point = new Point();
            display.getSize(point);
            return (float) point.y / point.x;
        }

        /**
         * An NV21 frame needs 1.5 bytes per pixel: a 640×480 frame needs at least 460800 bytes.
         * Null, zero-sized or short frames are logged and dropped, and any throwable during the
         * check also counts as invalid.
         */
        private boolean isValidFrame(LiveMakeupCtrl.CameraFrame frame) {
            try {
                boolean valid = frame != null && 0 != frame.width && 0 != frame.height && null != frame.data && (frame.data.length >= frame.width * frame.height * 1.5);
                if (!valid) {
                    Log.warn(TAG, "Invalid frame!" + frame, new NotAnError());
                    return false;
                }
            } catch (Throwable e) {
                Log.warn(TAG, "verifyBufferLength", e);
                return false;
            }
            return true;
        }

        /**
         * Null data is ignored. Invalid frames are dropped before live makeup sees them, but
         * firstFrame is still cleared in the finally block.
         */
        @Override
        public void onPreviewFrame(final byte[] data, Camera camera) {
            if (null == data) {
                return;
            }

            try {
                // The fps listener is attached to the view only once per camera open;
                // onCaptureFinished detaches it again.
                if (firstFrame) {
                    cameraView.setRenderFrameRateListener(fpsListener);
                }

                final int outputWidth = cameraView.getGPUImage().a().e();
                final int outputHeight = cameraView.getGPUImage().a().f();

                videoConsultation.onLayoutChanged(outputWidth, outputHeight);

                LiveMakeupCtrl.CameraFrame frame = buildPreviewFrame(data, camera, outputWidth, outputHeight);

                if (!isValidFrame(frame)) {
                    return;
                }

                // must update frame and then refresh
                if (!firstFrame) {
                    // wait until camera frame onDrawFrame finished
                    getCamera().getCameraView().getGPUImage().a(refreshTask);
                }

                getCamera().getLiveMakeupCtrl().onFrame(frame);
            } finally {
                // Clearing firstFrame in finally means even a failed or dropped first frame counts
                // as the first one, so the listener is not attached again.
                firstFrame = false;
            }
        }


        /**
         * lastWidth and lastHeight start at the uncropped size. When cropping changes the
         * dimensions, the first frame already differs, and the live makeup controller and the
         * filter get the cropped size once; after that they are updated only on a real change.
         */
        private LiveMakeupCtrl.CameraFrame buildPreviewFrame(byte[] data, Camera camera, int outputWidth, int outputHeight) {
            final LiveMakeupCtrl.CameraFrame frame = cropFrame(data, width, height);

            boolean sizeChanged = frame.width != lastWidth || frame.height != lastHeight;
            if (sizeChanged) {
                lastWidth = frame.width;
                lastHeight = frame.height;
                if (null != camera) {
                    cameraManager.getLiveMakeupCtrl().setPreviewSize(camera.new Size(lastWidth, lastHeight));
                }
                cameraManager.getLiveMakeupCtrl().getLiveFilter().setFrameSize(lastWidth, lastHeight);
            }

            // Timestamps are in microseconds, taken from the monotonic nanosecond clock.
            frame.timestamp = System.nanoTime() / 1000L;
            frame.frameListener = videoConsultation.getFrameListener();

            return frame;
        }

        /**
         * The frame keeps the same data array that cropNV21 receives, and only the reported width
         * and height change to the crop rectangle's size.
         */
        private LiveMakeupCtrl.CameraFrame cropFrame(byte[] data, int width, int height) {
            final LiveMakeupCtrl.CameraFrame frame = new LiveMakeupCtrl.CameraFrame();
            frame.data = data;
            frame.width = width;
            frame.height = height;
            frame.firstFrame = firstFrame;

            // crop the frame to the expected aspect ratio
            final float rate = (float) height / width;
            // Frames cropped only when height/width is not exactly 0.575, compared with
            // Float.compare. Example: 1280×720 gives 0.5625, which differs, so a centre crop
            // rectangle is computed and applied.
            if (Float.compare(rate, 0.575F) != 0) {
                final Rect rect = CameraCtrl.computeCenterCropRect(width, height, rate, 0.575F);
                TimeProfiler.Section cropLog = cropLogger.begin();
                CameraFeatureChecker.cropNV21(data, width, height, rect);
                cropLog.close();
                frame.width = rect.width();
                frame.height = rect.height();
            }

            return frame;
        }

        private float defaultAspect() {
            return 1.7384615F;
        }
    }

    /**
     * Five debug messages, each posted as a separate message to the UI handler; they are only
     * displayed when debug output is enabled.
     */
    private void sendBenchmarkMessages(LiveMakeupBenchmark.Result previewBenchmark) {
        uiHandler.obtainMessage(PreviewFpsHandler.PREVIEW_SIZE, previewBenchmark.size.width + "x" + previewBenchmark.size.height)
                .sendToTarget();
        uiHandler.obtainMessage(PreviewFpsHandler.ESTIMATED_PREVIEW_FPS, previewBenchmark.estimatedFps)
                .sendToTarget();
        uiHandler.obtainMessage(PreviewFpsHandler.VIDEO_BIT_RATE, previewBenchmark.videoBitRate)
                .sendToTarget();
        uiHandler.obtainMessage(PreviewFpsHandler.CPU_BENCHMARK, QuickLaunchPreferenceHelper.Benchmark.getCpuFps())
                .sendToTarget();
        uiHandler.obtainMessage(PreviewFpsHandler.GPU_BENCHMARK, QuickLaunchPreferenceHelper.Benchmark.getGpuFps())
                .sendToTarget();
    }

    /**
     * Picks the preview size from the benchmark quality, the stored benchmark resolution and the
     * fps constraint, applies it and the related settings to the camera, and returns a Size that
     * has been reset to the getRatio16To9Size result. It also stores previewBenchmark, which
     * openCamera reads afterwards.
     */
    private Camera.Size chooseCameraPreviewSize(float fpsConstraint) {
        final Camera.Parameters parameters = camera.getParameters();
        final List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();

        final float quality = QuickLaunchPreferenceHelper.Benchmark.getQuality();
        final DeviceSize defaultResolution = QuickLaunchPreferenceHelper.Benchmark.getPreviewSize();
        // The stored preview resolution becomes a pixel count, e.g. 1280×720 gives 921600.
        float benchmarkFactor = defaultResolution.getWidth() * defaultResolution.getHeight();

        previewBenchmark = LiveMakeupBenchmark.choosePreviewSize(supportedSizes, quality,
                benchmarkFactor, fpsConstraint);
        int overrideWidth = TestConfigHelper.getInstance().getPreviewWidth();
        int overrideHeight = TestConfigHelper.getInstance().getPreviewHeight();
        // The test size override applies only to the front camera here; computePreferredResolution
        // applies it to either facing.
        if (!isCameraFacingBack && overrideWidth > 0 && overrideHeight > 0) {
            Log.debug(TAG, "Use testing preview size. width=" + overrideWidth + ", height=" + overrideHeight);
            previewBenchmark.size.width = overrideWidth;
            previewBenchmark.size.height = overrideHeight;
        }

        final Camera.Size previewSize = camera.new Size(previewBenchmark.size.width, previewBenchmark.size.height);
        cameraManager.getLiveMakeupCtrl().getLiveFilter().setFrameSize(previewSize.width, previewSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        // The fps range is given in thousandths of a frame, as Camera.Parameters expects: 30 fps
        // is passed as 30000.
        CameraFeatureChecker.setPreviewFpsRange(parameters, preferredFps * 1000);

        sendBenchmarkMessages(previewBenchmark);

        // The picture size is set only when a supported picture size equals the preview size
        // exactly; otherwise the camera default is kept.
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (size.width == previewSize.width && size.height == previewSize.height) {
                parameters.setPictureSize(previewSize.width, previewSize.height);
            }
        }

        // Auto focus is preferred, with continuous picture focus as the fallback; openCamera may
        // override this later.
        final List<String> focusModeList = parameters.getSupportedFocusModes();
        if (focusModeList.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (focusModeList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(parameters);
        // The returned size is mutated after the parameters are committed, so the camera keeps the
        // chosen size while live makeup and the aspect flag get the getRatio16To9Size result.
        final DeviceSize outputSize = getRatio16To9Size(previewSize.width, previewSize.height);
        previewSize.width = outputSize.getWidth();
        previewSize.height = outputSize.getHeight();
        Log.verbose(TAG, "setupPreviewSize, video mode cropped previewSize width: " + previewSize.width + ", height: " + previewSize.height);
        getCamera().getLiveMakeupCtrl().setPreviewSize(previewSize);
        // The low-resolution flag is set when the benchmark picked exactly 640×480 or estimated a
        // negative fps.
        useLowResPreview = (previewBenchmark.size.width == 640 && previewBenchmark.size.height == 480)
                || previewBenchmark.estimatedFps < 0.0F;
        return previewSize;
    }

    /**
     * Open range check on width/height: 1280/720 ≈ 1.778 falls inside (1.6778, 1.8778) and 640/480
     * ≈ 1.333 does not.
     */
    private void updateAspectFlag(Camera.Size previewSize) {
        isWideAspect = Range.open(1.6777778F, 1.8777778F).contains((float) previewSize.width / previewSize.height);
    }

    /**
     * showLoading and hideLoading count pending effect applies; a negative count is logged, not
     * corrected.
     */
    private int applyingEffectCount;

    @Override
    public final void showLoading() {
        ++applyingEffectCount;
    }

    @Override
    public final void hideLoading() {
        --applyingEffectCount;
        if (applyingEffectCount < 0) {
            Log.e(TAG, "reduceApplyingEffectCount", new IllegalStateException("count < 0"));
        }
    }

    @Override
    public void applySku(SkuUnit2 sku, int makeupPosition) {
        videoConsultation.showProductAction(sku, makeupPosition);
    }

    //For Consultation Mode
    private int consultationMode = 0;

    /**
     * The field goes to the current panel and the brandId argument goes to the category bar;
     * either target is skipped when it is null.
     */
    private void updateConsultationMode(int brandId) {
        if (null != currentPanel) {
            currentPanel.setCachedMode(consultationMode);
        }
        if (null != categoryCtrl) {
            categoryCtrl.applyDisplayMode(brandId);
        }
    }

    private void bindSkinCareProduct(QueryProductBySkuResponse product) {
        if (null == product) {
            return;
        }
        getShoppingCart().setProductId(product.productId);
    }

    @Override
    public ListenableFuture<Void> sendMessage(ServerMessage message) {
        return videoConsultation.onMessage(message);
    }

    @Override
    public ListenableFuture<Void> sendAckError(MessageHelper.Error error) {
        VideoConsultationUtility.VideoConsultationLog.info(TAG, "onSendAck");
        return videoConsultation.onSendAck(error);
    }

    @Override
    public final void addListener(Class<? extends ServerMessage> messageClz, MessageHelper.MessageListener<? extends ServerMessage> listener) {
        videoConsultation.registerMessageHandler(messageClz, listener);
    }

    @Override
    public final void removeListener(Class<? extends ServerMessage> messageClz, MessageHelper.MessageListener<? extends ServerMessage> listener) {
        videoConsultation.unregisterMessageHandler(messageClz, listener);
    }

    @Override
    public boolean isConnected() {
        return videoConsultation.isOneOnOneCall();
    }

    /**
     * Every applied effect is answered with an ack: NONE on success, or
     * GET_APPLY_CONFIGURATION_FAIL when the future fails.
     */
    @Override
    public void setEffectFuture(ListenableFuture<ApplyEffectCtrl.EffectConfig> future) {
        FutureHelper.addCallback(future, new FutureCallbackAdapter() {
            @Override
            public void onSuccess(Object result) {
                onApplied((ApplyEffectCtrl.EffectConfig) result);
            }

            public void onApplied(ApplyEffectCtrl.EffectConfig config) {
                super.onSuccess(config);
                sendAckError(MessageHelper.Error.NONE);
            }

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                sendAckError(MessageHelper.Error.GET_APPLY_CONFIGURATION_FAIL);
            }
        });
    }

    @Override
    public boolean isTeachModeActive() {
        return videoConsultation != null && videoConsultation.isInTeachMode();
    }

    @Override
    public boolean isControlAllowed() {
        return videoConsultation != null && videoConsultation.isBa();
    }

    /**
     * Only CameraBasePanel panels run the close-then-enter sequence in onStopCamera and report
     * fling state to isCapturing.
     */
    public boolean isPanelDeferrable() {
        return currentPanel instanceof CameraBasePanel;
    }

    /**
     * The current panel is notified first, and the loop skips it, so each panel gets onPanelShown
     * only once.
     */
    void refreshAllPanels() {
        if (currentPanel instanceof EffectPanelCallback) {
            ((EffectPanelCallback) currentPanel).onPanelShown();
        }
        for (EffectPanelCallback fragment : categoryCtrl.getPanels()) {
            if (fragment != currentPanel) {
                fragment.onPanelShown();
            }
        }
    }

    @Override
    public ItemAction getItemAction() {
        return videoConsultation;
    }

    @Override
    public VideoConsultBaseUi getCallControl() {
        return videoConsultation;
    }

    /**
     * Posts the sticker guid to the debug display and returns the live makeup controller's future
     * for the sticker.
     */
    @Override
    public ListenableFuture<FunStickerTemplate> loadStickerTemplate(FunStickerTemplate sticker) {
        uiHandler.obtainMessage(PreviewFpsHandler.FUN_STICKER_GUID, sticker.getGuid()).sendToTarget();
        return getCamera().getLiveMakeupCtrl().applyFunSticker(sticker);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public boolean isVideoMode() {
        return true;
    }

    @Override
    public final boolean isSponsored() {
        return false;
    }

    @Override
    public final void showImageUri(Uri uri) {
    }

    @Override
    public void setTitle(CharSequence message) {
    }

    @Override
    public void setShutterEnabled(boolean enabled) {
    }

    @Override
    public void showMessage(String guid) {
    }

    @Override
    public void openUri(Uri uri) {
    }

    @Override
    public void setSwitchVisibility(int mode) {
    }

    @Override
    public void setProgress(int progress) {
    }

    @Override
    public void setSwitchEnabled(boolean enabled) {
    }

    @Override
    public void setTorch(boolean on) {
    }

    private enum PanelDisplayStatus {
        OPEN, CLOSE, NONE
    }

    /**
     * Handles debug messages on the main looper and writes them into the debug TextViews. When
     * debug is off every message is refused and formatter stays null; formatter is used only after
     * that check.
     */
    private class PreviewFpsHandler implements Handler.Callback {
        private static final int FPS_VALUE_UPDATE = 1;
        private static final int PREVIEW_SIZE = 2;
        private static final int ESTIMATED_PREVIEW_FPS = 3;
        private static final int VIDEO_BIT_RATE = 4;
        private static final int CPU_BENCHMARK = 5;
        private static final int GPU_BENCHMARK = 6;
        private static final int FUN_STICKER_GUID = 8;

        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugEnabled();
        private final TextView fpsText = findView(R.id.cameraFpsTextView);
        private final TextView previewSizeText = findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsText = findView(R.id.estimatedFpsTextView);
        private final TextView bitRateText = findView(R.id.videoBitRateTextView);

        @SuppressLint("SetTextI18n")
        @Override
        public boolean handleMessage(Message msg) {
            if (!debugEnabled) {
                return false;
            }
            switch (msg.what) {
                case FPS_VALUE_UPDATE:
                    fpsText.setText("FPS : " + formatter.format(msg.obj));
                    break;
                case PREVIEW_SIZE:
                    previewSizeText.setText("Preview Size : " + msg.obj);
                    break;
                case ESTIMATED_PREVIEW_FPS:
                    estimatedFpsText.setText("Estimated FPS : " + formatter.format(msg.obj));
                    break;
                case VIDEO_BIT_RATE:
                    bitRateText.setText("Video Bit Rate : " + msg.obj);
                    break;
                case CPU_BENCHMARK:
                    cpuText.setText("CPU Benchmark : " + msg.obj);
                    break;
                case GPU_BENCHMARK:
                    gpuText.setText("GPU Benchmark : " + msg.obj);
                    break;
                case FUN_STICKER_GUID:
                    funStickerText.setText("Fun Sticker GUID : " + msg.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }
        private final TextView cpuText = findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuText = findView(R.id.gpuBenchmarkTextView);
        private final TextView funStickerText = findView(R.id.funStickerGuidTextView);
        /**
         * Formats with a point as the decimal separator whatever the device locale, e.g. 29.97
         * shows as "30.0".
         */
        private final DecimalFormat formatter = debugEnabled ?
                new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;
    }

    /**
     * the camera open/release thread
     */
    private static class CameraThread extends HandlerThread {
        /**
         * The fps constraint used by every open from openCameraAsync; it starts at 30 and
         * checkAndReopen lowers it to 10. setFpsAsync does not change it; that changes the
         * controller's preferredFps.
         */
        private float fps = 30F;
        /**
         * Emits each camera opened through openCameraAsync, so getPreferredResolution waiting
         * on it sees the next open.
         */
        private final PublishSubject<Camera> fpsSubject = PublishSubject.create();
        private final Handler handler;
        /**
         * Holds the controller weakly, so this thread does not keep it reachable; each task gives
         * up when the reference is cleared.
         */
        private final WeakReference<CameraCtrl> ctrlRef;

        /**
         * The thread starts in the constructor so that its looper exists before the handler is
         * built on it.
         */
        CameraThread(CameraCtrl cameraCtrl) {
            super("CameraHandlerThread");
            start();
            handler = new Handler(getLooper());
            ctrlRef = new WeakReference<>(cameraCtrl);
        }

        void startPreviewAsync() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startPreviewInternal();
                }
            });
        }

        /**
         * Uses the camera that the controller holds when the task runs; if startPreview fails, the
         * camera is released and the no-camera error closes the screen.
         */
        private void startPreviewInternal() {
            final CameraCtrl cameraCtrl = ctrlRef.get();
            if (null == cameraCtrl || null == cameraCtrl.camera) {
                return;
            }
            try {
                cameraCtrl.camera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "startPreview", e);
                cameraCtrl.onCaptureFinished();
                cameraCtrl.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraCtrl.showNoCameraError();
                    }
                });
            }
        }

        /**
         * Gets the controller when the task is posted, not when it runs. After a successful open
         * it clears the focus-moving flag on the UI thread, tells the consultation UI the call is
         * ready and publishes the camera for getPreferredResolution.
         */
        void openCameraAsync() {
            final CameraCtrl cameraCtrl = ctrlRef.get();
            if (null == cameraCtrl) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cameraCtrl.openCamera(fps);
                    // A skipped or failed open leaves camera null, and then nothing is published.
                    if (cameraCtrl.camera == null) {
                        return;
                    }

                    postClearFocus();
                    cameraCtrl.videoConsultation.onCallReady();
                    fpsSubject.onNext(cameraCtrl.camera);
                }

                private void postClearFocus() {
                    cameraCtrl.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            clearFocusMoving();
                        }
                    });
                }

                private void clearFocusMoving() {
                    LiveMakeupCtrl.setAutoFocusMoving(false);
                }
            });
        }

        /**
         * Releases the camera and then the consultation UI's camera hold, in that order, on the
         * camera thread.
         */
        void releaseCameraAsync() {
            final CameraCtrl cameraCtrl = ctrlRef.get();
            if (null == cameraCtrl) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    releaseCamera(cameraCtrl);
                }
            });
        }

        private static void releaseCamera(CameraCtrl cameraCtrl) {
            cameraCtrl.onCaptureFinished();
            cameraCtrl.videoConsultation.releaseCamera();
        }

        /**
         * Runs the facing change on this thread; changeCameraFacing releases the camera here and
         * schedules the reopen with the other facing.
         */
        void restartCameraAsync() {
            final CameraCtrl cameraCtrl = ctrlRef.get();
            if (null == cameraCtrl) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    changeFacingInternal(cameraCtrl);
                }
            });
        }

        private static void changeFacingInternal(CameraCtrl cameraCtrl) {
            cameraCtrl.changeCameraFacing();
        }

        void setFpsAsync(final int fps) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setFps(fps);
                }
            });
        }

        /**
         * The same fps is ignored. A new value is stored, and when a camera is open it is applied
         * live; otherwise chooseCameraPreviewSize applies it at the next open. Failures while
         * applying are logged.
         */
        private void setFps(int fps) {
            CameraCtrl cameraCtrl = ctrlRef.get();
            if (null == cameraCtrl) {
                return;
            }
            if (cameraCtrl.preferredFps == fps) {
                return;
            }
            cameraCtrl.preferredFps = fps;
            Camera camera = cameraCtrl.camera;
            if (null == camera) {
                return;
            }
            try {
                Camera.Parameters params = camera.getParameters();
                CameraFeatureChecker.setPreviewFpsRange(params, fps * 1000);
                camera.setParameters(params);
            } catch (Throwable e) {
                Log.e(TAG, "setPreferredFps", e);
            }
        }

        /**
         * A PublishSubject also passes onComplete to late subscribers, so the Completable still
         * completes when the check finishes before anyone subscribes.
         */
        io.reactivex.Completable checkPreviewResolution(final int width, final int height) {
            PublishSubject<Object> done = PublishSubject.create();
            handler.post(getCheckAndReopenTask(done, width, height));
            return io.reactivex.Completable.fromObservable(done);
        }

        private Runnable getCheckAndReopenTask(final PublishSubject<Object> done
                , final int width, final int height) {
            return new Runnable() {
                @Override
                public void run() {
                    checkAndReopen(done, width, height);
                }
            };
        }

        /**
         * Completes at once when the controller or the camera is gone, or when the current preview
         * already has enough pixels. Otherwise it lowers this thread's fps to 10, reopens and then
         * completes.
         */
        private void checkAndReopen(final PublishSubject<Object> done, final int width, final int height) {
            CameraCtrl cameraCtrl = ctrlRef.get();
            if (null == cameraCtrl) {
                done.onComplete();
                return;
            }
            Camera camera = cameraCtrl.camera;
            if (null == camera) {
                done.onComplete();
                return;
            }
            Camera.Size preferredSize = camera.getParameters().getPreviewSize();
            // Pixel counts are compared, not dimensions: a current 1280×720 (921600) against a
            // requested 1920×1080 (2073600) triggers a reopen.
            boolean highResolutionEnabled = preferredSize.width * preferredSize.height >= width * height;
            if (highResolutionEnabled) {
                Log.debug(TAG, "No need reopen, current(" + preferredSize.width + "," + preferredSize.height + ")"
                        + ", prefer(" + width + "," + height + ")");
                done.onComplete();
                return;
            }
            // Lowering the thread's fps also affects every later openCameraAsync, not only this
            // reopen.
            fps = 10F;
            cameraCtrl.reopenCamera(fps);
            done.onComplete();
        }

        /**
         * Chooses a size the way chooseCameraPreviewSize does, but under a fixed 10 fps constraint
         * and without changing the camera parameters.
         */
        @SuppressWarnings("deprecation")
        private static Point computePreferredResolution(Camera camera) {
            final Camera.Parameters parameters = camera.getParameters();
            final List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();

            final float quality = QuickLaunchPreferenceHelper.Benchmark.getQuality();
            final DeviceSize defaultResolution = QuickLaunchPreferenceHelper.Benchmark.getPreviewSize();
            final float benchmarkFactor = defaultResolution.getWidth() * defaultResolution.getHeight();

            final LiveMakeupBenchmark.Result preferredSize = LiveMakeupBenchmark.choosePreviewSize(supportedSizes, quality
                    , benchmarkFactor, 10.0F);

            int overrideWidth = TestConfigHelper.getInstance().getPreviewWidth();
            int overrideHeight = TestConfigHelper.getInstance().getPreviewHeight();
            if (overrideWidth > 0 && overrideHeight > 0) {
                Log.debug(TAG, "Use testing preview size. width=" + overrideWidth + ", height=" + overrideHeight);
                preferredSize.size.width = overrideWidth;
                preferredSize.size.height = overrideHeight;
            }

            Log.debug(TAG, "getPreferredResolutionForHDMode:(" + preferredSize.size.width + "," + preferredSize.size.height + ")");
            return new Point(preferredSize.size.width, preferredSize.size.height);
        }

        /**
         * With a camera open, the size is computed on the io scheduler. Otherwise the Single waits
         * for the next camera published by openCameraAsync; the map then runs on the thread that
         * published it, which is the camera thread, because subscribeOn only moves the
         * subscription.
         */
        Single<Point> getPreferredResolution() {
            CameraCtrl cameraCtrl = ctrlRef.get();
            final Camera captured = null != cameraCtrl ? cameraCtrl.camera : null;
            if (captured != null) {
                return Single.fromCallable(new Callable<Point>() {
                    @Override
                    public Point call() throws Exception {
                        return computePreferredResolution(captured);
                    }
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
            }
            // camera is not open yet: wait for the next opened camera
            return fpsSubject.firstOrError()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .map(new io.reactivex.functions.Function<Camera, Point>() {
                        @Override
                        public Point apply(Camera camera) throws Exception {
                            return computePreferredResolution(camera);
                        }
                    });
        }
    }

    /**
     * called when the camera cannot be used and the caller should close
     */
    public interface CloseListener {
        void onClose();
    }

    /**
     * Attached to every effect future by the CameraExecutors override in the constructor. Failures
     * are ignored.
     */
    private final class ApplyEffectListener extends FutureCallbackAdapter {
        private final Class<?> tag;

        ApplyEffectListener(Class<?> tag) {
            this.tag = tag;
        }

        @Override
        public void onSuccess(Object result) {
            onApplySuccess((ApplyEffectCtrl.EffectConfig) result);
        }

        public void onApplySuccess(ApplyEffectCtrl.EffectConfig result) {
            refreshCameraPanel();
        }

        /**
         * Only effects tagged with BasePanelFragment.class refresh anything, and only when the
         * current panel is an EyeShadowPanel2.
         */
        private void refreshCameraPanel() {
            if (tag == BasePanelFragment.class) {
                BaseMakeupPanel currentPanel = CameraCtrl.this.currentPanel;
                if (currentPanel instanceof EyeShadowPanel2) {
                    ((EyeShadowPanel2) currentPanel).refreshFilter();
                }
            }
        }

        @Override
        public void onFailure(Throwable t) {
        }
    }
}
