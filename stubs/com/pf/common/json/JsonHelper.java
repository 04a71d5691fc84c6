/* Stand-in for the maker's common library: com.pf.common.json.JsonHelper, a shared Gson instance. */
package com.pf.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class JsonHelper {
    public static final Gson INSTANCE = new GsonBuilder().create();
    public static final Gson DEFAULT = INSTANCE;

    private JsonHelper() {
    }
}
