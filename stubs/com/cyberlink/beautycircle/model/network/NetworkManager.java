/* Stand-in for the maker's social-network library: the community server's settings (domains
 * and miscellaneous values). There is no server, so the settings stay empty and init fails. */
package com.cyberlink.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;

import java.io.IOException;

public final class NetworkManager {
    /** Server urls; null until the server answered. */
    public static volatile Urls urls;
    /** Miscellaneous server values; null until the server answered. */
    public static volatile Misc misc;

    private NetworkManager() {
    }

    public static class Urls {
        public Post post;

        public static class Post {
            public String listPostByLookAct;
        }
    }

    public static class Misc {
        public String qrCode;
    }

    public static PromisedTask<?, ?, NetworkManager> init() {
        return unavailable("init");
    }

    /** The community service is not available: the task fails the way a failed request does. */
    private static <T> PromisedTask<?, ?, T> unavailable(final String call) {
        return new PromisedTask<Void, Void, T>() {
            @Override
            protected T run(Void v) {
                cancel(new PromisedTask.TaskError(new IOException(call + ": community service not available")));
                return null;
            }
        }.execute(null);
    }
}
