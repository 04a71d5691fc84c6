package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Session": an app session started; it carries how the session was started.
 */
public class YMKSessionEvent extends FlurryEvent {

    public YMKSessionEvent() {
        super("YMK_Session", "2");
        final Map<String, String> params = createBaseParams();
        putSessionSource(params);
        putNetwork(params);
        setParams(params);
    }
}
