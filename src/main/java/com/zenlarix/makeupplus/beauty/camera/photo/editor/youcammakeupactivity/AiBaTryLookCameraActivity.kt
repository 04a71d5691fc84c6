package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.os.Bundle
import com.pf.makeupcam.camera.BeautyEffectRegistry

/**
 * Camera screen for trying on looks from the AI BA page
 */
class AiBaTryLookCameraActivity : CameraActivity() {

    /**
     * The control key is set before super.onCreate so camera setup reads it, and is reset only
     * after super.onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Override the makeup live settings
        BeautyEffectRegistry.setControlKey("AI_BA_TRY_LOOK_LIVE_SETTING_CONTROL_KEY");
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        BeautyEffectRegistry.reset()
    }

    companion object {
    }
}
