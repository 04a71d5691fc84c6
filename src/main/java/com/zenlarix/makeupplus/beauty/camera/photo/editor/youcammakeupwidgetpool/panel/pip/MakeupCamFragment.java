/*
 * Hosts the camera preview inside the draggable panel and forwards fragment lifecycle events to a
 * PipCameraCtrl. onActivityCreated prepares shared state (SKU loading, status and analytics
 * resets), builds the controller from the host's ConfigProvider config, starts a permission flow
 * when the camera is not yet allowed, and registers a hook that closes the camera.
 * CameraPanelUIControl calls the public methods to resume the preview, change UI mode and switch
 * layout. Those methods need the controller, so they belong between onActivityCreated and
 * onDestroy.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.pip;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyberlink.beautycircle.BeautyCircleSdk;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.EventHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSaveEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.BenchmarkEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuRequester;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PermissionHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.MakeupImageUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ConfigProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ExceptionHandlerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.PipCameraCtrl;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.app.ActivityProvider;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.common.utility.Log;
import com.pf.common.utility.SessionIdProvider;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.GPUImageCameraView;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.Collections;
import java.util.UUID;

/**
 * Fragment hosting the PIP camera preview.
 */
public class MakeupCamFragment extends Fragment
{
    /**
     * Wraps the camera-closing runnable; replaced through replacePendingTask and released on
     * removal or destroy.
     */
    private ExceptionHandlerActivity.UncaughtExceptionHook pendingTask;
    /**
     * Set only when the host context implements ConfigProvider. onActivityCreated dereferences it,
     * so any other host fails there.
     */
    private ConfigProvider hostCallback;
    private PipCameraCtrl cameraCtrl;
    private GPUImageCameraView cameraView;
    private View rootView;
    private boolean showTutorial;
    /**
     * Starts out disposed, so onDestroy can dispose it even if onActivityCreated never ran.
     */
    private Disposable subscription = Disposables.disposed();
    /**
     * Releases any held hook first, so at most one wrapped runnable is registered at a time.
     */
    private void replacePendingTask(Runnable runnable)
    {
        cancelPendingTask();
        pendingTask = new ExceptionHandlerActivity.UncaughtExceptionHook(runnable);
    }

    private void cancelPendingTask()
    {
        if (pendingTask != null)
            pendingTask.release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them, or without that key, showTutorial stays false.
        if (getArguments() != null) {
            showTutorial = getArguments().getBoolean("MakeupCamFragment_ARG_SHOW_FIRST_TIME_TUTORIAL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MakeupCamFragment", this.getClass().getName() + " Lifecycle: onCreateView");
        rootView = inflater.inflate(R.layout.fragment_makeupcam, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BeautyCircleSdk.ensureInitialized();

        // Fetches all makeup items with empty consumers for both result and error. The Disposable
        // is kept only so onDestroy can cancel the fetch.
        subscription = MakeupImageUtils.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All)
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());


        SkuRequester.loadProductPreviews();
        super.onCreate(null);
        Log.d("MakeupCamFragment", this.getClass().getName() + " Lifecycle: onActivityCreated");

        SkuManager2.getInstance().startInitLocalSkus(Collections.singleton(SessionIdProvider.getSessionId()));
        // Releases the image whose id is the one set last below, after the status manager is
        // reset.
        ViewEngine.getInstance().releaseImage(-7L);
        StatusManager.getInstance().reset();
        StatusManager.getInstance().setImageId(-1L, (UUID) null);
        StatusManager.getInstance().setPageName("launcher");
        StatusManager.getInstance().setImageId(-7L, (UUID) null);

        // The view is attached to cameraCtrl as a SurfaceHolder callback after initialize, and
        // onDestroy removes that callback before destroying the controller.
        cameraView = (GPUImageCameraView) rootView.findViewById(R.id.cameraGLSurfaceView);
        cameraCtrl = new PipCameraCtrl(getActivity(), hostCallback.getConfig(), getView(), cameraView, cameraCallback);
        cameraCtrl.initialize();
        cameraView.getHolder().addCallback(cameraCtrl);
        EventHelper.resetToOriginal(false);
        YMKLiveCamEvent.setLiveCamStarted(false);
        YMKApplyBaseEvent.reset();
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKSaveEvent.setPending(false);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);
        // [Quick Launch] apply value
        applyQuickLaunch();

        // Runs only when permission is missing. The flow's onFinished passes the result to
        // PipCameraCtrl only if the checker now passes.
        if (!cameraCtrl.hasCameraPermission())
        {
            final PermissionFlow flow = buildCameraPermission().build();
            flow.start().a(new PermissionFlow.PermissionCallback(flow)
            {
                @Override
                public void onFinished()
                {
                    if (PermissionChecker.from(MakeupCamFragment.this.getActivity()).pass()) {
                        PipCameraCtrl.handlePermission(MakeupCamFragment.this.getActivity(), flow);
                    }
                }
            }, RxErrorHandlers.DEFAULT);
        }

