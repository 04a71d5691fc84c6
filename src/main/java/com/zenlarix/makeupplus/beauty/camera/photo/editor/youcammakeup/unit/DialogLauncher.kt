/*
 * Shows a ConfirmDialog for the activity, passing it the live-preview flag, but only after the
 * permission check on that activity passes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit

import android.app.Activity
import com.pf.common.utility.PermissionChecker
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.ConfirmDialog

class DialogLauncher {

    companion object {
        @JvmStatic
        fun show(activity: Activity, fromLivePreview: Boolean) {
            val checkResult = PermissionChecker.check(activity)
            // If the check fails, the method returns without creating any dialog.
            if (!checkResult.pass()) {
                return
            }

            val shopDialog = ConfirmDialog(activity)
            shopDialog.setFromLivePreview(fromLivePreview)
            shopDialog.show()
        }
    }
}
