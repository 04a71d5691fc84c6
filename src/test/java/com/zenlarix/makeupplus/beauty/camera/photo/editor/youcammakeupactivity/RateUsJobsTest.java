/*
 * Leaves the makeup camera twice through backFromTheCamera, which returns the launcher intent the
 * camera fires. On the first launcher start a showing RateUsDialog must carry the rate_us_prompt
 * text. After that dialog is dismissed, the second back must send DISPLAY_RATE_US as false, so the
 * prompt is offered only once.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.RateUsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's rating, asked for when the user leaves the makeup camera. */
@RunWith(RobolectricTestRunner.class)
public class RateUsJobsTest {

    /** Opens the makeup camera from the launcher, taps its Back and returns the launcher intent it starts. */
    private static Intent backFromTheCamera() throws Exception {
        CameraActivity camera = CameraJobsTest.openCamera().get();
        camera.findViewById(R.id.cameraBackButton).performClick();
        CameraJobsTest.idle();
        Intent launcher = shadowOf(camera).getNextStartedActivity();
        // Other started intents are skipped until one names LauncherActivity; null is returned if
        // none does.
        while (launcher != null && !LauncherActivity.class.getName().equals(launcher.getComponent().getClassName())) {
            launcher = shadowOf(camera).getNextStartedActivity();
        }
        return launcher;
    }

    @Test
    public void cameraBackOffersRateUsOnceAskingForTheAppsRating() throws Exception {
        AppHost.start(backFromTheCamera());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateUsDialog);
        assertTrue(dialog.isShowing());
        // The prompt is read from the first child of the content root's first child, so this
        // relies on the prompt being the top view of the dialog's layout.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(dialog.getContext().getString(R.string.rate_us_prompt), ((TextView) content.getChildAt(0)).getText().toString());
        dialog.dismiss();

        // With a default of true, a missing extra would fail too: the extra must be present and
        // false.
        assertFalse(backFromTheCamera().getBooleanExtra("DISPLAY_RATE_US", true));
    }
}
