/*
 * Stateless singleton runnable that clears LiveMakeupCtrl's focus-moving flag when it runs.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import com.pf.makeupcam.camera.LiveMakeupCtrl

object FocusMoveStopTask : Runnable {
    override fun run() {
        LiveMakeupCtrl.setFocusMoving(false)
    }
}
