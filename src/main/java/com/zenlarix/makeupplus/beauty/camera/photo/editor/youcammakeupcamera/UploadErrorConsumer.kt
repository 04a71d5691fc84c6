/*
 * Error handler for the photo upload stream that logs the failure with its throwable and does not
 * rethrow it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

object UploadErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) = logUploadError(t)

    private fun logUploadError(e: Throwable) {
        Log.e("ShadeFinderCameraCtrl", "upload to S3 failed: ", e)
    }
}
