/*
 * Gates the shade finder camera on three flags set from different callbacks: openCamera() does
 * nothing until started, resumed and surfaceReady are all true. Work on the Camera object runs on
 * CameraExecutors.CAMERA_EXECUTOR in methods synchronized on this controller, while view changes,
 * toasts and setup tasks are posted to the main handler. Once the camera opens, a CameraSetupTask
 * is posted; the companion functions are its entry points to the private state. Engine analysis
 * results reach uploadFrame, where the analyzing flag lets a single upload run at a time until
 * resumeShadeFinder clears it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import android.annotation.SuppressLint
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit
import com.cyberlink.clgpuimage.FilterGroup
import com.cyberlink.clgpuimage.GPUImage
import com.pf.common.permission.PermissionFlow
import com.pf.common.utility.Log
import com.pf.common.utility.ToastUtils
import com.pf.makeupcam.camera.CameraExecutors
import com.pf.makeupcam.camera.GPUImageCameraView
import com.pf.makeupcam.camera.LiveMakeupCtrl
import com.pf.makeupcam.camera.ShadeAnalysisData
import com.pf.makeupcam.camera.ShadeFinderQualityCheck
import com.pf.makeupcam.utility.CameraUtils
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Controller of the shade finder camera: it opens the front camera while the screen is started,
 * resumed and its surface exists, feeds the preview frames to the live makeup engine in shade
 * finder mode, and uploads each analysed frame. The preview stays transparent until the first
 * frame is there and the view is laid out (or five seconds have passed). The setup steps run in
 * CameraSetupTask, which reaches this controller through the companion.
 */
