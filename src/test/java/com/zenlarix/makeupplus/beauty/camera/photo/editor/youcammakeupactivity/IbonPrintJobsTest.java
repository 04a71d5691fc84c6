/*
 * Checks the ibon print web page when no collages are saved. The page shows an alert with the
 * no-collage message, and tapping its positive button calls the static dismiss listener once and
 * finishes the page.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class IbonPrintJobsTest {

    @Test
    public void ibonPageWithoutSavedCollagesSaysSoAndOkLeavesThePage() throws Exception {
        // As CameraRedirectPageUnit opens the ibon page after a capture.
        AtomicInteger dismissed = new AtomicInteger();
        // The listener is static on IbonWebViewActivity, so it is set before the activity is
        // built; the counter lets the test show that OK fires it exactly once.
        IbonWebViewActivity.setDismissListener(d -> dismissed.incrementAndGet());
        IbonWebViewActivity ibon = Robolectric.buildActivity(IbonWebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IbonWebViewActivity.class)
                        .putExtra("HideTopBar", true).putExtra("RedirectUrl", "")).setup().get();
        // Polls for up to 40 × 50 ms = 2 s, sleeping real time and then idling the main looper, so
        // that work finishing elsewhere and posting back has time to show the dialog.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ibon.getString(R.string.consultation_no_collage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dismissed.get());
        assertTrue(ibon.isFinishing());
    }
}
