/* Stand-in for the maker's common library: com.pf.common.network.ResponseParser, turns a response
 * body into the result. */
package com.pf.common.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public interface ResponseParser<T> {
    T convert(String body);

    /** The body as is. */
    class StringParser implements ResponseParser<String> {
        @Override
        public String convert(String body) {
            return body;
        }
    }

    /** The body read by Gson as the token's type. */
    class GsonParser<T> implements ResponseParser<T> {
        private final Gson gson;
        private final TypeToken<T> type;

        public GsonParser(Gson gson, TypeToken<T> type) {
            this.gson = gson;
            this.type = type;
        }

        @Override
        public T convert(String body) {
            return gson.fromJson(body, type.getType());
        }
    }
}
