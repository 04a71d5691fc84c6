/* Stand-in for the maker's socket library: the JSON form of socket messages, written with Gson. */
package ycl.socket.msg;

import com.google.gson.Gson;

public enum JsonCodec {
    INSTANCE;

    private final Gson gson = new Gson();

    public String toJson(Object message) {
        return gson.toJson(message);
    }

    /**
     * Throws Gson's JsonSyntaxException when the text is not JSON of that class.
     */
    public <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    /** Same as toJson. */
    public String encode(Object message) {
        return toJson(message);
    }
}
