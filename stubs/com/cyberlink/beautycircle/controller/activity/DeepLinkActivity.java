/* Stand-in for the maker's social-network library: entry for community deep links. The app's
 * own DeepLinkActivity does the dispatching; this one hands the link on as a VIEW intent inside
 * the app (when some other screen of the app takes it) and closes. */
package com.cyberlink.beautycircle.controller.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class DeepLinkActivity extends Activity {
    private static final String TAG = "BcDeepLinkActivity";

    /** Notes that a page opened the url. */
    public static void onUrlOpened(String url) {
        Log.d(TAG, "onUrlOpened " + url);
    }

    /** Community deep links are not handled by the stand-in; the url is logged. */
    public static void handleDeepLink(String url) {
        Log.d(TAG, "handleDeepLink " + url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent() != null ? getIntent().getData() : null;
        if (data != null) {
            Intent view = new Intent(Intent.ACTION_VIEW, data).setPackage(getPackageName());
            ComponentName target = view.resolveActivity(getPackageManager());
            if (target != null && !target.getClassName().equals(getClass().getName())) {
                startActivity(view);
            } else {
                Log.i(TAG, "no page for " + data);
            }
        }
        finish();
    }
}
