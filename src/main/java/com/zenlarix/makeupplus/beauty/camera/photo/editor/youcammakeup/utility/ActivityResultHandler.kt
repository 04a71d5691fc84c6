/*
 * Tracks whether a login result should trigger a reset, relays lifecycle events once to a stored
 * callback, and opens policy pages in a web viewer. onLoginResult sets a pending flag only for
 * request code 48256 when an account token exists, and resumePendingAction consumes that flag by
 * calling onReset. Each of onStart, onStop and onReset first dismisses any loading dialog and
 * re-registers the subscription account listener. Each then forwards the event to the callback and
 * drops it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility

import android.app.Activity
import android.text.TextUtils
import com.cyberlink.beautycircle.Intents
import com.cyberlink.beautycircle.utility.AccountManager
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.IapSubscriptionChecker
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.LoadingDialog
import com.pf.common.utility.Log
import com.pf.common.utility.ResUtils

/**
 * Remembers whether a result with request code 48256 arrived while an account is present,
 * and forwards the lifecycle callbacks once to the registered callback.
 */
class ActivityResultHandler : Lifecycle {
    private var enabled: Boolean = true
    private var pendingAction: Boolean = false
    private var callback: Lifecycle? = null
    private var dialog: LoadingDialog? = null

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun onLoginResult(requestCode: Int) {
        // Both checks must pass; a different code or an empty token clears any flag set earlier,
        // so only the latest result counts.
        if (requestCode == 48256 && !TextUtils.isEmpty(AccountManager.getAccountToken())) {
            // consumed by resumePendingAction()
            pendingAction = true
        } else {
            pendingAction = false
        }
    }

    fun resumePendingAction() {
        if (pendingAction) {
            // The flag is cleared before onReset runs, so a repeated call does nothing until the
            // next qualifying login result.
            pendingAction = false
            onReset()
        }
    }

    private fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
        IapSubscriptionChecker.registerAccountListener()
    }

    override fun onStart() {
        dismissDialog()
        callback?.onStart()
        // Clearing the callback after forwarding means the first of onStart, onStop or onReset
        // reaches it, and later events find it null.
        callback = null
    }

    override fun onStop() {
        dismissDialog()
        callback?.onStop()
        callback = null
    }

    override fun onReset() {
        dismissDialog()
        callback?.onReset()
        callback = null
    }

    fun openPolicyPage(activity: Activity, url: String) {
        if (!url.startsWith("http") && !url.startsWith("https")) {
            Log.error("Redirect url error: $url")
            return
        }
        // The title is picked by substring: "…/privacy.html" gets the privacy title, and any other
        // URL gets the terms title.
        if (!url.contains("privacy")) {
            val title = ResUtils.getString(R.string.bc_user_profile_terms)
            Intents.startWebViewerActivity(
                activity,
                url,
                0,
                0L,
                title,
                false
            )
        } else {
            val title = ResUtils.getString(R.string.bc_user_profile_privacy)
            Intents.startWebViewerActivity(
                activity,
                url,
                0,
                0L,
                title,
                false
            )
        }
    }
}
