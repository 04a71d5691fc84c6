/*
 * Builds the notice click event: the notice id as decimal text (42 becomes "42") and version "1".
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * A notice was clicked in the notice list.
 */
public class NoticeClickEvent extends FlurryEvent {

    public NoticeClickEvent(final long noticeId) {
        super("YMK_Notice_Click");

        final Map<String, String> params = new HashMap<>();
        params.put("notice_id", String.valueOf(noticeId));
        params.put("ver", "1");
        setParams(params);
    }
}
