/*
 * Pairs each bitmap with Exporter.ExportPaths.DEFAULT, the input shape that exportToFile takes in
 * AiBaPhotoScanActivity's pipeline. It is a stateless singleton, so one instance serves every
 * call.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.graphics.Bitmap
import android.util.Pair

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter

import io.reactivex.functions.Function

internal object BitmapExporterPairFunction : Function<Bitmap, Pair<Bitmap, Exporter.ExportPaths>> {

    @Throws(Exception::class)
    override fun apply(bitmap: Bitmap): Pair<Bitmap, Exporter.ExportPaths> {
        return toExportPair(bitmap)
    }

    private fun toExportPair(bitmap: Bitmap): Pair<Bitmap, Exporter.ExportPaths> {
        return Pair.create(bitmap, Exporter.ExportPaths.DEFAULT)
    }
}
