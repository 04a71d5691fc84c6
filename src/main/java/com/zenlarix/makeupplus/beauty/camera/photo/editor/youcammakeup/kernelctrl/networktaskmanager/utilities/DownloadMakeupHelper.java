/*
 * Templates are downloaded either as a whole set through MakeupCollectionDownloader or one item at
 * a time through DownloadMakeupHandle. Each handle fetches its file with a DownloadTask on a
 * scheduler chosen by priority. It then moves to the io scheduler to unpack or move the file into
 * the item's folder and imports each template file. Finally it emits its result on its own replay
 * subject and on the shared completed subject. Settings carries the per-item options from the
 * builders into the handles. UrlTaskHandle can fetch metadata first, start one handle per returned
 * item and zip their results.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities;

import android.text.TextUtils;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.listener.DownloadEventListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.network.DownloadInfo;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadReport;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.FutureOptions;
import com.pf.common.network.NetworkKeys;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads makeup templates and imports them into the template tables.
 * <p>
 * An instance made by {@link Builder} downloads a whole set of looks, makeup items and SKUs (it
 * hands the work to {@link MakeupCollectionDownloader}). The static builders download single
 * items: {@link MetadataTaskBuilder} from an item's metadata, {@link TaskBuilder} from a URL or
 * from guids whose metadata is fetched first. Every finished item download is also published on
 * {@link #completedDownloads()}.
 */
public final class DownloadMakeupHelper {
    private static final String TAG = "DownloadMakeupHelper";

    /**
     * Shared by every handle from every builder. toSerialized lets handles that finish on
     * different threads call onNext without breaking the subject's one-call-at-a-time rule.
     * Because it is a PublishSubject, subscribers miss results emitted before they subscribed.
     */
    private static final Subject<com.pf.common.network.download.DownloadResult> completed =
            PublishSubject.<com.pf.common.network.download.DownloadResult>create().toSerialized();

    /**
     * Does the actual set download; it is built once in the constructor from the builder's look,
     * makeup item and SKU guids.
     */
    private final MakeupCollectionDownloader downloader;
    /**
     * Set by doFinally after success, error or disposal. It is volatile because that callback can
     * run on a different thread from isDone().
     */
    private volatile boolean done;

    private DownloadMakeupHelper(Builder builder) {
        downloader = new MakeupCollectionDownloader.Builder()
                .addTemplateGuids(builder.looks)
                .addMetadataGuids(builder.makeupItems)
                .addSkuGuids(builder.skus)
                .build();
    }

