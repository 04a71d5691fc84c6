package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.push;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushIdGeneratorTest {

    /** Push notifications get ids 1, 2, ...; past the largest int the id restarts at 1. */
    @Test
    public void idsCountUpFromOneAndRestartAfterTheLargestInt() {
        assertEquals(1, PushIdGenerator.nextNotificationId());
        assertEquals(2, PushIdGenerator.nextNotificationId());
        RuntimeEnvironment.getApplication().getSharedPreferences("PushIds", Context.MODE_PRIVATE)
                .edit().putInt("KEY_LAST_ID", Integer.MAX_VALUE).commit();
        assertEquals(1, PushIdGenerator.nextNotificationId());
    }
}
