/*
 * Keeps the set of brands to remind about in private preferences and turns it into notifications.
 * register asks the consultation server to add the reminder and stores the brand only after that
 * request returns; unregister only drops it locally. remind enqueues this service, whose
 * onHandleWork posts one notification per stored brand and afterwards removes exactly those
 * brands. Every read and write of the set goes through the class lock.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkNotify;
import com.pf.common.utility.Log;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * Reminders of the one-on-one consultation: the brands the user asked to be reminded of are
 * registered with the consultation server and kept in preferences. The daily heartbeat runs this
 * service, which posts one notification per reminded brand and then clears the reminders.
 */
public class OneOnOneRemindService extends JobIntentService {
    private static final String TAG = "OneOnOneRemindService";
    /**
     * enqueueWork needs the same job ID on every call for this service class.
     */
    private static final int JOB_ID = 0x1011;
    private static final String PREFS = "one_on_one_remind";
    private static final String KEY_BRANDS = "reminded_brands";
    private static final String CHANNEL_ID = "one_on_one_remind";

    private static SharedPreferences prefs() {
        return Globals.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns a copy, since the set from getStringSet must not be changed in place; callers edit
     * the copy and write it back with putBrands.
     */
    private static synchronized Set<String> getBrands() {
        return new HashSet<>(prefs().getStringSet(KEY_BRANDS, new HashSet<String>()));
    }

    /**
     * apply writes to disk later, but the in-memory preferences change at once, so the next
     * getBrands sees the new set.
     */
    private static synchronized void putBrands(final Set<String> brands) {
        prefs().edit().putStringSet(KEY_BRANDS, brands).apply();
    }

    /** Whether any reminder is set. */
    public static boolean isReminderSet() {
        return !getBrands().isEmpty();
    }

    public static boolean isRemindSet(final String brandId) {
        return getBrands().contains(brandId);
    }

    /** The daily work runs only while a reminder is set. */
    public static boolean isReminderEnabled() {
        return isReminderSet();
    }

    /**
     * Registers the reminder with the consultation server (blocking, so subscribe on a background
     * scheduler) and keeps it when the server accepts it; a failed request ends the Single with
     * its error.
     */
    public static Single<Boolean> register(final String brandId) {
        // The callable runs on subscription, not when register is called, so nothing reaches the
        // server until the Single is subscribed.
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Blocks until the server answers; if get throws, the callable fails before the
                // brand is stored, so a failed request leaves no local reminder.
                DoNetworkNotify.addCallbackReminder(brandId).get();
                // The class lock is the same monitor as the static synchronized helpers, so the
                // read, add and write cannot interleave with another update.
                synchronized (OneOnOneRemindService.class) {
                    final Set<String> brands = getBrands();
                    brands.add(brandId);
                    putBrands(brands);
                }
                return Boolean.TRUE;
            }
        });
    }

    public static Single<Boolean> remind(final String brandId) {
        return register(brandId);
    }

    /** Drops the reminder kept for the brand. */
    public static Single<Boolean> unregister(final String brandId) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (OneOnOneRemindService.class) {
                    final Set<String> brands = getBrands();
                    final boolean removed = brands.remove(brandId);
                    putBrands(brands);
                    // False when the brand was not stored; the set is written back either way.
                    return removed;
                }
            }
        });
    }

    public static Single<Boolean> cancelRemind(final String brandId) {
        return unregister(brandId);
    }

    /** Hands the reminders to the service, which posts them. */
    public static void remind() {
        final Context context = Globals.getContext();
        enqueueWork(context, OneOnOneRemindService.class, JOB_ID, new Intent(context, OneOnOneRemindService.class));
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        // Snapshot of the brands to post; brands added while posting are not in it.
        final Set<String> brands = getBrands();
        if (brands.isEmpty()) {
            return;
        }
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android O; creating an existing channel again only
            // updates its name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.remind_me_when_service_hours_begin), NotificationManager.IMPORTANCE_DEFAULT));
        }
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Without a launch intent the notification opens nothing on tap.
        final PendingIntent content = launch == null ? null
                : PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (String brandId : brands) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(getString(R.string.reminded_register_title))
                    .setContentText(getString(R.string.you_will_be_reminded_to_call_back))
                    .setAutoCancel(true);
            if (content != null) {
                builder.setContentIntent(content);
            }
            // Tag plus the brand's hash as ID, so a later run for the same brand replaces its
            // earlier notification instead of adding one.
            manager.notify(TAG, brandId.hashCode(), builder.build());
            Log.d(TAG, "reminded brand " + brandId);
        }
        // Removes only the posted brands from a fresh read, so a brand registered during this run
        // stays for the next one.
        synchronized (OneOnOneRemindService.class) {
            final Set<String> left = getBrands();
            left.removeAll(brands);
            putBrands(left);
        }
    }
}
