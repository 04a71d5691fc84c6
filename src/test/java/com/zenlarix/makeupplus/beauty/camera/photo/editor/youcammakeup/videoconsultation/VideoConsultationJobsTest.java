package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The one-to-one consultation jobs, with the consultation service and sign-in as stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationJobsTest {

    @Test
    public void meetingNotificationOpensTheCallScreenAndCloses() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), OpenOneOnOneActivity.class)
                .putExtra("MEETING_INFO", new MeetingInfo());
        Activity activity = org.robolectric.Robolectric.buildActivity(OpenOneOnOneActivity.class, open).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoConsultationActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getParcelableExtra("MEETING_INFO"));
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void meetingNotificationWithoutAMeetingGoesHome() throws Exception {
        Activity activity = AppHost.start(AppHost.intentFor(OpenOneOnOneActivity.class.getName(), ""));

        assertEquals(LauncherActivity.class, activity.getClass());
    }

    @Test
    public void cameraOneToOneLinkRoutesToTheConsultationHome() throws Exception {
        Activity activity = AppHost.start(AppHost.intentFor(VideoConsultationRedirectActivity.class.getName(), ""));

        assertEquals(VideoConsultationUserActivity.class, activity.getClass());
    }
}
