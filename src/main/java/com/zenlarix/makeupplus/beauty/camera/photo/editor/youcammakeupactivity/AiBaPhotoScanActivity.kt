/*
 * Shows the user's photo, finds the first face in it, and then works on a background thread. It
 * saves a wide avatar crop, cuts and scales a tighter face crop, exports that crop to a file and
 * uploads it for look recommendations. While this runs the Lottie scan animation loops; once a
 * response arrives processDone is set, the next repeat cancels the animation, and the cancel
 * callback opens the result page if a usable response and an avatar path exist. Failures and empty
 * answers show a dialog that clears the cache and closes the screen when dismissed. The companion
 * functions are the image steps that the Rx helper classes call.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.RequestListener
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendationList
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AiBaCache
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import io.reactivex.Single
import w.dialogs.AlertDialog
import java.io.IOException
import java.net.SocketTimeoutException

class AiBaPhotoScanActivity : BaseFragmentActivity() {

    private lateinit var photoImageView: ImageView
    private lateinit var backButton: View
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView
    private lateinit var scanFaceAnimation: LottieAnimationView

    /**
     * Set only by a response with a non-empty recommendation list; goToResultPage needs it
     * non-null, so after any failure the result page is never opened.
     */
    private var currentResponse: RecommendationList? = null
    /**
     * Read by the animation's repeat callback and written on the main thread when a response
     * arrives, usable or not; it stays false when the pipeline errors, so the animation keeps
     * looping behind the error dialog.
     */
    private var processDone = false
    /**
     * When true, leaving this screen by the back button or by OK in the error dialog first starts
     * AiBaCameraActivity.
     */
    private var backToCamera = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_photo_scan)
        readIntentFlags()
        initViews()
        setupBackButton()
    }

    private fun readIntentFlags() {
        if (intent != null) {
            backToCamera = intent.getBooleanExtra("AI_BA_BACK_TO_CAMERA", false)
        }
    }

    private fun initViews() {

        photoImageView = findViewById<ImageView>(R.id.photoImageView)!!
        backButton = findViewById<View>(R.id.backButton)!!

        defaultWatermark = findViewById<View>(R.id.consultation_watermark)!!
        brandWatermark = findViewById<ImageView>(R.id.consultation_watermark_with_brand)!!
        scanFaceAnimation = findViewById<LottieAnimationView>(R.id.scanFaceAnimation)!!

        updateWatermark()
        loadUserPhoto()
    }

    /**
     * A bitmap already held by AiBaCache wins over the intent path and is processed at once.
     * Otherwise the image at AI_BA_IMAGE_PATH is loaded with Glide and processed when it is ready.
     * With neither, nothing is processed and the scan animation never starts.
     */
    private fun loadUserPhoto() {

        val bitmap = AiBaCache.getOutputBitmap()

        if (bitmap != null) {
            photoImageView.setImageBitmap(bitmap)
            processImage(bitmap!!)
            return
        }

        if (intent != null) {
            val imagePath = intent.getStringExtra("AI_BA_IMAGE_PATH")

            if (!TextUtils.isEmpty(imagePath)) {
                Glide.with(this)
                    .asBitmap()
                    .load(imagePath)
                    .transition(com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions().crossFade())
                    .listener(object : RequestListener<Bitmap> {
                        // Returning false leaves Glide's normal failure handling in place; no
                        // processing or dialog follows, so the screen shows no scan.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            Log.e("AiBaPhotoScanActivity", "load image failed: ", e)
                            return false
                        }

                        // Returning false lets Glide still put the bitmap into photoImageView, and
                        // processing starts from the decoded bitmap.
                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            Log.d("AiBaPhotoScanActivity", "load image success")
                            if (resource != null) processImage(resource)
                            return false
                        }
                    })
                    .into(photoImageView)
            }
        }
    }

    private fun setupBackButton() {
        backButton.setOnClickListener(
            clickListenerFactory.wrap(View.OnClickListener {
                // Navigation happens only when PermissionChecker passes for this activity.
                if (PermissionChecker.of(this).pass()) {
                    goBack()
                }
            })
        )
    }

    /**
     * Starting the camera before finish leaves the user on the camera after this screen closes;
     * otherwise the previous screen shows again.
     */
    fun goBack() {
        if (backToCamera)
            navigateToCamera()

        finish()
    }

    private fun navigateToCamera() {
        startActivity(Intent(this, AiBaCameraActivity::class.java))
        // Zero for both animations makes the switch to the camera happen without a transition.
        overridePendingTransition(0, 0)
    }

    /**
     * A stored consultation watermark URI shows the branded image and hides the default mark; a
     * null or empty one shows the default mark instead.
     */
    private fun updateWatermark() {
        val consultationWatermarkURI = QuickLaunchPreferenceHelper.getConsultationWatermarkUri()
        if (!TextUtils.isEmpty(consultationWatermarkURI)) {
            brandWatermark.setImageURI(Uri.parse(consultationWatermarkURI))
            brandWatermark.setVisibility(View.VISIBLE)
            defaultWatermark.setVisibility(View.GONE)
        } else {
            brandWatermark.setVisibility(View.GONE)
            defaultWatermark.setVisibility(View.VISIBLE)
        }
    }

    private fun processImage(bitmap: Bitmap) {
        // Started before any work, so it is already looping while detection and upload run.
        startScanAnimation()

        // These maps run in order on the IO scheduler: detect the face rect, expand it (saving the
        // avatar on the way), crop it to 160 pixels on the shorter side, then pair the crop with
        // the default export paths. A PreProcessedImageException thrown by any step ends the chain
        // in the error consumer.
        val userInputObservable = Single.fromCallable(FaceRectCallable(bitmap))
            .map(PreProcessRectFunction(bitmap))
            .map(CropBitmapFunction(bitmap))
            .map(com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.BitmapExporterPairFunction)

        // exportToFile turns the pair into the File that UploadFileFunction uploads and afterwards
        // deletes.
        val userRequestObservable = userInputObservable
            .map(Globals.getInstance().getExporter().exportToFile)

        val networkTask = userRequestObservable
            .flatMap(UploadFileFunction())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe(io.reactivex.functions.Consumer<RecommendationList?> { response ->
                Log.d("AiBaPhotoScanActivity", "process and upload image success with response: $response")
                // Set before the checks so that the animation stops at its next repeat even for an
                // unusable answer; goToResultPage then finds currentResponse null and does
                // nothing, and the dialog stays.
                processDone = true
                // A null response gets the same message as a face that could not be read.
                if (response == null) {
                    showErrorDialog(R.string.ai_ba_face_incorrect_message)
                } else if (CollectionUtils.isEmpty(response.recommendations)) {
                    showErrorDialog(R.string.ai_ba_no_look_recommendations_message)
                } else {
                    currentResponse = response
                    AiBaCache.setCurrentResponse(response)
                }
            }, io.reactivex.functions.Consumer<Throwable> { error ->
                Log.e("AiBaPhotoScanActivity", "process and upload image failed: ", error)
                // The network message is picked when there is no connection or when the error's
                // cause, not the error itself, is a SocketTimeoutException; every other failure,
                // including PreProcessedImageException from the image steps, reads as an incorrect
                // face.
                val message = if (!YMKNetworkAPI.isNetworkConnected() || error.cause is SocketTimeoutException)
                    R.string.network_not_available
                else
                    R.string.ai_ba_face_incorrect_message
                showErrorDialog(message)
            })
        addDisposable(networkTask)
    }

    /**
     * Called from the animation's cancel callback. It opens the result page only when permission
     * passes, a response with recommendations exists and storeCroppedFace has set avatarImagePath.
     * It forwards the avatar path plus the image path and the sample flag from the incoming
     * intent, then finishes this screen.
     */
    private fun goToResultPage() {
        if (PermissionChecker.of(this).pass()) {
            if (currentResponse != null && !CollectionUtils.isEmpty(currentResponse!!.recommendations) && !TextUtils.isEmpty(avatarImagePath)
            ) {
                startActivity(Intent(this, AiBaResultPageActivity::class.java)
                    .putExtra("AI_BA_AVATAR_IMAGE_PATH", avatarImagePath)
                    .putExtra("AI_BA_IMAGE_PATH", intent.getStringExtra("AI_BA_IMAGE_PATH"))
                    .putExtra("AI_BA_IS_SAMPLE_PHOTO", intent.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false)))
                finish()
            }
        }
    }

    /**
     * OK reopens the camera when backToCamera is set, then finishes; dismissal clears AiBaCache's
     * cache directory and also finishes. No dialog appears when PermissionChecker does not pass.
     */
    private fun showErrorDialog(messageId: Int) {
        if (PermissionChecker.of(this).pass()) {
            val dialog =
                AlertDialog.AlertDialogBuilder(this)
                    .setDefaultStyle()
                    .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { _, _ ->
                        if(backToCamera) navigateToCamera()
                        finish()
                    })
                    .setMessage(messageId)
                    .create()

            (dialog).setOnDismissListener {
                AiBaCache.clearCacheDir()
                finish()
            }
            dialog.show()
        }
    }

    /**
     * Thrown by the image steps when no usable face is found, which fails the Rx chain and leads
     * to the error consumer.
     */
    internal class PreProcessedImageException(errorMsg: String) : IOException(errorMsg)

    /**
     * The listener ties the loop to processDone: each repeat either resumes playback or cancels
     * it, and a cancel leads to goToResultPage.
     */
    private fun startScanAnimation() {
        scanFaceAnimation.addAnimatorListener(object : AnimatorListenerAdapter() {

            override fun onAnimationRepeat(animation: Animator) {
                if (processDone)
                    animation?.cancel()
                else
                    scanFaceAnimation.resumeAnimation()
            }

            override fun onAnimationCancel(animation: Animator) {
                goToResultPage()
            }
        })
        scanFaceAnimation.setVisibility(View.VISIBLE)
        scanFaceAnimation.playAnimation()
    }

    companion object {

        /**
         * Kept in the companion, so every instance shares it and it outlives the activity.
         * storeCroppedFace writes it on the IO thread and goToResultPage reads it on the main
         * thread; while it is empty the result page stays blocked.
         */
        private var avatarImagePath = ""

        /**
         * Runs the Venus face detector with the bitmap treated as upright and uses only the first
         * face. It returns null when no face is found; when the face has no rect, the empty Rect
         * passed to or is returned instead, which PreProcessRectFunction rejects.
         */
        internal fun detectFaceRect(bitmap: Bitmap): Rect? {
            val imageHolder = ImageHolder(bitmap)
            val faceDataList = VenusHelper.getFaceDetector().detectFaces(imageHolder, UIImageOrientation.ImageRotate0)
            if (com.pf.common.utility.CollectionUtils.isEmpty(faceDataList)) {
                return null
            }

            val faceData = faceDataList[0]
            return faceData.getFaceRect().or(Rect())
        }

        /**
         * Draws the rect's region of the bitmap, scaled with bitmap filtering, into a new bitmap
         * sized by calcTargetSize. It returns null when the rect's shorter side is 160 or less;
         * only larger rects pass, so the drawing always shrinks, e.g. a 217x242 rect becomes
         * 160x179.
         */
        internal fun cropBitmap(bitmap: Bitmap, rect: Rect): Bitmap? {
            if (!isLargeEnough(rect)) return null

            val dstRect = calcTargetSize(rect)
            // Uses the source bitmap's config, so the crop keeps its pixel format.
            val croppedBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), bitmap.config!!)
            val canvas = Canvas(croppedBitmap)

            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            canvas.drawBitmap(bitmap, rect, dstRect, paint)
            return croppedBitmap
        }

        // Cuts a wider area around the face and saves it as the avatar image
        internal fun storeCroppedFace(bitmap: Bitmap, rect: Rect) {
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height

            val faceWidth = rect.width()
            val faceHeight = rect.height()

            val extendX: Float
            val extendTop: Float
            val extendBottom: Float

            // Before clamping, the region is a square twice the face's longer side. The shorter
            // side gets half the difference on each end; horizontally the extension is split
            // evenly, vertically 60% goes above and 40% below. E.g. a 200x100 face gives extend
            // 200, extendX 100, extendTop 120+50=170 and extendBottom 50+80=130, for 400x400.
            if (faceWidth > faceHeight) {
                val extend = (1.0f * faceWidth).toInt().toFloat()

                extendX = 0.5f * extend
                // The difference is halved by integer division, so an odd difference loses half a
                // pixel here and in extendBottom.
                extendTop = 0.6f * extend + (faceWidth - faceHeight) / 2
                extendBottom = (faceWidth - faceHeight) / 2 + 0.4f * extend
            } else {
                val extend = (1.0f * faceHeight).toInt().toFloat()

                extendX = 0.5f * extend + (faceHeight - faceWidth) / 2
                extendTop = 0.6f * extend
                extendBottom = 0.4f * extend
            }

            // toInt truncates toward zero before the clamp, and clamping to the bitmap can leave
            // the region non-square near the edges.
            val left = Math.max(0, (rect.left - extendX).toInt())
            val right = Math.min(bitmapWidth, (rect.right + extendX).toInt())
            val top = Math.max(0, (rect.top - extendTop).toInt())
            val bottom = Math.min(bitmapHeight, (rect.bottom + extendBottom).toInt())
            val extendedRect = Rect(left, top, right, bottom)

            val croppedBitmap = Bitmap.createBitmap(bitmap, extendedRect.left, extendedRect.top, extendedRect.width(), extendedRect.height())
            // The path returned by saveImage is the avatar path that goToResultPage forwards.
            avatarImagePath = AiBaCache.saveImage(croppedBitmap)
        }

        // Grows the face rect by about 8.7%, with three extra vertical margins above the face
        internal fun expandRect(bitmapWidth: Int, bitmapHeight: Int, rect: Rect): Rect {
            val faceWidth = rect.width()
            val faceHeight = rect.height()

            val extendedWidth = (faceWidth * 0.087f).toInt() + faceWidth
            val extendedHeight = (faceHeight * 0.087f).toInt() + faceHeight
            // Capping the grown size at the bitmap size keeps the margin within what the bitmap
            // can hold. E.g. a 200x200 face at (100,100) gains 17 px, so extendX and extendY are
            // 8.5 and extendTop 25.5; the result is (91,66)-(308,308), which is 217x242.
            val extendX = (Math.min(extendedWidth, bitmapWidth) - faceWidth) * 0.5f
            val extendY = (Math.min(extendedHeight, bitmapHeight) - faceHeight) * 0.5f
            // Above the face the margin is extendY plus extendTop, four times the margin below.
            val extendTop = 3 * extendY

            val left = Math.max(0, (rect.left - extendX).toInt())
            val right = Math.min(bitmapWidth, (rect.right + extendX).toInt())
            val top = Math.max(0, (rect.top - extendY - extendTop).toInt())
            val bottom = Math.min(bitmapHeight, (rect.bottom + extendY).toInt())
            return Rect(left, top, right, bottom)
        }

        /**
         * Scales the rect so its shorter side is exactly 160 and the longer side keeps the aspect
         * ratio, rounded up. A square takes the else branch and gives 160x160; a 300x200 rect
         * gives scale 0.8 and width ceil(240) = 240.
         */
        private fun calcTargetSize(srcRect: Rect): Rect {
            var targetWidth = 160
            var targetHeight = 160

            if (srcRect.width() < srcRect.height()) {
                // shorter side is width

                // calc targetHeight from targetWidth
                val scale = targetWidth.toDouble() / srcRect.width()
                targetHeight = Math.ceil(scale * srcRect.height()).toInt()
            } else {
                // shorter side is height

                // calc targetWidth from targetHeight
                val scale = targetHeight.toDouble() / srcRect.height()
                targetWidth = Math.ceil(scale * srcRect.width()).toInt()
            }

            return Rect(0, 0, targetWidth, targetHeight)
        }

        /**
         * True only when the shorter side exceeds 160, and a square is judged by its width. It is
         * checked after expandRect and again inside cropBitmap on the same rect.
         */
        internal fun isLargeEnough(rect: Rect): Boolean {
            val isHorizontal = rect.width() > rect.height()
            return if (isHorizontal) {
                rect.height() > 160
            } else {
                rect.width() > 160
            }
        }
    }
}
