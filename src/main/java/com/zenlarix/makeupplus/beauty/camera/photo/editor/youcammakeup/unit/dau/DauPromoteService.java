/*
 * Handles the alarm work queued by DauPromoteReceiver and posts the next promotion in the series.
 * It checks for a notification manager, then checks the marker extra, and only then takes the next
 * entry. It records that entry as shown, builds a tap intent that opens DeepLinkActivity at the
 * entry's deeplink, and reports a received event with any filter reason. The notification is
 * posted only when nothing filters it. In every case that gets past those checks, it records the
 * launch time and schedules the next alarm.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.dau;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.PfSafeJobIntentService;
import android.util.Log;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKPushNotificationReceivedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.push.PushIdGenerator;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.push.PushListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.DeepLinkActivity;
import com.pf.common.AppContext;

public class DauPromoteService extends PfSafeJobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d("DauPromoteService", "DauPromoteService::onHandleWork in");

        Context c = Globals.getInstance().getApplicationContext();
        NotificationManager notifyMgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifyMgr == null) {
            Log.d("DauPromoteService", "DauPromoteService::onHandleWork failed since NotificationManager is null");
            return;
        }

        // Only intents carrying the marker extra set by DauPromoteUnit.scheduleAlarm are handled;
        // anything else ends the work without scheduling again.
        if (!DauPromoteUnit.isNotificationIntent(intent)) {
            return;
        }

        // Null means all entries in the series have been shown, so no notification is built and no
        // further alarm is set.
        DauPromoteUnit.Notification which = DauPromoteUnit.nextNotification();
        if (which == null) {
            Log.d("DauPromoteService", "DauPromoteService::onHandleWork in");
            return;
        }
        // The index is saved before filtering, so an entry skipped by brand mode or disabled
        // notifications still counts as shown and is not retried.
        DauPromoteUnit.saveLastShowIndex(which.ordinal());

        // Copies the incoming extras, including the marker, then adds the entry name and deeplink
        // URI that DauPromoteUnit.handleClick reads back on tap.
        Intent i = new Intent(c, DeepLinkActivity.class).putExtras(intent);
        DauPromoteUnit.putNotificationExtras(i, which);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and
        // replaces its extras instead of creating another.
        PendingIntent pi = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        String content = c.getString(which.contentRes);

        PushListener.FilteredReason reason = filterReason();
        // The received event is sent even when the notification is filtered, carrying the reason's
        // value so suppressed deliveries are also counted.
        new YMKPushNotificationReceivedEvent(null, YMKPushNotificationReceivedEvent.Provider.APP, which.initialId, reason.getValue()).send();
        if (reason == PushListener.FilteredReason.NONE) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(c)
                    .setSmallIcon(R.mipmap.ic_stat_notification)
                    .setAutoCancel(true)
                    .setLights(0xE63082, 1000, 1000)
                    .setContentTitle(c.getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setContentText(content)
                    .setContentIntent(pi)
                    .setTicker(content);

            // From Android O a channel id is required for the notification to appear; if
            // AppContext has no channel, the builder is left without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = AppContext.getNotificationChannel();
                if (mChannel != null) {
                    builder.setChannelId(mChannel.getId());
                }
            }

            notifyMgr.notify(PushIdGenerator.nextNotificationId(), builder.build());
        }

        // Saving now as the last launch time makes the next alarm land on the evening four days
        // from this run.
        DauPromoteUnit.recordLaunch();
        DauPromoteUnit.scheduleNextNotification("DauPromoteService");
    }

    /**
     * Brand mode is checked first, so when both conditions hold the reason is IN_BRAND_MODE; NONE
     * is the only value that lets the notification be posted.
     */
    private static PushListener.FilteredReason filterReason() {
        if (QuickLaunchSettings.isInBrandMode()) {
            return PushListener.FilteredReason.IN_BRAND_MODE;
        }
        if (!PreferenceHelper.isNotificationEnabled()) {
            return PushListener.FilteredReason.NOTIFICATION_OFF;
        }
        return PushListener.FilteredReason.NONE;
    }
}
