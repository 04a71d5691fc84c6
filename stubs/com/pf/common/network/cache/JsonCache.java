/* Stand-in for the maker's common library: com.pf.common.network.cache.JsonCache, JSON objects
 * cached by key. */
package com.pf.common.network.cache;

import org.json.JSONObject;

public interface JsonCache {
    JSONObject get(String key);

    void put(String key, JSONObject value);
}
