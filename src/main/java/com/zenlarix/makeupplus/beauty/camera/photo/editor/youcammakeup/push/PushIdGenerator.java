/*
 * Hands out notification ids from a counter saved in the "PushIds" preference store, starting at
 * 1.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.push;

import com.pf.common.utility.PreferenceStore;

public class PushIdGenerator {
    private static final PreferenceStore idStore = new PreferenceStore("PushIds");

    public static int nextNotificationId() {
        int i = idStore.getInt("KEY_LAST_ID", 0) + 1;
        // Past Integer.MAX_VALUE the sum wraps negative, so the counter restarts at 1.
        if (i <= 0) {
            i = 1;
        }
        idStore.putInt("KEY_LAST_ID", i);
        return i;
    }
}
