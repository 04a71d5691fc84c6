/* Stand-in for the maker's common library: com.pf.common.gson.GsonHolder, a shared Gson instance. */
package com.pf.common.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class GsonHolder {
    public static final Gson GSON = new GsonBuilder().create();
    public static final Gson gson = GSON;

    private GsonHolder() {
    }
}
