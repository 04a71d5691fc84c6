/* Stand-in for the maker's common library:
 * com.pf.common.cache.provider.PeriodicNetworkCacheProvider, JSON objects cached by key; a key
 * given a period reads as empty once its value is older than that period. */
package com.pf.common.cache.provider;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public abstract class PeriodicNetworkCacheProvider extends KeyedJsonCacheProvider {
    private final Map<String, Long> periods = new ConcurrentHashMap<>();

    protected void setPeriod(String key, long duration, TimeUnit unit) {
        periods.put(key, unit.toMillis(duration));
    }

    @Override
    public JSONObject getJson(String key) {
        Long period = periods.get(key);
        if (period != null && System.currentTimeMillis() - store().getLong(key + "_time", 0L) > period) {
            return null;
        }
        return super.getJson(key);
    }

    @Override
    public void putJson(String key, JSONObject json) {
        super.putJson(key, json);
        store().putLong(key + "_time", System.currentTimeMillis());
    }
}
