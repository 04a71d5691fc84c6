/* Stand-in for the maker's social-network library: change notices between community pages. */
package com.cyberlink.beautycircle.utility;

import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

public final class RefreshManager {
    /** Follow-state changes (bundle keys "userId" and "followFlag"). */
    public static final Channel followState = new Channel();

    private RefreshManager() {
    }

    public interface Listener {
        void onEvent(Bundle bundle);
    }

    public static final class Channel {
        private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

        public void addListener(Listener listener) {
            listeners.addIfAbsent(listener);
        }

        public void removeListener(Listener listener) {
            listeners.remove(listener);
        }
    }
}
