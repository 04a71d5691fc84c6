package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.content.Intent
import android.os.Bundle
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo
import com.pf.makeupcam.camera.BeautyEffectRegistry

class LivePreviewActivity : CameraActivity()
{
    /**
     * The control key is set before super.onCreate so the camera reads it, and is reset after
     * super.onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Override the makeup live settings
        BeautyEffectRegistry.setControlKey("LIVE_PREVIEW_LIVE_SETTING_CONTROL_KEY");

        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()

        BeautyEffectRegistry.reset()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        when (requestCode) {
            // Request 1205 is handled here without calling super, whatever the result code; camera
            // options are reapplied with the current premium access.
            1205 -> {
                val iapInfo = IAPInfo.getInstance()
                applyCameraOptions(true, iapInfo.hasPremiumAccess())
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    companion object
    {
    }
}
