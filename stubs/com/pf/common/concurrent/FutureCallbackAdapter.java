/* Stand-in for the maker's common library: com.pf.common.concurrent.FutureCallbackAdapter, a
 * FutureCallback whose methods do nothing until overridden; a cancellation goes to onCancelled(),
 * other failures are logged. */
package com.pf.common.concurrent;

import android.util.Log;

import java.util.concurrent.CancellationException;

public class FutureCallbackAdapter<V> implements FutureCallback<V> {
    @Override
    public void onSuccess(V result) {
    }

    @Override
    public void onFailure(Throwable t) {
        if (t instanceof CancellationException) {
            onCancelled();
        } else {
            Log.w("FutureCallbackAdapter", "future failed", t);
        }
    }

    protected void onCancelled() {
    }
}
