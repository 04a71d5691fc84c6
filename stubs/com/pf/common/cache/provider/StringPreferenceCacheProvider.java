/* Stand-in for the maker's common library:
 * com.pf.common.cache.provider.StringPreferenceCacheProvider, one cached string kept by the
 * CacheStrategy the subclass creates (made on first use). */
package com.pf.common.cache.provider;

import com.pf.common.cache.Cache;
import com.pf.common.cache.CacheStrategy;

public abstract class StringPreferenceCacheProvider extends CacheProvider {
    private CacheStrategy strategy;

    protected abstract CacheStrategy createStrategy();

    public synchronized CacheStrategy getStrategy() {
        if (strategy == null) {
            strategy = createStrategy();
        }
        return strategy;
    }

    @Override
    protected Cache createCache() {
        throw new UnsupportedOperationException("kept by its CacheStrategy");
    }

    public String getString() {
        return getStrategy().get();
    }

    public void putString(String value) {
        getStrategy().put(value);
    }

    @Override
    public String getValue() {
        return getString();
    }

    @Override
    public void putValue(String value) {
        putString(value);
    }

    @Override
    public void clear() {
        getStrategy().clear();
    }
}
