/* Stand-in for the maker's common library: com.pf.common.concurrent.FutureCallback, Guava's
 * FutureCallback under the library's name. */
package com.pf.common.concurrent;

public interface FutureCallback<V> extends com.google.common.util.concurrent.FutureCallback<V> {
}
