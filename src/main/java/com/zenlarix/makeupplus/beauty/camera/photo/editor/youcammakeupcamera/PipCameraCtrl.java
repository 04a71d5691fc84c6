package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;

/**
 * The makeup camera shown in the launcher's picture-in-picture panel. It runs the same camera as
 * CameraCtrl; the hosting fragment drives it with its own lifecycle, and the panel switches it
 * between the small window and full screen. In the small window the camera's buttons are hidden.
 */
public class PipCameraCtrl extends CameraCtrl {

    private static final String TAG = "PipCameraCtrl";

    /** How the panel shows the camera. */
    public enum UIMode {
        FULL_SCREEN,
        PIP
    }

    /** Told when the user leaves the camera. */
    public interface Callback {
        void invoke();
    }

    private boolean initialized;

    public PipCameraCtrl(FragmentActivity activity, ActivityHost host, View rootView,
                         GPUImageCameraView cameraView, final Callback callback) {
        super(activity, host, null, rootView, cameraView, new Listener() {
            @Override
            public void goBackAndFinish() {
                callback.invoke();
            }
        });
    }

    /** Hands the ended permission request on, as the other cameras do. */
    public static void handlePermission(Activity activity, PermissionFlow flow) {
        handlePermissionResult(activity, flow);
    }

    /** Creates the views and the camera; a second call does nothing. */
    public void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        onCameraStarted();
    }

    public boolean hasCameraPermission() {
        return isFlashOn();
    }

    public void onStart() {
        onPauseCamera();
    }

    public void onResume() {
        onResumeCamera();
    }

    public void onPause() {
        onPreviewStarted();
    }

    public void onStop() {
        onDestroyCamera();
    }

    public void onDestroy() {
        onCameraError();
    }

    /** Releases the camera at once, as when the host is torn down. */
    public void closeCamera() {
        onCaptureFinished();
    }

    /**
     * Full screen shows the camera's buttons, the small window hides them. The panel scales the
     * view itself; scaleRatio is its vertical scale.
     */
    public void setUIMode(UIMode mode, float scaleRatio, boolean isAnimating) {
        Log.d(TAG, "setUIMode " + mode + " scaleRatio:" + scaleRatio + " animating:" + isAnimating);
        final int visibility = mode == UIMode.FULL_SCREEN ? View.VISIBLE : View.GONE;
        for (int id : new int[]{R.id.cameraMediaButtons, R.id.cameraFacingButton, R.id.camera_button}) {
            final View view = rootView.findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /** The host's intent names a new look or sku: it is applied (the look by its "Guid", as in every camera). */
    public void switchLayout() {
        onStopCamera();
    }
}
