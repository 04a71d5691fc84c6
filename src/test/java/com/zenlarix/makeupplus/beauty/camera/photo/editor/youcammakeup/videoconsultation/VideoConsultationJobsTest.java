/*
 * Tests the one-to-one video call's entry points under Robolectric. A meeting notification,
 * OpenOneOnOneActivity with a MeetingInfo extra, forwards to VideoConsultationActivity and then
 * finishes. The call screen shows its top bar, camera surface and category list, and when no peer
 * joins it ends and returns to the consultation home. openCallScreen grants the needed permissions
 * and registers a front camera before building the call screen from the intent the notification
 * started. A separate test follows the live camera's consultation link through
 * VideoConsultationRedirectActivity to the user home.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import android.content.Intent;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LiveCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/** The one-to-one consultation jobs, with the consultation service and sign-in as stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationJobsTest {

    @Test
    public void meetingNotificationOpensTheCallScreenAndCloses() throws Exception {
        // An empty MeetingInfo is enough for the notification to forward the call.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), OpenOneOnOneActivity.class)
                .putExtra("MEETING_INFO", new MeetingInfo());
        Activity activity = org.robolectric.Robolectric.buildActivity(OpenOneOnOneActivity.class, open).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoConsultationActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getParcelableExtra("MEETING_INFO"));
        // Finishing is checked only after the looper clock has advanced four seconds, so a finish
        // delayed by up to that long still passes.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void meetingNotificationOpensTheCallScreenWithItsTopBarAndCameraViews() throws Exception {
        FragmentActivity call = openCallScreen();

        assertTrue(call.getSupportFragmentManager().findFragmentById(R.id.fragment_topbar_panel) instanceof TopBarFragment);
        assertEquals(View.VISIBLE, call.findViewById(R.id.cameraGLSurfaceView).getVisibility());
        RecyclerView categories = call.findViewById(R.id.categoryRecyclerView);
        assertTrue(categories.getAdapter().getItemCount() > 0);
    }

    @Test
    public void meetingNotificationsCallWithNoPeerEndsBackAtTheConsultationHome() throws Exception {
        FragmentActivity call = openCallScreen();
        Intent home = null;
        // Polls up to 50 rounds, each sleeping 100 ms and advancing the looper by 1 s, until the
        // call screen starts another activity. This allows about 50 s of looper time for the call
        // to give up on the absent peer.
        for (int i = 0; i < 50 && home == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            home = shadowOf(call).getNextStartedActivity();
        }

        assertTrue(call.isFinishing());
        assertEquals(VideoConsultationUserActivity.class.getName(), home.getComponent().getClassName());
    }

    /** A meeting notification (OpenOneOnOneActivity) opens the call screen, with camera and microphone granted. */
    private static FragmentActivity openCallScreen() throws Exception {
        // The permissions are granted before any activity starts, so the camera and microphone
        // checks pass at startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Registers one front-facing camera at index 0 in the camera shadow, so the call screen
        // finds a camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        QuickLaunchPreferenceHelper.Benchmark.markDone();
        AppHost.start(AppHost.intentFor("", ""));
        Activity open = org.robolectric.Robolectric.buildActivity(OpenOneOnOneActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OpenOneOnOneActivity.class).putExtra("MEETING_INFO", new MeetingInfo())).setup().get();
        // The call screen is built from the exact intent OpenOneOnOneActivity started, so it
        // receives the forwarded MEETING_INFO.
        return org.robolectric.Robolectric.buildActivity(VideoConsultationActivity.class,
                shadowOf(open).getNextStartedActivity()).setup().get();
    }

    @Test
    public void meetingNotificationWithoutAMeetingGoesHome() throws Exception {
        Activity activity = AppHost.start(AppHost.intentFor(OpenOneOnOneActivity.class.getName(), ""));

        // Without a MEETING_INFO extra, the activity that results is the launcher.
        assertEquals(LauncherActivity.class, activity.getClass());
    }

    @Test
    public void cameraOneToOneLinkRoutesToTheConsultationHome() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        AppHost.start(AppHost.intentFor("", ""));
        ActivityController<LiveCameraActivity> camera = Robolectric.buildActivity(LiveCameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveCameraActivity.class).putExtra("LiveCameraMode", true)).setup();
        ShadowLooper.idleMainLooper();

        camera.get().findViewById(R.id.cameraPanelLink).performClick();
        // The next intent is read before the camera is torn down; the redirect screen is then
        // started from it.
        Intent next = shadowOf(camera.get()).getNextStartedActivity();
        // The camera closes, and its busy sessions with it, as the user leaves for the consultation.
        camera.pause().stop().destroy();
        assertEquals(VideoConsultationRedirectActivity.class.getName(), next.getComponent().getClassName());
        Activity activity = AppHost.start(next);

        assertEquals(VideoConsultationUserActivity.class, activity.getClass());
    }
}
