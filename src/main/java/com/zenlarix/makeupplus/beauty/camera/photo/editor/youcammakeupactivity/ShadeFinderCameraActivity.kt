/*
 * Hosts a camera screen that builds a ShadeFinderCameraCtrl over a GPUImageCameraView and drives
 * it through the activity lifecycle. If the app is not yet initialized and launch-ready, onCreate
 * sets launchBlocked, and every lifecycle override then only calls super. Otherwise onCreate
 * prepares shared screen state, arms a termination callback that restarts the controller,
 * registers the controller for surface events and requests camera permission. The later lifecycle
 * methods start, resume, pause, stop and destroy the controller in step with the activity. The
 * screen finishes when the controller reports the camera passed and permissions pass, or when the
 * GPU benchmark returns a result other than OK.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.cyberlink.beautycircle.BeautyCircleSdk
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PermissionHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShadeFinderUtils
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.ShadeFinderCameraCtrl
import com.pf.common.permission.PermissionFlow
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.GPUImageCameraView

class ShadeFinderCameraActivity : ExceptionHandlerActivity() {
    companion object {
        /**
         * Returns null before the unblocked onCreate path runs, after onDestroy, or when launch is
         * blocked.
         */
        fun getCameraCtrl(activity: ShadeFinderCameraActivity): ShadeFinderCameraCtrl? {
            return activity.cameraCtrl
        }

        /**
         * Forwards to applyNewIntent; onNewIntent calls it from its permission runnable.
         */
        fun dispatchNewIntent(activity: ShadeFinderCameraActivity, intent: Intent) {
            activity.applyNewIntent(intent)
        }
    }

    /**
     * When true, the controller and view are never created, so each lifecycle override just calls
     * super.
     */
    private var launchBlocked = false
    private var cameraCtrl: ShadeFinderCameraCtrl? = null
    /**
     * Set only on the unblocked onCreate path. onDestroy reaches it only when cameraCtrl is
     * non-null, which implies it was set.
     */
    private lateinit var cameraGLSurfaceView: GPUImageCameraView

    private val cameraCallback = object : ShadeFinderCameraCtrl.Callback {
        // Cancels the termination callback first so it can no longer restart the controller, then
        // finishes only if the permission check passes; otherwise the screen stays open.
        override fun onCameraPassed() {
            cancelTerminationCallback()
            if (PermissionChecker.check(this@ShadeFinderCameraActivity).pass()) {
                ShadeFinderUtils.reset()
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Starts out blocked and is cleared only when both SplashActivity checks pass.
        launchBlocked = true
        if (SplashActivity.isAppInitialized(this) && SplashActivity.isLaunchReady(this)) {
            launchBlocked = false
        }

        if (launchBlocked) {
            // Both paths pass null instead of savedInstanceState, so the base class never receives
            // saved state.
            super.onCreate(null)
            return
        }

        BeautyCircleSdk.init()
        super.onCreate(null)

        Log.debug("ShadeFinderCameraActivity", "Create")

        setContentView(R.layout.activity_shade_finder_camera)

        ViewEngine.getInstance().currentScreen = -7L
        // Clears earlier image states and points the image path at "cameraView" so shared status
        // reflects the live camera rather than a stored photo.
        StatusManager.getInstance().clearImageStates()
        StatusManager.getInstance().setImagePath("cameraView")

        // Uses a safe call because the controller does not exist yet when the callback is armed.
        armTerminationCallback(Runnable { cameraCtrl?.restart() })

        cameraGLSurfaceView = findViewById<GPUImageCameraView>(R.id.cameraGLSurfaceView)!!
        // setup runs before the controller is registered as a holder callback, so it is prepared
        // before any surface event reaches it.
        this.cameraCtrl = ShadeFinderCameraCtrl(this, this, window.decorView, cameraGLSurfaceView, cameraCallback).apply { setup() }
        cameraGLSurfaceView.holder.addCallback(this.cameraCtrl)

        // Passes null because at creation there is no follow-up action to run after permission is
        // granted.
        runWithCameraPermission(null)
    }

    override fun onNewIntent(intent: Intent) {
        if (launchBlocked) {
            super.onNewIntent(intent)
            return
        }

        Log.debug("ShadeFinderCameraActivity", "NewIntent")

        super.onNewIntent(intent)

        // The new intent is applied only from the permission flow's granted callback.
        runWithCameraPermission(Runnable { dispatchNewIntent(this, intent) })
    }

    private fun applyNewIntent(intent: Intent) {
        // An IGNORE_ON_NEW_INTENT extra set to true keeps the current intent, as does a controller
        // that has already been destroyed.
        if (!intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false) && cameraCtrl != null) {
            setIntent(intent)
        }
    }

    override fun onStart() {
        if (launchBlocked) {
            super.onStart()
            return
        }

        // A null controller here means onDestroy already ran, so only super is called.
        if (cameraCtrl == null) {
            super.onStart()
            return
        }

        super.onStart()

        Log.debug("ShadeFinderCameraActivity", "Start")

        cameraCtrl?.startPreview()
    }

    override fun onResume() {
        if (launchBlocked) {
            super.onResume()
            return
        }

        if (cameraCtrl == null) {
            super.onResume()
            return
        }

        super.onResume()

        Log.debug("ShadeFinderCameraActivity", "Resume")

        Globals.getInstance().setPausedPage(null)
        // When the preview is not ready, this returns early and skips resuming, opening the camera
        // and clearing image states.
        if (!cameraCtrl!!.isPreviewReady()) {
            return
        }

        cameraCtrl?.resumeCamera()
        // A true result means the benchmark activity was started, so the camera is not opened here
        // and the benchmark's result arrives in onActivityResult.
        if (!launchGpuBenchmark()) {
            cameraCtrl?.openCamera()
        }
        StatusManager.getInstance().clearImageStates()
    }

    override fun onPause() {
        if (launchBlocked) {
            super.onPause()
            return
        }

        if (cameraCtrl == null) {
            super.onPause()
            return
        }

        Log.debug("ShadeFinderCameraActivity", "Pause")

        // The camera is paused before super.onPause, while the activity is still in its resumed
        // state.
        cameraCtrl?.pauseCamera()

        super.onPause()
    }

    override fun onStop() {
        if (launchBlocked) {
            super.onStop()
            return
        }

        if (cameraCtrl == null) {
            super.onStop()
            return
        }

        Log.debug("ShadeFinderCameraActivity", "Stop")

        // The camera is stopped before super.onStop.
        cameraCtrl?.stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        if (launchBlocked) {
            super.onDestroy()
            return
        }

        if (cameraCtrl == null) {
            super.onDestroy()
            return
        }

        Log.debug("ShadeFinderCameraActivity", "Destroy")

        // Removes the surface callback before destroying the controller so no surface event
        // reaches it afterward. Setting the field to null makes later lifecycle calls take the
        // null-controller path.
        cameraGLSurfaceView.holder.removeCallback(cameraCtrl)
        cameraCtrl?.destroy()
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (launchBlocked) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        Log.verbose("ShadeFinderCameraActivity", "onActivityResult requestCode:$requestCode resultCode:$resultCode data:$data")
        super.onActivityResult(requestCode, resultCode, data)
        // The GPU benchmark did not return OK: handle it through the camera callback.
        if (requestCode == 999 && resultCode != Activity.RESULT_OK) {
            // For example, request 999 with RESULT_CANCELED calls onCameraPassed and may finish
            // the screen, while RESULT_OK leaves it open.
            cameraCallback.onCameraPassed()
        }
    }

    override fun finish() {
        super.finish()
        // Turns off the transition animation on every finish, including finishes triggered by
        // onCameraPassed.
        overridePendingTransition(0, 0)
    }

    override fun onBackPressed() {
        // handleBackPress gets the first chance; when it returns true, nothing else runs.
        if (handleBackPress()) {
            return
        }

        if (launchBlocked) {
            super.onBackPressed()
            return
        }

        if (cameraCtrl == null) {
            super.onBackPressed()
            return
        }
        // Back is passed on only when the camera controller allows leaving.
        if (cameraCtrl?.canExit() == true) {
            super.onBackPressed()
        }
    }

    /**
     * Starts the benchmark with request code 999, the same code onActivityResult checks, only when
     * quick launch is disabled, and returns whether it started it.
     */
    private fun launchGpuBenchmark(): Boolean {
        if (!QuickLaunchPreferenceHelper.isQuickLaunchEnabled()) {
            startActivityForResult(
                    Intent(applicationContext, GpuBenchmarkActivity::class.java)
                            .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal),
                    999)
            return true
        }


        return false
    }

    /**
     * Only onGranted is overridden: it passes the helper to CameraCtrl.handlePermissionResult and
     * then runs c if one was given.
     */
    private fun runWithCameraPermission(c: Runnable?) {
        val helper = createPermissionHelper().build()
        helper.toSingle()
                .subscribe(object : PermissionFlow.PermissionCallback(helper) {
                    override fun onGranted() {
                        CameraCtrl.handlePermissionResult(this@ShadeFinderCameraActivity, helper)
                        c?.run()
                    }
                }, RxSchedulers.BACKGROUND)
    }

    /**
     * Builds a settings dialog with the camera-failure string, CameraCtrl's required permissions
     * and rationale, and PromotionWebViewerActivity as the settings target.
     */
    private fun createPermissionHelper(): PermissionFlow.PermissionBuilder {
        return PermissionHelper.createSettingsDialog(this, R.string.permission_camera_fail)
                .setPermissions(CameraCtrl.getRequiredPermissions())
                .setRationale(CameraCtrl.cameraRationale())
                .settingsTarget(PromotionWebViewerActivity::class.java)
    }
}
