/*
 * Builds the live camera screen for a host activity and routes its lifecycle to a LiveCameraCtrl.
 * init checks that the app is ready, resets image state, creates the controller on the GL surface
 * view, sets up app indexing and analytics, and requests camera permissions. If init finds the app
 * not ready, every lifecycle method returns at once. Back navigation from the controller comes in
 * through backCallback and goBack. handleIntent and onCameraStopped show and hide the root view.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cyberlink.beautycircle.BeautyCircleSdk;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.NavigationHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.appindex.AppIndexClient;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.BenchmarkEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.EventHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuRequester;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.CameraRedirectPageUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.EventUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.MakeupImageUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PermissionHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ExceptionHandlerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.GpuBenchmarkActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.SplashActivity;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.SessionIdProvider;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.TemplateConsts;

import java.util.Collections;
import java.util.UUID;

/**
 * Drives the live camera controller from the host's lifecycle callbacks
 * (init, onResume, onStart, onPause, onStop, onDestroy) and forwards new intents to it.
 */
public class LiveCameraPresenter {
    /**
     * The host activity, used for its intent, for navigation and for starting the benchmark and
     * permission flows.
     */
    private FragmentActivity activity;
    private View rootView;
    private GPUImageCameraView cameraView;
    private AppIndexClient appIndexClient;
    private AppIndexClient.AppIndexAction appIndexAction;
    /**
     * Owns the Rx disposables created here, such as the makeup item fetch in init.
     */
    private BaseFragmentActivity.Support support;
    /**
     * At most one hook is held; setPendingTask releases the old one before storing a new one.
     */
    private ExceptionHandlerActivity.UncaughtExceptionHook pendingTask;

    /**
     * Passed to the controller so its goBackAndFinish runs this presenter's goBack navigation.
     */
    private final CameraCtrl.Listener backCallback = new CameraCtrl.Listener() {
        @Override
        public void goBackAndFinish() {
            LiveCameraPresenter.this.goBack();
        }
    };
    private LiveCameraCtrl liveCameraCtrl;

    /**
     * Set once by init and checked first by every lifecycle method.
     */
    private boolean disabled;

    public LiveCameraPresenter(FragmentActivity activity, View rootView) {
        this.activity = activity;
        support = new BaseFragmentActivity.Support(activity);
        this.rootView = rootView;
    }

    /**
     * Has effect only after init has created the controller; before that, or when init was
     * disabled, the widget is dropped.
     */
    public void setShoppingCart(ShoppingCartWidget shoppingCart){
        if(liveCameraCtrl !=null)liveCameraCtrl.setShoppingCartWidget(shoppingCart);
    }
    private void setPendingTask(Runnable r) {
        cancelPendingTask();
        pendingTask = new ExceptionHandlerActivity.UncaughtExceptionHook(r);
    }

