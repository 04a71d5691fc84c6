/*
 * Fetches remote thumbnails into local files and reuses a file that is already on disk.
 * BaseDownloadTask holds the fetch logic, and each subclass supplies only a source URI and a local
 * path from DownloadFolderHelper. ThumbnailDownloadTask uses the cached path keyed by domain, name
 * and remote path. ValidatedThumbnailDownloadTask uses the path that includes extra or timestamp,
 * so a new timestamp leads to a fresh download. Downloads run on the shared network scheduler at
 * the task's priority.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.FileUtility;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.result.DownloadResult;
import com.pf.common.network.task.DownloadTaskBuilder;

import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.concurrent.Callable;

public final class ThumbnailDownloadTasks
{
    private abstract static class BaseDownloadTask
    {
        /**
         * Every task starts at LOW, and nothing in this file changes it.
         */
        protected NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.LOW;

        abstract URI getSourceUri();

        abstract String getLocalPath();

        // Emits the local file if it exists; otherwise downloads it into a ".tmp" file and renames it into place.
        public Single<File> fetch()
        {
            // getLocalPath is read here and again in the error branch, so it must return the same
            // path each time.
            final File localFile = new File(getLocalPath());

            // The existence check runs on the io scheduler. A missing file throws
            // FileNotFoundException, and any error here moves on to the download branch below.
            return Single.fromCallable(new Callable<File>()
            {
                @Override
                public File call() throws Exception
                {
                    if (!localFile.exists()) {
                        throw new FileNotFoundException();
                    }
                    return localFile;
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).onErrorResumeNext(new Function<Throwable, SingleSource<File>>()
            {
                @Override
                public SingleSource<File> apply(final Throwable throwable) throws Exception
                {
                    // The download goes into "<path>.tmp", so the existence check never sees a
                    // partial download as a finished file.
                    final File tmpFile = new File(getLocalPath() + ".tmp");
                    final File tmpFolder = tmpFile.getParentFile();
                    tmpFolder.mkdirs();
                    FileUtility.prepareFolder(tmpFolder);

                    //noinspection ResultOfMethodCallIgnored
                    tmpFile.createNewFile();

                    // The builder gets a new File with the same .tmp path as tmpFile, so the
                    // download writes into the file created above.
                    return new DownloadTaskBuilder()
                            .setUri(getSourceUri())
                            .setFile(new File(getLocalPath() + ".tmp"))
                            .setPriority(priority)
                            .setScheduler(NetworkSchedulers.get())
                            .build()
                            .map(new Function<DownloadResult, File>()
                            {
                                @Override
                                public File apply(final DownloadResult downloadResult) throws Exception
                                {
                                    // The rename moves the finished .tmp file onto the local path,
                                    // where the next fetch finds it through the existence check.
                                    final File result = downloadResult.getFile();
                                    result.renameTo(localFile);
                                    return localFile;
                                }
                            });
                } // /apply
            }); // /return
        } // /fetch
    } // /class


    public static class ThumbnailDownloadTask extends BaseDownloadTask
    {
        private final YMKNetworkAPI.ServiceEndpoint thumbnail;
        private NetworkTaskManager.TaskPriority downloadPriority = NetworkTaskManager.TaskPriority.LOW;

        public ThumbnailDownloadTask(final YMKNetworkAPI.ServiceEndpoint thumbnail)
        {
            super();
            this.thumbnail = thumbnail;
        }

        @Override
        URI getSourceUri()
        {
            return thumbnail.getUri();
        }

        @Override
        String getLocalPath()
        {
            // Depends only on the endpoint's domain, name and URI path, so the same endpoint
            // always reuses one cached file.
            return DownloadFolderHelper.getCachedThumbnailPath(thumbnail);
        }
    } // /ThumbnailDownloadTask

    final public static class ValidatedThumbnailDownloadTask extends BaseDownloadTask
    {
        final private YMKNetworkAPI.TimedEndpoint thumbnail;

        public ValidatedThumbnailDownloadTask(final YMKNetworkAPI.TimedEndpoint thumbnail)
        {
            super();
            this.thumbnail = ObjectUtils.checkNotNull(thumbnail);
        }

        @Override
        URI getSourceUri()
        {
            return thumbnail.getUri();
        }

        @Override
        String getLocalPath()
        {
            // The path includes the endpoint's extra, or its timestamp when extra is null.
            return DownloadFolderHelper.getThumbnailPath(thumbnail);
        }
    } // /class ValidatedThumbnailDownloadTask
} // /class
