/*
 * Shared runnable that clears the live makeup focus-moving flag when run.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import com.pf.makeupcam.camera.LiveMakeupCtrl

internal object RecommendDisableTask : Runnable {
    override fun run() = LiveMakeupCtrl.setFocusMoving(false)

}
