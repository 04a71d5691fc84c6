/* Stand-in for the maker's common library: com.pf.common.android.ActivityTask, runs execute() on
 * the main thread once the given activity is (or next becomes) resumed; dropped when the activity
 * is finishing or destroyed. */
package com.pf.common.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class ActivityTask {
    private Application app;
    private Application.ActivityLifecycleCallbacks waiting;
    private volatile boolean finished;

    protected ActivityTask(final Activity activity) {
        if (activity == null) {
            return;
        }
        final Application app = activity.getApplication();
        final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a == activity) {
                    app.unregisterActivityLifecycleCallbacks(this);
                    if (!finished) {
                        execute();
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    app.unregisterActivityLifecycleCallbacks(this);
                }
            }
        };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (finished || activity.isFinishing()) {
                    return;
                }
                if (activity.hasWindowFocus()) {
                    execute();
                } else {
                    ActivityTask.this.app = app;
                    waiting = callbacks;
                    app.registerActivityLifecycleCallbacks(callbacks);
                }
            }
        });
    }

    protected abstract void execute();

    /**
     * Marks the task done: it no longer waits for the activity and execute() will not run again.
     */
    protected final void finish() {
        finished = true;
        if (app != null && waiting != null) {
            app.unregisterActivityLifecycleCallbacks(waiting);
            waiting = null;
        }
    }
}
