/* Stand-in for the maker's model library: one entry of the network response cache. */
package com.perfectcorp.model;

import java.util.Date;

public class Cache {
    public String id;
    public String type;
    public Date lastModified;
    public String data;

    /** A response that can be kept in the cache. */
    public interface Cacheable {
        String getCacheId();

        Cache toCache();
    }
}
