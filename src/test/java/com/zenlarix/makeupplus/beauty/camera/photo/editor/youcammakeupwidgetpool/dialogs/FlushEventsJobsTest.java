package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The flush-events row of the consultation secret page; the analytics stand-in queues no events. */
@RunWith(RobolectricTestRunner.class)
public class FlushEventsJobsTest {

    @Test
    public void withNothingQueuedTheSecretPageShowsAllSentAndFlushRowOpensNoDialog() throws Exception {
        Activity page = AppHost.start(AppHost.intentFor("ConsultationSecretPageActivity", ""));

        TextView status = page.findViewById(R.id.eventsQueueStatus);
        assertEquals(page.getString(R.string.all_sent), status.getText().toString());
        assertFalse(page.findViewById(R.id.flushAllEventsBtn).hasOnClickListeners());
        page.findViewById(R.id.flushAllEventsBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
