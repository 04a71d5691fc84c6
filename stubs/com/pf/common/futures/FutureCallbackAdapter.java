/* Stand-in for the maker's common library: com.pf.common.futures.FutureCallbackAdapter, a Guava
 * FutureCallback whose methods do nothing until overridden. A success also calls onSuccess();
 * onSettled(), onFinished(), onFinally() and onComplete() follow either outcome; a cancellation also goes to onCancelled(),
 * other failures are logged. The library's own wrappers (FutureHelper, PermissionChecker) deliver
 * through dispatchSuccess/dispatchFailure, so the after-either-outcome hooks run once even when a
 * subclass overrides onSuccess(V) or onFailure without calling super. */
package com.pf.common.futures;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;

import java.util.concurrent.CancellationException;

public class FutureCallbackAdapter<V> implements com.pf.common.concurrent.FutureCallback<V> {
    /**
     * The adapter whose outcome is being delivered on this thread; its onSuccess(V)/onFailure
     * leave the hooks to the dispatch.
     */
    private static final ThreadLocal<FutureCallbackAdapter<?>> DISPATCHING = new ThreadLocal<>();

    @Override
    public void onSuccess(V result) {
        onSuccess();
        settleUnlessDispatching();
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
        settleUnlessDispatching();
    }

    protected void onCancelled() {
    }

    public void onSettled() {
    }

    public void onFinished() {
    }

    public void onFinally() {
    }

    public void onComplete() {
    }

    /**
     * This adapter as a plain callback that delivers through dispatchSuccess/dispatchFailure, so
     * the after-either-outcome hooks run even when it is called directly.
     */
    public FutureCallback<V> toCallback() {
        final FutureCallbackAdapter<V> adapter = this;
        return new FutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
                dispatchSuccess(adapter, result);
            }

            @Override
            public void onFailure(Throwable t) {
                dispatchFailure(adapter, t);
            }
        };
    }

    /**
     * Hands the result to the callback; an adapter runs its after-either-outcome hooks once
     * onSuccess(V) returns, overridden or not.
     */
    @SuppressWarnings("unchecked")
    public static <V> void dispatchSuccess(FutureCallback<V> callback, V result) {
        if (callback instanceof FutureCallbackAdapter) {
            ((FutureCallbackAdapter<V>) callback).deliverSuccess(result);
        } else {
            callback.onSuccess(result);
        }
    }

    /**
     * Hands the failure to the callback; an adapter runs its after-either-outcome hooks once
     * onFailure returns, overridden or not.
     */
    public static void dispatchFailure(FutureCallback<?> callback, Throwable t) {
        if (callback instanceof FutureCallbackAdapter) {
            ((FutureCallbackAdapter<?>) callback).deliverFailure(t);
        } else {
            callback.onFailure(t);
        }
    }

    private void deliverSuccess(V result) {
        final FutureCallbackAdapter<?> outer = DISPATCHING.get();
        DISPATCHING.set(this);
        try {
            onSuccess(result);
        } finally {
            DISPATCHING.set(outer);
            settle();
        }
    }

    private void deliverFailure(Throwable t) {
        final FutureCallbackAdapter<?> outer = DISPATCHING.get();
        DISPATCHING.set(this);
        try {
            onFailure(t);
        } finally {
            DISPATCHING.set(outer);
            settle();
        }
    }

    private void settleUnlessDispatching() {
        if (DISPATCHING.get() != this) {
            settle();
        }
    }

    private void settle() {
        onSettled();
        onFinished();
        onFinally();
        onComplete();
    }
}
