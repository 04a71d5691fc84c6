/* Stand-in for the maker's common library: com.pf.common.android.ActivityCallback, calls
 * onCallback() once, the next time the given activity is resumed (dropped if it is destroyed
 * first). */
package com.pf.common.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public abstract class ActivityCallback {
    private Application app;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    protected ActivityCallback(final Activity activity) {
        if (activity == null) {
            return;
        }
        final Application app = activity.getApplication();
        this.app = app;
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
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
                    onCallback();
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
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /** Stops waiting for the activity: onCallback will not be called (again). */
    protected void release() {
        if (app != null) {
            app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    protected abstract void onCallback();
}
