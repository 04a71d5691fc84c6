/* Stand-in for the maker's social-network library: the brands shown on the launcher. There is
 * no server, so no list is cached or fetched. */
package com.cyberlink.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;

import java.io.IOException;

public class LauncherBrandList {
    public static PromisedTask<?, ?, LauncherBrandList> queryCached() {
        return unavailable("queryCached");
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
