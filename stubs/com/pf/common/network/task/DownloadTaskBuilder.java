/* Stand-in for the maker's common library: com.pf.common.network.task.DownloadTaskBuilder, sets
 * up a DownloadTask (HttpURLConnection download of a URI into a file, then moved to the
 * destination) and gives it as a Single. */
package com.pf.common.network.task;

import com.pf.common.network.DownloadInfo;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.key.NetworkKey;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.io.File;
import java.net.URI;

public final class DownloadTaskBuilder {
    private final DownloadTask.Builder builder = new DownloadTask.Builder();
    private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;

    public DownloadTaskBuilder url(URI uri) {
        builder.setUri(uri);
        return this;
    }

    public DownloadTaskBuilder setUri(URI uri) {
        return url(uri);
    }

    public DownloadTaskBuilder file(File file) {
        builder.setFile(file);
        return this;
    }

    public DownloadTaskBuilder setFile(File file) {
        return file(file);
    }

    public DownloadTaskBuilder setTempFile(File file) {
        return file(file);
    }

    public DownloadTaskBuilder downloadFile(File file) {
        return file(file);
    }

    public DownloadTaskBuilder setDestination(File target) {
        builder.setTarget(target);
        return this;
    }

    public DownloadTaskBuilder folder(File target) {
        builder.setTargetFolder(target);
        return this;
    }

    public DownloadTaskBuilder key(NetworkKey key) {
        builder.setKey(key);
        return this;
    }

    public DownloadTaskBuilder setPriority(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadTaskBuilder scheduler(Scheduler scheduler) {
        builder.setScheduler(scheduler);
        return this;
    }

    public DownloadTaskBuilder setScheduler(Scheduler scheduler) {
        return scheduler(scheduler);
    }

    public DownloadTask build() {
        return builder.download();
    }

    public Single<DownloadInfo.DownloadResult> toSingle() {
        return builder.download();
    }
}
