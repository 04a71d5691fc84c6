/*
 * Checks MessagePack.fromJson at its edges: an empty object reads as a Long.MIN_VALUE time and no
 * messages, and malformed JSON is reported as InvalidObjectException.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InvalidObjectException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The video call's message batches as the socket delivers them. */
@RunWith(RobolectricTestRunner.class)
public class MessagePackTest {

    @Test
    public void missingFieldsReadAsNoTimeAndNoMessages() throws Exception {
        MessagePack pack = MessagePack.fromJson("{}");
        assertEquals(Long.MIN_VALUE, pack.timeMs);
        assertFalse(pack.getMessages().iterator().hasNext());
    }

    @Test(expected = InvalidObjectException.class)
    public void bodyThatIsNotJsonIsRefused() throws Exception {
        MessagePack.fromJson("{not json");
    }
}
