/* Stand-in for the maker's common library: com.pf.common.guava.FutureCallbackAdapter, a Guava
 * FutureCallback whose methods do nothing until overridden; failures are logged. */
package com.pf.common.guava;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;

public class FutureCallbackAdapter<V> implements FutureCallback<V> {
    @Override
    public void onSuccess(V result) {
    }

    @Override
    public void onFailure(Throwable t) {
        Log.w("FutureCallbackAdapter", "future failed", t);
    }
}
