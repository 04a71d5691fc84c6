/* Stand-in for the maker's common library: com.pf.common.network.cache.CacheControl, whether a
 * cached value has expired. */
package com.pf.common.network.cache;

public final class CacheControl {
    public final boolean expired;

    private CacheControl(boolean expired) {
        this.expired = expired;
    }

    public static final class Builder {
        private boolean expired;

        public Builder setExpired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public CacheControl build() {
            return new CacheControl(expired);
        }
    }
}
