/* Stand-in for the maker's social-network library: navigation helpers. Pages that exist are
 * started (the library's own activities, or a VIEW intent some installed activity handles);
 * community pages that the stand-in does not have are only logged. */
package com.cyberlink.beautycircle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.controller.activity.WebViewerActivity;
import com.cyberlink.beautycircle.model.MeTabItem;

import java.util.ArrayList;

public final class Intents {
    private static final String TAG = "Intents";

    private Intents() {
    }

    /** Starts the intent if some activity resolves it; returns whether it was started. */
    private static boolean start(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Log.i(TAG, "no activity for " + intent);
            return false;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "start " + intent, e);
            return false;
        }
    }

    private static boolean view(Context context, Uri uri) {
        return uri != null && start(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    private static void notAvailable(String page) {
        Log.i(TAG, page + ": community page not available");
    }

    public static void openUri(Activity activity, Uri uri) {
        view(activity, uri);
    }

    public static void openUri(Activity activity, Uri uri, String sourceType, String sourceId) {
        view(activity, uri);
    }

    public static void openUri(Activity activity, Uri uri, String sourceType, String sourceId, boolean finishAfter, boolean keepTop) {
        view(activity, uri);
    }

    public static void viewUri(Activity activity, Uri uri, String sourceType, String sourceId) {
        view(activity, uri);
    }

    /** Opens the uri; returns whether some page took it. */
    public static boolean b(Activity activity, Uri uri) {
        return view(activity, uri);
    }

    public static void handleActionUrl(Activity activity, Uri uri, String sourceType, String sourceId) {
        view(activity, uri);
    }

    public static void openDeepLink(Activity activity, Uri uri, String referrer, String sourceId) {
        view(activity, uri);
    }

    public static void handleNewIntent(Intent intent) {
        Log.d(TAG, "handleNewIntent " + intent);
    }

    public static void openProductPage(Activity activity, String url, String sourceType) {
        startWebViewerActivity(activity, url, 0, 0L, null, false);
    }

    public static void startYcsActivity(Activity activity, String url, String sourceType) {
        startWebViewerActivity(activity, url, 0, 0L, null, false);
    }

    public static void startCommunity(Activity activity, String link, String skuGuid, boolean fromSku) {
        if (!TextUtils.isEmpty(link)) {
            view(activity, Uri.parse(link));
        }
    }

    /** Opens the url in the library's web page. */
    public static void startWebViewerActivity(Activity activity, String url, int titleResId, long postId, String title, boolean showShare) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, WebViewerActivity.class).putExtra("RedirectUrl", url);
        if (title != null) {
            intent.putExtra("Title", title);
        }
        start(activity, intent);
    }

    public static void startWebView(Activity activity, Uri uri, String title, String sourceType, boolean showTopBar,
                                    boolean showShare, String postType, long postId, boolean pullToRefresh) {
        if (uri != null) {
            startWebViewerActivity(activity, uri.toString(), 0, postId, title, showShare);
        }
    }

    public static void startMainActivity(Activity activity, MainActivity.TabPage tabPage) {
        start(activity, new Intent(activity, MainActivity.class).putExtra("TabPage", tabPage));
    }

    public static void openMainTab(Activity activity, MainActivity.TabPage tabPage) {
        startMainActivity(activity, tabPage);
    }

    public static void startShareInActivity(Activity activity, Uri uri, ShareInActivity.ShareInParam param) {
        Intent intent = new Intent(activity, ShareInActivity.class);
        if (uri != null) {
            intent.setData(uri);
        }
        start(activity, intent);
    }

    public static void launchShareIn(Activity activity, Uri uri, ShareInActivity.ShareInParam param) {
        startShareInActivity(activity, uri, param);
    }

    public static void startLogin(Activity activity, int loginType, int snsType, int from, boolean oneToOne) {
        notAvailable("startLogin");
    }

    public static void startSignInActivity(Activity activity, int loginType, int snsType, int from) {
        notAvailable("startSignInActivity");
    }

    public static void startUserProfile(Activity activity, long userId, MeTabItem.MeListMode mode) {
        notAvailable("startUserProfile");
    }

    public static void startPostActivity(Activity activity, long postId, boolean showComment, int position,
                                         String sourceType, String sourceId, String sourceName) {
        notAvailable("startPostActivity");
    }

    public static void openLive(Activity activity, Long liveId, String sourceType) {
        notAvailable("openLive");
    }

    public static void openPostEditor(Activity activity, String fileUri) {
        notAvailable("openPostEditor");
    }

    public static void launchSmartTagPicker(Activity activity, ArrayList<String> tags) {
        notAvailable("launchSmartTagPicker");
    }

    public static void startWeiboShare(Activity activity, String mimeType, String uri) {
        notAvailable("startWeiboShare");
    }

    public static void startExpertSetting(Activity activity) {
        notAvailable("startExpertSetting");
    }

    public static void startPreferenceReader(Activity activity, ArrayList<String> preferenceNames) {
        notAvailable("startPreferenceReader");
    }

    public static void startNetworkHistory(Activity activity, ArrayList records) {
        notAvailable("startNetworkHistory");
    }

    public static void startDeviceInfo(Activity activity, String deviceId, Integer yearClass) {
        notAvailable("startDeviceInfo");
    }

    public static void showKeyValueList(Activity activity, String title, String text, String itemSeparator, String keyValueSeparator) {
        notAvailable("showKeyValueList");
    }
}
