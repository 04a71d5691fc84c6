package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Session_End": the brand mode session ended; it reports how long it ran. Must be built
 * before the start times are cleared.
 */
public class SessionEndEvent extends FlurryEvent {

    public SessionEndEvent() {
        super("YMK_Session_End", "2");
        final Map<String, String> params = createBaseParams();
        params.put("start_time", String.valueOf(SessionStartEvent.getStartTime()));
        params.put("duration", formatDuration(System.nanoTime() - SessionStartEvent.getStartNanoTime()));
        setParams(params);
    }
}
