/* Stand-in for the maker's common library: com.pf.common.debug.TimeProfiler, measures a section and
 * logs its duration (android.util.Log, tag = the name) when enabled. */
package com.pf.common.debug;

import android.os.SystemClock;
import android.util.Log;

public final class TimeProfiler {
    private final boolean enabled;
    private final String name;

    private TimeProfiler(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static TimeProfiler create(boolean enabled, String name) {
        return new TimeProfiler(enabled, name);
    }

    public Section begin() {
        return new Section();
    }

    public final class Section {
        private final long start = SystemClock.elapsedRealtime();

        public void close() {
            if (enabled) {
                Log.d(name, "took " + (SystemClock.elapsedRealtime() - start) + " ms");
            }
        }
    }
}
