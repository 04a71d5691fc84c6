package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FlurryEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.PushNotificationClickedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.PushNotificationShowEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKPushNotificationReceivedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.deeplink.NotificationReceiver;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.pf.common.AppContext;
import com.pf.common.push.PushNotification;
import com.pf.common.push.PushProvider;

/**
 * The push receiver: keeps the push token, turns a received message into a notification (with the
 * message's image when it has one) and reads the push extras back when the notification is
 * tapped. This build has no push service connected, so messages and tokens arrive only through
 * onNewToken and onMessageReceived.
 */
public class PushListener {

    private static final String TAG = "PushListener";

    private static final String EXTRA_PROVIDER = "PUSH_EXTRA_PROVIDER";
    private static final String EXTRA_IID = "PUSH_EXTRA_IID";
    private static final String EXTRA_NID = "PUSH_EXTRA_NID";

    /**
     * Why a received message was not shown.
     */
    public enum FilteredReason {
        NONE("none"),
        IN_BRAND_MODE("in_brand_mode"),
        NOTIFICATION_OFF("notification_off");

        private final String value;

        FilteredReason(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static volatile String pushToken = "";

    /**
     * Empty until a push service hands over a token.
     */
    public static String getPushToken() {
        return pushToken;
    }

    public void onNewToken(String token) {
        pushToken = token != null ? token : "";
        // Kept where the token heartbeat (NotificationProvider) reads the FCM token.
        QuickLaunchPreferenceHelper.setPushToken("FIREBASE", pushToken);
    }

    /**
     * Shows the message unless brand mode is on or notifications are off; the received event is
     * sent either way. With an image URL the notification is posted once the image has loaded (or
     * failed to load), otherwise at once.
     */
    public void onMessageReceived(Context context, PushProvider provider, String notificationId, String initialId,
                                  String title, String text, PushNotification.Payload payload) {
        final FilteredReason reason = filterReason();
        new YMKPushNotificationReceivedEvent(notificationId, YMKPushNotificationReceivedEvent.Provider.valueOf(provider.name()), initialId, reason.getValue()).send();
        if (reason != FilteredReason.NONE) {
            Log.d(TAG, "message filtered: " + reason.getValue());
            return;
        }

        // The message's deep link rides as the data NotificationReceiver hands on to DeepLinkActivity.
        final Intent intent = new Intent(context, NotificationReceiver.class)
                .setData(payload != null && !TextUtils.isEmpty(payload.getLink()) ? Uri.parse(payload.getLink()) : null)
                .putExtra(EXTRA_PROVIDER, provider.name())
                .putExtra(EXTRA_IID, initialId)
                .putExtra(EXTRA_NID, notificationId);
        // Each message gets its own request code, so an earlier notification keeps its extras.
        final PendingIntent pi = PendingIntent.getBroadcast(context, PushIdGenerator.nextNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_stat_notification)
                .setAutoCancel(true)
                .setContentTitle(TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setContentIntent(pi)
                .setTicker(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = AppContext.getNotificationChannel();
            if (channel != null) {
                builder.setChannelId(channel.getId());
            }
        }

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        new PushNotificationShowEvent(notificationId, provider, initialId, null).send();
        if (payload != null && !TextUtils.isEmpty(payload.getImageUrl())) {
            // Glide starts loads on the main thread.
            new Handler(Looper.getMainLooper()).post(new NotificationImageLoader(this, context, payload, manager, builder));
        } else if (manager != null) {
            manager.notify(PushIdGenerator.nextNotificationId(), builder.build());
        }
    }

    /**
     * Brand mode is checked first, so it is reported even when notifications are also off.
     */
    private static FilteredReason filterReason() {
        if (QuickLaunchSettings.isInBrandMode()) {
            return FilteredReason.IN_BRAND_MODE;
        }
        if (!PreferenceHelper.isNotificationEnabled()) {
            return FilteredReason.NOTIFICATION_OFF;
        }
        return FilteredReason.NONE;
    }

    /**
     * A tapped push notification: the click is reported.
     */
    public static void onNotificationClicked(Intent intent) {
        if (!isPushIntent(intent)) {
            return;
        }
        new PushNotificationClickedEvent(getNId(intent), getProvider(intent), getIId(intent)).send();
    }

    /**
     * An intent that came from a push notification makes the push the source of this session.
     */
    public static void handleIntent(Intent intent) {
        if (isPushIntent(intent)) {
            FlurryEvent.setPushSource(getIId(intent));
        }
    }

    private static boolean isPushIntent(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_PROVIDER);
    }

    public static String getProvider(Intent intent) {
        return intent.getStringExtra(EXTRA_PROVIDER);
    }

    public static String getIId(Intent intent) {
        return intent.getStringExtra(EXTRA_IID);
    }

    public static String getNId(Intent intent) {
        return intent.getStringExtra(EXTRA_NID);
    }

    /**
     * Holds what the image load needs to post the notification: the context, the payload's image URL,
     * the manager and the prepared builder. All are handed on to NotificationImageTarget.
     */
    static class NotificationImageLoader implements Runnable {
        final PushListener listener;
        final Context context;
        final com.pf.common.push.PushNotification.Payload payload;
        final NotificationManager manager;
        final NotificationCompat.Builder builder;

        NotificationImageLoader(final PushListener listener, final Context context, final com.pf.common.push.PushNotification.Payload payload, final NotificationManager manager, final NotificationCompat.Builder builder) {
            this.listener = listener;
            this.context = context;
            this.payload = payload;
            this.manager = manager;
            this.builder = builder;
        }

        @Override
        public void run() {
            Glide.with(this.context).asBitmap().load(this.payload.getImageUrl()).into(new NotificationImageTarget(this));
        }
    }

    /**
     * Posts the push notification after the image load: with the bitmap as large icon, or without it.
     */
    static class NotificationImageTarget extends SimpleTarget<Bitmap> {
        final NotificationImageLoader loader;

        NotificationImageTarget(final NotificationImageLoader loader) {
            super();
            this.loader = loader;
        }

        @Override
        public void onResourceReady(final Bitmap bitmap, final Transition<? super Bitmap> transition) {
            com.pf.common.utility.Log.debug("PushListener", "PushListener load image succeed");
            if (this.loader.manager != null) {
                // Each post takes a fresh id, so it does not replace an earlier notification.
                this.loader.manager.notify(PushIdGenerator.nextNotificationId(), this.loader.builder.setLargeIcon(bitmap).build());
            }
        }

        @Override
        public void onLoadFailed(final Drawable drawable) {
            com.pf.common.utility.Log.e("PushListener", "PushListener load image failed");
            if (this.loader.manager != null) {
                this.loader.manager.notify(PushIdGenerator.nextNotificationId(), this.loader.builder.build());
            }
        }
    }
}
