/* Stand-in for the maker's social-network library: the notification of a live show in
 * progress. There is no live service, so nothing is shown. */
package com.cyberlink.beautycircle.service.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class OnGoingLiveNotificationService extends JobIntentService {

    public static Intent createIntent(Context context, int liveCount) {
        return new Intent(context, OnGoingLiveNotificationService.class).putExtra("LiveCount", liveCount);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d("OnGoingLiveNotification", "no live service");
    }
}
