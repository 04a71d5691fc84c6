/*
 * Builds the skin-care camera as the launcher tile starts it and drives it to a running preview,
 * then checks the guidance shown for frames in which no face is found. openSkinCareCamera is
 * shared with AcneCameraJobsTest: it runs the first-run GPU benchmark, hands its result code back
 * to the camera between pause and resume, creates the preview surface by hand, and alternates
 * camera-executor and main-looper runs until the previewing camera shadow records a preview. The
 * shadow's static previewing field is what frames are later delivered through.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.GpuBenchmarkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

/** The skin-care camera run against the engine stand-in, which finds no face on any frame. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PreviewingCamera.class)
public class SkinCareCameraJobsTest {

    /**
     * Three seconds of looper time, so delayed posts run as well as those due now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The skin-care tile's camera, after the first-run benchmark it starts has handed back its result. */
    static Activity openSkinCareCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherSkinCareTile).performClick();
        idle();
        ActivityController<SkinCareActivity> controller =
                Robolectric.buildActivity(SkinCareActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        idle();
        Intent bench = shadowOf(controller.get()).getNextStartedActivity();
        // Fails early when the camera did not start the benchmark, which only the first run is
        // expected to do.
        assertEquals(GpuBenchmarkActivity.class.getName(), bench.getComponent().getClassName());
        GpuBenchmarkActivity benchmark = Robolectric.buildActivity(GpuBenchmarkActivity.class, bench).setup().get();
        // Up to 100 rounds of 50 ms real sleep and a looper idle, stopping once the benchmark
        // activity finishes itself.
        for (int i = 0; i < 100 && !benchmark.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The result is delivered while paused and followed by resume, the order a real return
        // from a started activity takes, so the camera handles it as it would on coming back from
        // the benchmark.
        controller.pause();
        shadowOf(controller.get()).receiveResult(bench, shadowOf(benchmark).getResultCode(), null);
        controller.resume();
        idle();
        GPUImageCameraView view = controller.get().findViewById(R.id.cameraGLSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // Every registered callback except the view's own gets surfaceCreated with the fake
        // holder.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (callback != view) {
                callback.surfaceCreated(holder);
            }
        }
        // The camera opens and starts its preview through several runs of the camera executor and the screen.
        for (int i = 0; i < 50 && CameraJobsTest.PreviewingCamera.previewing == null; i++) {
            CameraExecutors.CAMERA_EXECUTOR.submit(() -> { }).get();
            idle();
        }
        return controller.get();
    }

    @Test
    public void blankFrameShowsTheCamerasOwnNoFaceGuidance() throws Exception {
        Activity camera = openSkinCareCamera();
        TextView warning = camera.findViewById(R.id.faceCenterWaringText);
        // Emptied first so the assertion can only pass if frame handling set the text again.
        warning.setText("");

        // Each frame is followed by idling, so work it posts to the main thread runs before the
        // next frame arrives.
        CameraJobsTest.PreviewingCamera.previewing.deliverFrame();
        idle();
        CameraJobsTest.PreviewingCamera.previewing.deliverFrame();
        idle();

        assertEquals(camera.getString(R.string.skin_care_keep_your_face_inside_the_circle), warning.getText().toString());
    }
}
