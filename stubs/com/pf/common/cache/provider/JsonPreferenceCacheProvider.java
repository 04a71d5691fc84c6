/* Stand-in for the maker's common library:
 * com.pf.common.cache.provider.JsonPreferenceCacheProvider, one cached JSON object kept by the
 * CacheStrategy the subclass creates. */
package com.pf.common.cache.provider;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonPreferenceCacheProvider extends StringPreferenceCacheProvider {
    /** The stored object, or null when nothing (readable) is stored. */
    public JSONObject getJson() {
        String text = getString();
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public void putJson(JSONObject json) {
        putString(json.toString());
    }
}
