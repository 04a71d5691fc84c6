/* Stand-in for the maker's social-network library: sharing into the community. Posting needs
 * the community service; the share intent is handed to an app that takes it. (The app's own
 * utility/brandcampaign/ShareUtils is a different helper.) */
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

public final class ShareUtils {
    private static final String TAG = "BcShareUtils";

    private ShareUtils() {
    }

    /** Whether the intent shares something into the app. */
    public static boolean isShareIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    /** Posting shared content to the community is not available; it is logged. */
    public static void handleShare(Activity activity, Intent intent) {
        Log.i(TAG, "handleShare: community posting not available");
    }

    /** Starts the share intent in an app that takes it. */
    public static void startShareActivity(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            return;
        }
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "startShareActivity", e);
        }
    }
}
