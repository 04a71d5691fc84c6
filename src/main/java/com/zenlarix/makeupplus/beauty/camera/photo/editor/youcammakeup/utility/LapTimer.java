/*
 * Provides one process-wide stopwatch that keeps a stack of start times per integer id. markLap
 * pushes the current nanoTime, and elapsed pops the most recent start, so marks and reads pair up
 * last-in-first-out like nested brackets. The formatElapsed methods wrap elapsed in String.format.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LapTimer
{
    // Stack of start times (nanoseconds) per timer id.
    private Map<Integer, List<Long>> timestamps;
    
    private LapTimer() {
        this.timestamps = new HashMap<Integer, List<Long>>();
    }
    
    /**
     * Uses id 0, the same id that formatElapsed(String) reads.
     */
    public void mark() {
        this.markLap(0);
    }
    
    public void markLap(final int id) {
        final long nanoTime = System.nanoTime();
        List<Long> value;
        if ((value = this.timestamps.get(id)) == null) {
            value = new ArrayList<Long>();
            this.timestamps.put(id, value);
        }
        // Repeated marks stack up. For example, marks at t=10 and t=20 followed by a read at t=35
        // give 15, and a second read at the same time gives 25.
        value.add(nanoTime);
    }
    
    public long elapsed(final int id, final TimeUnit timeUnit) {
        final List<Long> list = this.timestamps.get(id);
        // Returns -1 when the id was never marked or all its marks have already been consumed.
        if (list == null) {
            return -1L;
        }
        final int lastIndex = list.size() - 1;
        if (lastIndex < 0) {
            return -1L;
        }
        // lastIndex is an int, so this picks remove by index, which returns the stored Long.
        final long elapsedNanos = System.nanoTime() - list.remove(lastIndex);
        if (timeUnit == TimeUnit.NANOSECONDS) {
            return elapsedNanos;
        }
        // TimeUnit.convert truncates, so 1,999,999 ns becomes 1 ms.
        return timeUnit.convert(elapsedNanos, TimeUnit.NANOSECONDS);
    }
    
    public String formatElapsed(final String s) {
        return this.formatElapsed(s, 0, TimeUnit.MILLISECONDS);
    }
    
    public String formatElapsed(final String s, final int id, final TimeUnit timeUnit) {
        // The format string must accept a long, for example %d. Locale.US keeps the digits the
        // same on every device locale.
        return String.format(Locale.US, s, this.elapsed(id, timeUnit));
    }
    
    public static LapTimer getInstance() {
        return SingletonHolder.instance;
    }
    
    /**
     * The holder class is initialised on the first getInstance call, and that is when the single
     * instance is created.
     */
    private static class SingletonHolder
    {
        public static LapTimer instance;
        
        static {
            SingletonHolder.instance = new LapTimer();
        }
    }
}
