/* Stand-in for the maker's common library: com.pf.common.app.ActivityProvider, hands out an
 * activity (held weakly). */
package com.pf.common.app;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class ActivityProvider {
    private final WeakReference<Activity> activity;

    private ActivityProvider(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public static ActivityProvider of(Activity activity) {
        return new ActivityProvider(activity);
    }

    public Activity getActivity() {
        return activity.get();
    }
}
