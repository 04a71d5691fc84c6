/* Stand-in for the maker's common library: com.pf.common.android.ActivityTracker, remembers the
 * activity that was resumed last (through Application.ActivityLifecycleCallbacks, registered on
 * first use). */
package com.pf.common.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pf.common.AppContext;

import java.lang.ref.WeakReference;

public final class ActivityTracker {
    private static volatile WeakReference<Activity> current = new WeakReference<>(null);
    private static boolean registered;

    private ActivityTracker() {
    }

    public static Activity getCurrentActivity() {
        ensureRegistered();
        return current.get();
    }

    static synchronized void ensureRegistered() {
        if (registered) {
            return;
        }
        Application app = (Application) AppContext.get();
        if (app == null) {
            return;
        }
        registered = true;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                current = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                current = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (current.get() == activity) {
                    current = new WeakReference<>(null);
                }
            }
        });
    }
}
