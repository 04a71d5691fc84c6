/*
 * Turns AiBaPhotoScanActivity.cropBitmap into an Rx map step over the bitmap captured at
 * construction. A null crop, meaning the rect's shorter side is 160 or less, becomes a
 * PreProcessedImageException that fails the chain.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.graphics.Bitmap
import android.graphics.Rect

import io.reactivex.functions.Function

internal class CropBitmapFunction constructor(private val bitmap: Bitmap) : Function<Rect, Bitmap> {

    @Throws(Exception::class)
    override fun apply(sourceRect: Rect): Bitmap {
        return crop(sourceRect)
    }

    private fun crop(sourceRect: Rect): Bitmap {
        return AiBaPhotoScanActivity.cropBitmap(bitmap, sourceRect)
            ?: throw com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.AiBaPhotoScanActivity.PreProcessedImageException("Pre-ProcessImage failed!")
    }
}
