/*
 * Fetches, caches and shows the launcher's rotating banners. fetchBanners and
 * createDownloadCountSingle first wipe stale state in clearCacheIfNeeded. They then rebuild the
 * static banners list from the cached item-list JSON through processBanners and addBanner. When a
 * cache slot is empty or due, queryBanners requests a new list, downloads each banner's image into
 * that banner's folder, and stores the JSON in the current or next slot once the first image
 * lands. setupBanners turns the ready banners into two ViewPagers over a repeated page range,
 * rotated by a BannerPagerController, and resetBanners later promotes the next slot; the static
 * fields carry this state between calls.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.clflurry.BeautyCircleAdEvents;
import com.cyberlink.beautycircle.controller.clflurry.BeautyCircleEvents;
import com.cyberlink.beautycircle.controller.live.media.BeautyCircleMediaHelper;
import com.cyberlink.beautycircle.utility.BeautyCircleNavigator;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLauncherBannerEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.banner.BannerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.ConnectionLimit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.RacingModeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.request.BaseNetworkRequest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BannerAdUnitCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BitmapLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LowMemoryRestriction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ScreenUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VersionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad.AdCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad.AdController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad.AdParams;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.WeekStarActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCapabilities;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.about.AppInfoProvider;
import com.perfectcorp.utility.CacheKeyUtils;
import com.pf.common.AppContext;
import com.pf.common.android.DebugSettings;
import com.pf.common.cache.BoundedLruCache;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.download.DownloadTaskBuilder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.utility.CameraFeatureChecker;

import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

import widget.IndicatorView;

public final class LauncherBannerRequest {
    /**
     * Shared decode settings for every bitmap the cache creates, whether from bundled drawables or
     * downloaded banner files.
     */
    static final BitmapFactory.Options decodeOptions;

    /**
     * Used only by the debug info board in BannerFragment to print a banner's end date; the
     * pattern appends a literal "(UTC)" to the formatted time.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'(UTC)'");

    static {
        decodeOptions = new BitmapFactory.Options();
        // A sample size of 2 halves each dimension at decode time, so a 1080x1920 file is decoded
        // as 540x960 before any further scaling.
        decodeOptions.inSampleSize = 2;
    }

    /**
     * Decoded-bitmap cache that loads on a miss through create. Keys are either one of the two
     * Constants keys for bundled drawables or a key built by CacheKeyUtils from a banner folder
     * and image name. clearBanners evicts everything.
     */
    private static final BoundedLruCache<String> bitmapCache = new BoundedLruCache(4096, "LauncherBannerRequest") {

        @Override
        protected Bitmap create(final Object key_) {
            String key = (String) key_;
            return this.createBitmap(key);
        }

        // Shrinks a decoded bitmap by IMAGE_SCALE_FACTOR on each side, only on screens narrower
        // than LARGE_IMAGE_SIZE pixels. For example, on a 720-pixel-wide screen a 540x960 decode
        // becomes 432x768. Wider screens keep the bitmap as decoded.
        private Bitmap scaleImageSize(Bitmap bitmap) {
            Log.d("FABRIC_94547_TAG", "BITMAP_CACHE scaleImageSize - ScreenUtils.getWidthInPixel(): " + ScreenUtils.getWidthInPixel());
            if (ScreenUtils.getWidthInPixel() < Constants.LARGE_IMAGE_SIZE) {
                Bitmap original = bitmap;
                bitmap = Bitmap.createScaledBitmap(original, (int) (original.getWidth() * Constants.IMAGE_SCALE_FACTOR),
                        (int) (original.getHeight() * Constants.IMAGE_SCALE_FACTOR), true);
                // createScaledBitmap may hand back the same instance, so the source is recycled
                // only when a new bitmap was made; recycling the shared instance would leave the
                // returned bitmap unusable.
                if (bitmap != original) {
                    Log.d("FABRIC_94547_TAG", "BITMAP_CACHE scaleImageSize - bitmap.recycle");
                    original.recycle();
                }
            }
            return bitmap;
        }

        // Chooses the source by key: the two fixed keys map to bundled drawables, and any other
        // key is treated as a file location for BitmapLoader. Every result then passes through
        // scaleImageSize.
        protected Bitmap createBitmap(final String key) {
            if (Constants.KEY_DEFAULT_IMAGE.equals(key)) {
                Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize KEY_DEFAULT_IMAGE");
                return scaleImageSize(BitmapFactory.decodeResource(Globals.getInstance().getResources(), R.drawable.launcher_images, LauncherBannerRequest.decodeOptions));
            } else if (Constants.KEY_BANNER_BACKGROUD.equals(key)) {
                Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize KEY_BANNER_BACKGROUD");
                return scaleImageSize(BitmapFactory.decodeResource(Globals.getInstance().getResources(), R.drawable.bg_banner_ad, LauncherBannerRequest.decodeOptions));
            } else {
                Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize BitmapUtilsWrapper");
                return scaleImageSize(BitmapLoader.decodeBitmap(Globals.getInstance(), key, LauncherBannerRequest.decodeOptions));
            }
        }
    };

    /**
     * Reads and writes the ItemListResponse JSON kept in the BannerAdUnitCache slots. HTML
     * escaping is off, so characters such as & and = in URLs are stored as they are rather than as
     * escapes.
     */
    private static final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();

    /**
     * Banners built by the last processBanners run, read by setupBanners and BannerFragment. It
     * starts with defaultBanner so a fragment built before any fetch still finds an entry;
     * clearCacheIfNeeded and processBanners empty it.
     */
    private static final List<Banner> banners = new LinkedList<>(Collections.singletonList(Banner.defaultBanner));

    /**
     * Single thread on which the query flow subscribes, so the blocking wait on the item-list
     * future runs there and queries do not run side by side.
     */
    private static final io.reactivex.Scheduler scheduler = io.reactivex.schedulers.Schedulers.from(Executors.newSingleThreadExecutor(ThreadFactories.named("LauncherBannerRequest")));

    /**
     * Sentinel meaning "no query flow in progress"; pendingRequest is compared against it by
     * identity.
     */
    private static final io.reactivex.disposables.Disposable emptyDisposable = io.reactivex.disposables.Disposables.empty();

    /**
     * Values for scaleImageSize and the two fixed bitmap cache keys for the bundled drawables.
     */
    private static final class Constants {
        static final double IMAGE_SCALE_FACTOR = 0.8;

        static final int LARGE_IMAGE_SIZE = 1080;
        static final String KEY_DEFAULT_IMAGE = "DEFAULT_IMAGE";
        static final String KEY_BANNER_BACKGROUD = "BANNER_BACKGROUD";
    }

    /**
     * When true, the next clearCacheIfNeeded wipes everything regardless of cache age and resets
     * this flag to false.
     */
    public static boolean forceRefresh = false;

    /**
     * Handle of the running query flow. queryBanners starts a network query only while this equals
     * emptyDisposable; the flow's doFinally and clearCacheIfNeeded put the sentinel back.
     */
    private static io.reactivex.disposables.Disposable pendingRequest = emptyDisposable;

    /**
     * Configs parsed from the cached JSON or stored from a fresh response; only the first element
     * is ever read.
     */
    private static List<BannerConfig> bannerConfigs = new ArrayList<>();

    /**
     * Last value received in fetchRacingMode. While true, setupPager starts at the first banner
     * instead of after the last shown one.
     */
    private static boolean racingMode = false;

    /**
     * Set by BannerListBuilder.buildList. While true, scheduleNext never rotates and setupPager
     * ignores the shown-id history when picking the start page.
     */
    private static boolean adBannerEnabled = false;

    /**
     * Test banner id. When non-empty it is sent with the request in place of TestConfigHelper's
     * id, and a banners list holding only this id skips the query entirely.
     */
    private static String testBannerId = null;

    private static boolean hasTestBannerId() {
        return !TextUtils.isEmpty(testBannerId);
    }

    public static void setTestBannerId(final String testBannerId) {
        LauncherBannerRequest.testBannerId = testBannerId;
    }

    public static String getTestBannerId() {
        return LauncherBannerRequest.testBannerId;
    }

    /**
     * Releases only in-memory state: the live banner's held fragment and all decoded bitmaps.
     * Downloaded files, banner lists and cache slots stay.
     */
    public static void clearBanners() {
        Banner.LiveBanner liveBanner = findLiveBanner(banners);

        if (liveBanner != null) {
            liveBanner.releaseFragment();
        }

        Log.d("FABRIC_94547_TAG", "cleanLiveAndBuiltInBanner - BITMAP_CACHE.evictAll");
        LauncherBannerRequest.bitmapCache.evictAll();
    }

    /**
     * Entry point for a banner refresh. A null BannerCallback is replaced by BannerCallback.EMPTY.
     * Stale state is cleared before queryBanners reads the cache, so a wiped cache is never
     * parsed. The racing-mode request runs independently of the banner query.
     */
    public static void fetchBanners(final FutureCallbackAdapter<File> callback, final BannerCallback callback_, final CacheUpdateCallback callback__) {
        BannerCallback callbackReady = (null != callback_) ? callback_ : BannerCallback.EMPTY;

        // Outside consultation mode the low-memory rule blocks banners and reports through
        // onError; in consultation mode banners load regardless.
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() && LowMemoryRestriction.shouldDisableLauncherBanner()) {
            callbackReady.onError(new RuntimeException("Low memory restriction"));
            return;
        }

        // Must run before queryBanners: once the cache is outdated, this empties the slots, so
        // queryBanners sees an empty cache and issues a new request.
        clearCacheIfNeeded();
        queryBanners(callback, callbackReady, callback__);
        fetchRacingMode();
    }

    /**
     * Drops the banner lists, the shown-id history and the downloaded banner files now, as a
     * forced refresh does.
     */
    public static void clearCache() {
        // Setting the flag makes the following check unconditional; clearCacheIfNeeded resets the
        // flag itself.
        forceRefresh = true;
        clearCacheIfNeeded();
    }

    /**
     * Emits how many banner items a fresh server response lists. It emits 0 under the low-memory
     * rule, on a parse failure of the cached JSON, and with no network. It emits 1 without
     * querying when only the test banner is held. As a side effect it rebuilds the static banners
     * list from the cached configs.
     */
    public static io.reactivex.Single<Integer> createDownloadCountSingle() {
        ConsultationModeUnit.logEvent("Test_Log", "start create launcher banner download count single");

        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() && LowMemoryRestriction.shouldDisableLauncherBanner()) {
            ConsultationModeUnit.logEvent("Test_Log", "No banner, return single with value 0");
            return io.reactivex.Single.just(0);
        }

        ConsultationModeUnit.logEvent("Test_Log", "start delete cache if necessary");
        clearCacheIfNeeded();
        ConsultationModeUnit.logEvent("Test_Log", "finish delete cache if necessary");

        ConsultationModeUnit.logEvent("Test_Log", "start get launcher banner item list");
        BannerAdUnitCache bannerAdUnitCache = QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() ?
                BannerAdUnitCache.CONSULTATION : BannerAdUnitCache.CURRENT;
        BannerUtils.BannerAdUnitType type = QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() ?
                BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER : BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER;
        String bannerItemList = bannerAdUnitCache.get();

        try {
            // Unlike queryBanners, this reparses the cached JSON only when no configs are held
            // yet; a parse failure yields 0 instead of an error.
            if (CollectionUtils.isEmpty((Collection<?>) bannerConfigs) && !TextUtils.isEmpty(bannerItemList)) {
                bannerConfigs = gson.fromJson(bannerItemList, ItemListResponse.class).getResult();
            }
        } catch (Throwable e) {
            ConsultationModeUnit.logEvent("Test_Log", "failed get launcher banner item list, return single with value 0");
            return io.reactivex.Single.just(0);
        }

        if (!CollectionUtils.isEmpty((Collection<?>) bannerConfigs)) {
            ConsultationModeUnit.logEvent("Test_Log", "banner item list not empty");
            BannerConfig config = bannerConfigs.get(0);
            // Test shortcut: with a test id set and the list holding exactly that one banner, the
            // count is known to be 1.
            if (hasTestBannerId() && banners.size() == 1 && testBannerId.equals(banners.get(0).getBannerId())) {
                ConsultationModeUnit.logEvent("Test_Log", "banner item list not empty, in test mode, return single with value 1");
                return io.reactivex.Single.just(1);
            } else {
                ConsultationModeUnit.logEvent("Test_Log", "start fetch banner data");
                // A null callback rebuilds the list silently; no image download starts here.
                processBanners(config, null);
                ConsultationModeUnit.logEvent("Test_Log", "finish fetch banner data");
            }
        }

        // The count comes only from the network, so without a connection the result is 0 even if
        // the cache has items.
        if (!YMKNetworkAPI.isNetworkConnected()) {
            ConsultationModeUnit.logEvent("Test_Log", "no network, return single with value 0");
            return io.reactivex.Single.just(0);
        }

        ConsultationModeUnit.logEvent("Test_Log", "start query download count from banner id");

        // Only this last path touches the network; every earlier return is an immediate Single.
        return queryDownloadCount(type);
    }

    /**
     * Wipes all banner state when the slot for the current mode is outdated and has been queried
     * before, or when forceRefresh is set. A slot that was never queried has no last query date
     * and is never wiped here.
     */
    private static void clearCacheIfNeeded() {
        BannerAdUnitCache cache = QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() ?
                BannerAdUnitCache.CONSULTATION : BannerAdUnitCache.CURRENT;

        // Both cache.isOutdated() and a non-null getLastQueryDate() are needed for the age-based
        // path; forceRefresh alone also suffices.
        if ((cache.isOutdated() && null != cache.getLastQueryDate()) || forceRefresh) {
            // Disposing first keeps an in-flight query from writing its old response into a slot
            // that is about to be cleared.
            if (pendingRequest != emptyDisposable) {
                pendingRequest.dispose();
                pendingRequest = emptyDisposable;
            }

            forceRefresh = false;

            if (!CollectionUtils.isEmpty((Collection<?>) bannerConfigs)) {
                bannerConfigs.clear();
            }

            cache.clear();
            BannerAdUnitCache.NEXT.clear();
            PreferenceHelper.clearShownLauncherBannerIds();

            // cancelDownload also deletes each banner's final and temp folders; this loop runs
            // before banners.clear() so every banner is cancelled.
            for (final Banner banner : banners) {
                banner.cancelDownload();
            }

            try {
                // Removes the whole launcher banner download folder, including folders of banners
                // no longer in the list; a failure is only logged.
                FileUtils.deleteDirectory(new File(DownloadFolderHelper.getLauncherBannerFolder()));
            } catch (final IOException e) {
                Log.e("LauncherBannerRequest", "deleteDirectory", e);
            }

            // The list is left empty, not reset to defaultBanner; BannerListBuilder adds the
            // default when nothing is ready.
            banners.clear();
        }
    }

    /**
     * Returns the ids of the banners whose info changed.
     */
    private static List<String> findChangedBanners(final Iterable<Banner> curBanners, final Collection<BannerConfig.BannerItem> bannerItems) {
        // Local banners are skipped, and banners without a matching item are not reported. For
        // example, banner "A" with lastModified 100 and item "a" with 200 gives ["A"]. Null or
        // empty items give an empty list.
        final List<String> changed = new ArrayList<>();

        if (!CollectionUtils.isEmpty(bannerItems)) {
            for (final Banner banner : curBanners) {
                // Built-in banners carry lastModified 0 and no server item, so they never count as
                // changed.
                if (banner.isLocal()) {
                    continue;
                }

                boolean bModified = false;

                for (final BannerConfig.BannerItem item : bannerItems) {
                    // Ids are matched ignoring case, and the first matching item with a different
                    // timestamp decides.
                    if (banner.getBannerId().equalsIgnoreCase(item.getAdUnitItemID())) {
                        if (banner.getLastModified() != item.getLastModified()) {
                            bModified = true;
                            break;
                        }
                    }
                }

                if (bModified) {
                    changed.add(banner.getBannerId());
                }
            }
        }

        return changed;
    }

    /**
     * Single.fromFuture blocks until the request future completes, so subscription moves to the io
     * scheduler. A failed request surfaces as an error of the Single, not as 0.
     */
    private static io.reactivex.Single<Integer> queryDownloadCount(BannerUtils.BannerAdUnitType bannerAdUnitType) {
        ConsultationModeUnit.logEvent("Test_Log", "send get banner task to network manager");

        // requestBanners is called here, so the request is sent when this method runs, not when
        // the Single is subscribed.
        return io.reactivex.Single.fromFuture(requestBanners(bannerAdUnitType))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(itemListResponse ->
                {
                    ConsultationModeUnit.logEvent("Test_Log", "banner task returned");
                    int downloadCount = 0;
                    // A null response or an empty result both yield 0; otherwise the count is the
                    // size of the first config's banner list.
                    if (null == itemListResponse) {
                        ConsultationModeUnit.logEvent("Test_Log", "banner task return null, return count 0");
                        return downloadCount;
                    }

                    List<BannerConfig> bannerConfigList = itemListResponse.getResult();
                    if (!CollectionUtils.isEmpty((Collection<?>) bannerConfigList)) {
                        BannerConfig config = bannerConfigList.get(0);
                        downloadCount = config.getBanners().size();
                    }
                    ConsultationModeUnit.logEvent("Test_Log", "return count from banner task result");
                    return downloadCount;
                });
    }

    /**
     * Adapts the Rx request into a ListenableFuture: success sets the value, failure sets the
     * exception. The future is returned before the request finishes.
     */
    private static ListenableFuture<ItemListResponse> requestBanners(BannerUtils.BannerAdUnitType bannerAdUnitType) {
        SettableFuture<ItemListResponse> future = SettableFuture.create();

        // An explicitly set test id wins over TestConfigHelper's. The brand id is sent only for
        // the consultation ad unit while consultation mode is on, and is otherwise an empty
        // string.
        RequestBuilderHelper.buildBannerRequest(bannerAdUnitType,
                TextUtils.isEmpty(getTestBannerId()) ? TestConfigHelper.getInstance().getTestBannerId() : getTestBannerId(),
                BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER == bannerAdUnitType
                        && QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() ?
                        QuickLaunchPreferenceHelper.QuickLaunchSettings.getBrandId() : ""
        )
                .execute(NetworkSchedulers.get(), io.reactivex.schedulers.Schedulers.io())
                .subscribe((io.reactivex.functions.Consumer<ItemListResponse>) future::set, (io.reactivex.functions.Consumer<Throwable>) future::setException);

        return future;
    }

    private static io.reactivex.SingleSource<List<File>> buildDownloadFlow(
            final ItemListResponse getBannersResponse, BannerAdUnitCache bannerAdUnitCache, BannerAdUnitCache nextBannerAdUnitCache, final BannerCallback callback, final CacheUpdateCallback callback_) {
        // A null response, an empty result or a null first config fails the flow at once, before
        // any download or cache write.
        if (null == getBannersResponse || CollectionUtils.isEmpty((Collection<?>) getBannersResponse.getResult()) || getBannersResponse.getResult().get(0) == null) {
            return io.reactivex.Single.error(new RuntimeException("Invalid getBannersResponse"));
        }

        // imageFutures and downloadTasks are filled in step, one entry per item whose type parses.
        final List<ListenableFuture<File>> imageFutures = new ArrayList<>();
        final List<Banner> downloadTasks = new ArrayList<>();
        final List<BannerConfig.BannerItem> bannerItems = Collections.unmodifiableList(getBannersResponse.getResult().get(0).getBanners());
        // Compared against the previously held banners, so an item whose lastModified moved is
        // downloaded into its temp folder and the shown image stays until applyPendingUpdate.
        final List<String> changed = findChangedBanners(LauncherBannerRequest.banners, bannerItems);

        for (final BannerConfig.BannerItem item : bannerItems) {
            final Banner banner;
            try {
                banner = Banner.create(item);
            } catch (final IllegalArgumentException e) {
                Log.e("LauncherBannerRequest", "server return a type that is not define in our enum ");
                continue;
            }
            downloadTasks.add(banner);
            // A null progress callback is passed; progress is reported through BannerCallback and
            // the returned futures. An unchanged banner whose image exists yields an immediately
            // completed future.
            imageFutures.add(banner.fetchImage(null, callback, changed.contains(banner.getBannerId())));
        }

        // Only reached when every item had an unknown type.
        if (CollectionUtils.isEmpty((Collection<?>) imageFutures)) {
            return io.reactivex.Single.error(new RuntimeException("No downloadTasks"));
        }

        /***
         * image download complete signal
         */
        final io.reactivex.subjects.Subject<File> priorityFileSubject = PublishSubject.create();
        // The cache write is tied to the subject's completion, which doOnNext triggers on the
        // first existing file. If no file ever arrives, doFinally disposes this subscription and
        // the response is never cached.
        final io.reactivex.disposables.Disposable disposable = priorityFileSubject
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                /***
                 * first image downloaded, update the cache
                 */
                .doOnComplete(() ->
                {
                    Log.d("LauncherBannerRequest", "[QueryFlow] doOnComplete");
                    // Runs the cache update through AppContext.execute instead of on the Rx thread
                    // that completed the subject.
                    AppContext.execute(() ->
                    {
                        // Slot choice: an empty current slot takes the response, becomes
                        // bannerConfigs and reports true. Otherwise an empty next slot takes it
                        // and reports false. If neither slot is due, nothing is written. Otherwise
                        // the next slot is overwritten and reports whether the current slot is
                        // due.
                        if (TextUtils.isEmpty(bannerAdUnitCache.get())) {
                            Log.d("LauncherBannerRequest", "[QueryFlow] update bannerAdUnitCache due to bannerAdUnitCache is empty");
                            bannerAdUnitCache.put(gson.toJson(getBannersResponse, ItemListResponse.class));
                            bannerAdUnitCache.updateQueryTime();
                            bannerConfigs = getBannersResponse.getResult();
                            callback_.onCacheUpdated(true);
                        } else if (TextUtils.isEmpty(nextBannerAdUnitCache.get())) {
                            Log.d("LauncherBannerRequest", "[QueryFlow] update nextBannerAdUnitCache due to nextBannerAdUnitCache is empty.");
                            nextBannerAdUnitCache.put(gson.toJson(getBannersResponse, ItemListResponse.class));
                            nextBannerAdUnitCache.updateQueryTime();
                            callback_.onCacheUpdated(false);
                        } else if (!bannerAdUnitCache.needQuery() && !nextBannerAdUnitCache.needQuery()) {
                            Log.d("LauncherBannerRequest", "[QueryFlow] No need update cache");
                        } else {
                            // At least one slot is due here, so the next slot is refreshed and the
                            // reported flag tells the caller whether the current one is stale.
                            Log.d("LauncherBannerRequest", "[QueryFlow] update nextBannerAdUnitCache, current needQuery:"
                                    + bannerAdUnitCache.needQuery() + ", next needQuery:" + nextBannerAdUnitCache.needQuery());
                            nextBannerAdUnitCache.put(gson.toJson(getBannersResponse, ItemListResponse.class));
                            nextBannerAdUnitCache.updateQueryTime();
                            callback_.onCacheUpdated(bannerAdUnitCache.needQuery());
                        }
                    });
                })
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER);

        return io.reactivex.Observable.fromIterable(imageFutures)                     // 1) put downloadTasks into an observable
                .flatMapSingle(future -> io.reactivex.Single.fromFuture(future))              // 2) convert downloadTasks to single
                .filter((io.reactivex.functions.Predicate<File>) file -> file != null && file.exists())             // 3) drop missing files
                .doOnNext((io.reactivex.functions.Consumer<File>) file ->
                {
                    // 4) signal on the first downloaded file
                    if (!priorityFileSubject.hasComplete()) {
                        priorityFileSubject.onComplete();
                    }
                })
                .toList()                                    // 5) complete after all tasks done
                .doFinally(() ->
                {
                    // Reached when the flow ends without any existing file, whether by error,
                    // disposal or all downloads missing; dropping the subscription leaves both
                    // cache slots untouched.
                    if (!priorityFileSubject.hasComplete()) {
                        disposable.dispose();
                    }
                });
    }

    /**
     * Asks the server whether racing mode is on for the generic launcher ad units and applies the
     * result on the main thread. Errors are only logged, leaving racingMode and the stored
     * preference as they were.
     */
    private static void fetchRacingMode() {
        new NetworkRequestFactory.BannerSettingsRequest(BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER.getAdUnitIds())
                .request().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<RacingModeResponse>) racingModeResponse ->
                {
                    // Only the first result is read; a null or empty response changes nothing.
                    if (null != racingModeResponse && !CollectionUtils.isEmpty((Collection<?>) racingModeResponse.getResults())) {
                        LauncherBannerRequest.racingMode = ((RacingModeResponse.Result) racingModeResponse.getResults().get(0)).isRacingMode();

                        // On a switch from off (as last stored) to on, every held banner is marked
                        // as shown and the next slot is dropped, so isAllShown becomes true for
                        // those ids.
                        if (LauncherBannerRequest.racingMode && !PreferenceHelper.getLauncherBannerRacingMode()) {
                            List<String> bannerIds = new ArrayList<>();
                            for (Banner banner : LauncherBannerRequest.banners) {
                                bannerIds.add(banner.bannerId);
                            }
                            PreferenceHelper.addShownLauncherBannerIds(Objects.requireNonNull(bannerIds.toArray(new String[0])));
                            BannerAdUnitCache.NEXT.clear();
                        }

                        // Stored on every valid response, so the off-to-on check above only fires
                        // once per switch.
                        PreferenceHelper.setLauncherBannerRacingMode(LauncherBannerRequest.racingMode);
                    }
                }, (io.reactivex.functions.Consumer<Throwable>) error -> Log.e("LauncherBannerRequest", "getRacingMode " + error));
    }

    /**
     * Rebuilds the banner list from the cached slot, then starts a network query if the current or
     * next slot is empty or the current one is due. When no query is needed, or one is already
     * running, this call invokes no BannerCallback method.
     */
    private static void queryBanners(final FutureCallbackAdapter<File> callback, final BannerCallback callback_, final CacheUpdateCallback callback__) {
        BannerAdUnitCache bannerAdUnitCache = QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() ?
                BannerAdUnitCache.CONSULTATION : BannerAdUnitCache.CURRENT;

        final BannerAdUnitCache nextBannerAdUnitCache = BannerAdUnitCache.NEXT;
        BannerUtils.BannerAdUnitType type = QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() ?
                BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER : BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER;
        String bannerItemList = bannerAdUnitCache.get();

        try {
            // The cached JSON is reparsed on every call whenever it is non-empty; if it is empty,
            // bannerConfigs keeps its previous value.
            if (!TextUtils.isEmpty(bannerItemList)) {
                bannerConfigs = gson.fromJson(bannerItemList, ItemListResponse.class).getResult();
            }
        } catch (final Throwable e) {
            // A corrupt cache stops the whole refresh here; no network request is made.
            Log.e("LauncherBannerRequest", "[Banner] parse json error", e);
            callback_.onError(e);

            return;
        }

        // Builds banners from the cache first, so setupBanners can show cached images even if the
        // network query fails.
        if (!CollectionUtils.isEmpty((Collection<?>) bannerConfigs)) {
            final BannerConfig config = bannerConfigs.get(0);

            // Test shortcut: with only the test banner held, just its image is downloaded straight
            // into its final folder and no query runs.
            if (hasTestBannerId() && banners.size() == 1 && testBannerId.equals(banners.get(0).getBannerId())) {
                banners.get(0).downloadImage(callback, callback_);
                return;
            }

            // Passing the progress callback does not start any downloads; downloads start only
            // inside the query flow.
            processBanners(config, callback);
        }

        // A second call while a flow runs returns here; only the callbacks given to the running
        // flow will be notified.
        if (pendingRequest != emptyDisposable) {
            Log.d("LauncherBannerRequest", "[QueryFlow] in-progress, skip sendImpl");
            return;
        }

        // Reported before checking whether a query is needed, so onError fires offline even when
        // both slots are filled and fresh.
        if (!YMKNetworkAPI.isNetworkConnected()) {
            callback_.onError(new RuntimeException("No network"));
            Log.d("LauncherBannerRequest", "[QueryFlow] no network, skip sendImpl");
            return;
        }

        // needQuery is read once so the same value decides the condition below.
        final boolean needQuery = bannerAdUnitCache.needQuery();
        // Queries when the current slot is empty, the next slot is empty, or the current slot is
        // due. For example, a fresh current slot with an empty next slot still queries, and the
        // response goes to the next slot.
        if (TextUtils.isEmpty(bannerAdUnitCache.get()) || TextUtils.isEmpty(nextBannerAdUnitCache.get()) || needQuery) {
            Log.d("LauncherBannerRequest", "[QueryFlow] begin");
            final BannerAdUnitCache bannerAdUnitCacheFinal = bannerAdUnitCache;
            // subscribeOn(scheduler) makes the blocking wait on the request future happen on the
            // single banner thread. Results and the reset of pendingRequest come back on the main
            // thread.
            pendingRequest = io.reactivex.Single.fromFuture(requestBanners(type))
                    .subscribeOn(scheduler)
                    /***
                     * query item list complete
                     */
                    .flatMap((io.reactivex.functions.Function<ItemListResponse, io.reactivex.SingleSource<List<File>>>) itemList ->
                    {
                        Log.d("LauncherBannerRequest", "[QueryFlow] requestBannerItemAsync complete");

                        return buildDownloadFlow(itemList, bannerAdUnitCacheFinal, nextBannerAdUnitCache, callback_, callback__);
                    })
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() ->
                    {
                        Log.d("LauncherBannerRequest", "[QueryFlow] end");
                        // Runs on success, error and disposal alike, reopening the gate checked at
                        // the start of this block.
                        pendingRequest = emptyDisposable;
                    })
                    .subscribe((io.reactivex.functions.Consumer<List<File>>) files ->
                    {
                        Log.d("LauncherBannerRequest", "[QueryFlow] onSuccess");
                        callback_.onSuccess();
                    }, (io.reactivex.functions.Consumer<Throwable>) error ->
                    {
                        Log.d("LauncherBannerRequest", "[QueryFlow] onError:" + error);
                        callback_.onError(error);
                    });
        }
    }

    /**
     * Replaces the held banners with the first config's items that are not past their end date,
     * whose type is known, and that pass addBanner's checks. When none survive, the shown-id
     * history is cleared so the next list starts fresh.
     */
    private static void processBanners(final BannerConfig config, final FutureCallbackAdapter<File> callback) {
        banners.clear();

        for (final BannerConfig.BannerItem item : config.getBanners()) {
            // endDate is compared with System.currentTimeMillis(), so it is read as epoch
            // milliseconds; an item ending one millisecond ago is skipped.
            if (item.getEndDate() < System.currentTimeMillis()) {
                Log.d("LauncherBannerRequest", "banner:" + item.getAdUnitItemID() + " is overdue, no need to show it");
                continue;
            }

            try {
                // AD_BANNER and MODEL items match no case and are dropped without a log. Only
                // consultation, event and feature banners have their action URL checked.
                switch (Type.valueOf(item.getType())) {
                    case CONSULTATION_BANNER:
                    case EVENT_BANNER:
                    case FEATURE_BANNER:
                        addBanner(true, item);
                        break;
                    case WEEK_STAR_BANNER:
                        addBanner(false, item);
                        break;
                    case LIVE_BANNER:
                        addBanner(false, item);
                        break;
                }
            } catch (final IllegalArgumentException e) {
                Log.e("LauncherBannerRequest", "server return a type that is not define in our enum ");
            }
        }

        // The default banner is not added here; BannerListBuilder falls back to it when the list
        // is empty.
        if (CollectionUtils.isEmpty((Collection<?>) banners)) {
            PreferenceHelper.clearShownLauncherBannerIds();
        }
    }

    /**
     * Adds a banner only if the device supports the camera or video feature it needs and the app
     * version lies within the item's version window.
     */
    private static void addBanner(boolean needCheckActionUrl, final BannerConfig.BannerItem item) {
        /*
         * check video and camera feature
         */
        boolean bCamera = false;
        // Either flag may come from the item's tag list, its action URL, or both.
        boolean bVideo = false;

        // Tags are ';'-separated and compared ignoring case, so "camera;Video" sets both flags and
        // unknown tags are ignored.
        if (!TextUtils.isEmpty(item.getTag())) {
            for (final String feature : item.getTag().split(";")) {
                if ("Camera".equalsIgnoreCase(feature)) {
                    bCamera |= true;
                } else if ("Video".equalsIgnoreCase(feature)) {
                    bVideo |= true;
                }
            }
        }

        // An action URL that fails to parse drops the banner entirely, but only for types that ask
        // for this check.
        if (needCheckActionUrl) {
            switch (ActionUrlHelper.getActionType(item.getActionURL())) {
                case CAMERA:
                    bCamera = true;
                    break;
                case VIDEO:
                    bVideo = true;
                    break;
                case PARSE_FAILED:
                    return;
            }
        }

        // A camera banner is dropped on devices without camera support, and a video banner on
        // devices whose CameraCapabilities feature check fails.
        if (bCamera && !CameraFeatureChecker.isCameraSupported()) {
            return;
        }

        if (bVideo && !CameraCapabilities.isFeatureSupported()) {
            return;
        }

        /**
         * check version
         */
        VersionUtils.Version currentVersion = VersionUtils.parseVersion(AppInfoProvider.getVersionName());
        // A bound that does not parse comes back as Version.INVALID and disables that side of the
        // window, as does an unparsable current version.
        VersionUtils.Version minVersion = VersionUtils.parseVersion(item.getMinAppVersion());
        VersionUtils.Version maxVersion = VersionUtils.parseVersion(item.getMaxAppVersion());

        // Below the minimum: for example, running 5.2 with a minimum of 5.3 drops the banner.
        if (currentVersion != VersionUtils.Version.INVALID && minVersion != VersionUtils.Version.INVALID
                && VersionUtils.VERSION_COMPARATOR.compare(currentVersion, minVersion) < 0) {
            return;
        }

        // Above the maximum drops it too; both bounds are inclusive, so a version equal to a bound
        // is kept.
        if (currentVersion != VersionUtils.Version.INVALID && maxVersion != VersionUtils.Version.INVALID
                && VersionUtils.VERSION_COMPARATOR.compare(currentVersion, maxVersion) > 0) {
            return;
        }

        /**
         * add this banner
         */
        banners.add(Banner.create(item));
    }

    /**
     * Told which slot a fresh response went to. The flag is true when the empty current slot was
     * filled, false when the empty next slot was filled, and otherwise equals the current slot's
     * needQuery after the next slot was overwritten.
     */
    public interface CacheUpdateCallback {
        void onCacheUpdated(boolean nextCache);

        CacheUpdateCallback EMPTY = new CacheUpdateCallback() {
            @Override
            public void onCacheUpdated(boolean nextCache) {
            }
        };
    }

    /**
     * onError covers low memory, a bad cache, no network and a failed query flow. onReady follows
     * an image download. onSuccess follows a query flow that finished.
     */
    public interface BannerCallback {
        void onError(final Throwable error);

        void onReady();

        void onSuccess();

        BannerCallback EMPTY = new BannerCallback() {
            @Override
            public void onError(Throwable error) {
            }

            @Override
            public void onReady() {
            }

            @Override
            public void onSuccess() {
            }
        };
    }

    /**
     * Minimal request used only so DownloadFolderHelper can derive stable per-banner paths from
     * the id and category. getUri throws, so only helpers that read the id and category can take
     * it.
     */
    private static BaseNetworkRequest createLauncherBannerRequest(final String url_) {
        return new BaseNetworkRequest() {
            @Override
            public String getId() {
                return url_;
            }

            @Override
            public URI getUri() {
                throw new UnsupportedOperationException();
            }

            @Override
            public long getVersion() {
                return 0;
            }

            @Override
            public String getCategory() {
                return "launcher_banner";
            }
        };
    }

    /**
     * The same aspect-ratio choice as getBannerImageName; WeekStarBanner passes this image's path
     * to its activity.
     */
    static String getTryImageName() {
        return ScreenUtils.isWideScreen() ? "try_16to9.jpg" : "try_4to3.jpg";
    }

    /**
     * Each banner folder may hold both variants; isDownloaded and bindView look only for the one
     * matching the current screen.
     */
    private static String getBannerImageName() {
        return ScreenUtils.isWideScreen() ? "banner_16to9.jpg" : "banner_4to3.jpg";
    }

    /**
     * Called before the pager is built, so a changed banner's temp download replaces its final
     * folder before any page binds the image.
     */
    private static void applyPendingUpdates(final Collection<Banner> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        for (final Banner banner : items) {
            banner.applyPendingUpdate();
        }
    }

    /**
     * Constants are matched with valueOf against the server's type string, so names must match
     * exactly. AD_BANNER and MODEL are used by the built-in banners.
     */
    public enum Type {
        WEEK_STAR_BANNER,
        CONSULTATION_BANNER,
        EVENT_BANNER,
        FEATURE_BANNER,
        LIVE_BANNER,
        AD_BANNER,
        MODEL,
    }

    /**
     * One pager page showing a single banner. Only the banner id is kept in the arguments, and the
     * Banner is looked up in the static list when the view is created, so a list rebuilt in the
     * meantime changes what the page shows.
     */
    public static class BannerFragment extends Fragment {
        private String bannerId;
        private ImageView imageView;

        public static Fragment newInstance(final String bannerId) {
            final BannerFragment f = new BannerFragment();
            final Bundle args = new Bundle();
            args.putString(ARG_BANNER_ID, bannerId);
            f.setArguments(args);
            return f;
        }

        private static final String ARG_BANNER_ID = "BannerFragment_ARG_BANNER_ID";

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The layout carries the image view, the native ad container and the debug board that
            // the branches below use.
            View fragmentLayout = inflater.inflate(R.layout.fragment_launcher_banner, container, false);
            imageView = (ImageView) fragmentLayout.findViewById(R.id.banner_image);

            if (getArguments() != null) {
                bannerId = getArguments().getString(ARG_BANNER_ID);
            }

            // A missing or empty id falls back to the default banner's id.
            if (TextUtils.isEmpty(bannerId)) {
                bannerId = Banner.defaultBanner.getBannerId();
            }

            // Lookup is exact and case-sensitive. The ad banner is never in this list, so it is
            // matched by its literal id below.
            Banner banner = findBanner(banners, bannerId);

            //banner found in the list
            if (banner != null) {
                Log.v("BannerFragment", "[BannerFragment] onCreateView banner:" + banner.getBannerId());
                banner.bindView(getActivity(), imageView, null);
            //ad
            } else if (bannerId.equals("ad")) {
                Banner.adBanner.bindView(getActivity(), imageView, fragmentLayout);
                Banner.showAdBackground(imageView);
            //default image
            } else {
                Banner.showDefaultImage(imageView);
            }

            //debug info
            if (DebugSettings.isDebug() && banner != null) {
                // The debug board appears only for banners found in the list; any failure filling
                // it is ignored so the page still renders.
                ViewGroup infoBoard = (ViewGroup) fragmentLayout.findViewById(R.id.launcher_banner_debug_area);
                infoBoard.setVisibility(View.VISIBLE);
                try {
                    TextView text = (TextView) infoBoard.findViewById(R.id.launcher_banner_debug_id);
                    text.setText("id: " + bannerId);

                    text = (TextView) infoBoard.findViewById(R.id.launcher_banner_debug_enddate);
                    text.setText("endDate: " + dateFormat.format(new Date(banner.getEndDate())));
                } catch (Throwable ignore) {
                    //ignored
                }
            }

            return fragmentLayout;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Drops the bitmap reference so the destroyed view no longer holds a bitmap owned by
            // the shared cache.
            imageView.setImageDrawable(null);
            Log.v("BannerFragment", "[BannerFragment] onDestroyView banner:" + bannerId);
        }
    }

    /**
     * One banner, built from a server item or one of the built-ins. It owns a download folder
     * derived from its id and a single in-flight download. Subclasses change the click action, the
     * fragment and readiness.
     */
    public static class Banner {

        /**
         * Live banner whose media fragment is held in a field so the pager can keep reusing one
         * instance.
         */
        private static class LiveBanner extends Banner {
            Fragment fragment;

            LiveBanner(final BannerConfig.BannerItem input) {
                super(input);
            }

            /**
             * The click opens the live post when the held fragment reports a post id above 0 and
             * video content; otherwise it opens the live list. Each click is logged first through
             * super.onClick.
             */
            @Override
            View.OnClickListener createClickListener(final Activity activity_) {
                return new BannerClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        final Long feedId = BeautyCircleMediaHelper.getPostId(fragment);
                        if ((feedId > 0) && BeautyCircleMediaHelper.isVideo(fragment)) {
                            BeautyCircleAdEvents.send("YMK_Launcher_Banner");
                            BeautyCircleNavigator.liveBuilder(activity_).setAutoPlay(false).setPostId(feedId.longValue()).start();
                        } else {
                            BeautyCircleEvents.send("YMK_Launcher_Banner");
                            BeautyCircleNavigator.openLiveList(activity_);
                        }
                    }
                };
            }

            @Override
            YMKLauncherBannerEvent.BannerStatus getStatus() {
                if (null == fragment) {
                    return YMKLauncherBannerEvent.BannerStatus.IMAGE;
                }
                return BeautyCircleMediaHelper.isVideo(fragment) ? YMKLauncherBannerEvent.BannerStatus.VIDEO :
                        YMKLauncherBannerEvent.BannerStatus.IMAGE;
            }

            @Override
            Fragment createFragment() {
                Fragment fragment = BeautyCircleMediaHelper.createFragment(Uri.fromFile(new File(getFolderPath(), getBannerImageName())), getActionUrl(), true);
                return (null == fragment) ? super.createFragment() : fragment;
            }

            /**
             * Creates the media fragment from the action URL only, without the local image, and
             * keeps it until releaseFragment. A null result falls back to a plain BannerFragment,
             * which is not kept.
             */
            Fragment getFragment() {
                fragment = (null != fragment) ? fragment : BeautyCircleMediaHelper.createFragment(null, getActionUrl(), false);
                return (null == fragment) ? super.createFragment() : fragment;
            }

            /**
             * Called from clearBanners, so the next getFragment builds a new media fragment.
             */
            void releaseFragment() {
                fragment = null;
            }
        }

        /**
         * Week-star banner: the start page data is read from the item once, at construction.
         */
        private static class WeekStarBanner extends Banner {
            final BannerConfig.BannerItem.StartPage startPage;

            WeekStarBanner(final BannerConfig.BannerItem input) {
                super(input);
                startPage = input.getWeekStartPage();
            }

            /**
             * The click opens the week-star screen with the look ids, the button text and the path
             * of the try image in this banner's folder, then finishes the current activity.
             */
            @Override
            View.OnClickListener createClickListener(final Activity activity_) {
                return new BannerClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);

                        /**
                         * go to week star page
                         */
                        final Intent i = new Intent(activity_.getApplicationContext(), WeekStarActivity.class);
                        i.putExtra("guid", getBannerId());
                        i.putStringArrayListExtra("Guid", startPage.getLookGUIDs());
                        i.putExtra("Button", startPage.getButtonText());
                        i.putExtra("ImageURI", new File(folderPath, getTryImageName()).toString());
                        activity_.startActivity(i);
                        activity_.finish();
                    }
                };
            }
        }

        final String bannerId;

        /**
         * Sibling folder with "_temp" appended, for example ".../abc" becomes ".../abc_temp".
         * Changed banners download there while the final folder keeps serving the old image.
         */
        final File getTempFile() {
            return new File(this.folderPath + "_temp");
        }

        final File getFinalFile() {
            return new File(this.folderPath);
        }

        /**
         * Moves a finished temp download over the final folder: delete final, copy temp, delete
         * temp. It is skipped while a download runs or when the final image is absent.
         */
        void applyPendingUpdate() {
            if (downloading || !isDownloaded())
                return;

            final File from = getTempFile();
            final File to = getFinalFile();

            // Without a temp folder nothing changes, so calling this on an unchanged banner is
            // harmless.
            if (from.exists() && from.isDirectory()) {
                try {
                    Log.v("LauncherBannerRequest", "[Banner] doPendingUpdate:" + getBannerId());

                    // An IOException at any of the three steps is only logged; the later steps are
                    // not attempted.
                    FileHelper.delete(to);
                    FileHelper.copy(from, to);
                    FileHelper.delete(from);
                } catch (IOException e) {
                    Log.d("LauncherBannerRequest", "" + e);
                }
            }
        }

        /**
         * Three outcomes. An existing image that has not changed completes at once with the image
         * file. A running download gives a cancelled future. Otherwise a download starts into the
         * temp folder if changed, or the final folder if not, and that future yields the target
         * folder.
         */
        ListenableFuture<File> fetchImage(final FutureCallbackAdapter<File> callback, final BannerCallback callback_, boolean isModified) {
            // The file returned here is the image itself, while a finished download yields its
            // folder; buildDownloadFlow only checks existence, so both pass.
            if (isDownloaded() && !isModified) {
                if (callback != null) {
                    callback.onSuccess(new File(getFolderPath(), getBannerImageName()));
                }
                Log.v("LauncherBannerRequest", "[Banner] " + getBannerId() + " exist, return");
                return Futures.immediateFuture(new File(getFolderPath(), getBannerImageName()));
            }

            // Only one download per banner: a second request gets a cancelled future and an
            // onFailure instead of a duplicate task.
            if (downloading) {
                if (callback != null) {
                    callback.onFailure(new Throwable("this banner is downloading"));
                }
                Log.v("LauncherBannerRequest", "[Banner]" + getBannerId() + " is download, return");
                return Futures.immediateCancelledFuture();
            }

            if (isModified) {
                return startDownload(callback, callback_, getTempFile());
            } else {
                return startDownload(callback, callback_, getFinalFile());
            }
        }

        /**
         * Download path used by the test shortcut. It ignores change detection, writes straight
         * into the final folder and returns no future. onReady is called when the download ends,
         * whether it succeeded or failed.
         */
        void downloadImage(final FutureCallbackAdapter<File> callback, final BannerCallback callback_) {
            if (isDownloaded()) {
                if (callback != null) {
                    callback.onSuccess(new File(getFolderPath(), getBannerImageName()));
                }
                return;
            }

            if (downloading) {
                if (callback != null) {
                    callback.onFailure(new Throwable("this banner is downloading"));
                }
                return;
            }

            // Unlike startDownload, the temporary download file here is derived from the image
            // URL, not from the banner id.
            final File tempDownloadFile = DownloadFolderHelper.createTempDownloadFileOrNull(URI.create(imageUrl));
            if (null == tempDownloadFile) {
                if (callback != null) {
                    callback.onFailure(new Throwable("create download file failed"));
                }
                return;
            }

            final File finalFile = getFinalFile();
            // The flag and future are set before the task subscribes, so a second call during
            // setup already sees the download as running.
            downloading = true;
            downloadFuture = SettableFuture.create();
            downloadTask = new DownloadTaskBuilder()
                    .setUri(URI.create(imageUrl)).setDownloadFile(tempDownloadFile).setTargetFolder(getFinalFile())
                    .setConnectionLimit(ConnectionLimit.getMaxConnections()).build(NetworkSchedulers.get());

            downloadTask.toSingle()
                    .map(result ->
                    {
                        Log.d("LauncherBannerRequest", "[Banner] finish download image: " + imageUrl);
                        return finalFile;
                    })
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() ->
                    {
                        // callback_ is called without a null check, so callers must pass a
                        // non-null BannerCallback; queryBanners passes one that has already
                        // replaced null with EMPTY.
                        callback_.onReady();
                        if (callback != null) {
                            callback.onFinished();
                        }
                        downloading = false;
                        downloadFuture = null;
                        downloadTask = null;
                    })
                    .subscribe((io.reactivex.functions.Consumer<File>) file ->
                    {
                        downloadFuture.set(file);
                        if (callback != null) {
                            callback.onSuccess(file);
                        }

                    }, (io.reactivex.functions.Consumer<Throwable>) error ->
                    {
                        downloadFuture.setException(error);
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    });
        }

        /**
         * No-op in the base class.
         */
        void resetAd() {
        }

        private final String imageUrl;
        private final String actionUrl;
        final String folderPath;
        private final Type type;
        private final long lastModified;
        private final boolean isLocal;
        private final long rotationMs;
        private final long endDate;
        private int position;
        private int total;

        /**
         * Chooses the subclass from the item's type string. A string naming no Type makes valueOf
         * throw IllegalArgumentException, which buildDownloadFlow catches to skip the item.
         */
        public static Banner create(final BannerConfig.BannerItem item) {
            switch (Type.valueOf(item.getType())) {
                case WEEK_STAR_BANNER:
                    return new WeekStarBanner(item);
                case LIVE_BANNER:
                    return new LiveBanner(item);
                default:
                    return new Banner(item);
            }
        }

        public long getEndDate() {
            return endDate;
        }

        String getFolderPath() {
            return folderPath;
        }

        public Type getType() {
            return type;
        }

        public String getBannerId() {
            return bannerId;
        }

        public long getLastModified() {
            return lastModified;
        }

        boolean isLocal() {
            return isLocal;
        }

        /**
         * A banner is ready once its screen-shaped image is on disk; defaultBanner and adBanner
         * override this to always be ready.
         */
        boolean isReady() {
            return isDownloaded();
        }

        public long getRotationMs() {
            return rotationMs;
        }

        /**
         * Filled by BannerListBuilder.build with a 1-based position, so three banners get 1/3, 2/3
         * and 3/3.
         */
        void setPosition(int position, int total) {
            this.position = position;
            this.total = total;
        }

        void setAdCallback(AdCallback callback) {

        }

        /**
         * The base status NOT_LIVE makes logShow and logClick leave the status field unset; only
         * LiveBanner reports IMAGE or VIDEO.
         */
        YMKLauncherBannerEvent.BannerStatus getStatus() {
            return YMKLauncherBannerEvent.BannerStatus.NOT_LIVE;
        }

        /**
         * Logs a SHOW event for this banner; adBanner overrides it to report the ad source instead
         * of a status.
         */
        void logShow() {
            YMKLauncherBannerEvent.BannerEventBuilder builder = new YMKLauncherBannerEvent.BannerEventBuilder(YMKLauncherBannerEvent.Operation.SHOW).setBannerId(bannerId);
            YMKLauncherBannerEvent.BannerStatus status = getStatus();
            if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                builder.setStatus(status);
            }
            builder.setBanner(this).send();
        }

        void logClick() {
            YMKLauncherBannerEvent.BannerEventBuilder builder = new YMKLauncherBannerEvent.BannerEventBuilder(YMKLauncherBannerEvent.Operation.CLICK).setBannerId(bannerId);
            YMKLauncherBannerEvent.BannerStatus status = getStatus();
            if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                builder.setStatus(status);
            }
            builder.setBanner(this).send();
        }

        public int getPosition() {
            return this.position;
        }

        public int getTotal() {
            return this.total;
        }

        final String getActionUrl() {
            return actionUrl;
        }

        /**
         * Server banner: all fields come from the item, and isLocal is false so findChangedBanners
         * compares its timestamp.
         */
        private Banner(final BannerConfig.BannerItem input) {
            this.bannerId = input.getAdUnitItemID();
            this.imageUrl = input.getAdImageURL();
            this.actionUrl = input.getActionURL();
            // The folder is derived only from the banner id through a fixed request category, so
            // the same id maps to the same folder across runs and isDownloaded finds images from
            // earlier sessions.
            this.folderPath = DownloadFolderHelper.getCachedThumbnailPath(LauncherBannerRequest.createLauncherBannerRequest(this.bannerId));
            this.type = Type.valueOf(input.getType());
            this.lastModified = input.getLastModified();
            this.isLocal = false;
            this.rotationMs = input.getRotationMS();
            this.endDate = input.getEndDate();
        }

        /**
         * Built-in banner with isLocal true: no timestamp, no rotation and an end date of 0, and
         * it is excluded from change detection.
         */
        private Banner(final String imageUrl, final String actionUrl, final Type type, final String bannerId) {
            this.bannerId = bannerId;
            this.imageUrl = imageUrl;
            this.actionUrl = actionUrl;
            this.folderPath = DownloadFolderHelper.getCachedThumbnailPath(LauncherBannerRequest.createLauncherBannerRequest(this.bannerId));
            this.type = type;
            this.lastModified = 0;
            this.isLocal = true;
            this.rotationMs = 0;
            this.endDate = 0;
        }

        /**
         * Built-in banner with empty URLs and isLocal false; used for adBanner.
         */
        private Banner(Type type, String bannerId) {
            this.bannerId = bannerId;
            this.imageUrl = "";
            this.actionUrl = "";
            this.folderPath = DownloadFolderHelper.getCachedThumbnailPath(LauncherBannerRequest.createLauncherBannerRequest(this.bannerId));
            this.type = type;
            this.lastModified = 0;
            this.isLocal = false;
            this.rotationMs = 0;
            this.endDate = 0;
        }

        /**
         * Fallback when no downloaded banner is ready. It always shows the bundled image, never
         * downloads or cancels, and has rotation 0, so scheduleNext never posts a step while it is
         * current.
         */
        static final Banner defaultBanner = new Banner("", "", Type.MODEL, "feature_model_1") {
            @Override
            boolean bindView(Activity activity, ImageView imageView, View fragment) {
                showDefaultImage(imageView);
                return true;
            }

            @Override
            void downloadImage(final FutureCallbackAdapter<File> callback, final BannerCallback callback_) {
            }

            @Override
            boolean isReady() {
                return true;
            }

            @Override
            void cancelDownload() {
            }

            @Override
            public long getRotationMs() {
                return 0L;
            }
        };

        /**
         * Native ad page with id "ad", which BannerFragment matches to reach it. It is always
         * ready, and its view state is rebound each time a page for it is created.
         */
        public static final Banner adBanner = new Banner(Type.AD_BANNER, "ad") {

            @Override
            boolean bindView(Activity activity, ImageView imageView, View fragment) {
                // The fragment argument must be the page layout because the native ad container is
                // looked up in it; BannerFragment passes its layout.
                this.activity = activity;
                this.imageView = imageView;
                this.container = (ViewGroup) fragment.findViewById(R.id.background_native_ad_container);

                bindNativeAd(this.container);

                return true;
            }

            @Override
            void setAdCallback(AdCallback adCallback) {
                this.adCallback = adCallback;
            }

            private Activity activity;
            private ImageView imageView;
            private ViewGroup container;
            private AdCallback adCallback;
            private boolean listenerAdded = false;

            private boolean adBound = false;

            // If no controller can be made or its ad is not ready, the bundled default image is
            // shown and nothing is attached.
            private void bindNativeAd(final ViewGroup bannerLayout) {

                adBound = true;

                AdController ad = AdController.createController(activity);
                if (ad == null || ad.getAdInfo() == null || !ad.getAdInfo().isReady()) {
                    Banner.showDefaultImage(imageView);
                    return;
                }

                // The ad is attached to the container and given the current callback before the
                // one-time setup below.
                ad.attachContainer(bannerLayout, R.id.native_ad_image);
                ad.addCallback(adCallback);

                // Setup runs at most once per adBanner instance, however many pages bind it;
                // attachContainer and addCallback still run on each bind.
                if (!listenerAdded) {
                    listenerAdded = true;
                    ad.setup(new AdParams.AdInitListener() {

                        }, AdParams.getSplashParams(), activity);
                }

            }

            @Override
            boolean isReady() {
                return true;
            }

            @Override
            void logShow() {
                final AdParams.AdConfig adConfig = AdController.getAdConfig("ymk_android_launcher_banner_ad2");
                // ad type 26 reports the unit id, other types the fallback id
                String adSource = adConfig.type == 26 ? adConfig.unitId : adConfig.fallbackUnitId;
                new YMKLauncherBannerEvent.BannerEventBuilder(YMKLauncherBannerEvent.Operation.SHOW).setAdSource(adSource)
                        .setBannerId(bannerId)
                        .setBanner(this)
                        .send();
            }
        };

        /**
         * downloading
         */
        private boolean downloading;
        /**
         * Future handed out by startDownload and set by the task subscriber; set back to null when
         * the task ends.
         */
        private SettableFuture<File> downloadFuture;
        /**
         * Running task, kept so cancelDownload can stop it; set back to null when the task ends.
         */
        private NetworkTask downloadTask;

        /**
         * Stops any running download and deletes both folders. Cancelling the future without
         * interrupting makes the subscriber's later set or setException a no-op on the cancelled
         * SettableFuture.
         */
        void cancelDownload() {
            if (downloadFuture != null) {
                downloadFuture.cancel(false);
            }

            if (downloadTask != null) {
                downloadTask.cancel();
            }

            // Runs even when nothing was downloading, so the banner's files are always removed.
            deleteFiles();
        }

        /**
         * A failure on the final folder skips deleting the temp folder; the error is only logged.
         */
        final void deleteFiles() {
            try {
                FileUtils.deleteDirectory(getFinalFile());
                FileUtils.deleteDirectory(getTempFile());
            } catch (final IOException e) {
                Log.e("LauncherBannerRequest", "deleteDirectory", e);
            }
        }

        /**
         * Checks only the image for the current screen shape, so a folder holding only the other
         * variant counts as not downloaded.
         */
        private boolean isDownloaded() {
            return new File(getFolderPath(), getBannerImageName()).exists();
        }

        /**
         * Downloads the banner image into destFile, which is the final or the temp folder, and
         * returns a future that yields destFile. onReady fires only on success here.
         */
        private ListenableFuture<File> startDownload(final FutureCallbackAdapter<File> callback, final BannerCallback callback_, final File destFile) {
            downloadFuture = SettableFuture.create();

            // The temporary download file is derived from the banner id, so each banner gets its
            // own file. If it cannot be created, a failed future is returned and the downloading
            // flag is left unchanged.
            final File tempDownloadFile = DownloadFolderHelper.createDownloadFileOrNull(DownloadFolderHelper.getTempDownloadFilePath(LauncherBannerRequest.createLauncherBannerRequest(bannerId)), URI.create(imageUrl));
            if (tempDownloadFile == null) {
                return Futures.immediateFailedFuture(new IOException("Create download file failed"));
            }

            Log.d("LauncherBannerRequest", "[Banner] [DownloadTask] start download image: " + imageUrl);

            // setTargetFolder receives destFile, so the finished download lands in that folder.
            downloadTask = new DownloadTaskBuilder()
                    .setUri(URI.create(imageUrl)).setDownloadFile(tempDownloadFile).setConnectionLimit(ConnectionLimit.getMaxConnections()).setTargetFolder(destFile)
                    .build(NetworkSchedulers.get());

            downloadTask.toSingle()
                    .map(value ->
                    {
                        Log.d("LauncherBannerRequest", "[Banner] finish download image: " + imageUrl);
                        return destFile;
                    })
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() ->
                    {
                        if (callback != null) {
                            callback.onFinished();
                        }
                        downloading = false;
                        downloadFuture = null;
                        downloadTask = null;
                    })
                    .subscribe((io.reactivex.functions.Consumer<File>) file ->
                    {
                        downloadFuture.set(file);
                        // Called before the progress callback's onSuccess, and only on success,
                        // unlike in downloadImage.
                        callback_.onReady();
                        if (callback != null) {
                            callback.onSuccess(file);
                        }

                    }, (io.reactivex.functions.Consumer<Throwable>) error ->
                    {
                        downloadFuture.setException(error);
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    });

            // The flag is set after subscription; doFinally clears it again on the main thread.
            downloading = true;

            return downloadFuture;
        }

        /**
         * Returns false and shows the default image without a click action when the image is not
         * on disk. Otherwise it sets the click listener and the cached bitmap and returns true,
         * even if loading the bitmap failed and the default image was shown.
         */
        boolean bindView(final Activity activity_, final ImageView imageView, final View fragment) {

            // Built before the readiness check; it may be null when there is no action URL, which
            // leaves the image unclickable.
            final View.OnClickListener clickListener = createClickListener(activity_);

            if (!isDownloaded()) {
                showDefaultImage(imageView);
                return false;
            }

            //setup click listener.
            imageView.setOnClickListener(clickListener);

            try {
                // The cache key combines folder and image name, so switching screen shape loads a
                // different entry.
                Bitmap bit = (Bitmap) bitmapCache.get(CacheKeyUtils.create(getFolderPath(), getBannerImageName()));
                if (bit.isRecycled()) {
                    Log.d("FABRIC_94547_TAG", "setupImage - bitmap isRecycled");
                }
                imageView.setImageBitmap(bit);
            } catch (Throwable e) {
                showDefaultImage(imageView);
            }

            return true;
        }
        /**
         * Clears any click action so the placeholder is inert. If even the bundled image fails to
         * load, the view is left empty.
         */
        static void showDefaultImage(ImageView imageView) {
            imageView.setOnClickListener(null);
            try {
                Bitmap bit = (Bitmap) bitmapCache.get(Constants.KEY_DEFAULT_IMAGE);
                if (bit.isRecycled()) {
                    Log.d("FABRIC_94547_TAG", "setDefaultImage - bitmap isRecycled");
                }
                imageView.setImageBitmap(bit);
            } catch (Throwable tr) {
                imageView.setImageDrawable(null);
            }
        }
        /**
         * Same pattern as showDefaultImage, using the bundled ad background drawable.
         */
        static void showAdBackground(ImageView imageView) {
            imageView.setOnClickListener(null);
            try {
                Bitmap bit = (Bitmap) bitmapCache.get(Constants.KEY_BANNER_BACKGROUD);
                if (bit.isRecycled()) {
                    Log.d("FABRIC_94547_TAG", "setTopBannerAdBackgroundImage - bitmap isRecycled");
                }
                imageView.setImageBitmap(bit);
            } catch (Throwable tr) {
                imageView.setImageDrawable(null);
            }
        }
        /**
         * Plain page that looks this banner up by id when its view is created.
         */
        Fragment createFragment() {
            return LauncherBannerRequest.BannerFragment.newInstance(getBannerId());
        }

        /**
         * setup click binding
         */

        View.OnClickListener createClickListener(final Activity activity_) {
            // No action URL means no listener, so clicks are neither handled nor logged.
            if (TextUtils.isEmpty(actionUrl)) {
                return null;
            }

            return new BannerClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);

                    Intents.handleActionUrl(activity_, Uri.parse(actionUrl), "ymk", "launcher_banner");
                }
            };
        }

        /**
         * Base click handling only logs the click; subclasses call super.onClick first, so each
         * click is logged before navigation.
         */
        private class BannerClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                logClick();
            }
        }
    }

    /**
     * Builds the displayed list (optional ad banner first, then ready banners, else the default),
     * applies pending temp updates, then wires the two pagers. Each call creates a new controller.
     */
    public static BannerPagerController setupBanners(final FragmentActivity activity_,
                                                     final Fragment fragment,
                                                     final ViewPager pager, final ViewPager pager1,
                                                     final IndicatorView indicator,
                                                     final AdCallback callback, boolean enableAd, boolean resetAd) {
        final List<Banner> allBanners = new BannerListBuilder(banners, callback, enableAd, resetAd).build();
        // Readiness is checked in build before the updates are applied; a pending update only
        // applies to banners whose final image already exists, so both orders give the same list.
        applyPendingUpdates(allBanners);
        return setupPager(activity_, fragment, allBanners, pager, pager1, indicator);
    }

    /**
     * Builds the list shown in the pager from the static banners, the ad setting and the default
     * fallback.
     */
    private static class BannerListBuilder {
        final List<Banner> banners;

        BannerListBuilder(final List<Banner> source, AdCallback callback, boolean enableAd, boolean resetAd) {
            this.banners = buildList(source, callback, enableAd, resetAd);
        }

        /**
         * Numbers the banners 1..n with the total n, in list order, so an ad banner placed first
         * is position 1.
         */
        public List<Banner> build() {
            int i = 0;
            while (i < banners.size()) {
                final Banner banner = banners.get(i);
                ++i;
                banner.setPosition(i, banners.size());
            }
            return banners;
        }

        /**
         * Returns a new list: adBanner first when ads are on, then every ready banner from source
         * in order, or defaultBanner alone if nothing qualified. It also records the ad setting in
         * adBannerEnabled.
         */
        private static List<Banner> buildList(
                final Iterable<Banner> source, AdCallback callback, boolean enableAd, boolean resetAd) {
            List<Banner> res = new LinkedList<>();

            // resetAd also resets the stored ad-unit state, and the callback is always replaced,
            // even when it is null.
            if (enableAd) {
                if (resetAd) {
                    Banner.adBanner.resetAd();
                    PreferenceHelper.resetAdUnit("ymk_android_launcher_banner_ad2");
                }
                Banner.adBanner.setAdCallback(callback);

                res.add(Banner.adBanner);
                adBannerEnabled = true;
            } else {
                adBannerEnabled = false;
            }

            for (final Banner banner : source) {
                if (!banner.isReady()) {
                    continue;
                }

                res.add(banner);
            }

            // Guarantees a non-empty list, which the pager code relies on for its modulo
            // arithmetic.
            if (res.isEmpty()) {
                Log.d("LauncherBannerRequest", "available banner is empty, use default banner");
                res.add(Banner.defaultBanner);
            }

            return res;
        }
    }

    /**
     * Maps the pager's repeated page range onto the banners by modulo. With liveEnabled, a live
     * banner's fragment is cached in fragments and bypasses FragmentStatePagerAdapter's create and
     * destroy, so one media fragment persists across pages.
     */
    private static class BannerPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Live fragments keyed by real banner index; filled in getItem and emptied by
         * clearInstances.
         */
        private final Map<Integer, Fragment> fragments = new ConcurrentHashMap<>();
        private final List<Banner> banners;
        private final FragmentManager fragmentManager;
        private final boolean liveEnabled;

        BannerPagerAdapter(Fragment parentFragment, Collection<Banner> items, boolean liveEnabled) {
            super(parentFragment.getChildFragmentManager());
            // Immutable copy, so later changes to the static banners list do not shift the
            // adapter's pages.
            this.banners = ImmutableList.copyOf(items);
            this.fragmentManager = parentFragment.getChildFragmentManager();
            this.liveEnabled = liveEnabled;
        }

        /**
         * Turns a virtual page into a banner index; with 3 banners, page 31 maps to banner 1. The
         * list is never empty, so the modulo is safe.
         */
        private int toRealPosition(final int position) {
            return position % banners.size();
        }

        private boolean isLiveAt(final int position) {
            return liveEnabled && (banners.get(toRealPosition(position)).getType() == Type.LIVE_BANNER);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;

            position = toRealPosition(position);

            // position is already real here; applying the modulo again in isLiveAt gives the same
            // index.
            if (isLiveAt(position)) {
                if (fragments.containsKey(position)) {
                    f = fragments.get(position);
                } else {
                    // Live entries come from Banner.create, which builds LiveBanner for
                    // LIVE_BANNER, so the cast holds.
                    f = ((Banner.LiveBanner) banners.get(position)).getFragment();
                    fragments.put(position, f);
                }
            } else {
                f = banners.get(position).createFragment();
            }

            return f;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page when the data set changes.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Repeats the list 20 times so the pager can be swiped in either direction; 3 banners
            // give 60 pages. A single banner gets one page and cannot be swiped.
            return banners.size() != 1 ? banners.size() * 20 : 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A cached live fragment is handed back as is, so the state adapter never re-adds it.
            if (isLiveAt(position) && fragments.containsKey(toRealPosition(position))) {
                return Objects.requireNonNull(fragments.get(toRealPosition(position)));
            } else {
                return super.instantiateItem(container, position);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Live pages are never destroyed by the pager; only clearInstances removes them.
            if (!isLiveAt(position)) {
                super.destroyItem(container, position, object);
            }
        }

        /**
         * Removes each cached live fragment at once, even after state saving, then forgets them so
         * the next getItem creates new ones.
         */
        void clearInstances() {
            for (Fragment f : fragments.values()) {
                fragmentManager.beginTransaction().remove(f).commitNowAllowingStateLoss();
            }
            fragments.clear();
        }

        /**
         * Rotation delay of the banner at a virtual page; 0 means it does not rotate.
         */
        long getRotationPeriod(int position) {
            return banners.get(toRealPosition(position)).getRotationMs();
        }

        /**
         * Case-insensitive match that returns the real index 0..n-1, or -1 when the id is not in
         * this adapter's list.
         */
        int indexOfBannerId(String bannerId) {
            for (Banner banner : banners) {
                if (banner.bannerId.equalsIgnoreCase(bannerId)) {
                    return banners.indexOf(banner);
                }
            }
            return -1;

        }

        void logShowAt(int index) {
            // Negative pages are ignored; the modulo keeps any other page in range.
            if (index < 0 || toRealPosition(index) >= banners.size()) {
                return;
            }
            Banner banner = banners.get(toRealPosition(index));
            YMKLauncherBannerEvent.BannerEventBuilder builder = new YMKLauncherBannerEvent.BannerEventBuilder(YMKLauncherBannerEvent.Operation.SHOW).setBannerId(banner.getBannerId());
            YMKLauncherBannerEvent.BannerStatus status = banner.getStatus();
            if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                builder.setStatus(status);
            }
            builder.setBanner(banner).send();
        }
    }

    /**
     * Keeps two pagers in step: pager (live disabled) drives selection and rotation, and pager1
     * (live enabled) is moved to the same page. Rotation is a delayed runnable posted through
     * Globals.
     */
    public static class BannerPagerController {
        private final Activity activity;
        private final ViewPager pager;
        private final ViewPager pager1;
        private final BannerPagerAdapter adapter;
        private final BannerPagerAdapter adapter1;

        private BannerPagerController(final Activity activity_,
                                      final ViewPager pager,
                                      final ViewPager pager1, final BannerPagerAdapter adapter,
                                      final BannerPagerAdapter adapter1) {
            activity = activity_;
            this.pager = pager;
            this.pager1 = pager1;
            this.adapter = adapter;
            this.adapter1 = adapter1;
        }

        /**
         * With an ad banner present, rotation stays off. Otherwise the delay of the current page's
         * banner is used, and only a positive delay cancels and re-posts the step.
         */
        void scheduleNext() {
            if (adBannerEnabled) {
                stopRotation();
            } else {
                final long rotatePeriod = adapter.getRotationPeriod(pager.getCurrentItem());
                // Banners with 0 rotation, such as defaultBanner, never post a step.
                if (rotatePeriod > 0) {
                    stopRotation();
                    Globals.postDelayed(showNextRunnable, rotatePeriod);
                    Log.v("LauncherBannerRequest", "Show next banner. RotatePeriod: " + rotatePeriod + ". Pager index: " + pager.getCurrentItem());
                }
            }
        }

        /**
         * Advances both pagers by one page, or jumps back to the middle of the range at the last
         * page, then reschedules itself. Nothing happens without the checked permissions or with a
         * single page.
         */
        private final Runnable showNextRunnable = new Runnable() {

            @Override
            public void run() {
                if (PermissionChecker.check(activity).pass())
                    if (pager.getAdapter() != null && pager.getAdapter().getCount() > 1) {
                        // At the last page the pager jumps back without animation. With 3 banners
                        // and 60 pages, page 59 jumps to 30, which shows banner 0, the banner
                        // after banner 2.
                        if (adapter.getCount() - 1 <= pager.getCurrentItem()) {
                            final int RESET_PAGER_INDEX = adapter.banners.size() * 10;
                            pager.setCurrentItem(RESET_PAGER_INDEX, false);
                            pager1.setCurrentItem(RESET_PAGER_INDEX, false);
                        } else {
                            // A hidden pager does not advance, but the step is still rescheduled
                            // below.
                            if (pager.isShown()) {
                                pager.setCurrentItem(pager.getCurrentItem() + 1, false);
                                pager1.setCurrentItem(pager.getCurrentItem(), false);
                            }
                        }
                        // Rescheduling uses the delay of the banner now shown, so each banner can
                        // stay for its own time.
                        scheduleNext();
                        Log.d("LauncherBannerRequest", "show next banner called from ViewPagerCtrl.showNextPageRunnable");
                    }
            }
        };

        /**
         * Removes any posted step; safe to call when nothing is posted.
         */
        public void stopRotation() {
            Globals.removeCallbacks(showNextRunnable);
        }

        /**
         * Call when the host goes away: stops rotation, removes cached live fragments and detaches
         * page listeners from both pagers.
         */
        public void release() {
            stopRotation();
            adapter.clearInstances();
            adapter1.clearInstances();

            pager.clearOnPageChangeListeners();
            pager1.clearOnPageChangeListeners();
        }

        /**
         * Logs only with the checked permissions granted, using the pager's current page.
         */
        public void logCurrentBanner() {
            if (!PermissionChecker.check(activity).pass()) {
                return;
            }

            if (adapter != null && pager != null) {
                adapter.logShowAt(pager.getCurrentItem());
            }
        }
    }

    /**
     * Hides the launcher logo over live and ad banners; INVISIBLE keeps its layout space so the
     * layout does not shift.
     */
    private static void updateLogoVisibility(Banner banner, View logo) {
        final boolean isLiveBanner = (banner.getType() == Type.LIVE_BANNER);
        final boolean isAdBanner = (banner.getType() == Type.AD_BANNER);
        if (logo != null) {
            logo.setVisibility(isLiveBanner || isAdBanner ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Wires two adapters over the same list to the two pagers and attaches a listener to pager
     * only. It then either picks a start page after layout (several banners) or logs the single
     * banner at once.
     */
    private static BannerPagerController setupPager(final FragmentActivity activity_,
                                                    final Fragment fragment,
                                                    final List<Banner> allBanners,
                                                    final ViewPager pager, final ViewPager pager1, final IndicatorView indicator) {

        // Both adapters are notified immediately after being set so each pager builds pages from
        // the new list.
        final LauncherBannerRequest.BannerPagerAdapter adapter = new LauncherBannerRequest.BannerPagerAdapter(fragment, allBanners, false);
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        final LauncherBannerRequest.BannerPagerAdapter adapter1 = new LauncherBannerRequest.BannerPagerAdapter(fragment, allBanners, true);
        pager1.setAdapter(adapter1);
        adapter1.notifyDataSetChanged();

        final LauncherBannerRequest.BannerPagerController controller = new LauncherBannerRequest.BannerPagerController(activity_, pager, pager1, adapter, adapter1);
        // Clearing first keeps listeners from an earlier setup on the same pagers from running
        // alongside the new one.
        pager.clearOnPageChangeListeners();
        pager1.clearOnPageChangeListeners();

        // At most one page on each side of the current one is kept alive.
        pager.setOffscreenPageLimit(1);
        pager1.setOffscreenPageLimit(1);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // Each selection updates the indicator, logs a show and records the id in the
                // shown history that the next start page and isAllShown read.
                final int index = position % allBanners.size();

                indicator.setIndex(index);

                allBanners.get(index).logShow();
                PreferenceHelper.addShownLauncherBannerIds(new String[]{allBanners.get(index).bannerId});

                // The live click hookup and the logo update run only with the checked permissions
                // granted.
                if (PermissionChecker.check(activity_).pass()) {
                    final boolean isLiveBanner = (allBanners.get(index).getType() == Type.LIVE_BANNER);
                    if (isLiveBanner) {
                        // For a live banner, getItem returns the cached media fragment, so the
                        // click listener is attached to the view that pager1 actually shows.
                        final Fragment liveBannerFragment = adapter1.getItem(index);
                        final View fragmentLayout = liveBannerFragment.getView();
                        if (fragmentLayout != null) {
                            fragmentLayout.setOnClickListener(allBanners.get(index).createClickListener(activity_));
                        }
                    }

                    updateLogoVisibility((Banner) allBanners.get(index), activity_.findViewById(R.id.launcherLogo));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Idle restarts rotation from the current page; any other state stops it.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        controller.scheduleNext();
                        Log.d("LauncherBannerRequest", "show next banner called from viewPager's @onPageScrollStateChanged, case: state idle");
                        break;

                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // A drag is logged as SLIP only when there is more than one banner, then
                        // falls through to default so rotation stops while dragging or settling.
                        if (allBanners.size() > 1) {
                            final Banner banner = (Banner) allBanners.get(pager.getCurrentItem() % allBanners.size());
                            YMKLauncherBannerEvent.BannerEventBuilder builder = new YMKLauncherBannerEvent.BannerEventBuilder(YMKLauncherBannerEvent.Operation.SLIP);
                            if (banner.getStatus() != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                                builder.setStatus(banner.getStatus());
                            }
                            builder.setBanner(banner).send();
                        }
                    default:
                        controller.stopRotation();
                        break;
                }
            }
        });

        // With several banners, the indicator gets one dot per banner and the start page is chosen
        // once the pager is laid out.
        if (allBanners.size() > 1) {
            IndicatorView.setup(indicator, allBanners.size(), R.drawable.shape_indicator_dot_launcher_banner, R.drawable.shape_indicator_dot_launcher_banner_focus, 7.0F);
            indicator.setVisibility(View.VISIBLE);

            // Middle of the range of size*20 pages, so for 3 banners the start page is 30 and both
            // directions have room.
            final int offset = allBanners.size() * 10;

            final ViewTreeObserver viewTreeObserver = pager.getViewTreeObserver();
            //set the current item once the pager is laid out
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Resumes after the last shown banner unless racing mode or ads are on. With
                    // [A,B,C] and last shown B at index 1, the page is 30+1+1 = 32, which shows C.
                    // An unknown id starts at 30, which shows A.
                    final List<String> shownBanners = PreferenceHelper.getShownLauncherBannerIds();
                    int shownPosition = offset;
                    if (!CollectionUtils.isEmpty((Collection<?>) shownBanners) &&
                            !racingMode && !adBannerEnabled) {

                        shownPosition = adapter.indexOfBannerId(shownBanners.get(shownBanners.size() - 1));
                        if (shownPosition >= 0) {
                            shownPosition = offset + shownPosition + 1;
                        } else {
                            shownPosition = offset;
                        }
                    }

                    // Both pagers move to the same page without animation so they stay in step.
                    pager.setCurrentItem(shownPosition, false);
                    pager1.setCurrentItem(shownPosition, false);

                    // The start banner is recorded as shown here, since a programmatic start may
                    // not reach onPageSelected.
                    PreferenceHelper.addShownLauncherBannerIds(new String[]{allBanners.get(shownPosition % allBanners.size()).bannerId});
                    controller.scheduleNext();
                    Log.d("LauncherBannerRequest", "show next banner called from @OnGlobalLayoutListener");
                    // Removed after the first layout so later layouts do not reset the page.
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            // A single banner has no indicator and no rotation, so it is logged and recorded as
            // shown here directly.
            indicator.setVisibility(View.INVISIBLE);
            allBanners.get(0).logShow();

            updateLogoVisibility((Banner) allBanners.get(0), activity_.findViewById(R.id.launcherLogo));
            PreferenceHelper.addShownLauncherBannerIds(new String[]{allBanners.get(0).bannerId});
        }

        return controller;
    }

    /**
     * Returns the first LIVE_BANNER entry, or null; every such entry is a LiveBanner because
     * Banner.create builds it.
     */
    private static Banner.LiveBanner findLiveBanner(final Iterable<Banner> banners) {
        for (final Banner banner : banners) {
            if (banner.getType() == Type.LIVE_BANNER) {
                return (Banner.LiveBanner) banner;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive id match returning the first hit or null.
     */
    private static Banner findBanner(final Iterable<Banner> banners, final String id) {
        for (final Banner banner : banners) {
            if (banner.getBannerId().equals(id)) {
                return banner;
            }
        }
        return null;
    }

    /**
     * True when every id in the list appears in the shown history; an empty list also gives true.
     */
    private static boolean isAllShown(final List<Banner> banners) {
        final List<String> shownBanners = PreferenceHelper.getShownLauncherBannerIds();

        boolean allShown = true;
        for (final Banner banner : banners) {
            allShown &= shownBanners.contains(banner.bannerId);
        }

        return allShown;
    }

    /**
     * Promotes or refreshes banner data once the current slot is due or every banner in the
     * controller's list has been shown. It only changes caches and history; the pager picks up a
     * new list at the next setupBanners.
     */
    public static void resetBanners(final LauncherBannerRequest.BannerPagerController controller) {
        BannerAdUnitCache cache = QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() ?
                BannerAdUnitCache.CONSULTATION : BannerAdUnitCache.CURRENT;
        // The checked list includes the ad or default banner when present; their ids are recorded
        // on selection too.
        if (cache.needQuery() || isAllShown(controller.adapter.banners)) {
            // If a next list is waiting, it becomes the current slot. bannerConfigs is cleared so
            // the next query reparses the slot, and the history restarts.
            if (!TextUtils.isEmpty(BannerAdUnitCache.NEXT.get())) {
                Log.d("LauncherBannerRequest", "[resetBanners] replace by next");
                cache.put(BannerAdUnitCache.NEXT.get());
                bannerConfigs.clear();
                BannerAdUnitCache.NEXT.clear();
                PreferenceHelper.clearShownLauncherBannerIds();
            } else {
                Log.d("LauncherBannerRequest", "[resetBanners] request next");
                // With nothing waiting, a normal refresh runs with no-op callbacks; it may fill
                // the next slot for a later reset.
                fetchBanners(null, BannerCallback.EMPTY, CacheUpdateCallback.EMPTY);
            }
        }
    }
}
