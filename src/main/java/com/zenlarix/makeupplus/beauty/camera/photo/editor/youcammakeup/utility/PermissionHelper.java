/*
 * Builds the permission-flow dialog that offers to open the app settings, with a caller-chosen
 * message plus go-to-settings and leave buttons. The enum has no constants, so it only holds
 * static methods.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.permission.PermissionFlow;

public enum PermissionHelper {
    ;

    public static PermissionFlow.PermissionBuilder createSettingsDialog(final Activity activity, int messageResId) {
        return PermissionFlow.create(activity)
                .setMessage(activity.getString(messageResId))
                .setPositiveButton(activity.getString(R.string.bc_button_go_to_app_setting))
                .setNegativeButton(activity.getString(R.string.bc_button_go_to_leave));
    }
}
