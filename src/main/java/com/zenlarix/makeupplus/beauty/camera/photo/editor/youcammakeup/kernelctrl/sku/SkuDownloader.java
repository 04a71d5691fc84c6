/*
 * Downloads the image, content and DFP zips of one SKU in parallel and reports the SKU's metadata
 * once all three have finished. The constructor builds one Downloader per zip type. download()
 * merges their Singles and records each success in downloadComplete, which restartIncomplete() and
 * cancelAll() read so they act only on unfinished zips. Each Downloader checks the fetched file
 * against an MD5, retries a failed fetch at most twice, and deletes the file on error. Static
 * helpers build the same request objects to locate folders, inspect or clear existing downloads,
 * and move pre-variant folders to variant paths.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import static com.pf.common.objects.ObjectUtils.checkNotNull;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.ConnectionLimit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.request.BaseNetworkRequest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.listener.DownloadEventListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuDownloadFileHandlers.DownloadStep;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuDownloadFileHandlers.SkuDfpZipStep;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuDownloadFileHandlers.SkuImageZipStep;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuDownloadFileHandlers.SkuTemplateStep;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AppDataCleaner;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.download.DownloadTaskBuilder;
import com.pf.common.network.response.DownloadResponse;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.Log;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class SkuDownloader
{
    /**
     * One thread shared by every SkuDownloader, named for debugging, at priority 10
     * (Thread.MAX_PRIORITY); results are observed on it, so MD5 checks and retry decisions for all
     * SKUs run one at a time on it.
     */
    private static final Scheduler downloadScheduler = Schedulers.from(Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setName("SkuDownloaderThread").setPriority(10).build()));


    /**
     * The MD5 each downloader was given, by the URL it downloads from: the download steps check a
     * zip by its URL.
     */
    private static final Map<String, String> md5ByUrl = new ConcurrentHashMap<>();

    private final SkuMetadata metadata;
    private final NetworkTaskManager.TaskPriority priority;

    /**
     * Holds exactly three entries, one per DownloadType, all put by the constructor; the loops
     * below rely on each key being present.
     */
    private final Map<DownloadType, Downloader> downloaders = new ConcurrentHashMap<>();
    /**
     * Flipped to true per type only when that type's Single succeeds; restartIncomplete() and
     * cancelAll() skip types already marked true.
     */
    private final Map<DownloadType, Boolean> downloadComplete = new ConcurrentHashMap<>();
    private final SkuRequestConfig config;
    /**
     * Volatile because cancelAll() may run on another thread than the one delivering results to
     * the check in download().
     */
    private volatile boolean cancelled;
    /**
     * Kept from the last call to download().
     */
    private Single<SkuMetadata> downloadChain;


    /**
     * Only the image and DFP downloaders take the variant; the content zip has one file per SKU,
     * so its task has no variant segment.
     */
    SkuDownloader(SkuMetadata metadata, String imageZipVariant, SkuRequestConfig config)
    {
        this.metadata = checkNotNull(metadata);
        this.priority = checkNotNull(config.priority);
        this.config = checkNotNull(config);

        downloaders.put(DownloadType.IMAGE_ZIP, new ImageZipDownloader(
                new ImageZipVariantTask(metadata, imageZipVariant), metadata.getImageZipMd5()));
        downloaders.put(DownloadType.CONTENT_ZIP, new ContentZipDownloader(
                new ContentZipTask(metadata), metadata.getContentZipMd5()));
        downloaders.put(DownloadType.DFP_ZIP, new DfpZipDownloader(
                new DfpZipVariantTask(metadata, imageZipVariant), metadata.getDfpZipMd5()));

        // All three start as incomplete, so a restart or cancel issued before any result arrives
        // reaches every downloader.
        downloadComplete.put(DownloadType.IMAGE_ZIP, false);
        downloadComplete.put(DownloadType.CONTENT_ZIP, false);
        downloadComplete.put(DownloadType.DFP_ZIP, false);
    }

    /**
     * Each call builds a new chain over the same downloaders; the result is cached, so later
     * subscribers to the returned Single reuse the finished downloads instead of fetching again.
     */
    Single<SkuMetadata> download()
    {
        // When this check is true the SKU is not fetched at all and the caller gets a
        // CancellationException.
        if (SkuManager2.isCurrentLanguage(config.tag))
        {
            return Single.error(new CancellationException());
        }

        Collection<Observable<DownloadResult>> downstreams = new ArrayList<>();
        // The type is captured per loop pass so the callbacks below tag and mark the right zip.
        for (final DownloadType type : downloaders.keySet())
        {
            Downloader downloader = downloaders.get(type);
            if (downloader != null)
            {
                downstreams.add(
                        downloader.downloadFile()
                            .doOnSuccess(new Consumer<File>()
                            {
                                @Override
                                public void accept(File file) throws Exception
                                {
                                    // Runs before the merge sees the value, so a type is already
                                    // marked complete when the combined result is emitted.
                                    downloadComplete.put(type, true);
                                }
                            })
                            .map(new Function<File, DownloadResult>()
                            {
                                @Override
                                public DownloadResult apply(File file) throws Exception
                                {
                                    return new DownloadResult(type, file);
                                }
                            })
                            .toObservable()
                );
            }
        }

        // merge runs the three downloads at once; toList waits for all of them, and an error in
        // any one fails the whole chain. The list itself is dropped and replaced by the metadata.
        downloadChain = Observable.merge(downstreams)
                .toList()
                .map(new Function<List<DownloadResult>, SkuMetadata>()
                {
                    @Override
                    public SkuMetadata apply(List<DownloadResult> downloadResults)
                            throws Exception
                    {
                        return metadata;
                    }
                })
                .cache()
                .map(new Function<SkuMetadata, SkuMetadata>()
                {
                    // Placed after cache() so it runs for every subscriber: a subscriber arriving
                    // after cancelAll() gets a CancellationException even if the cached downloads
                    // had finished.
                    @Override
                    public SkuMetadata apply(SkuMetadata metadata) throws Exception
                    {
                        if (cancelled) { throw new CancellationException(); }

                        return metadata;
                    }
                });

        return downloadChain;
    }

    /**
     * Cancels each unfinished download after raising its flag; the retry predicate in
     * downloadFile() treats the resulting CancellationException as a request to start over at HIGH
     * priority.
     */
    void restartIncomplete()
    {
        for (DownloadType type : downloaders.keySet())
        {
            Boolean complete = downloadComplete.get(type);
            if (complete != null && !complete)
            {
                Downloader downloader = downloaders.get(type);
                if (downloader != null)
                {
                    downloader.restartWithHighPriority();
                }
            }
        }
    }

    void cancelAll()
    {
        // Set before cancelling so the check in download() fails subscribers even for zips that
        // were already done.
        cancelled = true;
        for (DownloadType type : downloaders.keySet())
        {
            Boolean complete = downloadComplete.get(type);
            if (complete != null && !complete)
            {
                Downloader downloader = downloaders.get(type);
                if (downloader != null)
                {
                    downloader.cancel();
                }
            }
        }
    }

    /**
     * A null or empty variant gives the plain task; for example guid "abc" gives file name
     * "abc_IMAGE_ZIP", and variant "v2" gives "abc_IMAGE_ZIP/v2".
     */
    static SkuDownloadRequest createTask(SkuMetadata metadata,
                                         DownloadType downloadType, String imageVariant)
    {
        switch (downloadType)
        {
            case CONTENT_ZIP:
                return new ContentZipTask(metadata);
            case IMAGE_ZIP:
                return TextUtils.isEmpty(imageVariant)
                        ? new ImageZipTask(metadata) : new ImageZipVariantTask(metadata, imageVariant);
            case DFP_ZIP:
                return TextUtils.isEmpty(imageVariant)
                        ? new DfpZipTask(metadata) : new DfpZipVariantTask(metadata, imageVariant);
            // Reached only by a type that is none of the three cases above.
            default:
                throw new UnsupportedOperationException("DownloadType doesn't match");
        }
    }

    /**
     * Builds a throwaway request only to ask the folder helper where that request's files go.
     */
    static String getFolderPath(SkuMetadata metadata,
                                DownloadType downloadType, String imageVariant)
    {
        BaseNetworkRequest task = createTask(metadata, downloadType, imageVariant);
        return DownloadFolderHelper.getCachedThumbnailPath(task);
    }

    static String getTaskFolder(BaseNetworkRequest task)
    {
        return DownloadFolderHelper.getCachedThumbnailPath(task);
    }

    static String getTaskFileName(BaseNetworkRequest task)
    {
        return DownloadFolderHelper.getDownloadFilePathWithName(task);
    }

    /**
     * Steps without a URL path are ignored, so a SKU whose three steps all lack URLs counts as
     * complete.
     */
    static boolean isComplete(SkuMetadata metadata, String imageZipVariant)
    {
        List<DownloadStep> steps = ImmutableList.of(
                new SkuImageZipStep(metadata, imageZipVariant),
                new SkuTemplateStep(metadata),
                new SkuDfpZipStep(metadata, imageZipVariant)
        );

        // Returns false at the first step that has a URL but is not up to date.
        for (DownloadStep step : steps)
        {
            if (step.hasUrlPath())
            {
                if (!step.isUpToDate())
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * True as soon as any step with a URL reports needsDownload(); with no URL-bearing steps it
     * returns false.
     */
    static boolean hasPartialDownload(SkuMetadata metadata, String imageZipVariant)
    {
        List<DownloadStep> steps = ImmutableList.of(
                new SkuImageZipStep(metadata, imageZipVariant),
                new SkuTemplateStep(metadata),
                new SkuDfpZipStep(metadata, imageZipVariant)
        );

        for (DownloadStep step : steps)
        {
            if (step.hasUrlPath())
            {
                if (step.needsDownload())
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Deletes only the URL-bearing steps that are not up to date, leaving finished zips in place.
     */
    static void deleteIncomplete(SkuMetadata metadata, String imageZipVariant)
    {
        List<DownloadStep> steps = ImmutableList.of(
                new SkuImageZipStep(metadata, imageZipVariant),
                new SkuTemplateStep(metadata),
                new SkuDfpZipStep(metadata, imageZipVariant)
        );

        for (DownloadStep step : steps)
        {
            if (step.hasUrlPath())
            {
                if (!step.isUpToDate())
                {
                    step.deleteDownload();
                }
            }
        }
    }

    /**
     * Takes the MD5, or the URL of a zip a downloader has fetched. Returns true on a match and
     * throws otherwise; it never returns false.
     */
    static boolean verifyMd5(String md5, File file)
    {
        // The argument is first looked up as a key in md5ByUrl; if found, the MD5 stored for that
        // URL is used instead, otherwise the argument itself is compared.
        md5 = md5ByUrl.containsKey(md5) ? md5ByUrl.get(md5) : md5;
        if (TextUtils.equals(md5, AppDataCleaner.getMd5(file.getPath())))
        {
            return true;
        }
        else
        {
            throw new RuntimeException("MD5 check failed");
        }
    }

    public enum DownloadType
    {
        CONTENT_ZIP, IMAGE_ZIP, DFP_ZIP
    }

    /**
     * Owns one network task and its retry state; the subclasses differ only in how a missing DFP
     * URL is handled.
     */
    private class Downloader
    {

        protected final BaseNetworkRequest task;
        private final String md5;

        /**
         * Starts at the SKU's priority and becomes HIGH after a high-priority restart; fetchFile()
         * reads it each attempt.
         */
        private volatile NetworkTaskManager.TaskPriority priority = SkuDownloader.this.priority;
        /**
         * Set by restartWithHighPriority() and cleared by the retry predicate, so one cancel leads
         * to at most one priority restart.
         */
        private volatile boolean highPriority;
        private volatile NetworkTask networkTask;

        /**
         * Counts failures across all calls on this Downloader; it is never reset.
         */
        private int retryCount;

        private Downloader(BaseNetworkRequest task, String md5)
        {
            this.task = checkNotNull(task);
            this.md5 = checkNotNull(md5);
            // Registers the MD5 under the URL text, so verifyMd5 can resolve a URL to the MD5
            // given here.
            md5ByUrl.put(String.valueOf(task.getUri()), md5);
        }

        /**
         * validateUrl throws instead of returning false, so the filter does not drop the task; a
         * bad URL surfaces as an IllegalArgumentException that the retry predicate may retry.
         */
        private Single<File> downloadFile()
        {
            return Single.just(task)
                    .filter(new Predicate<BaseNetworkRequest>()
                    {
                        @Override
                        public boolean test(BaseNetworkRequest task) throws Exception
                        {
                            return validateUrl();
                        }

                    })
                    .compose(new MaybeTransformer<BaseNetworkRequest, File>()
                    {
                        @Override
                        public MaybeSource<File> apply(Maybe<BaseNetworkRequest> source)
                        {
                            return source.flatMap(new Function<BaseNetworkRequest, MaybeSource<File>>()
                            {
                                @Override
                                public MaybeSource<File> apply(BaseNetworkRequest task)
                                        throws Exception
                                {
                                    return fetchFile();
                                }
                            });
                        }
                    })
                    .observeOn(downloadScheduler)
                    .retry(new Predicate<Throwable>()
                    {
                        @Override
                        public boolean test(Throwable throwable) throws Exception
                        {
                            // A restart shows up as a CancellationException; this branch retries
                            // it once at HIGH priority without using the retry budget.
                            if (highPriority && (throwable instanceof CancellationException))
                            {
                                highPriority = false;
                                priority = NetworkTaskManager.TaskPriority.HIGH;
                                return true;
                            }

                            // Other cancellations end the chain. Any other error is retried while
                            // the count is below 2: failures at counts 0 and 1 retry, the third
                            // failure propagates, so at most three attempts.
                            return retryCount++ < 2 && !(throwable instanceof CancellationException);
                        }
                    })
                    .toSingle();
        }

        /**
         * Order matters: the flag must be set before cancel() so the predicate sees it when the
         * CancellationException arrives.
         */
        private void restartWithHighPriority()
        {
            highPriority = true;
            cancel();
        }

        /**
         * Rejects a missing URI and a URI with no host, such as one created from an empty string.
         */
        protected boolean validateUrl() throws IllegalArgumentException
        {
            //noinspection ConstantConditions
            if (task.getUri() == null
                    || task.getUri().getHost() == null)
            {
                throw new IllegalArgumentException("metadata url is not valid, please check");
            }

            return true;
        }

        /**
         * Deletes any earlier file at the task's path and makes its parent folders, so each
         * attempt starts from an empty target.
         */
        private File prepareFile()
        {
            File file = new File(getTaskFileName(task));
            FileHelper.delete(file); // delete any previous file
            file.getParentFile().mkdirs();
            return file;
        }

        /**
         * The network task is built fresh for each attempt so it picks up the current priority;
         * the file is cleared by prepareFile() first.
         */
        protected MaybeSource<File> fetchFile()
        {
            DownloadTaskBuilder builder = new DownloadTaskBuilder()
                    .setUri(task.getUri())
                    .setFile(prepareFile())
                    .setPriority(priority)
                    .setListener(DownloadEventListener.DEFAULT);

            // HIGH priority downloads are left without the default connection limit.
            if (priority != NetworkTaskManager.TaskPriority.HIGH)
            {
                builder.setConnectionLimit(ConnectionLimit.getDefaultConnections());
            }

            // Stored so cancel() can stop the attempt now in flight.
            networkTask = builder.build(NetworkSchedulers.get());
            return networkTask.toSingle()
                    .observeOn(downloadScheduler)
                    .map(new Function<DownloadResponse, File>()
                    {
                        @Override
                        public File apply(DownloadResponse result) throws Exception
                        {
                            return result.getFile();
                        }
                    })
                    .filter(new Predicate<File>()
                    {
                        // verifyMd5 throws on mismatch, so a bad file becomes an error that
                        // triggers the deletion below and the retry predicate.
                        @Override
                        public boolean test(File file) throws Exception
                        {
                            return verifyMd5(md5, file);
                        }
                    })
                    .doOnError(new Consumer<Throwable>()
                    {
                        @Override
                        public void accept(Throwable e) throws Exception
                        {
                            // prepareFile() is reused here only for its path; the partial or
                            // rejected file is removed so the next attempt or check finds nothing
                            // stale.
                            FileHelper.delete(prepareFile()); // remove file from disk
                        }
                    });
        }

        /**
         * Returns false when no network task has been built yet, since there is nothing to cancel.
         */
        boolean cancel()
        {
            return networkTask != null && networkTask.cancel();
        }

    }

    private final class ImageZipDownloader extends Downloader
    {
        private ImageZipDownloader(BaseNetworkRequest imageTask, String md5)
        {
            super(imageTask, md5);
        }
    }

    private final class ContentZipDownloader extends Downloader
    {
        private ContentZipDownloader(BaseNetworkRequest contentTask, String md5)
        {
            super(contentTask, md5);
        }
    }

    private final class DfpZipDownloader extends Downloader
    {
        private DfpZipDownloader(BaseNetworkRequest dfpTask, String md5)
        {
            super(dfpTask, md5);
        }

        /**
         * A DFP URL without a host yields the shared empty-file marker, so this zip succeeds with
         * no download or MD5 check.
         */
        @Override
        protected MaybeSource<File> fetchFile()
        {
            // skip this stage if url has nothing
            //noinspection ConstantConditions
            if (task.getUri() == null
                    || task.getUri().getHost() == null)
            {
                return Maybe.just(SkuInfo.EMPTY_FILE);
            }

            return super.fetchFile();
        }

        /**
         * Always passes so a missing DFP URL reaches fetchFile(), which handles it.
         */
        @Override
        protected boolean validateUrl()
        {
            // skip validate url since it may be null
            return true;
        }
    }

    /**
     * Pairs a finished file with its zip type inside download(); only the merged list's completion
     * is used.
     */
    private static final class DownloadResult
    {
        private final DownloadType type;
        private final File file;

        private DownloadResult(DownloadType type, File file)
        {
            this.type = type;
            this.file = file;
        }
    }

    /**
     * A request whose file name also serves as its id, so each zip type and variant of one SKU
     * gets its own download file and folder; all share the SKU's id as task id and the "sku"
     * category.
     */
    public static class SkuDownloadRequest implements BaseNetworkRequest
    {
        private final SkuMetadata metadata;
        private final long taskId;
        private final String fileName;
        private final String category;
        private final URI url;

        SkuDownloadRequest(long taskId, String fileName, String category, URI url,
                           SkuMetadata metadata)
        {
            this.taskId = taskId;
            this.fileName = fileName;
            this.category = category;
            this.url = url;
            this.metadata = metadata;
        }

        @Override
        public long getTaskId()
        {
            return taskId;
        }

        @Override
        public String getFileName()
        {
            return fileName;
        }

        /**
         * The file name, so that the image, content and DFP zips of one SKU each get their own
         * download file and folder.
         */
        @Override
        public String getId()
        {
            return fileName;
        }

        @Override
        public String getCategory()
        {
            return category;
        }

        @Override
        public URI getUri()
        {
            return url;
        }

        public SkuMetadata getMetadata()
        {
            return metadata;
        }
    }

    static class ImageZipTask extends SkuDownloadRequest
    {
        ImageZipTask(SkuMetadata metadata)
        {
            super(metadata.getId(), metadata.getGuid() + "_" + DownloadType.IMAGE_ZIP,
                    "sku", URI.create(metadata.getImageZipUrl()), metadata);
        }
    }

    static class ImageZipVariantTask extends SkuDownloadRequest
    {
        ImageZipVariantTask(SkuMetadata metadata, String imageVariant)
        {
            // The variant becomes a path segment under the plain name, e.g. "abc_IMAGE_ZIP/v2".
            super(metadata.getId(), metadata.getGuid() + "_" + DownloadType.IMAGE_ZIP + "/" + imageVariant,
                    "sku", URI.create(metadata.getImageZipUrl()), metadata);
        }
    }

    static class ContentZipTask extends SkuDownloadRequest
    {
        ContentZipTask(SkuMetadata metadata)
        {
            super(metadata.getId(), metadata.getGuid() + "_" + DownloadType.CONTENT_ZIP,
                    "sku", URI.create(metadata.getContentZipUrl()), metadata);
        }
    }

    static class DfpZipTask extends SkuDownloadRequest
    {
        DfpZipTask(SkuMetadata metadata)
        {
            super(metadata.getId(), metadata.getGuid() + "_" + DownloadType.DFP_ZIP,
                    "sku", URI.create(metadata.getDfpZipUrl()), metadata);
        }
    }

    static class DfpZipVariantTask extends SkuDownloadRequest
    {
        DfpZipVariantTask(SkuMetadata metadata, String imageVariant)
        {
            super(metadata.getId(), metadata.getGuid() + "_" + DownloadType.DFP_ZIP + "/" + imageVariant,
                    "sku", URI.create(metadata.getDfpZipUrl()), metadata);
        }
    }

    /**
     * Moves image and DFP folders stored under the plain names to their variant paths; the content
     * zip has no variant and is skipped.
     */
    public static boolean moveFolderToNewPath(SkuMetadata metadata, String imageVariant)
    {
        try
        {
            for (DownloadType downloadType : DownloadType.values())
            {
                if (DownloadType.CONTENT_ZIP != downloadType)
                {
                    File oldPath = new File(getFolderPath(metadata, downloadType, null));

                    if (oldPath.exists())
                    {
                        // The old folder is first renamed aside to the same path plus "_", an
                        // empty folder is made at the old path, and the moved contents are then
                        // renamed to the variant path.
                        File tempPath = new File(oldPath.getAbsolutePath() + "_");
                        oldPath.renameTo(tempPath);
                        oldPath.mkdirs();
                        File newPath = new File(getFolderPath(metadata, downloadType, imageVariant));
                        tempPath.renameTo(newPath);
                    }
                }
            }
            // The results of renameTo and mkdirs are not checked, so only a thrown error makes
            // this return false.
            return true;
        }
        catch (Throwable error)
        {
            Log.error("SkuDownloader", "moveFolderToNewPath " + metadata.getGuid() + " failed", error);
            return false;
        }
    }

}
