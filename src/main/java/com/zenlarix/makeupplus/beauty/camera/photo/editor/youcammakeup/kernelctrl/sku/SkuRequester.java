/*
 * Drives the startup network requests for makeup data. querySkuStatus fetches the cache status
 * and, unless video consultation is on, updates new-badge state and may start the generic sku
 * download. With a non-null status it also requests product names, brand order, banners and
 * customer logos, and it marks the extras badge seen once through a preference. The generic
 * download is guarded by an atomic reference so only one runs at a time, and doFinally clears it.
 * Product previews come from a cached flag or are paged from the network by
 * ProductPreviewRequester, whose static fields block concurrent loads and cap retries.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import android.app.Activity;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.Sku;
import com.cyberlink.beautycircle.model.network.NetworkCommon;
import com.cyberlink.beautycircle.model.network.NetworkProduct;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.banner.BannerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.BannerRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerInfoByAppResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TreeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ProductItemInfoUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuSetUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AppFlags;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.MakeupImageUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ProductNameHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerPrefs;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.SplashActivity;
import com.perfectcorp.model.Model;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.SessionIdProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

import org.json.JSONArray;

/** Requests sku status, banners and product previews, and starts the generic sku download. */
public final class SkuRequester {
    /**
     * Holds the in-flight generic download, with null meaning none is running. While it is
     * non-null, new starts are refused until onGenericSkuFinished clears it.
     */
    private static final AtomicReference<io.reactivex.Observable<Result<String>>> genericSkuDownload =
            new AtomicReference<>();

    static void requestInitialData() {
        requestBanners();
    }

    /**
     * Everything here chains off the status fetch; if that fetch errors, only the log in
     * onQueryError runs.
     */
    public static void querySkuStatus(Activity activity) {

        new NetworkRequestFactory.MakeupListFetch().fetch().subscribe(new Consumer<CacheStatus>() {

            @Override
            public void accept(CacheStatus result) throws Exception {
                onStatusLoaded(result);
            }

            public void onStatusLoaded(CacheStatus result) throws Exception {
                // Video consultation mode skips all the steps below, including the badge update
                // and the tree fetch.
                if(VideoConsultationUtility.isVideoConsultationEnabled()){
                    return;
                }
                NetworkManager.getInstance().getNewBadgeState().update(result);

                // With consultation enabled, downloadGenericSku is called directly but then only
                // logs and returns, because it checks that same setting. Otherwise sku sets are
                // fetched first and the download starts in doFinally, so it runs whether that
                // fetch succeeds or fails.
                if (SplashActivity.shouldDownloadSku()) {
                    if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled()) {
                        downloadGenericSku(result);
                    } else {
                        SkuSetUnit.fetchSkuSets().doFinally(() -> downloadGeneric(result)).subscribe(RxHelper.wrap(throwable -> logSkuSetError(throwable)));
                    }
                }

                // These requests need the brand order and sku set versions carried by the status,
                // so a null status skips them.
                if (result != null) {

                    ProductNameHelper.fetchItems().subscribe(new Consumer<CategoryResponse>() {

                        @Override
                        public void accept(CategoryResponse result) throws Exception {
                            onCategoryLoaded(result);
                        }

                        public void onCategoryLoaded(CategoryResponse categoryResponse) throws Exception {
                            ProductNameHelper.getInstance().setItems(categoryResponse.getVendors());
                            // Brand order is requested only when at least one vendor came back,
                            // using the version from the outer status result.
                            if(CollectionUtils.hasItems(categoryResponse.getVendors())) {
                                requestSkuBrandOrder(result.getBrandOrderVersion());
                            }
                        }
                    }, new Consumer<Throwable>() {

                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onCategoryError(throwable);
                        }

                        public void onCategoryError(Throwable throwable) throws Exception {
                            Log.e("SkuRequester", "GetSkuBrandOrderHelper " + throwable);
                        }
                    });

                    // requestInitialData only fetches banners; refreshSkuSetList then uses the
                    // status's sku set version.
                    requestInitialData();
                    refreshSkuSetList(result.getSkuSetVersion());

                }

                // The tree fetch runs even for a null status, and its errors are ignored.
                MakeupImageUtils.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All).subscribe(new Consumer<TreeResponse>() {

                    @Override
                    public void accept(TreeResponse result) throws Exception {
                        onTreeLoaded(result);
                    }

                    public void onTreeLoaded(TreeResponse result) throws Exception {
                        // The preference makes this a one-time step: the first tree load marks the
                        // extras badge type seen, and later loads skip it.
                        if (!PreferenceHelper.getBoolean("HAS_SET_SEEN", false)) {
                            List<NewBadgeState.BadgeItemType> itemTypeList = new ArrayList<>();
                            itemTypeList.add(NewBadgeState.BadgeItemType.ExtrasItem);
                            NetworkManager.getInstance().getNewBadgeState().markSeen(itemTypeList);
                            PreferenceHelper.setBoolean("HAS_SET_SEEN", true);
                        }
                    }
                }, Functions.emptyConsumer());

            }

