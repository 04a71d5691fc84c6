/*
 * Shared runnable that sets the live makeup focus-moving flag to false.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import com.pf.makeupcam.camera.LiveMakeupCtrl

internal object LiveMakeupDisableTask : Runnable {
    override fun run() = LiveMakeupCtrl.setFocusMoving(false)
}
