/* Stand-in for the maker's common library: com.pf.common.network.cache.StringCache, strings cached
 * by key, with their expiry. */
package com.pf.common.network.cache;

public interface StringCache {
    String get(String key);

    void put(String key, String value);

    CacheControl getControl();
}
