/*
 * Implements the cache strategies that the network layer pairs with its requests: each handler
 * reports through getCacheControl whether its stored copy is expired, returns that copy from
 * getFromCache as an already-completed future, and stores a fresh network response in updateCache,
 * returning the value callers receive. Several handlers store nothing: they always report expired
 * and always fail the cache read. Others keep one JSON object in a BannerAdUnitCache, guard a JSON
 * blob with a ModifiedDateCacheUtils date, delegate loading and saving to a CacheProviders helper,
 * or keep rows in SQLite through DAOs. The stored rows are kept consistent with preferences such
 * as a recorded language, account id or last-modified stamp; updateCache writes that preference
 * and the next getFromCache or getCacheControl checks it. A failed cache read is reported as a
 * failed future, usually carrying CacheMissingException, rather than as a thrown exception.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache;

import android.database.sqlite.SQLiteDatabase;

import com.cyberlink.beautycircle.BeautyCirclePreferences;
import com.cyberlink.beautycircle.model.database.CacheDatabase;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.CategoryRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryPageResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDbTransaction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.CursorUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.beauty.BeautyCategory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.beauty.BeautyCategoryDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.CategoryInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.beauty.FilmDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.FilmRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.contest.ContestDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event.EventRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MKCategoryV2Status;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupCategory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupCategoryDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.BannerRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BeautyCategoryListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandPayloadResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ButtonPostResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheOnlyResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ContestResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerInfoByAppResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.DefaultListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.FilmListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.FilterSettingResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GuidListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.HomeConfigResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemUrlResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.JsonBaseResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.JsonDocumentResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.JsonRecordResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.NoticeListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ProductResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.PromotionResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.RacingModeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendationList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ShoppingLinkResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SimpleCachedResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetIdListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TemplateListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TimestampResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TreeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ShopItemListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareBrandList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareDataList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareProductList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareStatusResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuMetadataManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BannerAdUnitCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ModifiedDateCacheUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerPrefs;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.PurchasePreferences;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.BeautyTipCategoryActivity;
import com.perfectcorp.model.Cache;
import com.perfectcorp.model.Model;
import com.pf.common.database.KeyValueStore;
import com.pf.common.guard.ObjectUtils;
import com.pf.common.network.StoredValue;
import com.pf.common.network.cache.CacheControl;
import com.pf.common.network.cache.JsonCache;
import com.pf.common.network.cache.StringCache;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataHandlers {
    /**
     * Keeps one response as a JSON object in a BannerAdUnitCache; subclasses supply only the three
     * conversions, while expiry, reading and writing are fixed here as final methods.
     */
    abstract static class JsonBackedDataHandler<Result, NetworkResponse> extends CacheStrategies.BaseStrategy<Result, NetworkResponse> {
        /**
         * The single stored slot; reads, writes and the expired flag all go through it, so
         * handlers built on the same BannerAdUnitCache share one stored value.
         */
        private final BannerAdUnitCache provider;

        JsonBackedDataHandler(BannerAdUnitCache bannerCache) {
            // A null cache fails here at construction rather than on the first read or write.
            provider = ObjectUtils.requireNonNull(bannerCache);
        }

        /**
         * Turns the network response into the value updateCache hands back, after it has been
         * stored.
         */
        protected abstract Result fromNetwork(NetworkResponse network);

        /**
         * Parses the stored JSON text back into a result; a parse failure thrown here becomes a
         * failed future in getFromCache.
         */
        protected abstract Result fromString(String str);

        /**
         * Produces the JSON object that updateCache writes to the cache; it runs before anything
         * is stored.
         */
        protected abstract JSONObject toJson(NetworkResponse networkResponse);

        @Override
        public final CacheControl getCacheControl() {
            // Expiry depends only on the cache's own isExpired, so nothing in the request can
            // force a refresh here.
            return new CacheControl.Builder().setExpired(provider.isExpired()).build();
        }

        @Override
        public final ListenableFuture<Result> getFromCache() {
            try {
                // An empty slot gives a failed future holding NullPointerException instead of
                // reaching fromString; any exception from parsing is caught below and returned the
                // same way, so this method never throws.
                if (provider.getJson() != null) {
                    return Futures.immediateFuture(fromString(provider.getJson().toString()));
                }
                return Futures.immediateFailedFuture(new NullPointerException());
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        @Override
        public final Result updateCache(NetworkResponse network) {
            // The JSON is saved and then marked updated, so the expired flag changes only after a
            // write; if toJson throws, nothing is saved or marked and the exception leaves
            // updateCache.
            provider.save(toJson(network));
            provider.markUpdated();
            return fromNetwork(network);
        }
    }

    /**
     * Keeps a response as JSON whose freshness is a modified date: the handler carries the
     * timestamp it wants, and the cache counts as expired until a stored copy carries at least
     * that date.
     */
    static class ModifiedDateDataHandler<Response> extends CacheStrategies.BaseStrategy<Response, Response> {
        /**
         * Converts between the response and the stored JSON object in both directions.
         */
        private final JsonConverter<Response> serializer;
        private final ModifiedDateCacheUtils dateCache;
        /**
         * The date the caller wants; updateCache writes it as the stored modified date once the
         * JSON is stored.
         */
        private final long timestamp;

        ModifiedDateDataHandler(long ts, ModifiedDateCacheUtils provider, JsonConverter<Response> instance) {
            timestamp = ts;
            dateCache = ObjectUtils.requireNonNull(provider);
            serializer = ObjectUtils.requireNonNull(instance);
        }

        @Override
        public CacheControl getCacheControl() {
            // For example, with a wanted timestamp of 200 and a stored date of 150 the cache is
            // expired; after a successful updateCache the stored date is 200 and the same request
            // is no longer expired.
            return new CacheControl.Builder().setExpired(timestamp > dateCache.getModifiedDate()).build();
        }

        @Override
        public ListenableFuture<Response> getFromCache() {
            try {
                // A missing stored JSON makes requireNonNull throw, and that, like a conversion
                // failure, becomes a failed future.
                return Futures.immediateFuture(serializer.fromJson(ObjectUtils.requireNonNull(dateCache.getCache())));
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        @Override
        public Response updateCache(Response data) {
            // This check sits outside the try, so a null response throws to the caller instead of
            // being swallowed below.
            ObjectUtils.requireNonNull(data);
            try {
                // The JSON is written before the date; if toJson throws, neither the cache nor the
                // date changes, so a later call with the same timestamp is still expired.
                JSONObject json = serializer.toJson(data);
                dateCache.setCache(json);
                dateCache.setModifiedDate(timestamp);
            } catch (Throwable error) {
                // a response that cannot be stored is still handed back
            }
            return data;
        }
    }

    /**
     * Handlers backed by a JsonCacheHelper take their expiry from the status control of the
     * helper's cache strategy; loading and saving come from BaseCachedDataHandler.
     */
    public abstract static class AbstractPriorityHandler<Result extends JsonBaseResponse, NetworkResponse extends JsonBaseResponse> extends BaseCachedDataHandler<Result, NetworkResponse, CacheProviders.JsonCacheHelper<Result, NetworkResponse>> {
        /**
         * The same helper that the base class holds privately, kept here so subclasses can reach
         * its cache.
         */
        protected final CacheProviders.JsonCacheHelper<Result, NetworkResponse> provider;

        AbstractPriorityHandler(CacheProviders.JsonCacheHelper<Result, NetworkResponse> cache) {
            super(cache);
            this.provider = cache;
        }

        @Override
        public CacheControl getCacheControl() {
            return provider.getCache().getStrategy().getStatusControl();
        }
    }

    /**
     * Handlers backed by a GsonCacheHelper take expiry from the default control of the helper's
     * store strategy.
     */
    public abstract static class AbstractNamedHandler<Result, NetworkResponse> extends BaseCachedDataHandler<Result, NetworkResponse, CacheProviders.GsonCacheHelper<Result, NetworkResponse>> {
        protected final CacheProviders.GsonCacheHelper<Result, NetworkResponse> provider;

        protected AbstractNamedHandler(CacheProviders.GsonCacheHelper<Result, NetworkResponse> cache) {
            super(cache);
            this.provider = cache;
        }

        @Override
        public CacheControl getCacheControl() {
            return provider.getStore().getStrategy().getDefaultControl();
        }
    }

    /**
     * Handlers backed by a keyed JSON helper take expiry straight from the helper cache's own
     * control; subclasses expose the helper's key in their toString.
     */
    public abstract static class AbstractCountedHandler<Result extends JsonBaseResponse, NetworkResponse extends JsonBaseResponse> extends BaseCachedDataHandler<Result, NetworkResponse, CacheProviders.KeyedJsonCacheHelper<Result, NetworkResponse>> {
        protected final CacheProviders.KeyedJsonCacheHelper<Result, NetworkResponse> provider;

        AbstractCountedHandler(CacheProviders.KeyedJsonCacheHelper<Result, NetworkResponse> cache) {
            super(cache);
            this.provider = cache;
        }

        @Override
        public CacheControl getCacheControl() {
            return provider.getCache().getControl();
        }
    }

    /**
     * Handlers backed by a keyed Gson helper take expiry from the helper store's control.
     */
    public abstract static class AbstractTypedHandler<Result, NetworkResponse> extends BaseCachedDataHandler<Result, NetworkResponse, CacheProviders.KeyedGsonCacheHelper<Result, NetworkResponse>> {
        protected final CacheProviders.KeyedGsonCacheHelper<Result, NetworkResponse> helper;

        AbstractTypedHandler(CacheProviders.KeyedGsonCacheHelper<Result, NetworkResponse> cache) {
            super(cache);
            this.helper = cache;
        }

        @Override
        public CacheControl getCacheControl() {
            return helper.getStore().getControl();
        }
    }

    /**
     * Common base of the helper-backed handlers: reading and writing are delegated to one
     * CacheHelper, and each subclass decides only how expiry is reported.
     */
    public abstract static class BaseCachedDataHandler<Result, NetworkResponse, HELPER extends CacheProviders.CacheHelper<Result, NetworkResponse>> extends CacheStrategies.BaseStrategy<Result, NetworkResponse> {
        /**
         * Owns both the stored form and the conversion; the base class never converts results
         * itself.
         */
        private final HELPER helper;

        BaseCachedDataHandler(HELPER helper) {
            this.helper = helper;
        }

        @Override
        public final ListenableFuture<Result> getFromCache() {
            try {
                // A null load is turned into CacheMissingException, and any exception from load
                // becomes a failed future, so callers see every miss and every error the same way.
                Result result = this.helper.load();
                if (result != null) {
                    Log.d("DataHandlers", "[" + getClass().getName() + "]getFromCache:" + result);
                    return Futures.immediateFuture(result);
                }
                return Futures.immediateFailedFuture(new CacheMissingException());
            } catch (Throwable ex) {
                return Futures.immediateFailedFuture(ex);
            }
        }

        @Override
        public Result updateCache(NetworkResponse networkResponse) {
            Log.d("DataHandlers", "[" + getClass().getName() + "]updateCache:" + networkResponse);
            // The helper's save both stores the response and produces the returned result; an
            // exception from it leaves updateCache unhandled.
            return this.helper.save(networkResponse);
        }
    }

    /**
     * Stores nothing: the cache always counts as expired, the read always misses, and updateCache
     * returns the network response as it came.
     */
    static final class CacheOnlyResponseDataHandler extends CacheStrategies.BaseStrategy<CacheOnlyResponse, CacheOnlyResponse> {
        CacheOnlyResponseDataHandler() {
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(true).build();
        }

        @Override
        public ListenableFuture<CacheOnlyResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public CacheOnlyResponse updateCache(CacheOnlyResponse dataItemResponse) {
            return dataItemResponse;
        }
    }

    /**
     * A pass-through strategy for brand mapper responses; nothing is kept between calls.
     */
    static final class BrandMapperDataHandler extends CacheStrategies.BaseStrategy<BrandResponseMapper, BrandResponseMapper> {
        BrandMapperDataHandler() {
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(true).build();
        }

        @Override
        public ListenableFuture<BrandResponseMapper> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public BrandResponseMapper updateCache(BrandResponseMapper brand) {
            return brand;
        }
    }

    /**
     * The same pass-through behaviour as BrandMapperDataHandler, with the same types, as a
     * separate class.
     */
    static final class SecondaryBrandMapperDataHandler extends CacheStrategies.BaseStrategy<BrandResponseMapper, BrandResponseMapper> {
        SecondaryBrandMapperDataHandler() {
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(true).build();
        }

        @Override
        public ListenableFuture<BrandResponseMapper> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public BrandResponseMapper updateCache(BrandResponseMapper brand) {
            return brand;
        }
    }

    /**
     * A pass-through for brand payload responses; without a constructor of its own it uses the
     * default one.
     */
    static final class BrandPayloadDataHandler extends CacheStrategies.BaseStrategy<BrandPayloadResponse, BrandPayloadResponse> {
        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(true).build();
        }

        @Override
        public ListenableFuture<BrandPayloadResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public BrandPayloadResponse updateCache(BrandPayloadResponse brandPayloadResponse) {
            return brandPayloadResponse;
        }
    }

    /**
     * A pass-through for recommendation lists: always expired, never read from storage.
     */
    static final class RecommendationListDataHandler extends CacheStrategies.BaseStrategy<RecommendationList, RecommendationList> {
        RecommendationListDataHandler() {
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(true).build();
        }

        @Override
        public ListenableFuture<RecommendationList> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public RecommendationList updateCache(RecommendationList dataItemResponse) {
            return dataItemResponse;
        }
    }

    /**
     * A pass-through for timestamp responses, so each request goes to the network and the result
     * is not kept.
     */
    static final class TimestampDataHandler extends CacheStrategies.BaseStrategy<TimestampResponse, TimestampResponse> {
        TimestampDataHandler() {
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(true).build();
        }

        @Override
        public ListenableFuture<TimestampResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public TimestampResponse updateCache(TimestampResponse t) {
            return t;
        }
    }

    /**
     * A pass-through for product responses; updateCache hands the input back unchanged.
     */
    static final class ProductDataHandler extends CacheStrategies.BaseStrategy<ProductResponse, ProductResponse> {
        ProductDataHandler() {
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(true).build();
        }

        @Override
        public ListenableFuture<ProductResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public ProductResponse updateCache(ProductResponse product) {
            return product;
        }
    }

    /**
     * Keeps contests in the database through ContestDao and ties them to the signed-in account,
     * clearing them when another account signs in.
     */
    static final class AccountMakeupDataHandler extends CacheStrategies.BaseStrategy<ContestResponse, ContestResponse> {
        /**
         * The contest ids requested; a cache hit needs a stored row for each of them.
         */
        private final List<String> cacheKeys;

        AccountMakeupDataHandler(List<String> keys) {
            this.cacheKeys = ObjectUtils.requireNonNull(keys);
        }

        @Override
        public CacheControl getCacheControl() {
            // Building the control has a side effect: when the account differs from the one last
            // recorded, every stored contest is deleted before expired is reported, so the
            // following read misses.
            return new CacheControl.Builder().setExpired(clearOnAccountChange()).build();
        }

        @Override
        public ListenableFuture<ContestResponse> getFromCache() {
            List<ContestResponse.Contest2> makeups = ContestDao.queryByIds(AppContext.getReadableDatabase(), this.cacheKeys);
            // All or nothing: with three ids and two stored rows the read misses and every id is
            // fetched again.
            if (makeups.size() == this.cacheKeys.size()) {
                return Futures.immediateFuture(new ContestResponse(makeups));
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public ContestResponse updateCache(ContestResponse networkResponse) {
            // The account id is read before the inserts and recorded after them, so the stored
            // rows are tagged with the account that was current when the update began.
            String accountId = AccountManager.getAccountId();
            for (ContestResponse.Contest2 item : networkResponse.getContests()) {
                // Each contest is inserted on its own; rows from earlier updates are removed only
                // by clearOnAccountChange.
                ContestDao.insert(AppContext.getWritableDatabase(), item);
            }
            PreferenceHelper.setLastAccountId(accountId);
            return networkResponse;
        }

        private static boolean clearOnAccountChange() {
            // Comparing the current account with the last recorded one decides both the deletion
            // and the expired flag.
            if (!AccountManager.getAccountId().equals(PreferenceHelper.getLastAccountId())) {
                ContestDao.deleteAll(AppContext.getWritableDatabase());
                return true;
            }
            return false;
        }
    }

    /**
     * A generic pass-through that any caller can use; its miss carries a plain RuntimeException
     * rather than CacheMissingException, so code that checks the exception type sees a different
     * failure.
     */
    public static final class NoCacheDataHandler<T> extends CacheStrategies.BaseStrategy<T, T> {
        @Override
        public ListenableFuture<T> getFromCache() {
            return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
        }

        @Override
        public T updateCache(T networkResponse) {
            return networkResponse;
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(true).build();
        }
    }

    /**
     * A generic pass-through that always reports expired and returns each network response
     * unchanged.
     */
    static class NullCacheDataHandler<T> extends CacheStrategies.BaseStrategy<T, T> {
        @Override
        public T updateCache(T networkResponse) {
            return networkResponse;
        }

        @Override
        public ListenableFuture<T> getFromCache() {
            return null;
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(true).build();
        }
    }

    /**
     * Keeps each skincare product as its own Gson JSON string keyed by id, and rebuilds a list
     * only when every referenced product is present with a matching timestamp.
     */
    static final class SkincareProductDataHandler extends CacheStrategies.BaseStrategy<SkincareProductList, SkincareProductList> {
        /**
         * The shared product cache from JSONCacheProviders, so entries written by one handler are
         * read by every other instance.
         */
        private final StringCache cache = CacheProviders.JSONCacheProviders.INSTANCE.skincareProductCache;
        /**
         * References naming each wanted product id and the timestamp its stored copy must carry;
         * the order of this collection is the order of the returned list.
         */
        private final Collection<SkincareDataList.ProductRef> items;

        SkincareProductDataHandler(Collection<SkincareDataList.ProductRef> cache) {
            this.items = cache;
        }

        @Override
        public CacheControl getCacheControl() {
            // Expiry comes from the string cache's control alone; the per-product timestamps are
            // checked only when reading.
            return this.cache.getControl();
        }

        @Override
        public ListenableFuture<SkincareProductList> getFromCache() {
            List<SkincareProductList.SkincareProduct> cached = new ArrayList<>();
            for (SkincareDataList.ProductRef ref : this.items) {
                // A missing entry gives a null string, and Gson returns null for it, so it ends
                // the loop like an outdated product.
                SkincareProductList.SkincareProduct product = GsonResponse.GSON.fromJson(this.cache.get(ref.getId()), SkincareProductList.SkincareProduct.class);
                // Reading stops at the first product that is missing or whose stored timestamp
                // differs from the reference. The size check below then reports a miss, so a
                // single outdated product refetches the whole list.
                if (product == null || product.getTimestamp() != ref.getTimestamp()) {
                    break;
                }
                cached.add(product);
            }
            // An empty reference collection passes this check with 0 equal to 0 and returns an
            // empty list without touching the cache.
            if (cached.size() == this.items.size()) {
                return Futures.immediateFuture(new SkincareProductList(cached));
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public SkincareProductList updateCache(SkincareProductList networkResponse) {
            // Every product in the response is stored, whether or not it was referenced, and the
            // response is returned unfiltered.
            for (SkincareProductList.SkincareProduct item : networkResponse.getItems()) {
                cacheItem(item);
            }
            return networkResponse;
        }

        /**
         * A failure while serializing or storing one product is dropped so the others are still
         * stored; that product then misses on the next read.
         */
        private void cacheItem(SkincareProductList.SkincareProduct item) {
            try {
                this.cache.put(item.getId(), GsonResponse.GSON.toJson(item, SkincareProductList.SkincareProduct.class));
            } catch (Throwable th) {
            }
        }
    }

    /**
     * The brand counterpart of SkincareProductDataHandler: brands stored one JSON string per id in
     * the shared brand cache and rebuilt only when every reference matches.
     */
    static final class SkincareBrandDataHandler extends CacheStrategies.BaseStrategy<SkincareBrandList, SkincareBrandList> {
        private final StringCache cache = CacheProviders.JSONCacheProviders.INSTANCE.skincareBrandCache;
        /**
         * References giving each wanted brand id and its expected timestamp, in the order the
         * result should keep.
         */
        private final Collection<SkincareDataList.BrandRef> items;

        SkincareBrandDataHandler(Collection<SkincareDataList.BrandRef> cache) {
            this.items = cache;
        }

        @Override
        public CacheControl getCacheControl() {
            return this.cache.getControl();
        }

        @Override
        public ListenableFuture<SkincareBrandList> getFromCache() {
            List<SkincareBrandList.SkincareBrand> cached = new ArrayList<>();
            for (SkincareDataList.BrandRef ref : this.items) {
                SkincareBrandList.SkincareBrand product = GsonResponse.GSON.fromJson(this.cache.get(ref.getId()), SkincareBrandList.SkincareBrand.class);
                // Reading stops at the first brand that is missing or whose stored timestamp differs
                // from the reference. The size check below then turns that into a miss for the
                // whole list.
                if (product == null || product.getTimestamp() != ref.getTimestamp()) {
                    break;
                }
                cached.add(product);
            }
            // As with products, an empty reference collection is an immediate hit with an empty
            // list.
            if (cached.size() == this.items.size()) {
                return Futures.immediateFuture(new SkincareBrandList(cached));
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public SkincareBrandList updateCache(SkincareBrandList networkResponse) {
            for (SkincareBrandList.SkincareBrand item : networkResponse.getItems()) {
                cacheItem(item);
            }
            return networkResponse;
        }

        /**
         * A brand that cannot be serialized or stored is skipped silently, leaving any older copy
         * under its id in place.
         */
        private void cacheItem(SkincareBrandList.SkincareBrand item) {
            try {
                this.cache.put(item.getId(), GsonResponse.GSON.toJson(item, SkincareBrandList.SkincareBrand.class));
            } catch (Throwable th) {
            }
        }
    }

    /**
     * A pass-through for plain string responses: always expired, never read back.
     */
    static final class StringDataHandler extends CacheStrategies.BaseStrategy<String, String> {
        StringDataHandler() {
        }

        @Override
        public ListenableFuture<String> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public String updateCache(String str) {
            return str;
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(true).build();
        }
    }

    /**
     * Keeps one page of films for a category in FilmDao, each film stored at its position in the
     * category's list, and drops the whole category when the status reports a newer modification.
     */
    static final class FilmListDataHandler extends CacheStrategies.BaseStrategy<Collection<FilmRecord>, FilmListResponse> {
        /**
         * The category id given to the constructor as categoryId; every query, delete and
         * preference key here uses it.
         */
        private final long startId;
        /**
         * Position of the first film of the page; positions run upward from here.
         */
        private final int startIndex;
        private final int count;
        /**
         * The status whose category list supplies the last-modified time checked by needsRefresh.
         */
        private final CacheStatus settings;

        FilmListDataHandler(CacheStatus status, long categoryId, int startIndex, int count) {
            this.startId = categoryId;
            this.startIndex = startIndex;
            this.count = count;
            this.settings = ObjectUtils.requireNonNull(status);
        }

        @Override
        public ListenableFuture<Collection<FilmRecord>> getFromCache() {
            SQLiteDatabase db = AppContext.getReadableDatabase();
            Collection<FilmRecord> cached = new ArrayList<>();
            // Each position is queried separately; empty positions are skipped, so the collected
            // list can be shorter than count.
            for (int i = 0; i < this.count; i++) {
                FilmRecord cache = FilmDao.queryFilm(db, this.startIndex + i, this.startId);
                if (cache != null) {
                    cached.add(cache);
                }
            }
            // The end recorded by updateCache from the response's last-modified value is treated
            // as the final position; for startIndex 20, count 10 and a recorded end of 24, films
            // at 20 to 24 give 20 + 5 = 25 = 1 + 24, so the five-film page counts as a hit, while
            // a recorded 0 rules this case out.
            long lastLastModified = PreferenceHelper.getFilmListEnd(this.startId, 0L);
            // a short page is still complete when it ends at the last known film
            if (cached.size() == this.count || (lastLastModified > 0 && ((long) (this.startIndex + cached.size())) == 1 + lastLastModified)) {
                return Futures.immediateFuture(cached);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public Collection<FilmRecord> updateCache(FilmListResponse networkResponse) {
            SQLiteDatabase db = AppContext.getWritableDatabase();
            // When the status is newer than the recorded date, all films of the category are
            // deleted first, so pages stored under an older status do not mix with the new one.
            boolean cacheValid = !needsRefresh();
            if (!cacheValid) {
                FilmDao.deleteByCategory(db, this.startId);
            }
            Collection<FilmRecord> networkFilmList = networkResponse.getFilms();
            // An empty list ends the update with an exception, so neither preference below is
            // written and the category stays expired.
            if (CollectionUtils.isEmpty(networkFilmList)) {
                throw new NullPointerException("film list is empty");
            }
            int index = this.startIndex;
            // Films take consecutive positions from startIndex in response order, overwriting
            // nothing outside this page's range.
            for (FilmRecord filmRecord : networkFilmList) {
                FilmDao.insertFilm(db, index, this.startId, filmRecord);
                index++;
            }
            // Recording the status time makes needsRefresh false until the status reports a later
            // modification of this category.
            PreferenceHelper.setFilmCategoryLastModified(String.valueOf(this.startId), lastModifiedTime());
            PreferenceHelper.setFilmListEnd(this.startId, networkResponse.getLastModified());
            return networkFilmList;
        }

        private boolean needsRefresh() {
            // For example, a recorded 400 and a status time of 500 for this category means the
            // stored films are out of date.
            return PreferenceHelper.getFilmCategoryLastModified(String.valueOf(this.startId), 0L) < lastModifiedTime();
        }

        /**
         * Looks up this category's last-modified time in the status; an empty category list or no
         * matching category gives 0.
         */
        private long lastModifiedTime() {
            Collection<CategoryInfo> categories = this.settings.getCategoryInfos();
            if ((CollectionUtils.isEmpty(categories) ? 0 : categories.size()) > 0) {
                for (CategoryInfo info : categories) {
                    if (info.getCategoryId() == this.startId) {
                        return info.getLastModified();
                    }
                }
            }
            return 0L;
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(needsRefresh()).build();
        }
    }

    /**
     * Keeps the beauty category list in BeautyCategoryDao, with freshness judged by the status
     * last-modified value recorded in a preference store.
     */
    static final class BeautyCategoryDataHandler extends CacheStrategies.BaseStrategy<BeautyCategoryListResponse, BeautyCategoryListResponse> {
        /**
         * Static, so every handler instance reads and writes the same recorded value; it holds the
         * number as a string.
         */
        private static final StoredValue LAST_MODIFIED_VALUE = new StoredValue.Builder(new PreferenceStore("ListBeautyCategory"),
                "LAST_MODIFIED").withDefaults().build();
        /**
         * The status supplying the last-modified time that is compared against and, after an
         * update, recorded.
         */
        private final CacheStatus status;

        BeautyCategoryDataHandler(CacheStatus cacheStatus) {
            status = ObjectUtils.requireNonNull(cacheStatus);
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(needsRefresh(status)).build();
        }

        @Override
        public ListenableFuture<BeautyCategoryListResponse> getFromCache() {
            Collection<BeautyCategory> categories = BeautyCategoryDao.queryAll(AppContext.getReadableDatabase());
            // Any stored row at all counts as a hit; the read does not check that the list is
            // complete.
            if (!CollectionUtils.isEmpty(categories)) {
                // Read back as the full category records of the page CategoryPageFetch answers with.
                final List<CategoryRecord> records = new ArrayList<>();
                try {
                    for (BeautyCategory category : categories) {
                        records.add(new CategoryRecord(category.toJson()));
                    }
                } catch (JSONException e) {
                    return Futures.immediateFailedFuture(e);
                }
                // The total is the number of stored categories, so the page always holds the whole
                // stored list.
                CategoryPageResponse response = new CategoryPageResponse();
                response.setCategories(records);
                response.setTotal(records.size());
                return Futures.immediateFuture(response);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public BeautyCategoryListResponse updateCache(BeautyCategoryListResponse networkResponse) {
            Collection<BeautyCategory> categories = networkResponse.getCategories();
            // An empty response keeps the old rows, yet the value below is still recorded, so
            // those rows count as fresh.
            if (!categories.isEmpty()) {
                BeautyCategoryDao.deleteAll(AppContext.getWritableDatabase());
            }
            // Rows are numbered from 1 in response order, which keeps the server's ordering in the
            // table.
            int index = 1;
            for (BeautyCategory category : categories) {
                BeautyCategoryDao.insert(AppContext.getWritableDatabase(), index, category);
                index++;
            }
            // The recorded value comes from the status given at construction, not from the
            // response.
            LAST_MODIFIED_VALUE.set(String.valueOf(status.getBeautyCategoryLastModified()));
            return networkResponse;
        }

        private static boolean needsRefresh(CacheStatus cacheStatus) {
            // No recorded value means a refresh; otherwise, for example, a recorded "100" against
            // a status value of 120 is expired.
            return LAST_MODIFIED_VALUE.isEmpty() || NumberUtils.toLong(LAST_MODIFIED_VALUE.get()) < cacheStatus.getBeautyCategoryLastModified();
        }
    }

    /**
     * Keeps makeup item metadata per key in MakeupItemDao and discards all of it when the platform
     * info recorded at the last update no longer matches.
     */
    public static class MakeupItemMetadataDataHandler extends CacheStrategies.BaseStrategy<List<MakeupItemMetadata>, MakeupItemResponse> {
        /**
         * The item keys requested; a hit needs a stored row for each one.
         */
        private final Collection<String> keys;

        public MakeupItemMetadataDataHandler(Collection<String> cache) {
            this.keys = ObjectUtils.requireNonNull(cache);
        }

        @Override
        public CacheControl getCacheControl() {
            // Never expired by control, so freshness rests on the completeness check in
            // getFromCache and on the language check there.
            return new CacheControl.Builder().setExpired(false).build();
        }

        @Override
        public ListenableFuture<List<MakeupItemMetadata>> getFromCache() {
            // The value written by updateCache is compared with the current platform info; on a
            // mismatch every row is deleted, so the loop below finds nothing and the read misses
            // unless no keys were requested.
            String language = PreferenceHelper.getString("MAKEUP_TEMPLATE_LANGUAGE", "");
            if (!language.equals(Value.getPlatformInfo())) {
                MakeupItemDao.deleteAll(AppContext.getWritableDatabase());
            }
            List<MakeupItemMetadata> cached = new ArrayList<>();
            for (String key : this.keys) {
                MakeupItemMetadata cache = MakeupItemDao.query(AppContext.getReadableDatabase(), key);
                if (cache != null) {
                    cached.add(cache);
                }
            }
            // With keys a, b and c and only a and b stored, the read misses; with no keys it
            // returns an empty list.
            if (cached.size() == this.keys.size()) {
                return Futures.immediateFuture(cached);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public List<MakeupItemMetadata> updateCache(MakeupItemResponse getMakeupItemListResponse) {
            if (getMakeupItemListResponse == null) {
                throw new RuntimeException("getMakeupItemListResponse is null");
            }
            List<MakeupItemMetadata> metadata = getMakeupItemListResponse.getItems();
            if (CollectionUtils.isEmpty(metadata)) {
                throw new RuntimeException("Makeup item metadata list is empty");
            }
            for (MakeupItemMetadata item : metadata) {
                if (item != null) {
                    // Only items with status 0 are stored; the others are still returned, but
                    // reading their keys later misses.
                    if (item.getStatus() == 0) {
                        MakeupItemDao.save(AppContext.getWritableDatabase(), item.getId(), item);
                    }
                }
            }
            // Written after the rows, so a failure while saving leaves the old value and the next
            // read still compares against it.
            PreferenceHelper.setString("MAKEUP_TEMPLATE_LANGUAGE", Value.getPlatformInfo());
            return metadata;
        }

        @Override
        public String toString() {
            return "[GetMKItemMetadataHandler, key:" + this.keys + "]";
        }
    }

    /**
     * Keeps makeup metadata for a list of tree items, reading and writing the database inside
     * transactions and collecting hits in a map held by the handler.
     */
    public static class MakeupItemTreeMetadataDataHandler extends CacheStrategies.BaseStrategy<List<MakeupItemMetadata>, MakeupItemResponse> {
        /**
         * The tree items whose metadata is wanted; their order is the order of the result.
         */
        private final List<MakeupItemTreeManager.TreeItem> treeNodes;
        /**
         * The ids of the tree items, copied once for toString.
         */
        private final List<Long> ids;
        /**
         * Filled by loadMetadata and kept across calls on the same instance; entries are added but
         * cleared only when the language changes.
         */
        private final Map<Long, MakeupItemMetadata> metadataById;

        @Override
        public ListenableFuture<List<MakeupItemMetadata>> getFromCache() {
            String language = PreferenceHelper.getString("MAKEUP_TEMPLATE_LANGUAGE", "");
            // A language change wipes the table and the in-memory map, and fails at once, without
            // querying.
            if (!language.equals(Value.getPlatformInfo())) {
                MakeupItemDao.deleteAll(AppContext.getWritableDatabase());
                metadataById.clear();
                return Futures.immediateFailedFuture(new RuntimeException("language changed"));
            }
            // All per-item queries run in one read transaction tagged with the item-fetch source.
            CursorUtils.runInTransaction(AppContext.getReadableDatabase(), () -> loadMetadata(), YMKDbTransaction.Source.GET_MAKEUP_ITEM);
            // If two tree items share an id the map holds one entry for both, so the counts differ
            // and the read misses.
            if (metadataById.size() == treeNodes.size()) {
                List<MakeupItemMetadata> cached = collectCached();
                Log.d(getClass().getName(), " getFromCache:" + cached);
                return Futures.immediateFuture(cached);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        private void loadMetadata() {
            for (int i = 0; i < treeNodes.size(); i++) {
                MakeupItemTreeManager.TreeItem item = treeNodes.get(i);
                MakeupItemMetadata metadata = MakeupItemDao.queryById(AppContext.getReadableDatabase(), item.id);
                if (metadata != null) {
                    metadataById.put(item.id, metadata);
                }
            }
        }

        /**
         * Orders the result by the tree items rather than by the map, which has no order.
         */
        private List<MakeupItemMetadata> collectCached() {
            List<MakeupItemMetadata> cached = new ArrayList<>();
            for (int i = 0; i < treeNodes.size(); i++) {
                MakeupItemTreeManager.TreeItem item = treeNodes.get(i);
                if (metadataById.containsKey(item.id)) {
                    cached.add(metadataById.get(item.id));
                }
            }
            return cached;
        }

        @Override
        public List<MakeupItemMetadata> updateCache(MakeupItemResponse getMakeupItemListResponse) {
            if (getMakeupItemListResponse == null) {
                throw new RuntimeException("getMakeupItemListResponse is null");
            }
            List<MakeupItemMetadata> networkList = getMakeupItemListResponse.getItems();
            if (CollectionUtils.isEmpty(networkList)) {
                throw new RuntimeException("Makeup item metadata list is empty");
            }
            // Unlike MakeupItemMetadataDataHandler, every non-null item is stored whatever its
            // status, all in one write transaction; the in-memory map is not touched, so the next
            // read queries again.
            CursorUtils.runInTransaction(AppContext.getWritableDatabase(), () -> saveAll(networkList), YMKDbTransaction.Source.UPDATE_MAKEUP_ITEM);
            PreferenceHelper.setString("MAKEUP_TEMPLATE_LANGUAGE", Value.getPlatformInfo());
            return networkList;
        }

        private static void saveAll(List<MakeupItemMetadata> networkList) {
            for (MakeupItemMetadata item : networkList) {
                if (item != null) {
                    MakeupItemDao.save(AppContext.getWritableDatabase(), item.getId(), item);
                }
            }
        }

        @Override
        public String toString() {
            return "[GetMKItemMetadataHandler, key:" + this.ids + "]";
        }

        MakeupItemTreeMetadataDataHandler(List<MakeupItemTreeManager.TreeItem> treeItems) {
            treeNodes = treeItems;
            // Collections2.transform gives a lazy view, so it is copied into a list here; a null
            // tree item makes idOf throw during construction.
            ids = new ArrayList<>(Collections2.transform(treeNodes, item -> idOf(item)));
            metadataById = new HashMap<>();
        }

        private static Long idOf(MakeupItemTreeManager.TreeItem node) {
            return ObjectUtils.requireNonNull(node).id;
        }

        @Override
        public CacheControl getCacheControl() {
            // Never reported expired; getFromCache decides between a hit and a refetch.
            return new CacheControl.Builder().setExpired(false).build();
        }
    }

    /**
     * Makeup item lists kept under one key by MakeupItemListHelper.
     */
    static class MakeupItemListDataHandler extends AbstractCountedHandler<MakeupItemResponse, MakeupItemResponse> {
        MakeupItemListDataHandler(String cache) {
            super(new CacheProviders.MakeupItemListHelper(cache));
        }

        @Override
        public CacheControl getCacheControl() {
            // Only the expired flag of the cache's control is copied into a new control.
            return new CacheControl.Builder().setExpired(provider.getCache().getControl().expired).build();
        }

        @Override
        public String toString() {
            return "[GetMakeupItemListDataHandler, key:" + provider.key + "]";
        }
    }

    /**
     * Notice lists kept by NoticeHelper, with all stored notices dropped when the status reports
     * notices newer than the ones last recorded.
     */
    public static class NoticeDataHandler extends AbstractCountedHandler<NoticeListResponse, NoticeListResponse> {
        NoticeDataHandler(String cache) {
            super(new CacheProviders.NoticeHelper(cache));
        }

        /**
         * Compares the notice update time in the cached status (0 when missing) with the one last
         * recorded; for a recorded 100 and a status value of 150 it clears the cache, records 150
         * and returns true, and a second call then returns false, so whichever of getCacheControl
         * and updateCache runs first handles the change.
         */
        private boolean isUpdateDue() {
            CacheStatus status = (CacheStatus) CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.load();
            CacheStatus.NoticeStatus s = status == null ? null : status.getNoticeStatus();
            long ts = s == null ? 0L : s.getUpdatedAt();
            long last = PreferenceHelper.getNoticeLastModified(0L);
            if (last < ts) {
                // A recorded 0 means no earlier notices were stored, so there is nothing to clear.
                if (last != 0L) {
                    provider.getCache().clear();
                }
                PreferenceHelper.setNoticeLastModified(ts);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public NoticeListResponse updateCache(NoticeListResponse networkResponse) {
            // The result is ignored; the call is made so that a change not yet seen by
            // getCacheControl still clears old notices before the new ones are saved.
            isUpdateDue();
            NoticeListResponse p = super.updateCache(networkResponse);
            // The timestamp of the saved result is kept in preferences for use elsewhere.
            PreferenceHelper.setNoticeTimestamp(p.getTimestamp());
            return p;
        }

        @Override
        public CacheControl getCacheControl() {
            // isUpdateDue is evaluated first, so its clearing and recording happen even when the
            // cache is already expired.
            return new CacheControl.Builder().setExpired(isUpdateDue() || provider.getCache().getControl().expired).build();
        }

        @Override
        public String toString() {
            return "[GetNoticeDataHandler, key:" + provider.key + "]";
        }
    }

    /**
     * Customer info kept under one key, treated as expired when nothing is stored under that key.
     */
    static final class UserDataHandler extends AbstractCountedHandler<CustomerInfoResponse, CustomerInfoResponse> {
        private final String key;

        UserDataHandler(String cacheKey) {
            super(new CacheProviders.CustomerInfoHelper(cacheKey));
            this.key = cacheKey;
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(needsRefresh()).build();
        }

        public boolean needsRefresh() {
            // Either no entry under the key or the cache control's own expired flag forces a
            // refresh.
            return provider.getCache().get(this.key) == null || provider.getCache().getControl().expired;
        }
    }

    /**
     * Color code responses kept by BuiltInColorHelper, with expiry from that helper's status
     * control.
     */
    static final class SimpleCachedDataHandler extends AbstractPriorityHandler<ColorCodeResponse, ColorCodeResponse> {
        SimpleCachedDataHandler() {
            super(new CacheProviders.BuiltInColorHelper());
        }
    }

    /**
     * Download item URLs kept under one key by DownloadItemHelper.
     */
    public static class DownloadItemDataHandler extends AbstractCountedHandler<ItemUrlResponse, ItemUrlResponse> {
        DownloadItemDataHandler(String cache) {
            super(new CacheProviders.DownloadItemHelper(cache));
        }

        @Override
        public String toString() {
            return "[GetDownloadItemDataHandler, key:" + provider.key + "]";
        }
    }

    /**
     * Keeps result pages as one record in CacheDatabase, with the record id built from the
     * requested page keys, and reuses it only on the day it was stored.
     */
    public static final class ResultPagesDataHandler extends CacheStrategies.BaseStrategy<GetResultPagesResponse, GetResultPagesResponse> {
        /**
         * The page keys that name the record; the same keys must be passed to find it again.
         */
        private final Collection<String> pageKeys;

        ResultPagesDataHandler(Collection<String> pageKeys) {
            this.pageKeys = pageKeys;
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(isCacheStale()).build();
        }

        @Override
        public ListenableFuture<GetResultPagesResponse> getFromCache() {
            Cache cache = CacheDatabase.getInstance().get(GetResultPagesResponse.buildId(this.pageKeys));
            try {
                // A missing record makes reading cache.data throw, and the catch turns that, like
                // any parse failure, into CacheMissingException.
                return Futures.immediateFuture(new GetResultPagesResponse(cache.data));
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        @Override
        public GetResultPagesResponse updateCache(GetResultPagesResponse networkResponse) {
            if (networkResponse != null) {
                // The requested keys are given to the response before it becomes a cache record; a
                // null response stores nothing and is returned as null.
                networkResponse.setActCodes(this.pageKeys);
                CacheDatabase.getInstance().put(networkResponse.toCache());
            }
            return networkResponse;
        }

        // the cached pages are reused only on the day they were stored
        private boolean isCacheStale() {
            Cache cache = CacheDatabase.getInstance().get(GetResultPagesResponse.buildId(this.pageKeys));
            if (cache == null) {
                return true;
            }
            Calendar cur = Calendar.getInstance();
            Calendar last = Calendar.getInstance();
            last.setTimeInMillis(cache.lastModified.getTime());
            // The cache is fresh only when the year and the day of the year
            // both match today in the device's default time zone, so an entry stored at 23:59 is
            // stale a minute later.
            if (last.get(Calendar.YEAR) == cur.get(Calendar.YEAR) && last.get(Calendar.DAY_OF_YEAR) == cur.get(Calendar.DAY_OF_YEAR)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Makeup trees for one display type, kept by MakeupTreeHelper and refreshed when the tree or
     * category status changes or the template version rises.
     */
    public static class TreeDataHandler extends AbstractPriorityHandler<TreeResponse, TreeResponse> {
        private final MakeupItemTreeManager.DisplayMakeupType displayType;

        TreeDataHandler(MakeupItemTreeManager.DisplayMakeupType cache) {
            super(new CacheProviders.MakeupTreeHelper(cache));
            this.displayType = cache;
        }

        /**
         * Uses the cached status: missing tree or category status parts are passed on as
         * Long.MAX_VALUE, and the result is true unless the manager reports the tree up to date
         * and the recorded tree version is at least the template version.
         */
        private boolean needsRefresh() {
            CacheStatus data = (CacheStatus) CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.load();
            CacheStatus.MKTreeStatus mkTreeStatusObject = null;
            MKCategoryV2Status mkCategoryV2StatusObject = data != null ? data.getCategoryV2Status() : null;
            if (data != null) {
                mkTreeStatusObject = data.getTreeStatus();
            }
            MakeupItemTreeManager manager = MakeupItemTreeManager.INSTANCE;
            // A missing preference reads as 0.0, so any positive template version forces a
            // refresh.
            float currentVersion = PreferenceHelper.getFloat("MAKEUP_TREE_VERSION", 0.0f);
            long treeTimestamp = mkTreeStatusObject != null ? mkTreeStatusObject.getTimestamp() : Long.MAX_VALUE;
            long categoryLastModified = mkCategoryV2StatusObject != null ? mkCategoryV2StatusObject.getLastModified() : Long.MAX_VALUE;
            return !(manager.isTreeUpToDate(this.displayType, categoryLastModified, treeTimestamp) && TemplateUtils.TEMPLATE_VERSION <= currentVersion);
        }

        @Override
        public CacheControl getCacheControl() {
            // Expired when either the status check above or the helper's own status control says
            // so.
            return new CacheControl.Builder().setExpired(needsRefresh() || provider.getCache().getStrategy().getStatusControl().expired).build();
        }

        @Override
        public String toString() {
            return "[GetTreeDataHandler, key:" + this.displayType.name() + "]";
        }
    }

    /**
     * Sku set id lists kept by the shared helper from JSONCacheProviders, with its default expiry.
     */
    static class SkuSetIdListDataHandler extends AbstractNamedHandler<SkuSetIdListResponse, SkuSetIdListResponse> {
        SkuSetIdListDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skuSetIDListHelper);
        }
    }

    /**
     * Top makeup collections kept by the shared helper from JSONCacheProviders.
     */
    static class TopNMakeupCollectionDataHandler extends AbstractNamedHandler<CollectionListResponse, CollectionListResponse> {
        TopNMakeupCollectionDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.topNMakeupCollectionHelper);
        }
    }

    /**
     * Keeps makeup category metadata for a list of tree categories in MakeupCategoryDao; hits are
     * collected in a map that updateCache and getCacheControl also read, so their results depend
     * on whether getFromCache ran first.
     */
    public static class MakeupCategoryMetadataDataHandler extends CacheStrategies.BaseStrategy<List<MakeupCategory>, CategoryResponse2> {
        /**
         * Filled only by getFromCache; before any read it is empty, so getCacheControl reports
         * expired for a non-empty tree and updateCache saves every category as new.
         */
        private final Map<Long, MakeupCategory> metadataById = new HashMap<>();
        /**
         * The tree categories wanted, each carrying the version a stored copy must have to count
         * as current.
         */
        private final List<MakeupItemTreeManager.CategoryItem> treeNodes;
        private final List<Long> ids;

        @Override
        public ListenableFuture<List<MakeupCategory>> getFromCache() {
            String language = PreferenceHelper.getString("MAKEUP_CATEGORY_LANGUAGE", "");
            // A changed platform language wipes the table and the map and fails at once, skipping
            // the queries below.
            if (!language.equals(Value.getPlatformInfo())) {
                MakeupCategoryDao.deleteAll(AppContext.getWritableDatabase());
                metadataById.clear();
                return Futures.immediateFailedFuture(new RuntimeException("language changed"));
            }
            int treeNodeCnt = treeNodes.size();
            for (int i = 0; i < treeNodeCnt; i++) {
                MakeupItemTreeManager.CategoryItem item = treeNodes.get(i);
                MakeupCategory cached = MakeupCategoryDao.query(AppContext.getReadableDatabase(), item.id);
                if (cached != null) {
                    metadataById.put(item.id, cached);
                }
            }
            // With five tree categories and four stored rows the read misses and the whole list is
            // fetched.
            if (metadataById.size() == treeNodes.size()) {
                List<MakeupCategory> filtered = collectCached();
                Log.d(getClass().getName(), " getFromCache:" + filtered);
                return Futures.immediateFuture(filtered);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        /**
         * Orders the result by the id list, which follows the tree categories.
         */
        private List<MakeupCategory> collectCached() {
            List<MakeupCategory> filtered = new ArrayList<>();
            for (long key : ids) {
                if (metadataById.containsKey(key)) {
                    filtered.add(metadataById.get(key));
                }
            }
            return filtered;
        }

        @Override
        public List<MakeupCategory> updateCache(CategoryResponse2 networkResponse) {
            if (networkResponse == null || CollectionUtils.isEmpty(networkResponse.getCategories())) {
                throw new NullPointerException("getCategoryResponse is null");
            }
            List<MakeupCategory> categoryList = networkResponse.getCategories();
            if (CollectionUtils.isEmpty(categoryList)) {
                throw new RuntimeException("category metadata response is empty");
            }
            for (int i = 0; i < categoryList.size(); i++) {
                MakeupCategory category = categoryList.get(i);
                if (category != null) {
                    // A category already in the map is updated in place and marked changed when
                    // its version differs, for example stored version 3 against response version
                    // 4; one not in the map is saved as a new row.
                    MakeupCategory cached = metadataById.get(category.getId());
                    if (cached != null) {
                        category.setChanged(cached.getVersion() != category.getVersion());
                        MakeupCategoryDao.update(AppContext.getWritableDatabase(), category);
                    } else {
                        MakeupCategoryDao.save(AppContext.getWritableDatabase(), category.getId(), category);
                    }
                }
            }
            // Recording the language lets the next read keep the rows written above.
            PreferenceHelper.setString("MAKEUP_CATEGORY_LANGUAGE", Value.getPlatformInfo());
            return categoryList;
        }

        /**
         * Current only when a stored entry exists and its version equals the tree's version for
         * that category.
         */
        private static boolean isUpToDate(MakeupCategory entry, MakeupItemTreeManager.CategoryItem c) {
            return entry != null && entry.getVersion() == c.version;
        }

        /**
         * True as soon as one tree category is missing from the map or out of date; an empty tree
         * gives false.
         */
        private boolean isChanged() {
            for (MakeupItemTreeManager.CategoryItem c : treeNodes) {
                if (!(metadataById.containsKey(c.id) && isUpToDate(metadataById.get(c.id), c))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(isChanged()).build();
        }

        @Override
        public String toString() {
            return "[GetMKCategoryMetadataHandler, key:" + ids + "]";
        }

        MakeupCategoryMetadataDataHandler(List<MakeupItemTreeManager.CategoryItem> treeItems) {
            treeNodes = treeItems;
            // Copied from the lazy transform view at construction; a null tree category makes idOf
            // throw here.
            ids = new ArrayList<>(Collections2.transform(treeItems, item -> idOf(item)));
        }

        private static Long idOf(MakeupItemTreeManager.CategoryItem node) {
            return ObjectUtils.requireNonNull(node).id;
        }
    }

    /**
     * Product guid lists for the color feature, kept by the shared helper from JSONCacheProviders.
     */
    static class PerfectColorProductsDataHandler extends AbstractNamedHandler<GuidListResponse, GuidListResponse> {
        PerfectColorProductsDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.productsForPerfectColorCacheHelper);
        }
    }

    /**
     * Skincare status kept by the shared helper from JSONCacheProviders.
     */
    static class SkincareStatusDataHandler extends AbstractNamedHandler<SkincareStatusResponse, SkincareStatusResponse> {
        SkincareStatusDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skincareStatusCacheHelper);
        }
    }

    /**
     * The skincare data list kept by the shared helper; its product and brand references drive the
     * per-item skincare handlers.
     */
    static class SkincareDataListDataHandler extends AbstractNamedHandler<SkincareDataList, SkincareDataList> {
        SkincareDataListDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skincareDataListCacheHelper);
        }
    }

    /**
     * Shopping link responses kept as JSON in a BannerAdUnitCache and rebuilt by parsing that JSON
     * text.
     */
    static final class ShoppingLinkDataHandler extends JsonBackedDataHandler<ShoppingLinkResponse, ShoppingLinkResponse> {
        ShoppingLinkDataHandler(BannerAdUnitCache cache) {
            super(cache);
        }

        protected ShoppingLinkResponse parseResponse(String json) {
            try {
                // Exceptions from the parsing constructor are rethrown unchecked, so
                // getFromCache's catch turns them into a failed future.
                return new ShoppingLinkResponse(json);
            } catch (Throwable e) {
                throw ExceptionUtils.unchecked(e);
            }
        }

        protected JSONObject toJsonObject(ShoppingLinkResponse networkResponse) {
            // Stores the response's own JSON form; fromNetwork below returns the response
            // unchanged.
            return networkResponse.toJson();
        }

        @Override
        protected ShoppingLinkResponse fromString(String json) {
            return parseResponse(json);
        }

        @Override
        protected JSONObject toJson(ShoppingLinkResponse networkResponse) {
            return toJsonObject(networkResponse);
        }

        @Override
        protected ShoppingLinkResponse fromNetwork(ShoppingLinkResponse networkResponse) {
            return networkResponse;
        }
    }

    /**
     * JSON record responses kept as JSON in a BannerAdUnitCache, parsed from text on read.
     */
    static final class JsonRecordDataHandler extends JsonBackedDataHandler<JsonRecordResponse, JsonRecordResponse> {
        JsonRecordDataHandler(BannerAdUnitCache cache) {
            super(cache);
        }

        protected JsonRecordResponse parseResponse(String json) {
            try {
                // A parse failure leaves here as an unchecked exception, which the base class
                // reports as a failed cache read.
                return new JsonRecordResponse(json);
            } catch (Throwable e) {
                throw ExceptionUtils.unchecked(e);
            }
        }

        protected JSONObject toJsonObject(JsonRecordResponse networkResponse) {
            return networkResponse.toJson();
        }

        @Override
        protected JsonRecordResponse fromString(String json) {
            return parseResponse(json);
        }

        @Override
        protected JSONObject toJson(JsonRecordResponse networkResponse) {
            return toJsonObject(networkResponse);
        }

        @Override
        protected JsonRecordResponse fromNetwork(JsonRecordResponse networkResponse) {
            return networkResponse;
        }
    }

    /**
     * Button post responses kept as JSON in a BannerAdUnitCache.
     */
    static final class ButtonPostDataHandler extends JsonBackedDataHandler<ButtonPostResponse, ButtonPostResponse> {
        ButtonPostDataHandler(BannerAdUnitCache cache) {
            super(cache);
        }

        protected ButtonPostResponse parseResponse(String json) {
            try {
                // Checked exceptions from the constructor are wrapped unchecked so they pass
                // through the abstract fromString signature.
                return new ButtonPostResponse(json);
            } catch (Throwable e) {
                throw ExceptionUtils.unchecked(e);
            }
        }

        protected JSONObject toJsonObject(ButtonPostResponse networkResponse) {
            return networkResponse.toJson();
        }

        @Override
        protected ButtonPostResponse fromString(String json) {
            return parseResponse(json);
        }

        @Override
        protected JSONObject toJson(ButtonPostResponse networkResponse) {
            return toJsonObject(networkResponse);
        }

        @Override
        protected ButtonPostResponse fromNetwork(ButtonPostResponse networkResponse) {
            return networkResponse;
        }
    }

    /**
     * JSON document responses kept as JSON in a BannerAdUnitCache, read back by parsing the stored
     * text.
     */
    static final class JsonDocumentDataHandler extends JsonBackedDataHandler<JsonDocumentResponse, JsonDocumentResponse> {
        JsonDocumentDataHandler(BannerAdUnitCache cache) {
            super(cache);
        }

        protected JsonDocumentResponse parseResponse(String json) {
            try {
                // Any constructor failure is rethrown unchecked and reaches getFromCache's catch.
                return new JsonDocumentResponse(json);
            } catch (Throwable e) {
                throw ExceptionUtils.unchecked(e);
            }
        }

        protected JSONObject toJsonObject(JsonDocumentResponse networkResponse) {
            return networkResponse.toJson();
        }

        @Override
        protected JsonDocumentResponse fromString(String json) {
            return parseResponse(json);
        }

        @Override
        protected JSONObject toJson(JsonDocumentResponse networkResponse) {
            return toJsonObject(networkResponse);
        }

        @Override
        protected JsonDocumentResponse fromNetwork(JsonDocumentResponse networkResponse) {
            return networkResponse;
        }
    }

    /**
     * Keeps a response read with Gson as its JSON in a BannerAdUnitCache.
     */
    abstract static class GsonAdUnitDataHandler<Response> extends JsonBackedDataHandler<Response, Response> {
        /**
         * The class Gson reads and writes, needed because the generic type is not known at
         * runtime.
         */
        private final Class<Response> type;

        GsonAdUnitDataHandler(BannerAdUnitCache cache, Class<Response> type) {
            super(cache);
            this.type = type;
        }

        @Override
        protected Response fromString(String json) {
            return GsonResponse.GSON.fromJson(json, type);
        }

        @Override
        protected JSONObject toJson(Response networkResponse) {
            try {
                // The response goes to a Gson string and then into an org.json object; a failure
                // is rethrown unchecked before anything is saved.
                return new JSONObject(GsonResponse.GSON.toJson(networkResponse, type));
            } catch (Throwable e) {
                throw ExceptionUtils.unchecked(e);
            }
        }

        @Override
        protected Response fromNetwork(Response networkResponse) {
            return networkResponse;
        }
    }

    /**
     * Default list responses kept through Gson in a BannerAdUnitCache.
     */
    static final class ExactMatchDataHandler extends GsonAdUnitDataHandler<DefaultListResponse> {
        ExactMatchDataHandler(BannerAdUnitCache cache) {
            super(cache, DefaultListResponse.class);
        }
    }

    /**
     * Home config responses kept through Gson in a BannerAdUnitCache.
     */
    static final class HomeConfigDataHandler extends GsonAdUnitDataHandler<HomeConfigResponse> {
        HomeConfigDataHandler(BannerAdUnitCache cache) {
            super(cache, HomeConfigResponse.class);
        }
    }

    /**
     * Shop item lists kept as JSON in a BannerAdUnitCache, with parsing done inline.
     */
    static final class LookDataHandler extends JsonBackedDataHandler<ShopItemListResponse, ShopItemListResponse> {
        LookDataHandler(BannerAdUnitCache cache) {
            super(cache);
        }

        @Override
        protected ShopItemListResponse fromString(String json) {
            try {
                // Parse failures are rethrown unchecked, which getFromCache reports as a failed
                // future.
                return new ShopItemListResponse(json);
            } catch (Throwable e) {
                throw ExceptionUtils.unchecked(e);
            }
        }

        @Override
        protected JSONObject toJson(ShopItemListResponse networkResponse) {
            return networkResponse.toJson();
        }

        @Override
        protected ShopItemListResponse fromNetwork(ShopItemListResponse networkResponse) {
            return networkResponse;
        }
    }

    /**
     * The brand order kept by the shared sku brand order helper.
     */
    static class BrandOrderDataHandler extends AbstractNamedHandler<CategoryResponse, CategoryResponse> {
        BrandOrderDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skuBrandOrderCacheHelper);
        }
    }

    /**
     * Filter settings for one brand and language tag, each pair getting its own cache from
     * BrandStoreSettingCache.
     */
    static final class SkuDataHandler extends AbstractNamedHandler<FilterSettingResponse, FilterSettingResponse> {
        SkuDataHandler(String brand, String languageTag) {
            super(SkuMetadataManager.BrandStoreSettingCache.create(brand, languageTag));
        }
    }

    /**
     * Racing mode settings kept by the shared helper from JSONCacheProviders.
     */
    static class RacingModeDataHandler extends AbstractNamedHandler<RacingModeResponse, RacingModeResponse> {
        RacingModeDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.racingModeHelper);
        }
    }

    /**
     * A pass-through for brand activation responses: always expired, read always misses, nothing
     * stored.
     */
    static final class BrandActivationDataHandler extends CacheStrategies.BaseStrategy<BrandActivationResponse, BrandActivationResponse> {
        BrandActivationDataHandler() {
        }

        @Override
        public ListenableFuture<BrandActivationResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public BrandActivationResponse updateCache(BrandActivationResponse networkResponse) {
            return networkResponse;
        }

        @Override
        public CacheControl getCacheControl() {
            return new CacheControl.Builder().setExpired(true).build();
        }
    }

    /**
     * Keeps the cache status through the shared statusHelper, which the notice and tree handlers
     * also load, and pushes badge data from each new status.
     */
    public static class StatusDataHandler extends AbstractPriorityHandler<CacheStatus, CacheStatus> {
        StatusDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.statusHelper);
        }

        @Override
        public CacheControl getCacheControl() {
            return super.getCacheControl();
        }

        @Override
        public CacheStatus updateCache(CacheStatus response) {
            // The status is saved before the badge state is updated, so a failing save leaves the
            // badge state unchanged.
            CacheStatus status = super.updateCache(response);

            NetworkManager manager = NetworkManager.getInstance();
            long beautyTipTimestamp = response.getBeautyTipTimestamp();
            // Maps each category id to its highest film id; a category listed twice keeps the
            // later value, and no category list gives an empty map.
            Map<Long, Long> beautyTipData = new HashMap<>();
            Collection<CategoryInfo> infos = response.getCategoryInfos();
            if (infos != null) {
                for (CategoryInfo info : infos) {
                    long filmId = info.getMaxFilmId();
                    beautyTipData.put(info.getCategoryId(), filmId);
                }
            }
            manager.getNewBadgeState().setBadgeData(NewBadgeState.BadgeDataType.BeautyTip, beautyTipTimestamp, BeautyTipCategoryActivity.BADGE_CATEGORY, beautyTipData);
            long extraTimestamp = response.getExtraTimestamp();
            // The extra badge timestamp is taken from the response as received.
            manager.getNewBadgeState().setBadgeTimestamp(NewBadgeState.BadgeDataType.Extra, extraTimestamp);

            recordStatus(status);
            return status;
        }

        private void recordStatus(CacheStatus cacheStatus) {
            CacheStatus.MKTreeStatus treeStatusObject = null;
            MKCategoryV2Status mkCategoryV2StatusObject = cacheStatus != null ? cacheStatus.getCategoryV2Status() : null;
            if (cacheStatus != null) {
                treeStatusObject = cacheStatus.getTreeStatus();
            }
            if (treeStatusObject != null) {
                treeStatusObject.getTimestamp();
            }
            if (mkCategoryV2StatusObject != null) {
                mkCategoryV2StatusObject.getLastModified();
            }
        }

        @Override
        public String toString() {
            return "[GetStatusDataHandler]";
        }
    }

    /**
     * Event records for a list of product ids, loaded and saved through a TemplateCacheHelper
     * built for those ids.
     */
    static final class ProductIdListDataHandler extends CacheStrategies.BaseStrategy<List<EventRecord>, TemplateListResponse> {
        private final CacheProviders.TemplateCacheHelper provider;

        ProductIdListDataHandler(List<String> productIds) {
            this.provider = new CacheProviders.TemplateCacheHelper(productIds);
        }

        @Override
        public CacheControl getCacheControl() {
            // Expired exactly when the helper loads nothing, so the helper is loaded here and
            // again in getFromCache.
            return new CacheControl.Builder().setExpired(this.provider.load() == null).build();
        }

        @Override
        public ListenableFuture<List<EventRecord>> getFromCache() {
            List<EventRecord> p = this.provider.load();
            if (p != null) {
                return Futures.immediateFuture(p);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public List<EventRecord> updateCache(TemplateListResponse templateListResponse) {
            // The helper both stores the template list and produces the returned records.
            return this.provider.save(templateListResponse);
        }
    }

    /**
     * Subscription ids kept as a string in the key-value store, with expiry decided by the
     * purchase preferences.
     */
    static class SubscriptionIdsDataHandler extends CacheStrategies.BaseStrategy<ArrayList<String>, GetSubscriptionIdsResponse> {
        SubscriptionIdsDataHandler() {
        }

        @Override
        public CacheControl getCacheControl() {
            // Expired whenever PurchasePreferences.canRequestSubscriptionId returns true.
            return new CacheControl.Builder().setExpired(PurchasePreferences.canRequestSubscriptionId()).build();
        }

        @Override
        public ListenableFuture<ArrayList<String>> getFromCache() {
            ArrayList<String> subIds;
            try {
                // Parsing failures, a missing value and a null result all give an empty list, so
                // this read never fails.
                subIds = Model.parse(GetSubscriptionIdsResponse.class, KeyValueStore.getInstance().getString("KEY_YMK_SUBSCRIPTION_ID")).result;
                if (subIds == null) {
                    subIds = new ArrayList<>();
                }
            } catch (Exception e) {
                subIds = new ArrayList<>();
            }
            return Futures.immediateFuture(subIds);
        }

        @Override
        public ArrayList<String> updateCache(GetSubscriptionIdsResponse networkResponse) {
            // The request time is written before the response is stored.
            PurchasePreferences.setLastRequestGetSubscriptionId(System.currentTimeMillis());
            KeyValueStore.getInstance().putString("KEY_YMK_SUBSCRIPTION_ID", networkResponse.toString());
            ArrayList<String> subIds = new ArrayList<>();
            // A response without a result returns an empty list rather than null.
            if (networkResponse.result != null) {
                subIds = networkResponse.result;
            }
            return subIds;
        }
    }

    /**
     * Banner item lists for one ad unit and placement; results go to BannerPrefs, and only the
     * default landing brand unit also goes to the shared banner helper.
     */
    static class BannerDataHandler extends CacheStrategies.BaseStrategy<ItemListResponse, ItemListResponse> {
        private final String adUnit;
        private final String placement;
        private final CacheProviders.BannerHelper cache;

        @Override
        public CacheControl getCacheControl() {
            return this.cache.getStore().getStrategy().getDefaultControl();
        }

        @Override
        public ListenableFuture<ItemListResponse> getFromCache() {
            // Whatever the shared helper loads is returned as a success, including null, so this
            // read does not report a miss.
            return Futures.immediateFuture(this.cache.load());
        }

        @Override
        public ItemListResponse updateCache(ItemListResponse networkResponse) {
            // The JSON and the request time are stored only when BannerUtils.needsRefresh returns
            // false for this unit, placement and response.
            if (!BannerUtils.needsRefresh(this.adUnit, this.placement, networkResponse)) {
                String json = BannerRequests.gson.toJson(networkResponse, ItemListResponse.class);
                BannerPrefs.saveResult(this.adUnit, json);
                BannerPrefs.setLastRequestTime(this.adUnit, System.currentTimeMillis());
            }
            // Only this unit's responses are saved to the shared helper, so this class gives
            // getFromCache no data from other units.
            if (BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType().equals(this.adUnit)) {
                this.cache.save(networkResponse);
            }
            return networkResponse;
        }

        BannerDataHandler(String adUnit, String placement) {
            this.cache = CacheProviders.JSONCacheProviders.INSTANCE.bannerCacheHelper;
            this.adUnit = adUnit;
            this.placement = placement;
        }
    }

    /**
     * Promotion pages kept one JSON entry per page id in the shared promotion page cache, read
     * back as a map keyed by id.
     */
    static class PromotionPageDataHandler extends CacheStrategies.BaseStrategy<PromotionResponse.PromotionPageMap, PromotionResponse> {
        private final JsonCache cache;
        private final Collection<String> keys;

        @Override
        public CacheControl getCacheControl() {
            // The control is built with no flags set.
            return new CacheControl.Builder().build();
        }

        @Override
        public ListenableFuture<PromotionResponse.PromotionPageMap> getFromCache() {
            try {
                Map<String, PromotionResponse.PromotionPage> cached = new HashMap<>();
                for (String key : this.keys) {
                    // Any page that cannot be built, such as one with no stored entry, fails the
                    // whole read.
                    cached.put(key, new PromotionResponse.PromotionPage(this.cache.get(key)));
                }
                return Futures.immediateFuture(PromotionResponse.PromotionPageMap.of(cached));
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        @Override
        public PromotionResponse.PromotionPageMap updateCache(PromotionResponse networkResponse) {
            // Only the requested ids present in the response are stored; the returned map is built
            // from the whole response.
            for (String id : this.keys) {
                PromotionResponse.PromotionPage page = networkResponse.getPage(id);
                if (page != null) {
                    this.cache.put(id, page.json);
                }
            }
            return PromotionResponse.PromotionPageMap.from(networkResponse);
        }

        PromotionPageDataHandler(Collection<String> ids) {
            this.cache = CacheProviders.JSONCacheProviders.INSTANCE.promotionPageCache;
            this.keys = ObjectUtils.requireNonNull(ids);
        }
    }

    /**
     * Makeup collections for one key, kept by MakeupCollectionHelper.
     */
    static class KeyedTemplateDataHandler extends AbstractTypedHandler<CollectionResponse, CollectionResponse> {
        KeyedTemplateDataHandler(String key) {
            super(new CacheProviders.MakeupCollectionHelper(key));
        }
    }

    /**
     * Luxury status guarded by the LUXURY_STATUS modified date.
     */
    static final class LuxuryStatusDataHandler extends ModifiedDateDataHandler<LuxuryStatusResponse> {

        LuxuryStatusDataHandler(long ts) {
            super(ts, ModifiedDateCacheUtils.LUXURY_STATUS, new JsonConverter<LuxuryStatusResponse>() {
                @Override
                public LuxuryStatusResponse fromJson(JSONObject json) {
                    try {
                        return new LuxuryStatusResponse(json.toString());
                    } catch (Throwable e) {
                        throw ExceptionUtils.unchecked(e);
                    }
                }

                @Override
                public JSONObject toJson(LuxuryStatusResponse v) {
                    // A status with no customer ids is refused; ModifiedDateDataHandler swallows
                    // this, so the date is not advanced and the next request is still expired.
                    if (CollectionUtils.isEmpty((Collection) v.getCustomerIds())) {
                        throw new IllegalArgumentException("No customer id");
                    }
                    return ObjectUtils.requireNonNull(v.toJson());
                }
            });
        }
    }

    /**
     * Customer info by app guarded by the CUSTOMER_STATUS modified date.
     */
    static final class CustomerStatusDataHandler extends ModifiedDateDataHandler<CustomerInfoByAppResponse> {

        CustomerStatusDataHandler(long ts) {
            super(ts, ModifiedDateCacheUtils.CUSTOMER_STATUS, new JsonConverter<CustomerInfoByAppResponse>() {
                @Override
                public CustomerInfoByAppResponse fromJson(JSONObject json) {
                    try {
                        return new CustomerInfoByAppResponse(json.toString());
                    } catch (Throwable e) {
                        throw ExceptionUtils.unchecked(e);
                    }
                }

                @Override
                public JSONObject toJson(CustomerInfoByAppResponse v) {
                    // A response without customers is refused, leaving the stored copy and its
                    // date as they were.
                    if (CollectionUtils.isEmpty(v.getCustomers())) {
                        throw new IllegalArgumentException("No customer");
                    }
                    return ObjectUtils.requireNonNull(v.toJson());
                }
            });
        }
    }

    /**
     * The two conversions ModifiedDateDataHandler needs to store and restore a response as a
     * JSONObject.
     */
    private interface JsonConverter<Response> {
        JSONObject toJson(Response response);

        Response fromJson(JSONObject jSONObject);
    }

    /**
     * Turns the launcher feed into the ordered list of local card names, storing the raw feed
     * through LauncherFeedHelper.
     */
    public static final class LaunchCardDataHandler extends CacheStrategies.BaseStrategy<List<String>, GetLauncherFeedResponse> {
        private final CacheProviders.LauncherFeedHelper provider = new CacheProviders.LauncherFeedHelper();
        /**
         * The cards shown when there is no feed or the feed has no items.
         */
        private final String[] defaultCards = new String[]{"card_horoscope", "card_live_brand_schedule", "card_live_schedule", "card_target", "card_feature_room", "card_trending"};

        @Override
        public CacheControl getCacheControl() {
            return this.provider.getCache().getStrategy().getStatusControl();
        }

        @Override
        public ListenableFuture<List<String>> getFromCache() {
            // A missing stored feed gives the default cards, so this read never reports a miss.
            return Futures.immediateFuture(filterCards((GetLauncherFeedResponse) this.provider.load()));
        }

        @Override
        public List<String> updateCache(GetLauncherFeedResponse networkResponse) {
            // The raw feed is stored and the mapped card names are returned.
            this.provider.save(networkResponse);
            return filterCards(networkResponse);
        }

        private List<String> filterCards(GetLauncherFeedResponse networkResponse) {
            List<String> cache = Arrays.asList(this.defaultCards);
            List<String> newCards;
            // Defaults apply only to a missing or empty feed; a feed whose ids are all unknown
            // maps to an empty list.
            if (networkResponse == null || CollectionUtils.isEmpty((Collection) networkResponse.getResultItems())) {
                newCards = cache;
            } else {
                newCards = mapCardIds(networkResponse.getResultItems());
            }
            return newCards;
        }

        private static List<String> mapCardIds(Iterable<GetLauncherFeedResponse.ResultListItem> items) {
            List<String> output = new ArrayList<>();
            if (items != null) {
                for (GetLauncherFeedResponse.ResultListItem item : items) {
                    // Null items and items without a card id are skipped, unknown ids are dropped
                    // and repeats are kept; for example action_card then trending gives
                    // card_target, card_feature_room, card_trending.
                    if (!(item == null || item.cardId == null)) {
                        switch (item.cardId) {
                            case "daily_horoscope":
                                output.add("card_horoscope");
                                break;
                            case "live_banner_1":
                                output.add("card_live_schedule");
                                break;
                            case "action_card":
                                output.add("card_target");
                                output.add("card_feature_room");
                                break;
                            case "trending":
                                output.add("card_trending");
                                break;
                            case "training":
                                output.add("card_live_brand_schedule");
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            Log.d("LaunchCard original:" + output);
            // With the preference set and no live schedule card, one is added right after the
            // brand schedule card, or at the end; for example card_horoscope,
            // card_live_brand_schedule, card_trending gets it at position 2.
            if (BeautyCirclePreferences.get().getBoolean("pref_force_enable", false)) {
                if (!output.contains("card_live_schedule")) {
                    int livePrePos = output.indexOf("card_live_brand_schedule");
                    if (livePrePos != -1) {
                        livePrePos++;
                        output.add(livePrePos, "card_live_schedule");
                        Log.d("LaunchCard No Live Card, insert After card_live_schedule, Pos:" + livePrePos);
                    } else {
                        output.add("card_live_schedule");
                        Log.d("LaunchCard No Live Card, Add card at last Pos.");
                    }
                }
                Log.d("LaunchCard (Force Live):" + output);
            }
            return output;
        }
    }

    /**
     * The failure used by most handlers here for a read that finds no usable data, distinct from
     * an exception thrown while reading.
     */
    public static final class CacheMissingException extends RuntimeException {
    }

}
