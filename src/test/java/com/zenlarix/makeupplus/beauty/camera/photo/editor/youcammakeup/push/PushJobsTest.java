/*
 * Drives the push listener directly with a provider, two ids, a title, a text and a payload, then
 * reads what reached the notification manager through Robolectric's shadows. One test follows the
 * posted notification's content intent to the activity it starts; the other turns the push
 * preference off first. That preference is global to the process, so the after-hook turns it back
 * on for whichever test runs next.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pf.common.push.PushNotification;
import com.pf.common.push.PushProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.DeepLinkActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Looked up on each call; the shadow of this manager keeps the notifications posted to it,
     * which is what the tests read.
     */
    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void pushBackOn() {
        // Runs after every test, even one that fails partway, so a disabled push setting never
        // carries into the next test.
        PreferenceHelper.setPushEnabled(true);
    }

    /** A received push message becomes a notification; tapping it opens the message's deep link. */
    @Test
    public void receivedMessageShowsANotificationWhoseTapOpensItsDeepLink() throws Exception {
        new PushListener().onMessageReceived(app, PushProvider.FCM, "n-1", "i-1", "New looks", "Try the autumn looks",
                new PushNotification.Payload(null, "ymk://action/trylooks"));

        // get(0) throws when nothing was posted, so a message that produced no notification fails
        // here.
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("New looks", shadowOf(shown).getContentTitle().toString());
        assertEquals("Try the autumn looks", shadowOf(shown).getContentText().toString());
        // Sending the PendingIntent queues the activity start; idling the main looper lets it run
        // before the started intent is read.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ymk://action/trylooks", started.getDataString());
        // The message's first id travels inside the started intent and is read back with the
        // listener's own helper.
        assertEquals("n-1", PushListener.getNId(started));
    }

    @Test
    public void withNotificationsOffAMessageShowsNothing() {
        PreferenceHelper.setPushEnabled(false);
        new PushListener().onMessageReceived(app, PushProvider.FCM, "n-2", "i-2", "Sale", "Today only",
                new PushNotification.Payload(null, "ymk://launcher"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
