/* Stand-in for the maker's social-network library: settings of the one-on-one consultation
 * service. There is no such service: the settings never load and every request fails. */
package com.cyberlink.beautycircle.utility.doserver;

import android.util.Log;

import com.pf.common.utility.PromisedTask;

import java.io.IOException;

public class DoNetworkManager {
    private static final DoNetworkManager INSTANCE = new DoNetworkManager();
    private static final LogWriter LOG = Logger.create(null, Log.DEBUG);

    /** The service's settings; null until the service answered. */
    public InitResponse initResponse;
    public InitResponse config;
    public InitResponse response;
    public InitResponse settings;

    public enum UserRole {
        USER,
        BA
    }

    public enum GiftType {
        POU_ENTER_CONSULTATION("POU", "ENTER_CONSULTATION");

        private final String type;
        private final String on;

        GiftType(String type, String on) {
            this.type = type;
            this.on = on;
        }

        public String getType() {
            return type;
        }

        public String getOn() {
            return on;
        }
    }

    public static class InitResponse {
        public boolean enableConsult;
        public Misc misc;

        public static class Misc {
            public AppVer appVer;
            public int minAge;
            public String introVideo;
            public String introCover;
        }

        public static class AppVer {
            public String minimum;
        }
    }

    public static DoNetworkManager getInstance() {
        return INSTANCE;
    }

    public static PromisedTask<?, ?, DoNetworkManager> getSettings() {
        return unavailable("getSettings");
    }

    public static PromisedTask<?, ?, DoNetworkManager> getInstanceAsync() {
        return unavailable("getInstanceAsync");
    }

    public static PromisedTask<?, ?, DoNetworkManager> initAsync() {
        return unavailable("initAsync");
    }

    public static PromisedTask<?, ?, DoNetworkManager> initialize() {
        return unavailable("initialize");
    }

    public static PromisedTask<?, ?, DoNetworkManager> fetchInstance() {
        return unavailable("fetchInstance");
    }

    public static PromisedTask<?, ?, DoNetworkManager> queryConfig() {
        return unavailable("queryConfig");
    }

    public static LogWriter logger() {
        return LOG;
    }

    public static LogWriter getLogger() {
        return LOG;
    }

    public static LogWriter a() {
        return LOG;
    }

    public void log(String tag, String message) {
        LOG.log(tag, message);
    }

    public void logInfo(String tag, String message) {
        LOG.log(tag, message);
    }

    public void logError(String tag, String message) {
        LOG.error(tag, message);
    }

    public void e(String tag, String message) {
        LOG.error(tag, message);
    }

    /** The consultation service is not available: the task fails the way a failed request does. */
    private static <T> PromisedTask<?, ?, T> unavailable(final String call) {
        return new PromisedTask<Void, Void, T>() {
            @Override
            protected T run(Void v) {
                cancel(new PromisedTask.TaskError(new IOException(call + ": consultation service not available")));
                return null;
            }
        }.execute(null);
    }
}
