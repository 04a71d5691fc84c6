/* Stand-in for the maker's common library: com.pf.common.guava.AbstractFutureCallback, a Guava
 * FutureCallback base class for subclasses that implement both outcomes. */
package com.pf.common.guava;

import com.google.common.util.concurrent.FutureCallback;

public abstract class AbstractFutureCallback<V> implements FutureCallback<V> {
}
