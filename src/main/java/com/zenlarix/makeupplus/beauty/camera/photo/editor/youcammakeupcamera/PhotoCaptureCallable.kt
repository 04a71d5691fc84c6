/*
 * Produces the captured photo bitmap when called, after tagging the camera event type and starting
 * the consultation session timer. A missing or recycled pre-processed bitmap makes the call throw
 * instead of returning.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import android.graphics.Bitmap
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.EventHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit
import com.pf.makeupcam.camera.LiveMakeupCtrl
import java.util.concurrent.Callable

class PhotoCaptureCallable internal constructor(private val frame: LiveMakeupCtrl.CapturedFrame?) : Callable<Bitmap> {

    override fun call() = processCapture()

    fun processCapture(): Bitmap {
        EventHelper.setCamType(EventHelper.CamType.AI_TRANSFER_TAKE_PHOTO)
        ConsultationModeUnit.SessionTimer.start()
        val preProcessedBitmap = this.frame?.bitmap

        // The event type and session timer are already set when this throws, because both happen
        // first.
        if ((preProcessedBitmap == null) || preProcessedBitmap.isRecycled) {
            throw AiRecommendCameraCtrl.PreProcessedImageException("Pre-ProcessImage failed!")

        } else {
            // If tryCreateBitmap returns null, createBitmap builds the bitmap from the same frame.
            return AiRecommendCameraCtrl.tryCreateBitmap(this.frame)
                    ?: AiRecommendCameraCtrl.createBitmap(this.frame)
        }
    }
}
