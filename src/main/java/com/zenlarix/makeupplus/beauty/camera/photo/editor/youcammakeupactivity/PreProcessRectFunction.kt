/*
 * Checks and grows the detected face rect before the cropping step. An empty rect fails at once.
 * Otherwise the wide avatar crop is saved from the original rect first, so it is written even when
 * the expanded rect is then rejected for a shorter side of 160 or less.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.graphics.Bitmap
import android.graphics.Rect

import io.reactivex.functions.Function

internal class PreProcessRectFunction constructor(private val bitmap: Bitmap) : Function<Rect, Rect> {

    @Throws(Exception::class)
    override fun apply(originalRect: Rect): Rect {
        return preProcess(originalRect)
    }

    private fun preProcess(originalRect: Rect): Rect {
        // An empty rect is what detectFaceRect returns when the face has no rect.
        if (originalRect.isEmpty) {
            throw com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.AiBaPhotoScanActivity.PreProcessedImageException("Pre-ProcessImage failed!")
        }
        com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.AiBaPhotoScanActivity.storeCroppedFace(bitmap, originalRect)
        val expandRect = com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.AiBaPhotoScanActivity.expandRect(bitmap.width, bitmap.height, originalRect)
        if (!com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.AiBaPhotoScanActivity.isLargeEnough(expandRect)) {
            throw com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.AiBaPhotoScanActivity.PreProcessedImageException("Pre-ProcessImage failed!")
        }

        return expandRect
    }
}
