/* Stand-in for the maker's common library: com.pf.common.json.JsonMapper, a shared Gson instance. */
package com.pf.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class JsonMapper {
    public static final Gson DEFAULT = new GsonBuilder().create();

    private JsonMapper() {
    }
}
