package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import java.util.UUID;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.GPUImage;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ShareActionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.CameraRedirectPageUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.EventUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.AiBaTryLookCameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.HairCameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.sharephoto.SharePhotoDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.LookEffectPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.common.AppContext;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewUtils;
import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.utility.CameraFeatureChecker;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller of the makeup camera: it opens the device camera while the screen is resumed and
 * its surface exists, feeds the live makeup pipeline, shows the makeup panels of the category
 * strip, and takes photos (at once or after a countdown). It also answers, from the launch
 * intent, which kind of camera was asked for, and holds the camera's permission set.
 * Hosts drive it through the lifecycle hooks of BaseCameraCtrl.
 */
public class CameraCtrl extends BaseCameraCtrl {

    private static final String TAG = "CameraCtrl";

    /** Countdown lengths, in seconds, that the shot timer offers. */
    public static final Set<Integer> SUPPORTED_TIMERS = ImmutableSet.of(3, 5, 10);

    /**
     * Shared between the camera and the photo picker it opens: true while the picker may show its
     * ad slot. The camera clears it while a consultation or exclusive mode is active.
     */
    public static final AtomicBoolean sharedState = new AtomicBoolean(true);

    private static final String EXTRA_LIVE_CAMERA = "LiveCameraMode";
    private static final String EXTRA_LIVE_PREVIEW = "LIVE_PREVIEW_MODE";
    private static final String EXTRA_SHOP_CAMERA = "ShopCameraMode";
    private static final String EXTRA_HAIR_CAM = "HairCamMode";
    private static final String EXTRA_HAIR_TAB = "HairCamTab";
    private static final String EXTRA_SPONSORED = "SponsoredMode";
    private static final String EXTRA_FROM_DEEPLINK = "FROM_DEEPLINK";
    private static final String EXTRA_TEACHING_MODE = "BUNDLE_KEY_IS_TEACHING_MODE";
    private static final String EXTRA_EXCLUSIVE_MODE = "EXCLUSIVE_MODE_ID";
    private static final String EXTRA_HIDE_TOP_BAR = "HideTopBar";
    private static final String EXTRA_MEETING_INFO = "MEETING_INFO";
    private static final String EXTRA_KEEP_CURRENT_SETTING = "KEEP_CURRENT_SETTING";
    private static final String EXTRA_SKU_TYPE = "SkuType";
    private static final String EXTRA_SKU_GUID = "SkuGuid";
    private static final String EXTRA_LOOK_GUID = "Guid";
    private static final String EXTRA_CAMERA_FACING_BACK = "CAMERA_FACING_BACK";

    /**
     * Told when the user leaves the camera.
     */
    public interface Listener {
        void goBackAndFinish();
    }

    /**
     * Told about the look options shown after a long press on a look.
     */
    public interface CameraCallback {
        void onFavoriteClicked();

        void onShow();

        void onDismiss();
    }

    /**
     * Whether this device can run the camera at all.
     */
    public static class CameraConfig {
        private final boolean enabled;

