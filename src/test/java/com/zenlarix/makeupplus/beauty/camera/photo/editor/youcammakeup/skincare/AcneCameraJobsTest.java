/*
 * Follows the skin-care camera's acne button into the acne camera and checks what that screen
 * shows while no face is found. It reuses the skin-care camera setup from SkinCareCameraJobsTest,
 * builds the acne activity from the started intent, closes its tutorial, creates the camera
 * surface by hand and then feeds preview frames through the previewing camera shadow until the
 * face-position warning appears. collectIdWords walks a view tree for labels whose text is only
 * their own id name in words; the diary test uses it too.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne.AcneCamTutorialDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The acne camera, reached from the skin-care camera's acne button, run against the engine stand-in, which finds no face. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PreviewingCamera.class)
public class AcneCameraJobsTest {

    /**
     * Advances the main looper's clock by three seconds, so posts delayed by up to that long run
     * as well as those due now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Visible texts that are a view's own id name in words ("Face center waring" for faceCenterWaringText). */
    static void collectIdWords(View view, List<String> found) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so only text a user
        // could see is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            // Puts a space at each lower-to-upper case boundary and turns underscores into spaces:
            // faceCenterWaringText becomes "face Center Waring Text".
            String id = view.getResources().getResourceEntryName(view.getId()).replaceAll("([a-z])([A-Z])", "$1 $2").replace('_', ' ');
            String text = ((TextView) view).getText().toString();
            // Prefix match ignoring case, so a label reading "Face center waring" is caught; empty
            // text is passed over because every id starts with the empty string.
            if (!text.isEmpty() && id.toLowerCase().startsWith(text.toLowerCase())) {
                found.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectIdWords(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void acneButtonOpensTheAcneCameraWhichGuidesOnBlankFrames() throws Exception {
        Activity skin = SkinCareCameraJobsTest.openSkinCareCamera();
        skin.findViewById(R.id.dectecAcneBtn).performClick();
        idle();
        Intent intent = shadowOf(skin).getNextStartedActivity();
        assertEquals(AcneCamActivity.class.getName(), intent.getComponent().getClassName());
        Activity acne = Robolectric.buildActivity(AcneCamActivity.class, intent).setup().get();
        idle();

        // The first visit shows the tutorial; its start button closes it.
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial instanceof AcneCamTutorialDialog);
        tutorial.findViewById(R.id.acneGetStartBtn).performClick();
        idle();
        assertFalse(tutorial.isShowing());

        GPUImageCameraView view = acne.findViewById(R.id.cameraGLSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // Iterates over a copy so callbacks added or removed while surfaceCreated runs do not
        // disturb the loop; the view's own callback is passed over.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (callback != view) {
                callback.surfaceCreated(holder);
            }
        }
        // Waits on an empty task so work queued on the camera executor before it has had its turn
        // before the screen is idled.
        CameraExecutors.CAMERA_EXECUTOR.submit(() -> { }).get();
        idle();
        TextView warning = acne.findViewById(R.id.faceCenterWaringText);
        // Emptied so the loop below can tell a warning set by frame handling from any text set
        // before it.
        warning.setText("");
        // The live check answers off the main thread: frames come until its answer is shown, as a camera keeps sending them.
        for (int i = 0; i < 50 && warning.getText().length() == 0; i++) {
            // At most 50 frames, each with 50 ms of real sleep and three seconds of looper time,
            // before the assertions report what was shown.
            CameraJobsTest.PreviewingCamera.previewing.deliverFrame();
            Thread.sleep(50);
            idle();
        }

        assertFalse(acne.isFinishing());
        assertEquals(acne.getString(R.string.skin_care_keep_your_face_inside_the_circle), warning.getText().toString());
        // Before the first shot the light, face and position checks show; the review's panels do not.
        assertTrue(acne.findViewById(R.id.detectLightingPanel).isShown());
        assertFalse(acne.findViewById(R.id.scorePanel).isShown());
        assertFalse(acne.findViewById(R.id.detail_image).isShown());
        List<String> idWords = new ArrayList<>();
        // Scans the activity's own window; dialogs have windows of their own and are not part of
        // this tree.
        collectIdWords(acne.getWindow().getDecorView(), idWords);
        assertEquals(Collections.emptyList(), idWords);
    }
}