    /**
     * Downloads everything the builder named. Progress of each item goes to the consumer (may be
     * null) on the scheduler (null: the thread that reports it).
     */
    public Single<Result> download(final Consumer<DownloadInfo.DownloadProgress> progress, Scheduler scheduler) {
        // Adapts the downloader's general progress reports. Only DownloadInfo.DownloadProgress
        // instances reach the caller; other report types are dropped, and so is everything when
        // the consumer is null.
        Consumer<DownloadReport.Progress> forward = p -> {
            if (progress != null && p instanceof DownloadInfo.DownloadProgress) {
                progress.accept((DownloadInfo.DownloadProgress) p);
            }
        };
        // A null scheduler becomes trampoline, which runs the callback on the thread that reports
        // the progress. doFinally marks done on success, on failure and on disposal alike.
        return downloader.download(forward, scheduler != null ? scheduler : Schedulers.trampoline())
                .map(DownloadMakeupHelper::toResult)
                .doFinally(() -> done = true);
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Makes one ItemResult per item, in the downloader's order, casting each complete report to
     * DownloadInfo.DownloadResult; success is taken from the downloader as is.
     */
    private static Result toResult(MakeupCollectionDownloader.DownloadResult result) {
        List<ItemResult> items = new ArrayList<>();
        for (MakeupCollectionDownloader.DownloadItemInfo info : result.getDownloadItemInfos()) {
            items.add(new ItemResult(info.getGuid(), (DownloadInfo.DownloadResult) info.getCompleteReport()));
        }
        return new Result(result.getSuccess(), items);
    }

    /** Every item download that finishes, from any builder. */
    public static Observable<com.pf.common.network.download.DownloadResult> completedDownloads() {
        // hide() stops callers from casting the stream back to the Subject and pushing their own
        // results into it.
        return completed.hide();
    }

    /**
     * Completes with the look once its template is in the template tables: a look that is not
     * there yet is downloaded by guid first.
     */
    public static ListenableFuture<YMKPrimitiveData.LookData> checkLookAndDownloadMissingComponent(final YMKPrimitiveData.LookData look) {
        final SettableFuture<YMKPrimitiveData.LookData> future = SettableFuture.create();
        // A look whose parts are already present completes at once, with no network work.
        if (!PanelDataCenter.needsDownload(look)) {
            future.set(look);
            return future;
        }
        // Sends the look's guid down TaskBuilder's metadata path at HIGH priority, which runs on
        // Schedulers.io instead of waiting on the network scheduler. Passing true for useCache
        // skips the fetch if the template has arrived in the meantime. Any error from that path
        // fails the future.
        TaskBuilder.forGuids(Collections.singletonList(look.getGuid()))
                .withPriority(NetworkTaskManager.TaskPriority.HIGH)
                .build()
                .download(true)
                .subscribe(guid -> future.set(look), future::setException);
        // On the download path the future completes on the main thread, because that is where the
        // TaskHandle delivers the guid.
        return future;
    }

    /** Receives what each downloaded template file put into the template tables. */
    public interface ParsingCallback {
        /**
         * Called on the io thread once for each template file, right after that file is imported
         * and before the handle finishes.
         */
        void onFinishedParsing(TemplateUtils.ProcessResult result);
    }

    /** A started download that gives the guid of what it downloaded. */
    public interface TaskHandle {
        /**
         * Downloads the template. With useCache, a template that is already in the template
         * tables is not downloaded again. A downloaded template's guid comes on the main thread,
         * where the callers go on to their views.
         */
        Single<String> download(boolean useCache);

        boolean cancel();
    }

    /**
     * Collects guids for a set download. Each call appends to its list, so repeated calls add to
     * it rather than replace it, and duplicates are kept.
     */
    public static final class Builder {
        private final List<String> looks = new ArrayList<>();
        private final List<String> makeupItems = new ArrayList<>();
        private final List<String> skus = new ArrayList<>();

        public Builder looks(List<String> guids) {
            looks.addAll(guids);
            return this;
        }

        public Builder makeupItems(List<String> guids) {
            makeupItems.addAll(guids);
            return this;
        }

        public Builder skus(List<String> guids) {
            skus.addAll(guids);
            return this;
        }

        public DownloadMakeupHelper build() {
            return new DownloadMakeupHelper(this);
        }
    }

    /**
     * Holds the overall outcome plus one entry per item. getResults returns the very list toResult
     * built.
     */
    public static final class Result {
        private final boolean success;
        private final List<ItemResult> results;

        Result(boolean success, List<ItemResult> results) {
            this.success = success;
            this.results = results;
        }

        public boolean isSuccess() {
            return success;
        }

        public List<ItemResult> getResults() {
            return results;
        }
    }

    /**
     * Pairs one item's guid with its download result from the set download.
     */
    public static final class ItemResult {
        private final String guid;
        private final DownloadInfo.DownloadResult downloadResult;

        ItemResult(String guid, DownloadInfo.DownloadResult downloadResult) {
            this.guid = guid;
            this.downloadResult = downloadResult;
        }

        public String getGuid() {
            return guid;
        }

        public DownloadInfo.DownloadResult getDownloadResult() {
            return downloadResult;
        }
    }

    /**
     * One item's download from its metadata. build() starts it and returns the running task.
     */
    public static final class MetadataTaskBuilder {
        /**
         * Supplies the download URL read in build(); its guid also sets the default guid and key.
         */
        private final MakeupItemMetadata metadata;
        private final Settings settings = new Settings();

        /**
         * The guid and key both default from the metadata, and withGuid and withKey each replace
         * only their own value.
         */
        private MetadataTaskBuilder(MakeupItemMetadata metadata) {
            this.metadata = metadata;
            settings.guid = metadata.getGuid();
            settings.key = DownloadKey.Guid.of(metadata.getGuid());
        }

        public static MetadataTaskBuilder from(MakeupItemMetadata metadata) {
            return new MetadataTaskBuilder(metadata);
        }

        /** The folder (under the download folder) the item is kept in. */
        public MetadataTaskBuilder withCategory(String category) {
            settings.category = category;
            return this;
        }

        /** Whether the download is a zip archive to unpack. */
        public MetadataTaskBuilder withUnzip(boolean unzip) {
            settings.unzip = unzip;
            return this;
        }

        /**
         * The key tags this item's progress and result objects. It does not affect the folder,
         * which comes from guid and category.
         */
        public MetadataTaskBuilder withKey(NetworkKeys.Key key) {
            settings.key = key;
            return this;
        }

        public MetadataTaskBuilder withPriority(NetworkTaskManager.TaskPriority priority) {
            settings.priority = priority;
            return this;
        }

        /** Reported when the download completes or fails. */
        public MetadataTaskBuilder withListener(DownloadEventListener listener) {
            settings.listener = listener;
            return this;
        }

        /** Without force refresh an item already in the template tables is not downloaded again. */
        public MetadataTaskBuilder withForceRefresh(boolean forceRefresh) {
            settings.forceRefresh = forceRefresh;
            return this;
        }

        /**
         * The guid names the item's folder and is the value isDownloaded checks when force refresh
         * is off.
         */
        public MetadataTaskBuilder withGuid(String guid) {
            settings.guid = guid;
            return this;
        }

        /**
         * With retry on, the download task is given a retry count of 2; with it off, the count is
         * 0.
         */
        public MetadataTaskBuilder withRetry(boolean retry) {
            settings.retry = retry;
            return this;
        }

        /**
         * When false, cancel() on the handle always returns false.
         */
        public MetadataTaskBuilder withCancelable(boolean cancelable) {
            settings.cancelable = cancelable;
            return this;
        }

        /**
         * Passed to importTemplate for every template file of this item.
         */
        public MetadataTaskBuilder withSourceType(YMKPrimitiveData.SourceType sourceType) {
            settings.sourceType = sourceType;
            return this;
        }

        /**
         * Starts the download immediately. URI.create throws IllegalArgumentException for a
         * malformed URL before any work begins. With unzip on, the handle is a
         * CompositeDownloadHandle, so callers can read the result of every imported template.
         */
        public NetworkTask build() {
            URI uri = URI.create(metadata.getDownloadUrl());
            DownloadMakeupHandle handle = settings.unzip ? new CompositeDownloadHandle(settings) : new DownloadMakeupHandle(settings);
            handle.start(uri);
            return handle;
        }
    }

    /**
     * A template download from a URL, or from guids whose metadata is fetched first.
     */
    public static final class TaskBuilder {
        /**
         * Null for forGuids, which makes the handle fetch metadata before downloading.
         */
        private final String url;
        private final List<String> guids;
        private final Settings settings = new Settings();
        /**
         * An empty version skips the version check in download().
         */
        private String version = TemplateUtils.DEFAULT_VERSION;
        private Consumer<? super DownloadInfo.DownloadProgress> progressConsumer;

        /**
         * Archives are always expected here: unzip is set to true and no method of this builder
         * turns it off.
         */
        private TaskBuilder(String url, List<String> guids) {
            this.url = url;
            this.guids = guids;
            settings.unzip = true;
        }

        /** The template at url, registered under guid. */
        public static TaskBuilder forUrl(String url, String guid) {
            TaskBuilder builder = new TaskBuilder(url, Collections.singletonList(guid));
            builder.settings.guid = guid;
            builder.settings.key = DownloadKey.Guid.of(guid);
            return builder;
        }

        /** The templates with these guids; the first guid is the result. */
        public static TaskBuilder forGuids(List<String> guids) {
            // The list is copied, so later changes by the caller do not reach the metadata
            // request. An empty list throws IndexOutOfBoundsException from get(0).
            TaskBuilder builder = new TaskBuilder(null, new ArrayList<>(guids));
            builder.settings.guid = guids.get(0);
            builder.settings.key = DownloadKey.Guid.of(guids.get(0));
            return builder;
        }

        public TaskBuilder withCategory(String category) {
            settings.category = category;
            return this;
        }

        /**
         * The template version the item needs; a version above this app's fails the download with
         * TemplateVersionTooLowException.
         */
        public TaskBuilder withVersion(String version) {
            // The version must parse as a float, such as "3.0". download() parses it directly, so
            // a non-number throws NumberFormatException from the call itself rather than giving an
            // error Single.
            this.version = version;
            return this;
        }

        public TaskBuilder withPriority(NetworkTaskManager.TaskPriority priority) {
            settings.priority = priority;
            return this;
        }

        public TaskBuilder withSourceType(YMKPrimitiveData.SourceType sourceType) {
            settings.sourceType = sourceType;
            return this;
        }

        /**
         * Applied to each handle's progress; with several guids, progress from all of their
         * downloads reaches this one consumer.
         */
        public TaskBuilder withProgressConsumer(Consumer<? super DownloadInfo.DownloadProgress> progressConsumer) {
            this.progressConsumer = progressConsumer;
            return this;
        }

        /**
         * Carried into every handle, including the per-item copies made on the metadata path.
         */
        public TaskBuilder withParsingCallback(ParsingCallback callback) {
            settings.parsingCallback = callback;
            return this;
        }

        /**
         * Nothing starts until download() is called on the returned handle.
         */
        public TaskHandle build() {
            return new UrlTaskHandle(this);
        }
    }

    /** Wraps a running item download as a handle of the download set that started it. */
    public static final class HandleAdapter implements TaskHandle {
        private final DownloadMakeupHandle handle;

        public HandleAdapter(DownloadMakeupHandle handle) {
            this.handle = handle;
        }

        @Override
        public Single<String> download(boolean useCache) {
            // useCache plays no part here. The wrapped handle is already running, so this only
            // waits for its result and maps it to the handle's guid.
            return handle.toSingle().map(result -> handle.settings.guid);
        }

        @Override
        public boolean cancel() {
            return handle.cancel();
        }
    }

    /**
     * Holds mutable options that a builder fills in. MetadataTaskBuilder and the URL path hand
     * their own instance to the handle, which reads the same object while it runs.
     */
    private static final class Settings {
        String guid;
        NetworkKeys.Key key;
        /**
         * Empty means the item's folder sits directly in the download folder.
         */
        String category = "";
        boolean unzip;
        NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        DownloadEventListener listener = DownloadEventListener.DEFAULT;
        /**
         * True by default, so the already-downloaded check in start() is skipped unless a builder
         * turns it off; TaskBuilder never does.
         */
        boolean forceRefresh = true;
        boolean retry;
        boolean cancelable = true;
        YMKPrimitiveData.SourceType sourceType = YMKPrimitiveData.SourceType.DOWNLOAD;
        ParsingCallback parsingCallback;

        /** HIGH starts at once; other priorities wait their turn on the network scheduler. */
        Scheduler scheduler() {
            return priority == NetworkTaskManager.TaskPriority.HIGH ? Schedulers.io() : NetworkSchedulers.get();
        }

        /**
         * For example, category "looks" and guid "abc" give downloadFolder/looks/abc, while an
         * empty category gives downloadFolder/abc.
         */
        File folder() {
            File root = new File(DownloadFolderHelper.getDownloadFolder());
            File categoryFolder = TextUtils.isEmpty(category) ? root : new File(root, category);
            return new File(categoryFolder, guid);
        }
    }

    /**
     * A running item download: the file is fetched, unpacked when it is an archive, and each
     * template file in it is imported into the template tables.
     */
    public static class DownloadMakeupHandle implements NetworkTask {
        /**
         * Visible within the package so that HandleAdapter and UrlTaskHandle can read the guid.
         */
        final Settings settings;
        /**
         * Keeps the latest value, so a late listener first gets the current progress. On failure
         * it completes rather than errors, so progress listeners end quietly.
         */
        private final BehaviorSubject<DownloadInfo.DownloadProgress> progress = BehaviorSubject.create();
        /**
         * Keeps at most one result, so a toSingle call made after the handle finishes still gets
         * it.
         */
        private final ReplaySubject<DownloadInfo.DownloadResult> result = ReplaySubject.createWithSize(1);
        /**
         * Filled on the io thread during import and read from other threads, so each getter holds
         * the list's lock while it reads.
         */
        final List<TemplateUtils.ProcessResult> processResults = Collections.synchronizedList(new ArrayList<TemplateUtils.ProcessResult>());
        /**
         * Set to 1 by finish; after a failure it keeps the last reported value.
         */
        private volatile double current;
        /**
         * Stays null until the network task has started, and cancel() treats null as nothing to
         * cancel.
         */
        private volatile NetworkTask transfer;
        private volatile Disposable disposable;

        DownloadMakeupHandle(Settings settings) {
            this.settings = settings;
        }

        /**
         * Runs once per handle, right after construction. result is a ReplaySubject that can
         * complete only once, so a second start would emit into a finished subject.
         */
        void start(final URI uri) {
            // Only when force refresh is off does an item that is already imported finish at once
            // with its folder, without touching the network.
            if (!settings.forceRefresh && PanelDataCenter.isDownloaded(settings.guid)) {
                finish(new DownloadInfo.DownloadResult(settings.key, settings.folder()));
                return;
            }
            final File folder = settings.folder();
            final File file;
            try {
                // The temp file sits outside the item's folder until import moves or unpacks it.
                // If it cannot be made, the handle fails before any network work.
                file = DownloadFolderHelper.createTempDownloadFile(uri);
            } catch (IOException e) {
                fail(e);
                return;
            }
            DownloadTask task = new DownloadTask.Builder()
                    .setUri(uri)
                    .setFile(file)
                    .setKey(settings.key)
                    .download()
                    .setRetryCount(settings.retry ? 2 : 0);
            // Runs on Schedulers.io for HIGH priority and on the network scheduler otherwise.
            transfer = task.execute(settings.scheduler());
            // Each progress report updates current, for getProgress, and is also sent on the
            // progress subject as a DownloadProgress tagged with this item's key.
            disposable = transfer.toSingle(p -> {
                current = p.getProgress();
                progress.onNext(new DownloadInfo.DownloadProgress(settings.key, p.getProgress()));
            }).observeOn(Schedulers.io()).map(downloaded -> {
                importTemplates(downloaded.getFile(), folder);
                return new DownloadInfo.DownloadResult(settings.key, folder);
            }).subscribe(this::finish, this::fail);
        }

        /**
         * The steps run in order: unpack or move the file, import each template file, then
         * announce the change. An exception at any file stops the rest, and files imported before
         * it stay in the tables.
         */
        private void importTemplates(File downloaded, File folder) throws IOException {
            // The result is ignored. An existing folder is reused, and older files in it are left
            // in place unless a new file overwrites them.
            folder.mkdirs();
            List<File> templates = new ArrayList<>();
            if (settings.unzip) {
                try {
                    unzip(downloaded, folder, templates);
                } finally {
                    // The archive is deleted whether unpacking succeeds or fails.
                    downloaded.delete();
                }
            } else {
                // A plain file keeps its downloaded name inside the item's folder, replacing any
                // earlier file of that name.
                File target = new File(folder, downloaded.getName());
                if (target.exists()) {
                    target.delete();
                }
                // renameTo can fail, for example across file systems; the temp file is then
                // removed and the handle fails.
                if (!downloaded.renameTo(target)) {
                    downloaded.delete();
                    throw new IOException("cannot move " + downloaded + " to " + target);
                }
                templates.add(target);
            }
            for (File template : templates) {
                // Imports into the app's writable database. An error reported by the import
                // becomes an IOException with that error as its cause.
                TemplateUtils.TemplateResult imported = TemplateUtils.importTemplate(AppContext.getWritableDatabase(), template, settings.sourceType);
                if (imported.getError() != null) {
                    throw new IOException("cannot import " + template, imported.getError());
                }
                processResults.add(imported.getResult());
                if (settings.parsingCallback != null) {
                    settings.parsingCallback.onFinishedParsing(imported.getResult());
                }
            }
            // Checked after the loop, so an archive with no .xml entries fails with
            // TemplateNotFoundException even though its files stay unpacked in the folder.
            if (templates.isEmpty()) {
                throw new YMKNetworkAPI.TemplateNotFoundException(settings.guid);
            }
            // Template-change listeners hear from each item once, after all of its files are in.
            TemplateUtils.notifyTemplateChanged();
        }

        private static void unzip(File zip, File folder, List<File> templates) throws IOException {
            // The trailing separator makes the prefix test exact. With a folder of /d/abc, an
            // entry that resolves to /d/abcd/x does not pass.
            String root = folder.getCanonicalPath() + File.separator;
            try (ZipFile zipFile = new ZipFile(zip)) {
                for (ZipEntry entry : Collections.list(zipFile.entries())) {
                    File out = new File(folder, entry.getName());
                    // Entries may not leave the item's folder.
                    if (!out.getCanonicalPath().startsWith(root)) {
                        throw new IOException("bad zip entry " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // Zip files may list a file without an entry for its directory, so the parents
                    // are made for every file.
                    out.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                        // Copies in 16 KB chunks until read returns -1.
                        byte[] buffer = new byte[16384];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            os.write(buffer, 0, n);
                        }
                    }
                    // Only .xml files count as templates; other entries are just unpacked.
                    // Locale.US keeps the lower-casing from changing under locales such as
                    // Turkish.
                    if (out.getName().toLowerCase(Locale.US).endsWith(".xml")) {
                        templates.add(out);
                    }
                }
            }
        }

        /**
         * Progress completes before the result is emitted. The result is kept for later toSingle
         * callers and also published on the shared completed stream.
         */
        private void finish(DownloadInfo.DownloadResult downloadResult) {
            // Progress reads 1 from here on, including on the cache path, which never downloaded
            // anything.
            current = 1;
            Log.d(TAG, "downloaded " + settings.guid + " (" + settings.listener.getSource() + ", " + settings.listener.getLabel() + ")");
            progress.onComplete();
            result.onNext(downloadResult);
            result.onComplete();
            completed.onNext(downloadResult);
        }

        /**
         * A failure is not published on the completed stream; only the handle's own result carries
         * the error.
         */
        private void fail(Throwable t) {
            Log.e(TAG, "download failed " + settings.guid + " (" + settings.listener.getSource() + ", " + settings.listener.getLabel() + ")", t);
            progress.onComplete();
            result.onError(t);
        }

        /** What the first imported template file put into the template tables. */
        public TemplateUtils.ProcessResult getProcessResult() {
            // Holds the lock so the isEmpty check and get(0) see the same list. An empty list, as
            // on the cache path or before import ends, gives a new empty ProcessResult.
            synchronized (processResults) {
                return processResults.isEmpty() ? new TemplateUtils.ProcessResult() : processResults.get(0);
            }
        }

        @Override
        public boolean isDone() {
            // True after success, failure or a cancel; false while the download is still running.
            return result.hasComplete() || result.hasThrowable();
        }

        @Override
        public Single<DownloadInfo.DownloadResult> toSingle() {
            // firstOrError takes the one replayed result, and an error in the subject becomes the
            // Single's error.
            return result.firstOrError();
        }

        @Override
        public Single<DownloadInfo.DownloadResult> toSingle(Consumer<DownloadInfo.DownloadProgress> listener) {
            return toSingle(listener, null);
        }

        @Override
        public Single<DownloadInfo.DownloadResult> toSingle(Consumer<DownloadInfo.DownloadProgress> listener, Scheduler scheduler) {
            // Without a listener, no subscription to progress is made.
            if (listener == null) {
                return toSingle();
            }
            // Subscribes when this method is called, not when the returned Single is subscribed,
            // and is disposed when that Single ends. The error handler only ever sees exceptions
            // thrown by the listener, because the progress subject is completed, never errored.
            final Disposable d = (scheduler != null ? progress.observeOn(scheduler) : progress)
                    .subscribe(listener, t -> Log.e(TAG, "progress", t));
            return toSingle().doFinally(d::dispose);
        }

        @Override
        public ListenableFuture<DownloadInfo.DownloadResult> toFuture(FutureOptions options) {
            // The future completes with the handle's result or with its error.
            final SettableFuture<DownloadInfo.DownloadResult> future = SettableFuture.create();
            toSingle().subscribe(future::set, future::setException);
            return future;
        }

        @Override
        public double getProgress() {
            // Gives the value last reported by the transfer, or 1 once the handle has finished.
            return current;
        }

        @Override
        public boolean cancel() {
            // Handles that cannot be cancelled, and handles that have already finished, refuse.
            if (!settings.cancelable || isDone()) {
                return false;
            }
            NetworkTask running = transfer;
            // Counts as cancelled only if the transfer itself accepts the cancel. Before the
            // transfer exists, nothing happens and false is returned.
            boolean cancelled = running != null && running.cancel();
            Disposable d = disposable;
            // The chain is disposed first, so a late result or failure from it cannot reach the
            // subject after the CancellationException. After that, isDone reports true.
            if (cancelled && d != null) {
                d.dispose();
                result.onError(new java.util.concurrent.CancellationException(settings.guid));
            }
            return cancelled;
        }
    }

    /** An archive download, which may hold several template files. */
    public static final class CompositeDownloadHandle extends DownloadMakeupHandle {
        CompositeDownloadHandle(Settings settings) {
            super(settings);
        }

        /**
         * Returns a copy taken under the list's lock, in import order, so callers can loop over it
         * while the io thread may still be adding.
         */
        public List<TemplateUtils.ProcessResult> getProcessResults() {
            synchronized (processResults) {
                return new ArrayList<>(processResults);
            }
        }
    }

    /**
     * Runs the downloads for one TaskBuilder and keeps every handle it starts, so that cancel()
     * reaches all of them.
     */
    private static final class UrlTaskHandle implements TaskHandle {
        private final TaskBuilder builder;
        /**
         * The list only grows, so repeated download() calls add more handles to it.
         */
        private final List<NetworkTask> running = Collections.synchronizedList(new ArrayList<NetworkTask>());

        UrlTaskHandle(TaskBuilder builder) {
            this.builder = builder;
        }

        @Override
        public Single<String> download(boolean useCache) {
            // Every successful path emits the builder's first guid, even when several guids are
            // downloaded.
            final String guid = builder.settings.guid;
            // A version of "3.0" fails when TEMPLATE_VERSION is below 3.0. The check runs before
            // any cache or network step.
            if (!TextUtils.isEmpty(builder.version) && Float.parseFloat(builder.version) > TemplateUtils.TEMPLATE_VERSION) {
                return Single.error(new YMKNetworkAPI.TemplateVersionTooLowException());
            }
            // With useCache, only the first guid is checked; if it is present, the other guids are
            // not downloaded either.
            if (useCache && PanelDataCenter.isDownloaded(guid)) {
                return Single.just(guid);
            }
            if (builder.url != null) {
                // The URL path skips the metadata fetch, and the guid is delivered on the main
                // thread.
                return start(builder.settings, URI.create(builder.url)).map(result -> guid).observeOn(AndroidSchedulers.mainThread());
            }
            // Otherwise the metadata for all guids is fetched first. One download per returned
            // item then starts at once, and the result waits for all of them.
            return new NetworkRequestFactory.GetItemMetadata(builder.guids).buildRequest()
                    .flatMap(metadataList -> {
                        // An empty metadata reply fails with TemplateNotFoundException, named
                        // after the first guid.
                        if (metadataList.isEmpty()) {
                            throw new YMKNetworkAPI.TemplateNotFoundException(guid);
                        }
                        List<Single<DownloadInfo.DownloadResult>> downloads = new ArrayList<>();
                        for (MakeupItemMetadata metadata : metadataList) {
                            // Each item gets its own Settings, so its guid, key and folder differ.
                            // Listener, retry, cancelable and forceRefresh go back to their
                            // defaults, because copy does not carry them.
                            Settings settings = copy(builder.settings);
                            settings.guid = metadata.getGuid();
                            settings.key = DownloadKey.Guid.of(metadata.getGuid());
                            downloads.add(start(settings, URI.create(metadata.getDownloadUrl())));
                        }
                        // zip fails as soon as any one download fails. The other handles keep
                        // running unless cancel() is called.
                        return Single.zip(downloads, results -> guid);
                    }).observeOn(AndroidSchedulers.mainThread());
        }

        private Single<DownloadInfo.DownloadResult> start(Settings settings, URI uri) {
            // The download starts here, before the returned Single is subscribed.
            DownloadMakeupHandle handle = new DownloadMakeupHandle(settings);
            // Added before start, so a cancel() from another thread can find the handle while its
            // transfer is being set up.
            running.add(handle);
            handle.start(uri);
            final Consumer<? super DownloadInfo.DownloadProgress> consumer = builder.progressConsumer;
            // With no scheduler given, progress arrives on whichever thread the handle reports it
            // from.
            return consumer == null ? handle.toSingle() : handle.toSingle(p -> consumer.accept(p), null);
        }

        private static Settings copy(Settings from) {
            Settings to = new Settings();
            to.category = from.category;
            to.unzip = from.unzip;
            to.priority = from.priority;
            to.sourceType = from.sourceType;
            to.parsingCallback = from.parsingCallback;
            return to;
        }

        @Override
        public boolean cancel() {
            boolean cancelled = false;
            synchronized (running) {
                for (NetworkTask task : running) {
                    // Tries every handle, even after one has accepted the cancel; the result is
                    // true if any did. Finished handles refuse.
                    cancelled |= task.cancel();
                }
            }
            return cancelled;
        }
    }
}
