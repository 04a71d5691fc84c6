/*
 * Extends the shared camera screen with a store web page for a previewed item, placed in
 * livePreviewWebViewContainer and given the camera controller. A dedicated control key is set in
 * BeautyEffectRegistry before super.onCreate and reset after destruction, so these live settings
 * hold only while this screen exists. The web fragment is built only when the controller is a
 * MediaButtonsCameraCtrl, and it re-applies its effect on each resume.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.content.Intent
import android.os.Bundle
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.MediaButtonsCameraCtrl
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.LivePreviewWebViewFragment
import com.pf.makeupcam.camera.BeautyEffectRegistry

class LivePreviewActivity : CameraActivity()
{
    private var webViewFragment: LivePreviewWebViewFragment? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Override the makeup live settings
        BeautyEffectRegistry.setControlKey("LIVE_PREVIEW_LIVE_SETTING_CONTROL_KEY");

        super.onCreate(savedInstanceState)

        // The store page of the previewed item sits under the camera and applies its looks to it;
        // it reads the launch extras as its arguments.
        (cameraCtrl as? MediaButtonsCameraCtrl)?.let { ctrl ->
            val args = Bundle(intent.extras)
            // The fragment gets a copy of every launch extra, plus a web URL built from
            // LIVE_PREVIEW_TYPE and LIVE_PREVIEW_COLLECTION_GUID.
            args.putString("WebViewFragment_PARAM_WEB_URL", IAPWebStoreHelper.buildDeeplinkUrl(
                    intent.getStringExtra("LIVE_PREVIEW_TYPE"), intent.getStringExtra("LIVE_PREVIEW_COLLECTION_GUID")))
            val fragment = LivePreviewWebViewFragment()
            fragment.arguments = args
            fragment.setCameraCtrl(ctrl)
            supportFragmentManager.beginTransaction().replace(R.id.livePreviewWebViewContainer, fragment).commit()
            webViewFragment = fragment
        }
    }

    override fun onResume() {
        super.onResume()
        // The fragment is null when the controller was not a MediaButtonsCameraCtrl, and then
        // nothing is re-applied.
        webViewFragment?.reapplyEffect()
    }

    override fun onDestroy() {
        super.onDestroy()

        BeautyEffectRegistry.reset()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        when (requestCode) {
            // Request 1205 is handled here without calling super: camera options are re-applied
            // with the current premium access state, whatever the result code.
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
