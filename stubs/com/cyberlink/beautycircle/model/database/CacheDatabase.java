/* Stand-in for the maker's social-network library: the library's response cache, kept in
 * memory. */
package com.cyberlink.beautycircle.model.database;

import com.perfectcorp.model.Cache;

import java.util.concurrent.ConcurrentHashMap;

public final class CacheDatabase {
    private static final CacheDatabase INSTANCE = new CacheDatabase();
    private final ConcurrentHashMap<String, Cache> entries = new ConcurrentHashMap<>();

    private CacheDatabase() {
    }

    public static CacheDatabase getInstance() {
        return INSTANCE;
    }

    /** The entry stored under the key, or null. */
    public Cache get(String key) {
        return key != null ? entries.get(key) : null;
    }

    public void put(Cache cache) {
        if (cache != null && cache.id != null) {
            entries.put(cache.id, cache);
        }
    }
}
