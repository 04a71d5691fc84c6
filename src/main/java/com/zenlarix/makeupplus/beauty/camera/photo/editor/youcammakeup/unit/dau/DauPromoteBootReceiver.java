/*
 * Logs each broadcast it receives and asks DauPromoteUnit to schedule the next promotion
 * notification alarm, tagging the call with this receiver's name.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.dau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;

public class DauPromoteBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug("DauPromoteBootReceiver","onReceive");
        DauPromoteUnit.scheduleNextNotification("DauPromoteBootReceiver");
    }
}
