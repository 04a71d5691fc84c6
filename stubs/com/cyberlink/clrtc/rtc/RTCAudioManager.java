/* Stand-in for the maker's video-call library: call audio. No call is ever connected here, so
 * audio is never routed. */
package com.cyberlink.clrtc.rtc;

import android.content.Context;

public final class RTCAudioManager {

    private volatile Listener listener;
    private volatile boolean started;

    private RTCAudioManager() {
    }

    public static RTCAudioManager create(Context context) {
        return new RTCAudioManager();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
        listener = null;
    }

    /**
     * Told of audio device changes; with no call there are none.
     */
    public interface Listener {
    }
}
