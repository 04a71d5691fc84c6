/* Stand-in for the maker's common library: com.pf.common.futures.FutureCallbackBase, a Guava
 * FutureCallback base class; failures are logged unless overridden. */
package com.pf.common.futures;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;

public abstract class FutureCallbackBase<V> implements FutureCallback<V> {
    @Override
    public void onFailure(Throwable t) {
        Log.w("FutureCallbackBase", "future failed", t);
    }
}
