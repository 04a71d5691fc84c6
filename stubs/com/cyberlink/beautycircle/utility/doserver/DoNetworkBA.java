/* Stand-in for the maker's social-network library: advisor (BA) queries of the one-on-one consultation
 * service. There is no such service, so every request fails. */
package com.cyberlink.beautycircle.utility.doserver;

import com.pf.common.utility.PromisedTask;

import java.io.IOException;

public final class DoNetworkBA {
    private DoNetworkBA() {
    }

    public static class Result<T> {
        T result;

        public T getResult() {
            return result;
        }
    }

    public static class IsBAResult {
        Long brandId;
        boolean online;
        DoNetworkUser.StoreInfo storeInfo = new DoNetworkUser.StoreInfo();

        public Long getBrandId() {
            return brandId;
        }

        public boolean isOnline() {
            return online;
        }

        public DoNetworkUser.StoreInfo getStoreInfo() {
            return storeInfo;
        }
    }

    public static PromisedTask<?, ?, Result<IsBAResult>> isBA(long userId) {
        return unavailable("isBA");
    }

    public static PromisedTask<?, ?, Result<IsBAResult>> isBA(long userId, boolean clearCache) {
        return unavailable("isBA");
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
