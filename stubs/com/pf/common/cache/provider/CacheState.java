/* Stand-in for the maker's common library: com.pf.common.cache.provider.CacheState, whether a
 * cache holds anything. */
package com.pf.common.cache.provider;

public enum CacheState {
    EMPTY, AVAILABLE
}
