/* Stand-in for the maker's common library:
 * com.pf.common.cache.provider.KeyedStringCacheProvider, strings cached by key in the
 * PreferenceStore the subclass creates (made on first use). It counts as expired while empty. */
package com.pf.common.cache.provider;

import com.pf.common.cache.Cache;
import com.pf.common.network.cache.CacheControl;
import com.pf.common.network.cache.StringCache;
import com.pf.common.utility.PreferenceStore;

public abstract class KeyedStringCacheProvider extends CacheProvider implements StringCache {
    private PreferenceStore store;

    protected abstract PreferenceStore createPreferenceStore();

    protected synchronized PreferenceStore store() {
        if (store == null) {
            store = createPreferenceStore();
        }
        return store;
    }

    @Override
    protected Cache createCache() {
        return new Cache.Builder(store(), "").build();
    }

    public String getString(String key) {
        return store().getString(key, null);
    }

    public void putString(String key, String value) {
        store().putString(key, value);
    }

    @Override
    public String get(String key) {
        return getString(key);
    }

    @Override
    public void put(String key, String value) {
        putString(key, value);
    }

    @Override
    public CacheControl getControl() {
        return new CacheControl.Builder().setExpired(store().getAll().isEmpty()).build();
    }
}
