/*
 * Hosts a GPU camera view driven by AiBaCameraCtrl and forwards Android lifecycle events to it.
 * onCreate first asks SplashActivity whether the app is initialized and launch-ready. If it is
 * not, redirecting is set and every later callback only calls the superclass. Otherwise onCreate
 * resets view and status state, builds the controller, registers it as the surface holder callback
 * and requests camera permission. onResume starts the camera unless a GPU benchmark still has to
 * run, and a failed benchmark exits through the same callback the controller uses.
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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.AiBaCameraCtrl
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl
import com.pf.common.permission.PermissionFlow.PermissionBuilder
import com.pf.common.permission.PermissionFlow.PermissionCallback
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.GPUImageCameraView

class AiBaCameraActivity : ExceptionHandlerActivity() {

    private var cameraCtrl: AiBaCameraCtrl? = null
    private lateinit var cameraGLSurfaceView: GPUImageCameraView
    /**
     * This exit hook is given to the controller and reused for a failed benchmark; it drops the
     * termination callback and finishes only when PermissionChecker passes for this activity.
     */
    private val cameraCallback = object : AiBaCameraCtrl.Callback {
        override fun onExit() {
            cancelTerminationCallback()
            if (PermissionChecker.check(this@AiBaCameraActivity).pass()) {
                finish()
            }
        }
    }
    private var redirecting = false
    override fun onCreate(savedInstanceState: Bundle?) {
        // This is decided once per instance; when true, the layout, controller and permission
        // request are never set up, so cameraCtrl stays null.
        redirecting = !SplashActivity.isAppInitialized(this) || !SplashActivity.isLaunchReady(this)
        if (redirecting) {
            super.onCreate(null)
            return
        }

        BeautyCircleSdk.init()
        super.onCreate(null)
        Log.d(TAG, "Create")
        setContentView(R.layout.activity_ai_ba_camera)
        ViewEngine.getInstance().releaseImage(-7L)
        StatusManager.getInstance().clearImageStates()
        StatusManager.getInstance().setImagePath("cameraView")
        // On termination the controller's onTerminate runs; the null-safe call covers the time
        // after onDestroy clears cameraCtrl.
        armTerminationCallback(Runnable { cameraCtrl?.onTerminate() })
        //Initializing
        cameraGLSurfaceView = findViewById<GPUImageCameraView>(R.id.cameraGLSurfaceView)!!
        cameraCtrl = AiBaCameraCtrl(
                activity = this,
                activityHost = this,
                rootView = window.decorView,
                cameraGLSurfaceView = cameraGLSurfaceView,
                startYMKCallback = cameraCallback
        )

        cameraCtrl?.onCreate()
        // The controller receives the GL view's surface events; onDestroy removes it before the
        // controller is released.
        cameraGLSurfaceView.holder.addCallback(cameraCtrl)
        // No follow-up action runs on first launch; onNewIntent passes one instead.
        requestCameraPermission(null)
    }

    override fun onNewIntent(intent: Intent) {
        if (redirecting) {
            super.onNewIntent(intent)
            return
        }
        Log.d(TAG, "NewIntent")
        super.onNewIntent(intent)
        // The new intent is applied only after the camera permissions are granted.
        requestCameraPermission(Runnable { applyIntent(intent) })
    }

    private fun applyIntent(intent: Intent) {
        // A caller can set this extra to true so a relaunch keeps the current intent.
        if (intent.getBooleanExtra(IGNORE_ON_NEW_INTENT, false)) {
            return
        }
        if (cameraCtrl == null) {
            return
        }
        setIntent(intent)
    }

    override fun onStart() {
        if (redirecting) {
            super.onStart()
            return
        }
        if (cameraCtrl == null) {
            super.onStart()
            return
        }

        super.onStart()
        Log.d(TAG, "Start")
        cameraCtrl?.onStart()
    }

    override fun onResume() {
        if (redirecting) {
            super.onResume()
            return
        }
        if (cameraCtrl == null) {
            super.onResume()
            return
        }

        super.onResume()
        Log.d(TAG, "Resume")
        val globals = Globals.getInstance()
        globals.setPausedPage(null)
        // If the controller reports the camera is not ready, resume stops here: no controller
        // onResume, no camera start and no clearing of image states.
        if (!cameraCtrl?.isCameraReady()!!) return
        cameraCtrl?.onResume()
        // Until QuickLaunchPreferenceHelper reports the benchmark done, each resume launches
        // GpuBenchmarkActivity instead of starting the camera.
        if (!launchBenchmarkIfNeeded()) {
            cameraCtrl?.startCamera()
        }
        StatusManager.getInstance().clearImageStates()
    }

    override fun onPause() {
        if (redirecting) {
            super.onPause()
            return
        }
        if (cameraCtrl == null) {
            super.onPause()
            return
        }

        Log.d(TAG, "Pause")
        cameraCtrl?.onPause()
        super.onPause()
    }

    override fun onStop() {
        if (redirecting) {
            super.onStop()
            return
        }
        if (cameraCtrl == null) {
            super.onStop()
            return
        }

        Log.d(TAG, "Stop")
        cameraCtrl?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        if (redirecting) {
            super.onDestroy()
            return
        }
        if (cameraCtrl == null) {
            super.onDestroy()
            return
        }

        Log.d(TAG, "Destroy")
        // The surface callback is removed before the controller is destroyed, and the field is
        // then nulled so the remaining callbacks fall through to the superclass.
        cameraGLSurfaceView.holder.removeCallback(cameraCtrl)
        cameraCtrl?.onDestroy()
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (redirecting) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        Log.v(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data)
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK from the benchmark, including a cancel, exits the camera.
        if (requestCode == REQ_CODE_GPU_BENCHMARK && resultCode != Activity.RESULT_OK) {
            cameraCallback.onExit()
        }
    }

    override fun finish() {
        super.finish()
        // Zero resources turn off the closing animation.
        overridePendingTransition(0, 0)
    }

    override fun onBackPressed() {
        // The base class's handleBackPress gets the first chance, even while redirecting.
        if (handleBackPress()) {
            return
        }
        if (redirecting) {
            super.onBackPressed()
            return
        }
        if (cameraCtrl == null) {
            super.onBackPressed()
            return
        } else if (cameraCtrl?.onBackPressed() == true) {
            super.onBackPressed()
        }
    }

    private fun launchBenchmarkIfNeeded(): Boolean {
        if (QuickLaunchPreferenceHelper.Companion.isBenchmarkDone()) {
            return false
        }
        val intent = Intent(applicationContext, GpuBenchmarkActivity::class.java)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal)
        startActivityForResult(intent, REQ_CODE_GPU_BENCHMARK)
        return true
    }

    private fun requestCameraPermission(callback: Runnable?) {
        // The flow is built from the required and optional camera permissions plus a settings
        // dialog that uses the camera-fail message.
        val flow = permissionBuilder().build()
        object : PermissionCallback(flow) {
            override fun onGranted() {
                CameraCtrl.handlePermissionResult(this@AiBaCameraActivity, flow)
                callback?.run()
            }
        }.let {
            // Errors from the flow go to the shared error consumer; only the granted path runs the
            // callback.
            flow.request().subscribe(it, RxSchedulers.ERROR_CONSUMER)
        }
    }

    private fun permissionBuilder(): PermissionBuilder {
        return PermissionHelper.createSettingsDialog(this, R.string.permission_camera_fail)
                .setRequiredPermissions(CameraCtrl.getRequiredPermissions())
                .setOptionalPermissions(CameraCtrl.getOptionalPermissions())
                .setActivityClass(PromotionWebViewerActivity::class.java)
    }

    companion object {
        private const val TAG = "AiBaCameraActivity"

        private const val IGNORE_ON_NEW_INTENT = "IGNORE_ON_NEW_INTENT"

        private const val REQ_CODE_GPU_BENCHMARK = 999
    }
}
