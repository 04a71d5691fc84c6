/*
 * Turns one captured camera frame into a JPEG file at a new photo path and returns that file; as a
 * Callable it can be handed to an executor or an Rx source.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import android.graphics.Bitmap
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter
import com.pf.common.utility.ImageSaver
import com.pf.makeupcam.camera.LiveMakeupCtrl
import java.io.File
import java.util.concurrent.Callable

class JpegExportCallable(private val frame: LiveMakeupCtrl.CameraFrame) : Callable<File> {
    override fun call(): File = saveBitmapToJpeg()

    private fun saveBitmapToJpeg(): File {
        // The bitmap is built from the frame's raw data, using the frame's width and height.
        val bitmap = ImageSaver.createBitmap(frame.data, frame.width, frame.height)
        // Each call asks the Exporter for a new path, so repeated exports do not reuse one file
        // name.
        val path = Exporter.newPhotoFilePath()
        ImageSaver.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, path)
        return File(path)
    }
}
