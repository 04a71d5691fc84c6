/*
 * Runs a full-screen AI recommendation camera whose work is done by AiRecommendCameraCtrl. The
 * activity forwards each lifecycle step to that controller and gates startup on camera permission
 * and a GPU benchmark. When the app is not initialized or not launch-ready, fallbackMode is set in
 * onCreate and every callback just defers to the superclass, so no layout or controller exists.
 * Otherwise cameraCtrl lives from onCreate until onDestroy sets it to null, and each callback
 * checks it before use. Leaving the screen goes through ctrlListener.onExit, which stops the
 * camera and finishes.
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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.AiRecommendCameraCtrl
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl
import com.pf.common.permission.PermissionFlow
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.GPUImageCameraView

class AiRecommendCameraActivity : ExceptionHandlerActivity() {
    // ----------------------------
    // Log Tag
    private val logTag = AiRecommendCameraActivity::class.java.simpleName
    // ----------------------------

    // ----------------------------
    // views
    private lateinit var cameraGLSurfaceView: GPUImageCameraView

    // ----------------------------
    // utils
    private var fallbackMode = false
    private var cameraCtrl: AiRecommendCameraCtrl? = null
    // ----------------------------

    // Activity
    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is computed once here, and every later callback reads it instead of asking
        // again.
        fallbackMode = !SplashActivity.isAppInitialized(this) || !SplashActivity.isLaunchReady(this)
        if (fallbackMode) {
            // Saved state reaches super as null in both branches, so nothing is restored from a
            // previous instance.
            super.onCreate(null)
            return
        }

        BeautyCircleSdk.init()
        super.onCreate(null)

        Log.b(logTag, "Create")
        setContentView(R.layout.activity_ai_recommend_camera)

        ViewEngine.getInstance().currentScreen = -7L
        StatusManager.getInstance().clearImageStates()
        StatusManager.getInstance().setImagePath("cameraView")

        // The Runnable restarts preview through a safe call, so it does nothing once onDestroy has
        // cleared cameraCtrl.
        armTerminationCallback(Runnable { cameraCtrl?.startPreview() })

        cameraGLSurfaceView = findViewById<GPUImageCameraView>(R.id.cameraGLSurfaceView)!!

        cameraCtrl = AiRecommendCameraCtrl(this, this, window.decorView, cameraGLSurfaceView, ctrlListener)
        cameraCtrl?.onCreateView()
        // The controller is registered as the surface holder's callback and removed again in
        // onDestroy before it is destroyed.
        cameraGLSurfaceView.holder.addCallback(cameraCtrl)

        // With a null callback, the granted path here only runs CameraCtrl.handlePermissionResult.
        requestCameraPermission(null)
    }

    override fun onNewIntent(intent: Intent) {
        if (fallbackMode) {
            super.onNewIntent(intent)
            return
        }

        Log.b(logTag, "NewIntent")

        super.onNewIntent(intent)

        // The new intent is applied only once permission is granted; if it is not, the old intent
        // stays in place.
        requestCameraPermission(Runnable {
            applyNewIntent(intent)
        })
    }

    private fun applyNewIntent(intent: Intent) {
        // A sender can set IGNORE_ON_NEW_INTENT to keep the current intent, and after onDestroy
        // nulls cameraCtrl new intents are dropped too.
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return
        }

        cameraCtrl ?: return

        // setIntent makes later getIntent calls return this intent.
        setIntent(intent)
    }

    override fun onStart() {
        if (fallbackMode) {
            super.onStart()
            return
        }

        cameraCtrl ?: run {
            super.onStart()
            return
        }

        super.onStart()

        Log.b(logTag, "Start")

        cameraCtrl!!.checkPermissionsAndStart()
    }

    override fun onResume() {
        if (fallbackMode) {
            super.onResume()
            return
        }

        cameraCtrl ?: run {
            super.onResume()
            return
        }

        super.onResume()

        Log.b(logTag, "Resume")

        Globals.getInstance().setPausedPage(null)

        // Without permissions, resume stops here: the controller is not resumed and no preview
        // starts.
        if (!cameraCtrl!!.hasPermissions()) {
            return
        }
        cameraCtrl!!.onResume()

        // If the benchmark still has to run, preview is not started now; onResume runs again when
        // the benchmark activity returns and checks again.
        if (!launchGpuBenchmarkIfNeeded()) {
            cameraCtrl!!.startPreview()
        }

        StatusManager.getInstance().clearImageStates()
    }

    override fun onPause() {
        if (fallbackMode) {
            super.onPause()
            return
        }

        cameraCtrl ?: run {
            super.onPause()
            return
        }

        Log.b(logTag, "Pause")

        // The controller pauses before super.onPause, and the same controller-first order holds in
        // onStop and onDestroy.
        cameraCtrl!!.onPause()

        super.onPause()
    }

    override fun onStop() {
        if (fallbackMode) {
            super.onStop()
            return
        }

        cameraCtrl ?: run {
            super.onStop()
            return
        }

        Log.b(logTag, "Stop")

        cameraCtrl!!.onStop()

        super.onStop()
    }

    override fun onDestroy() {
        if (fallbackMode) {
            super.onDestroy()
            return
        }

        cameraCtrl ?: run {
            super.onDestroy()
            return
        }

        Log.b(logTag, "Destroy")

        cameraGLSurfaceView.holder.removeCallback(cameraCtrl)

        cameraCtrl!!.onDestroy()
        // Clearing the field makes later callbacks and the termination Runnable skip the
        // controller.
        cameraCtrl = null

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (fallbackMode) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        Log.a(logTag, "onActivityResult requestCode:$requestCode resultCode:$resultCode data:$data")

        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Request 999 is the GPU benchmark launched from onResume, and any result other than
            // RESULT_OK leaves the screen through ctrlListener.onExit.
            999 -> if (resultCode != Activity.RESULT_OK) {
                ctrlListener.onExit()
            }
        }
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both animations turns off the exit transition.
        overridePendingTransition(0, 0)
    }

    override fun onBackPressed() {
        // handleBackPress gets the first chance, and a true result consumes the press.
        if (handleBackPress()) {
            return
        }

        if (fallbackMode) {
            super.onBackPressed()
            return
        }

        cameraCtrl ?: run {
            super.onBackPressed()
            return
        }

        // The activity handles back only when the controller returns true; false means the
        // controller has dealt with it.
        if (cameraCtrl!!.onBackPressed()) {
            super.onBackPressed()
        }
    }

    // Utils
    private fun launchGpuBenchmarkIfNeeded(): Boolean {
        // Returns true when it launched the benchmark, so the caller skips starting preview.
        if (!QuickLaunchPreferenceHelper.isGpuBenchmarkDone()) {
            startActivityForResult(Intent(applicationContext, GpuBenchmarkActivity::class.java)
                    .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal),
                    999)
            return true
        }

        return false
    }

    private fun requestCameraPermission(callback: Runnable?) {
        val permissionFlow = buildPermissionHelper().create()

        // Only the granted case is overridden, and errors from the flow go to
        // RxSchedulers.ERROR_CONSUMER.
        permissionFlow.request().subscribe(object : PermissionFlow.PermissionCallback(permissionFlow) {
            override fun onPermissionGranted() {
                CameraCtrl.handlePermissionResult(this@AiRecommendCameraActivity, permissionFlow)
                if (callback != null) {
                    callback!!.run()
                }
            }
        }, RxSchedulers.ERROR_CONSUMER)
    }

    /**
     * Combines a settings dialog using the camera failure message with CameraCtrl's required
     * permissions and rationale, and sets PromotionWebViewerActivity as the fallback activity.
     */
    private fun buildPermissionHelper(): PermissionFlow.PermissionBuilder = PermissionHelper.createSettingsDialog(this, R.string.permission_camera_fail)
            .setPermissions(CameraCtrl.getRequiredPermissions())
            .setRationale(CameraCtrl.getRationale())
            .setFallbackActivity(PromotionWebViewerActivity::class.java)

    /**
     * Assigned when the activity object is constructed, so it already exists when onCreate hands
     * it to the controller.
     */
    private val ctrlListener = object : AiRecommendCameraCtrl.CameraEventListener {
        override fun onExit() {
            cameraCtrl?.stopCamera()
            // The camera stops in every case, but finish runs only when the permission check
            // passes.
            if (PermissionChecker.of(this@AiRecommendCameraActivity).pass()) {
                this@AiRecommendCameraActivity.finish()
            }
        }
    }

    companion object {
    }
}
