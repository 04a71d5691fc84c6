/* Stand-in for the maker's common library: com.pf.common.gson.GsonProvider, a shared Gson instance. */
package com.pf.common.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class GsonProvider {
    public static final Gson GSON = new GsonBuilder().create();

    private GsonProvider() {
    }
}
