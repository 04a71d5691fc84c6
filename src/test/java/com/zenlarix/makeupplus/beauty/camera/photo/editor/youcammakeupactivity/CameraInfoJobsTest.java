/*
 * Reaches the hidden test settings by the same taps a user makes and checks that the
 * show-all-camera-info row opens a list with one row per camera the device reports.
 * openTestSettings walks launcher, settings and About in turn, starting each recorded intent, and
 * clickRow finds a row by its title text and clicks whichever ancestor owns the click listener.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraInfoJobsTest {

    /** Launcher -> settings -> About, five quick taps on the hidden trigger -> test settings. */
    private static Activity openTestSettings() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherSettingButton).performClick();
        Activity settings = AppHost.start(shadowOf(launcher).getNextStartedActivity());
        settings.findViewById(R.id.btn_about).performClick();
        Activity about = AppHost.start(shadowOf(settings).getNextStartedActivity());
        View trigger = about.findViewById(R.id.launcherTestSettingBtn);
        // Five touch-down events in quick succession fire the hidden trigger; only ACTION_DOWN is
        // sent, at the current uptime, with no matching ACTION_UP.
        for (int i = 0; i < 5; i++) {
            long now = SystemClock.uptimeMillis();
            trigger.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        // The About page records the test settings intent, which is then started.
        return AppHost.start(shadowOf(about).getNextStartedActivity());
    }

    private static void clickRow(Activity page, int titleRes) {
        ArrayList<View> found = new ArrayList<>();
        // Collects every view showing the title; the first match is used, and an empty result
        // throws IndexOutOfBoundsException.
        page.getWindow().getDecorView().findViewsWithText(found, page.getString(titleRes), View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        // A title is often a text view inside a clickable row, so the search climbs to the nearest
        // ancestor with a click listener; above the decor view the parent is no longer a View and
        // the climb stops.
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Lets the click's posted work run so the started activity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraInfoRowWithGrantedCameraListsEachCameraByFacing() throws Exception {
        // Two cameras are registered, id 0 facing back and id 1 facing front, so the list should
        // end with exactly two rows.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // Granted up front, so the next started activity is the info screen and not a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Activity testSettings = openTestSettings();

        clickRow(testSettings, R.string.test_setting_show_all_camera_info);
        Intent next = shadowOf(testSettings).getNextStartedActivity();
        assertEquals(ShowAllCameraInfoActivity.class.getName(), next.getComponent().getClassName());
        Activity info = AppHost.start(next);
        // The list fills later, so the loop waits up to 20 rounds of a 50 ms sleep plus 100 ms of
        // looper time until two rows exist.
        for (int i = 0; i < 20 && ((ViewGroup) info.findViewById(R.id.list_show_all_camera_info)).getChildCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ViewGroup list = info.findViewById(R.id.list_show_all_camera_info);
        assertEquals(2, list.getChildCount());
        ArrayList<View> frontRow = new ArrayList<>();
        // Looks for a row reading the camera label followed by " 1", the id given to the front
        // camera.
        list.findViewsWithText(frontRow, info.getString(R.string.u_camera) + " 1", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(!frontRow.isEmpty());
    }
}
