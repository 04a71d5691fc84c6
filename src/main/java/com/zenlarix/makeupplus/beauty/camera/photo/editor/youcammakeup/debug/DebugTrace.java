package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Timing of code sections. A section's duration is logged when it is closed; flush logs the total
 * time and count per section name since the last flush. A section may be closed on another
 * thread than the one that began it.
 */
public final class DebugTrace {

    private static final String TAG = "DebugTrace";

    private static final Map<String, long[]> totals = new LinkedHashMap<>();

    private DebugTrace() {
    }

    /**
     * Starts timing a section now.
     */
    public static TraceSection begin(String tag, String name) {
        return new TraceSection(tag, name);
    }

    /**
     * Logs the totals collected since the last flush and clears them.
     */
    public static void flush() {
        synchronized (totals) {
            for (Map.Entry<String, long[]> entry : totals.entrySet()) {
                Log.d(TAG, entry.getKey() + ": " + entry.getValue()[0] + " ms in " + entry.getValue()[1] + " calls");
            }
            totals.clear();
        }
    }

    public static final class TraceSection implements AutoCloseable {
        private final String tag;
        private final String name;
        private final long start = SystemClock.elapsedRealtime();
        private boolean closed;

        TraceSection(String tag, String name) {
            this.tag = tag;
            this.name = name;
        }

        /**
         * Only the first call ends the section.
         */
        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            closed = true;
            final long elapsed = SystemClock.elapsedRealtime() - start;
            Log.v(tag, name + " took " + elapsed + " ms");
            synchronized (totals) {
                long[] total = totals.get(tag + name);
                if (total == null) {
                    total = new long[2];
                    totals.put(tag + name, total);
                }
                total[0] += elapsed;
                total[1]++;
            }
        }
    }
}
