/* Stand-in for the maker's common library: keeps the screen on while a view is attached. */
package com.pf.common.utility;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

public class DisplayLock {

    private final WeakReference<Activity> activity;
    private View view;

    public DisplayLock(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public void attach(View view) {
        detach();
        if (view != null && ActivityUtils.isAlive(activity.get())) {
            this.view = view;
            view.setKeepScreenOn(true);
        }
    }

    public void detach() {
        if (view != null) {
            view.setKeepScreenOn(false);
            view = null;
        }
    }
}
