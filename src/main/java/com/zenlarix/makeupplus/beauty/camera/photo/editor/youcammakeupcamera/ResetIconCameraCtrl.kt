/*
 * CameraCtrl variant that hides only the reset-effect icon. It stretches the camera YUV buffer
 * over the view and clears preview padding. It starts the camera after the permission check and
 * accepts every preview mode. It reads its enabled state from cameraConfig and installs a
 * ShotAndCountdownTimer built with no arguments.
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

class ResetIconCameraCtrl(activity: FragmentActivity, baseSupport: ActivityHost, accountHoldSupport: BaseFragmentActivity.FragmentActivityNavigator, rootView: View, cameraGLSurfaceView: GPUImageCameraView, cameraCtrlListener: CameraCtrl.Listener) : CameraCtrl(activity, baseSupport, accountHoldSupport, rootView, cameraGLSurfaceView, cameraCtrlListener) {

    public override fun initViews() {
        super.initViews()

        // Stretches the camera YUV buffer to fill the view on both axes.
        cameraGLSurfaceView.gpuImage.setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER)

        // Only the reset-effect icon is hidden; this line leaves the media buttons untouched.
        ViewUtils.select(rootView, visibilityState, visibilityTarget, R.id.cameraResetEffectIcon).hide()
    }

    override fun adjustPreviewView(view: View?, bestPreviewResolution: Rect) {
        view?.setPadding(0, 0, 0, 0)
    }

    override fun onPermissionChecked(hasPermission: Boolean) {
        // Starts the camera with its first flag false and passes on the permission result
        // unchanged.
        super.startCamera(false, hasPermission)
    }

    /**
     * Camera enablement is read directly from cameraConfig on each call.
     */
    override fun isCameraEnabled(): Boolean = cameraConfig.isEnabled()

    override fun createShotTimer() {
        // Replaces the shot timer with a new ShotAndCountdownTimer on each call.
        shotAndCountdownTimer = ShotAndCountdownTimer()
    }

    override fun isPreviewSupported(mPreviewFpsRangeOption: Range<Float>, previewWidth: Int, previewHeight: Int): Boolean = true

}
