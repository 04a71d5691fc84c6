/* Stand-in for the maker's common library: JSON helpers on Gson. */
package com.pf.common.utility;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonUtils {

    public static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    /**
     * The object's JSON properties as text: strings as they are, other values as JSON; null
     * properties are left out.
     */
    public static Map<String, String> toMap(Object object) {
        Map<String, String> map = new LinkedHashMap<>();
        JsonElement tree = GSON.toJsonTree(object);
        if (tree != null && tree.isJsonObject()) {
            JsonObject json = tree.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                JsonElement v = e.getValue();
                if (v == null || v.isJsonNull()) {
                    continue;
                }
                boolean isString = v.isJsonPrimitive() && v.getAsJsonPrimitive().isString();
                map.put(e.getKey(), isString ? v.getAsString() : v.toString());
            }
        }
        return map;
    }

    /**
     * The text parsed as a JSON object, or null when the text is empty or not a JSON object (no object to read).
     */
    public static org.json.JSONObject parseObject(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new org.json.JSONObject(text);
        } catch (org.json.JSONException e) {
            return null;
        }
    }
}
