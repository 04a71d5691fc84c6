/*
 * Logs each change in auto-focus movement and copies the moving state into LiveMakeupCtrl's
 * focus-moving flag. The camera argument is not used.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import android.hardware.Camera
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl

class FocusMoveCallback internal constructor() : Camera.AutoFocusMoveCallback {
    override fun onAutoFocusMoving(state : Boolean, camera: Camera?){
        Log.debug("onAutoFocusMoving", state.toString())
        if (state) LiveMakeupCtrl.setFocusMoving(true)
        else LiveMakeupCtrl.setFocusMoving(false)
    }
}
