/*
 * Robolectric tests that drive the advisor's camera screens through to the screen each one starts.
 * The shutter test grants permissions, registers a front camera and marks the benchmark done, then
 * opens the advisor camera. It fires the surface callbacks and pumps the camera executor and main
 * looper until the shared PreviewingCamera has previewed, then presses the shutter. The other
 * tests build the try-on camera from a tapped result-page look through tryOnCamera. They check
 * that the look is applied, that the after-capture dialog carries the frame, and how the screen is
 * laid out on two sizes. Much of the state these tests read is static in other test classes and
 * AiBaCache, so the shutter test clears previewing before it opens its camera.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AiBaCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.sharephoto.SharePhotoDialog;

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

import java.io.File;
import java.time.Duration;

/** The AI advisor's camera once the GPU benchmark is done, with a camera that previews. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PreviewingCamera.class)
public class AiBaCameraJobsTest {

    @Test
    public void shutterTakesThePreviewIntoTheScanWhoseBackReturnsToTheCamera() throws Exception {
        // The camera, storage, audio and location permissions are all granted up front, so
        // permission checks on the camera path succeed without any request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        // A single front-facing camera with id 0 is registered, so the camera code finds a device
        // to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        // Marked done so the camera goes on to preview; AiBaJobsTest.aiBaCameraOpensWithPreview
        // shows the benchmark screen being started when it is not marked.
        QuickLaunchPreferenceHelper.Benchmark.markDone();
        // The app is launched through AppHost before the camera activity is built.
        AppHost.start(AppHost.intentFor("", ""));
        // A camera of an earlier test in this JVM may still be the one that previewed.
        CameraJobsTest.PreviewingCamera.previewing = null;
        Activity camera = Robolectric.buildActivity(AiBaCameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AiBaCameraActivity.class)).setup().get();
        GPUImageCameraView view = camera.findViewById(R.id.cameraGLSurfaceView);
        // Robolectric never creates a real surface, so the fake holder's callbacks are invoked by
        // hand to get the camera started.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // The GPU view's own callback is left out; only the other listeners on its holder are
            // told the surface exists.
            if (callback != view) {
                callback.surfaceCreated(holder);
            }
        }
        // Up to 50 rounds, each waiting for the camera executor's queued work by blocking on an
        // empty task and then advancing the main looper 100 ms, so at most 5 s of looper time pass
        // before previewing must be set.
        for (int i = 0; i < 50 && CameraJobsTest.PreviewingCamera.previewing == null; i++) {
            CameraExecutors.CAMERA_EXECUTOR.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A frame is pushed through the preview callback so the shutter has an image; if
        // previewing is still null after the loop, this line throws NullPointerException.
        CameraJobsTest.PreviewingCamera.previewing.deliverFrame();
        camera.findViewById(R.id.camera_button).performClick();

        // The shot is expected in AiBaCache's output bitmap, the same shared slot
        // scanOfSelfieWithoutFaceShowsMessage fills before it opens the scan.
        assertNotNull(AiBaCache.Companion.getOutputBitmap());
        Intent scan = shadowOf(camera).getNextStartedActivity();
        assertEquals(AiBaPhotoScanActivity.class.getName(), scan.getComponent().getClassName());
        // The back flag must be true, so the scan's Back leads to the camera again, and the camera
        // itself is finishing.
        assertTrue(scan.getBooleanExtra("AI_BA_BACK_TO_CAMERA", false));
        assertTrue(camera.isFinishing());
    }

    /** The try-on camera as the AI advisor's result page opens it for a camera shot (a finger on its look), previewing a frame. */
    private static FragmentActivity tryOnCamera() throws Exception {
        // Unlike the shutter test, this one takes its camera device from
        // CameraJobsTest.cameraDevice.
        CameraJobsTest.cameraDevice();
        QuickLaunchPreferenceHelper.Benchmark.markDone();
        AppHost.start(AppHost.intentFor("", ""));
        // A null photo path makes the result page start the camera try-on rather than the photo
        // editor, as AiBaJobsTest's two result-look tests show.
        Intent tryOn = AiBaJobsTest.fingerOnTheServedLook(null);
        FragmentActivity camera = Robolectric.buildActivity(AiBaTryLookCameraActivity.class, tryOn).setup().get();
        // The preview is fed a frame with red 120, the value
        // fingerOnShootOpensTheAfterCapturePageWithTheFrame checks at the photo's centre.
        AfterCaptureJobsTest.preview(camera, 120);
        return camera;
    }

    /** Where the view is drawn in the window. */
    private static Rect drawn(View view) {
        // getLocationInWindow fills at with the left and top offsets, and the rect spans the
        // view's laid-out size from there, so any two views compare in the same window
        // coordinates. A view that has not been laid out gives an empty rect at its offset.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void tappedLookGoesOnTheCameraPreview() throws Exception {
        tryOnCamera();

        // The served look's id, 7, becomes AiBaCache's current look id once it has been applied;
        // lookPutOn polls for up to about 30 s.
        assertTrue(AiBaJobsTest.lookPutOn("7"));
    }

    @Test
    public void fingerOnShootOpensTheAfterCapturePageWithTheFrame() throws Exception {
        FragmentActivity camera = tryOnCamera();

        AppHost.tap(camera.findViewById(R.id.camera_button));
        CameraJobsTest.idle();
        // The after-capture page is a dialog, so it is read as the latest dialog shown.
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof SharePhotoDialog && page.isShowing());
        Bitmap photo = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.previewOriginal)).getDrawable()).getBitmap();
        // The centre pixel's red must lie within 20 of the 120 fed to the preview, that is between
        // 100 and 140, so the page shows the frame that was previewed.
        assertEquals(120, Color.red(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)), 20);
    }

    /** On 320x470 and 360x640: the preview takes the screen, the AI looks and their large-look panel lie over it, none over another. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tryOnCameraShowsThePreviewWithTheAiLooksAndItsPanelOverIt() throws Exception {
        // Each size builds a fresh try-on camera; setQualifiers applies to activities created
        // after it is called.
        for (String screen : new String[]{"w320dp-h470dp", "w360dp-h640dp"}) {
            RuntimeEnvironment.setQualifiers(screen);
            FragmentActivity camera = tryOnCamera();
            // A PNG of the window is written under target, named after the qualifier.
            AppHost.writePng(camera, new File("target/ai-try-on-camera-" + screen + ".png"));

            Rect preview = drawn(camera.findViewById(R.id.cameraGLSurfaceView));
            View looks = camera.findViewById(R.id.aiBaTryLookRecyclerView);
            Rect window = drawn(camera.getWindow().getDecorView());
            // The preview must be at least half the window's height; for example, a window 470
            // high needs 235.
            assertTrue(screen + " preview " + preview, preview.height() >= window.height() / 2);
            // isShown also requires every ancestor to be visible, and the looks must lie wholly
            // inside the preview.
            assertTrue(screen + " AI looks " + drawn(looks), looks.isShown() && looks.getHeight() > 0 && preview.contains(drawn(looks)));
            Rect largeLook = drawn(camera.findViewById(R.id.largeLookContainer));
            assertTrue(screen + " large look " + largeLook, preview.contains(largeLook) && !Rect.intersects(largeLook, drawn(looks)));
            // The camera's own looks strip does not stand over the AI looks.
            View panel = camera.findViewById(R.id.cameraPanelContainer);
            // This passes if the panel is hidden, has no height, or does not overlap the AI looks.
            assertTrue(screen + " panel " + drawn(panel), !panel.isShown() || panel.getHeight() == 0 || !Rect.intersects(drawn(panel), drawn(looks)));
            // Back, Shoot and Switch show whole in the window, large enough to tap, below the AI looks.
            for (int id : new int[]{R.id.cameraBackButton, R.id.camera_button, R.id.cameraFacingButton}) {
                View button = camera.findViewById(id);
                // The 48 limit is in pixels, as getWidth reports them, and the failure message
                // names the button's resource entry and its rect.
                assertTrue(screen + " " + button.getResources().getResourceEntryName(id) + " " + drawn(button), button.isShown() && button.getWidth() >= 48
                        && button.getHeight() >= 48 && window.contains(drawn(button)) && !Rect.intersects(drawn(button), drawn(looks)));
            }
        }
    }
}
