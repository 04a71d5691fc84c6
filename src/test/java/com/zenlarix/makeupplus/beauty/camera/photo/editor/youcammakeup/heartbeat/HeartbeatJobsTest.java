/*
 * Exercises the heartbeat work providers. The tests check that app start registers one work per
 * PfWorkManager.DataType, and that a token given to PushListener reaches both token providers'
 * parameters. They also check that torterra parameters can be built off the main thread, and that
 * the one-on-one reminder provider is disabled after the server rejects registration. The token
 * test depends on onNewToken storing the token where NotificationProvider and
 * ChinaNotificationProvider read it, so the listener call must come before the providers are
 * built.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pf.heartbeat.PfWorkManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.push.PushListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.OneOnOneRemindService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatJobsTest {

    /** The app registers its six heartbeat works with the scheduler when it starts. */
    @Test
    public void appStartSchedulesTheHeartbeatWorks() {
        java.util.Set<String> actions = new java.util.HashSet<>();
        // blockingGet waits for the statuses query; the actions go into a set, so two statuses
        // with the same action count once.
        for (com.pf.heartbeat.WorkStatus status : PfWorkManager.getInstance().getWorkStatuses().blockingGet()) {
            actions.add(status.getAction());
        }
        // Comparing with DataType.values().length ties the expected count to the enum rather than
        // to a fixed number.
        assertEquals(PfWorkManager.DataType.values().length, actions.size());
    }

    @Test
    public void tokenHeartbeatsUploadThePushTokenTheAppReceived() {
        new PushListener().onNewToken("fcm-token-1");

        NotificationProvider tokens = new NotificationProvider();
        assertTrue(tokens.isEnabled());
        assertEquals("fcm-token-1", tokens.getParams().get("fcm_id"));
        Map<String, String> china = new ChinaNotificationProvider().getParams();
        assertEquals("fcm-token-1", china.get("fcm_id"));
        assertEquals("heartbeat", china.get("operation"));
    }

    /** Telemetry runs in the background; with no advertising id service the ad-tracking flag reads "false". */
    @Test
    public void periodicWorksRunWithTheirServicesMissing() throws Exception {
        YMKTorterraProvider torterra = new YMKTorterraProvider();
        assertTrue(torterra.isEnabled());
        // fromCallable runs getParams on an io thread, and blockingGet returns its map or rethrows
        // its error on the test thread.
        Map<String, String> sent = io.reactivex.Single.fromCallable(torterra::getParams).subscribeOn(Schedulers.io()).blockingGet();
        assertEquals("YMK_torterra", sent.get("location_event_key"));
        assertEquals("false", sent.get("user_idfa_limited"));
        assertTrue(new FlushHeartbeatProvider().getParams().isEmpty());
    }

    /** The consultation server refuses the reminder, so the daily reminder work stays off. */
    @Test
    public void oneOnOneReminderStaysOffWhenTheServerRefusesIt() {
        // awaitDone caps the wait at ten seconds, and assertError accepts any Throwable that the
        // registration emits.
        OneOnOneRemindService.register("brand-7").subscribeOn(Schedulers.io()).test().awaitDone(10, java.util.concurrent.TimeUnit.SECONDS)
                .assertError(Throwable.class);
        assertFalse(new OneOnOneRemindProvider().isEnabled());
        assertEquals(PfWorkManager.DataType.ONE_ON_ONE_REMIND, new OneOnOneRemindProvider().getWorkConfig().getDataType());
    }
}
