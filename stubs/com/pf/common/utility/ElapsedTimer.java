/* Stand-in for the maker's common library: a pausable stopwatch. */
package com.pf.common.utility;

import android.os.SystemClock;

public class ElapsedTimer {

    private long accumulated;
    private long startedAt = -1;

    public synchronized void start() {
        if (startedAt < 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void pause() {
        if (startedAt >= 0) {
            accumulated += SystemClock.elapsedRealtime() - startedAt;
            startedAt = -1;
        }
    }

    public synchronized void stop() {
        pause();
    }

    public synchronized void reset() {
        accumulated = 0;
        startedAt = -1;
    }

    /**
     * Milliseconds counted so far, including the running span.
     */
    public synchronized long getElapsed() {
        long running = startedAt >= 0 ? SystemClock.elapsedRealtime() - startedAt : 0;
        return accumulated + running;
    }
}
