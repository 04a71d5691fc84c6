/* Stand-in for the maker's common library: com.pf.common.debug.TraceTimer, measures a section and
 * logs its duration (android.util.Log, tag = the name) when enabled. */
package com.pf.common.debug;

import android.os.SystemClock;
import android.util.Log;

public final class TraceTimer {
    private final boolean enabled;
    private final String name;

    private TraceTimer(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static TraceTimer create(boolean enabled, String name) {
        return new TraceTimer(enabled, name);
    }

    public Tick start() {
        return new Tick();
    }

    public final class Tick {
        private final long start = SystemClock.elapsedRealtime();

        public void close() {
            if (enabled) {
                Log.d(name, "took " + (SystemClock.elapsedRealtime() - start) + " ms");
            }
        }
    }
}
