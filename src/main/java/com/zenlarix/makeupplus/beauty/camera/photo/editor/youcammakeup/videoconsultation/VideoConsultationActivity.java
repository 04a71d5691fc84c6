/*
 * Runs the camera screen for a one-on-one video consultation and routes the user elsewhere when
 * that screen cannot run. onCreate first sets isFallbackMode when the app is not initialized or
 * not launch-ready, and most callbacks then only call the superclass. Otherwise it needs video
 * consultation enabled and a MeetingInfo extra; without either it opens home and finishes. It then
 * pushes its own StatusManager key, builds a CameraCtrl around the GL surface view and requests
 * camera permissions, and the lifecycle, key and back callbacks forward to that controller.
 * Closing goes through cameraCallback, which picks the next screen, and onDestroy undoes the key,
 * the consultation instance and the surface callback.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cyberlink.beautycircle.BeautyCircleSdk;
import com.cyberlink.clrtc.util.DeviceCapability;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.CameraRedirectPageUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.EventUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PermissionHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility.VideoConsultationLog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ExceptionHandlerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.GpuBenchmarkActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.SplashActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.pf.common.AppContext;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.SessionIdProvider;
import com.pf.makeupcam.camera.GPUImageCameraView;

import java.util.Collections;
import java.util.UUID;

import w.utility.WindowStyler;

/**
 * One On One Live Cam Activity
 */
public class VideoConsultationActivity extends ExceptionHandlerActivity {
    static {
        // Runs once when the class is loaded, before any instance is built, so device capability
        // data from the raw resource is loaded before onCreate constructs the camera controller.
        DeviceCapability.init(AppContext.get(), R.raw.devices_list);
    }

    private static final String TAG = "VideoConsultationActivity";
    /**
     * onActivityResult matches this code to the GPU benchmark started in startBenchmarkIfNeeded.
     */
    private static final int GPU_BENCHMARK_REQUEST_CODE = 999;
    /**
     * Pushed to StatusManager in onCreate so that the status calls there run after this screen's
     * key is set.
     */
    private final String statusManagerKey = "ONE_ON_ONE_STATUS_MANAGER_KEY";
    /**
     * Set to true only after StatusManager.setKey runs, so onDestroy never resets a key on the
     * early-exit paths of onCreate, which return before setKey.
     */
    private boolean isStatusManagerKeySet;
    /**
     * When true, cameraCtrl, cameraView and the app index fields are never assigned, so every
     * callback that uses them checks this flag first.
     */
    private boolean isFallbackMode;
    private GPUImageCameraView cameraView;
    private CameraCtrl cameraCtrl;
    private AppIndexClient appIndexClient;
    private AppIndexClient.AppIndexAction appIndexAction;

