/* Stand-in for the maker's common library: com.pf.common.net.cache.CacheConfig, whether a cached
 * value has expired. */
package com.pf.common.net.cache;

public final class CacheConfig {
    public final boolean expired;

    private CacheConfig(boolean expired) {
        this.expired = expired;
    }

    /** A copy of this config. */
    public CacheConfig snapshot() {
        return new CacheConfig(expired);
    }

    public static final class Builder {
        private boolean expired;

        public Builder setExpired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public CacheConfig build() {
            return new CacheConfig(expired);
        }
    }
}
