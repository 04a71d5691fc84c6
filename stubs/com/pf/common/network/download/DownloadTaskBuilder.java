/* Stand-in for the maker's common library: com.pf.common.network.download.DownloadTaskBuilder,
 * sets up a DownloadTask (HttpURLConnection download of a URI into a file, then moved to the
 * target). build() gives the task as a Single, build(scheduler) starts it. The download listener
 * type is the app's own; it is kept but not called. */
package com.pf.common.network.download;

import com.pf.common.network.DownloadTask;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;

import io.reactivex.Scheduler;

import java.io.File;
import java.net.URI;

public final class DownloadTaskBuilder {
    private final DownloadTask.Builder builder = new DownloadTask.Builder();
    private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
    private Object listener;

    public DownloadTaskBuilder url(URI uri) {
        builder.setUri(uri);
        return this;
    }

    public DownloadTaskBuilder setUri(URI uri) {
        return url(uri);
    }

    public DownloadTaskBuilder destination(File file) {
        builder.setFile(file);
        return this;
    }

    public DownloadTaskBuilder setFile(File file) {
        return destination(file);
    }

    public DownloadTaskBuilder setDownloadFile(File file) {
        return destination(file);
    }

    public DownloadTaskBuilder setTargetFolder(File target) {
        builder.setTargetFolder(target);
        return this;
    }

    public DownloadTaskBuilder limit(int maxConnections) {
        builder.setMaxConnections(maxConnections);
        return this;
    }

    public DownloadTaskBuilder setConnectionLimit(int maxConnections) {
        return limit(maxConnections);
    }

    public DownloadTaskBuilder scheduler(Scheduler scheduler) {
        builder.setScheduler(scheduler);
        return this;
    }

    public DownloadTaskBuilder setPriority(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadTaskBuilder setListener(Object listener) {
        this.listener = listener;
        return this;
    }

    public DownloadTask build() {
        return builder.download();
    }

    public NetworkTask build(Scheduler scheduler) {
        return builder.download().execute(scheduler);
    }
}
