package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps a stack of start marks per id. Each markLap pushes a mark and each elapsed pops the newest
 * one, so nested timings with the same id must be closed in reverse order.
 */
public class LapTimer
{
    // Stack of start times (nanoseconds) per timer id.
    private Map<Integer, List<Long>> timestamps;
    
    private LapTimer() {
        this.timestamps = new HashMap<Integer, List<Long>>();
    }
    
    public void mark() {
        this.markLap(0);
    }
    
    public void markLap(final int n) {
        final long nanoTime = System.nanoTime();
        List<Long> value;
        if ((value = this.timestamps.get(n)) == null) {
            value = new ArrayList<Long>();
            this.timestamps.put(n, value);
        }
        value.add(nanoTime);
    }
    
    /**
     * Returns -1 when the id has no pending mark. A successful call consumes the mark, so a second
     * call without a new mark returns -1.
     */
    public long elapsed(final int n, final TimeUnit timeUnit) {
        final List<Long> list = this.timestamps.get(n);
        if (list == null) {
            return -1L;
        }
        final int n2 = list.size() - 1;
        if (n2 < 0) {
            return -1L;
        }
        // n2 is an int, so this picks remove by index, which returns the stored Long.
        final long n3 = System.nanoTime() - list.remove(n2);
        if (timeUnit == TimeUnit.NANOSECONDS) {
            return n3;
        }
        return timeUnit.convert(n3, TimeUnit.NANOSECONDS);
    }
    
    /**
     * Uses id 0 in milliseconds, so s must format a long, as in "took %d ms".
     */
    public String formatElapsed(final String s) {
        return this.formatElapsed(s, 0, TimeUnit.MILLISECONDS);
    }
    
    public String formatElapsed(final String s, final int n, final TimeUnit timeUnit) {
        return String.format(Locale.US, s, this.elapsed(n, timeUnit));
    }
    
    public static LapTimer getInstance() {
        return SingletonHolder.instance;
    }
    
    private static class SingletonHolder
    {
        public static LapTimer instance;
        
        static {
            SingletonHolder.instance = new LapTimer();
        }
    }
}
