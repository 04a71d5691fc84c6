/* Stand-in for the maker's common library: com.pf.common.android.PackageUtils, package queries
 * through the PackageManager and store links. The flavour checks read this app's own package name;
 * the companion apps' package names are not known to this build, so they count as not installed. */
package com.pf.common.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.AppContext;

import java.util.List;

public final class PackageUtils {
    private PackageUtils() {
    }

    public static boolean isInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return isInstalled(context, packageName);
    }

    public static boolean isDebuggable(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static ActivityInfo findActivity(PackageManager pm, String packageName, String action, String category) {
        return findActivity(pm, packageName, action, category, null);
    }

    /** The first activity of packageName that handles the intent, or null. */
    public static ActivityInfo findActivity(PackageManager pm, String packageName, String action, String category, String mimeType) {
        Intent intent = new Intent(action);
        if (category != null) {
            intent.addCategory(category);
        }
        if (mimeType != null) {
            intent.setType(mimeType);
        }
        intent.setPackage(packageName);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(0).activityInfo;
    }

    public static ActivityInfo resolveActivity(PackageManager pm, String packageName, String action, String category, String mimeType) {
        return findActivity(pm, packageName, action, category, mimeType);
    }

    public static boolean isTrialPackage() {
        return ownPackage().contains("trial");
    }

    public static boolean isBusinessVersion() {
        return ownPackage().contains("business");
    }

    public static boolean isTabletVersion() {
        return ownPackage().contains("tablet");
    }

    public static boolean isTargetAppInstalled() {
        return false;
    }

    public static boolean isShopAppInstalled() {
        return false;
    }

    public static void openMarket(Activity activity, String packageName, String source, String extra) {
        openStore(activity, packageName, source, extra);
    }

    /** Opens the store page of packageName (market: link, else the web page). */
    public static void openStore(Activity activity, String packageName, String source, String extra) {
        String query = "id=" + packageName;
        if (!TextUtils.isEmpty(source)) {
            query += "&referrer=" + Uri.encode("utm_source=" + source + (TextUtils.isEmpty(extra) ? "" : "&utm_content=" + extra));
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?" + query)));
        }
    }

    private static String ownPackage() {
        Context context = AppContext.get();
        return context == null ? "" : context.getPackageName();
    }
}
