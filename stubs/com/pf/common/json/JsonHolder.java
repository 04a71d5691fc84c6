/* Stand-in for the maker's common library: com.pf.common.json.JsonHolder, a shared Gson instance. */
package com.pf.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class JsonHolder {
    public static final Gson GSON = new GsonBuilder().create();

    private JsonHolder() {
    }
}
