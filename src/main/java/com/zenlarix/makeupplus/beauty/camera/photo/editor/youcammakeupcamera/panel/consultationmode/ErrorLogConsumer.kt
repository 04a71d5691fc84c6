/*
 * Logs any error from the recommended-products Rx chain in ShadeFinderPanel at error level under a
 * fixed tag, without rethrowing it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal object ErrorLogConsumer : Consumer<Throwable> {

    @Throws(Exception::class)
    override fun accept(e: Throwable) {
        Log.e("OneBrandShadeFinderPanel", "[getRecommendedProducts] failed.", e)
    }
}