    private void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.release();
        }
    }

    /**
     * Must run before any other lifecycle call. When the splash checks fail it only sets disabled
     * and does nothing else.
     */
    public void init() {
        boolean valid = SplashActivity.isAppInitialized(activity) && SplashActivity.isLaunchReady(activity);
        disabled = !valid;
        if (disabled) {
            return;
        }

        BeautyCircleSdk.init();

        // Both success and error go to empty consumers, so a failed fetch is silently ignored.
        support.addDisposable(MakeupImageUtils.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All)
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer()));

        // Apply sku info from intent
        SkuRequester.loadProductPreviews();
        // Runs before the controller exists, so the feature type from the launch intent is already
        // set when the controller is built.
        applySkuFromIntent();

        // Init ViewEngine and StatusManager
        ViewEngine.getInstance().releaseImage(-7L);
        // Image states are cleared before the ids are set, so only the camera ids below stay
        // registered.
        StatusManager.getInstance().clearImageStates();

        StatusManager.getInstance().setImageId(-1L, (UUID)null);
        StatusManager.getInstance().setImagePath("cameraView");

        // The current image id ends as -7L, the same id released from ViewEngine above.
        StatusManager.getInstance().setImageId(-7L, (UUID)null);

        setPendingTask(new Runnable() {
            @Override
            public void run() {
                LiveCameraPresenter.this.startCamera();
            }
        });

        cameraView = (GPUImageCameraView) rootView.findViewById(R.id.cameraGLSurfaceView);
        // The controller starts with the camera disabled; showCamera enables it later.
        liveCameraCtrl = new LiveCameraCtrl(activity, support, activity.getWindow().getDecorView(), cameraView, backCallback);
        liveCameraCtrl.setCameraEnabled(false);
        liveCameraCtrl.onCameraStarted();
        // Registers the controller for surface events; onDestroy removes it again before dropping
        // the controller.
        cameraView.getHolder().addCallback(liveCameraCtrl);

        appIndexClient = AppIndexClient.getInstance();
        appIndexAction = appIndexClient.createAction(Uri.parse("android-app://" + activity.getApplicationContext().getPackageName() + "/ymk/" +
                        DimensionUtils.getString(R.string.host_makeupcam) +
                        "/?Type=Look_Live&SourceType=appindexing&SourceId=makeupcam"),
                DimensionUtils.getString(R.string.appindex_title_makeupcam),
                "Makeup Camera Plus  - Makeover Studio");

        EventHelper.resetToOriginal(false);
        YMKLiveCamEvent.setLiveCamStarted(false);
        YMKApplyBaseEvent.reset();
        // Analytics state is reset and tagged as live camera so later apply and promotion events
        // report this page.
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);

        recordQuickLaunch();

        final PermissionFlow flow = createPermissionChecker().build();
        // The callback runs on RxSchedulers.DEFAULT and passes the finished flow to CameraCtrl for
        // handling.
        flow.request().a(new PermissionFlow.PermissionCallback(flow){
            @Override
            public void onFinished() {
                CameraCtrl.handlePermissionResult(activity, flow);
            }
        }, RxSchedulers.DEFAULT);
    }

    private void startCamera() {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.stopCamera();
        }
    }

    /**
     * With FROM_DEEPLINK set the fallback activity is null; otherwise a failed permission request
     * falls back to LauncherActivity.
     */
    private PermissionFlow.PermissionBuilder createPermissionChecker() {
        PermissionFlow.PermissionBuilder flow = PermissionHelper.createSettingsDialog(activity, R.string.permission_camera_fail)
                .required(CameraCtrl.getRequiredPermissions())
                .optional(CameraCtrl.getOptionalPermissions());
        if(activity.getIntent().getBooleanExtra("FROM_DEEPLINK", false)){
            flow.setFallbackActivity(null);
        }else {
            flow.setFallbackActivity(LauncherActivity.class);
        }
        return flow;
    }

    /**
     * Sends the benchmark result at most once per report: nothing happens without a result, and
     * markReported runs only after a send so later launches skip it.
     */
    private static void recordQuickLaunch() {
	 if (!QuickLaunchPreferenceHelper.Prefs.hasBenchmarkResult()) return;
        if (QuickLaunchPreferenceHelper.Prefs.needsReport()) {
            BenchmarkEvent.builder()
                    .result(QuickLaunchPreferenceHelper.Prefs.getResult())
                    .duration(QuickLaunchPreferenceHelper.Prefs.getDuration())
                    .send();
             QuickLaunchPreferenceHelper.Prefs.markReported();
        }
    }

    /**
     * Tries the back targets in order: the finish flag, then a target class, then
     * IntentHelper.redirectBack, then the NavigationHelper back target, then the launcher. The
     * first match ends the search. Example: an intent with no back extras, no redirect and no back
     * target, with no template in use, starts LauncherActivity and finishes.
     */
    private void goBack() {
        cancelPendingTask();
        Intent launchIntent = activity.getIntent();
        if (launchIntent != null) {
            if (launchIntent.getBooleanExtra(DimensionUtils.getString(R.string.BACK_TARGET_FINISH), false)) {
                activity.finish();
                return;
            }

            // The extra is stored as a Serializable and cast back to a Class to build the explicit
            // intent.
            Class<?> targetClass = (Class<?>) launchIntent.getSerializableExtra(DimensionUtils.getString(R.string.BACK_TARGET_CLASS));
            if (targetClass != null) {
                Intent intent = new Intent(activity.getApplicationContext(), targetClass);
                activity.startActivity(intent);
                activity.finish();
                return;
            }

            if (IntentHelper.redirectBack(activity)) return;
        }

        if (NavigationHelper.hasBackTarget(activity)) {
            activity.startActivity(NavigationHelper.getBackTargetIntent(activity));
        } else if (DownloadUseUtils.getUseTemplate(activity) == null) {
            Intent intent = new Intent(activity.getApplicationContext(), LauncherActivity.class);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    private void applySkuFromIntent(){
        Intent intent = activity.getIntent();
        // Local SKU loading is started for the current session whether or not the intent carries a
        // SkuType.
        SkuManager2.getInstance().startInitLocalSkus(Collections.singleton(SessionIdProvider.get()));
        if (intent != null && intent.getStringExtra("SkuType") != null) {
            // The SkuType deep-link string is mapped to a BeautyMode, and its feature type is
            // stored on SkuManager2.
            final BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(intent.getStringExtra("SkuType"));
            SkuManager2.getInstance().setFeatureType(beautyMode.getFeatureType().toString());
        }
    }
    public void onResume() {
        if (disabled) {
            return;
        }

        if (liveCameraCtrl != null) {
            liveCameraCtrl.onResumeCamera();

            // App indexing starts only when a controller exists and is ended again in onStop.
            if (appIndexClient != null) {
                appIndexClient.connect();
                appIndexClient.start(appIndexAction);
            }
        }
    }

    public void onStart() {
        if (disabled) {
            return;
        }

        if (liveCameraCtrl != null) {
            // The trigger source is recorded before the location permission check, so it is logged
            // even when the start stops there.
            recordTriggerSource();
            if (!liveCameraCtrl.hasLocationPermission()) {
                return;
            }
            liveCameraCtrl.onPauseCamera();

            // Start the preview unless the GPU benchmark has to run first
            if (!launchGpuBenchmark()) {
                liveCameraCtrl.startCameraAsync();
            }

            // Image states are kept when a share page dialog is present or the intent carries a
            // contest event.
            if (!CameraRedirectPageUnit.hasSharePageDialog(activity)) {
                boolean redirectFromAD = EventUnit.hasContestEvent(activity.getIntent());
                if (!redirectFromAD) {
                    StatusManager.getInstance().clearImageStates();
                }
            }
        }
    }

    /**
     * Returns true only when it launched GpuBenchmarkActivity, with request code 999 and the
     * camera as trigger source.
     */
    private boolean launchGpuBenchmark() {
	if (QuickLaunchPreferenceHelper.Prefs.hasBenchmarkResult()) return false;
        Intent intent = new Intent(activity.getApplicationContext(), GpuBenchmarkActivity.class)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal());
        activity.startActivityForResult(intent, 999);
        return true;
    }

    private void recordTriggerSource() {
        YMKLiveCamEvent.Source.updateFromIntent(activity.getIntent());
    }

    public void onPause() {
        if (disabled) {
            return;
        }

        if (liveCameraCtrl != null) {
            liveCameraCtrl.onPreviewStarted();
        }
    }

    public void onStop() {
        if (disabled) {
            return;
        }

        if (liveCameraCtrl != null) {
            liveCameraCtrl.onDestroyCamera();

            if (appIndexClient != null) {
                appIndexClient.end(appIndexAction);
                appIndexClient.disconnect();
            }
        }
    }

    /**
     * The surface callback is removed before the controller is nulled. After this every lifecycle
     * method skips its work through the null checks.
     */
    public void onDestroy() {
        if (disabled) {
            return;
        }
        if (liveCameraCtrl != null) {
            cameraView.getHolder().removeCallback(liveCameraCtrl);
            liveCameraCtrl.onCameraError();
            liveCameraCtrl = null;
        }
    }


    /**
     * Does nothing without a controller or when the camera is already enabled. Otherwise it
     * enables and resumes the camera and makes the root view visible.
     */
    private void showCamera() {
        if (liveCameraCtrl == null || liveCameraCtrl.isCameraEnabled()) {
            return;
        }

        liveCameraCtrl.stopCamera();
        liveCameraCtrl.setCameraEnabled(true);
        liveCameraCtrl.onResumeCamera();
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Requires init to have created the controller, because liveCameraCtrl is read here without a
     * null check.
     */
    public void handleIntent(Intent intent) {
        liveCameraCtrl.liveEventMode = intent.getBooleanExtra("LiveCameraMode", false);
        liveCameraCtrl.matchScreenAspect = intent.getBooleanExtra("SponsoredMode", false);
        // The extra_sku_guid extra is added to the white list in both modes, even when it is
        // absent.
        SkuUnit2.addSkuIdToWhiteList(intent.getStringExtra("extra_sku_guid"));
        if (liveCameraCtrl.matchScreenAspect) {
            final String skuType = intent.getStringExtra("extra_sku_type");
            final String skuGuid = intent.getStringExtra("extra_sku_guid");
            final String skuItemGuid = intent.getStringExtra("extra_sku_item_guid");
            final String lookGuid = intent.getStringExtra("extra_look_guid");
            // In sponsored mode the SKU and look extras are copied into the activity's own intent
            // under the keys parseIntent reads. The look guid is written as both "guid" and
            // "Guid", and the version is fixed from "38.0". parseIntent and applySku then act on
            // that intent.
            activity.getIntent()
                    .putExtra("SponsoredMode", intent.getBooleanExtra("SponsoredMode", false))
                    .putExtra("version", String.valueOf(TemplateConsts.toVersionCode("38.0")))
                    .putExtra("SkuGuid", skuGuid)
                    .putExtra("SkuItemGuid", skuItemGuid)
                    .putExtra("SkuType", skuType)
                    .putExtra("guid", lookGuid)
                    .putExtra("Guid", lookGuid);            liveCameraCtrl.parseIntent();
            liveCameraCtrl.applySku();
        } else {
            // Outside sponsored mode the new intent goes straight to the controller as a SKU
            // change.
            liveCameraCtrl.handleSkuChangeIntent(intent);
        }
         showCamera();
    }

    /**
     * Reverses showCamera: it stops and disables the camera and hides the root view with GONE.
     */
    public void onCameraStopped() {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.stopCamera();
            liveCameraCtrl.setCameraEnabled(false);
            rootView.setVisibility(View.GONE);
        }
    }


}
