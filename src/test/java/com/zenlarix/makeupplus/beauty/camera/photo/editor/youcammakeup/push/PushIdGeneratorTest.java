package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.push;

import static org.junit.Assert.assertEquals;

import com.pf.common.utility.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushIdGeneratorTest {

    /** Push notifications get ids 1, 2, ...; past the largest int the id restarts at 1. */
    @Test
    public void idsCountUpFromOneAndRestartAfterTheLargestInt() {
        // The store the generator uses lives as long as the process, so it is reset through the same store.
        PreferenceStore ids = new PreferenceStore("PushIds");
        ids.putInt("KEY_LAST_ID", 0);
        assertEquals(1, PushIdGenerator.nextNotificationId());
        assertEquals(2, PushIdGenerator.nextNotificationId());
        ids.putInt("KEY_LAST_ID", Integer.MAX_VALUE);
        assertEquals(1, PushIdGenerator.nextNotificationId());
    }
}