        CameraConfig(Context context) {
            enabled = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * The shutter row: its look follows the camera facing and whether a face is found.
     */
    public static class MediaButtons {
        private final View container;

        MediaButtons(View container) {
            this.container = container;
        }

        /** Selfie camera and a found face both mark the row as active; the shutter needs a face only on the selfie camera. */
        public void update(boolean isForSelfieCam, boolean isFaceDetected) {
            if (container == null) {
                return;
            }
            container.setSelected(isForSelfieCam);
            container.setActivated(isFaceDetected);
            container.setEnabled(!isForSelfieCam || isFaceDetected);
        }

        public void release() {
            if (container != null) {
                container.setOnClickListener(null);
            }
        }
    }

    /**
     * The camera cannot start without these: the camera itself, storage for the saved photos and
     * the microphone for video.
     */
    public static Collection<String> getRequiredPermissions() {
        final Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        return permissions;
    }

    /**
     * Location is asked the first time, and afterwards only while location tagging is enabled.
     * The first call marks location as requested.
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
     * Called once the permission flow has run. When location was part of it and is now granted,
     * location tagging is turned on; it is never turned off here.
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

    /** Text telling why the camera permission is needed. */
    public static String getRationale() {
        return AppContext.getContext().getString(R.string.camera_permission_warning_message);
    }

    public static String cameraRationale() {
        return getRationale();
    }

    // ---- what the launch intent asks for ----

    private static boolean flag(Intent intent, String key) {
        return intent != null && intent.getBooleanExtra(key, false);
    }

    private static boolean isStartedAs(Intent intent, Class<?> activityClass) {
        final ComponentName component = intent == null ? null : intent.getComponent();
        if (component == null) {
            return false;
        }
        try {
            return activityClass.isAssignableFrom(Class.forName(component.getClassName()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isLiveCamera(Intent intent) {
        return flag(intent, EXTRA_LIVE_CAMERA);
    }

    /** Opened from the store to preview one look or collection. */
    public static boolean isLivePreview(Intent intent) {
        return flag(intent, EXTRA_LIVE_PREVIEW);
    }

    /** Opened to try a look of the beauty advisor. */
    public static boolean isTryLook(Intent intent) {
        return isStartedAs(intent, AiBaTryLookCameraActivity.class);
    }

    public static boolean isShopCamera(Intent intent) {
        return flag(intent, EXTRA_SHOP_CAMERA);
    }

    public static boolean isFromShop(Intent intent) {
        return isShopCamera(intent);
    }

    /** A shop camera opened for a hair dye product. */
    public static boolean isShopHairMode(Intent intent) {
        return isShopCamera(intent) && skuMode(intent) == BeautyMode.HAIR_DYE;
    }

    /** The hair camera: its own screen, or the makeup camera asked for hair only. */
    public static boolean isHairCam(Intent intent) {
        return flag(intent, EXTRA_HAIR_CAM) || isStartedAs(intent, HairCameraActivity.class);
    }

    public static boolean isHairCamSource(Intent intent) {
        return isHairCam(intent);
    }

    /** The hair camera shows the hair color category only. */
    public static boolean isHairColorOnly(Intent intent) {
        return isHairCam(intent);
    }

    /** The makeup camera opened on its hair tab; the hair camera opens there too. */
    public static boolean isHairTab(Intent intent) {
        return flag(intent, EXTRA_HAIR_TAB) || isHairCam(intent);
    }

    public static boolean isHairCategory(Intent intent) {
        return isHairCam(intent) || isHairTab(intent);
    }

    /** A hair dye product asked for through the link; it needs the same device support as the hair camera. */
    public static boolean isSpecialMode(Intent intent) {
        return skuMode(intent) == BeautyMode.HAIR_DYE;
    }

    private static BeautyMode skuMode(Intent intent) {
        final String type = intent == null ? null : intent.getStringExtra(EXTRA_SKU_TYPE);
        return TextUtils.isEmpty(type) ? BeautyMode.UNDEFINED : BeautyMode.valueOfDeepLinkType(type);
    }

    /** The consultant is teaching the customer. */
    public static boolean isTutorialMode(Intent intent) {
        return flag(intent, EXTRA_TEACHING_MODE);
    }

    /** Opened for one brand's exclusive mode. */
    public static boolean isRestrictedMode(Intent intent) {
        return intent != null && !TextUtils.isEmpty(intent.getStringExtra(EXTRA_EXCLUSIVE_MODE));
    }

    public static boolean isHiddenMode(Intent intent) {
        return flag(intent, EXTRA_HIDE_TOP_BAR);
    }

    /** Opened inside a video meeting: palettes use their large layout. */
    public static boolean isLargeMode(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_MEETING_INFO);
    }

    /** Store previews draw over a dark page, so their palettes use white icons. */
    public static boolean isWhiteIconMode(Intent intent) {
        return isLivePreview(intent);
    }

    /** The caller asked to keep the current camera settings. */
    public static boolean isExtraFlagSet(Intent intent) {
        return flag(intent, EXTRA_KEEP_CURRENT_SETTING);
    }

    /** The intent is the one the makeup camera was started with. */
    public static boolean isCameraIntent(Intent intent) {
        return isStartedAs(intent, CameraActivity.class);
    }

    public static boolean isLiveCapture(Intent intent) {
        return isCameraIntent(intent);
    }

    public static boolean isFromLiveCamera(Intent intent) {
        return isCameraIntent(intent);
    }

    /** A camera opened for a contest event. */
    public static boolean isEventCamera(Intent intent) {
        return EventUnit.hasContestEvent(intent);
    }

    /** The camera shows AI recommendations; the intent itself does not tell. */
    public static boolean isAiTransfer(Intent intent) {
        return ConsultationModeUnit.AiRecommendHelper.hasRecommendations();
    }

    /** A camera reopened with its current settings keeps the cam type already reported. */
    public static boolean skipsCamTypeEvent(Intent intent) {
        return isExtraFlagSet(intent);
    }

    /** No cam type is reported while exclusive mode runs the camera. */
    public static boolean isCamTypeEventDisabled() {
        return ExclusiveModeUnit.isActive();
    }

    /** The volume keys work as the shutter too. */
    public static boolean isShutterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    /** Opened from a deep link from outside the app. */
    public static boolean isFromDeepLink(Intent intent) {
        return flag(intent, EXTRA_FROM_DEEPLINK);
    }

    public static boolean isSponsoredMode(Intent intent) {
        return flag(intent, EXTRA_SPONSORED);
    }

    // ---- instance ----

    protected final FragmentActivity activity;
    protected final ActivityHost baseSupport;
    protected final BaseFragmentActivity.FragmentActivityNavigator accountHoldSupport;
    protected View rootView;
    protected final GPUImageCameraView cameraGLSurfaceView;
    protected final Listener cameraCtrlListener;
    protected final CameraConfig cameraConfig;
    protected MediaButtons mediaButtons;
    /** The menu row above the preview, hidden in the one-product cameras. */
    protected View visibilityState;
    /** The category strip, hidden in the one-product cameras. */
    protected View visibilityTarget;
    protected ShotAndCountdownTimer shotAndCountdownTimer;

    private final CameraExecutors camera;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean screenOn = new AtomicBoolean(true);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private final BusySession.SessionHolder busySession = new BusySession.SessionHolder();
    private Camera deviceCamera;
    private int cameraId;
    protected boolean facingBack;
    private boolean recording;
    private boolean oldSnapshotEnabled;
    private boolean dataEditEnabled;
    private CameraZoomView zoomView;
    private View shotButton;
    private View switchButton;
    private View resetEffectIcon;
    private TextView countdownText;
    private TextView titleText;
    private LiveCategoryCtrl categoryCtrl;
    private LiveCategoryCtrl.LiveCategory liveCategory = LiveCategoryCtrl.LiveCategory.NONE;
    private BaseMakeupPanel currentPanel;
    private String lookGuid;
    private AlertDialog lookOptionsDialog;

    public CameraCtrl(FragmentActivity activity, ActivityHost baseSupport,
                      BaseFragmentActivity.FragmentActivityNavigator accountHoldSupport, View rootView,
                      GPUImageCameraView cameraGLSurfaceView, Listener cameraCtrlListener) {
        this.activity = activity;
        this.baseSupport = baseSupport;
        this.accountHoldSupport = accountHoldSupport;
        this.rootView = rootView;
        this.cameraGLSurfaceView = cameraGLSurfaceView;
        this.cameraCtrlListener = cameraCtrlListener;
        this.cameraConfig = new CameraConfig(activity);
        this.camera = new CameraExecutors(cameraGLSurfaceView, null, GPUImage.ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER);
        this.facingBack = flag(activity.getIntent(), EXTRA_CAMERA_FACING_BACK);
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V findView(int id) {
        return (V) rootView.findViewById(id);
    }

    /**
     * Looks up the views and wires the buttons. Subclasses call this first and then hide what
     * their mode does not show.
     */
    protected void initViews() {
        zoomView = findView(R.id.cameraZoomView);
        shotButton = findView(R.id.camera_button);
        switchButton = findView(R.id.cameraFacingButton);
        resetEffectIcon = findView(R.id.cameraResetEffectIcon);
        countdownText = findView(R.id.countdownTextView);
        titleText = findView(R.id.cameraTopBarContainer) instanceof TextView ? (TextView) findView(R.id.cameraTopBarContainer) : null;
        visibilityState = findView(R.id.liveCamMenuContainer);
        visibilityTarget = findView(R.id.liveCameraCategoryContainer);
        mediaButtons = new MediaButtons(findView(R.id.cameraMediaButtons));
        cameraGLSurfaceView.getGPUImage().setScaleType(GPUImage.ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER);

        final View back = findView(R.id.cameraBackButton);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
        if (shotButton != null) {
            shotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShotClicked();
                }
            });
        }
        if (switchButton != null) {
            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchCamera();
                }
            });
        }
        if (resetEffectIcon != null) {
            resetEffectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectLook(null);
                }
            });
        }
        if (visibilityTarget != null) {
            categoryCtrl = new LiveCategoryCtrl(visibilityTarget, this, activity);
            categoryCtrl.setCategoryListener(new LiveCategoryCtrl.CategoryListener() {
                @Override
                public void onTabCategorySelected(LiveCategoryCtrl.TabCategory category) {
                    showTab(category);
                }

                @Override
                public void onLiveCategorySelected(LiveCategoryCtrl.LiveCategory category) {
                    showPanel(category, null);
                }
            });
        }
    }

    /** Creates the countdown used by the shutter; subclasses may give their own. */
    protected void createShotTimer() {
        shotAndCountdownTimer = new ShotAndCountdownTimer();
    }

    /** Gives the preview view room for the chosen preview size. */
    protected void adjustPreviewView(View view, Rect bestPreviewResolution) {
        if (view != null) {
            view.setPadding(bestPreviewResolution.left, bestPreviewResolution.top,
                    bestPreviewResolution.right, bestPreviewResolution.bottom);
        }
    }

    /** Told once the permission check before start has run; starts the camera when it passed. */
    protected void onPermissionChecked(boolean hasPermission) {
        if (hasPermission) {
            startCamera(true, true);
        }
    }

    protected boolean isCameraEnabled() {
        return cameraConfig.isEnabled();
    }

    /** Preview sizes up to full HD at 30 fps and more run live makeup smoothly. */
    protected boolean isPreviewSupported(Range<Float> previewFpsRange, int previewWidth, int previewHeight) {
        return previewFpsRange.contains(30f) && (long) previewWidth * previewHeight <= 1920L * 1080L;
    }

    /**
     * Opens the camera on the camera executor once the screen is resumed and the surface is there.
     * With resetEffects the live makeup starts from no effect; without permission nothing opens.
     */
    protected void startCamera(final boolean resetEffects, final boolean hasPermission) {
        if (!hasPermission || !isCameraEnabled()) {
            return;
        }
        if (resetEffects) {
            camera.getLiveMakeupCtrl().resetEffects();
        }
        CameraExecutors.CAMERA_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                openCamera();
            }
        });
    }

    private synchronized void openCamera() {
        if (deviceCamera != null || !(surfaceReady.get() && resumed.get() && screenOn.get())) {
            return;
        }
        try {
            cameraId = CameraFeatureChecker.findCameraId(facingBack ? Camera.CameraInfo.CAMERA_FACING_BACK
                    : Camera.CameraInfo.CAMERA_FACING_FRONT);
            deviceCamera = Camera.open(cameraId);
            final Camera.Parameters parameters = deviceCamera.getParameters();
            final Camera.Size size = choosePreviewSize(parameters);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            if (CameraFeatureChecker.supportsContinuousPictureFocus(parameters)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            deviceCamera.setParameters(parameters);
            final Camera.Size frameSize = deviceCamera.getParameters().getPreviewSize();
            // Each NV21 preview frame goes to live makeup, which keeps the last one for the shot.
            deviceCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera previewCamera) {
                    if (data == null || frameSize == null) {
                        return;
                    }
                    final LiveMakeupCtrl.CameraFrame frame = new LiveMakeupCtrl.CameraFrame();
                    frame.data = data;
                    frame.width = frameSize.width;
                    frame.height = frameSize.height;
                    frame.timestamp = System.nanoTime() / 1000L;
                    camera.getLiveMakeupCtrl().processFrame(frame);
                }
            });
            deviceCamera.setDisplayOrientation(CameraFeatureChecker.getDisplayOrientation(
                    activity.getWindowManager().getDefaultDisplay().getRotation(), cameraId));
            camera.getLiveMakeupCtrl().setCamera(deviceCamera, cameraId);
            final Camera opened = deviceCamera;
            final Camera.Size previewSize = size;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (zoomView != null) {
                        zoomView.setCamera(opened);
                    }
                    if (previewSize != null) {
                        adjustPreviewView(cameraGLSurfaceView, computeFitRect(
                                cameraGLSurfaceView.getWidth(), cameraGLSurfaceView.getHeight(),
                                previewSize.height, previewSize.width));
                    }
                    mediaButtons.update(!facingBack, false);
                }
            });
            deviceCamera.startPreview();
            camera.getLiveMakeupCtrl().startProcessing();
        } catch (Exception e) {
            Log.e(TAG, "openCamera", e);
            releaseCamera();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showCameraError(activity.getString(R.string.camera_permission_warning_message));
                }
            });
        }
    }

    private Camera.Size choosePreviewSize(Camera.Parameters parameters) {
        Range<Float> fpsRange = Range.closed(30f, 30f);
        final List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        if (fpsRanges != null && !fpsRanges.isEmpty()) {
            final int[] last = fpsRanges.get(fpsRanges.size() - 1);
            fpsRange = Range.closed(last[0] / 1000f, last[1] / 1000f);
        }
        Camera.Size best = null;
        final List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (isPreviewSupported(fpsRange, size.width, size.height)
                        && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
        }
        return best;
    }

    private synchronized void releaseCamera() {
        if (deviceCamera == null) {
            return;
        }
        try {
            deviceCamera.setPreviewCallback(null);
            deviceCamera.stopPreview();
        } catch (Exception e) {
            Log.e(TAG, "releaseCamera", e);
        }
        camera.getLiveMakeupCtrl().onCameraReleased();
        try {
            deviceCamera.release();
        } catch (Exception e) {
            Log.e(TAG, "releaseCamera", e);
        }
        deviceCamera = null;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (zoomView != null) {
                    zoomView.setCamera(null);
                }
            }
        });
    }

    private void stopCamera() {
        CameraExecutors.CAMERA_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                releaseCamera();
            }
        });
    }

    protected void switchCamera() {
        facingBack = !facingBack;
        stopCamera();
        startCamera(false, isFlashOn());
    }

    /** Releases what the views hold; subclasses release theirs after this. */
    protected void release() {
        if (shotAndCountdownTimer != null) {
            shotAndCountdownTimer.cancel();
        }
        if (lookOptionsDialog != null) {
            lookOptionsDialog.dismiss();
            lookOptionsDialog = null;
        }
        busySession.close();
    }

    private void goBack() {
        if (cameraCtrlListener != null) {
            cameraCtrlListener.goBackAndFinish();
        }
    }

    // ---- lifecycle, as the hosts call it ----

    /** Create. */
    @Override
    public void onCameraStarted() {
        Log.d(TAG, "Create");
        CameraCapabilities.updateLowEnd();
        CameraFeatureChecker.init(activity);
        initViews();
        createShotTimer();
        cameraGLSurfaceView.setKeepScreenOn(true);
        sharedState.set(!ExclusiveModeUnit.isActive() && !QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled());
        enterIntentPanel();
    }

    /** Start. */
    @Override
    public void onPauseCamera() {
        Log.d(TAG, "Start");
    }

    /** Resume: the camera opens once the surface is there too. */
    @Override
    public void onResumeCamera() {
        Log.d(TAG, "Resume");
        resumed.set(true);
        screenOn.set(true);
        camera.getLiveMakeupCtrl().resume();
        final Runnable resumeAction = new Runnable() {
            @Override
            public void run() {
                onPermissionChecked(isFlashOn());
            }
        };
        if (accountHoldSupport != null) {
            accountHoldSupport.setOnResumeAction(resumeAction);
        } else {
            resumeAction.run();
        }
    }

    /** Pause: the camera is released and no new open is allowed until resume. */
    @Override
    public void onPreviewStarted() {
        Log.d(TAG, "Pause");
        if (accountHoldSupport != null) {
            accountHoldSupport.pause();
        }
        if (shotAndCountdownTimer != null) {
            shotAndCountdownTimer.cancel();
        }
        resumed.set(false);
        stopCamera();
        camera.getLiveMakeupCtrl().pause();
    }

    /** Stop. */
    @Override
    public void onDestroyCamera() {
        Log.d(TAG, "Stop");
    }

    /** Destroy. */
    @Override
    public void onCameraError() {
        Log.d(TAG, "Destroy");
        release();
        camera.getLiveMakeupCtrl().release();
    }

    /** A new intent: the panel it asks for is shown. */
    @Override
    public void onStopCamera() {
        enterIntentPanel();
    }

    /** The panel the activity's intent asks for, with the look it names (its "Guid") selected. */
    private void enterIntentPanel() {
        final Intent intent = activity.getIntent();
        enterPanel(skuMode(intent), intent.getStringExtra(EXTRA_SKU_GUID), null);
        if (intent.hasExtra(EXTRA_LOOK_GUID)) {
            selectLook(intent.getStringExtra(EXTRA_LOOK_GUID));
        }
    }

    /** The required permissions are all granted. */
    @Override
    public boolean isFlashOn() {
        return PermissionFlow.hasPermissions(activity, getRequiredPermissions());
    }

    /** Refreshes the device's capability level before the camera resumes. */
    @Override
    public void onCaptureStarted() {
        if (isFlashOn()) {
            CameraCapabilities.updateLowEnd();
        }
    }

    /** The host is being torn down: the camera is released at once. */
    @Override
    public void onCaptureFinished() {
        releaseCamera();
    }

    /** Back may leave: not while a countdown or a dialog is up. */
    @Override
    public boolean isCapturing() {
        if (shotAndCountdownTimer != null && shotAndCountdownTimer.isCounting()) {
            shotAndCountdownTimer.cancel();
            return false;
        }
        goBack();
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_CAMERA || isShutterKey(keyCode);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CAMERA || isShutterKey(keyCode)) {
            onShotClicked();
            return true;
        }
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady.set(true);
        startCamera(false, isFlashOn());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady.set(false);
        stopCamera();
    }

    // ---- shot ----

    private void onShotClicked() {
        if (!isReady()) {
            return;
        }
        takePhoto();
    }

    private void takePhoto() {
        setShutterEnabled(false);
        camera.getLiveMakeupCtrl().capture(new LiveMakeupCtrl.CaptureCallback() {
            @Override
            public void onCaptured(final LiveMakeupCtrl.CaptureResult result) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setShutterEnabled(true);
                        onPhotoTaken(result);
                    }
                });
            }
        });
    }

    /**
     * The shot opens the after-capture preview (save, share, edit, collage, retake); without a
     * frame there is nothing to show and the failure is told.
     */
    private void onPhotoTaken(LiveMakeupCtrl.CaptureResult result) {
        final Bitmap photo = result == null ? null : result.afterImage;
        if (photo == null) {
            showMessage(activity.getString(R.string.camera_save_picture_faild));
            return;
        }
        new SharePhotoDialog.Builder(activity, photo, result.originalImage != null ? result.originalImage : photo)
                .setShareSource(ShareActionProvider.ShareLookInfo.ShareSource.MAKEUP_CAM)
                .setMakeupEnabled(true)
                .setFrame(true, new Runnable() {
                    @Override
                    public void run() {
                        // The captured frame is stored as the camera image first; the collage keeps
                        // it as its before image.
                        final ImageHolder before = new ImageHolder();
                        before.setImage(result.originalImage != null ? result.originalImage : photo);
                        StatusManager.getInstance().setImageId(-7L, (UUID) null);
                        ViewEngine.getInstance().putImageHolder(-7L, before);
                        CameraRedirectPageUnit.startCollage(activity, new android.content.DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(android.content.DialogInterface dialog) {
                            }
                        });
                    }
                })
                .build()
                .show();
    }

    /**
     * Counts down on the countdown text, one second a step, and then takes the photo.
     */
    protected class ShotAndCountdownTimer {
        private int remaining;
        private SettableFuture<Void> result;
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (remaining > 0) {
                    if (countdownText != null) {
                        countdownText.setVisibility(View.VISIBLE);
                        countdownText.setText(String.valueOf(remaining));
                    }
                    --remaining;
                    uiHandler.postDelayed(this, 1000L);
                } else {
                    hideCountdown();
                    final SettableFuture<Void> done = result;
                    result = null;
                    takePhoto();
                    if (done != null) {
                        done.set(null);
                    }
                }
            }
        };

        public ListenableFuture<Void> start(int seconds) {
            cancel();
            remaining = seconds;
            result = SettableFuture.create();
            final ListenableFuture<Void> future = result;
            tick.run();
            return future;
        }

        public boolean isCounting() {
            return result != null;
        }

        public void cancel() {
            uiHandler.removeCallbacks(tick);
            hideCountdown();
            if (result != null) {
                result.cancel(false);
                result = null;
            }
        }

        private void hideCountdown() {
            if (countdownText != null) {
                countdownText.setText(null);
                countdownText.setVisibility(View.GONE);
            }
        }
    }

    // ---- panels and looks ----

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        return categoryCtrl == null ? new ArrayList<LiveCategoryCtrl.LiveCategory>() : categoryCtrl.getLiveCategories();
    }

    @Override
    public void selectCategory(LiveCategoryCtrl.LiveCategory category) {
        showCategory(category, null);
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getLiveCategory() {
        return liveCategory;
    }

    private void showCategory(LiveCategoryCtrl.LiveCategory category, Bundle extras) {
        if (categoryCtrl == null || category == null || category == LiveCategoryCtrl.LiveCategory.NONE) {
            return;
        }
        categoryCtrl.markCategorySelected(category);
        showPanel(category, extras);
    }

    /**
     * A tab opens its panel: MAKEUP the grid of makeup categories (the NONE panel), every other
     * tab the one panel of its category. The tab is already marked by the strip.
     */
    private void showTab(LiveCategoryCtrl.TabCategory tab) {
        switch (tab) {
            case EFFECTS:
                showPanel(LiveCategoryCtrl.LiveCategory.EFFECTS, null);
                break;
            case HAIR:
                showPanel(LiveCategoryCtrl.LiveCategory.HAIR, null);
                break;
            case FAVORITE_LOOKS:
                showPanel(LiveCategoryCtrl.LiveCategory.FAVORITE_LOOKS, null);
                break;
            case LOOKS:
                showPanel(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                break;
            case PREMIUM:
                showPanel(LiveCategoryCtrl.LiveCategory.PREMIUM_LOOKS, null);
                break;
            case MAKEUP:
                showPanel(LiveCategoryCtrl.LiveCategory.NONE, null);
                break;
            default:
                break;
        }
    }

    /** Puts the category's panel into the panel container; the tab strip asks for tab panels. */
    private void showPanel(LiveCategoryCtrl.LiveCategory category, Bundle extras) {
        if (categoryCtrl == null) {
            return;
        }
        liveCategory = category;
        final BaseMakeupPanel panel = categoryCtrl.getPanel(category, !categoryCtrl.getTabCategories().isEmpty());
        if (panel == null) {
            return;
        }
        panel.setCameraCtrl(this);
        panel.setPendingArguments(extras);
        currentPanel = panel;
        if (findView(R.id.cameraPanelContainer) != null && panel instanceof Fragment) {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.cameraPanelContainer, (Fragment) panel)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Opens the panel of a beauty mode, trying the given sku there; extras go to the panel.
     */
    public void enterPanel(BeautyMode beautyMode, String skuGuid, Bundle extras) {
        final Intent intent = activity.getIntent();
        showCategory(LiveCategoryCtrl.LiveCategory.fromIntent(beautyMode, intent,
                intent.getStringExtra("subType") == null ? "" : intent.getStringExtra("subType"),
                skuGuid == null ? "" : skuGuid), extras);
    }

    /** Applies a look by guid; null clears the applied look. */
    public void selectLook(String guid) {
        lookGuid = guid;
        if (resetEffectIcon != null) {
            resetEffectIcon.setVisibility(guid == null ? View.INVISIBLE : View.VISIBLE);
        }
        if (guid == null) {
            camera.getLiveMakeupCtrl().resetEffects();
        } else if (categoryCtrl != null) {
            final BaseMakeupPanel looks = categoryCtrl.getPanel(LiveCategoryCtrl.LiveCategory.LOOKS, !categoryCtrl.getTabCategories().isEmpty());
            if (looks instanceof LookEffectPanel) {
                ((LookEffectPanel) looks).selectLook(guid);
            }
        }
    }

    public String getLookGuid() {
        return lookGuid;
    }

    /**
     * The options of a long-pressed look: add it to, or remove it from, the favorites.
     * afterDismiss runs when the options close.
     */
    public void showLookOptions(boolean favorite, int fromSrc, final CameraCallback callback, final Runnable afterDismiss) {
        if (lookOptionsDialog != null && lookOptionsDialog.isShowing()) {
            return;
        }
        final CharSequence label = (favorite ? "− " : "+ ") + activity.getString(R.string.eye_shadow_category_favorite);
        lookOptionsDialog = new AlertDialog.Builder(activity)
                .setItems(new CharSequence[]{label}, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        callback.onFavoriteClicked();
                    }
                })
                .create();
        lookOptionsDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                lookOptionsDialog = null;
                callback.onDismiss();
                if (afterDismiss != null) {
                    afterDismiss.run();
                }
            }
        });
        lookOptionsDialog.show();
        callback.onShow();
    }

    /** The views hidden while a sku panel is open. */
    public ViewUtils getMediaViews() {
        return ViewUtils.of(rootView, R.id.cameraMediaButtons, R.id.cameraFacingButton);
    }

    /** The reset-effect icon. */
    public View getResetEffectIcon() {
        return resetEffectIcon;
    }

    /** Before/after snapshots of the old kind are offered for the open panel. */
    public boolean supportsOldSnapshot() {
        return currentPanel != null && currentPanel.getBeautyMode() != BeautyMode.UNDEFINED;
    }

    public void setOldSnapshotEnabled(boolean enabled) {
        oldSnapshotEnabled = enabled;
    }

    public void setDataEditEnabled(boolean enabled) {
        dataEditEnabled = enabled;
    }

    // ---- LiveCameraView ----

    @Override
    public void showLoading() {
        if (!busySession.hasSession()) {
            busySession.setSession(baseSupport.createDefaultSession());
        }
    }

    @Override
    public void hideLoading() {
        busySession.close();
    }

    /** Shows a saved photo in the gallery app. */
    @Override
    public void showImageUri(Uri uri) {
        final Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (view.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(view);
        }
    }

    @Override
    public void applySku(SkuUnit2 unit2, int flag) {
        if (resetEffectIcon != null) {
            resetEffectIcon.setVisibility(flag == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    @Override
    public void setTorch(final boolean on) {
        CameraExecutors.CAMERA_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                applyTorch(on);
            }
        });
    }

    private synchronized void applyTorch(boolean on) {
        if (deviceCamera == null) {
            return;
        }
        try {
            final Camera.Parameters parameters = deviceCamera.getParameters();
            final List<String> modes = parameters.getSupportedFlashModes();
            final String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (modes != null && modes.contains(mode)) {
                parameters.setFlashMode(mode);
                deviceCamera.setParameters(parameters);
            }
        } catch (Exception e) {
            Log.e(TAG, "setTorch", e);
        }
    }

    @Override
    public void showMessage(String message) {
        ToastUtils.show((CharSequence) message);
    }

    @Override
    public void openUri(Uri redirectUri) {
        final Intent view = new Intent(Intent.ACTION_VIEW, redirectUri);
        if (view.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(view);
        }
    }

    @Override
    public void setProgress(int progress) {
        if (progress >= 100) {
            hideLoading();
        } else {
            showLoading();
        }
    }

    @Override
    public void setSwitchEnabled(boolean enabled) {
        if (switchButton != null) {
            switchButton.setEnabled(enabled);
        }
    }

    @Override
    public void setSwitchVisibility(int visibility) {
        if (switchButton != null) {
            switchButton.setVisibility(visibility);
        }
    }

    @Override
    public void setShutterEnabled(boolean enabled) {
        if (shotButton != null) {
            shotButton.setEnabled(enabled);
        }
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return LiveCategoryCtrl.TabCategory.MAKEUP;
    }

    /** The camera is open and no countdown runs. */
    @Override
    public boolean isReady() {
        return deviceCamera != null && (shotAndCountdownTimer == null || !shotAndCountdownTimer.isCounting());
    }

    @Override
    public boolean isBackEnabled() {
        return shotAndCountdownTimer == null || !shotAndCountdownTimer.isCounting();
    }

    @Override
    public boolean isSponsored() {
        return isSponsoredMode(activity.getIntent());
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public CameraExecutors getCamera() {
        return camera;
    }

    /** This camera shows no shopping cart. */
    @Override
    public ShoppingCartWidget getShoppingCart() {
        return null;
    }
}