class ShadeFinderCameraCtrl(
        private val activity: FragmentActivity,
        private val activityHost: ActivityHost,
        private val rootView: View,
        private val cameraGLSurfaceView: GPUImageCameraView,
        private val callback: Callback
) : SurfaceHolder.Callback {

    /** Told when the user leaves the shade finder. */
    interface Callback {
        fun onCameraPassed()
    }

    /** Told when the engine has analysed the skin tone on a frame. */
    interface ShadeAnalysisCallback {
        fun onAnalyze(data: ShadeAnalysisData, check: ShadeFinderQualityCheck, frame: LiveMakeupCtrl.CameraFrame)
    }

    /** Starts the device camera's preview on the camera thread. */
    inner class CameraController {
        fun start() {
            // The preview start runs on the camera executor, not on the caller's thread.
            CameraExecutors.CAMERA_EXECUTOR.execute { startPreviewOnCameraThread() }
        }
    }

    private val makeupController = CameraExecutors(cameraGLSurfaceView, null, GPUImage.ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER)
    private val cameraController = CameraController()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the busy session opened by openCamera; it is closed when opening fails and in
     * destroy().
     */
    private val loadingIndicator = BusySession.SessionHolder()
    /**
     * A PublishSubject emits only to current subscribers, so a subscriber added after the first
     * frame misses it.
     */
    private val onCameraReady: PublishSubject<Any> = PublishSubject.create()
    private val onCameraViewLaidOut: PublishSubject<Any> = PublishSubject.create()
    /**
     * Atomic because they are read on the camera thread and written on the main thread.
     */
    private val started = AtomicBoolean(false)
    private val resumed = AtomicBoolean(false)
    private val surfaceReady = AtomicBoolean(false)
    private val analyzing = AtomicBoolean(false)
    /**
     * Disposables.disposed() is already disposed, so dispose() before any pipeline exists does
     * nothing.
     */
    private var setupDisposable: Disposable = Disposables.disposed()
    private var uploadDisposable: Disposable = Disposables.disposed()
    private var camera: Camera? = null
    private var cameraId = -1
    /**
     * Set through setCameraSetUp by the setup task and cleared by releaseCamera; resumeCamera,
     * resumeShadeFinder and startShadeFinderNow check it.
     */
    private var cameraSetUp = false

    private val analysisCallback = object : ShadeAnalysisCallback {
        override fun onAnalyze(data: ShadeAnalysisData, check: ShadeFinderQualityCheck, frame: LiveMakeupCtrl.CameraFrame) {
            // Only the frame is used; the analysis data and the quality check are ignored here.
            uploadFrame(frame)
        }
    }

    fun getLoadingIndicator(): BusySession = loadingIndicator

    /** Wires the preview to the engine; called once after construction. */
    @SuppressLint("ClickableViewAccessibility")
    fun setup() {
        val group = FilterGroup()
        group.addFilter(makeupController.getLiveMakeupCtrl().getLiveFilter())
        cameraGLSurfaceView.setFilter(group)
        // analysisCallback, wrapped in a ShadeAnalysisListener, is how analysed frames reach
        // uploadFrame.
        makeupController.getEngine().setShadeAnalysisListener(ShadeAnalysisListener(analysisCallback))
        rootView.findViewById<View>(R.id.cameraBackButton)?.setOnClickListener { canExit() }
        // A tap on the preview focuses again.
        cameraGLSurfaceView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                handler.post(FocusMoveTask(this))
            }
            // Returning true consumes ACTION_DOWN, which is what lets the view receive the later
            // ACTION_UP.
            true
        }
        // The preview starts out transparent.
        setCameraFlag(this, false)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady.set(true)
        // openCamera checks the other two flags, so nothing opens before startPreview and
        // resumeCamera.
        openCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady.set(false)
        // surfaceReady is cleared first, so an open still waiting on the camera thread returns
        // without opening.
        CameraExecutors.CAMERA_EXECUTOR.execute { releaseCamera() }
    }

    /** Start. */
    fun startPreview() {
        // Only sets the flag; the camera opens on a later openCamera call, such as from
        // surfaceCreated.
        started.set(true)
        ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.SHADE_FINDER)
    }

    /** The camera may run once its permissions are granted. */
    fun isPreviewReady(): Boolean = PermissionFlow.hasPermissions(activity, CameraCtrl.getRequiredPermissions())

    /** Resume: frames are taken again. */
    fun resumeCamera() {
        resumed.set(true)
        makeupController.getEngine().resume()
        if (cameraSetUp) {
            // The start task is posted only while a camera set up earlier is still held; otherwise
            // the setup path starts the shade finder.
            handler.post(ShadeFinderStartTask(this))
        }
    }

    /** Opens the camera once the screen is started and resumed and the surface is there. */
    fun openCamera() {
        if (!(started.get() && resumed.get() && surfaceReady.get())) {
            return
        }
        // One busy session is kept across opens.
        if (loadingIndicator.hasSession().not()) {
            loadingIndicator.setSession(activityHost.createDefaultSession())
        }
        CameraExecutors.CAMERA_EXECUTOR.execute { openOnCameraThread() }
    }

    /** Pause: the camera is released and the pipeline is dropped. */
    fun pauseCamera() {
        resumed.set(false)
        // Disposed so the setup pipeline does not go on against a camera that is being released.
        setupDisposable.dispose()
        makeupController.getEngine().enableShadeFinder(false)
        makeupController.getEngine().pause()
        CameraExecutors.CAMERA_EXECUTOR.execute { releaseCamera() }
        setCameraFlag(this, false)
    }

    /** Stop. */
    fun stopCamera() {
        // Only clears the flag; the camera is released by pauseCamera or surfaceDestroyed.
        started.set(false)
    }

    /** Destroy. */
    fun destroy() {
        setupDisposable.dispose()
        uploadDisposable.dispose()
        // Drops focus, setup and resume tasks still queued so none runs after destroy.
        handler.removeCallbacksAndMessages(null)
        // The listener is removed before the engine is released.
        makeupController.getEngine().setShadeAnalysisListener(null)
        makeupController.getEngine().release()
        loadingIndicator.close()
    }

    /** Closes and opens the camera again. */
    fun restart() {
        CameraExecutors.CAMERA_EXECUTOR.execute { releaseCamera() }
        openCamera()
    }

    /** Back: leaves through the callback, unless a capture is running. */
    fun canExit(): Boolean {
        // While LiveMakeupCtrl reports an interaction, the callback is not called.
        if (LiveMakeupCtrl.isInteracting()) {
            return false
        }
        callback.onCameraPassed()
        return false
    }

    /** Turns the shade finder on again after an analysed frame has been handled. */
    fun resumeShadeFinder() {
        analyzing.set(false)
        if (resumed.get() && cameraSetUp) {
            makeupController.getEngine().enableShadeFinder(true)
        }
    }

    // ---- camera thread ----

    @Synchronized
    private fun openOnCameraThread() {
        // Synchronized with the other camera-thread methods; it returns when a camera is already
        // open or when the screen paused or the surface went away before this ran.
        if (camera != null || !(resumed.get() && surfaceReady.get())) {
            return
        }
        try {
            cameraId = CameraUtils.resolveCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT)
            camera = Camera.open(cameraId)
        } catch (e: Exception) {
            Log.e(TAG, "openCamera", e)
            camera = null
            // Failure is handled on the main thread: the busy session closes, a warning shows and
            // the callback leaves the screen.
            handler.post {
                loadingIndicator.close()
                ToastUtils.show(R.string.camera_permission_warning_message)
                callback.onCameraPassed()
            }
            return
        }
        // Setup is posted to the main thread because it touches views.
        handler.post(CameraSetupTask(this))
    }

    @Synchronized
    private fun startPreviewOnCameraThread() {
        // Returns when the camera was released before this ran.
        val opened = camera ?: return
        try {
            opened.startPreview()
            makeupController.getEngine().startProcessing()
            makeupController.getEngine().setPreviewState(1)
        } catch (e: Exception) {
            Log.e(TAG, "startPreview", e)
            // A preview that fails to start releases the camera, so camera is null again.
            releaseCamera()
        }
    }

    @Synchronized
    private fun releaseCamera() {
        val opened = camera ?: return
        // The callback is removed and queued frames cleared first so no frame reaches the engine
        // while the camera stops.
        opened.setPreviewCallback(null)
        makeupController.getEngine().clearPendingFrames()
        // Each step's exception is only logged, so the release always goes on and camera is
        // nulled.
        try {
            opened.stopPreview()
        } catch (e: Exception) {
            Log.e(TAG, "releaseCamera", e)
        }
        makeupController.getEngine().onCameraReleased()
        try {
            opened.release()
        } catch (e: Exception) {
            Log.e(TAG, "releaseCamera", e)
        }
        camera = null
        // Cleared so resume paths do not turn on the shade finder without a set-up camera.
        cameraSetUp = false
    }

    // ---- setup steps, run by CameraSetupTask ----

    /** Preview size, focus and orientation; frames go to the engine, the first one also marks the camera ready. */
    private fun initParameters() {
        // Throws when called without an open camera.
        val opened = camera ?: throw IllegalStateException("No camera")
        val parameters = opened.parameters
        var best: Camera.Size? = null
        for (size in parameters.supportedPreviewSizes) {
            // Takes the largest size up to MAX_PREVIEW_PIXELS: 1920x1080 (2,073,600) is taken,
            // 2560x1440 (3,686,400) is skipped, 1280x720 loses to 1920x1080. With no size under
            // the limit the camera keeps its current size.
            if (size.width.toLong() * size.height <= MAX_PREVIEW_PIXELS
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height)
        }
        if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        opened.parameters = parameters
        opened.setDisplayOrientation(CameraUtils.getDisplayOrientation(activity.windowManager.defaultDisplay.rotation, cameraId))
        opened.setAutoFocusMoveCallback(AutoFocusMoveListener())
        // Read back after setParameters so it is the size the camera accepted.
        val previewSize = opened.parameters.previewSize
        makeupController.getEngine().setCamera(opened, cameraId)
        makeupController.getEngine().setPreviewSize(previewSize)
        opened.setPreviewCallback(object : Camera.PreviewCallback {
            // A new callback object per setup, so each opened camera has its own first frame.
            private var first = true

            override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
                if (data == null) {
                    return
                }
                val frame = LiveMakeupCtrl.CameraFrame()
                frame.data = data
                frame.width = previewSize.width
                frame.height = previewSize.height
                // Microseconds, from the monotonic nanosecond clock.
                frame.timestamp = System.nanoTime() / 1000L
                frame.firstFrame = first
                frame.isFirstFrame = first
                makeupController.getEngine().processFrame(frame)
                if (first) {
                    first = false
                    // Emitted once per setup, after the engine has been given the frame.
                    onCameraReady.onNext(frame)
                }
            }
        })
        // One layout signal for the setup pipeline.
        cameraGLSurfaceView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                // Removes itself on its first call, so one signal is sent per setup.
                v.removeOnLayoutChangeListener(this)
                onCameraViewLaidOut.onNext(v)
            }
        })
        // Asks for a layout pass so the listener above gets called.
        cameraGLSurfaceView.requestLayout()
    }

    /** Keeps the preview hidden (false) until it shows a laid out frame. */
    private fun showPreview(visible: Boolean) {
        // Alpha rather than visibility, so the view stays laid out and keeps its surface while
        // hidden.
        cameraGLSurfaceView.alpha = if (visible) 1f else 0f
    }

    private fun startShadeFinderNow() {
        // Not turned on while an upload holds analyzing.
        if (cameraSetUp && !analyzing.get()) {
            makeupController.getEngine().enableShadeFinder(true)
        }
    }

    private fun startFocusNow() {
        // The focus flag is set even when no camera is open.
        LiveMakeupCtrl.setFocusMoving(true)
        val opened = camera ?: return
        try {
            // autoFocus throws a RuntimeException when the preview is not running, so the failure
            // is only logged.
            opened.autoFocus(null)
        } catch (e: RuntimeException) {
            Log.e(TAG, "autoFocus", e)
        }
    }

    /**
     * The shade finder pauses while the analysed frame is saved and uploaded; it resumes when the
     * upload has ended either way, and the temporary file is deleted.
     */
    private fun uploadFrame(frame: LiveMakeupCtrl.CameraFrame) {
        // Only one analysed frame gets through; later results are dropped until resumeShadeFinder
        // clears analyzing.
        if (!analyzing.compareAndSet(false, true)) {
            return
        }
        makeupController.getEngine().enableShadeFinder(false)
        // Any earlier upload pipeline is disposed before a new one is assigned.
        uploadDisposable.dispose()
        // The JPEG is written on an io thread, then uploaded; the temp file is deleted and the
        // resume task posted on success, error or dispose alike, since doFinally runs in all three
        // cases.
        uploadDisposable = Single.fromCallable(JpegExportCallable(frame))
                .subscribeOn(Schedulers.io())
                .flatMap { file -> S3UploadFunction.apply(file).doFinally(TempFileDeleteAction(file)) }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { handler.post(ShadeFinderResumeTask(this)) }
                .subscribe(UploadSuccessConsumer, UploadErrorConsumer)
    }

    companion object {
        private const val TAG = "ShadeFinderCameraCtrl"
        /**
         * 1920 * 1080 = 2,073,600 pixels, kept as Long so the area check cannot overflow Int.
         */
        private const val MAX_PREVIEW_PIXELS = 1920L * 1080L

        /**
         * These companion functions give the setup and focus tasks access to the controller's
         * private members.
         */
        fun initCameraParameters(ctrl: ShadeFinderCameraCtrl) = ctrl.initParameters()

        fun setCameraSetUp(ctrl: ShadeFinderCameraCtrl, setUp: Boolean) {
            ctrl.cameraSetUp = setUp
        }

        fun getCameraController(ctrl: ShadeFinderCameraCtrl): CameraController = ctrl.cameraController

        fun getOnCameraReady(ctrl: ShadeFinderCameraCtrl): ObservableSource<Any> = ctrl.onCameraReady

        fun getOnCameraViewLaidOut(ctrl: ShadeFinderCameraCtrl): Observable<Any> = ctrl.onCameraViewLaidOut

        fun setSetupDisposable(ctrl: ShadeFinderCameraCtrl, disposable: Disposable) {
            // The previous setup pipeline is disposed before it is replaced, so only one runs.
            ctrl.setupDisposable.dispose()
            ctrl.setupDisposable = disposable
        }

        fun getMakeupController(ctrl: ShadeFinderCameraCtrl): CameraExecutors = ctrl.makeupController

        /** Whether the preview shows. */
        fun setCameraFlag(ctrl: ShadeFinderCameraCtrl, visible: Boolean) = ctrl.showPreview(visible)

        fun getHandler(ctrl: ShadeFinderCameraCtrl): Handler = ctrl.handler

        fun startFocus(ctrl: ShadeFinderCameraCtrl) = ctrl.startFocusNow()

        fun startShadeFinder(ctrl: ShadeFinderCameraCtrl) = ctrl.startShadeFinderNow()
    }
}
