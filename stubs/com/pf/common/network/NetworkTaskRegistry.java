/* Stand-in for the maker's common library: com.pf.common.network.NetworkTaskRegistry, the
 * downloads that are running, by key. */
package com.pf.common.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NetworkTaskRegistry {
    private static final Map<NetworkKeys.Key, NetworkTask> TASKS = new ConcurrentHashMap<>();

    private NetworkTaskRegistry() {
    }

    /** The running task with this key, or null. */
    public static NetworkTask find(NetworkKeys.Key key) {
        return key == null ? null : TASKS.get(key);
    }

    static void register(NetworkKeys.Key key, NetworkTask task) {
        if (key != null) {
            TASKS.put(key, task);
        }
    }

    static void unregister(NetworkKeys.Key key, NetworkTask task) {
        if (key != null) {
            TASKS.remove(key, task);
        }
    }
}
