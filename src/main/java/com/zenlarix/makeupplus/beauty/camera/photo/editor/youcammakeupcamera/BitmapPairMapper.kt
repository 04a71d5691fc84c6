/*
 * Pairs a bitmap with the default export paths, usable both as an RxJava mapping function and as a
 * directly callable helper.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import android.graphics.Bitmap
import android.util.Pair
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter
import io.reactivex.functions.Function

internal object BitmapPairMapper : Function<Bitmap, Pair<Bitmap, Exporter.ExportPaths>> {
    override fun apply(bitmap: Bitmap) = toPair(bitmap)

    fun toPair(bitmap: Bitmap) =
        Pair.create(bitmap, Exporter.ExportPaths.DEFAULT)
}
