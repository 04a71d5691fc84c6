/*
 * Robolectric tests for two shade-finder screens: the shade finder camera and the shade group
 * search reached from the test settings page. Before each test, startApp grants permissions,
 * registers a single front-facing camera, and starts the app host. Each screen is built through
 * open, which resolves the activity class from an intent, runs it through setup, and then advances
 * the main looper by three seconds. The second test uses withText to find the settings row by its
 * label, climbs to a clickable ancestor, and replays the intent that the click starts.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShadeFinderJobsTest {

    @Before
    public void startApp() throws Exception {
        // The permissions are granted before any activity is built, so checks made during activity
        // setup already see them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        // Camera id 0 is registered as front-facing. ShadowCamera reports only the cameras added
        // this way.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        AppHost.start(AppHost.intentFor("", ""));
    }

    private static Activity open(Intent intent) throws Exception {
        // The activity class is loaded by name from the intent's component. This lets an intent
        // captured with getNextStartedActivity be replayed. The intent must name a component that
        // is an Activity subclass, or the lookup or asSubclass fails.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // The paused main looper's clock moves ahead three seconds, and any work posted to run
        // within that span is run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /**
     * This is a depth-first, pre-order search that returns the first matching view, or null if
     * none matches. contentEquals compares the whole CharSequence, so styled text still matches.
     * On a row holding a label, it returns the label TextView, not the row.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void shadeFinderCameraOpensWithPreview() throws Exception {
        Activity camera = open(new Intent(RuntimeEnvironment.getApplication(), ShadeFinderCameraActivity.class));

        assertNotNull(camera.findViewById(R.id.cameraGLSurfaceView));
        // Opening the camera starts GpuBenchmarkActivity as its next activity. The test only reads
        // that intent and does not run the benchmark.
        assertEquals(GpuBenchmarkActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        // The camera runs in shade finder mode until Back leaves it.
        assertTrue(ConsultationModeUnit.isShadeFinderMode());
        camera.findViewById(R.id.cameraBackButton).performClick();
        assertFalse(ConsultationModeUnit.isShadeFinderMode());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void shadeGroupFinderFromTestSettingsAnswersTheSearch() throws Exception {
        Activity settings = open(new Intent(RuntimeEnvironment.getApplication(), TestSettingActivity.class));
        // withText returns the label itself. The loop below climbs until it reaches an ancestor
        // that has a click listener, so the test needs some ancestor to have one.
        View row = withText(settings.getWindow().getDecorView(), settings.getString(R.string.test_setting_shade_group_finder));
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // This replays the intent the settings row started, so the finder is built with its
        // extras.
        Activity finder = open(shadowOf(settings).getNextStartedActivity());

        ((EditText) finder.findViewById(R.id.colorCodeEditText)).setText("ff0000");
        ((EditText) finder.findViewById(R.id.distanceThresholdEditText)).setText("30");
        finder.findViewById(R.id.executeButton).performClick();
        TextView result = finder.findViewById(R.id.resultTextView);
        // The loop polls at most 50 times, sleeping 100 ms each time, for about five seconds in
        // all. It stops as soon as the result has text. The sleep gives background work time to
        // finish, and idle runs any result it posted to the main thread.
        for (int i = 0; i < 50 && result.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count of matching palettes, or "No data." when none is near the colour; never the failure.
        assertTrue(result.getText().length() > 0);
        assertNotEquals("Get data failed.", result.getText().toString());
    }
}
