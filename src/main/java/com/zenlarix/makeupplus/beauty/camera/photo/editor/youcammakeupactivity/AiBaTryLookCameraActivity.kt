package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.os.Bundle
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.ResetIconCameraCtrl
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.AiBaTryLookFragment2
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
        // The looks of the advisor's answer, with the look the result page chose, drive this
        // camera (ResetIconCameraCtrl, which CameraActivity builds for this screen).
        val ctrl = getCameraCtrl() as? ResetIconCameraCtrl ?: return
        val looks = AiBaTryLookFragment2()
        looks.arguments = Bundle().apply { putString(AiBaTryLookFragment2.ARG_LOOKID, intent.getStringExtra(AiBaTryLookFragment2.ARG_LOOKID)) }
        looks.setCameraCtrl(ctrl)
        supportFragmentManager.beginTransaction().replace(R.id.aiBaTryLookFragment, looks).commitAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        BeautyEffectRegistry.reset()
    }

    companion object {
    }
}
