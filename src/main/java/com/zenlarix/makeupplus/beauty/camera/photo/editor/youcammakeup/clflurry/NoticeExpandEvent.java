/*
 * Builds the notice expand event: the notice id as decimal text (7 becomes "7") and version "1".
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * A notice was expanded in the notice list.
 */
public class NoticeExpandEvent extends FlurryEvent {

    public NoticeExpandEvent(final long noticeId) {
        super("YMK_Notice_Expand");

        final Map<String, String> params = new HashMap<>();
        params.put("notice_id", String.valueOf(noticeId));
        params.put("ver", "1");
        setParams(params);
    }
}
