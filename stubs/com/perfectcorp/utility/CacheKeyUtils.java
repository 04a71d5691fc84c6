/* Stand-in for the maker's utility library: keys of in-memory caches. */
package com.perfectcorp.utility;

import java.io.File;

public final class CacheKeyUtils {

    private CacheKeyUtils() {
    }

    /**
     * The key of a cached file is its path: folder and name joined as a File does.
     */
    public static String create(String folder, String name) {
        return new File(folder, name).getPath();
    }
}
