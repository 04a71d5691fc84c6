/*
 * Stand-in for the maker's common library: how a request combines its cache with the network.
 * A Strategy subclass is a cache for one request (read, expiry, write-back of the network
 * response); the constants ALWAYS_NETWORK and REFRESH_WHEN_EXPIRED are the policies that combine
 * such a cache with the network call in apply().
 */
package com.pf.common.utility;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.net.cache.CacheConfig;
import com.pf.common.network.cache.CacheControl;

import io.reactivex.Single;

public final class CacheStrategies {

    private CacheStrategies() {
    }

    public abstract static class Strategy<Result, NetworkResponse> {

        /** Always asks the network and hands its response to the cache. */
        @SuppressWarnings("rawtypes")
        public static final Strategy ALWAYS_NETWORK = new Policy(false);

        /** Serves from the cache unless it is expired or misses; then asks the network. */
        @SuppressWarnings("rawtypes")
        public static final Strategy REFRESH_WHEN_EXPIRED = new Policy(true);

        public abstract CacheConfig getCacheConfig();

        public abstract ListenableFuture<Result> loadFromCache();

        public abstract Result handleNetworkResponse(NetworkResponse data);

        /** Whether the cache must not be read; a cache that cannot tell relies on its read missing. */
        boolean cacheExpired() {
            return false;
        }

        /**
         * Combines the cache with the network call as this policy says. Only the policy constants
         * combine; a cache itself answers from the network, like ALWAYS_NETWORK.
         */
        public <R, N> Single<R> apply(final Strategy<R, N> cache, final Single<N> network) {
            return network.map(cache::handleNetworkResponse);
        }
    }

    /**
     * A cache written against the older callback names.
     */
    public abstract static class BaseStrategy<Result, NetworkResponse> extends Strategy<Result, NetworkResponse> {

        public abstract CacheControl getCacheControl();

        public abstract ListenableFuture<Result> getFromCache();

        public abstract Result updateCache(NetworkResponse data);

        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().setExpired(getCacheControl().expired).build();
        }

        @Override
        public ListenableFuture<Result> loadFromCache() {
            return getFromCache();
        }

        @Override
        public Result handleNetworkResponse(NetworkResponse data) {
            return updateCache(data);
        }

        @Override
        boolean cacheExpired() {
            return getCacheControl().expired;
        }
    }

    private static final class Policy extends Strategy<Object, Object> {

        private final boolean cacheFirst;

        Policy(boolean cacheFirst) {
            this.cacheFirst = cacheFirst;
        }

        @Override
        public <R, N> Single<R> apply(final Strategy<R, N> cache, final Single<N> network) {
            final Single<R> fromNetwork = network.map(cache::handleNetworkResponse);
            if (!cacheFirst) {
                return fromNetwork;
            }
            return Single.defer(() -> {
                if (cache.cacheExpired()) {
                    return fromNetwork;
                }
                return Single.fromFuture(cache.loadFromCache()).onErrorResumeNext(fromNetwork);
            });
        }

        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().setExpired(true).build();
        }

        @Override
        public ListenableFuture<Object> loadFromCache() {
            return Futures.immediateFailedFuture(new UnsupportedOperationException("A policy has no cache"));
        }

        @Override
        public Object handleNetworkResponse(Object data) {
            throw new UnsupportedOperationException("A policy has no cache");
        }
    }
}
