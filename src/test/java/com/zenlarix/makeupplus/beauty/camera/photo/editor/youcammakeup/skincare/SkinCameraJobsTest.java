/*
 * Covers a second visit to the skin camera. The first open from the launcher's skin-care tile
 * starts the GPU benchmark, which is built and run until it finishes itself; that first camera is
 * then finished without receiving any result. The same tile intent opens the camera again, and it
 * is expected to stay open with its no-face guidance showing, the review image gone and the
 * take-photo text hidden. Permissions and a front camera are registered before the launcher
 * starts.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.GpuBenchmarkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

/** The skin camera once the GPU benchmark is done, in a class of its own: the benchmark result is kept for the process. */
@RunWith(RobolectricTestRunner.class)
public class SkinCameraJobsTest {

    @Test
    public void skinTileOpensTheSkinCameraAgainAfterTheBenchmarkWithItsGuidance() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherSkinCareTile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tile = shadowOf(launcher).getNextStartedActivity();
        Activity camera = SkinCareJobsTest.open(tile);
        Intent bench = shadowOf(camera).getNextStartedActivity();
        GpuBenchmarkActivity benchmark = Robolectric.buildActivity(GpuBenchmarkActivity.class, bench).setup().get();
        // Up to 100 rounds of 50 ms real sleep plus three seconds of looper time, stopping as soon
        // as the benchmark activity has finished itself.
        for (int i = 0; i < 100 && !benchmark.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        // The stored flag is read directly, since the benchmark's result is never handed to the
        // first camera.
        assertTrue(QuickLaunchPreferenceHelper.QuickLaunchState.isBenchmarkDone());
        camera.finish();

        // The tile's original intent is reused, so the second open differs from the first only by
        // the stored benchmark result.
        Activity again = SkinCareJobsTest.open(tile);
        assertEquals(SkinCareActivity.class, again.getClass());
        assertFalse(again.isFinishing());
        TextView guidance = again.findViewById(R.id.faceCenterWaringText);
        assertEquals(again.getString(R.string.skin_care_keep_your_face_inside_the_circle), guidance.getText().toString());
        // GONE rather than merely not shown, so the review image takes no space in the layout.
        assertEquals(View.GONE, again.findViewById(R.id.detail_image).getVisibility());
        assertFalse(again.findViewById(R.id.takePhotoText).isShown());
    }

}
