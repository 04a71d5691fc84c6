/* Stand-in for the maker's common library: com.pf.common.network.ResponseConverter, turns a
 * response body into the result (Gson, JSON or plain text converters included). */
package com.pf.common.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public interface ResponseConverter<T> extends ResponseParser<T> {

    /** The body read by Gson as the token's type. */
    class GsonConverter<T> implements ResponseConverter<T> {
        private final Gson gson;
        private final TypeToken<T> type;

        public GsonConverter(Gson gson, TypeToken<T> type) {
            this.gson = gson;
            this.type = type;
        }

        @Override
        public T convert(String body) {
            return gson.fromJson(body, type.getType());
        }
    }

    /** A JSON body read by Gson as the token's type; a body that is not JSON fails. */
    class JsonConverter<T> implements ResponseConverter<T> {
        private final Gson gson;
        private final TypeToken<T> type;

        public JsonConverter(Gson gson, TypeToken<T> type) {
            this.gson = gson;
            this.type = type;
        }

        @Override
        public T convert(String body) {
            return gson.fromJson(new com.google.gson.JsonParser().parse(body), type.getType());
        }
    }

    /** The body as is. */
    class StringConverter implements ResponseConverter<String> {
        @Override
        public String convert(String body) {
            return body;
        }
    }
}
