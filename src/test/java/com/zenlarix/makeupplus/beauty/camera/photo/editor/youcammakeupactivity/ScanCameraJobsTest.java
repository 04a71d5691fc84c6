/*
 * Checks the two scanning cameras: a barcode deep link routes through DeepLinkActivity to
 * BarcodeCamActivity, and AiCamActivity opens from its own intent. Before each test, grantCamera
 * registers a back-facing camera 0 with ShadowCamera, declares the any-camera feature and grants
 * the camera, storage and audio permissions, so the activities' hardware and permission checks
 * pass. After setup, idle runs three seconds of main-looper time, so the fragment placed in
 * cameraLayout and the camera views are in place before the asserts read them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.pf.cameraview.TextureViewCamera;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.AiCamFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.BarcodeCamFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScanCameraJobsTest {

    /** A device with a back camera whose user grants the camera's permissions. */
    @Before
    public void grantCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 faces back; without an entry the shadow reports no cameras.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    private static void idle() {
        // idleFor advances the looper clock by 3 s and runs tasks delayed within that span, not
        // only those ready now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void barcodeLinkOpensTheScannerWithItsHint() throws Exception {
        // The deep link string goes in through AppHost.intentFor, and the next intent the activity
        // starts must be the scanner.
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, AppHost.intentFor("ymk://action/barcode_v2", "")).setup().get();
        Intent next = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(BarcodeCamActivity.class.getName(), next.getComponent().getClassName());

        BarcodeCamActivity scanner = Robolectric.buildActivity(BarcodeCamActivity.class, next).setup().get();
        idle();
        // The scanner's fragment must sit in cameraLayout, and both its camera view and its hint
        // must be visible.
        assertTrue(scanner.getSupportFragmentManager().findFragmentById(R.id.cameraLayout) instanceof BarcodeCamFragment);
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.barcode_cam_camera_view).getVisibility());
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.barcodeHint).getVisibility());
    }

    @Test
    public void aiCameraOpensThePreviewWithTheShotButton() throws Exception {
        AiCamActivity camera = Robolectric.buildActivity(AiCamActivity.class, AppHost.intentFor("AiCamActivity", "")).setup().get();
        idle();
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.cameraLayout) instanceof AiCamFragment);
        // The preview must be a TextureViewCamera, and the shot button must exist and be visible.
        assertTrue(camera.findViewById(R.id.ai_cam_camera_view) instanceof TextureViewCamera);
        assertNotNull(camera.findViewById(R.id.ai_cam_shot_button));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.ai_cam_shot_button).getVisibility());
    }
}
