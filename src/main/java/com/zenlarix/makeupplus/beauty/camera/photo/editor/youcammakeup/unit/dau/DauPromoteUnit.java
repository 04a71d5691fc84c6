/*
 * Runs a three-step promotion notification series from state kept in one PreferenceStore: the last
 * shown index, the last launch time in milliseconds and a version code. scheduleNextNotification
 * sets a wake-up alarm that broadcasts to DauPromoteReceiver with a marker extra. The service then
 * calls isNotificationIntent, nextNotification, saveLastShowIndex, putNotificationExtras,
 * recordLaunch and scheduleNextNotification in that order. handleClick reads the name extra back
 * when the user taps. Once every entry is shown, nothing more is scheduled until the stored
 * version code changes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.dau;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.google.common.collect.ImmutableSet;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FlurryEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.PushNotificationClickedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKPushNotificationReceivedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VersionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.about.AppInfoProvider;
import com.perfectcorp.tracking.PushTracker;
import com.pf.common.AppContext;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Log;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Shows a series of local push notifications, one at a time and in order,
 * scheduled for the evening four days after the last one was shown.
 */
public final class DauPromoteUnit {

    private static final String KEY_LAST_SHOW_INDEX = "KEY_LAST_SHOW_INDEX";
    private static final String KEY_LAST_LAUNCH_TIME = "KEY_LAST_LAUNCH_TIME";
    private static final String KEY_LAST_SHOW_VERSION = "KEY_LAST_SHOW_VERSION";
    private static final String INTENT_EXTRA_NOTIFICATION = "INTENT_EXTRA_NOTIFICATION";
    private static final String INTENT_EXTRA_NOTIFICATION_NAME = "INTENT_EXTRA_NOTIFICATION_NAME";

    /**
     * The alarm may fire anywhere from the target time up to 30 minutes after it, so 18:00 means
     * 18:00 to 18:30.
     */
    private static final long ALARM_WINDOW_MILLIS = TimeUnit.MINUTES.toMillis(30);

    private static final PreferenceStore prefs = new PreferenceStore("DauPromoteUnit");

    /**
     * Includes the version key itself; resetOnVersionChange removes all three and then writes the
     * new version code back.
     */
    private static final Set<String> VERSIONED_KEYS = ImmutableSet.of(KEY_LAST_SHOW_INDEX, KEY_LAST_LAUNCH_TIME, KEY_LAST_SHOW_VERSION);

    /**
     * @param which can't be null
     */
    public static void scheduleNextNotification(@NonNull String which) {
        // Besides stopping after the last entry, this call resets the stored state when the
        // version changes, so a new version starts the series again from A.
        if (nextNotification() == null) {
            return;
        }

        Calendar now = Calendar.getInstance();
        // With no stored launch time this is simply now; the Calendar is mutated in place by the
        // shift below.
        Calendar latestLaunchTime = getLatestLaunchCalendar();

        // Example: last launch Monday 10:15 gives Friday 18:00:00.
        Calendar evening4DaysLater = shiftToEveningOfDaysLater(latestLaunchTime, 4);

        // If that evening has already passed, for example the last launch was ten days ago, the
        // base becomes now plus four days at 18:00.
        if (evening4DaysLater.compareTo(now) < 0) {
            evening4DaysLater = shiftToEveningOfDaysLater(now, 4);
        }

        // Avoids a second notification on a day that already had one: Friday 18:00 moves to
        // Saturday 18:00.
        if (wasShownOn(evening4DaysLater)) {
            evening4DaysLater = shiftToEveningOfDaysLater(evening4DaysLater, 1);
        }

        formatTime(evening4DaysLater);

        scheduleAlarm(evening4DaysLater);
    }

