/*
 * Stateless error handler for the SKU shade lookup stream; it only logs the throwable under the
 * ShadeFinderCameraCtrl tag and does not rethrow it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

object SkuShadeErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) = logSkuShadeError(t)

    private fun logSkuShadeError(e: Throwable) {
        Log.e("ShadeFinderCameraCtrl", "[getAllSkusShadeResult] - failed with error: ", e)
    }
}
