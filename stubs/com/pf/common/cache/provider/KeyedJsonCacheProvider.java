/* Stand-in for the maker's common library: com.pf.common.cache.provider.KeyedJsonCacheProvider,
 * JSON objects cached by key in the PreferenceStore the subclass creates (made on first use). */
package com.pf.common.cache.provider;

import com.pf.common.cache.Cache;
import com.pf.common.network.cache.JsonCache;
import com.pf.common.utility.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KeyedJsonCacheProvider extends CacheProvider implements JsonCache {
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

    /** The object stored under key, or null when none (readable) is stored. */
    public JSONObject getJson(String key) {
        String text = store().getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public void putJson(String key, JSONObject json) {
        store().putString(key, json.toString());
    }

    @Override
    public JSONObject get(String key) {
        return getJson(key);
    }

    @Override
    public void put(String key, JSONObject value) {
        putJson(key, value);
    }

    /** Expired while nothing is stored. */
    public com.pf.common.network.cache.CacheControl getControl() {
        return new com.pf.common.network.cache.CacheControl.Builder().setExpired(store().getAll().isEmpty()).build();
    }

    public CacheState getState() {
        return store().getAll().isEmpty() ? CacheState.EMPTY : CacheState.AVAILABLE;
    }
}
