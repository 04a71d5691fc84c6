package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.SurfaceHolder
import android.view.View
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AiBaCache
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.AiBaPhotoScanActivity
import com.cyberlink.clgpuimage.FilterGroup
import com.cyberlink.clgpuimage.GPUImage
import com.pf.common.permission.PermissionFlow
import com.pf.common.utility.Log
import com.pf.common.utility.ToastUtils
import com.pf.makeupcam.camera.CameraExecutors
import com.pf.makeupcam.camera.GPUImageCameraView
import com.pf.makeupcam.camera.LiveMakeupCtrl
import com.pf.makeupcam.utility.CameraUtils
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Controller of the beauty advisor camera: it opens the front camera while the screen is started,
 * resumed and its surface exists, and feeds the preview frames to the live makeup engine with
 * every feature on. The preview stays transparent until the first frame is there and the view is
 * laid out (or five seconds have passed). The device camera is opened and released on the camera
 * thread (CameraStartTask, CameraStopTask); the setup steps run in CameraSetupRunnable and
 * AiBaCameraSetupTask, which reach this controller through the companion.
 */
class AiBaCameraCtrl(
        private val activity: FragmentActivity,
        private val activityHost: ActivityHost,
        private val rootView: View,
        private val cameraGLSurfaceView: GPUImageCameraView,
        private val startYMKCallback: Callback
) : SurfaceHolder.Callback {

    /** Told when the user leaves the camera. */
    interface Callback {
        fun onExit()
    }

    /** Told when the camera's parameters are set and the preview may start. */
    interface SetupListener {
        fun onSetupFinished()
    }

    private val makeupCtrl = CameraExecutors(cameraGLSurfaceView, null, GPUImage.ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER)
    private val handler = Handler(Looper.getMainLooper())
    private val closeable = BusySession.SessionHolder()
    private val frames: PublishSubject<Any> = PublishSubject.create()
    private val onCameraViewLaidOut: PublishSubject<Any> = PublishSubject.create()
    private val started = AtomicBoolean(false)
    private val resumed = AtomicBoolean(false)
    private val surfaceReady = AtomicBoolean(false)
    private var disposable: Disposable = Disposables.disposed()
    private var camera: Camera? = null
    private var cameraId = -1
    private var initialized = false
    @Volatile
    private var lastFrame: LiveMakeupCtrl.CameraFrame? = null

    private val setupListener = object : SetupListener {
        override fun onSetupFinished() {
            handler.post(AiBaCameraSetupTask(this@AiBaCameraCtrl))
        }
    }

    /** Closed once the preview shows. */
    fun getCloseable(): BusySession = closeable

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady.set(true)
        startCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady.set(false)
        CameraExecutors.CAMERA_EXECUTOR.execute(CameraStopTask(this))
    }

    fun onCreate() {
        Log.d(TAG, "Create")
        val group = FilterGroup()
        group.addFilter(makeupCtrl.getLiveMakeupCtrl().getLiveFilter())
        cameraGLSurfaceView.setFilter(group)
        rootView.findViewById<View>(R.id.cameraBackButton)?.setOnClickListener { onBackPressed() }
        rootView.findViewById<View>(R.id.camera_button)?.setOnClickListener { takePhoto() }
        setFocusFlag(this, false)
    }

    fun onStart() {
        started.set(true)
    }

    fun onResume() {
        resumed.set(true)
        makeupCtrl.getEngine().resume()
    }

    fun onPause() {
        resumed.set(false)
        disposable.dispose()
        makeupCtrl.getEngine().pause()
        CameraExecutors.CAMERA_EXECUTOR.execute(CameraStopTask(this))
        setFocusFlag(this, false)
    }

    fun onStop() {
        started.set(false)
    }

    fun onDestroy() {
        disposable.dispose()
        handler.removeCallbacksAndMessages(null)
        makeupCtrl.getEngine().release()
        closeable.close()
    }

    /** The host is being terminated: the camera is opened again from scratch. */
    fun onTerminate() {
        handler.post(CameraRefreshTask(this))
    }

    /** The camera may run once its permissions are granted. */
    fun isCameraReady(): Boolean = PermissionFlow.hasPermissions(activity, CameraCtrl.getRequiredPermissions())

    /** Opens the camera once the screen is started and resumed and the surface is there. */
    fun startCamera() {
        if (!(started.get() && resumed.get() && surfaceReady.get())) {
            return
        }
        if (!closeable.hasSession()) {
            closeable.setSession(activityHost.createDefaultSession())
        }
        CameraExecutors.CAMERA_EXECUTOR.execute(CameraStartTask(this))
    }

    /** Closes and opens the camera again. */
    fun refresh() {
        CameraExecutors.CAMERA_EXECUTOR.execute(CameraStopTask(this))
        startCamera()
    }

    /** Back leaves through the callback, unless a capture is running; the host handles nothing more. */
    fun onBackPressed(): Boolean {
        if (!LiveMakeupCtrl.isInteracting()) {
            startYMKCallback.onExit()
        }
        return false
    }

    /**
     * The shutter: the latest preview frame becomes the advisor's photo (AiBaCache's output
     * bitmap) and the scan opens on it; the scan's back returns to this camera.
     */
    private fun takePhoto() {
        val frame = lastFrame ?: return
        val jpeg = java.io.ByteArrayOutputStream()
        YuvImage(frame.data, ImageFormat.NV21, frame.width, frame.height, null)
                .compressToJpeg(Rect(0, 0, frame.width, frame.height), 95, jpeg)
        val bytes = jpeg.toByteArray()
        AiBaCache.setOutputBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return)
        activity.startActivity(Intent(activity, AiBaPhotoScanActivity::class.java).putExtra("AI_BA_BACK_TO_CAMERA", true))
        activity.finish()
    }

    // ---- camera thread ----

    @Synchronized
    private fun open() {
        if (camera != null || !(resumed.get() && surfaceReady.get())) {
            return
        }
        val opened: Camera
        try {
            cameraId = CameraUtils.resolveCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT)
            opened = Camera.open(cameraId)
            camera = opened
        } catch (e: Exception) {
            Log.e(TAG, "openCamera", e)
            camera = null
            handler.post {
                closeable.close()
                ToastUtils.show(R.string.camera_permission_warning_message)
                startYMKCallback.onExit()
            }
            return
        }
        var best: Camera.Size? = null
        for (size in opened.parameters.supportedPreviewSizes) {
            if (size.width.toLong() * size.height <= MAX_PREVIEW_PIXELS
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size
            }
        }
        val size = best ?: opened.parameters.previewSize
        handler.post(CameraSetupRunnable(this, size.width, size.height))
    }

    @Synchronized
    private fun startPreviewOnCameraThread() {
        val opened = camera ?: return
        try {
            opened.startPreview()
            makeupCtrl.getEngine().startProcessing()
            makeupCtrl.getEngine().setPreviewState(1)
        } catch (e: Exception) {
            Log.e(TAG, "startPreview", e)
            release()
        }
    }

    @Synchronized
    private fun release() {
        val opened = camera ?: return
        opened.setPreviewCallback(null)
        makeupCtrl.getEngine().clearPendingFrames()
        try {
            opened.stopPreview()
        } catch (e: Exception) {
            Log.e(TAG, "releaseCamera", e)
        }
        makeupCtrl.getEngine().onCameraReleased()
        try {
            opened.release()
        } catch (e: Exception) {
            Log.e(TAG, "releaseCamera", e)
        }
        camera = null
        initialized = false
    }

    // ---- setup steps ----

    /** Preview size, focus and orientation; frames go to the engine and to the frame observable. */
    private fun applyParameters(width: Int, height: Int) {
        val opened = camera ?: throw IllegalStateException("No camera")
        val parameters = opened.parameters
        parameters.setPreviewSize(width, height)
        if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        opened.parameters = parameters
        opened.setDisplayOrientation(CameraUtils.getDisplayOrientation(activity.windowManager.defaultDisplay.rotation, cameraId))
        opened.setAutoFocusMoveCallback(FocusMoveCallback())
        makeupCtrl.getEngine().setCamera(opened, cameraId)
        makeupCtrl.getEngine().setPreviewSize(opened.parameters.previewSize)
        opened.setPreviewCallback(object : Camera.PreviewCallback {
            private var first = true

            override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
                if (data == null) {
                    return
                }
                val frame = LiveMakeupCtrl.CameraFrame()
                frame.data = data
                frame.width = width
                frame.height = height
                frame.timestamp = System.nanoTime() / 1000L
                frame.firstFrame = first
                frame.isFirstFrame = first
                first = false
                makeupCtrl.getEngine().processFrame(frame)
                lastFrame = frame
                frames.onNext(frame)
            }
        })
        // One layout signal for the setup pipeline.
        cameraGLSurfaceView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                v.removeOnLayoutChangeListener(this)
                onCameraViewLaidOut.onNext(v)
            }
        })
        cameraGLSurfaceView.requestLayout()
    }

    /** Keeps the preview hidden (false) until it shows a laid out frame. */
    private fun showPreview(visible: Boolean) {
        cameraGLSurfaceView.alpha = if (visible) 1f else 0f
    }

    companion object {
        private const val TAG = "AiBaCameraCtrl"
        private const val MAX_PREVIEW_PIXELS = 1920L * 1080L

        /** Starts the preview once the parameters are set. */
        fun setupCamera(ctrl: AiBaCameraCtrl) {
            CameraExecutors.CAMERA_EXECUTOR.execute { ctrl.startPreviewOnCameraThread() }
        }

        fun getHandler(ctrl: AiBaCameraCtrl): Handler = ctrl.handler

        /** Opens the device camera; runs on the camera thread. */
        fun startCamera(ctrl: AiBaCameraCtrl) = ctrl.open()

        /** Releases the device camera; runs on the camera thread. */
        fun stopCamera(ctrl: AiBaCameraCtrl) = ctrl.release()

        fun setCameraParameters(ctrl: AiBaCameraCtrl, width: Int, height: Int) = ctrl.applyParameters(width, height)

        fun setInitialized(ctrl: AiBaCameraCtrl, initialized: Boolean) {
            ctrl.initialized = initialized
        }

        fun getSetupListener(ctrl: AiBaCameraCtrl): SetupListener = ctrl.setupListener

        fun getFrameObservable(ctrl: AiBaCameraCtrl): ObservableSource<Any> = ctrl.frames

        fun setDisposable(ctrl: AiBaCameraCtrl, disposable: Disposable) {
            ctrl.disposable.dispose()
            ctrl.disposable = disposable
        }

        /** Whether the preview shows. */
        fun setFocusFlag(ctrl: AiBaCameraCtrl, visible: Boolean) = ctrl.showPreview(visible)

        fun getOnCameraViewLaidOut(ctrl: AiBaCameraCtrl): Observable<Any> = ctrl.onCameraViewLaidOut

        fun getMakeupCtrl(ctrl: AiBaCameraCtrl): CameraExecutors = ctrl.makeupCtrl
    }
}
