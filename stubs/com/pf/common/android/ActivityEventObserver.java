/* Stand-in for the maker's common library: com.pf.common.android.ActivityEventObserver, calls
 * onEvent() each time the given activity is resumed again, until it is destroyed. */
package com.pf.common.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public abstract class ActivityEventObserver {
    private final Activity activity;
    private final Application.ActivityLifecycleCallbacks callbacks;

    protected ActivityEventObserver(Activity activity) {
        this.activity = activity;
        this.callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a != ActivityEventObserver.this.activity) {
                    return;
                }
                onEvent();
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
                if (a == ActivityEventObserver.this.activity) {
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        };
        if (activity != null) {
            activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
        }
    }

    /** Stops observing before the activity is destroyed. */
    public void release() {
        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        }
    }

    protected abstract void onEvent();
}
