/*
 * Logs each error from the camera-info stream under one fixed tag and message, along with the
 * throwable.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e("ShowAllCameraInfoActivity", "Init show all camera info error!", t)
    }
}
