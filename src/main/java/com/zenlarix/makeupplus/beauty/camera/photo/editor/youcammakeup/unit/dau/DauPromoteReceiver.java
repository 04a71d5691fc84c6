/*
 * Forwards each non-null broadcast intent, extras included, to DauPromoteService as background job
 * work, then sets the broadcast result code to OK.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.dau;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

public class DauPromoteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // JobIntentService requires every enqueue for one service class to use the same job id, so
        // 1004 must stay fixed for DauPromoteService.
        JobIntentService.enqueueWork(context, new ComponentName(context.getPackageName(), DauPromoteService.class.getName()), 1004, intent);
        setResultCode(Activity.RESULT_OK);
    }
}
