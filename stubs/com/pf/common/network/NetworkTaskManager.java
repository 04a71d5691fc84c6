/* Stand-in for the maker's common library: com.pf.common.network.NetworkTaskManager: request
 * priorities, the executor a domain handler sends requests with, and lookups of running downloads
 * by key. */
package com.pf.common.network;

import io.reactivex.Single;

public final class NetworkTaskManager {
    private static volatile boolean printRequest;

    private NetworkTaskManager() {
    }

    public enum TaskPriority {
        LOW, NORMAL, HIGH
    }

    /** Sends a request and gives its parsed result. */
    public interface RequestExecutor {
        <T> Single<T> execute(RequestTask<T> task);
    }

    /**
     * Takes the app's network settings. The app's settings type is its own; a Boolean (or a
     * value whose toString() is "true") turns on logging of each request URL.
     */
    public static void init(Object config) {
        printRequest = config != null && Boolean.parseBoolean(String.valueOf(config));
    }

    public static boolean isPrintRequestEnabled() {
        return printRequest;
    }

    /** The running download task with this key, or null. */
    public static NetworkTask getTask(NetworkKeys.Key key) {
        return NetworkTaskRegistry.find(key);
    }

    public static NetworkTask get(NetworkKeys.Key key) {
        return NetworkTaskRegistry.find(key);
    }
}
