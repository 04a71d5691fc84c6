/* Stand-in for the maker's common library: com.pf.common.customtabs.CustomTabsHelper. Custom tab
 * navigation callbacks register here while a session is shown. No Custom Tabs service is bound
 * in this build (the support customtabs library is not on the class path), so no events arrive. */
package com.pf.common.customtabs;

import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class CustomTabsHelper {
    private static final Set<NavigationCallback> CALLBACKS = new CopyOnWriteArraySet<>();

    private CustomTabsHelper() {
    }

    public abstract static class NavigationCallback {
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
        }

        protected void onServiceDisconnected() {
        }

        protected static void register(NavigationCallback callback) {
            CALLBACKS.add(callback);
        }

        protected static void unregister(NavigationCallback callback) {
            CALLBACKS.remove(callback);
        }
    }
}
