/*
 * Logs a makeup tips video click with its category and video ids exactly as passed, nulls
 * included.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

public class MakeupTipsVideoEvent extends FlurryEvent
{
    public MakeupTipsVideoEvent(String categoryId, String videoId)
    {
        super("YMK_Click_MakeupTipsVideo");

        final Map<String, String> params = new HashMap<>();

        params.put("category_id", categoryId);
        params.put("video_id", videoId);

        setParams(params);
    }
}
