/* Stand-in for the maker's common library: com.pf.common.network.DownloadTask, downloads a URL to
 * a file with HttpURLConnection (optionally moved to a final place afterwards: a target folder is
 * created and the file lands inside it under its own name), retried on I/O
 * errors as often as set. As a Single it downloads when subscribed; execute() starts it at once
 * and returns the running NetworkTask, registered under its key while it runs. */
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.ReplaySubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DownloadTask extends Single<DownloadInfo.DownloadResult> {
    private final URI uri;
    private final File file;
    private final File target;
    private final boolean targetIsFolder;
    private final NetworkKeys.Key key;
    private final Scheduler scheduler;
    private final Semaphore connections;
    private int retryCount;

    private DownloadTask(Builder builder) {
        uri = builder.uri;
        file = builder.file;
        target = builder.target;
        targetIsFolder = builder.targetIsFolder;
        key = builder.key;
        scheduler = builder.scheduler;
        connections = builder.maxConnections > 0 ? new Semaphore(builder.maxConnections) : null;
    }

    /** How far a download is (0 to 1). */
    public interface Progress {
        double getProgress();
    }

    /** A finished download: the file it wrote. */
    public interface DownloadResult {
        File getFile();
    }

    public DownloadTask setRetryCount(int retryCount) {
        this.retryCount = Math.max(0, retryCount);
        return this;
    }

    public Single<DownloadInfo.DownloadResult> toSingle() {
        return this;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super DownloadInfo.DownloadResult> observer) {
        Single<DownloadInfo.DownloadResult> single = Single.fromCallable(new Callable<DownloadInfo.DownloadResult>() {
            @Override
            public DownloadInfo.DownloadResult call() throws Exception {
                return download(null, new AtomicBoolean());
            }
        });
        (scheduler != null ? single.subscribeOn(scheduler) : single).subscribe(observer);
    }

    /** Starts the download now on the scheduler (or the task's own) and returns the running task. */
    public NetworkTask execute(Scheduler on) {
        final Running running = new Running();
        NetworkTaskRegistry.register(key, running);
        final AtomicBoolean cancelled = running.cancelled;
        Single<DownloadInfo.DownloadResult> work = Single.fromCallable(new Callable<DownloadInfo.DownloadResult>() {
            @Override
            public DownloadInfo.DownloadResult call() throws Exception {
                return download(running, cancelled);
            }
        });
        Scheduler s = on != null ? on : scheduler;
        running.disposable = (s != null ? work.subscribeOn(s) : work).doFinally(new Action() {
            @Override
            public void run() {
                NetworkTaskRegistry.unregister(key, running);
            }
        }).subscribe(new Consumer<DownloadInfo.DownloadResult>() {
            @Override
            public void accept(DownloadInfo.DownloadResult result) {
                running.progress.onComplete();
                running.result.onNext(result);
                running.result.onComplete();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                running.progress.onComplete();
                running.result.onError(t);
            }
        });
        return running;
    }

    DownloadInfo.DownloadResult download(Running running, AtomicBoolean cancelled) throws Exception {
        IOException last = null;
        for (int attempt = 0; attempt <= retryCount; attempt++) {
            if (cancelled.get()) {
                throw new InterruptedIOException("download cancelled: " + uri);
            }
            if (connections != null) {
                connections.acquire();
            }
            try {
                transfer(running, cancelled);
                File done = moveToTarget();
                return new DownloadInfo.DownloadResult(key, done);
            } catch (IOException e) {
                last = e;
            } finally {
                if (connections != null) {
                    connections.release();
                }
            }
        }
        throw last;
    }

    private void transfer(Running running, AtomicBoolean cancelled) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            long length = connection.getContentLength();
            long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled.get()) {
                        throw new InterruptedIOException("download cancelled: " + uri);
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    if (running != null && length > 0) {
                        running.report(Math.min(1.0, (double) read / length));
                    }
                }
            }
            if (running != null) {
                running.report(1.0);
            }
        } finally {
            connection.disconnect();
        }
    }

    private File moveToTarget() throws IOException {
        if (target == null || target.equals(file)) {
            return file;
        }
        File dest = targetIsFolder || target.isDirectory() ? new File(target, file.getName()) : target;
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (dest.exists() && !dest.delete()) {
            throw new IOException("cannot replace " + dest);
        }
        if (!file.renameTo(dest)) {
            throw new IOException("cannot move " + file + " to " + dest);
        }
        return dest;
    }

    private final class Running implements NetworkTask {
        final AtomicBoolean cancelled = new AtomicBoolean();
        final BehaviorSubject<DownloadInfo.DownloadProgress> progress = BehaviorSubject.create();
        final ReplaySubject<DownloadInfo.DownloadResult> result = ReplaySubject.createWithSize(1);
        volatile double current;
        volatile Disposable disposable;

        void report(double value) {
            current = value;
            progress.onNext(new DownloadInfo.DownloadProgress(key, value));
        }

        @Override
        public boolean isDone() {
            return result.hasComplete() || result.hasThrowable();
        }

        @Override
        public Single<DownloadInfo.DownloadResult> toSingle() {
            return result.singleOrError();
        }

        @Override
        public Single<DownloadInfo.DownloadResult> toSingle(Consumer<DownloadInfo.DownloadProgress> listener) {
            return toSingle(listener, null);
        }

        @Override
        public Single<DownloadInfo.DownloadResult> toSingle(Consumer<DownloadInfo.DownloadProgress> listener, Scheduler on) {
            if (listener == null) {
                return toSingle();
            }
            final Disposable d = (on != null ? progress.observeOn(on) : progress).subscribe(listener, com.pf.common.rx.RxSchedulers.ERROR_CONSUMER);
            return toSingle().doFinally(new Action() {
                @Override
                public void run() {
                    d.dispose();
                }
            });
        }

        @Override
        public ListenableFuture<DownloadInfo.DownloadResult> toFuture(FutureOptions options) {
            final SettableFuture<DownloadInfo.DownloadResult> future = SettableFuture.create();
            toSingle().subscribe(new Consumer<DownloadInfo.DownloadResult>() {
                @Override
                public void accept(DownloadInfo.DownloadResult r) {
                    future.set(r);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) {
                    future.setException(t);
                }
            });
            return future;
        }

        @Override
        public double getProgress() {
            return current;
        }

        @Override
        public boolean cancel() {
            if (isDone() || !cancelled.compareAndSet(false, true)) {
                return false;
            }
            return true;
        }
    }

    public static final class Builder {
        URI uri;
        File file;
        File target;
        boolean targetIsFolder;
        NetworkKeys.Key key;
        Scheduler scheduler;
        int maxConnections;

        public Builder setUri(URI uri) {
            this.uri = uri;
            return this;
        }

        /** Where the bytes are written. */
        public Builder setFile(File file) {
            this.file = file;
            return this;
        }

        /** Where the file is moved once complete (a folder keeps the file name). */
        public Builder setTarget(File target) {
            this.target = target;
            return this;
        }

        /** The folder the file is moved into once complete, created when missing. */
        public Builder setTargetFolder(File folder) {
            this.targetIsFolder = true;
            return setTarget(folder);
        }

        public Builder setKey(NetworkKeys.Key key) {
            this.key = key;
            return this;
        }

        /** How many of this task's attempts may connect at once (0: no limit). */
        public Builder setMaxConnections(int maxConnections) {
            this.maxConnections = maxConnections;
            return this;
        }

        public Builder setScheduler(Scheduler scheduler) {
            this.scheduler = scheduler;
            return this;
        }

        public DownloadTask download() {
            return new DownloadTask(this);
        }
    }
}
