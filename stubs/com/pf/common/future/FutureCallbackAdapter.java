/* Stand-in for the maker's common library: com.pf.common.future.FutureCallbackAdapter, a Guava
 * FutureCallback whose methods do nothing until overridden; failures are logged. onFinished()
 * follows either outcome. */
package com.pf.common.future;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;

public class FutureCallbackAdapter<V> implements FutureCallback<V> {
    @Override
    public void onSuccess(V result) {
        onFinished();
    }

    @Override
    public void onFailure(Throwable t) {
        Log.w("FutureCallbackAdapter", "future failed", t);
        onFinished();
    }

    public void onFinished() {
    }
}
