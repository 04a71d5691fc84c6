/*
 * Runs face detection on the captured bitmap when the Single is subscribed, and throws
 * PreProcessedImageException when no face is found, which fails the chain.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.graphics.Bitmap
import android.graphics.Rect

import java.util.concurrent.Callable

internal class FaceRectCallable(private val bitmap: Bitmap) : Callable<Rect> {

    @Throws(Exception::class)
    override fun call(): Rect {
        return detectRect()
    }

    private fun detectRect(): Rect {
        return AiBaPhotoScanActivity.detectFaceRect(bitmap)
            ?: throw AiBaPhotoScanActivity.PreProcessedImageException("Pre-ProcessImage failed!")
    }
}