    /**
     * A fixed request code and explicit component mean each new schedule refers to the same
     * PendingIntent, so AlarmManager replaces the earlier alarm rather than adding one.
     */
    private static void scheduleAlarm(@NonNull Calendar when) {
        Context c = AppContext.getContext();
        PendingIntent pi = PendingIntent.getBroadcast(c, 0,
                new Intent(c, DauPromoteReceiver.class)
                        .putExtra(INTENT_EXTRA_NOTIFICATION, "DauPromoteUnit"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT | 2);
        setAlarm(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);
    }

    /**
     * Any failure, including a null AlarmManager, is logged and swallowed, so scheduling never
     * throws to the receiver or service that called it.
     */
    private static void setAlarm(int type, long triggerAtMillis, PendingIntent operation) {
        Log.debug("DauPromoteUnit", "the notification will show at " + SimpleDateFormat.getDateTimeInstance().format(new Date(triggerAtMillis)), new NotAnError());
        AlarmManager alarmMgr = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);

        // From KITKAT on, let the system deliver the alarm anywhere within a 30-minute window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Objects.requireNonNull(alarmMgr).setWindow(type, triggerAtMillis, ALARM_WINDOW_MILLIS, operation);
            } catch (Throwable e) {
                Log.error("DauPromoteUnit", e);
            }
        } else {
            try {
                Objects.requireNonNull(alarmMgr).set(type, triggerAtMillis, operation);
            } catch (Throwable e) {
                Log.error("DauPromoteUnit", e);
            }
        }
    }

    /**
     * Mutates and returns the same Calendar: it adds the days, then sets the hour to 18 and clears
     * minutes and seconds; milliseconds are left as they were.
     */
    private static Calendar shiftToEveningOfDaysLater(@NonNull Calendar rawCalendar, int days) {
        rawCalendar.add(Calendar.DAY_OF_MONTH, days);
        rawCalendar.set(Calendar.HOUR_OF_DAY, 18);
        rawCalendar.clear(Calendar.MINUTE);
        rawCalendar.clear(Calendar.SECOND);
        return rawCalendar;
    }

    /**
     * @return null if this push is exhausted
     */
    @Nullable
    static Notification nextNotification() {
        // Runs first so a version change clears the stored index before it is read.
        resetOnVersionChange();

        // A missing index defaults to -1, giving A first. After C (ordinal 2) is saved, the index
        // becomes 3, which is not below 3, so the result is null.
        int index = prefs.getInt(KEY_LAST_SHOW_INDEX, -1) + 1;
        if (index < Notification.values().length) {
            return Notification.values()[index];
        }
        return null;
    }

    private static void resetOnVersionChange() {
        VersionUtils.Version currentVersion = VersionUtils.parseVersion(AppInfoProvider.getVersionName());
        int versionCode = prefs.getInt(KEY_LAST_SHOW_VERSION, -1);
        // Only major and minor count: major 5 and minor 12 give 51200, so any other change to the
        // version leaves the state untouched.
        int currentVersionCode = currentVersion.major * 10000 + currentVersion.minor * 100;
        if (versionCode != currentVersionCode) {
            prefs.removeKeys(VERSIONED_KEYS);
            prefs.putInt(KEY_LAST_SHOW_VERSION, currentVersionCode);
        }
    }

    /**
     * Stores the entry's ordinal, so the enum's constant order defines the series order.
     */
    static void saveLastShowIndex(int index) {
        prefs.putInt(KEY_LAST_SHOW_INDEX, index);
    }

    public static void handleClick(Intent intent) {
        if (intent == null) {
            return;
        }

        // The name is checked against the constants first because Notification.valueOf throws on
        // an unknown name.
        if (hasValidNotificationName(intent)) {
            Notification which = Notification.valueOf(intent.getStringExtra(INTENT_EXTRA_NOTIFICATION_NAME));
            // Sets the push source, notifies PushTracker and sends a click event, all keyed by the
            // entry's initialId.
            FlurryEvent.setPushSource(which.initialId);
            PushTracker.onPushClicked(which.initialId);
            new PushNotificationClickedEvent(null, YMKPushNotificationReceivedEvent.Provider.APP.getName(), which.initialId).send();
        }
    }

    /**
     * Matches the marker value that scheduleAlarm puts on the alarm intent.
     */
    static boolean isNotificationIntent(@NonNull Intent intent) {
        return intent.hasExtra(INTENT_EXTRA_NOTIFICATION)
                && "DauPromoteUnit".equals(intent.getStringExtra(INTENT_EXTRA_NOTIFICATION));
    }

    private static boolean hasValidNotificationName(@NonNull Intent intent) {
        String name = intent.getStringExtra(INTENT_EXTRA_NOTIFICATION_NAME);
        // Null and empty names are rejected before the loop over constant names.
        return !TextUtils.isEmpty(name) && isNotificationName(name);
    }

    private static boolean isNotificationName(String name) {
        for (Notification n : Notification.values()) {
            if (n.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stored value must be a decimal millisecond count; an empty value means no notification
     * was ever recorded.
     */
    private static boolean wasShownOn(Calendar calendar) {
        String showTime = PreferenceHelper.getLastNotificationTime();
        if (TextUtils.isEmpty(showTime)) {
            return false;
        }
        Calendar showCalendar = Calendar.getInstance();
        showCalendar.setTimeInMillis(Long.valueOf(showTime));

        return DauPromoteUnit.isSameDay(showCalendar, calendar);
    }

    /**
     * Compares year, month and day as each Calendar sees them, ignoring time of day; a null
     * argument gives false.
     */
    private static boolean isSameDay(Calendar c1, Calendar c2) {
        if (c1 == null || c2 == null) {
            return false;
        }

        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The deeplink is set as the intent data and the constant name as an extra, which handleClick
     * resolves back to the entry.
     */
    static void putNotificationExtras(@NonNull Intent intent, @NonNull DauPromoteUnit.Notification which) {
        intent.putExtra(INTENT_EXTRA_NOTIFICATION_NAME, which.name())
                .setData(Uri.parse(which.deeplink));
    }

    // date format
    private static String formatTime(Calendar calendar) {
        // A null calendar yields an empty string.
        if (calendar != null) {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", LocaleHelper.getLocale())
                    .format(calendar.getTime());
        } else {
            return "";
        }
    }

    /**
     * Stores the current time in milliseconds as a string; scheduleNextNotification counts its
     * four days from this value.
     */
    public static void recordLaunch() {
        Calendar calendar = Calendar.getInstance();
        String currentLaunchTime = String.valueOf(calendar.getTimeInMillis());
        saveLaunchTime(currentLaunchTime);
    }

    private static void saveLaunchTime(String currentTimeStamp) {
        prefs.putString(KEY_LAST_LAUNCH_TIME, currentTimeStamp);
    }

    /**
     * If the stored string is empty or not a number, Long.valueOf throws, the error is logged, and
     * the Calendar keeps the current time.
     */
    private static Calendar getLatestLaunchCalendar() {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTimeInMillis(Long.valueOf(getLatestLaunchTime2()));
        } catch (Exception e) {
            Log.e("DauPromoteUnit", "getLatestLaunchTime() fail, e=" + e);
        }
        return calendar;
    }

    @NonNull
    private static String getLatestLaunchTime2() {
        return prefs.getString(KEY_LAST_LAUNCH_TIME, "");
    }

    /**
     * Notifications are shown in this order, the next one each time.
     */
    public enum Notification {

        /**
         * Reordering or inserting constants changes which entry a stored index points to for users
         * mid-series.
         */
        A("app_1", R.string.dau_promotion_a, "ymk://action/trymakeupcamlooks/?Guid=thumb_live_1"),

        B("app_2", R.string.dau_promotion_b, "ymk://action_makeupcam/lipstick?PaletteGuid=lipstick_palette_01_19&PatternGuid=patten_lipstick_03"),

        C("app_3", R.string.dau_promotion_c, "ymk://extra/NATURAL_LOOKS?categoryId=7420059");

        /**
         * Identifies the entry in the received and clicked analytics events and in PushTracker.
         */
        public final String initialId;

        @StringRes
        public final int contentRes;
        /**
         * Becomes the data URI of the intent that DeepLinkActivity receives on tap.
         */
        public final String deeplink;

        Notification(String initialId, @StringRes int content, String deeplink) {
            this.initialId = initialId;
            this.contentRes = content;
            this.deeplink = deeplink;
        }
    }
}
