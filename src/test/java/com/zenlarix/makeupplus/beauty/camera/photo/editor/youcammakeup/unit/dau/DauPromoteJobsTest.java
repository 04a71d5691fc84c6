package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.dau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.DeepLinkActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DauPromoteJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void pushBackOn() {
        // Restores push so that a test which turned it off does not change the next one.
        PreferenceHelper.setPushEnabled(true);
    }

    /** Boot reschedules the evening alarm; when it fires the job is queued and shows a notification that opens the link. */
    @Test
    public void bootSchedulesTheEveningAlarmWhoseJobPostsANotificationOpeningItsDeepLink() throws Exception {
        // setPackage limits the broadcast to this app, so only its own boot receiver handles it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.getTriggerAtMs());
        // The alarm fires at 18 o'clock in the device's local time.
        assertEquals(18, when.get(Calendar.HOUR_OF_DAY));

        // Sending the alarm's PendingIntent does what the system does when the alarm goes off.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1004);
        assertEquals(DauPromoteService.class.getName(), job.getService().getClassName());

        // The intent saved in the alarm is reused as the work, so the service gets the same extras
        // a real firing carries.
        Intent work = shadowOf(alarm.operation).getSavedIntent();
        // onHandleWork is called directly rather than waiting for JobScheduler to run the pending
        // job.
        Robolectric.buildService(DauPromoteService.class, work).create().get().onHandleWork(work);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DeepLinkActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getDataString().startsWith("ymk://"));
        // The deep link must lead somewhere: building the activity with the tap intent should
        // start another screen.
        assertNotNull(shadowOf(Robolectric.buildActivity(DeepLinkActivity.class, tap).setup().get()).getNextStartedActivity());
    }

    @Test
    public void withNotificationsOffTheAlarmShowsNothingButReschedules() {
        PreferenceHelper.setPushEnabled(false);
        // No alarm fired here, so the work intent is built by hand, with the notification extra
        // set to DauPromoteUnit.
        Intent work = new Intent(app, DauPromoteReceiver.class).putExtra("INTENT_EXTRA_NOTIFICATION", "DauPromoteUnit");
        Robolectric.buildService(DauPromoteService.class, work).create().get().onHandleWork(work);
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // Even when nothing is shown, the next alarm is still scheduled.
        assertNotNull(alarms().peekNextScheduledAlarm());
    }
}
