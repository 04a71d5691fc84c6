/* Stand-in for the maker's social-network library: contests from the community server.
 * There is no server, so every request fails. */
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.Contest;
import com.pf.common.utility.PromisedTask;

import java.io.IOException;

public final class NetworkContest {
    private NetworkContest() {
    }

    public static PromisedTask<?, ?, Contest.ContestInfoResult> getContestInfo(Long contestId) {
        return unavailable("getContestInfo");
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
