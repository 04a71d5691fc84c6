/*
 * Checks, under Robolectric, that a broadcast sent to NotificationReceiver ends in a started
 * DeepLinkActivity that keeps the broadcast's data URI and its "Nid" extra. The broadcast is only
 * queued on the main looper, so the test idles that looper before reading the next started
 * activity from the application's shadow.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.DeepLinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Test
    public void tappedPushIsForwardedToTheDeepLinkScreenWithItsLinkAndExtras() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, NotificationReceiver.class)
                .setData(Uri.parse("ymk://launcher"))
                .putExtra("Nid", "n-7"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ymk://launcher", started.getDataString());
        assertEquals("n-7", started.getStringExtra("Nid"));
        // An activity started from a receiver's context needs FLAG_ACTIVITY_NEW_TASK; the bit test
        // passes whatever other flags are set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