    /**
     * CameraCtrl calls this when the camera screen closes, and onActivityResult calls it when the
     * benchmark does not return RESULT_OK. Intent extras are checked first, then the navigation
     * back target, then the launcher.
     */
    private final CameraCtrl.CloseListener cameraCallback = new CameraCtrl.CloseListener() {
        @Override
        public void onClose() {
            cancelTerminationCallback();
            Intent intent = getIntent();
            // checking if BACK_TARGET_FINISH is defined and its value
            if (intent != null) {
                // When BACK_TARGET_FINISH is true the screen just finishes and starts no other
                // activity.
                if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                    finish();
                    return;
                }
                // Checking if there is an explicit target back activity
                Class backTargetClass = (Class) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (backTargetClass != null) {
                    // going back to explicit target class
                    Intent targetIntent = new Intent(getApplicationContext(),
                            backTargetClass);
                    startActivity(targetIntent);
                    finish();
                    return;
                } else if (IntentHelper.redirectBack(VideoConsultationActivity.this)) {
                    return;
                }
            }
            // Reached when the intent is null or named no target; the launcher opens only if no
            // download template is in use, and finish() runs on each branch of this tail.
            if (NavigationHelper.hasBackTarget(VideoConsultationActivity.this)) {
                startActivity(NavigationHelper.getBackTargetIntent(VideoConsultationActivity.this));
            } else if (DownloadUseUtils.getUseTemplate(VideoConsultationActivity.this) == null) {
                Intent launcherIntent = new Intent(getApplicationContext(),
                        LauncherActivity.class);
                startActivity(launcherIntent);
            }
            finish();
        }
    };

    /**
     * Used by onCreate when a consultation cannot start: feature disabled or MeetingInfo missing.
     */
    private void redirectAndFinish() {
        IntentHelper.startHome(this);
        this.finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Decided before anything else, because every later callback branches on this flag.
        isFallbackMode = !(SplashActivity.isAppInitialized(this) && SplashActivity.isLaunchReady(this));

        if (isFallbackMode) {
            // On every path super.onCreate receives null instead of savedInstanceState, so the
            // superclass is never given saved state.
            super.onCreate(null);
            return;
        }

        // Read before the feature check so the two failure cases can be logged apart; meetingType
        // decides the last CameraCtrl argument below.
        final MeetingInfo meetingInfo = getIntent().getParcelableExtra("MEETING_INFO");
        if (!VideoConsultationUtility.isEnabled()) {
            VideoConsultationLog.error(TAG, "enter " + TAG + " using NOP instance ");
            super.onCreate(null);
            redirectAndFinish();
            return;
        } else if (meetingInfo == null) {
            VideoConsultationLog.error(TAG, "enter " + TAG + ", but MeetingInfo is null");
            super.onCreate(null);
            redirectAndFinish();
            return;
        }
        // Runs only once both checks have passed, before super.onCreate.
        BeautyCircleSdk.init();

        super.onCreate(null);
        VideoConsultationLog.info(TAG, "onCreate");

        WindowStyler.apply(getWindow());
        this.activityHelper.setEnabled(true);
        setContentView(R.layout.activity_video_consultation);
        // Starts loading local SKUs under a fresh session id on each creation.
        SkuManager2.getInstance().startInitLocalSkus(Collections.singleton(SessionIdProvider.newId()));

        // The same id, -12L, is released here and set again below as the current image after the
        // status reset.
        ViewEngine.getInstance().releaseImage(-12L);
        // Set before the getInstance() calls that follow; the flag records it for onDestroy.
        StatusManager.setKey(statusManagerKey);
        isStatusManagerKeySet = true;
        StatusManager.getInstance().reset();
        StatusManager.getInstance().setImageId(-1L, (UUID) null);
        StatusManager.getInstance().setPageName("cameraView");
        StatusManager.getInstance().setImageId(-12L, (UUID) null);

        // The runnable checks for null because cameraCtrl is assigned only further down, and it
        // may run before that.
        armTerminationCallback(new Runnable() {
            @Override
            public void run() {
                if (cameraCtrl != null) {
                    cameraCtrl.pausePreview();
                }
            }
        });

        cameraView = (GPUImageCameraView) findViewById(R.id.cameraGLSurfaceView);
        // The last argument is true only when meetingType equals 2.
        cameraCtrl = new CameraCtrl(this, this, getWindow().getDecorView(), cameraView, cameraCallback, meetingInfo.meetingType == 2);
        cameraCtrl.onCameraStarted();
        // The controller listens to the surface lifecycle; onDestroy removes this callback before
        // dropping the controller.
        cameraView.getHolder().addCallback(cameraCtrl);

        appIndexClient = AppIndexClient.getInstance();
        // Built from the package name and the host string resource; started in onStart and ended
        // in onStop.
        appIndexAction = appIndexClient.createAction(Uri.parse("android-app://" + getApplicationContext().getPackageName() + "/ymk/"
                        + getResources().getString(R.string.host_makeupcam)),
                getResources().getString(R.string.appindex_title_makeupcam), "Makeup Camera Plus  - Makeover Studio");

        // Resets the analytics state and marks live cam as the source and page for later apply and
        // promotion events.
        EventHelper.resetToOriginal(false);
        YMKLiveCamEvent.setLiveCamStarted(false);
        YMKApplyBaseEvent.reset();
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);
        applyQuickLaunchSettings();

        // Permissions are requested on each creation, and the grant result is handled on the main
        // thread.
        PermissionFlow permissionFlow = buildPermissionRequest().build();
        permissionFlow
                .request()
                .addCallback(new PermissionFlow.PermissionCallback(permissionFlow) {
                    @Override
                    public void onGranted() {
                        CameraCtrl.handlePermissionResult(VideoConsultationActivity.this, permissionFlow);
                    }
                }, RxSchedulers.MAIN_THREAD);

        // Written into the current intent, so later getIntent() reads in this activity see the
        // flag.
        getIntent().putExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR", true);
    }

    private void trackLiveCamSource() {
        YMKLiveCamEvent.Source.updateFromIntent(getIntent());
    }

    /**
     * Sends the benchmark report at most once: only when the benchmark is done and a report is
     * pending, then clears the pending flag so later launches skip it.
     */
    private static void applyQuickLaunchSettings() {
        if (QuickLaunchPreferenceHelper.Benchmark.isDone() &&
                QuickLaunchPreferenceHelper.Benchmark.isReportPending()) {
            BenchmarkEvent.getInitialId()
                    .setLevel(QuickLaunchPreferenceHelper.Benchmark.getLevel())
                    .setScore(QuickLaunchPreferenceHelper.Benchmark.getScore())
                    .send();
            QuickLaunchPreferenceHelper.Benchmark.clearReportPending();
        }
    }

    /**
     * Camera permissions are required and the rest optional; a deep-link launch gets no fallback
     * activity, while any other launch falls back to the launcher.
     */
    private PermissionFlow.PermissionBuilder buildPermissionRequest() {
        PermissionFlow.PermissionBuilder requestBuilder =
                PermissionHelper.createSettingsDialog(this, R.string.permission_camera_fail)
                        .required(CameraCtrl.getRequiredPermissions())
                        .optional(CameraCtrl.getOptionalPermissions());

        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            requestBuilder.setFallbackActivity(null);
        } else {
            requestBuilder.setFallbackActivity(LauncherActivity.class);
        }

        return requestBuilder;
    }


    @Override
    protected void onStart() {
        if (isFallbackMode) {
            super.onStart();
            return;
        }

        super.onStart();
        VideoConsultationLog.info(TAG, "onStart");
        // Runs after the superclass start and before App Indexing connects and starts the action
        // built in onCreate.
        cameraCtrl.onPauseCamera();

        if (appIndexClient != null) {
            appIndexClient.connect();
            appIndexClient.start(appIndexAction);
        }
    }

    @Override
    protected void onResume() {
        if (isFallbackMode) {
            super.onResume();
            return;
        }

        super.onResume();
        trackLiveCamSource();
        VideoConsultationLog.info(TAG, "onResume");

        // Clears the paused-page marker that onPause sets.
        Globals.getInstance().setPausedPage(null);

        // When isFlashOn() is false, onResume ends here and skips the benchmark check, the camera
        // resume and the status updates.
        if (!cameraCtrl.isFlashOn()) {
            return;
        }

        cameraCtrl.onCaptureStarted();
        // When the benchmark activity was started, the camera is not resumed here; the result
        // comes back through onActivityResult.
        if (!startBenchmarkIfNeeded()) {
            cameraCtrl.onResumeCamera();
        }

        StatusManager.getInstance().setPageName("cameraView");
        // Status is reset only when there is neither a share-page dialog nor a contest event in
        // the intent.
        if (!CameraRedirectPageUnit.hasSharePageDialog(this) && !EventUnit.hasContestEvent(getIntent())) {
            StatusManager.getInstance().reset();
        }
    }

    @Override
    protected void onPause() {
        if (isFallbackMode) {
            super.onPause();
            return;
        }

        VideoConsultationLog.info(TAG, "onPause");
        cameraCtrl.onPreviewStarted();
        // Recorded before super.onPause; onResume sets it back to null.
        Globals.getInstance().setPausedPage("VIDEO_CONSULTATION_ACTIVITY");
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (isFallbackMode) {
            super.onStop();
            return;
        }

        VideoConsultationLog.info(TAG, "onStop");
        // App Indexing is ended and disconnected in the reverse order of onStart.
        cameraCtrl.onDestroyCamera();

        if (appIndexClient != null) {
            appIndexClient.end(appIndexAction);
            appIndexClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        VideoConsultationLog.info(TAG, "onDestroy");
        // The key is reset only when onCreate pushed it. The cache is cleared before the fallback
        // check, so that also runs in fallback mode.
        if (isStatusManagerKeySet) {
            StatusManager.resetKey();
        }
        LiveMakeupDataFactory.clearSkuCache();

        if (isFallbackMode) {
            super.onDestroy();
            return;
        }

        // The finally block removes the surface callback and drops the controller even if
        // release() throws.
        if (VideoConsultationUtility.isEnabled()) {
            try {
                VideoConsultationUtility.getInstance().release();
            } finally {
                if (cameraView != null) {
                    cameraView.getHolder().removeCallback(cameraCtrl);
                }

                if (cameraCtrl != null) {
                    cameraCtrl.onCameraError();
                    // Cleared so the controller is not kept after destruction.
                    cameraCtrl = null;
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isFallbackMode) {
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isFallbackMode) {
            return super.onKeyUp(keyCode, event);
        }

        // The controller sees key-up first; the superclass gets the event only when the controller
        // returns false.
        return cameraCtrl.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean handleBackPressed() {
        if (isFallbackMode) {
            super.handleBackPressed();
            return true;
        }

        // Back reaches the superclass only while capturing; this method returns true in both
        // cases, so back always counts as handled.
        if (cameraCtrl.isCapturing()) {
            super.handleBackPressed();
        }
        return true;
    }

    @Override
    public void finish() {
        super.finish();
    }


    @Override
    public void onNewIntent(final Intent intent) {
        Log.info(TAG, "NewIntent");
        // The superclass handles the intent before the fallback check, so fallback mode still gets
        // that handling.
        super.onNewIntent(intent);

        if (isFallbackMode) {
            return;
        }

        // Permissions are requested again for each new intent, and handleNewIntent runs only after
        // they are granted.
        PermissionFlow permissionFlow = buildPermissionRequest().build();
        permissionFlow.request()
                .addCallback(new PermissionFlow.PermissionCallback(permissionFlow) {
                    @Override
                    public void onGranted() {
                        CameraCtrl.handlePermissionResult(VideoConsultationActivity.this, permissionFlow);
                        handleNewIntent(intent);
                    }
                }, RxSchedulers.MAIN_THREAD);
    }

    private void handleNewIntent(final Intent intent) {
        // With IGNORE_ON_NEW_INTENT true, the current intent is kept and the camera is left alone.
        boolean ignoreOnNewIntent = intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false);
        if (ignoreOnNewIntent) {
            return;
        }
        // Replaces the stored intent, so later reads such as trackLiveCamSource in onResume and
        // the back extras in cameraCallback use the new one.
        setIntent(intent);
        cameraCtrl.onStopCamera();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFallbackMode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Log.debug(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" +
                resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case GPU_BENCHMARK_REQUEST_CODE:
                // A benchmark result other than RESULT_OK closes the screen through the same
                // navigation as a normal close.
                if (resultCode != RESULT_OK) {
                    cameraCallback.onClose();
                }

                break;
            case 48166:
                if (resultCode == RESULT_OK) {
                    // re-check permissions shortly afterwards and leave once they all pass
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (PermissionChecker.check(VideoConsultationActivity.this).pass()) {
                                finish();
                            }
                        }
                    }, 2000L);
                }

                break;
            default:
        }
    }

    /**
     * Returns true only when it started the benchmark, which happens only when
     * QuickLaunchPreferenceHelper says the benchmark is not done; onResume then skips resuming the
     * camera. The trigger source is sent as the ordinal of CAMERA.
     */
    private boolean startBenchmarkIfNeeded() {
        boolean launchGpuBenchmark = !QuickLaunchPreferenceHelper.Benchmark.isDone();
        if (launchGpuBenchmark) {
            startActivityForResult(new Intent(getApplicationContext(), GpuBenchmarkActivity.class)
                    .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()),
                    GPU_BENCHMARK_REQUEST_CODE);
            return true;
        }
        return false;
    }

}
