/* Stand-in for the maker's social-network library: local notifications about live shows.
 * Live shows come from the live service, which the stand-in does not have: the work only logs. */
package com.cyberlink.beautycircle.service.notification;

import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class LocalNotificationServices extends JobIntentService {
    private static final String TAG = "LocalNotificationServices";

    /** Looks for live shows to notify about; there are none. */
    public static void checkLiveNotifications(boolean force) {
        Log.d(TAG, "checkLiveNotifications: no live service");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleWork " + intent.getAction());
        checkLiveNotifications(false);
    }
}
