/* Stand-in for the maker's common library: com.pf.common.cache.provider.CacheProvider, a cached
 * string backed by the Cache the subclass creates (made on first use). */
package com.pf.common.cache.provider;

import com.pf.common.cache.Cache;

public abstract class CacheProvider {
    private Cache cache;

    protected abstract Cache createCache();

    private synchronized Cache cache() {
        if (cache == null) {
            cache = createCache();
        }
        return cache;
    }

    public String getValue() {
        return cache().get();
    }

    public void putValue(String value) {
        cache().put(value);
    }

    public void clear() {
        cache().clear();
    }
}
