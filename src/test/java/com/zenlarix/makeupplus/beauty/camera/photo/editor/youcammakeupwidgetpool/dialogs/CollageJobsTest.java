package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;

import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.a.SharePhotoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PreviewingCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageJobsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Launcher -> makeup camera (benchmark done), a preview frame, then the shutter. */
    private static FragmentActivity shootWithTheMakeupCamera() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        QuickLaunchPreferenceHelper.Benchmark.markDone();
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherMakeupCamBtn).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        FragmentActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        idle();
        GPUImageCameraView view = camera.findViewById(R.id.cameraGLSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (callback != view) {
                callback.surfaceCreated(holder);
            }
        }
        CameraExecutors.CAMERA_EXECUTOR.submit(() -> { }).get();
        CameraJobsTest.PreviewingCamera.previewing.deliverFrame();
        camera.findViewById(R.id.camera_button).performClick();
        idle();
        return camera;
    }

    @Test
    public void collageButtonAfterAShotOpensTheSaveMyLookCollageDialog() throws Exception {
        FragmentActivity camera = shootWithTheMakeupCamera();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview instanceof SharePhotoDialog);

        preview.findViewById(R.id.frameButton).performClick();
        idle();
        Fragment collage = camera.getSupportFragmentManager().findFragmentByTag("SaveMyLookCollageShareDialog");
        assertTrue(collage instanceof SaveMyLookCollageShareDialog);
        assertTrue(((SaveMyLookCollageShareDialog) collage).getDialog().isShowing());
    }
}
