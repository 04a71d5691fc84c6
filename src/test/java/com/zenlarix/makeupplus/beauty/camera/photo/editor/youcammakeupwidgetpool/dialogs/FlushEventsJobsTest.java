/*
 * Robolectric tests for flushing queued analytics events from the consultation secret page, which
 * AppHost starts by activity name. The first test checks the page's status text and that the flush
 * row, which has no click listener, opens no dialog. The second test builds FlushEventsDialog
 * directly with an empty callback. It reads the dialog's progress text and advances the main
 * looper one second. It then checks that a completion dialog has replaced the flush dialog.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The flush-events row of the consultation secret page; the analytics stand-in queues no events. */
@RunWith(RobolectricTestRunner.class)
public class FlushEventsJobsTest {

    @Test
    public void withNothingQueuedTheSecretPageShowsAllSentAndFlushRowOpensNoDialog() throws Exception {
        Activity page = AppHost.start(AppHost.intentFor("ConsultationSecretPageActivity", ""));

        TextView status = page.findViewById(R.id.eventsQueueStatus);
        assertEquals(page.getString(R.string.all_sent), status.getText().toString());
        // With no click listener, the performClick below does nothing, which is why no dialog is
        // expected.
        assertFalse(page.findViewById(R.id.flushAllEventsBtn).hasOnClickListeners());
        page.findViewById(R.id.flushAllEventsBtn).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric resets ShadowDialog's record between tests, so null here means no dialog was
        // shown in this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void flushDialogShowsItsProgressTextAndEndsWithTheCompletePrompt() throws Exception {
        Activity page = AppHost.start(AppHost.intentFor("ConsultationSecretPageActivity", ""));

        // As the page's flush confirmation opens it.
        FlushEventsDialog dialog = new FlushEventsDialog(page, () -> { });
        dialog.show();
        String status = ((TextView) dialog.findViewById(R.id.download_text)).getText().toString();
        assertTrue(status, status.contains("100%"));

        // The main looper's clock moves ahead one second, running the dialog's delayed steps.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The latest dialog is the completion prompt, which is showing while the flush dialog has
        // closed.
        Dialog complete = ShadowDialog.getLatestDialog();
        assertTrue(complete.isShowing());
        assertFalse(dialog.isShowing());
    }
}
