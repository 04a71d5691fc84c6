/*
 * Runs the camera screen. On create it reads flags from the launching intent, picks a layout and a
 * matching camera controller, hooks the controller to the GL surface view and a shared
 * back-navigation listener, and sets the analytics sources. Each lifecycle, key and result
 * callback passes work to the controller only when fallbackMode is false and a controller exists;
 * otherwise it just calls super. The permission flow runs on create and again for every new
 * intent, and a new intent is adopted only after its permission result. onResume may start a GPU
 * benchmark activity, and request code 999 in onActivityResult handles what it returns.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cyberlink.beautycircle.BeautyCircleSdk;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.NavigationHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.appindex.AppIndexClient;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.BenchmarkEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.EventHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKHairCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuIdList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuRequester;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.CameraPanelUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.CameraRedirectPageUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.EventUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DeviceCapability2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.MakeupImageUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PermissionHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.VideoConsultationRedirectActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.BaseCameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.MediaButtonsCameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.ResetIconCameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.ShopCameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.SessionIdProvider;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.ymk.model.BeautyMode;

import java.util.Collections;

import w.dialogs.AlertDialog;

public class CameraActivity extends ExceptionHandlerActivity {
    /**
     * True when the app is not initialized or its launch is not ready. In that case onCreate
     * returns before any other field is set, so every later callback checks this flag first.
     */
    private boolean fallbackMode;
    private BaseCameraCtrl cameraCtrl;
    private GPUImageCameraView cameraView;
    private AppIndexClient appIndexClient;
    private AppIndexClient.AppIndexAction appIndexAction;
    /**
     * Read from the SKIP_CLEAR_SESSION_AND_BUFFER extra. When true, onCreate keeps the current
     * image and its states, and onResume does not clear the states.
     */
    private boolean skipSessionClear;
    /**
     * Built at the end of onCreate. It stays null when onCreate returns early, and isPanelShowing
     * and setPanelVisible both allow for that.
     */
    private CameraPanelUnit cameraPanel;
    /**
     * Passed to every controller except LiveCameraCtrl. getSession returns a new default session
     * on each call, and createSession hands off to the activity.
     */
    private final BaseFragmentActivity.FragmentActivityNavigator cameraConfig = new BaseFragmentActivity.FragmentActivityNavigator(this) {
        @Override
        public BusySession getSession() {
            return createDefaultSession();
        }

        @Override
        public BusySession createSession(long delayMillis, int mode) {
            return CameraActivity.this.createSession(delayMillis, mode);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        this.fallbackMode = !SplashActivity.isAppInitialized(this) || !SplashActivity.isLaunchReady(this);
        if (this.fallbackMode) {
            // Passing null means saved state is never restored. The same holds on the full path at
            // the super call below.
            super.onCreate(null);
            return;
        }
        BeautyCircleSdk.init();
        // Starts fetching all makeup items in the background. Both consumers are empty, so the
        // result and any error are dropped; the subscription is passed to addDisposable.
        addDisposable(MakeupImageUtils.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer()));
        SkuRequester.loadProductPreviews();
        super.onCreate(null);
        Log.d("CameraActivity", "Create");
        this.skipSessionClear = getIntent() != null && getIntent().getBooleanExtra("SKIP_CLEAR_SESSION_AND_BUFFER", false);
        final boolean isTryLookRedirect = CameraCtrl.isLivePreview(getIntent());
        final boolean isTryLook = CameraCtrl.isTryLook(getIntent());
        final boolean isLiveCamera = CameraCtrl.isLiveCamera(getIntent());
        final boolean isShopCamera = CameraCtrl.isShopCamera(getIntent());
        final boolean isHairCam = CameraCtrl.isHairCam(getIntent());
        final boolean isSpecialMode = CameraCtrl.isSpecialMode(getIntent());
        // The first matching flag wins. For example, an intent flagged as both live camera and
        // shop camera gets the live camera layout.
        if (isLiveCamera) {
            setContentView(R.layout.activity_live_camera);
        } else if (isTryLookRedirect) {
            setContentView(R.layout.activity_live_preview_camera);
        } else if (isTryLook) {
            setContentView(R.layout.activity_ai_ba_try_look_camera);
        } else if (isShopCamera) {
            // On KITKAT or lower, shop hair mode shows the dialog and returns before a controller
            // is built. cameraCtrl then stays null, and the lifecycle methods only call super.
            if (!CameraCtrl.isShopHairMode(getIntent()) || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                setContentView(R.layout.activity_shop_camera);
            } else {
                showUnsupportedDeviceDialog();
                return;
            }
        } else if (!isHairCam || QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunch()) {
            if ((isHairCam || isSpecialMode) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                showUnsupportedDeviceDialog();
                return;
            } else {
                setContentView(!SkuDownloader.ColorPickerSkuDownloader.isSessionActive() ? R.layout.activity_camera : R.layout.activity_camera_color_picker);
            }
        } else {
            // Reached only by a hair camera with quick launch off. The launched flag is set even
            // when the device then turns out to be unsupported.
            PreferenceHelper.setHairCamLaunched(true);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                showUnsupportedDeviceDialog();
                return;
            } else {
                setContentView(R.layout.activity_hair_camera);
            }
        }
        // Runs before the controller is built, so the SKU feature type is set first.
        applySkuFromIntent();
        if (!this.skipSessionClear) {
            // Unless skipSessionClear is set, drops the old image and its states. It also sets the
            // image path to "cameraView", the same key that onResume sets and onPause stores as
            // the paused page.
            ViewEngine.getInstance().releaseImage(-7L);
            StatusManager.getInstance().clearImageStates();
            StatusManager.getInstance().setImagePath("cameraView");
        }
        // The null check is needed because onDestroy clears cameraCtrl. goBackAndFinish cancels
        // this callback before it navigates.
        armTerminationCallback(new Runnable() {
            @Override
            public void run() {
                if (CameraActivity.this.cameraCtrl != null) {
                    CameraActivity.this.cameraCtrl.onCaptureFinished();
                }
            }
        });
        this.cameraView = (GPUImageCameraView) findViewById(R.id.cameraGLSurfaceView);
        // Uses the same order as the layout choice. Hair camera, special mode and the default case
        // all get the plain CameraCtrl.
        if (isLiveCamera) {
            this.cameraCtrl = new LiveCameraCtrl(this, this, getWindow().getDecorView(), this.cameraView, this.backListener);
        } else if (isTryLookRedirect) {
            this.cameraCtrl = new MediaButtonsCameraCtrl(this, this, this.cameraConfig, getWindow().getDecorView(), this.cameraView, this.backListener);
        } else if (isTryLook) {
            this.cameraCtrl = new ResetIconCameraCtrl(this, this, this.cameraConfig, getWindow().getDecorView(), this.cameraView, this.backListener);
        } else if (isShopCamera) {
            this.cameraCtrl = new ShopCameraCtrl(this, this, this.cameraConfig, getWindow().getDecorView(), this.cameraView, this.backListener);
        } else {
            this.cameraCtrl = new CameraCtrl(this, this, this.cameraConfig, getWindow().getDecorView(), this.cameraView, this.backListener);
        }
        this.cameraCtrl.onCameraStarted();
        if (DeviceCapability2.isSupportedDevice()) {
            this.cameraCtrl.getCameraSettings().getRenderOptions().setEnabled(true, true);
        }
        // The controller receives the surface holder's lifecycle events. onDestroy removes this
        // callback before it drops the controller.
        this.cameraView.getHolder().addCallback(this.cameraCtrl);
        this.appIndexClient = AppIndexClient.getInstance();
        // The app-index action points at a deep-link URI built from this package name and the
        // camera host string. onStart starts it and onStop ends it.
        this.appIndexAction = this.appIndexClient.createAction(Uri.parse("android-app://" + getApplicationContext().getPackageName() + "/ymk/" + getResources().getString(R.string.host_makeupcam) + "/?Type=Look_Live&SourceType=appindexing&SourceId=makeupcam"), getResources().getString(R.string.appindex_title_makeupcam), "Makeup Camera Plus  - Makeover Studio");
        ConsultationModeUnit.updatePreviewText(findViewById(R.id.consultation_mode_preview_text));
        if (ConsultationModeUnit.getCurrentBrandConfig().isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        EventHelper.resetToOriginal(false);
        YMKLiveCamEvent.setLiveCamStarted(false);
        // The source is picked by priority: shade finder, then AI recommendations, then barcode,
        // then live cam. With both shade finder and barcode mode on, the source is
        // SHADE_FINDER_CAM.
        YMKApplyBaseEvent.Source source;
        YMKApplyBaseEvent.reset();
        if (ConsultationModeUnit.isShadeFinderMode()) {
            source = YMKApplyBaseEvent.Source.SHADE_FINDER_CAM;
        } else if (ConsultationModeUnit.AiRecommendHelper.hasRecommendations()) {
            source = YMKApplyBaseEvent.Source.AI_TRANSFER;
        } else if (ExclusiveModeUnit.isBarcodeMode()) {
            source = YMKApplyBaseEvent.Source.BARCODE_SCAN;
        } else {
            source = YMKApplyBaseEvent.Source.LIVE_CAM;
        }
        YMKApplyBaseEvent.setSource(source);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);
        // The camera type is set unless the intent skips it, it is disabled, or shade finder mode
        // is on. Only hair camera gets HAIRCAM; shop, live and try-look all get MAKEUP.
        if (!(CameraCtrl.skipsCamTypeEvent(getIntent()) || CameraCtrl.isCamTypeEventDisabled() || ConsultationModeUnit.isShadeFinderMode())) {
            EventHelper.CamType camType;
            if (isHairCam) {
                camType = EventHelper.CamType.HAIRCAM;
            } else {
                camType = EventHelper.CamType.MAKEUP;
            }
            EventHelper.setCamType(camType);
        }
        handleQuickLaunch();
        // The same request built by createPermissionRequest is sent again in onNewIntent. The
        // result callback runs on RxSchedulers.DEFAULT.
        PermissionFlow permissionFlow = createPermissionRequest().build();
        permissionFlow.request().addCallback(new PermissionFlow.Callback(permissionFlow) {
            @Override
            public void onResult() {
                CameraCtrl.handlePermissionResult(CameraActivity.this, permissionFlow);
            }
        }, RxSchedulers.DEFAULT);
        // The panel is built last. Its icon click only logs an event, while its link click logs an
        // event and opens video consultation.
        this.cameraPanel = new CameraPanelUnit.Builder(this, R.dimen.t278dp, R.id.cameraPanelContainer).setOnIconClick(new Runnable() {
            @Override
            public void run() {
                CameraActivity.this.trackOneToOneIconClick();
            }
        }).setOnLinkClick(new Runnable() {
            @Override
            public void run() {
                CameraActivity.this.openVideoConsultation();
            }
        }).build();
    }

    private void trackOneToOneIconClick() {
        // Reads the look and SKU GUIDs from the controller, so it relies on onCreate having built
        // one.
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ONE_TO_ONE_ICON, this.cameraCtrl.getLookGuid(), this.cameraCtrl.getSkuGuid()).send();
    }

    private void openVideoConsultation() {
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ONE_TO_ONE_LINK, this.cameraCtrl.getLookGuid(), this.cameraCtrl.getSkuGuid()).send();
        // Logs the link click first, then opens the consultation redirect at its tile page with a
        // URI tagged with the live-cam source.
        VideoConsultationRedirectActivity.start(this, new VideoConsultationRedirectActivity.RedirectRequest.Builder(VideoConsultationUtility.createRedirectUri(YMKOneToOneConsultationEvent.Source.LIVE_CAM), VideoConsultationRedirectActivity.RedirectPage.TILE).build());
    }

    public boolean isPanelShowing() {
        return this.cameraPanel != null && this.cameraPanel.isShowing();
    }

    /**
     * Always sets the SKU language and starts local SKU init for the current session ID. It sets
     * the feature type from the SkuType extra through the deep-link mapping. With no SkuType but
     * HairCamMode true, it uses HAIR_DYE. Otherwise it leaves the feature type as it was.
     */
    private void applySkuFromIntent() {
        Intent intent = getIntent();
        SkuManager2.getInstance().setLanguageSetting(new SkuIdList(Collections.singleton(SessionIdProvider.get())));
        SkuManager2.getInstance().startInitLocalSkus(Collections.singleton(SessionIdProvider.get()));
        BeautyMode beautyMode;
        if (intent == null || intent.getStringExtra("SkuType") == null) {
            if (intent != null && intent.getBooleanExtra("HairCamMode", false)) {
                beautyMode = BeautyMode.HAIR_DYE;
                SkuManager2.getInstance().setFeatureType(beautyMode.getFeatureType().toString());
            }
            return;
        }
        beautyMode = BeautyMode.valueOfDeepLinkType(intent.getStringExtra("SkuType"));
        SkuManager2.getInstance().setFeatureType(beautyMode.getFeatureType().toString());
    }

    /**
     * Called on every resume, so an intent adopted by reloadFromIntent updates the hair cam or
     * live cam source.
     */
    private void recordSourceFromIntent() {
        Intent intent = getIntent();
        if (CameraCtrl.isHairCamSource(intent)) {
            YMKHairCamEvent.Source.updateFromIntent(intent);
        } else {
            YMKLiveCamEvent.Source.updateFromIntent(intent);
        }
    }

    /**
     * Sends the benchmark result once. After sending, it marks the result as reported, so later
     * launches skip it until a new result is waiting.
     */
    private static void handleQuickLaunch() {
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isBenchmarkDone() && QuickLaunchPreferenceHelper.QuickLaunchState.hasUnreportedResult()) {
            BenchmarkEvent.getInitialId().setLevel(QuickLaunchPreferenceHelper.QuickLaunchState.getGpuLevel()).setTime(QuickLaunchPreferenceHelper.QuickLaunchState.getBenchmarkTime()).send();
            QuickLaunchPreferenceHelper.QuickLaunchState.markResultReported();
        }
    }

    /**
     * Deep-link launches get no fallback activity. All others fall back to LauncherActivity.
     */
    private PermissionFlow.Builder createPermissionRequest() {
        PermissionFlow.Builder settingsCallback = PermissionHelper.createSettingsDialog(this, R.string.permission_camera_fail).setRequiredPermissions(CameraCtrl.getRequiredPermissions()).setOptionalPermissions(CameraCtrl.getOptionalPermissions());
        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            settingsCallback.setFallbackActivity(null);
        } else {
            settingsCallback.setFallbackActivity(LauncherActivity.class);
        }
        return settingsCallback;
    }

    @Override
    protected void onStart() {
        if (this.fallbackMode) {
            super.onStart();
        } else if (this.cameraCtrl == null) {
            super.onStart();
        } else {
            super.onStart();
            Log.d("CameraActivity", "Start");
            // Calls the controller's onPauseCamera hook on start, then starts app indexing. onStop
            // undoes both.
            this.cameraCtrl.onPauseCamera();
            if (this.appIndexClient != null) {
                this.appIndexClient.connect();
                this.appIndexClient.start(this.appIndexAction);
            }
        }
    }

    @Override
    protected void onResume() {
        if (this.fallbackMode) {
            super.onResume();
        } else if (this.cameraCtrl == null) {
            super.onResume();
        } else {
            super.onResume();
            recordSourceFromIntent();
            Log.d("CameraActivity", "Resume");
            Globals.getInstance().setPausedPage(null);
            // The rest of the resume work, from the capture start down to showing the panel, runs
            // only when the controller's isFlashOn returns true.
            if (!this.cameraCtrl.isFlashOn()) {
                return;
            }
            this.cameraCtrl.onCaptureStarted();
            // launchGpuBenchmark returns true when it has just started the benchmark.
            // onResumeCamera is then skipped here, and the result comes back through request code
            // 999.
            if (!launchGpuBenchmark()) {
                this.cameraCtrl.onResumeCamera();
            }
            StatusManager.getInstance().setImagePath("cameraView");
            // Image states are kept when a share-page dialog is pending, a contest event is in the
            // intent, or skipSessionClear is set.
            if (!(CameraRedirectPageUnit.hasSharePageDialog(this) || EventUnit.hasContestEvent(getIntent()) || this.skipSessionClear)) {
                StatusManager.getInstance().clearImageStates();
            }
            ConsultationModeUnit.openConsultation(this);
            setPanelVisible(true);
        }
    }

    @Override
    protected void onPause() {
        if (this.fallbackMode) {
            super.onPause();
            return;
        }
        if (this.cameraCtrl == null) {
            super.onPause();
        } else {
            Log.d("CameraActivity", "Pause");
            // The controller hook and the paused-page key are set before the panel is hidden and
            // super runs.
            this.cameraCtrl.onPreviewStarted();
            Globals.getInstance().setPausedPage("cameraView");
            setPanelVisible(false);
            super.onPause();
        }
    }

    @Override
    protected void onStop() {
        if (this.fallbackMode) {
            super.onStop();
        } else if (this.cameraCtrl == null) {
            super.onStop();
        } else {
            Log.d("CameraActivity", "Stop");
            // Calls the controller's onDestroyCamera hook, then ends and disconnects app indexing
            // in the reverse of onStart's order.
            this.cameraCtrl.onDestroyCamera();
            if (this.appIndexClient != null) {
                this.appIndexClient.end(this.appIndexAction);
                this.appIndexClient.disconnect();
            }
            super.onStop();
        }
    }

    /** The controller built in onCreate; null before it and after onDestroy. */
    protected BaseCameraCtrl getCameraCtrl() {
        return this.cameraCtrl;
    }

    @Override
    protected void onDestroy() {
        if (this.fallbackMode) {
            super.onDestroy();
        } else if (this.cameraCtrl == null) {
            super.onDestroy();
        } else {
            Log.d("CameraActivity", "Destroy");
            // The surface callback is removed before the controller is nulled, so no surface
            // events reach a dropped controller. After this, the termination callback and the key
            // handlers take their null paths.
            this.cameraView.getHolder().removeCallback(this.cameraCtrl);
            this.cameraCtrl.onCameraError();
            this.cameraCtrl = null;
            super.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.fallbackMode) {
            return super.onKeyDown(keyCode, event);
        }
        if (this.cameraCtrl == null) {
            return super.onKeyDown(keyCode, event);
        }
        // The controller sees the key first. super runs only when the controller returns false.
        return this.cameraCtrl.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.fallbackMode) {
            return super.onKeyUp(keyCode, event);
        }
        if (this.cameraCtrl == null) {
            return super.onKeyUp(keyCode, event);
        }
        return this.cameraCtrl.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // handleBackPress gets the first chance. If it does not consume the press, super runs only
        // in fallback mode, with no controller, or while the controller reports isCapturing.
        // Otherwise the press is dropped here.
        if (!handleBackPress()) {
            if (this.fallbackMode) {
                super.onBackPressed();
            } else if (this.cameraCtrl == null) {
                super.onBackPressed();
            } else if (this.cameraCtrl.isCapturing()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        if (this.fallbackMode) {
            super.onNewIntent(intent);
            return;
        }
        Log.d("CameraActivity", "NewIntent");
        super.onNewIntent(intent);
        // Permissions are asked again for each new intent. The intent is adopted only inside the
        // result callback.
        PermissionFlow permissionFlow = createPermissionRequest().build();
        permissionFlow.request().addCallback(new PermissionFlow.Callback(permissionFlow) {
            @Override
            public void onResult() {
                CameraCtrl.handlePermissionResult(CameraActivity.this, permissionFlow);
                CameraActivity.this.reloadFromIntent(intent);
            }
        }, RxSchedulers.DEFAULT);
    }

    private void reloadFromIntent(Intent intent) {
        // Does nothing if the intent sets IGNORE_ON_NEW_INTENT or no controller exists. setIntent
        // makes later getIntent calls, in recordSourceFromIntent, applyCameraOptions and the back
        // listener, see the new intent before the controller's onStopCamera hook runs.
        if (!intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false) && this.cameraCtrl != null) {
            setIntent(intent);
            this.cameraCtrl.onStopCamera();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero for both animations turns off the exit transition for every finish, including those
        // in the back listener.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.fallbackMode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Log.v("CameraActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 48166:
                // The activity finishes 2000 ms later, and only if the
                // permission check passes then. Other results are ignored.
                if (resultCode == RESULT_OK) {
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (PermissionChecker.forActivity(CameraActivity.this).pass()) {
                                CameraActivity.this.finish();
                            }
                        }
                    }, 2000L);
                    return;
                }
                return;
            // result of the GPU benchmark started in launchGpuBenchmark()
            case 999:
                // A failed or cancelled benchmark leaves through the same path as back navigation.
                // On success, supported devices get render options enabled again, as in onCreate.
                if (resultCode != RESULT_OK) {
                    this.backListener.goBackAndFinish();
                    return;
                } else if (DeviceCapability2.isSupportedDevice()) {
                    this.cameraCtrl.getCameraSettings().getRenderOptions().setEnabled(true, true);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private boolean launchGpuBenchmark() {
        // Once the benchmark is marked done, this never starts it again. Otherwise it passes the
        // CAMERA source as an ordinal extra under request code 999.
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isBenchmarkDone()) {
            return false;
        }
        startActivityForResult(new Intent(getApplicationContext(), GpuBenchmarkActivity.class).putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()), 999);
        return true;
    }

    public boolean isLooksCategory() {
        // Returns false in fallback mode without touching the controller.
        return !this.fallbackMode && this.cameraCtrl.getLiveCategory() == LiveCategoryCtrl.LiveCategory.LOOKS;
    }

    /**
     * Deep-link launches show the generic unsupported-device message, and others show the
     * hair-specific one. OK calls onBackPressed, and since no controller exists yet, that reaches
     * super unless handleBackPress consumes it.
     */
    private void showUnsupportedDeviceDialog() {
        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            new AlertDialog.Builder(this).noTitle().setMessage(R.string.Message_Dialog_Feature_Unsupport_Device).setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CameraActivity.this.onBackPressed();
                }
            }).show();
        } else {
            new AlertDialog.Builder(this).noTitle().setMessage(R.string.Live_Hair_Unsupport_Device).setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CameraActivity.this.onBackPressed();
                }
            }).show();
        }
    }

    protected void applyCameraOptions(boolean isFrontCam, boolean openFlash) {
        // Applies only when the intent is a live preview and the controller is the media-buttons
        // type. Any other case is a no-op.
        if (CameraCtrl.isLivePreview(getIntent()) && (this.cameraCtrl instanceof MediaButtonsCameraCtrl)) {
            ((MediaButtonsCameraCtrl) this.cameraCtrl).setCameraOptions(isFrontCam, openFlash);
        }
    }

    public void setPanelVisible(boolean visible) {
        if (this.cameraPanel == null) {
            return;
        }
        // The panel is hidden when asked, when quick launch is on, or when exclusive mode is
        // active. So setPanelVisible(true) from onResume can still hide it.
        if (!visible || QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunch() || ExclusiveModeUnit.isActive()) {
            this.cameraPanel.hide();
        } else {
            this.cameraPanel.show();
        }
    }

    /**
     * Declared after onCreate in the source, but field initializers run at construction, so this
     * is set before onCreate passes it to a controller.
     */
    private final CameraCtrl.Listener backListener = new CameraCtrl.Listener() {
        @Override
        public void goBackAndFinish() {
            CameraActivity.this.cancelTerminationCallback();
            boolean start = true;
            Intent intent = CameraActivity.this.getIntent();
            if (intent != null) {
                // If BACK_TARGET_FINISH is set and the activity is not the task root, it just
                // finishes. Otherwise it tries the BACK_TARGET_CLASS extra, then
                // IntentHelper.redirectBack, and if redirectBack returns true this method returns
                // without calling finish itself.
                if (!(intent.getBooleanExtra(CameraActivity.this.getResources().getString(R.string.BACK_TARGET_FINISH), false) && !CameraActivity.this.isTaskRoot())) {
                    Class<?> target = (Class) intent.getSerializableExtra(CameraActivity.this.getResources().getString(R.string.BACK_TARGET_CLASS));
                    if (target != null) {
                        CameraActivity.this.startActivity(new Intent(CameraActivity.this.getApplicationContext(), target));
                        CameraActivity.this.finish();
                        return;
                    } else if (IntentHelper.redirectBack(CameraActivity.this)) {
                        return;
                    }
                } else {
                    CameraActivity.this.finish();
                    return;
                }
            }
            // With no intent, or no target or redirect, the navigation helper's back target comes
            // next. If there is none, it starts the launcher, which also gets the rate-us flag.
            if (NavigationHelper.hasBackTarget(CameraActivity.this)) {
                CameraActivity.this.startActivity(NavigationHelper.getBackTargetIntent(CameraActivity.this));
            } else {
                // When a download-use template is present, no launcher starts and the activity
                // just finishes. For example, no back target plus a template leaves start false.
                if (DownloadUseUtils.getUseTemplate(CameraActivity.this) != null) {
                    start = false;
                }
                if (start) {
                    Intent launcher = new Intent(CameraActivity.this.getApplicationContext(), LauncherActivity.class);
                    launcher.putExtra("DISPLAY_RATE_US", PreferenceHelper.shouldShowRateUs());
                    CameraActivity.this.startActivity(launcher);
                }
            }
            CameraActivity.this.finish();
        }
    };
}
