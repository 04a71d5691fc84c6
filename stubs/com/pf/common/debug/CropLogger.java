/* Stand-in for the maker's common library: com.pf.common.debug.CropLogger, measures a section and
 * logs its duration (android.util.Log, tag = the name) when enabled. */
package com.pf.common.debug;

import android.os.SystemClock;
import android.util.Log;

public final class CropLogger {
    private final boolean enabled;
    private final String name;

    private CropLogger(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static CropLogger a(boolean enabled, String name) {
        return new CropLogger(enabled, name);
    }

    public Session a() {
        return new Session();
    }

    public final class Session {
        private final long start = SystemClock.elapsedRealtime();

        public void close() {
            if (enabled) {
                Log.d(name, "took " + (SystemClock.elapsedRealtime() - start) + " ms");
            }
        }
    }
}