            private void logSkuSetError(Throwable throwable) throws Exception {
                Log.d("SkuRequester", "Something wrong when querySkuSetListAndInsertToDB", throwable);
            }

            private void downloadGeneric(CacheStatus result) throws Exception {
                downloadGenericSku(result);
            }
        }, new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {
                onQueryError(throwable);
            }

            public void onQueryError(Throwable throwable) throws Exception {
                Log.e("SkuRequester", "GetStatus#onFailure", throwable);
            }
        });

    }

    /**
     * Starts the download only when the status is present, no color-picker preview session is
     * active, none is already running and neither consultation mode is on. Otherwise it logs every
     * flag and returns.
     */
    private static void downloadGenericSku(CacheStatus result) {
        boolean statusResultIsNull = (result == null);
        boolean isPreviewMode = SkuDownloader.ColorPickerSkuDownloader.isSessionActive();
        boolean stillDownloadingSku = (genericSkuDownload.get() != null);
        boolean isVideoConsultationEnabled = VideoConsultationUtility.isVideoConsultationEnabled();
        boolean isConsultationEnabled = QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled();
        if (statusResultIsNull || isPreviewMode || stillDownloadingSku || isVideoConsultationEnabled || isConsultationEnabled) {
            Log.d("SkuManager", "statusResultIsNull = " + statusResultIsNull + " isPreviewMode " + isPreviewMode + " stillDownloadingSku= " + stillDownloadingSku +" isVideoConsultationEnabled= "+isVideoConsultationEnabled +" isConsultationEnabled= "+isConsultationEnabled);
            return;
        }
        Log.d("SkuManager", "start download generic sku");
        // The request is tagged with the current session id and queued at low priority.
        final io.reactivex.Observable<Result<String>> single = SkuManager2.getInstance().initGenericSku(result, new SkuRequestConfig.SkuRequestConfigBuilder().withTag(SessionIdProvider.getSessionId()).withPriority(NetworkTaskManager.TaskPriority.LOW).build());
        // compareAndSet closes the gap in which two callers could both see null. Only the caller
        // that stores its observable subscribes, and the other caller's observable is never
        // subscribed.
        if (genericSkuDownload.compareAndSet(null, single)) {
            single.doFinally(() -> onGenericSkuFinished()).subscribe(r -> onGenericSkuSuccess(r), error -> onGenericSkuFailure(error));
        }
    }

    /**
     * doFinally runs this after success, error or disposal, reopening the guard for the next call.
     */
    private static void onGenericSkuFinished() throws Exception {
        Log.d("SkuManager", "download generic sku finish");
        genericSkuDownload.set(null);
    }

    private static void onGenericSkuSuccess(Result<String> result) throws Exception {
        Log.d("SkuManager", "download generic sku success");
    }

    private static void onGenericSkuFailure(Throwable error) throws Exception {
        Log.d("SkuManager", "download generic sku failed", error);
    }

    private static void requestSkuBrandOrder(long version) {
        // Both the result and any error are discarded here.
        new NetworkRequestFactory.LuxuryStatusFetch(version).fetch().subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
    }

    private static void requestBanners() {
        new NetworkRequestFactory.BannerFetch(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND, Value.getPlatformInfo()).fetch().subscribe(new Consumer<ItemListResponse>() {

            @Override
            public void accept(ItemListResponse result) throws Exception {
                onBannersLoaded(result);
            }

            public void onBannersLoaded(ItemListResponse result) throws Exception {
                // Maps each ad unit id to its banner list and skips configs that have no banners;
                // a later config with the same ad unit id replaces an earlier one. The map is
                // saved as JSON.
                Map bannerMap = new HashMap<>();
                for (BannerConfig config : result.getResult()) {
                    if (CollectionUtils.hasItems(config.getBanners())) {
                        bannerMap.put(config.getAdUnit().getAdUnitID(), config.getBanners());
                    }
                }
                BannerPrefs.saveDefaultLandingBrand(BannerRequests.gson.toJson(bannerMap));
            }
        }, new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {
                onBannersError(throwable);
            }

            public void onBannersError(Throwable throwable) throws Exception {
                Log.e("SkuRequester", "requestGetBanners " + throwable);
            }
        });
    }

    /**
     * An invalid flag starts a paged network load, while a valid flag feeds its cached ids to
     * SkuManager2. When the cached array is missing or turns into an empty string, the flag is
     * invalidated so the next call refetches.
     */
    public static void loadProductPreviews() {
        if (ProductPreviewRequester.isFetching) {
            return; // don't need to fetch more than once at the same time.
        }

        // Set before the branch so a network load started here blocks reentry; the cached branch
        // clears it at once because nothing runs in the background.
        ProductPreviewRequester.isFetching = true;
        if (AppFlags.productPreviewFlag.isInvalid()) {
            new ProductPreviewRequester().startFetching();
        } else {
            ProductPreviewRequester.isFetching = false;
            JSONArray objectJSONArray = AppFlags.productPreviewFlag.getJsonArray();
            if (objectJSONArray != null) {
                String jsonStr = objectJSONArray.toString();
                if (!TextUtils.isEmpty(jsonStr)) {
                    List<Sku.SkuId> loadedSkus = Model.parseList(Sku.SkuId.class, jsonStr);
                    SkuManager2.getInstance().setProductPreviewIds(loadedSkus);
                    return;
                }
            }
            AppFlags.productPreviewFlag.invalidate();
        }
    }

    private static void refreshSkuSetList(long version) {
        new NetworkRequestFactory.CustomerAssignFetch(version).fetch().subscribe(new Consumer<CustomerInfoByAppResponse>() {

            @Override
            public void accept(CustomerInfoByAppResponse result) throws Exception {
                onCustomerInfoLoaded(result);
            }

            public void onCustomerInfoLoaded(CustomerInfoByAppResponse result) throws Exception {
                // Customer logos are skipped in video consultation mode, and errors from this
                // fetch are ignored.
                if (VideoConsultationUtility.isVideoConsultationEnabled()) {
                    return;
                }
                ProductItemInfoUnit.downloadCustomerLogos();
            }
        }, Functions.emptyConsumer());

    }

    public static class ProductPreviewRequester {

        /**
         * Static, so it blocks a second requester while any page chain is running; completion or
         * error clears it.
         */
        private static boolean isFetching = false;
        /**
         * Counts down once per failed page request and is set back when a load completes or gives
         * up. At zero, an error no longer restarts the load.
         */
        private static int remainingRetries = 3;
        /**
         * Collects ids across every page of one load so the full list can be saved at the end,
         * while each page also goes to SkuManager2 as it arrives.
         */
        private final List<Sku.SkuId> loadedSkus = new LinkedList<Sku.SkuId>();

        private void startFetching() {
            // Paging starts at offset 0 with pages of 100.
            fetchPage(0, 100);
        }

        private void fetchPage(final int offset, final int limit) {
            NetworkProduct.listProductPreviews(offset, limit).then(new PromisedTask.TaskCallback<NetworkCommon.ListResult<Sku.SkuId>>() {

                @Override
                protected void onDone(NetworkCommon.ListResult<Sku.SkuId> result) {
                    // A missing body, result list or total is reported through fail instead of
                    // being paged.
                    if (result == null || result.results == null || result.totalSize == null) {
                        fail(-2147483644);
                        return;
                    }
                    loadedSkus.addAll(result.results);
                    SkuManager2.getInstance().setProductPreviewIds(result.results);
                    // Example with totalSize 250: pages start at offsets 0, 100 and 200, and the
                    // third brings newOffset to 250, which ends paging.
                    int newOffset = offset + result.results.size();
                    if (newOffset < result.totalSize) { // not finished
                        // The next offset counts the items actually returned, not the limit, so a
                        // page shorter than 100 does not skip ids.
                        fetchPage(newOffset, 100);
                    } else {
                        // finish, should clear old data
                        AppFlags.productPreviewFlag.clearCache();
                        AppFlags.productPreviewFlag.save(Model.toJsonString(loadedSkus));
                        Log.i("RequestProductPreview", "Done! total size is " + loadedSkus.size());
                        remainingRetries = 3;
                        isFetching = false;
                    }
                }

                @Override
                protected void onError(int errorCode) {
                    // The flag is cleared first because the retry goes through
                    // loadProductPreviews, which returns early while it is set. Starting from 3,
                    // the first failure leaves 2 and retries, the second leaves 1 and retries, and
                    // the third reaches 0, stops and resets to 3.
                    isFetching = false;
                    Log.e("RequestProductPreview", "query failed with offset=" + offset + " limit=" + limit + " errorCode=" + errorCode);
                    if (--remainingRetries > 0) {
                        // If the flag has become valid by now, this reads the cache; otherwise a
                        // new requester starts again from offset 0, dropping the pages collected
                        // so far.
                        SkuRequester.loadProductPreviews();
                    } else {
                        remainingRetries = 3;
                    }
                }
            });
        }

        /**
         * Invalidating the flag makes the next loadProductPreviews fetch from the network, and the
         * ids already handed to SkuManager2 are cleared.
         */
        public static void clearProductPreviewCache() {
            AppFlags.productPreviewFlag.invalidate();
            SkuManager2.getInstance().clearProductPreviewIds();
        }
    }
}
