package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.Manifest;
import android.content.Context;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.permission.PermissionFlow;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Controller of the makeup camera. This part holds the camera's permission set and the
 * interfaces its hosts implement.
 */
public abstract class CameraCtrl extends BaseCameraCtrl {

    /**
     * Told when the user leaves the camera.
     */
    public interface Listener {
        void goBackAndFinish();
    }

    /**
     * Told about the look options shown after a long press on a look.
     */
    public interface CameraCallback {
        void onFavoriteClicked();

        void onShow();

        void onDismiss();
    }

    /**
     * The camera cannot start without these: the camera itself, storage for the saved photos and
     * the microphone for video.
     */
    public static Collection<String> getRequiredPermissions() {
        final Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        return permissions;
    }

    /**
     * Location is asked the first time, and afterwards only while location tagging is enabled.
     * The first call marks location as requested.
     */
    public static Collection<String> getOptionalPermissions() {
        final Collection<String> permissions = new ArrayList<>();
        if (PreferenceHelper.isFirstLocationRequest()) {
            PreferenceHelper.markLocationRequested();
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (QuickLaunchPreferenceHelper.isLocationEnabled()) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return permissions;
    }

    /**
     * Called once the permission flow has run. When location was part of it and is now granted,
     * location tagging is turned on; it is never turned off here.
     */
    public static void handlePermissionResult(Context ctx, PermissionFlow flow) {
        if (!flow.permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        try {
            if (PermissionFlow.hasPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)) {
                QuickLaunchPreferenceHelper.setLocationEnabled(true);
            }
        } catch (Throwable ignored) {
        }
    }
}
