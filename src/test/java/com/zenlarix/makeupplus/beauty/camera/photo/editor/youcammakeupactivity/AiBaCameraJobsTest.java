package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AiBaCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

/** The AI advisor's camera once the GPU benchmark is done, with a camera that previews. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PreviewingCamera.class)
public class AiBaCameraJobsTest {

    @Test
    public void shutterTakesThePreviewIntoTheScanWhoseBackReturnsToTheCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        QuickLaunchPreferenceHelper.Benchmark.markDone();
        AppHost.start(AppHost.intentFor("", ""));
        Activity camera = Robolectric.buildActivity(AiBaCameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AiBaCameraActivity.class)).setup().get();
        GPUImageCameraView view = camera.findViewById(R.id.cameraGLSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (callback != view) {
                callback.surfaceCreated(holder);
            }
        }
        for (int i = 0; i < 50 && CameraJobsTest.PreviewingCamera.previewing == null; i++) {
            CameraExecutors.CAMERA_EXECUTOR.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        CameraJobsTest.PreviewingCamera.previewing.deliverFrame();
        camera.findViewById(R.id.camera_button).performClick();

        assertNotNull(AiBaCache.Companion.getOutputBitmap());
        Intent scan = shadowOf(camera).getNextStartedActivity();
        assertEquals(AiBaPhotoScanActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("AI_BA_BACK_TO_CAMERA", false));
        assertTrue(camera.isFinishing());
    }
}
