/* Stand-in for the maker's social-network library: entry points of the community library.
 * The community tabs are plain placeholder fragments. */
package com.cyberlink.beautycircle;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.cyberlink.beautycircle.controller.fragment.DiscoverFragment;
import com.cyberlink.beautycircle.controller.fragment.MeTabFragment;
import com.cyberlink.beautycircle.controller.fragment.NotificationsTabFragment;
import com.cyberlink.beautycircle.controller.fragment.SearchTabFragment;
import com.cyberlink.beautycircle.controller.fragment.ShopTabFragment;
import com.pf.common.AppContext;

public final class BcLib {
    private static final String TAG = "BcLib";
    private static boolean longPressTutorialEnabled;

    private BcLib() {
    }

    public static Class<?> homeTabClass() {
        return DiscoverFragment.class;
    }

    public static Class<?> searchTabClass() {
        return SearchTabFragment.class;
    }

    public static Class<?> shopTabClass() {
        return ShopTabFragment.class;
    }

    public static Class<?> notificationsTabClass() {
        return NotificationsTabFragment.class;
    }

    public static Class<?> meTabClass() {
        return MeTabFragment.class;
    }

    public static boolean isLongPressTutorialEnabled() {
        return longPressTutorialEnabled;
    }

    public static void setLongPressTutorialEnabled(boolean enabled) {
        longPressTutorialEnabled = enabled;
    }

    /** Messaging needs the community service, which the stand-in does not have. */
    public static boolean isMessagingEnabled() {
        return false;
    }

    /** There is no community server; the name says so. */
    public static String getServerName() {
        return "none";
    }

    /** A server switcher needs the community servers; the stand-in only logs and runs nothing. */
    public static void showServerSwitcher(Activity activity, Runnable onChanged) {
        Log.i(TAG, "showServerSwitcher: no community server to switch");
    }

    /** Clears sign-in state before a sign-in page starts; the stand-in is always signed out. */
    public static void prepareSignIn() {
        Log.d(TAG, "prepareSignIn");
    }

    /** The version name of the app the library runs in. */
    public static String getVersionName() {
        Context context = AppContext.get();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            Log.w(TAG, "getVersionName", e);
            return "";
        }
    }
}
