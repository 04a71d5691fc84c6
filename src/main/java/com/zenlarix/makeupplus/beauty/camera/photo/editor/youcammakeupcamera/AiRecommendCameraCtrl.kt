package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.Display
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.cyberlink.clgpuimage.CLMakeupLiveFilter
import com.cyberlink.clgpuimage.FilterGroup
import com.cyberlink.clgpuimage.FrameRenderer
import com.cyberlink.clgpuimage.GPUImage
import com.cyberlink.clgpuimage.Rotation
import com.google.common.collect.Range
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.Runnables
import com.google.common.util.concurrent.SettableFuture
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppSchedulers
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.MapEvent
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.makeup.MakeupResources
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ProductResponse
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.CloudBenchmark
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.GpuBenchmarkActivity
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.AiRecommendPreviewDialog
import com.pf.common.AppContext
import com.pf.common.android.PackageUtils
import com.pf.common.annotation.KeepAnnotation
import com.pf.common.concurrent.ThreadAssert
import com.pf.common.futures.FutureCallbackAdapter
import com.pf.common.futures.FutureHelper
import com.pf.common.permission.PermissionFlow
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.ClickListenerFactory
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.DimensionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.common.utility.ToastUtils
import com.pf.common.utility.ViewUtils
import com.pf.makeupcam.camera.CameraExecutors
import com.pf.makeupcam.camera.CaptureParams
import com.pf.makeupcam.camera.GPUImageCameraView
import com.pf.makeupcam.camera.LiveMakeupCtrl
import com.pf.makeupcam.utility.AspectRatio
import com.pf.makeupcam.utility.CameraUtils
import com.pf.makeupcam.utility.LiveMakeupBenchmark
import com.pf.ymk.engine.FaceData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import w.DeviceSize
import w.dialogs.AlertDialog
import w.dialogs.BackPressListener

/**
 * The host must call onCreateView once before anything else, then onResume/onPause pairs and
 * finally onDestroy. It registers itself as the surface callback in setupListeners, which is what
 * lets surface creation and destruction open and stop the camera.
 */
class AiRecommendCameraCtrl(val activity: FragmentActivity, private val baseSupport: ActivityHost, private var rootView: View, val cameraGLSurfaceView: GPUImageCameraView, private val cameraCtrlListener: CameraEventListener) : SurfaceHolder.Callback {
    /**
     * Assigned only by chooseCameraSize while openCamera runs, so reading it before a camera has
     * been opened once throws UninitializedPropertyAccessException.
     */
    private lateinit var benchmarkResult: LiveMakeupBenchmark.Result
    /**
     * Parent height recorded by setLayoutPadding on the main thread.
     */
    @Volatile
    private var viewHeight: Int = 0
    /**
     * Written by the filter group's onOutputSizeChanged and read by captureFuture on the capture
     * executor, hence volatile; until both output sides are positive every capture is cancelled.
     */
    @Volatile
    private var outputSizeReady: Boolean = false
    /**
     * Null while closed; openCamera and stopCamera change it under the instance lock, normally on
     * the camera executor.
     */
    private var camera: Camera? = null
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Set by the first successful requestCapture and cleared only when openCamera opens a fresh
     * camera, so each opened camera allows one capture.
     */
    private var futureStarted: Boolean = false
    private var lowEndDevice: Boolean = false
    private var uiSession: UiSession? = null
    /**
     * Resolved by selectCamera and used for Camera.open, the display orientation and the camera
     * info read per frame.
     */
    var cameraId: Int = 0
        private set
    private lateinit var display: Display

    private lateinit var cameraArea: View
    private lateinit var shotButton: View
    private lateinit var backButton: View
    private lateinit var shadowView: View
    private lateinit var transferingText: View
    private lateinit var snapHintText: View
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView
    private lateinit var bottomBackground: View

    /**
     * Fires onIdleTimeout; stopped during an upload and restarted in the upload chain's doFinally.
     */
    private val idleTimer: IdleTimer = IdleTimer()
    /**
     * Set by onResume and by the screen-on broadcast, cleared by onPause and screen-off; one of
     * the three flags openCamera checks.
     */
    private val started = AtomicBoolean(false)
    /**
     * Set only between onResume and onPause; also gates the camera key in the screen receiver.
     */
    private val resumed = AtomicBoolean(false)
    /**
     * Set when the surface exists (surfaceCreated or screen-on), cleared on surfaceDestroyed and
     * onPause.
     */
    private val surfaceReady = AtomicBoolean(false)
    /**
     * Receives, for each rendered preview frame, the milliseconds from frame arrival to render;
     * subscribeLayout waits for its first value.
     */
    private val frameDelaySubject: PublishSubject<Long> = PublishSubject.create<Long>()
    /**
     * Receives one item after the first layout of the GL view following each setLayoutPadding.
     */
    private val layoutSubject: PublishSubject<Any> = PublishSubject.create<Any>()
    /**
     * Closed once the preview becomes visible and again in onDestroy.
     */
    val sessionHolder = BusySession.SessionHolder()
    /**
     * When false, openCamera returns without doing anything.
     */
    @Volatile
    private var cameraAllowed: Boolean = true
    private var cameraIndex = -1
    /**
     * Runs posted Runnables on the main thread; its callback returns false, so plain messages fall
     * through to the default handling.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper(), NoopHandlerCallback())
    /**
     * The host's click listener factory when it has one, otherwise a new one; it wraps both button
     * listeners.
     */
    private val throttle: ClickListenerFactory = if (baseSupport.clickListenerFactory != null) baseSupport.clickListenerFactory else ClickListenerFactory()
    /**
     * Holds this controller only weakly, so queued camera work is dropped once the controller is
     * collected.
     */
    private val cameraRef: CameraCtrlRef = CameraCtrlRef(this)
    /**
     * Owns the live makeup control and its render thread; the scale type given here is replaced by
     * center-crop in onCreateView.
     */
    val makeupCamKernel = CameraExecutors(cameraGLSurfaceView, MakeupResources.getInstance(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER)
    /**
     * Starts already disposed so onPause can dispose it before any preview subscription exists.
     */
    private var previewDisposable: Disposable = Disposables.disposed()

    /**
     * If the surface appears before onResume, surfaceReady stays false here, and onResume then
     * leaves opening the camera to a later surfaceCreated.
     */
    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        Log.d(TAG, "surfaceCreated")
        if (started.get() && resumed.get()) {
            surfaceReady.set(true)
            cameraRef.openCamera()
        }
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
        Log.d(TAG, "surfaceChanged")
    }

