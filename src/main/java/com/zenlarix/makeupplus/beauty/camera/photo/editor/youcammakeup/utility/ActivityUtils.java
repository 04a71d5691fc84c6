package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.utility.Log;

/**
 * Activity checks and the app store pages opened from the app (rate us, upgrade, other apps).
 */
public final class ActivityUtils {

    private static final String TAG = "ActivityUtils";

    private ActivityUtils() {
    }

    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Opens this app's own store page (to rate or update it). Returns whether a page was opened.
     */
    public static boolean openStorePage(Activity activity) {
        return activity != null && openStorePage(activity, activity.getPackageName(), null, null);
    }

    /**
     * Opens the store page of the given package: the store app when there is one, else the web
     * page. source and medium go into the referrer when given. Returns whether a page was opened.
     */
    public static boolean openStorePage(Activity activity, String packageName, String source, String medium) {
        if (!isAlive(activity) || TextUtils.isEmpty(packageName)) {
            return false;
        }
        String query = "?id=" + Uri.encode(packageName);
        if (!TextUtils.isEmpty(source) || !TextUtils.isEmpty(medium)) {
            String referrer = "utm_source=" + (source != null ? source : "") + "&utm_medium=" + (medium != null ? medium : "");
            query += "&referrer=" + Uri.encode(referrer);
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreLinks.MARKET_URL + query)));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no store app, opening the web page", e);
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreLinks.BASE_URL + query)));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity to open the store page", e);
            return false;
        }
    }
}
