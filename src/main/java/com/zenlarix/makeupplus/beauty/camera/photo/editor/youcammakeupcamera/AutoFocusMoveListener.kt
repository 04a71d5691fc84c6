/*
 * Receives the camera's continuous autofocus start and stop events, logs each one, and copies the
 * moving state into LiveMakeupCtrl's focus-moving flag.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import android.hardware.Camera
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl

class AutoFocusMoveListener : Camera.AutoFocusMoveCallback {
    override fun onAutoFocusMoving(isStart: Boolean, camera: Camera?) {
        Log.b("onAutoFocusMoving", isStart.toString())
        if(isStart) {
            LiveMakeupCtrl.setFocusMoving(true)
        }else{
            LiveMakeupCtrl.setFocusMoving(false)
        }
    }
}
