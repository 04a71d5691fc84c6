/*
 * Logs each Throwable it receives under the favorite panel's tag, without rethrowing or handling
 * it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal object ErrorLogConsumer : Consumer<Throwable> {

    override fun accept(error: Throwable) {
        Log.e("FavoriteLookEffectPanel", "getMakeupCamFavoriteLookGuids error: ", error)
    }
}
