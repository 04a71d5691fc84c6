/* Stand-in for the maker's analytics library: the event queue. Events are never queued or sent
 * from here, so it is always empty. */
package com.cyberlink.uma.countly;

import java.util.concurrent.CopyOnWriteArrayList;

public final class Countly {

    private static final CopyOnWriteArrayList<FlushListener> flushListeners = new CopyOnWriteArrayList<>();

    private Countly() {
    }

    public static void addFlushListener(FlushListener listener) {
        flushListeners.addIfAbsent(listener);
    }

    public static void removeFlushListener(FlushListener listener) {
        flushListeners.remove(listener);
    }

    /** Always false: nothing is queued. */
    public static boolean hasPendingEvents() {
        return false;
    }

    public interface FlushListener {
        void onFlushDone();

        void onRemainingQueueSizeChanged(int remainingQueueSize);
    }
}
