package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;

import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.ImageBufferBridge;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.EventUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** The after-capture preview's buttons, after a shot of the makeup camera opened from the launcher tile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PreviewingCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AfterCaptureJobsTest {

    /** The makeup camera from the launcher tile (benchmark done) with a preview frame of the given grey level, then the shutter. */
    static FragmentActivity shoot(int grey) throws Exception {
        QuickLaunchPreferenceHelper.Benchmark.markDone();
        FragmentActivity camera = CameraJobsTest.openCamera().get();
        GPUImageCameraView view = camera.findViewById(R.id.cameraGLSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (callback != view) {
                callback.surfaceCreated(holder);
            }
        }
        CameraExecutors.CAMERA_EXECUTOR.submit(() -> { }).get();
        CameraJobsTest.PreviewingCamera.previewing.deliverFrame(grey);
        camera.findViewById(R.id.camera_button).performClick();
        CameraJobsTest.idle();
        return camera;
    }

    @Test
    public void editAfterAShotOpensTheEditorOnTheCapturedPhoto() throws Exception {
        shoot(200);
        Dialog preview = ShadowDialog.getLatestDialog();
        preview.findViewById(R.id.makeupButton).performClick();
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("IS_EFFECT_FLATTENED", false));
        // The editor reads the handed-over camera photo under the camera's image id.
        assertEquals(-7L, StatusManager.getInstance().getImageId());
        Bitmap photo = ImageBufferBridge.toBitmap(ViewEngine.getInstance().getImageHolder(-7L, 1.0, null).getImageBuffer());
        assertEquals(200, Color.red(photo.getPixel(0, 0)), 20);
    }

    @Test
    public void frameAfterAShotKeepsTheCapturedPhotoAsTheCollagesBeforeImage() throws Exception {
        FragmentActivity camera = shoot(60);
        ShadowDialog.getLatestDialog().findViewById(R.id.frameButton).performClick();
        CameraJobsTest.idle();
        assertTrue(camera.getSupportFragmentManager().findFragmentByTag("SaveMyLookCollageShareDialog") != null);
        assertTrue(EventUnit.hasBeforeBuffer());
    }

}
