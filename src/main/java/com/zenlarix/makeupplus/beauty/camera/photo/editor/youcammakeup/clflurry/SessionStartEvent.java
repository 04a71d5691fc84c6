package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Session_Start": a brand mode (consultation) session started. The start times are kept
 * until the session stops; 0 means no session is running.
 */
public class SessionStartEvent extends FlurryEvent {

    private static volatile long startTime;

    private static volatile long startNanoTime;

    private static volatile long brandModeSession;

    /**
     * Also numbers the session: the first one is 1.
     */
    public SessionStartEvent() {
        super("YMK_Session_Start", "2");
        ++brandModeSession;
        final Map<String, String> params = createBaseParams();
        params.put("start_time", String.valueOf(startTime));
        setParams(params);
    }

    public static long getStartTime() {
        return startTime;
    }

    public static void setStartTime(long time) {
        startTime = time;
    }

    static long getStartNanoTime() {
        return startNanoTime;
    }

    public static void setStartNanoTime(long nanoTime) {
        startNanoTime = nanoTime;
    }

    /**
     * The number of the current brand mode session; 0 before the first one.
     */
    public static long getBrandModeSession() {
        return brandModeSession;
    }
}
