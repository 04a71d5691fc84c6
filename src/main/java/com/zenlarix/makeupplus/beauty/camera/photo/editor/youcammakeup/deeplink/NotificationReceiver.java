/*
 * Receives a tapped push notification, reports the click to the push and promotion listeners, and
 * forwards the notification's data URI and extras to DeepLinkActivity. On the China store build it
 * also sends a "click" heartbeat in the background, carrying the notification's provider and ids.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.deeplink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat.ChinaNotificationProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.push.PushListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.dau.DauPromoteUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.DeepLinkActivity;
import com.pf.common.utility.Log;
import com.pf.heartbeat.HeartbeatClient;

import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");

        // Both listeners read the original broadcast intent before it is forwarded, so they see
        // the same extras that DeepLinkActivity will get.
        PushListener.onNotificationClicked(intent);
        DauPromoteUnit.handleClick(intent);
        handleIntent(intent);

        // A BroadcastReceiver's context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed to
        // start one from here. Copying the data URI and all extras lets DeepLinkActivity decide
        // where to route.
        context.startActivity(new Intent(context.getApplicationContext(), DeepLinkActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(intent.getData())
                .putExtras(intent)
        );

        // The heartbeat runs on the io scheduler, so onReceive does not wait for the network. Its
        // success and its errors are both discarded.
        if (StoreProvider.CURRENT.isChina()) {
            HeartbeatClient.send(new ChinaNotificationProvider.HeartbeatPayload("click")
                    .setFilteredReason(PushListener.FilteredReason.NONE.getValue())
                    .setProvider(PushListener.getProvider(intent))
                    .setIId(PushListener.getIId(intent))
                    .setNId(PushListener.getNId(intent))
                    .build())
                    .subscribeOn(Schedulers.io())
                    .subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer());
        }
    }

    private static void handleIntent(Intent intent) {
    }
}
