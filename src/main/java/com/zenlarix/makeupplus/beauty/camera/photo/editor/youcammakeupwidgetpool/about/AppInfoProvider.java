package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.about;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;

/**
 * The installed app's version, as the package manager reports it.
 */
public final class AppInfoProvider {

    private AppInfoProvider() {
    }

    /**
     * The version name, or an empty string when it cannot be read.
     */
    public static String getVersionName() {
        return Globals.getVersionName();
    }

    /**
     * The version code, or 0 when it cannot be read.
     */
    public static long getVersionCode() {
        final Context context = Globals.getAppContext();
        if (context == null) {
            return 0;
        }
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