        // The runnable checks for null because onDestroy clears cameraCtrl.
        replacePendingTask(new Runnable()
        {
            @Override
            public void run()
            {
                if (cameraCtrl != null)
                    cameraCtrl.closeCamera();
            }
        });
    }

    /**
     * Sends the pending quick-launch benchmark once, then clears it so a later launch does not
     * send it again.
     */
    private static void applyQuickLaunch()
    {
        if (QuickLaunchPreferenceHelper.Pending.isEnabled() && QuickLaunchPreferenceHelper.Pending.hasValue())
        {
            BenchmarkEvent
                    .getInitialId()
                    .setFeatureName(QuickLaunchPreferenceHelper.Pending.getFeatureName())
                    .setFeatureType(QuickLaunchPreferenceHelper.Pending.getFeatureType())
                    .send();
            QuickLaunchPreferenceHelper.Pending.clear();
        }
    }

    /**
     * Builds a settings dialog that uses the camera-failure string, with required and optional
     * permissions taken from CameraCtrl.
     */
    private PermissionFlow.PermissionBuilder buildCameraPermission()
    {
        return PermissionHelper.createSettingsDialog(getActivity(), R.string.permission_camera_fail)
                               .requiredPermissions(CameraCtrl.getRequiredPermissions()).optionalPermissions(CameraCtrl.getOptionalPermissions());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MakeupCamFragment", this.getClass().getName() + " Lifecycle: onStart");
        cameraCtrl.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("MakeupCamFragment", this.getClass().getName() + " Lifecycle: onResume");
        Globals.getInstance().setPausedPage((String) null);
        updateAvatar();
        StatusManager.getInstance().setPageName("launcher");
    }

    /**
     * Resumes the controller only when it exists and holds camera permission.
     * CameraPanelUIControl.resumeCamera calls this, not onResume.
     */
    public void resumeCameraPreview() {
        if (!(cameraCtrl == null || !cameraCtrl.hasCameraPermission())) {
            cameraCtrl.onResume();
        }
    }

    @Override
    public void onPause() {
        // CameraPanelUIControl.pauseCamera also calls this directly, outside the framework
        // lifecycle. The pending hook is cancelled only when the fragment is being removed.
        Log.d("MakeupCamFragment", this.getClass().getName() + " Lifecycle: onPause");
        cameraCtrl.onPause();
        Globals.getInstance().setPausedPage("launcher");

        if (isRemoving()) {
            cancelPendingTask();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d("MakeupCamFragment", this.getClass().getName() + " Lifecycle: onStop");
        cameraCtrl.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d("MakeupCamFragment", this.getClass().getName() + " Lifecycle: onDestroy");
        // Removing the surface callback before destroying the controller stops surface events
        // reaching it. Nulling cameraCtrl makes resumeCameraPreview and the close hook skip it.
        if (cameraView != null) {
            cameraView.getHolder().removeCallback(cameraCtrl);
        }
        if (cameraCtrl != null) {
            cameraCtrl.onDestroy();
            cameraCtrl = null;
        }
        cancelPendingTask();
        subscription.dispose();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ConfigProvider) {
            hostCallback = (ConfigProvider) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        hostCallback = null;
    }

    /**
     * true selects FULL_SCREEN and false selects PIP; scaleRatio and isAnimating pass through
     * unchanged.
     */
    public void setPipMode(boolean enterFullScreenMode, float scaleRatio, boolean isAnimating) {
        cameraCtrl.setUIMode(enterFullScreenMode ? PipCameraCtrl.UIMode.FULL_SCREEN : PipCameraCtrl.UIMode.PIP, scaleRatio, isAnimating);
    }

    public void switchCameraLayout() {
        cameraCtrl.switchLayout();
    }

    /**
     * Shows the signed-in user's avatar, or hides the icon when there is no user or no avatar URL;
     * rootView must already exist.
     */
    public void updateAvatar() {
        UserInfo userInfo = AccountManager.getUserInfo();
        Uri avatarUri = null;
        if (userInfo != null) {
            avatarUri = userInfo.avatarUrl;
        }

        ImageView imageView = (ImageView) rootView.findViewById(R.id.me_avatar_icon);
        if (imageView != null) {
            if (avatarUri == null) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageURI(avatarUri);
            }
        }
    }

    /**
     * No-op callback, so the controller's invoke events are ignored here.
     */
    private final PipCameraCtrl.Callback cameraCallback = new PipCameraCtrl.Callback()
    {
        @Override
        public void invoke()
        {
        }
    };
}
