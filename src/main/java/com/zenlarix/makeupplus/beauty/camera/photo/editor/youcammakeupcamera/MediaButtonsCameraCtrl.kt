/*
 * CameraCtrl variant for a full-bleed preview. It stretches the camera YUV buffer over the view,
 * clears preview padding, hides the media buttons and reset icon, and accepts every preview mode.
 * Once permission is checked, the camera starts with its first flag false. Callers drive the media
 * buttons, the camera facing, the torch and the effect-name message through the public helpers.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import android.graphics.Rect
import android.support.v4.app.FragmentActivity
import android.view.View
import com.cyberlink.clgpuimage.GPUImage
import com.google.common.collect.Range
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.pf.common.utility.ViewUtils
import com.pf.makeupcam.camera.GPUImageCameraView

class MediaButtonsCameraCtrl(activity: FragmentActivity, baseSupport: ActivityHost, accountHoldSupport: BaseFragmentActivity.FragmentActivityNavigator, rootView: View, cameraGLSurfaceView: GPUImageCameraView, cameraCtrlListener: CameraCtrl.Listener) : CameraCtrl(activity, baseSupport, accountHoldSupport, rootView, cameraGLSurfaceView, cameraCtrlListener) {

    public override fun initViews() {
        super.initViews()

        // Stretches the camera YUV buffer to fill the view on both axes.
        cameraGLSurfaceView.gpuImage.setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER)

        // Both the media-buttons bar and the reset-effect icon are hidden through the shared
        // visibility state and target.
        ViewUtils.select(rootView, visibilityState, visibilityTarget, R.id.cameraMediaButtons, R.id.cameraResetEffectIcon).hide()
    }

    override fun release() {
        // The base controller is released first, then the media buttons.
        super.release()
        mediaButtons.release()
    }

    override fun adjustPreviewView(view: View?, bestPreviewResolution: Rect) {
        // Padding is cleared whatever the best preview resolution is, so the preview fills its
        // view.
        view?.setPadding(0, 0, 0, 0)
    }

    override fun onPermissionChecked(hasPermission: Boolean) {
        // Starts the camera with its first flag false and passes on the permission result
        // unchanged.
        super.startCamera(false, hasPermission)
    }

    fun updateMediaButtons(isForSelfieCam: Boolean, isFaceDetected: Boolean) {
        mediaButtons.update(isForSelfieCam, isFaceDetected)
    }

    /**
     * Switches to the front (true) or back camera when the other one runs, and sets the torch.
     */
    fun setCameraOptions(isFrontCam: Boolean, openFlash: Boolean) {
        // Equal values mean the wrong camera runs: for example, asking for the front camera (true)
        // while the back one runs (facingBack true) triggers a switch.
        if (isFrontCam == facingBack) {
            switchCamera()
        }
        // The torch is set on every call, after any switch.
        setTorch(openFlash)
    }

    /**
     * Shows the name of the applied effect as a short message on the UI thread; a null or empty
     * name shows nothing.
     */
    fun showEffectName(name: String?) {
        if (!name.isNullOrEmpty()) {
            activity.runOnUiThread { showMessage(name) }
        }
    }

    /**
     * Every fps range and preview size is accepted.
     */
    override fun isPreviewSupported(mPreviewFpsRangeOption: Range<Float>, previewWidth: Int, previewHeight: Int): Boolean = true

}
