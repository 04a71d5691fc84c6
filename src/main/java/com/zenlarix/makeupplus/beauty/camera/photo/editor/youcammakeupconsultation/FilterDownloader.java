/*
 * Downloads the camera live-frame file for the current brand and language, keeps it in a local
 * cache folder, and exposes its path and a way to clear it. downloadLiveFrame asks the server for
 * the brand's filter settings and registers the brand store setting's GUIDs with the SKU manager.
 * It then picks the GUID list that fits the device, fetches their records and downloads the first
 * record's file through UrlFileDownloader. DownloadCache pairs a fixed folder with a file path
 * kept in quick-launch settings via CachePathStore. A new cache object is built on each use, so
 * state lives only on disk and in the stored path.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event.EventRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.FilterSettingResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuMetadataManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.android.DeviceUtils;
import com.pf.common.network.result.DownloadResult;
import com.pf.common.network.task.DownloadTaskBuilder;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileHelper;

import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

public final class FilterDownloader {
    /**
     * Fails at once when the brand id or language is empty. The callback is notified in doFinally,
     * so it fires when the chain completes, fails or is disposed, whether or not a file was
     * downloaded.
     */
    public static io.reactivex.Completable downloadLiveFrame(final ConsultationModeUnit.ConsultationCallback callback) {
        final String brandId = ConsultationModeUnit.getCurrentBrandConfig().getBrandId();
        final String language = ConsultationModeUnit.getLanguage();

        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(language)) {
            return io.reactivex.Completable.error(new RuntimeException("brand and store id should not be empty"));
        }

        return new NetworkRequestFactory.BrandActivationRequest(brandId, language)
                .setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .buildRequest()
                .doOnError(new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logBrandStoreError(throwable);
                    }

                    private void logBrandStoreError(Throwable throwable) throws Exception {
                        ConsultationModeUnit.logErrorEvent("Test_Log", "getBrandStoreSetting error", throwable);
                    }
                })
                .flatMap((io.reactivex.functions.Function) new io.reactivex.functions.Function<FilterSettingResponse, SingleSource>() {
                    @Override
                    public SingleSource apply(FilterSettingResponse filterSettingResponse) throws Exception {
                        return downloadFilters(brandId, language, filterSettingResponse);
                    }
                })
                .flatMapCompletable(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return downloadFirstLiveFrame((Collection<EventRecord>) o);
                    }

                    public CompletableSource downloadFirstLiveFrame(Collection<EventRecord> guidsToDownload) throws Exception {
                        // Only the first record is used. If the list is empty, or the record's URI
                        // is missing or has no path, the chain completes without downloading.
                        if (!CollectionUtils.isEmpty(guidsToDownload) && !isInvalidUri(guidsToDownload.iterator().next().getDownloadUri())) {
                            final EventRecord filter = guidsToDownload.iterator().next();
                            final String url = filter.getDownloadUri().toString();
                            ConsultationModeUnit.logEvent("Test_Log", "begin download live frame with type= " + filter.getType() + ", download url=" + url);
                            // A fresh cache object is created for each download; if the cached
                            // file already exists, downloadFilePath returns it without network
                            // traffic.
                            return new UrlFileDownloader(url, createFileCache())
                                    .downloadFilePath()
                                    .ignoreElement();
                        } else {
                            return io.reactivex.Completable.complete();
                        }
                    }

                    private boolean isInvalidUri(URI uri) {
                        return uri == null || TextUtils.isEmpty(uri.getPath());
                    }
                })
                .doOnError(new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logFilterError(throwable);
                    }

                    private void logFilterError(Throwable throwable) throws Exception {
                        ConsultationModeUnit.logErrorEvent("Test_Log", "downloadFilter failed", throwable);
                    }
                })
                .doFinally(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        callback.onEnter();
                    }
                });
    }

    private static SingleSource downloadFilters(String brandId, String language, FilterSettingResponse response) throws Exception {
        // The brand store setting GUIDs are registered as pending before the filter list is
        // chosen, so this happens even when the lists are empty and the method returns an error.
        SkuManager2.getInstance().addPendingGuid(SkuMetadataManager.loadBrandStoreSetting(brandId, language));

        final boolean isTablet = DeviceUtils.isTablet();
        // Tablets prefer high-resolution GUIDs and fall back to the normal ones; other devices do
        // the reverse.
        final List<String> guidsToDownload =
                isTablet ?
                        pickFilterGuids(response.getFilterHighResolutionGuids(), response.getFilterGuids())
                        :
                        pickFilterGuids(response.getFilterGuids(), response.getFilterHighResolutionGuids());

        if (CollectionUtils.isEmpty(guidsToDownload)) {
            // An empty choice fails the whole download chain with an IllegalArgumentException, and
            // the callback in doFinally still runs afterwards.
            return Single.error(new IllegalArgumentException("no filter guids"));
        } else {
            ConsultationModeUnit.logEvent("Test_Log", "get live frame is tablet: " + isTablet + " with guids " + guidsToDownload);
            return new CollageTemplateRequest.IdListRequest(guidsToDownload, brandId).execute();
        }
    }

    /**
     * Returns secondary whenever primary is null or empty, even if secondary is empty too. For
     * example, a tablet with no high-resolution GUIDs and ["g1"] as normal GUIDs gets ["g1"].
     */
    private static List<String> pickFilterGuids(List<String> primary, List<String> secondary) {
        return CollectionUtils.isEmpty(primary) ? secondary : primary;
    }

    /**
     * Reports 0 or 1, not the number of GUIDs. It returns 1 when the lookup's normal filter GUID
     * list is non-empty, and 0 otherwise or when the brand id or language is empty;
     * high-resolution GUIDs are not checked.
     */
    static Single<Integer> countFilters() {
        final String brandId = ConsultationModeUnit.getCurrentBrandConfig().getBrandId();
        final String language = ConsultationModeUnit.getLanguage();
        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(language)) {
            return Single.just(0);
        }

        return RequestBuilderHelper.buildLookupRequest(brandId, language)
                .execute(NetworkSchedulers.get(), io.reactivex.schedulers.Schedulers.io())
                .map(new io.reactivex.functions.Function<FilterSettingResponse, Integer>() {
                    @Override
                    public Integer apply(FilterSettingResponse response) throws Exception {
                        return toFilterCount(response);
                    }

                    private Integer toFilterCount(FilterSettingResponse response) throws Exception {
                        if (CollectionUtils.isEmpty(response.getFilterGuids())) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                });
    }

    /**
     * Returns an empty string, never null, when no file exists at the stored path.
     */
    public static String getFilterPath() {
        final File file = getCacheFile();
        if (file != null) {
            return file.getAbsolutePath();
        } else {
            return "";
        }
    }

    public static io.reactivex.Completable clearFilterCache() {
        // The path reset and folder deletion run on the io scheduler once subscribed.
        return createFileCache().clearCache().subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private static File getCacheFile() {
        return createFileCache().getExistingFile();
    }

    private static DownloadCache createFileCache() {
        // The folder is fixed under the shared download folder, while the settings store the
        // actual file path inside it.
        final File cacheFileFolder = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_filter/CAMERA_FILTER");
        // The CachePathStore maps the cache's path operations directly onto the quick-launch cache
        // path setting.
        return new DownloadCache(cacheFileFolder, new CachePathStore() {
            @Override
            public String getPath() {
                return QuickLaunchPreferenceHelper.QuickLaunchSettings.getCachePath();
            }

            @Override
            public void setPath(String path) {
                QuickLaunchPreferenceHelper.QuickLaunchSettings.setCachePath(path);
            }

            @Override
            public void clearPath() {
                QuickLaunchPreferenceHelper.QuickLaunchSettings.clearCachePath();
            }
        });
    }

    /**
     * Resolves a local path for one URL: it reuses the cached file when present, and otherwise
     * downloads into the cache folder and records the new path.
     */
    private static final class UrlFileDownloader {
        private final String url;
        private final DownloadCache cache;

        UrlFileDownloader(String url, DownloadCache cache) {
            this.url = Objects.requireNonNull(url);
            this.cache = Objects.requireNonNull(cache);
        }

        Single<String> downloadFilePath() {
            // cache.getFile is the fixed folder, captured when downloadFilePath is called.
            return Single.just(cache.getFile())
                    .flatMap(new io.reactivex.functions.Function<File, SingleSource<String>>() {
                        @Override
                        public SingleSource<String> apply(File cacheFile) throws Exception {
                            return resolveCachedFile(cacheFile);
                        }

                        private SingleSource<String> resolveCachedFile(File cacheFile) throws Exception {
                            final File filterFile = cache.getExistingFile();
                            // Both the folder and the file at the stored path must exist to skip
                            // the download; a stored path whose file has been deleted triggers a
                            // fresh download.
                            if (cacheFile.exists() && (filterFile != null) && filterFile.exists()) {
                                return Single.just(filterFile.getPath());
                            } else {
                                return downloadUrl(cacheFile)
                                        .map(new io.reactivex.functions.Function<String, String>() {
                                            @Override
                                            public String apply(String folderPath) throws Exception {
                                                return saveCachePath(folderPath);
                                            }

                                            private String saveCachePath(String folderPath) throws Exception {
                                                // The stored path is the download result's path plus
                                                // the URL's base name without its extension. For
                                                // example, a URL ending in /frame.zip with a result
                                                // path of /x gives /x/frame. getExistingFile checks
                                                // this path on the next call.
                                                final String filePath = folderPath + "/" + getUrlBaseName();
                                                cache.setPath(filePath);
                                                return filePath;
                                            }

                                            private String getUrlBaseName() {
                                                return FilenameUtils.getBaseName(url);
                                            }
                                        });
                            }
                        }

                        private Single<String> downloadUrl(File cacheFile) throws IOException {
                            final URI source = URI.create(url);
                            final File tempFile = DownloadFolderHelper.createTempDownloadFile(source);
                            return new DownloadTaskBuilder()
                                    .setUri(source)
                                    .setTempFile(tempFile)
                                    .setDestination(cacheFile)
                                    .setScheduler(NetworkSchedulers.get())
                                    .build()
                                    .map(new io.reactivex.functions.Function<DownloadResult, String>() {
                                        @Override
                                        public String apply(DownloadResult result) throws Exception {
                                            return extractPath(result);
                                        }

                                        private String extractPath(DownloadResult result) throws Exception {
                                            // The result file's path is passed on as the folder
                                            // under which the URL's base name is joined.
                                            return result.getFile().getPath();
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Pairs the fixed cache folder with a persisted path to the file inside it.
     */
    private static final class DownloadCache {
        private final File cacheFile;
        private final CachePathStore pathStore;

        DownloadCache(File cacheFile, CachePathStore pathStore) {
            this.cacheFile = Objects.requireNonNull(cacheFile);
            this.pathStore = Objects.requireNonNull(pathStore);
        }

        File getFile() {
            return cacheFile;
        }

        File getExistingFile() {
            // Existence is checked on every call, so a file removed from disk reads as absent
            // (null) even while its path is still stored.
            final File filterFile = new File(pathStore.getPath());
            if (filterFile.exists()) {
                return filterFile;
            } else {
                return null;
            }
        }

        public void setPath(String cachePath) {
            pathStore.setPath(cachePath);
        }

        io.reactivex.Completable clearCache() {
            return io.reactivex.Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    // The stored path is cleared first and the folder deleted second; nothing runs
                    // until the Completable is subscribed.
                    pathStore.clearPath();
                    FileHelper.delete(cacheFile);
                }
            });
        }
    }

    /**
     * Abstracts where the cached file's path is persisted; the only implementation in
     * FilterDownloader uses quick-launch settings.
     */
    interface CachePathStore {
        String getPath();

        void setPath(String cachePath);

        void clearPath();
    }
}
