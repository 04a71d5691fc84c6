/* Stand-in for the maker's model library: base of JSON data classes, read and written with Gson.
 * A text that cannot be read gives null, never an exception. */
package com.perfectcorp.model;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Model {

    /** A Uri is written as its text. */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Uri.class, new UriAdapter().nullSafe())
            .create();

    /** The JSON form of this object. */
    @Override
    public String toString() {
        return GSON.toJson(this);
    }

    public static <T> T parse(Class<T> cls, String json) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, cls);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /** The same data read as another class, through its JSON form. */
    public static <T> T parse(Class<T> cls, Model model) {
        if (model == null) {
            return null;
        }
        try {
            return GSON.fromJson(GSON.toJsonTree(model), cls);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    public static <T> T parseFromJson(Class<T> cls, String json) {
        return parse(cls, json);
    }

    public static <T> T fromJson(Class<T> cls, String json) {
        return parse(cls, json);
    }

    public static <T> T parseObject(Class<T> cls, JSONObject json) {
        return json != null ? parse(cls, json.toString()) : null;
    }

    public static <T> T parseFromJsonObject(Class<T> cls, JSONObject json) {
        return parseObject(cls, json);
    }

    public static <T> List<T> parseList(Class<T> cls, String json) {
        if (json == null) {
            return null;
        }
        Type type = TypeToken.getParameterized(List.class, cls).getType();
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    public static <T> List<T> parseList(Class<T> cls, JSONArray json) {
        return json != null ? parseList(cls, json.toString()) : null;
    }

    public static <T> List<T> parseListFromJson(Class<T> cls, String json) {
        return parseList(cls, json);
    }

    /**
     * A JSON object of values of one class. A missing or unreadable text gives an empty map.
     */
    public static <T> JSONMap<T> parseMap(Class<T> cls, String json) {
        JSONMap<T> map = new JSONMap<>();
        if (json == null) {
            return map;
        }
        Type type = TypeToken.getParameterized(Map.class, String.class, cls).getType();
        try {
            Map<String, T> parsed = GSON.fromJson(json, type);
            if (parsed != null) {
                map.putAll(parsed);
            }
        } catch (JsonParseException | IllegalStateException e) {
            // Unreadable text counts as no entries.
        }
        return map;
    }

    public static JsonElement toJson(Object object) {
        return GSON.toJsonTree(object);
    }

    public static String toJsonString(Object object) {
        return GSON.toJson(object);
    }

    /** A JSON object as a map from names to values. */
    public static class JSONMap<T> extends HashMap<String, T> {
    }

    private static final class UriAdapter extends TypeAdapter<Uri> {
        @Override
        public void write(JsonWriter out, Uri value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public Uri read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return Uri.parse(in.nextString());
        }
    }
}
