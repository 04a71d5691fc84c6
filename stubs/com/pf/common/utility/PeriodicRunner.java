/* Stand-in for the maker's common library: runs a task on the main thread at a fixed period while started. */
package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

public class PeriodicRunner {

    private final long periodMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            Runnable t = task;
            if (t != null) {
                t.run();
            }
            if (running) {
                handler.postDelayed(this, periodMillis);
            }
        }
    };

    public PeriodicRunner(long periodMillis) {
        this.periodMillis = periodMillis;
    }

    public synchronized void setTask(Runnable task) {
        this.task = task;
    }

    /**
     * Runs the task one period from now, then every period; starting again while running changes
     * nothing.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, periodMillis);
    }

    public synchronized void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Counts a full period again from now when running.
     */
    public synchronized void reset() {
        handler.removeCallbacks(tick);
        if (running) {
            handler.postDelayed(tick, periodMillis);
        }
    }
}
