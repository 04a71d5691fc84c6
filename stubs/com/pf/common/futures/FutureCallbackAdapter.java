/* Stand-in for the maker's common library: com.pf.common.futures.FutureCallbackAdapter, a Guava
 * FutureCallback whose methods do nothing until overridden. A success also calls onSuccess();
 * onSettled(), onFinished() and onFinally() follow either outcome; a cancellation also goes to onCancelled(),
 * other failures are logged. */
package com.pf.common.futures;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;

import java.util.concurrent.CancellationException;

public class FutureCallbackAdapter<V> implements FutureCallback<V> {
    @Override
    public void onSuccess(V result) {
        onSuccess();
        onSettled();
        onFinished();
        onFinally();
    }

    public void onSuccess() {
    }

    @Override
    public void onFailure(Throwable t) {
        if (t instanceof CancellationException) {
            onCancelled();
        } else {
            Log.w("FutureCallbackAdapter", "future failed", t);
        }
        onSettled();
        onFinished();
        onFinally();
    }

    protected void onCancelled() {
    }

    public void onSettled() {
    }

    public void onFinished() {
    }

    public void onFinally() {
    }
}