    /**
     * surfaceReady is cleared before the stop is queued, so an open still waiting on the executor
     * finds canOpenCamera false and does nothing.
     */
    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        Log.d(TAG, "surfaceDestroyed")
        surfaceReady.set(false)
        cameraRef.stopCamera()
        setPreviewAlpha(false)
    }

    /**
     * Must run before every other method, because it assigns the display and all lateinit views.
     * Views come before listeners since the listeners use them; prepareCamera then installs the
     * filter group, after which live effects are switched off and the GPU image uses center-crop
     * scaling.
     */
    fun onCreateView() {
        display = activity.windowManager.defaultDisplay

        initViews()
        setupListeners()
        // The receiver registered here is unregistered in onDestroy.
        registerScreenReceiver()
        // Only records benchmark settings, and only when permissions are already held; it does not
        // open the camera.
        checkPermissionsAndStart()

        CameraUtils.setupWindow(activity)
        Log.d(TAG, "setIntentFromCamera to false")
        // Clears the shared status flags and detected faces so nothing from an earlier screen
        // carries over.
        StatusManager.getInstance().setPending(false)
        StatusManager.getInstance().setLocked(false)
        StatusManager.getInstance().setDetectedFaces(emptyList<FaceData>())

        prepareCamera()
        makeupCamKernel.liveMakeupCtrl.setCameraListener(null)
        makeupCamKernel.liveMakeupCtrl.setEffectsEnabled(false, false, false, false)
        cameraGLSurfaceView.gpuImage.setScaleType(GPUImage.ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER)
    }

    /**
     * Releases any capture lock left from before and keeps the shot button disabled until
     * openCamera's main-thread setup enables it. The flags are set before the open is queued, so
     * the executor's check in openCamera passes.
     */
    fun onResume() {
        Log.e(TAG, "Resume")
        LiveMakeupCtrl.setCaptureLocked(false)
        setShotEnabled(false)
        started.set(true)
        resumed.set(true)
        makeupCamKernel.liveMakeupCtrl.onResume()
        // With a ready surface the camera is queued to open now; otherwise surfaceCreated opens it
        // once it sees started and resumed.
        if (surfaceReady.get()) {
            cameraRef.openCamera()
        } else {
            setPreviewAlpha(false)
            cameraGLSurfaceView.visibility = View.INVISIBLE
            cameraGLSurfaceView.visibility = View.VISIBLE
        }
        // Orientation 0 resets the shot button to no rotation and zero margins.
        rotateShotButton(0)
        // A zero delay sends the first idle request right away; each run reschedules itself one
        // minute later.
        idleTimer.start(0L)
    }

    /**
     * The stop is queued first, then the flags are cleared so any open still queued behind it
     * finds them false. Live processing and the preview-reveal subscription end here too.
     */
    fun onPause() {
        Log.d(TAG, "Pause")
        cameraRef.stopCamera()
        started.set(false)
        resumed.set(false)
        surfaceReady.set(false)
        setPreviewAlpha(false)
        makeupCamKernel.liveMakeupCtrl.stopProcessing()
        makeupCamKernel.liveMakeupCtrl.onPause()
        previewDisposable.dispose()
    }

    fun onStop() {
        Log.d(TAG, "Stop")
    }

    /**
     * Unregistering a receiver that was never registered throws, so onCreateView must have run.
     */
    fun onDestroy() {
        Log.d(TAG, "Destroy")
        idleTimer.cancel()
        activity.unregisterReceiver(screenReceiver)
        makeupCamKernel.liveMakeupCtrl.release()
        sessionHolder.close()
    }

    /**
     * Back always resets the recommend options and asks the listener to exit.
     */
    fun onBackPressed(): Boolean {
        goBack(true)
        return false
    }

    /**
     * Cycles the camera on the camera executor: it is stopped and opened again.
     */
    fun refresh() {
        cameraRef.reopenCamera()
    }

    fun onWindowChanged() {

    }

    /**
     * Starts the preview of the open camera again, on the camera executor; nothing happens while
     * the camera is closed.
     */
    fun startPreview() {
        cameraRef.startPreview()
    }

    /**
     * Wraps the live filter in a FilterGroup whose size callback sets outputSizeReady; for example
     * 1080x1920 makes it true, while 0x1920 leaves it false.
     */
    private fun prepareCamera() {
        val wrapperSource: CLMakeupLiveFilter = makeupCamKernel.liveMakeupCtrl.liveFilter
        val droidOutput = object : FilterGroup() {
            override fun onOutputSizeChanged(width: Int, height: Int) {
                Log.d(TAG, "onOutputSizeChanged width $width height $height")
                super.onOutputSizeChanged(width, height)
                outputSizeReady = width > 0 && height > 0
            }
        }

        droidOutput.addFilter(wrapperSource)
        cameraGLSurfaceView.setFilter(droidOutput)
    }

    /**
     * Puts the result JSON under AI_RECOMMEND_CAM_RESULT with RESULT_OK and exits through
     * goBack(false), which keeps the recommend options. Nothing happens when the permission check
     * fails.
     */
    private fun onRecommendResult(result: RecommendResult) {
        if (PermissionChecker.of(activity).pass()) {
            val intent = Intent()
            intent.putExtra("AI_RECOMMEND_CAM_RESULT", result.toJson())
            activity.setResult(
                    Activity.RESULT_OK,
                    intent
            )
            goBack(false)
        }
    }

    /**
     * Subscribed on the io scheduler, so cropping, writing and uploading run off the main thread
     * and the subscriber runs on the main thread. The disposable belongs to the host, and
     * uiSession is closed in doFinally whether the chain succeeds or fails.
     */
    private fun onCaptureResult(result: LiveMakeupCtrl.CaptureResult?) {
        if (PermissionChecker.of(activity).pass()) {
            baseSupport.addDisposable(
                    Single.fromCallable {
                        // Only the cropped face is sent for the recommendation
                        bitmapFromResult(result) ?: throw PreProcessedImageException("Cannot crop the face from the captured photo")
                    }
                            .map { bitmap ->
                                val file = File.createTempFile("ai_recommend", ".jpg")
                                // use closes the stream even when compress throws; the JPEG is
                                // written at quality 100.
                                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                                file
                            }
                            .unsubscribeOn(AppSchedulers.BACKGROUND)
                            .flatMap { file ->
                                val deleteTempImageAction = Action { file.delete() }
                                // Cancels the pending idle task and blocks restarts, so no idle
                                // request runs during the upload.
                                idleTimer.stop()
                                // The temp file is deleted when the upload ends, whether it
                                // succeeds, fails or is disposed.
                                ConsultationModeUnit.uploadPhoto(file).map { it.toString() }
                                        .doFinally(deleteTempImageAction)
                            }
                            .flatMap { uploadUrl ->
                                Log.d(TAG, "uploadUrl: $uploadUrl")
                                // An empty upload result becomes an IOException, which the error
                                // branch reports.
                                if (TextUtils.isEmpty(uploadUrl)) {
                                    throw IOException("GetAIRecommendProducts failed!")
                                }
                                // The eye shadow option comes from the launching intent's
                                // MAIN_COLOR_EYE_SHADOW extra, false when it is absent.
                                NetworkRequestFactory.GetRecommendProductsRequest(uploadUrl,
                                        activity.intent.getBooleanExtra("MAIN_COLOR_EYE_SHADOW", false)
                                ).build().flatMap { productResponse ->
                                    Single.just(Pair(uploadUrl, productResponse))
                                }
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally {
                                idleTimer.setDisabled(false)
                                idleTimer.start(0L)
                                uiSession?.close()
                            }
                            .subscribeOn(Schedulers.io())
                            .subscribe({ photoUrlAndResponse ->
                                val uploadUrl: String = photoUrlAndResponse.first
                                val response: ProductResponse = photoUrlAndResponse.second

                                Log.d(TAG, "photoUrl: $uploadUrl")
                                Log.d(TAG, "response: $response")

                                Log.d(TAG, "response errorCode: ${response.errorCode}")
                                Log.d(TAG, "response errorType: ${response.errorType}")
                                Log.d(TAG, "response sessionId: ${response.sessionId}")

                                // Any non-empty product list finishes the screen; otherwise the
                                // options are reset and an error dialog is shown, with the face
                                // message only for an INVALIDFACE status.
                                if (hasProducts(response)) {
                                    val info = AiRecommendCameraCtrl.ProductsInfo(listOf(uploadUrl), response.products, response.misc)
                                    Log.d(TAG, "has products countlyEvent: ${response.countlyEvent}")
                                    onRecommendResult(RecommendResult(info, response.sessionId))
                                } else {
                                    Log.d(TAG, "no products countlyEvent: ${response.countlyEvent}")
                                    ConsultationModeUnit.AiRecommendHelper.resetOptions()
                                    showCameraError(if (isInvalidFaceError(response)) R.string.ai_recommend_face_incorrect_message else R.string.ai_recommend_no_products_message)
                                }

                                // The response's event info is sent for both outcomes.
                                sendEvent(response.countlyEvent)
                            }, { e ->
                                Log.d(TAG, "error: ", e)
                                ConsultationModeUnit.AiRecommendHelper.resetOptions()

                                // Only a failed face crop sends the no-face event; every error
                                // then shows a dialog whose message depends on network
                                // connectivity.
                                if (e is PreProcessedImageException) {
                                    sendNoFaceEvent()
                                }

                                showCameraError(if (YMKNetworkAPI.isNetworkConnected()) R.string.ai_recommend_face_incorrect_message else R.string.network_not_available)
                            })
            )
        }
    }

    /**
     * A null response counts as no invalid-face error.
     */
    private fun isInvalidFaceError(response: ProductResponse?): Boolean {
        Log.d(TAG, "isInvalidFaceError response status: " + response?.status)
        return response != null && response.status == YMKNetworkAPI.ResponseStatus.INVALIDFACE
    }

    /**
     * True only for a non-null response with at least one product.
     */
    private fun hasProducts(response: ProductResponse?): Boolean {
        return response != null && !CollectionUtils.isEmpty(response.products)
    }

    /**
     * Only the first event map is sent, copied into a mutable map; an empty list sends nothing.
     */
    private fun sendEvent(events: ProductResponse.ResponseErrorInfo) {
        val list = events.events
        if (!CollectionUtils.isEmpty(list)) {
            val map = list[0]

            Log.d(TAG, "sendEvent")
            MapEvent.Builder(map.toMutableMap()).send()
        }
    }

    /**
     * Sends a fixed failure event with an empty analyzing time.
     */
    private fun sendNoFaceEvent() {
        val emptyString = ""
        val map = mapOf(
                "event_name" to "YMK_AI_Transfer_Result",
                "operation" to "analyze_failed",
                "analyzing_time" to emptyString,
                "fail_reason" to "no_face",
                "upload_option" to "take_photo",
                "ver" to "1")

        MapEvent.Builder(map.toMutableMap()).send()
    }

    /**
     * However the dialog is dismissed, it releases the capture lock, queues a camera reopen and
     * restores the capture UI, which is how the screen returns to shooting after any error. It is
     * shown only when the permission check passes.
     */
    private fun showCameraError(messageRes: Int) {
        if (PermissionChecker.of(activity).pass()) {
            val dialog = AlertDialog.Builder(activity)
                    .noTitle()
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .setMessage(messageRes)
                    .create()
            dialog.setOnDismissListener {
                LiveMakeupCtrl.setCaptureLocked(false)
                cameraRef.reopenCamera()
                resetCaptureUi()
            }
            dialog.show()
        }
    }

    /**
     * The host session must be a UiSession, or the cast throws ClassCastException. The session
     * hides the back button, and a back press during it exits the screen; the shot button stays
     * visible but half transparent and unclickable.
     */
    private fun startCaptureUi() {
        if (PermissionChecker.of(activity).pass()) {
            uiSession = baseSupport.createSession(0L, 0) as UiSession

            uiSession?.setEnabled(true)
            uiSession?.hideViews(ViewUtils.findViews(activity as Activity, R.id.cameraBackButton))
            uiSession?.showDialog(object : BackPressListener {
                override fun onBackPressed(): Boolean {
                    goBack(true)
                    return false
                }
            })
            shadowView.visibility = View.VISIBLE
            showTransferring()
            shotButton.isClickable = false
            shotButton.alpha = 0.5f
        }
    }

    /**
     * Undoes startCaptureUi and hideShotPanel but leaves closing uiSession to its callers.
     */
    private fun resetCaptureUi() {
        shadowView.visibility = View.GONE
        showHintText()
        backButton.visibility = View.VISIBLE
        shotButton.isClickable = true
        shotButton.alpha = 1.0f
        shotButton.visibility = View.VISIBLE
        bottomBackground.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE hides the panel and keeps its layout space.
     */
    private fun hideShotPanel() {
        shotButton.visibility = View.INVISIBLE
        bottomBackground.visibility = View.INVISIBLE
    }

    /**
     * Swaps the hint text for the fading-in transferring text.
     */
    private fun showTransferring() {
        val fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.bc_fade_in)
        transferingText.startAnimation(fadeInAnimation)
        transferingText.visibility = View.VISIBLE
        snapHintText.visibility = View.GONE
    }

    /**
     * Swaps the transferring text for the fading-in hint text.
     */
    private fun showHintText() {
        transferingText.visibility = View.GONE
        val fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.bc_fade_in)
        snapHintText.startAnimation(fadeInAnimation)
        snapHintText.visibility = View.VISIBLE
    }

    /**
     * Hides or shows the preview through alpha only, leaving the view's visibility, and so its
     * surface, unchanged.
     */
    private fun setPreviewAlpha(enable: Boolean) {
        val alphaValue = if (enable) 1.0f else 0.0f
        cameraGLSurfaceView.alpha = alphaValue
    }

    /**
     * Display rotation codes map 1 to 90 and 3 to 270 degrees; any other value, such as 2, gives
     * 0. Margins are zeroed on every call.
     */
    fun rotateShotButton(orientation: Int) {
        val angle: Float
        when (orientation) {
            1 -> angle = 90.0f
            3 -> angle = 270.0f
            else -> angle = 0.0f
        }
        val params = shotButton.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(0, 0, 0, 0)
        shotButton.layoutParams = params
        shotButton.rotation = angle
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails with ClassCastException where
     * the result is used.
     */
    fun <V : View> findViewById(id: Int): V {
        return rootView.findViewById<View>(id) as V
    }

    /**
     * Every id looked up here must exist in rootView; the watermark and the capture UI are put
     * into their starting state right away.
     */
    private fun initViews() {
        cameraArea = findViewById<View>(R.id.CameraArea)
        shotButton = findViewById<View>(R.id.aiRecommendShotButton)
        backButton = findViewById<View>(R.id.cameraBackButton)
        shadowView = findViewById<View>(R.id.aiRecommendShadowView)
        transferingText = findViewById<View>(R.id.aiRecommendTransferingText)
        snapHintText = findViewById<View>(R.id.aiRecommendSnapHintText)
        defaultWatermark = findViewById<View>(R.id.consultation_watermark)
        brandWatermark = findViewById<View>(R.id.consultation_watermark_with_brand) as ImageView

        bottomBackground = findViewById<View>(R.id.cameraPanel)
        setupWatermark()
        resetCaptureUi()
    }

    /**
     * Adding this controller as surface callback is what makes surfaceCreated and surfaceDestroyed
     * drive the camera.
     */
    private fun setupListeners() {
        cameraGLSurfaceView.keepScreenOn = true
        cameraGLSurfaceView.holder.addCallback(this)

        shotButton.setOnClickListener(
                throttle.wrap(View.OnClickListener { onShotClicked() })
        )

        backButton.setOnClickListener(
                throttle.wrap(View.OnClickListener {
                    // Back exits only if it can take the capture lock, so it is ignored while a
                    // capture holds it; the lock stays taken after exit.
                    if (LiveMakeupCtrl.compareAndSetCaptureLocked(false, true)) {
                        goBack(true)
                    }
                })
        )

        val displays = activity.windowManager.defaultDisplay
        displays.rotation
    }

    /**
     * The capture UI is shown before the capture is requested, and the future's callbacks clean it
     * up.
     */
    private fun onShotClicked() {
        startCaptureUi()
        FutureHelper.addCallback(requestCapture(), object : FutureCallbackAdapter<LiveMakeupCtrl.CaptureResult>() {
            override fun onSuccess(result: LiveMakeupCtrl.CaptureResult?) {
                Log.d(TAG, "shotButton onSuccess result: $result")
                // The dialog is built on the main thread since the future may complete on a
                // capture thread.
                AppContext.runOnMainThread(Runnable {
                    val aiRecommendPreviewDialog = AiRecommendPreviewDialog(activity as Activity)
                    aiRecommendPreviewDialog.setPreviewImage(
                            result?.originalResultImage
                    )

                    aiRecommendPreviewDialog.setListener(object : AiRecommendPreviewDialog.AiRecommendPreviewDialogListener {
                        // Hides the shot panel and starts the crop-and-upload chain for this
                        // capture.
                        override fun onApply() {
                            Log.d(TAG, "AiRecommendPreviewDialog onOkClicked")
                            hideShotPanel()
                            onCaptureResult(result)
                        }

                        // The camera was stopped when the capture started, so cancelling releases
                        // the lock, reopens the camera and restores the shooting UI.
                        override fun onCancel() {
                            Log.d(TAG, "AiRecommendPreviewDialog onCancelClicked")
                            uiSession?.close()
                            LiveMakeupCtrl.setCaptureLocked(false)
                            cameraRef.reopenCamera()
                            resetCaptureUi()
                        }
                    })
                    aiRecommendPreviewDialog.show()
                })
            }

            // This also receives CameraBusyException and the cancelled future when the output size
            // is not ready. Dismissing the timeout dialog then releases the lock and reopens the camera.
            override fun onFailure(e: Throwable) {
                Log.e(TAG, "shotButton click", e)
                uiSession?.close()
                showCaptureTimeout()
            }
        })
    }

    /**
     * Posted so the dialog is created on the main thread even when called from a future callback.
     */
    private fun showCaptureTimeout() {
        mainHandler.post { showCameraError(R.string.camera_take_picture_time_out) }
    }

    /**
     * Screen off only clears started. Screen on sets started and surfaceReady but does not open
     * the camera itself. The camera key acts as the shot button while that button is usable.
     */
    private fun registerScreenReceiver() {
        val filter = IntentFilter()
        filter.addAction("android.intent.action.SCREEN_ON")
        filter.addAction("android.intent.action.SCREEN_OFF")
        filter.addAction("android.intent.action.CAMERA_BUTTON")
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == "android.intent.action.SCREEN_OFF") {
                    started.set(false)
                } else if (intent.action == "android.intent.action.SCREEN_ON") {
                    started.set(true)
                    surfaceReady.set(true)
                } else if (intent.action == "android.intent.action.CAMERA_BUTTON") {
                    // The camera key only shoots while resumed and while the shot button is
                    // enabled and clickable, meaning a camera is open and no capture is running.
                    if (resumed.get() && shotButton.isEnabled && shotButton.isClickable) {
                        onShotClicked()
                    }
                }
                Log.e("isScreenOn", started.get().toString())
            }
        }
        activity.registerReceiver(screenReceiver, filter)
    }

    /**
     * Three outcomes: brand enabled with a watermark URI shows only the brand image; brand enabled
     * without a URI shows only the default watermark; brand disabled hides both.
     */
    private fun setupWatermark() {
        var visibility = View.GONE
        if (QuickLaunchPreferenceHelper.BrandSettings.isBrandEnabled()) {
            val brandWatermarkUri = QuickLaunchPreferenceHelper.BrandSettings.getWatermarkUri()
            if (!TextUtils.isEmpty(brandWatermarkUri)) {
                brandWatermark.setImageURI(Uri.parse(brandWatermarkUri))
                visibility = View.VISIBLE
                brandWatermark.visibility = visibility
                defaultWatermark.visibility = View.GONE
                return
            }
            defaultWatermark.visibility = View.VISIBLE
        } else {
            defaultWatermark.visibility = visibility
        }
        brandWatermark.visibility = visibility
    }

    /**
     * Disabling also makes both buttons unclickable, while enabling only sets enabled, so
     * resetCaptureUi is what restores the shot button's clickability.
     */
    private fun setShotEnabled(enabled: Boolean) {
        val views = ViewUtils.of(shotButton, backButton)
        if (!enabled) {
            views.setClickable(false)
        }
        views.setEnabled(enabled)
    }

    /**
     * Runs on the camera executor; it disables the buttons, closes the camera and stops
     * processing, then openCamera opens it again if the three flags still allow it.
     */
    private fun reopenCamera() {
        ThreadAssert.checkWorkerThread()
        Log.e(TAG, "reopenCamera")
        activity.runOnUiThread { setShotEnabled(false) }
        stopCamera()
        val ctrl = makeupCamKernel.liveMakeupCtrl
        if (ctrl != null) {
            ctrl.stopProcessing()
        }
        openCamera()
    }

    /**
     * Synchronized with stopCamera so open and stop cannot interleave. A new camera is opened only
     * when none is open and the surface is ready while started and resumed; with a camera already
     * open it just re-enables the shot button.
     */
    @Synchronized
    private fun openCamera() {
        ThreadAssert.checkWorkerThread()

        if (!cameraAllowed) {
            return
        }

        val canOpenCamera = surfaceReady.get() && started.get() && resumed.get()

        if (camera == null && canOpenCamera) {
            try {
                selectCamera(1)
                try {
                    // If opening fails, a toast is shown and the screen exits.
                    camera = Camera.open(cameraId)
                } catch (e: Exception) {
                    if (camera != null) {
                        try {
                            camera?.release()
                        } catch (e2: Exception) {
                            // the camera is dropped anyway
                        }
                    }

                    camera = null
                    if (!PackageUtils.isPackageInstalled(Globals.getInstance(), "com.huawei.pmplus")
                            && !PackageUtils.isPackageInstalled(Globals.getInstance(), "com.lbe.security.miui")
                            && !"Xiaomi".equals(Build.MANUFACTURER, true)
                            && !"HUAWEI".equals(Build.MANUFACTURER, true)) {
                        ToastUtils.show(R.string.camera_permission_warning_message) //show turn on camera permission
                    } else {
                        ToastUtils.show(R.string.camera_permission_warning_message)
                    }
                    goBack(true)
                    return
                }

                // A fresh camera allows one new capture.
                futureStarted = false
                chooseCameraSize()
                // Read after chooseCameraSize has written them, so they already hold the chosen
                // preview size, picture size and focus mode.
                val parameters = camera?.parameters
                rotateDisplay()
                camera?.parameters = parameters
                val width = benchmarkResult.previewSize.width
                val height = benchmarkResult.previewSize.height
                // The callback is sized to the chosen preview size and feeds every frame to the
                // live makeup control.
                camera?.setPreviewCallback(PreviewFrameCallback(width, height))
                makeupCamKernel.liveMakeupCtrl.setCamera(camera, cameraId)
                // Processing starts on the render thread before the main-thread layout work queued
                // next.
                startPreviewOnExecutor()
                setupParameters(width, height)
            } catch (e: Exception) {
                if (camera != null) {
                    camera?.release()
                    camera = null
                }
                activity.runOnUiThread {
                    ToastUtils.ToastBuilder()
                            .withDefaults()
                            .setMessage(DimensionUtils.getString(R.string.launcherNoCameraAvailable))
                            .show()
                    goBack(true)
                }
            }

            return
        }

        // Camera already open: only the buttons are turned back on.
        if (camera != null) {
            activity.runOnUiThread { setShotEnabled(true) }
        }
    }

    /**
     * Does nothing when closed. The renderer's frame-rate listener and pending frames are cleared
     * before the preview stops, and each camera call has its own catch, so the camera always ends
     * up null.
     */
    @Synchronized
    fun stopCamera() {
        if (camera == null) {
            return
        }
        Log.e(TAG, "stopCamera")
        cameraGLSurfaceView.setRenderFrameRateListener(null)
        makeupCamKernel.liveMakeupCtrl.clearPendingFrames()
        try {
            camera?.stopPreview()
        } catch (e: Exception) {
            Log.e(TAG, "stopCamera", e)
        }

        makeupCamKernel.liveMakeupCtrl.onCameraReleased()
        try {
            camera?.release()
        } catch (e: Exception) {
            Log.e(TAG, "stopCamera", e)
        }

        camera = null
    }

    /**
     * Needs an open camera, since Size is built from it. A saved device size with both sides
     * positive selects a fixed 16:9 or 4:3 search, otherwise any ratio is allowed. The fps cap,
     * the pixel-area cap from the saved benchmark size and a threshold of 15 go to the benchmark
     * search, whose preview size is applied to the camera and the live filter.
     */
    private fun chooseCameraSize(): Camera.Size {
        val parameters = if (camera != null) camera!!.parameters else null
        val sizes = if (parameters != null) parameters.supportedPreviewSizes else null
        var ratio = AspectRatio.RATIO_16_TO_9
        var customLayout = false
        val customAspect = QuickLaunchPreferenceHelper.CameraSettings.getDeviceModelSize()
        if (customAspect.width > 0 && customAspect.height > 0) {
            ratio = if (AspectRatio.RATIO_16_TO_9.matches(customAspect.width, customAspect.height)) AspectRatio.RATIO_16_TO_9 else AspectRatio.RATIO_4_TO_3
            customLayout = true
        }
        val fps = QuickLaunchPreferenceHelper.CameraSettings.getPreviewFps()
        val maxRes = QuickLaunchPreferenceHelper.CameraSettings.getBenchmarkSize()
        // Pixel area limit; for example a 1280x720 benchmark size gives 921600.
        val maxX: Float = (maxRes.width * maxRes.height).toFloat()
        benchmarkResult = if (customLayout) {
            LiveMakeupBenchmark.GetOptimalPreviewSize(
                    ratio.value,
                    sizes,
                    fps,
                    maxX,
                    benchmarkThreshold()
            )
        } else {
            LiveMakeupBenchmark.GetOptimalPreviewSizeAnyRatio(
                    sizes,
                    fps,
                    maxX,
                    benchmarkThreshold()
            )
        }

        val size = camera!!.Size(
                benchmarkResult.previewSize.width,
                benchmarkResult.previewSize.height
        )
        if (parameters != null) {
            makeupCamKernel.liveMakeupCtrl.liveFilter.setFrameSize(size.width, size.height)

            parameters.setPreviewSize(size.width, size.height)
            parameters.previewFormat = ImageFormat.NV21
            val pictureSizes = parameters.supportedPictureSizes
            // The picture size is set only when a supported picture size matches the preview size
            // exactly.
            for (size2 in pictureSizes) {
                if (size2.width == size.width) {
                    if (size2.height == size.height) {
                        parameters.setPictureSize(size.width, size.height)
                    }
                }
            }
            val focusModes = parameters.supportedFocusModes
            // Auto focus is preferred, then continuous-picture; with neither, the focus mode is
            // left unchanged.
            if (focusModes.contains("auto")) {
                parameters.focusMode = "auto"
            } else if (focusModes.contains("continuous-picture")) {
                parameters.focusMode = "continuous-picture"
            }

            camera?.parameters = parameters
        }
        makeupCamKernel.liveMakeupCtrl.setPreviewSize(size)
        // A 640x480 preview or a negative benchmark level marks the device as low end.
        lowEndDevice = (benchmarkResult.previewSize.width == 640 && benchmarkResult.previewSize.height == 480) ||
                benchmarkResult.level < 0
        return size
    }

    /**
     * The display orientation is derived from the current display rotation and the selected
     * camera.
     */
    private fun rotateDisplay() {
        val orientation = CameraUtils.getDisplayOrientation(display.rotation, cameraId)
        camera?.setDisplayOrientation(orientation)
    }

    private fun startPreviewOnExecutor() {
        makeupCamKernel.runOnRenderThread(Runnable { makeupCamKernel.liveMakeupCtrl.startProcessing() })
    }

    /**
     * Posted because openCamera runs on a worker thread. The order is: layout, enable the shot
     * button, wait for the first frame, hide the preview, then queue the preview start on the
     * camera executor; errors are only logged.
     */
    private fun setupParameters(width: Int, height: Int) {
        mainHandler.post(Runnable {
            try {
                setLayoutPadding(width, height)
                setShotEnabled(true)
                subscribeLayout()
                resetPreviewAlpha()
                cameraRef.startPreview()
            } catch (e: Exception) {
                Log.e(TAG, "setupCameraParameters error: ", e)
            }
        })
    }

    /**
     * Only frames rendered after this subscription count, since the subjects do not replay. One
     * pair completes the stream, revealing the preview and closing sessionHolder; errors are
     * ignored.
     */
    private fun subscribeLayout() {
        // Show the preview once a frame is rendered and the view is laid out (or after 5 seconds)
        previewDisposable = Observable.zip<Long, Any, Long>(
                frameDelaySubject,
                Observable.mergeArray<Any>(Observable.timer(5L, TimeUnit.SECONDS), layoutSubject),
                BiFunction<Long, Any, Long> { delay, _ -> delay })
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    setPreviewAlpha(true)
                    sessionHolder.close()
                }
                .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer())
    }

    /**
     * Ends with alpha 0, so the preview stays hidden until subscribeLayout reveals it.
     */
    private fun resetPreviewAlpha() {
        setPreviewAlpha(true)
        setPreviewAlpha(false)
    }

    /**
     * Runs on the main thread and needs a laid-out parent. The preview is scaled to the parent's
     * width along its short side; for example 1280x720 in a 1080-wide parent gives 1280*1080/720 =
     * 1920. A one-shot layout listener then signals layoutSubject after the requested layout.
     */
    private fun setLayoutPadding(previewWidth: Int, previewHeight: Int) {
        val parent = cameraArea.parent as ViewGroup
        val width = parent.width
        val height = parent.height
        viewHeight = height
        val shortSide = if (previewWidth > previewHeight) previewHeight else previewWidth
        val longSide = if (previewWidth > previewHeight) previewWidth else previewHeight
        val scaledHeight = longSide * width / shortSide
        val rect = BaseCameraCtrl.computeLetterboxRect(shortSide, longSide, width, height, scaledHeight, scaledHeight)
        setPadding(cameraArea, rect)
        cameraGLSurfaceView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                view.removeOnLayoutChangeListener(this)
                layoutSubject.onNext(this)
            }
        })
        cameraGLSurfaceView.requestLayout()
    }

    /**
     * Sets all four paddings of the view to zero.
     */
    private fun setPadding(view: View, rect: Rect) {
        view.setPadding(0, 0, 0, 0)
    }

    /**
     * Stores whatever id CameraUtils resolves for the index.
     */
    fun selectCamera(index: Int) {
        cameraId = CameraUtils.resolveCameraId(index)
    }

    /**
     * Checks the camera and external-storage write permissions listed by permissions().
     */
    fun hasPermissions(): Boolean {
        return PermissionFlow.hasPermissions(activity, AiRecommendCameraCtrl.permissions())
    }

    /**
     * Only exits through the back key reset the recommend options; a finished recommendation keeps
     * them.
     */
    fun goBack(fromBackKey: Boolean) {
        if (fromBackKey) {
            ConsultationModeUnit.AiRecommendHelper.resetOptions()
        }
        cameraCtrlListener.onExit()
    }

    /**
     * Without permissions nothing happens. If a benchmark is already stored, only the low-end flag
     * is refreshed. Otherwise a cloud result, if any, is turned into camera levels and stored and
     * marked done; with no cloud result nothing is saved, so the check runs again on the next
     * start.
     */
    fun checkPermissionsAndStart() {
        if (!hasPermissions()) {
            return
        }
        if (QuickLaunchPreferenceHelper.CameraSettings.isBenchmarkDone()) {
            CameraCapabilities.updateLowEnd()
            return
        }

        val data = CloudBenchmark.getResult()
        data?.let {
            QuickLaunchPreferenceHelper.CameraSettings.setBenchmarkVersion(it.source)
            val params = it.model
            val maxRes = DeviceSize(params.res_width, params.res_height)
            // For example a 1280x720 cloud size gives 921600.
            val maxX = (maxRes.width * maxRes.height).toFloat()
            // Index 1 is estimated as the front result and index 0 as the back result.
            val frontResult = CameraUtils.estimateBenchmark(1, params.fps, maxX)
            val backResult = CameraUtils.estimateBenchmark(0, params.fps, maxX)
            applyBenchmark(
                    GpuBenchmarkActivity.BenchmarkResult
                            .Builder()
                            .setSize(maxRes)
                            .setCpuFps(params.cpu_fps)
                            .setGpuFps(params.fps)
                            .setFrontLevel(CameraUtils.benchmarkLevel(frontResult))
                            .setBackLevel(CameraUtils.benchmarkLevel(backResult))
                            .build()
            )
            QuickLaunchPreferenceHelper.CameraSettings.setBenchmarkSize(maxRes)
            QuickLaunchPreferenceHelper.CameraSettings.markBenchmarkDone()
        }
    }

    /**
     * Fails at once with IllegalStateException when no camera is open. Otherwise it takes the
     * capture lock by compare-and-set and fails with CameraBusyException when the lock is already
     * held or this camera has already captured once.
     */
    private fun requestCapture(): ListenableFuture<LiveMakeupCtrl.CaptureResult> {
        if (camera == null) {
            return Futures.immediateFailedFuture(IllegalStateException("Camera is closed."))
        } else if (LiveMakeupCtrl.compareAndSetCaptureLocked(false, true) && !futureStarted) {
            futureStarted = true
            val settableFuture = SettableFuture.create<LiveMakeupCtrl.CaptureResult>()
            // Buttons are disabled on the calling thread before the capture is queued.
            setShotEnabled(false)
            CameraExecutors.CAPTURE_EXECUTOR.execute(Runnable {
                val future = captureFuture()
                // The returned future completes, fails or is cancelled along with the capture
                // future.
                settableFuture.setFuture(future)
            })
            return settableFuture
        }
        return Futures.immediateFailedFuture(CameraBusyException())
    }

    /**
     * Runs on the capture executor. When the output size is not ready it re-enables the buttons
     * and returns a cancelled future, which reaches onShotClicked's onFailure. Once capture starts
     * the camera is stopped, so the preview stays frozen until a reopen.
     */
    private fun captureFuture(): ListenableFuture<LiveMakeupCtrl.CaptureResult> {
        if (!outputSizeReady) {
            mainHandler.post(Runnable { setShotEnabled(true) })
            return Futures.immediateCancelledFuture()
        }
        val settableFuture = SettableFuture.create<LiveMakeupCtrl.CaptureResult>()
        val captureParams = CaptureParams.Builder().setKeepOriginal(true).build()
        makeupCamKernel.liveMakeupCtrl.capture(object : LiveMakeupCtrl.CaptureCallback {
            override fun onCaptured(captureResult: LiveMakeupCtrl.CaptureResult) {
                settableFuture.set(captureResult)
            }

            override fun onCaptureStarted() {
                cameraRef.stopCamera()
            }
        }, captureParams)
        return settableFuture
    }

    /**
     * Sends the products request on the io scheduler and discards its result; errors go to the
     * shared error consumer and the host owns the disposable.
     */
    private fun onIdleTimeout() {
        val request = NetworkRequestFactory.GetRecommendProductsFactory().build().subscribeOn(Schedulers.io())
        baseSupport.addDisposable(request.subscribe(Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER))
    }

    /**
     * Fixed threshold passed to both preview-size searches.
     */
    private fun benchmarkThreshold(): Float {
        return 15.0f
    }

    // Every preview frame size is accepted.
    private fun isZoomAllowed(range: Range<Float>, height: Int, width: Int): Boolean {
        return true
    }

    /**
     * Serialized by Gson, so the field names photoURL, products and misc become the JSON keys.
     */
    @KeepAnnotation
    class ProductsInfo {
        private val photoURL: List<String>
        private val products: List<ProductResponse.ResponseProduct>
        private val misc: ProductResponse.ResponseMisc

        constructor(photoURL: List<String> = emptyList(), products: List<ProductResponse.ResponseProduct> = emptyList(), misc: ProductResponse.ResponseMisc = ProductResponse.ResponseMisc()) {
            this.photoURL = photoURL
            this.products = products
            this.misc = misc
        }

        fun toJson(): String {
            return GSON.toJson(this)
        }
    }

    /**
     * Its JSON nests productsInfo and adds sessionId; the no-argument constructor gives empty
     * lists, a default misc object and an empty session id.
     */
    @KeepAnnotation
    class RecommendResult (val productsInfo: AiRecommendCameraCtrl.ProductsInfo, private val sessionId: String) {
        constructor() : this(AiRecommendCameraCtrl.ProductsInfo(), "")

        fun toJson(): String {
            return GSON.toJson(this)
        }
    }

    /**
     * Each call reads the weak reference once and returns silently if the controller is gone; the
     * work itself runs on the camera executor.
     */
    private class CameraCtrlRef(cameraCtrl: AiRecommendCameraCtrl) {
        private val executor: Executor = CameraExecutors.CAMERA_EXECUTOR
        private val cameraCtrlWeakRef: Reference<AiRecommendCameraCtrl> = WeakReference(cameraCtrl)

        /**
         * Starts the preview only when a camera is open. If starting throws, the camera is
         * released and cleared, yet the preview state is still set to 1.
         */
        fun startPreview() {
            executor.execute {
                val cameraCtrl = cameraCtrlWeakRef.get()
                if (cameraCtrl != null && cameraCtrl.camera != null) {
                    try {
                        cameraCtrl.camera?.startPreview()
                    } catch (e: Exception) {
                        try {
                            cameraCtrl.camera?.release()
                        } catch (e2: Exception) {
                            // the camera is dropped anyway
                        }

                        cameraCtrl.camera = null
                    }
                    cameraCtrl.makeupCamKernel.liveMakeupCtrl.setPreviewState(1)
                }
            }
        }

        /**
         * The buttons are disabled on the calling thread before the open is queued.
         */
        fun openCamera() {
            val cameraCtrl = cameraCtrlWeakRef.get() ?: return
            cameraCtrl.setShotEnabled(false)
            executor.execute { cameraCtrl.openCamera() }
        }

        fun reopenCamera() {
            val cameraCtrl = cameraCtrlWeakRef.get() ?: return
            executor.execute { cameraCtrl.reopenCamera() }
        }

        fun stopCamera() {
            val cameraCtrl = cameraCtrlWeakRef.get() ?: return
            executor.execute { cameraCtrl.stopCamera() }
        }
    }

    /**
     * A new instance is attached each time a camera opens, so firstFrame and the last size start
     * over per camera.
     */
    private inner class PreviewFrameCallback(val previewWidth: Int, val previewHeight: Int) : Camera.PreviewCallback {

        /**
         * True only for the first callback; cleared in finally, even when that frame is dropped or
         * processing throws.
         */
        private var firstFrame = true
        /**
         * Lets only one setLayoutPadding be posted for each run of rejected frames.
         */
        private var frameReady = true
        private val screenRatio: Float = computeScreenRatio()
        private val ratio: Float = previewWidth.toFloat() / previewHeight
        private val previewRatio: Float = ratio
        /**
         * Open range of width/height ratios within 0.1 of the preview's; for 1280x720 that is
         * about 1.678 to 1.878.
         */
        private val ratioRange: Range<Float> = Range.open(previewRatio - 0.1f, previewRatio + 0.1f)
        /**
         * Size most recently handed to the live makeup control, used to notice when the crop
         * changes.
         */
        private var lastWidth: Int = previewWidth
        private var lastHeight: Int = previewHeight

        private fun computeScreenRatio(): Float {
            val point = Point()
            display.getSize(point)
            return point.y.toFloat() / point.x
        }

        /**
         * The arrival time is taken before any work so the render delay covers cropping and
         * queuing. Null data is skipped, and the renderer's current frame size decides the crop.
         */
        override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
            val frameStartTime = System.currentTimeMillis()

            if (data == null) {
                return
            }

            try {
                val outputWidth = cameraGLSurfaceView.gpuImage.renderer.frameWidth
                val outputHeight = cameraGLSurfaceView.gpuImage.renderer.frameHeight

                // A rejected frame posts one layout pass and is dropped.
                if (!isZoomAllowed(ratioRange, outputHeight, outputWidth)) {
                    if (frameReady) {
                        frameReady = false
                        mainHandler.post { this@AiRecommendCameraCtrl.setLayoutPadding(this@PreviewFrameCallback.previewWidth, this@PreviewFrameCallback.previewHeight) }
                    }
                    return
                }
                frameReady = true

                val frame = buildFrame(data, camera, outputWidth, outputHeight)
                frame.renderListener = object : FrameRenderer.FrameListener<FrameRenderer.Frame> {
                    override fun onFrameRendered(renderedFrame: FrameRenderer.Frame) {
                        // For example, a frame arriving at 1000 ms and rendered at 1033 ms emits
                        // 33.
                        val newValue: Long = System.currentTimeMillis() - frameStartTime
                        frameDelaySubject.onNext(newValue)
                    }

                    override fun onFrameDropped(droppedFrame: FrameRenderer.Frame) {

                    }
                }

                makeupCamKernel.liveMakeupCtrl.processFrame(frame)
            } finally {
                firstFrame = false
            }
        }

        /**
         * When the cropped size differs from the last one, the new size goes to the live makeup
         * control (only with a camera) and to the live filter.
         */
        private fun buildFrame(data: ByteArray, camera: Camera?, outputWidth: Int, outputHeight: Int): LiveMakeupCtrl.PreviewFrame {
            val frame = buildFrameData(data, previewWidth, previewHeight, outputWidth, outputHeight)
            if (frame.width != lastWidth || frame.height != lastHeight) {
                lastWidth = frame.width
                lastHeight = frame.height
                if (camera != null) {
                    makeupCamKernel.liveMakeupCtrl.setPreviewSize(
                            camera.Size(
                                    lastWidth,
                                    lastHeight
                            )
                    )
                }
                val ctrl = makeupCamKernel.liveMakeupCtrl
                ctrl.liveFilter.setFrameSize(lastWidth, lastHeight)
            }
            return frame
        }

        /**
         * Starts with the raw preview size. If the camera info cannot be read, the frame goes out
         * uncropped. The rotation is (360 - (sensor orientation + display degrees) % 360) % 360;
         * with sensor 270 and display 0 that is 90, so the output width and height stay in place,
         * while 0 or 180 swaps them.
         */
        private fun buildFrameData(data: ByteArray, previewWidth: Int, previewHeight: Int, outputWidth: Int, outputHeight: Int): LiveMakeupCtrl.PreviewFrame {
            val frame = LiveMakeupCtrl.PreviewFrame()
            frame.data = data
            frame.width = previewWidth
            frame.height = previewHeight
            frame.isFirstFrame = firstFrame

            val info = try {
                CameraUtils.getCameraInfo(cameraId)
            } catch (e: Exception) {
                Log.e(TAG, "onApplyOnPreview", e)
                return frame
            }
            val previewRotation = degreesFor(display.rotation)
            val rotation = rotationFor((360 - (info.orientation + previewRotation) % 360) % 360)
            val width = if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270)
                outputWidth
            else
                outputHeight

            val height = if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270)
                outputHeight
            else
                outputWidth

            // For example a 1280x720 preview has ratio 0.5625, which equals 1080/1920 and needs no
            // crop; a 1080x2340 output gives about 0.4615, so the frame is cropped.
            val dataRatio = previewHeight.toFloat() / previewWidth.toFloat()
            val screenRatio = width.toFloat() / height.toFloat()
            // Exact float comparison: any difference, however small, leads to a crop.
            if (dataRatio != screenRatio) {
                val cropRect = BaseCameraCtrl.computeCenterCropRect(previewWidth, previewHeight, dataRatio, screenRatio)
                // The YUV data is cropped in place and the frame takes the crop rectangle's size.
                CameraUtils.cropYuv(data, previewWidth, previewHeight, cropRect)
                frame.data = data
                frame.width = cropRect.width()
                frame.height = cropRect.height()
            }

            return frame
        }

        /**
         * Any value other than 90, 180 or 270, such as 0, maps to NORMAL.
         */
        private fun rotationFor(value: Int): Rotation {
            return when (value) {
                90 -> Rotation.ROTATION_90
                180 -> Rotation.ROTATION_180
                270 -> Rotation.ROTATION_270
                else -> Rotation.NORMAL
            }
        }

        /**
         * Maps the display rotation codes 1, 2 and 3 to degrees; any other value gives 0.
         */
        private fun degreesFor(value: Int): Int {
            return when (value) {
                1 -> 90
                2 -> 180
                3 -> 270
                else -> 0
            }
        }
    }

    private inner class NoopHandlerCallback : Handler.Callback {
        override fun handleMessage(message: Message): Boolean {
            return false
        }
    }

    /**
     * Failure for a capture requested while the lock is held or after this camera's capture.
     */
    private class CameraBusyException : RuntimeException("Camera is busy.")

    /**
     * enabled comes only from the constructor, while disabled is set by stop and cleared by
     * setDisabled(false). Each start cancels the previous task, so at most one task is pending.
     */
    private inner class IdleTimer(private var enabled: Boolean = true) {
        private var disabled: Boolean = false
        /**
         * One minute, 60000 ms, between repeated idle requests.
         */
        private val timeoutMs: Long = TimeUnit.MINUTES.toMillis(1)
        private var pending: Runnable = Runnables.doNothing()

        /**
         * Does nothing while disabled; otherwise the task runs onIdleTimeout and schedules itself
         * again after timeoutMs.
         */
        fun start(delayMs: Long) {
            if (disabled) {
                return
            }
            cancel()
            pending = Runnable {
                if (enabled) {
                    onIdleTimeout()
                    start(timeoutMs)
                }
            }
            Globals.postDelayed(pending, delayMs)
        }

        /**
         * Removes only the most recently posted task.
         */
        fun cancel() {
            Globals.removeCallbacks(pending)
        }

        fun setDisabled(disabled: Boolean) {
            this.disabled = disabled
        }

        /**
         * Cancels the pending task and blocks start until setDisabled(false).
         */
        fun stop() {
            cancel()
            disabled = true
        }
    }

    /**
     * onExit is called by goBack for every exit path.
     */
    interface CameraEventListener {
        fun onExit()
    }

    /**
     * An IOException subtype, so it reaches the upload chain's error branch, where it alone
     * triggers the no-face event.
     */
    class PreProcessedImageException(errorMsg: String) : IOException(errorMsg)

    companion object {

        private const val TAG = "AiRecommendCameraCtrl"

        /**
         * Default Gson settings, so null fields are left out of the JSON.
         */
        private val GSON: Gson = GsonBuilder()
                .create()

        /**
         * Stores size and fps, then both camera levels, then refreshes the low-end flag from them.
         */
        fun applyBenchmark(result: GpuBenchmarkActivity.BenchmarkResult) {
            QuickLaunchPreferenceHelper.CameraSettings.setBenchmarkResult(result.size, result.cpuFps, result.gpuFps)
            QuickLaunchPreferenceHelper.CameraSettings.setFrontCameraLevel(result.frontLevel)
            QuickLaunchPreferenceHelper.CameraSettings.setBackCameraLevel(result.backLevel)
            CameraCapabilities.updateLowEnd()
        }

        /**
         * Opens and sets up the camera of the given controller; must run on a worker thread.
         */
        fun setupCamera(ctrl: AiRecommendCameraCtrl) {
            ctrl.openCamera()
        }

        /**
         * Exposes the controller's main-thread handler.
         */
        fun getHandler(ctrl: AiRecommendCameraCtrl): Handler {
            return ctrl.mainHandler
        }

        /**
         * The frame's bitmap scaled to a long side of at most 1024, or null when the frame
         * holds no usable bitmap or the scaled bitmap cannot be made.
         */
        fun tryCreateBitmap(frame: LiveMakeupCtrl.CapturedFrame?): Bitmap? {
            val bitmap = frame?.bitmap ?: return null
            if (bitmap.isRecycled) {
                return null
            }
            val desiredSize = 1024
            val scale = Math.min(1f, desiredSize.toFloat() / Math.max(bitmap.width, bitmap.height))
            return try {
                Bitmap.createScaledBitmap(bitmap, Math.max(1, (bitmap.width * scale).roundToInt()), Math.max(1, (bitmap.height * scale).roundToInt()), true)
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "tryCreateBitmap", e)
                null
            }
        }

        /**
         * A full-size copy of the frame's bitmap.
         */
        fun createBitmap(frame: LiveMakeupCtrl.CapturedFrame?): Bitmap {
            val bitmap = frame?.bitmap
            if (bitmap == null || bitmap.isRecycled) {
                throw PreProcessedImageException("Pre-ProcessImage failed!")
            }
            return Bitmap.createBitmap(bitmap)
        }

        /**
         * A new list with the camera and external-storage write permissions on each call.
         */
        fun permissions(): Collection<String> {
            val permissions = ArrayList<String>()
            permissions.add(Manifest.permission.CAMERA)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return permissions
        }

        /**
         * Images with both sides at most 1024 are copied unchanged; otherwise the long side
         * becomes 1024, so 3000x4000 becomes 768x1024.
         */
        private fun downscale(result: LiveMakeupCtrl.CaptureResult): Bitmap {
            val desiredSize = 1024
            if (result.originalResultImage.width <= desiredSize && result.originalResultImage.height <= desiredSize) {
                return Bitmap.createBitmap(result.originalResultImage)
            }
            val width: Int
            val height: Int
            if (result.originalResultImage.width >= result.originalResultImage.height) {
                height = (desiredSize * (result.originalResultImage.height.toFloat() / result.originalResultImage.width.toFloat())).roundToInt()
                width = desiredSize
            } else {
                width = (desiredSize * (result.originalResultImage.width.toFloat() / result.originalResultImage.height.toFloat())).roundToInt()
                height = desiredSize
            }
            return Bitmap.createScaledBitmap(result.originalResultImage, width, height, true)
        }

        /**
         * Only the first face is used; a missing face rectangle becomes an empty Rect, and
         * cropFace turns that into null.
         */
        private fun bitmapFromResult(result: LiveMakeupCtrl.CaptureResult?): Bitmap? {
            if (result != null && result.hasFace) {
                val faceData: FaceData = result.faceDataList[0]
                return cropFace(result.originalResultImage, faceData.faceRect.or(Rect()))
            }
            return null
        }

        /**
         * Null or empty rectangles give null. The face is widened by 15% and drawn into a target
         * whose long side is 512, using bitmap filtering (flag 2); the target is then passed
         * through a JPEG round trip.
         */
        private fun cropFace(bitmap: Bitmap, rect: Rect?): Bitmap? {
            if (rect == null || rect.isEmpty) {
                return null
            }
            val expandedRect = expandRect(bitmap.width, bitmap.height, rect)
            val fitRect = fitRect(expandedRect)
            // Throws if the source bitmap has no config.
            val target = Bitmap.createBitmap(fitRect.width(), fitRect.height(), bitmap.config!!)
            Canvas(target).drawBitmap(bitmap, expandedRect, fitRect, Paint(2))
            return compressBitmap(target)
        }

        /**
         * The long side becomes 512 and the other side rounds up; for example 600x400 gives
         * 512x342 and 200x300 gives 342x512, so small faces are scaled up.
         */
        private fun fitRect(rect: Rect): Rect {
            val width = rect.width()
            val height = rect.height()
            val desiredSize = 512
            val originalWidth: Int
            val originalHeight: Int
            if (width > height) {
                originalWidth = desiredSize
                originalHeight = Math.ceil(desiredSize.toDouble() / width.toDouble() * height.toDouble()).toInt()
            } else {
                originalHeight = desiredSize
                originalWidth = Math.ceil(desiredSize.toDouble() / height.toDouble() * width.toDouble()).toInt()
            }
            return Rect(0, 0, originalWidth, originalHeight)
        }

        /**
         * Adds 15% to each side, half on each edge, clamped to the image. For example a 200-wide
         * face at x 100..300 gets 15 pixels per side, giving 85..315. In an image only 210 wide
         * the padding drops to 5 per side.
         */
        private fun expandRect(imageWidth: Int, imageHeight: Int, rect: Rect): Rect {
            val ratio = 0.15f
            val width = rect.width()
            val height = rect.height()
            val expandedWidth = (width * ratio).toInt() + width
            val expandedHeight = (height * ratio).toInt() + height
            val xPadding = ((if (expandedWidth > imageWidth) imageWidth else expandedWidth) - width) * 0.5f
            val yPadding = ((if (expandedHeight > imageHeight) imageHeight else expandedHeight) - height) * 0.5f
            val left = (rect.left - xPadding).toInt()
            val right = (rect.right.toFloat() + xPadding).toInt()
            val top = (rect.top - yPadding).toInt()
            val bottom = (rect.bottom.toFloat() + yPadding).toInt()
            return Rect(
                    if (left < 0) 0 else left,
                    if (top < 0) 0 else top,
                    if (right > imageWidth) imageWidth else right,
                    if (bottom > imageHeight) imageHeight else bottom)
        }

        /**
         * Recycles the input bitmap and returns the image decoded from its JPEG at quality 85.
         */
        private fun compressBitmap(bitmap: Bitmap): Bitmap {
            val outputStream: OutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
            bitmap.recycle()
            val byteArray = (outputStream as ByteArrayOutputStream).toByteArray()
            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        }
    }
}
