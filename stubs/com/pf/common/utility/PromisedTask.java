/*
 * Stand-in for the maker's common library: a task that runs once, off the main thread, with one
 * parameter, and hands its result to onDone and to the tasks chained after it with then()/done(). A failure
 * (a TaskError thrown from run, or fail()/cancel() called in it) skips the chained tasks and
 * reaches the callbacks at the end of the chain through onError. Callbacks run on the main thread.
 */
package com.pf.common.utility;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import io.reactivex.Single;

public abstract class PromisedTask<Param, Progress, Result> {

    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Executor MAIN_EXECUTOR = command -> {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            command.run();
        } else {
            MAIN.post(command);
        }
    };

    /**
     * The error a task ends with.
     */
    public static class TaskError extends Exception {

        private static final long serialVersionUID = 1L;

        public int errorCode = Integer.MIN_VALUE;
        private String message;

        public TaskError() {
            super();
        }

        public TaskError(Throwable cause) {
            super(cause);
        }

        public TaskError setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public TaskError withMessage(String message) {
            this.message = message;
            return this;
        }

        @Override
        public String getMessage() {
            return message != null ? message : super.getMessage();
        }
    }

    /**
     * The end of a chain: hears of the result in onDone (or onResult) and of a failure in
     * onError, on the main thread.
     */
    public abstract static class TaskCallback<T> extends PromisedTask<T, Void, T> {

        @Override
        Executor runner() {
            return MAIN_EXECUTOR;
        }

        @Override
        protected final T run(T result) {
            onDone(result);
            return result;
        }

        /** onDone already ran inside run, where fail() still applies. */
        @Override
        void deliver(T result) {
        }

        @Override
        protected void onDone(T result) {
            onResult(result);
        }

        protected void onResult(T result) {
            a_(result);
        }

        protected void a_(T result) {
        }
    }

    public abstract static class Callback<T> extends TaskCallback<T> {
    }

    public abstract static class ResultCallback<T> extends TaskCallback<T> {
    }

    public abstract static class DoneCallback<T> extends TaskCallback<T> {
    }

    public abstract static class TaskCallbackVoid extends TaskCallback<Object> {
    }

    private final Object lock = new Object();
    private final List<PromisedTask<? super Result, ?, ?>> next = new ArrayList<>();
    private boolean finished;
    private boolean started;
    private boolean cancelled;
    private Result result;
    private TaskError error;
    private TaskError pendingError;
    private boolean pendingIsCancel;
    private Thread worker;

    /**
     * The work. Throw a TaskError, or call fail()/cancel() and return, to end with an error.
     */
    protected abstract Result run(Param param) throws TaskError;

    /** Called on the main thread with the result once run has returned without an error. */
    protected void onDone(Result result) {
    }

    void deliver(final Result result) {
        MAIN_EXECUTOR.execute(() -> onDone(result));
    }

    /** Called with the error this task ends with. By default hands on to onError(int). */
    protected void onError(TaskError error) {
        onError(error.errorCode);
    }

    protected void onError(int errorCode) {
    }

    /** Called when cancel(TaskError) ended this task. By default hands on to onCancelled(). */
    protected void onCancelled(TaskError error) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    /** Ends this task with the error once run returns; the chained tasks do not run. */
    protected void fail(TaskError error) {
        synchronized (lock) {
            pendingError = error != null ? error : new TaskError();
            pendingIsCancel = false;
        }
    }

    /** Ends this task with an error of the given code once run returns. */
    protected void fail(int errorCode) {
        fail(new TaskError().setErrorCode(errorCode));
    }

    /** Ends this task as cancelled once run returns; the chained tasks hear of the error. */
    protected void cancel(TaskError error) {
        synchronized (lock) {
            pendingError = error != null ? error : new TaskError();
            pendingIsCancel = true;
        }
    }

    /**
     * Cancels a task that has not finished: it does not run, or (with mayInterrupt) its thread is
     * interrupted. False when it had already finished.
     */
    public boolean cancel(boolean mayInterrupt) {
        synchronized (lock) {
            if (finished) {
                return false;
            }
            cancelled = true;
            if (mayInterrupt && worker != null) {
                worker.interrupt();
            }
            return true;
        }
    }

    Executor runner() {
        return EXECUTOR;
    }

    /**
     * Runs the task with the parameter; a task runs once.
     */
    public PromisedTask<Param, Progress, Result> execute(final Param param) {
        synchronized (lock) {
            if (started) {
                throw new IllegalStateException("A PromisedTask runs once");
            }
            started = true;
        }
        runner().execute(() -> runNow(param));
        return this;
    }

    private void runNow(Param param) {
        Result value = null;
        TaskError failure = null;
        boolean asCancel = false;
        synchronized (lock) {
            if (cancelled) {
                failure = new TaskError(new CancellationException());
                asCancel = true;
            } else {
                worker = Thread.currentThread();
            }
        }
        if (failure == null) {
            try {
                value = run(param);
            } catch (TaskError e) {
                failure = e;
            } catch (RuntimeException e) {
                failure = new TaskError(e);
            } finally {
                synchronized (lock) {
                    worker = null;
                }
            }
            synchronized (lock) {
                if (failure == null && pendingError != null) {
                    failure = pendingError;
                    asCancel = pendingIsCancel;
                }
            }
        }
        finish(value, failure, asCancel);
    }

    private void finish(Result value, final TaskError failure, final boolean asCancel) {
        List<PromisedTask<? super Result, ?, ?>> chained;
        synchronized (lock) {
            finished = true;
            result = value;
            error = failure;
            chained = new ArrayList<>(next);
            next.clear();
            lock.notifyAll();
        }
        if (failure == null) {
            deliver(value);
        } else {
            MAIN_EXECUTOR.execute(() -> {
                if (asCancel) {
                    onCancelled(failure);
                } else {
                    onError(failure);
                }
            });
        }
        for (PromisedTask<? super Result, ?, ?> task : chained) {
            handOn(task, value, failure);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void handOn(PromisedTask task, Object value, TaskError failure) {
        if (failure == null) {
            task.execute(value);
        } else {
            synchronized (task.lock) {
                if (task.started) {
                    return;
                }
                task.started = true;
            }
            task.finish(null, failure, false);
        }
    }

    /**
     * Runs {@code task} with this task's result once this task is done (at once when it already
     * is), or hands it this task's error. Returns {@code task}, to chain further.
     */
    public <T extends PromisedTask<? super Result, ?, ?>> T then(T task) {
        boolean done;
        Result value;
        TaskError failure;
        synchronized (lock) {
            done = finished;
            value = result;
            failure = error;
            if (!done) {
                next.add(task);
            }
        }
        if (done) {
            handOn(task, value, failure);
        }
        return task;
    }

    public <T extends PromisedTask<? super Result, ?, ?>> T done(T task) {
        return then(task);
    }

    public <T extends PromisedTask<? super Result, ?, ?>> T addCallback(T task) {
        return then(task);
    }

    public <T extends PromisedTask<? super Result, ?, ?>> T a(T task) {
        return then(task);
    }

    /**
     * Waits for the task to finish and returns its result.
     */
    public Result get() throws InterruptedException, ExecutionException {
        synchronized (lock) {
            while (!finished) {
                lock.wait();
            }
            if (error != null) {
                if (cancelled) {
                    CancellationException e = new CancellationException();
                    e.initCause(error);
                    throw e;
                }
                throw new ExecutionException(error);
            }
            return result;
        }
    }

    /**
     * The result as a Single; a null result or an error ends it with an error.
     */
    public Single<Result> toSingle() {
        return Single.create(emitter -> then(new TaskCallback<Result>() {
            @Override
            protected void onDone(Result value) {
                if (value == null) {
                    emitter.onError(new NoSuchElementException("PromisedTask ended without a result"));
                } else {
                    emitter.onSuccess(value);
                }
            }

            @Override
            protected void onError(TaskError e) {
                emitter.onError(e);
            }
        }));
    }
}
