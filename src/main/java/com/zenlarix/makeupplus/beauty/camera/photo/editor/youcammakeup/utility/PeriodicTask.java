/*
 * Runs a task repeatedly on its own HandlerThread, using a delayed message as the timer, and lets
 * activity lifecycle callbacks pause and resume the chain. start creates the thread and the
 * handler and queues the first run after one interval; each run queues the next only while resumed
 * is true. A pause clears the flag, so a run already queued still happens once. A later resume
 * restarts the chain if no run is queued.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.TimeUnit;

/**
 * Schedule a task to be executed every few intervals.
 * Note that when app goes to background, the task is suspended.
 */
public final class PeriodicTask implements Application.ActivityLifecycleCallbacks {

    private static final int WHAT = 1;

    private final Task task;
    private final long intervalMillis;

    private Handler handler;
    /**
     * Written by lifecycle callbacks on the main thread and read on the handler thread, hence
     * volatile; it starts false, so the first run doesn't reschedule unless an activity has
     * resumed by then.
     */
    private volatile boolean resumed;

    private PeriodicTask(Builder builder) {
        intervalMillis = builder.intervalMillis;
        task = builder.task;
    }

    public void start() {
        HandlerThread thread = new HandlerThread(task.getName());
        thread.start();
        // handler is set only here, so start must run before any resume callback reaches this
        // object.
        handler = new Handler(thread.getLooper(), this::handleMessage);
        scheduleNext();
    }

    private boolean handleMessage(Message msg) {
        if (msg.what != WHAT) {
            return false;
        }
        task.getRunnable().run();
        if (resumed) {
            scheduleNext();
        }
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = true;
        // The check runs on the handler thread, in order with handleMessage, so a resume while a
        // run is still queued doesn't start a second chain.
        handler.post(() -> {
            if (!hasPendingMessage()) {
                scheduleNext();
            }
        });
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    private void scheduleNext() {
        handler.sendEmptyMessageDelayed(WHAT, intervalMillis);
    }

    private boolean hasPendingMessage() {
        return handler.hasMessages(WHAT);
    }

    public static class Builder {

        private final Task task;
        private final long intervalMillis;

        public Builder(Task task, long interval, TimeUnit unit) {
            this.task = task;
            // The interval is stored in milliseconds; for example, 5 seconds becomes 5000.
            this.intervalMillis = unit.toMillis(interval);
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }

        public PeriodicTask buildAndStart() {
            PeriodicTask periodicTask = build();
            periodicTask.start();
            return periodicTask;
        }
    }

    public static class Task {

        private final String name;
        private final Runnable runnable;

        public Task(String name, Runnable runnable) {
            this.name = name;
            this.runnable = runnable;
        }

        String getName() {
            return name;
        }

        Runnable getRunnable() {
            return runnable;
        }
    }
}
