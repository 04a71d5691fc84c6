/*
 * Maps a camera index to a triple of that index, a string resource for the camera's facing
 * direction, and the flattened parameter string of the opened camera. The camera is opened only to
 * read its parameters and is released in the finally block, even when reading them throws.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.hardware.Camera
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.pf.makeupcam.utility.CameraFeatureChecker
import io.reactivex.functions.Function

internal object CameraInfoLoader : Function<Int, Triple<Int, Int, String>> {
    override fun apply(cameraId: Int): Triple<Int, Int, String> {
        var camera: Camera? = null
        try {
            val info = CameraFeatureChecker.getCameraInfo(cameraId)
            // Opening here can throw if the camera is busy, and the exception then reaches the
            // caller of apply.
            camera = Camera.open(cameraId)
            return Triple(
                    cameraId,
                    when (info.facing) {
                        // Any facing value other than back or front falls through to the unknown
                        // string.
                        Camera.CameraInfo.CAMERA_FACING_BACK -> R.string.test_setting_back_camera
                        Camera.CameraInfo.CAMERA_FACING_FRONT -> R.string.test_setting_front_camera
                        else -> R.string.unknown
                    },
                    camera!!.parameters.flatten()
            )
        } finally {
            camera?.release()
        }
    }
}
