/* Stand-in for the maker's social-network library: reminders of the one-on-one consultation
 * service. There is no such service, so every request fails. */
package com.cyberlink.beautycircle.utility.doserver;

import com.pf.common.utility.PromisedTask;

import java.io.IOException;

public final class DoNetworkNotify {
    private DoNetworkNotify() {
    }

    public static PromisedTask<?, ?, Void> addCallbackReminder(Object... args) {
        return unavailable("addCallbackReminder");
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
