/*
 * Builds the app's server requests as small task objects, each a CachedNetworkRequest subclass
 * that holds its own parameters and turns them into a Single in buildRequest. Most buildRequest
 * methods make a RequestTask.Builder, either from RequestBuilderHelper or through createTask, run
 * it through executeRequest, and hand that deferred call together with a data handler to the
 * inherited cacheStrategy. A few skip the strategy and return the network call directly. Builders
 * made by createTask share one callback that logs any response whose JSON status is not "ok". The
 * usual order is: construct, optionally set strategy or priority, call buildRequest, then
 * subscribe, which is when priority and option are applied.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache;

import static com.pf.common.precondition.Checks.requireNonNull;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event.EventRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.FilmRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupCategory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.AiRecommendRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.BannerRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.BrandActivationRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.BrandPayloadRequest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.BrandSwitchRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.CustomerRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.DateRangeRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.GetMakeupItemByGuids;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.ItemByIdRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.MailRequest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.MakeupCollectionRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.NamesRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.S3UploadRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.SkuSetTypeRequest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.StoreRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.SubscriptionIdsRequest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.TimestampRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.UploadForAiBaRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.UploadForAiRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.WarmUpRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.RacingModeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandCheckResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandPayloadResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ButtonPostResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GuidListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryPageResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.PromotionResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ContestResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerInfoByAppResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.NoticeListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.DefaultListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.FilterSettingResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.HomeConfigResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemByIdResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemUrlResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.JsonBaseResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ShopItemListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ProductResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendationList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ServiceConfigResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ShoppingLinkResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetTypeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.StoreResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SuggestionList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetDeviceInfoResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuUpdateResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TimestampResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TreeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareBrandList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareDataList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareProductList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareStatusResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuCaches.SkuByIdCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuCaches.SkuByRequestCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuCaches.SkuListCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuCaches.SkuResult;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuCaches.SkuTreeDataHandler;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.RequestSkuTask.SkuRequestSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BannerAdUnitCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.gson.GsonHelper;
import com.pf.common.gson.KeepAnnotation;
import com.pf.common.network.CacheableTask;
import com.pf.common.network.NetworkRequest;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseParser;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UriProvider;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.UriBuilder;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Only static members and nested types live here; no instance state is read or written by any
 * shown member.
 */
public final class NetworkRequestFactory {
    /**
     * Held once for the whole class, so every executeRequest call passes this same io scheduler to
     * RequestTask.execute as its second scheduler, beside NetworkSchedulers.get().
     */
    private static final Scheduler scheduler = Schedulers.io();

    /**
     * Gson target for the status check: only the status field is declared, so every other field in
     * a response body is ignored when it is parsed.
     */
    @KeepAnnotation
    private static final class StatusResponse {
        private final String status;

        /**
         * Gson builds the object through this no-argument constructor and then sets status only if
         * the body has that key, so a body without status keeps the value set here and fails the
         * "ok" check.
         */
        private StatusResponse() {
            status = "";
        }
    }

    /**
     * It only writes error logs and returns nothing; it has no way to mark a response as failed,
     * so the task's own parser still decides the result.
     */
    private static void checkResponse(final String url, final String response) {
        // An empty body is logged and returned early, so Gson is never asked to parse it.
        if (StringUtils.isEmpty(response)) {
            Log.e("RequestTask", "URL:" + url + ", failed with empty response");
            return;
        }

        // Parsing happens again here on the raw text, separate from the task's own parser; text
        // that is not valid JSON makes Gson throw rather than log.
        StatusResponse statusResponse = GsonHelper.GSON.fromJson(response, StatusResponse.class);
        // The comparison ignores case: {"status":"OK"} passes, while {"status":"fail"}, {} or a
        // body that Gson reads as null (such as the JSON literal null) are all logged with the
        // full body.
        if (statusResponse == null || !"ok".equalsIgnoreCase(statusResponse.status)) {
            Log.e("RequestTask", "URL:" + url + ", failed with wrong status. " + response);
        }
    }

    /**
     * One shared callback instance, made from a method reference, so every builder from createTask
     * uses the same check.
     */
    private static final RequestTask.ResponseCallback responseChecker = NetworkRequestFactory::checkResponse;

    /**
     * Every builder from here carries the status-logging callback; it is returned unexecuted so
     * callers can chain more settings, as GetRecommendProductsFactory and GetStringPairRequest
     * chain setMethod, before executeRequest runs it.
     */
    public static <Result> RequestTask.Builder<Result> createTask(final NetworkRequest request, final ResponseParser<Result> parser) {
        return (new RequestTask.Builder<>(request, parser)).setResponseCallback(responseChecker);
    }

    /**
     * Returns the string list from the subscription ids endpoint, with no way for the caller to
     * pick a cache strategy or priority.
     */
    public static Single<ArrayList<String>> fetchStringList() {
        // Fixed here, so this list is always asked through the ALWAYS_NETWORK strategy.
        final CacheStrategies.Strategy strategy = CacheStrategies.Strategy.ALWAYS_NETWORK;
        // Strategy and priority are set before buildRequest; priority is read again by
        // executeRequest only when the Single is subscribed. subscribeOn moves that subscription,
        // including the deferred builder setup, onto computation threads, and observeOn delivers
        // the result there too.
        return new FetchSubscriptionIds().setCacheStrategy(strategy)
                .setPriority(NetworkTaskManager.TaskPriority.NORMAL)
                .buildRequest()
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation());
    }

    /**
     * Private and only built by fetchStringList in this class.
     */
    private static class FetchSubscriptionIds extends CachedNetworkRequest<ArrayList<String>> {

        @Override
        public Single<ArrayList<String>> buildRequest() {
            // The handler and the network call are passed together, so what the caller receives is
            // whatever the chosen strategy builds from the two.
            return cacheStrategy.apply(new DataHandlers.SubscriptionIdsDataHandler(), executeRequest(SubscriptionIdsRequest.newRequest()));
        }
    }

    /**
     * Base type for every request here: subclasses keep their parameters in fields and implement
     * buildRequest, while the inherited cacheStrategy, priority and requestOption fields are
     * shared through executeRequest.
     */
    public static abstract class CachedNetworkRequest<T> extends CacheableTask<T> {

        // Runs the task lazily with this request's settings; parsing happens on the shared scheduler.
        final <NetworkResponse> Single<NetworkResponse> executeRequest(final RequestTask.Builder<NetworkResponse> request) {
            // Nothing is sent until the Single is subscribed, and each subscription runs this
            // lambda again, so priority and requestOption are read at subscribe time; a priority
            // set after buildRequest but before subscribe still takes effect. The same builder
            // object is reused across subscriptions and is updated each time.
            return Single.defer(() -> {
                // Priority is always copied onto the builder, overwriting whatever it held before.
                request.setPriority(priority);
                // A null option leaves the builder's own option as it was, so only a set option
                // overrides it.
                if (requestOption != null) {
                    request.setOption(requestOption);
                }
                // Network work goes to the NetworkSchedulers scheduler and the shared io scheduler
                // is passed as the second one.
                return request.execute(NetworkSchedulers.get(), scheduler);
            });
        }
    }

    /**
     * Looks up makeup item metadata for a set of item ids, with optional nested and hidden items.
     */
    public static class GetItemMetadata extends CachedNetworkRequest<List<MakeupItemMetadata>> {
        /**
         * Never null, checked in the three-argument constructor that the shorter ones delegate to.
         */
        private final Collection<String> ids;
        private final boolean includeNested;
        private final boolean includeHidden;

        /**
         * Both flags default to false.
         */
        public GetItemMetadata(final Collection<String> itemIds) {
            this(itemIds, false, false);
        }

        /**
         * Hidden items default to false.
         */
        public GetItemMetadata(final Collection<String> itemIds, final boolean includeNested) {
            this(itemIds, includeNested, false);
        }

        public GetItemMetadata(final Collection<String> itemIds, final boolean includeNested, final boolean includeHidden) {
            // A null collection fails here at construction instead of later inside buildRequest.
            ids = requireNonNull(itemIds);
            this.includeNested = includeNested;
            this.includeHidden = includeHidden;
        }

        @Override
        public Single<List<MakeupItemMetadata>> buildRequest() {
            // The handler and the request receive the same ids, so cached and fetched data cover
            // one set; the second argument true and Relation.NONE are fixed for every call.
            return cacheStrategy.apply(new DataHandlers.MakeupItemMetadataDataHandler(ids), executeRequest(RequestBuilderHelper.buildMakeupItemsByGuidsRequest(ids, true, GetMakeupItemByGuids.Relation.NONE, includeNested, includeHidden)));
        }
    }

    /**
     * Looks up metadata for tree nodes by their numeric ids, keeping the whole nodes for the data
     * handler.
     */
    public static class GetItemMetadataTree extends CachedNetworkRequest<List<MakeupItemMetadata>> {
        /**
         * Not null-checked; a null list fails only when buildRequest transforms it.
         */
        private final List<MakeupItemTreeManager.TreeItem> nodes;

        public GetItemMetadataTree(final List<MakeupItemTreeManager.TreeItem> nodes) {
            this.nodes = nodes;
        }

        @Override
        public Single<List<MakeupItemMetadata>> buildRequest() {
            // Collections2.transform gives a lazy view, so ids are read from nodes each time the
            // view is iterated, not copied here; a null node throws NullPointerException on
            // node.id at that moment.
            final Collection<Long> ids = Collections2.transform(nodes, new Function<MakeupItemTreeManager.TreeItem, Long>() {
                @Override
                public Long apply(final MakeupItemTreeManager.TreeItem node) {
                    return node.id;
                }
            });
            // The handler gets the full nodes while the request gets only their ids, so both stay
            // tied to the same list.
            return cacheStrategy.apply(new DataHandlers.MakeupItemTreeMetadataDataHandler(nodes), executeRequest(RequestBuilderHelper.buildMakeupItemsByIdsRequest(ids)));
        }
    }

    /**
     * Same pattern as GetItemMetadataTree, for category nodes and the categories endpoint.
     */
    public static class MakeupCategoryFetch extends CachedNetworkRequest<List<MakeupCategory>> {
        private final List<MakeupItemTreeManager.CategoryItem> nodes;

        public MakeupCategoryFetch(final List<MakeupItemTreeManager.CategoryItem> nodes) {
            this.nodes = nodes;
        }

        @Override
        public Single<List<MakeupCategory>> buildRequest() {
            // Lazy view over nodes, as in GetItemMetadataTree; each id is read from the node when
            // the request builder iterates the view.
            final Collection<Long> ids = Collections2.transform(nodes, new Function<MakeupItemTreeManager.CategoryItem, Long>() {
                @Override
                public Long apply(final MakeupItemTreeManager.CategoryItem node) {
                    return node.id;
                }
            });
            // Handler keeps full category nodes, request carries only their ids.
            return cacheStrategy.apply(new DataHandlers.MakeupCategoryMetadataDataHandler(nodes), executeRequest(RequestBuilderHelper.buildCategoriesRequest(ids)));
        }
    }

    /**
     * Fetches the cache status with no parameters; the strategy decides whether the
     * StatusDataHandler's data or the network answer is used.
     */
    public static class MakeupListFetch extends CachedNetworkRequest<CacheStatus> {

        @Override
        public Single<CacheStatus> buildRequest() {
            return cacheStrategy.apply(new DataHandlers.StatusDataHandler(), executeRequest(RequestBuilderHelper.buildCacheStatusRequest()));
        }
    }

    /**
     * Fetches a brand's display tree for one display type, changed since lastModified.
     */
    public static class MakeupListFetchTask extends CachedNetworkRequest<TreeResponse> {
        private final String brandId;
        private final long lastModified;
        private final MakeupItemTreeManager.DisplayMakeupType displayType;

        public MakeupListFetchTask(final String brandId, final long lastModified, final MakeupItemTreeManager.DisplayMakeupType displayType) {
            this.brandId = brandId;
            this.lastModified = lastModified;
            this.displayType = displayType;
        }

        @Override
        public Single<TreeResponse> buildRequest() {
            // displayType goes to both the handler and the request, so trees for different display
            // types are handled apart; brandId and lastModified are only sent in the request.
            return cacheStrategy.apply(new DataHandlers.TreeDataHandler(displayType), executeRequest(RequestBuilderHelper.buildBrandDisplayItemsRequest(brandId, lastModified, displayType)));
        }
    }

    /**
     * Same names lookup as ItemUrlFetch, but with the strategy fixed inside buildRequest.
     */
    public static class ItemUrlNetworkFetch extends ItemUrlFetch {

        public ItemUrlNetworkFetch(final List<String> names) {
            super(names);
        }

        @Override
        public Single<ItemUrlResponse> buildRequest() {
            // Builds the same key string that ItemUrlFetch would build for these names.
            final UriBuilder uriBuilder = NamesRequests.namesRequest(names).get();
            // ALWAYS_NETWORK is applied directly instead of the inherited cacheStrategy, so any
            // strategy set on this object is never consulted. The raw Collection cast hands the
            // names list to the builder as is.
            return CacheStrategies.Strategy.ALWAYS_NETWORK.apply(new DataHandlers.DownloadItemDataHandler(uriBuilder.build()), executeRequest(RequestBuilderHelper.buildNamedItemsRequest((Collection) names)));
        }
    }

    /**
     * Fetches download URLs for items named in a list, keyed in the handler by the names request
     * URI.
     */
    public static class ItemUrlFetch extends CachedNetworkRequest<ItemUrlResponse> {
        /**
         * Protected so ItemUrlNetworkFetch can read the same names; not null-checked.
         */
        protected final List<String> names;

        public ItemUrlFetch(final List<String> names) {
            this.names = names;
        }

        @Override
        public Single<ItemUrlResponse> buildRequest() {
            // The URI string from NamesRequests serves only as the handler's key; the request
            // actually sent comes from RequestBuilderHelper on the same names.
            final UriBuilder uriBuilder = NamesRequests.namesRequest(names).get();
            return cacheStrategy.apply(new DataHandlers.DownloadItemDataHandler(uriBuilder.build()), executeRequest(RequestBuilderHelper.buildNamedItemsRequest((Collection) names)));
        }
    }

    /**
     * Fetches one page of a category's makeup items in a given order.
     */
    public static class MakeupItemListFetch extends CachedNetworkRequest<MakeupItemResponse> {
        private final long categoryId;
        private final int startIndex;
        private final int count;
        private final GetMakeupItemList.Order order;

        public MakeupItemListFetch(final long categoryId, final int startIndex, final int count, final GetMakeupItemList.Order order) {
            this.categoryId = categoryId;
            this.startIndex = startIndex;
            this.count = count;
            // Only order is checked for null; categoryId, startIndex and count are passed on
            // unchecked.
            this.order = requireNonNull(order);
        }

        @Override
        public Single<MakeupItemResponse> buildRequest() {
            // Built before the handler so its URI can be read as the key for that handler.
            final RequestTask.Builder<MakeupItemResponse> task = RequestBuilderHelper.buildMakeupItemListRequest(categoryId, startIndex, count, order);
            // The key is the built URI of the very task that is executed, so two fetches with the
            // same four arguments share a key, and any argument the builder places in the URI
            // changes it.
            return cacheStrategy.apply(new DataHandlers.MakeupItemListDataHandler(task.getRequest().get().build()), executeRequest(task));
        }
    }

    /**
     * Fetches the SKU list of one tree id under the given request settings.
     */
    public static class SkuTreeFetch extends CachedNetworkRequest<SkuListResponse> {
        private final String treeId;
        private final SkuRequestSettings settings;

        public SkuTreeFetch(final String treeId, final SkuRequestSettings settings) {
            // Both the tree id and the settings must be non-null; they fail here rather than in
            // buildRequest.
            this.treeId = requireNonNull(treeId);
            this.settings = requireNonNull(settings);
        }

        @Override
        public Single<SkuListResponse> buildRequest() {
            // The handler gets settings.response as its own argument as well as the whole
            // settings, read when buildRequest runs.
            return cacheStrategy.apply(new SkuTreeDataHandler(settings.response, treeId, settings), executeRequest(RequestBuilderHelper.buildTypedSkuSettingRequest(treeId, settings)));
        }
    }

    /**
     * Fetches makeup collections by id.
     */
    public static class CollectionRequest extends CachedNetworkRequest<CollectionResponse> {
        private final List<String> collectionIds;

        public CollectionRequest(final List<String> collectionIds) {
            this.collectionIds = requireNonNull(collectionIds);
        }

        @Override
        public Single<CollectionResponse> buildRequest() {
            // The key string comes from MakeupCollectionRequests, while the request that is sent
            // is built by buildReceiptsRequest from the same ids.
            final String request = MakeupCollectionRequests.makeupCollectionRequest(collectionIds).get().build();
            return cacheStrategy.apply(new DataHandlers.KeyedTemplateDataHandler(request), executeRequest(RequestBuilderHelper.buildReceiptsRequest(collectionIds)));
        }
    }

    /**
     * Uploads a file under the given name, folder and file name; no data handler is involved.
     */
    public static class UploadFetch extends CachedNetworkRequest<JsonBaseResponse> {

        private final String name;
        private final File file;
        private final String folder;
        private final String fileName;

        public UploadFetch(final String name, final File file, final String folder, final String fileName) {
            this.name = name;
            this.file = file;
            this.folder = folder;
            this.fileName = fileName;
        }

        @Override
        public Single<JsonBaseResponse> buildRequest() {
            // The inherited cacheStrategy is not consulted, so every subscription performs the
            // upload; none of the four fields are null-checked.
            return executeRequest(RequestBuilderHelper.buildUploadRequest(name, file, folder, fileName));
        }
    }

    /**
     * Uploads a file with its modified time and returns a recommendation list.
     */
    public static class UploadForAiBaFetch extends CachedNetworkRequest<RecommendationList> {
        private final File file;
        private final long lastModified;

        public UploadForAiBaFetch(final File file, final long lastModified) {
            this.file = requireNonNull(file);
            this.lastModified = lastModified;
        }

        @Override
        public Single<RecommendationList> buildRequest() {
            // Built through createTask, so the status-logging callback is attached, with the
            // loader from UploadForAiBaRequests as parser.
            return cacheStrategy.apply(new DataHandlers.RecommendationListDataHandler(), executeRequest(createTask(UploadForAiBaRequests.createUploadRequest(file, lastModified), UploadForAiBaRequests.getLoader())));
        }
    }

    /**
     * Looks up filter settings for one sku in one locale.
     */
    public static class BrandActivationRequest extends CachedNetworkRequest<FilterSettingResponse> {
        private final String sku;
        private final String locale;

        public BrandActivationRequest(final String sku, final String locale) {
            this.sku = requireNonNull(sku);
            this.locale = requireNonNull(locale);
        }

        @Override
        public Single<FilterSettingResponse> buildRequest() {
            // The handler is keyed on both sku and locale, so the same sku in two locales is
            // handled as two entries.
            return cacheStrategy.apply(new DataHandlers.SkuDataHandler(sku, locale), executeRequest(RequestBuilderHelper.buildLookupRequest(sku, locale)));
        }
    }

    /**
     * Sends a payload string for a brand and parses the reply with BrandPayloadRequest's
     * converter.
     */
    public static class BrandPayloadFetch extends CachedNetworkRequest<BrandPayloadResponse> {
        private final String brandId;
        private final String payload;

        public BrandPayloadFetch(final String brandId, final String payload) {
            // Both values must be non-null at construction.
            this.brandId = requireNonNull(brandId);
            this.payload = requireNonNull(payload);
        }

        @Override
        public Single<BrandPayloadResponse> buildRequest() {
            // createTask adds the status-logging callback around the converter from
            // BrandPayloadRequest.
            return cacheStrategy.apply(new DataHandlers.BrandPayloadDataHandler(), executeRequest(createTask(BrandPayloadRequest.createBrandPayloadRequest(brandId, payload), BrandPayloadRequest.createResponseConverter())));
        }
    }

    /**
     * Fetches brand activation for a brand, country and language, all required.
     */
    public static class BrandActivationFetch extends CachedNetworkRequest<BrandActivationResponse> {
        private final String brandId;
        private final String countryCode;
        private final String language;

        public BrandActivationFetch(final String brandId, final String countryCode, final String language) {
            this.brandId = requireNonNull(brandId);
            this.countryCode = requireNonNull(countryCode);
            this.language = requireNonNull(language);
        }

        @Override
        public Single<BrandActivationResponse> buildRequest() {
            // Request and parser both come from BrandActivationRequests; the handler takes no
            // arguments, so it is not keyed on any of the three values.
            return cacheStrategy.apply(new DataHandlers.BrandActivationDataHandler(), executeRequest(createTask(BrandActivationRequests.brandActivationRequest(brandId, countryCode, language), BrandActivationRequests.brandActivationParser())));
        }
    }

    /**
     * Uploads a file through S3UploadRequests and maps the answer to a BrandResponseMapper.
     */
    public static class FileUploadRequest extends CachedNetworkRequest<BrandResponseMapper> {
        private final File file;
        private final boolean secure;
        private final String prefix;
        private final String suffix;

        public FileUploadRequest(final File file) {
            // The one-argument form passes false and empty prefix and suffix strings.
            this(file, false, "", "");
        }

        public FileUploadRequest(final File file,
                                 final boolean secure,
                                 final String prefix,
                                 final String suffix) {
            // file, prefix and suffix must be non-null; secure is a primitive and needs no check.
            this.file = requireNonNull(file);
            this.secure = secure;
            this.prefix = requireNonNull(prefix);
            this.suffix = requireNonNull(suffix);
        }

        @Override
        public Single<BrandResponseMapper> buildRequest() {
            // All four fields go to the upload request; the handler takes none of them.
            return cacheStrategy.apply(new DataHandlers.BrandMapperDataHandler(), executeRequest(createTask(S3UploadRequests.s3UploadRequest(file,
                    secure, prefix, suffix), S3UploadRequests.s3UploadParser())));
        }
    }

    /**
     * Uploads a file through the UploadForAiRequests endpoint instead of S3UploadRequests, with
     * its own handler.
     */
    public static class FileUploadRequest2 extends CachedNetworkRequest<BrandResponseMapper> {
        private final File file;

        public FileUploadRequest2(final File file) {
            this.file = requireNonNull(file);
        }

        @Override
        public Single<BrandResponseMapper> buildRequest() {
            // Apart from the endpoint and the secondary handler, the flow matches
            // FileUploadRequest.
            return cacheStrategy.apply(new DataHandlers.SecondaryBrandMapperDataHandler(), executeRequest(createTask(UploadForAiRequests.createUploadRequest(file), UploadForAiRequests.getLoader())));
        }
    }

    /**
     * Fetches customer info for a set of customer ids.
     */
    public static final class CustomerFetch extends CachedNetworkRequest<CustomerInfoResponse> {
        private final Collection<String> customerIds;

        public CustomerFetch(final Collection<String> customerIds) {
            // Not null-checked; a null collection fails only when buildRequest builds the key.
            this.customerIds = customerIds;
        }

        @Override
        public Single<CustomerInfoResponse> buildRequest() {
            // The customer request URI serves only as the handler's key; the sent request is built
            // separately from the same ids.
            final UriBuilder uriBuilder = CustomerRequests.customerRequest(customerIds).get();
            return cacheStrategy.apply(new DataHandlers.UserDataHandler(uriBuilder.build()), executeRequest(RequestBuilderHelper.buildCustomerInfoRequest(customerIds)));
        }
    }

    /**
     * Builds exactly the same handler and sync request as SkincareIndexFetch.
     */
    public static class SkincareSyncFetch extends CachedNetworkRequest<SkincareDataList> {

        @Override
        public Single<SkincareDataList> buildRequest() {
            return cacheStrategy.apply(new DataHandlers.SkincareDataListDataHandler(), executeRequest(RequestBuilderHelper.buildSyncRequest()));
        }
    }

    /**
     * Fetches skincare product details for the given product references.
     */
    public static class SkincareItemsFetch extends CachedNetworkRequest<SkincareProductList> {
        private final Collection<SkincareDataList.ProductRef> items;

        public SkincareItemsFetch(final Collection<SkincareDataList.ProductRef> items) {
            this.items = items;
        }

        @Override
        public Single<SkincareProductList> buildRequest() {
            // Ids are taken through a lazy view; a null reference throws from requireNonNull only
            // when the builder iterates the view, while the handler receives the full references.
            return cacheStrategy.apply(new DataHandlers.SkincareProductDataHandler(items), executeRequest(RequestBuilderHelper.buildSyncItemsRequest(Collections2.transform(items, item -> requireNonNull(item).getId()))));
        }
    }

    /**
     * Fetches skincare brand details for the given brand references.
     */
    public static class SkincareBrandsFetch extends CachedNetworkRequest<SkincareBrandList> {
        private final Collection<SkincareDataList.BrandRef> brands;

        public SkincareBrandsFetch(final Collection<SkincareDataList.BrandRef> brands) {
            this.brands = brands;
        }

        @Override
        public Single<SkincareBrandList> buildRequest() {
            // Same lazy id mapping as SkincareItemsFetch, sent through buildDownloadItemsRequest.
            return cacheStrategy.apply(new DataHandlers.SkincareBrandDataHandler(brands), executeRequest(RequestBuilderHelper.buildDownloadItemsRequest(Collections2.transform(brands, input -> requireNonNull(input).getId()))));
        }
    }

    /**
     * Same handler and sync request as SkincareSyncFetch.
     */
    public static class SkincareIndexFetch extends CachedNetworkRequest<SkincareDataList> {

        @Override
        public Single<SkincareDataList> buildRequest() {
            return cacheStrategy.apply(new DataHandlers.SkincareDataListDataHandler(), executeRequest(RequestBuilderHelper.buildSyncRequest()));
        }
    }

    /**
     * Fetches event records for product ids under the consultation brand.
     */
    public static class ProductIdsFetch extends CachedNetworkRequest<List<EventRecord>> {

        private final List<String> productIds;

        public ProductIdsFetch(final List<String> productIds) {
            this.productIds = requireNonNull(productIds);
        }

        @Override
        public Single<List<EventRecord>> buildRequest() {
            // The brand id is read from ConsultationModeUnit each time buildRequest runs, not at
            // construction; the constant 5 is passed as a string.
            return cacheStrategy.apply(new DataHandlers.ProductIdListDataHandler(productIds), executeRequest(RequestBuilderHelper.buildGuidBrandRequest(productIds, ConsultationModeUnit.getBrandId(), String.valueOf(5))));
        }
    }

    /**
     * Fetches SKU sets by id; hidden sets and the mode are set through chained calls before
     * buildRequest.
     */
    public static final class SkuSetListRequest extends CachedNetworkRequest<SkuSetListResponse> {
        private final Collection<String> ids;
        /**
         * False until enableHidden is called; no shown member sets it back.
         */
        private boolean hidden;
        /**
         * Starts at DEFAULT and never becomes null, because setMode maps null to DEFAULT.
         */
        private GetSkuSetList.Mode mode = GetSkuSetList.Mode.DEFAULT;

        public SkuSetListRequest(final Collection<String> ids) {
            this.ids = ids;
        }

        /**
         * Returns this so it can be chained with setMode and buildRequest.
         */
        public SkuSetListRequest enableHidden() {
            this.hidden = true;
            return this;
        }

        /**
         * Passing null resets the mode to DEFAULT instead of storing null.
         */
        public SkuSetListRequest setMode(final GetSkuSetList.Mode mode) {
            if (mode == null) {
                this.mode = GetSkuSetList.Mode.DEFAULT;
            } else {
                this.mode = mode;
            }
            return this;
        }

        @Override
        public Single<SkuSetListResponse> buildRequest() {
            // ids, hidden and mode are read when buildRequest runs, so changes made after that do
            // not reach the built Single; NullCacheDataHandler is the handler given to the
            // strategy.
            return cacheStrategy.apply(new DataHandlers.NullCacheDataHandler<>(), executeRequest(createTask(GetSkuSetList.skuSetListRequest(ids, hidden, mode), GetSkuSetList.skuSetListParser())));
        }
    }

    /**
     * Fetches SKUs by the ids held in the settings.
     */
    public static class SkuQueryFetch extends CachedNetworkRequest<SkuResult> {
        private final Collection<String> skuIds;
        private final SkuRequestSettings settings;

        public SkuQueryFetch(final SkuRequestSettings settings) {
            // The ids are read from settings.secretIds and must be non-null.
            skuIds = requireNonNull(settings.secretIds);
            this.settings = requireNonNull(settings);
        }

        @Override
        public Single<SkuResult> buildRequest() {
            // SkuByIdCache gets the same ids and settings that build the request.
            return cacheStrategy.apply(new SkuByIdCache(skuIds, settings), executeRequest(RequestBuilderHelper.buildGuidSkuSettingRequest(skuIds, settings)));
        }
    }

    /**
     * Fetches SKU metadata under the given settings, optionally narrowed by known SKU infos.
     */
    public static final class SkuMetadataFetch extends CachedNetworkRequest<Collection<SkuMetadata>> {
        private final SkuRequestSettings settings;
        private final Collection<SkuListResponse.SkuInfo2> skuInfos;

        public SkuMetadataFetch(final SkuRequestSettings settings) {
            // Passes null for skuInfos, which selects the list cache in buildRequest.
            this(settings, null);
        }

        public SkuMetadataFetch(final SkuRequestSettings settings,
                                final Collection<SkuListResponse.SkuInfo2> skuInfos) {
            this.settings = requireNonNull(settings);
            // Not null-checked, since null is a valid value here.
            this.skuInfos = skuInfos;
        }

        @Override
        public Single<Collection<SkuMetadata>> buildRequest() {
            // When CollectionUtils.isEmpty reports skuInfos empty the handler is SkuListCache
            // keyed only on settings; with, say, two SkuInfo2 entries it is SkuByRequestCache over
            // those entries. The network request is the same in both cases.
            return cacheStrategy.apply(CollectionUtils.isEmpty(skuInfos) ? new SkuListCache(settings) : new SkuByRequestCache(skuInfos, settings), executeRequest(RequestBuilderHelper.buildSkuRequest(settings)));
        }
    }

    /**
     * Pairs BrandOrderDataHandler with the promotion request from RequestBuilderHelper; it takes
     * no parameters.
     */
    public static class CategoryRequest extends CachedNetworkRequest<CategoryResponse> {

        @Override
        public Single<CategoryResponse> buildRequest() {
            return cacheStrategy.apply(new DataHandlers.BrandOrderDataHandler(), executeRequest(RequestBuilderHelper.buildPromotionRequest()));
        }
    }

    /**
     * Fetches one store by id.
     */
    public static class StoreFetch extends CachedNetworkRequest<StoreResponse> {
        private final String storeId;

        public StoreFetch(final String storeId) {
            this.storeId = requireNonNull(storeId);
        }

        @Override
        public Single<StoreResponse> buildRequest() {
            // NoCacheDataHandler is given to the strategy, and the request carries the
            // status-logging callback from createTask.
            return cacheStrategy.apply(new DataHandlers.NoCacheDataHandler<>(), executeRequest(createTask(StoreRequests.createRequest(storeId), StoreRequests.createLoader())));
        }
    }

    /**
     * Fetches the skincare status through RequestBuilderHelper's download request, with no
     * parameters.
     */
    public static class SkincareStatusFetch extends CachedNetworkRequest<SkincareStatusResponse> {

        @Override
        public Single<SkincareStatusResponse> buildRequest() {
            return cacheStrategy.apply(new DataHandlers.SkincareStatusDataHandler(), executeRequest(RequestBuilderHelper.buildDownloadRequest()));
        }
    }

    /**
     * Fetches contests by id and contest type.
     */
    public static class ContestFetch extends CachedNetworkRequest<ContestResponse> {
        private final List<String> contestIds;
        private final RequestBuilderHelper.ContestType contestType;

        public ContestFetch(final List<String> contestIds, final RequestBuilderHelper.ContestType type) {
            this.contestIds = requireNonNull(contestIds);
            contestType = requireNonNull(type);
        }

        @Override
        public Single<ContestResponse> buildRequest() {
            // The handler is keyed on the contest ids only; the type goes only to the request.
            return cacheStrategy.apply(new DataHandlers.AccountMakeupDataHandler(contestIds), executeRequest(RequestBuilderHelper.buildContestRequest(contestIds, contestType)));
        }
    }

    /**
     * Sends a payment request for a customer and token.
     */
    public static class PaymentFetch extends CachedNetworkRequest<JsonBaseResponse> {

        private final String customerId;
        private final String token;

        public PaymentFetch(final String customerId, final String token) {
            this.customerId = customerId;
            this.token = token;
        }

        @Override
        public Single<JsonBaseResponse> buildRequest() {
            // The strategy is not consulted and neither value is null-checked, so every
            // subscription sends the request.
            return executeRequest(RequestBuilderHelper.buildPaymentRequest(customerId, token));
        }
    }

    /**
     * Binds an account with a token.
     */
    public static class AccountBindFetch extends CachedNetworkRequest<JsonBaseResponse> {

        private final String accountId;
        private final String token;

        public AccountBindFetch(final String accountId, final String token) {
            this.accountId = accountId;
            this.token = token;
        }

        @Override
        public Single<JsonBaseResponse> buildRequest() {
            // Like PaymentFetch, it always goes straight to the network, with no data handler.
            return executeRequest(RequestBuilderHelper.buildAccountBindRequest(accountId, token));
        }
    }

    /**
     * Fetches promotion pages for a set of ids.
     */
    public static class ContentListFetch extends CachedNetworkRequest<PromotionResponse.PromotionPageMap> {
        private final Collection<String> ids;

        public ContentListFetch(final Collection<String> ids) {
            this.ids = requireNonNull(ids);
        }

        @Override
        public Single<PromotionResponse.PromotionPageMap> buildRequest() {
            // Handler and request receive the same ids.
            return cacheStrategy.apply(new DataHandlers.PromotionPageDataHandler(ids), executeRequest(RequestBuilderHelper.buildItemsByIdsRequest(ids)));
        }
    }

    /**
     * Fetches result pages for a set of ids.
     */
    public static final class ResultPagesFetch extends CachedNetworkRequest<GetResultPagesResponse> {
        private final Collection<String> ids;

        public ResultPagesFetch(final Collection<String> ids) {
            this.ids = ids;
        }

        @Override
        public Single<GetResultPagesResponse> buildRequest() {
            // ids is not null-checked, and handler and request use the same collection.
            return cacheStrategy.apply(new DataHandlers.ResultPagesDataHandler(ids), executeRequest(RequestBuilderHelper.buildResultPagesRequest(ids)));
        }
    }

    /**
     * Fetches notices since a date, one window at a time.
     */
    public static class DateRangeFetch extends CachedNetworkRequest<NoticeListResponse> {
        /**
         * Fixed at 15; no shown member changes it.
         */
        private int limit = 15;
        private final Date since;
        private final int offset;

        public DateRangeFetch(final Date since, final int offset) {
            this.since = since;
            this.offset = offset;
        }

        @Override
        public Single<NoticeListResponse> buildRequest() {
            // The URI from DateRangeRequests is the handler's key; with offset 30 both the key and
            // the sent request carry offset 30 and limit 15, so each window has its own key.
            final UriBuilder uriBuilder = DateRangeRequests.dateRangeRequest(since, offset, limit).get();
            // The sent request is built separately from the same since, offset and limit.
            return cacheStrategy.apply(new DataHandlers.NoticeDataHandler(uriBuilder.build()), executeRequest(RequestBuilderHelper.buildDateRangeRequest(since, offset, limit)));
        }
    }

    /**
     * Fetches a server timestamp with no parameters.
     */
    public static class TimestampFetch extends CachedNetworkRequest<TimestampResponse> {
        @Override
        public Single<TimestampResponse> buildRequest() {
            // Request and parser both come from TimestampRequests, wrapped by createTask.
            return cacheStrategy.apply(new DataHandlers.TimestampDataHandler(), executeRequest(NetworkRequestFactory.createTask(TimestampRequests.getTimestampRequest(), TimestampRequests.getTimestampResponseRequest())));
        }
    }

    /**
     * Fetches a window of film records starting from an id and an index.
     */
    public static final class FilmListFetch extends CachedNetworkRequest<Collection<FilmRecord>> {
        private final CacheStatus cacheStatus;
        private final long startId;
        private final int startIndex;
        private final int count;

        public FilmListFetch(final CacheStatus cacheStatus, final long startId, final int startIndex, final int count) {
            // Only the cache status is checked for null; the numbers pass through unchecked.
            this.cacheStatus = requireNonNull(cacheStatus);
            this.startId = startId;
            this.startIndex = startIndex;
            this.count = count;
        }

        @Override
        public Single<Collection<FilmRecord>> buildRequest() {
            // cacheStatus goes only to the handler; startId, startIndex and count go to both
            // handler and request.
            return cacheStrategy.apply(new DataHandlers.FilmListDataHandler(cacheStatus, startId, startIndex, count), executeRequest(RequestBuilderHelper.buildUserPageRequest(startId, startIndex, count)));
        }
    }

    /**
     * Fetches one page of categories.
     */
    public static final class CategoryPageFetch extends CachedNetworkRequest<CategoryPageResponse> {
        private final CacheStatus cacheStatus;
        private final int page;
        private final int pageSize;

        public CategoryPageFetch(final CacheStatus cacheStatus, final int page, final int pageSize) {
            this.cacheStatus = requireNonNull(cacheStatus);
            this.page = page;
            this.pageSize = pageSize;
        }

        @Override
        public Single<CategoryPageResponse> buildRequest() {
            // cacheStatus goes only to the handler, while page and pageSize go only to the
            // request.
            return cacheStrategy.apply(new DataHandlers.BeautyCategoryDataHandler(cacheStatus), executeRequest(RequestBuilderHelper.buildPageRequest(page, pageSize)));
        }
    }

    /**
     * Fetches banner items for an ad unit and a placement.
     */
    public static class BannerFetch extends CachedNetworkRequest<ItemListResponse> {
        private final BannerUtils.BannerAdUnitType adUnit;
        private final String placement;

        public BannerFetch(final BannerUtils.BannerAdUnitType type, final String placement) {
            adUnit = type;
            this.placement = placement;
        }

        @Override
        public Single<ItemListResponse> buildRequest() {
            // adUnit.getType() and placement key the handler, but the request uses only adUnit; a
            // null adUnit throws NullPointerException here.
            return cacheStrategy.apply(new DataHandlers.BannerDataHandler(adUnit.getType(), placement), executeRequest(BannerRequests.bannerRequest(adUnit)));
        }
    }

    /**
     * Fetches look templates, keeping them in the given ad unit cache.
     */
    public static final class LookFetch extends CachedNetworkRequest<ShopItemListResponse> {
        private final BannerAdUnitCache cache;
        private final String name;
        private final boolean shared;
        private final boolean locked;

        public LookFetch(final BannerAdUnitCache cache, final boolean locked) {
            // Uses the name "look" and shared false.
            this(cache, "look", false, locked);
        }

        public LookFetch(final BannerAdUnitCache cache,
                         final String name,
                         final boolean shared,
                         final boolean locked) {
            this.cache = requireNonNull(cache);
            this.name = requireNonNull(name);
            this.shared = shared;
            this.locked = locked;
        }

        @Override
        public Single<ShopItemListResponse> buildRequest() {
            // The handler receives only the cache, while name, shared and locked shape the
            // request.
            return cacheStrategy.apply(new DataHandlers.LookDataHandler(cache), executeRequest(RequestBuilderHelper.buildTemplateRequest(name, shared, locked)));
        }
    }

    /**
     * Fetches the home config, kept in the given ad unit cache.
     */
    public static final class HomeConfigFetch extends CachedNetworkRequest<HomeConfigResponse> {
        private final BannerAdUnitCache cache;

        public HomeConfigFetch(final BannerAdUnitCache cache) {
            this.cache = requireNonNull(cache);
        }

        @Override
        public Single<HomeConfigResponse> buildRequest() {
            // The request takes no arguments; the cache goes to the handler.
            return cacheStrategy.apply(new DataHandlers.HomeConfigDataHandler(cache), executeRequest(RequestBuilderHelper.buildHomeConfigRequest()));
        }
    }

    /**
     * Fetches a default list for ids, by exact match unless setExactMatch says otherwise.
     */
    public static final class ExactMatchRequest extends CachedNetworkRequest<DefaultListResponse> {
        private final List<String> ids;
        private final BannerAdUnitCache cache;
        /**
         * True until setExactMatch changes it; read when buildRequest runs.
         */
        private boolean exactMatch = true;

        public ExactMatchRequest(final List<String> ids, final BannerAdUnitCache cache) {
            this.ids = requireNonNull(ids);
            this.cache = requireNonNull(cache);
        }

        /**
         * Returns this so it can be chained before buildRequest.
         */
        public ExactMatchRequest setExactMatch(final boolean exactMatch) {
            this.exactMatch = exactMatch;
            return this;
        }

        @Override
        public Single<DefaultListResponse> buildRequest() {
            // The handler receives only the cache; ids and exactMatch shape only the request.
            return cacheStrategy.apply(
                    new DataHandlers.ExactMatchDataHandler(cache),
                    executeRequest(RequestBuilderHelper.buildExactListRequest(ids, exactMatch)));
        }
    }

    /**
     * Fetches the service status for a user.
     */
    public static final class LuxuryStatusFetch extends CachedNetworkRequest<LuxuryStatusResponse> {
        private final long userId;

        public LuxuryStatusFetch(final long userId) {
            this.userId = userId;
        }

        @Override
        public Single<LuxuryStatusResponse> buildRequest() {
            // userId goes only to the handler; the service status request takes no arguments.
            return cacheStrategy.apply(new DataHandlers.LuxuryStatusDataHandler(userId), executeRequest(RequestBuilderHelper.buildServiceStatusRequest()));
        }
    }

    /**
     * Fetches top search suggestions with NoCacheDataHandler.
     */
    public static final class SearchSuggestionsRequest extends CachedNetworkRequest<SuggestionList> {

        @Override
        public Single<SuggestionList> buildRequest() {
            return cacheStrategy.apply(new DataHandlers.NoCacheDataHandler<>(), executeRequest(RequestBuilderHelper.buildTopSearchRequest()));
        }
    }

    /**
     * Fetches racing mode settings for a group of ids.
     */
    public static class BannerSettingsRequest extends CachedNetworkRequest<RacingModeResponse> {
        /**
         * Any Iterable is accepted and not null-checked.
         */
        private final Iterable<String> ids;

        public BannerSettingsRequest(final Iterable<String> ids) {
            this.ids = ids;
        }

        @Override
        public Single<RacingModeResponse> buildRequest() {
            // The handler takes no arguments, so it is not keyed on the ids.
            return cacheStrategy.apply(new DataHandlers.RacingModeDataHandler(), executeRequest(RequestBuilderHelper.buildCollectionRequest(ids)));
        }
    }

    /**
     * Fetches shopping links, kept in the given ad unit cache.
     */
    public static final class ShoppingLinkFetch extends CachedNetworkRequest<ShoppingLinkResponse> {
        private final BannerAdUnitCache cache;

        public ShoppingLinkFetch(final BannerAdUnitCache cache) {
            this.cache = requireNonNull(cache);
        }

        @Override
        public Single<ShoppingLinkResponse> buildRequest() {
            // The request is RequestBuilderHelper's user unit request, with no parameters.
            return cacheStrategy.apply(new DataHandlers.ShoppingLinkDataHandler(cache), executeRequest(RequestBuilderHelper.buildUserUnitRequest()));
        }
    }

    /**
     * Fetches the SKU set types with NoCacheDataHandler.
     */
    public static final class SkuSetTypeFetch extends CachedNetworkRequest<SkuSetTypeResponse> {

        @Override
        public Single<SkuSetTypeResponse> buildRequest() {
            // Request and parser both come from SkuSetTypeRequest.
            return cacheStrategy.apply(new DataHandlers.NoCacheDataHandler<>(), executeRequest(createTask(SkuSetTypeRequest.skuSetTypeRequest(), SkuSetTypeRequest.skuSetTypeParser())));
        }
    }

    /**
     * The same SkuSet list query as SkuSetTypeFetch, read as the ids of the sku sets.
     */
    public static final class UserSkuSetListRequest extends CachedNetworkRequest<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.UserSkuSetListResponse> {

        @Override
        public Single<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.UserSkuSetListResponse> buildRequest() {
            // The anonymous TypeToken subclass keeps the generic type for Gson, so the same body
            // is read as a UserSkuSetListResponse instead of through SkuSetTypeRequest's parser.
            return cacheStrategy.apply(new DataHandlers.NoCacheDataHandler<>(), executeRequest(createTask(SkuSetTypeRequest.skuSetTypeRequest(),
                    new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new com.google.gson.reflect.TypeToken<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.UserSkuSetListResponse>() {}))));
        }
    }

    /**
     * Fetches customer info by app for one customer id.
     */
    public static final class CustomerAssignFetch extends CachedNetworkRequest<CustomerInfoByAppResponse> {
        private final long customerId;

        public CustomerAssignFetch(final long customerId) {
            this.customerId = customerId;
        }

        @Override
        public Single<CustomerInfoByAppResponse> buildRequest() {
            // customerId goes only to the handler; the secondary config request takes no
            // arguments.
            return cacheStrategy.apply(new DataHandlers.CustomerStatusDataHandler(customerId), executeRequest(RequestBuilderHelper.buildSecondaryConfigRequest()));
        }
    }

    /**
     * Sends one mail from a sender to recipients.
     */
    public static class SendMailRequest extends CachedNetworkRequest<Object> {
        private final String sender;
        private final Collection<String> recipients;
        private final String subject;
        private final String body;

        public SendMailRequest(final String sender,
                               final Collection<String> recipients,
                               final String subject,
                               final String body) {
            // All four values must be non-null at construction.
            this.sender = requireNonNull(sender);
            this.recipients = requireNonNull(recipients);
            this.subject = requireNonNull(subject);
            this.body = requireNonNull(body);
        }

        @Override
        public Single<Object> buildRequest() {
            // The result type is Object, and the converter comes from MailRequest;
            // NoCacheDataHandler is given to the strategy.
            return cacheStrategy.apply(new DataHandlers.NoCacheDataHandler<>(), executeRequest(createTask(MailRequest.createMailRequest(sender, recipients, subject, body), MailRequest.createResponseConverter())));
        }
    }

    /**
     * Sends the warm-up request and returns its body as a string.
     */
    public static class GetRecommendProductsFactory extends CachedNetworkRequest<String> {

        @Override
        public Single<String> buildRequest() {
           // setMethod is chained on the builder from createTask so this request goes out as GET,
           // and StringParser returns the raw body to StringDataHandler.
           return cacheStrategy.apply(new DataHandlers.StringDataHandler(), executeRequest(createTask(WarmUpRequests.createRequest(), new ResponseParser.StringParser()).setMethod(RequestTask.RequestMethod.GET)));
        }
    }

    /**
     * Asks for recommended products matching a query, exact or not.
     */
    public static class GetRecommendProductsRequest extends CachedNetworkRequest<ProductResponse> {
        private final String query;
        private final boolean exactMatch;

        public GetRecommendProductsRequest(final String query,
                                           final boolean exactMatch) {
            // query is not null-checked.
            this.query = query;
            this.exactMatch = exactMatch;
        }

        @Override
        public Single<ProductResponse> buildRequest() {
            // Request and loader both come from AiRecommendRequests; the handler takes no
            // arguments.
            return cacheStrategy.apply(new DataHandlers.ProductDataHandler(), executeRequest(createTask(AiRecommendRequests.createRequest(query, exactMatch), AiRecommendRequests.createLoader())));
        }
    }

    /**
     * Asks to switch from one brand to another.
     */
    public static class ChangeBrandRequest extends CachedNetworkRequest<BrandCheckResponse> {
        private final String fromBrand;
        private final String toBrand;

        public ChangeBrandRequest(final String fromBrand,
                                  final String toBrand) {
            this.fromBrand = requireNonNull(fromBrand);
            this.toBrand = requireNonNull(toBrand);
            // Set in the constructor as the default; cacheStrategy is read only when buildRequest
            // runs.
            setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        @Override
        public Single<BrandCheckResponse> buildRequest() {
            // NoCacheDataHandler with BrandSwitchRequests' request and parser.
            return cacheStrategy.apply(new DataHandlers.NoCacheDataHandler<>(), executeRequest(createTask(BrandSwitchRequests.brandSwitchRequest(fromBrand, toBrand), BrandSwitchRequests.brandSwitchResponseParser())));
        }
    }

    /**
     * Fetches one item by id.
     */
    public static class SingleItemRequest extends CachedNetworkRequest<BrandListResponse> {
        private final String itemId;

        public SingleItemRequest(final String itemId) {
            this.itemId = requireNonNull(itemId);
            // Same default strategy as ChangeBrandRequest, set before any buildRequest call.
            setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        @Override
        public Single<BrandListResponse> buildRequest() {
            // The parser from ItemByIdRequests reads the answer as a BrandListResponse.
            return cacheStrategy.apply(new DataHandlers.NoCacheDataHandler<>(), executeRequest(createTask(ItemByIdRequests.requestById(itemId), ItemByIdRequests.byIdParser())));
        }
    }

    /**
     * Fetches the launcher feed as a list of strings.
     */
    public static final class LauncherFeedFetch extends CachedNetworkRequest<List<String>> {
        @Override
        public Single<List<String>> buildRequest() {
            // The request takes no parameters and LaunchCardDataHandler is the handler.
            return cacheStrategy.apply(new DataHandlers.LaunchCardDataHandler(), executeRequest(RequestBuilderHelper.buildLauncherFeedRequest()));
        }
    }

    /**
     * Fetches the service config with NoCacheDataHandler.
     */
    public static class ServiceConfigFetch extends CachedNetworkRequest<ServiceConfigResponse> {

        @Override
        public Single<ServiceConfigResponse> buildRequest() {
            return cacheStrategy.apply(new DataHandlers.NoCacheDataHandler<>(), executeRequest(RequestBuilderHelper.buildServiceConfigRequest()));
        }
    }

    /**
     * Fetches template info for a list of ids.
     */
    public static final class TemplateFetch extends CachedNetworkRequest<TemplateMetadata.Result> {
        private final List<String> ids;

        public TemplateFetch(final List<String> ids) {
            this.ids = requireNonNull(ids);
        }

        @Override
        public Single<TemplateMetadata.Result> buildRequest() {
            // The strategy is not consulted, so each subscription asks the network.
            return executeRequest(RequestBuilderHelper.buildTemplateInfoRequest(ids));
        }
    }

    /**
     * The devices bound to the store, from the device info endpoint. The cache strategy is not
     * consulted, so the answer always comes from the network.
     */
    public static class DeviceInfoRequest extends CachedNetworkRequest<GetDeviceInfoResponse> {
        /**
         * Must be non-null at construction.
         */
        private final String storeId;

        public DeviceInfoRequest(final String storeId) {
            this.storeId = requireNonNull(storeId);
        }

        @Override
        public Single<GetDeviceInfoResponse> buildRequest() {
            // Sends the same StoreRequests request as StoreFetch but reads the body with a Gson
            // parser into GetDeviceInfoResponse.
            return executeRequest(createTask(StoreRequests.createRequest(storeId),
                    new ResponseParser.GsonParser<>(GsonResponse.GSON, new com.google.gson.reflect.TypeToken<GetDeviceInfoResponse>() {
                    })));
        }
    }

    /**
     * Sends the cached SKU status (brand id and last-modified time of each) to the SKU update
     * endpoint, as the "skuStatus" array the cache status carries. Always asks the network.
     */
    public static class SkuUpdateRequest extends CachedNetworkRequest<SkuUpdateResponse> {
        /**
         * Must be non-null; its entries are read only when the request URI is built.
         */
        private final List<SkuStatus> skuStatusList;

        public SkuUpdateRequest(final List<SkuStatus> skuStatusList) {
            this.skuStatusList = requireNonNull(skuStatusList);
        }

        @Override
        public Single<SkuUpdateResponse> buildRequest() {
            // The anonymous NetworkRequest builds its URI only when get() is called, so the list
            // contents at that time are what is sent.
            return executeRequest(createTask(new NetworkRequest() {
                @Override
                public UriBuilder get() {
                    // A fresh array each call; two statuses give an array of two objects, each
                    // with id and lastModified.
                    final org.json.JSONArray statusArray = new org.json.JSONArray();
                    for (final SkuStatus status : skuStatusList) {
                        final org.json.JSONObject statusJson = new org.json.JSONObject();
                        try {
                            // Both put calls can throw the checked JSONException from org.json,
                            // which get() cannot declare.
                            statusJson.put("id", status.getId());
                            statusJson.put("lastModified", status.getLastModified());
                        } catch (final org.json.JSONException e) {
                            // Rethrown unchecked so get() can keep its signature; the request then
                            // fails instead of sending a partial array.
                            throw new IllegalArgumentException(e);
                        }
                        statusArray.put(statusJson);
                    }
                    // The whole array goes as one string parameter, and no common parameters are
                    // added here.
                    return new UriBuilder(YMKNetworkAPI.updateSkuForConsoleUrl())
                            .addParam("skuStatus", statusArray.toString());
                }
            }, new ResponseParser.GsonParser<>(GsonResponse.GSON, new com.google.gson.reflect.TypeToken<SkuUpdateResponse>() {
            })));
        }
    }

    /**
     * Uploads one edited sku set (its JSON) of the given type to the sku set update endpoint. The
     * answer is never cached.
     */
    public static class GetStringPairRequest extends CachedNetworkRequest<JsonBaseResponse> {
        /**
         * Both values must be non-null at construction.
         */
        private final String skuSetJson;
        private final String type;

        public GetStringPairRequest(final String skuSetJson, final String type) {
            this.skuSetJson = requireNonNull(skuSetJson);
            this.type = requireNonNull(type);
        }

        @Override
        public Single<JsonBaseResponse> buildRequest() {
            // Goes straight to the network; a new URI is built each time get() is called.
            return executeRequest(createTask(new NetworkRequest() {
                @Override
                public UriBuilder get() {
                    final UriBuilder builder = new UriBuilder(YMKNetworkAPI.updateSkusetUrl());
                    // Common parameters are added first, then skuSet and type.
                    YMKNetworkAPI.addCommonParams(builder);
                    return builder.addParam("skuSet", skuSetJson).addParam("type", type);
                }
            }, new ResponseConverter<JsonBaseResponse>() {
                @Override
                public JsonBaseResponse convert(String response) {
                    // Any Throwable from building the response is wrapped by ExceptionUtils.wrap
                    // and rethrown through ObjectUtils.propagate, so a bad body fails the request.
                    try {
                        return new JsonBaseResponse(response);
                    } catch (Throwable e) {
                        throw com.pf.common.base.ObjectUtils.propagate(com.cyberlink.uma.internal.ExceptionUtils.wrap(e));
                    }
                }
            }).setMethod(RequestTask.RequestMethod.POST));
        }
    }

    /**
     * The built-in colour code, kept for a day in the built-in colour cache.
     */
    public static class GetMakeupItems extends CachedNetworkRequest<ColorCodeResponse> {

        @Override
        public Single<ColorCodeResponse> buildRequest() {
            // SimpleCachedDataHandler with the localized config request, which takes no
            // parameters.
            return cacheStrategy.apply(new DataHandlers.SimpleCachedDataHandler(), executeRequest(RequestBuilderHelper.buildLocalizedConfigRequest()));
        }
    }

    /**
     * The product guids for perfect colour, kept for a day.
     */
    public static class GetProducts extends CachedNetworkRequest<GuidListResponse> {

        @Override
        public Single<GuidListResponse> buildRequest() {
            // PerfectColorProductsDataHandler with the user profile request.
            return cacheStrategy.apply(new DataHandlers.PerfectColorProductsDataHandler(), executeRequest(RequestBuilderHelper.buildUserProfileRequest()));
        }
    }

    /**
     * The default (top) makeup collection list, kept for a day.
     */
    public static class FetchDefaultRequest extends CachedNetworkRequest<CollectionListResponse> {

        @Override
        public Single<CollectionListResponse> buildRequest() {
            // TopNMakeupCollectionDataHandler with the default list request.
            return cacheStrategy.apply(new DataHandlers.TopNMakeupCollectionDataHandler(), executeRequest(RequestBuilderHelper.buildDefaultListRequest()));
        }
    }

    /**
     * The tutorial posts, kept in the given ad unit cache.
     */
    public static final class ButtonPostRequest extends CachedNetworkRequest<ButtonPostResponse> {
        /**
         * Must be non-null; it is handed to ButtonPostDataHandler.
         */
        private final BannerAdUnitCache cache;

        public ButtonPostRequest(final BannerAdUnitCache cache) {
            this.cache = requireNonNull(cache);
        }

        @Override
        public Single<ButtonPostResponse> buildRequest() {
            // The NetworkRequest and parser are anonymous classes, and createTask adds the
            // status-logging callback.
            return cacheStrategy.apply(new DataHandlers.ButtonPostDataHandler(cache), executeRequest(createTask(new NetworkRequest() {
                @Override
                public UriBuilder get() {
                    // The tutorial post URL plus the common parameters, with nothing else.
                    final UriBuilder builder = new UriBuilder(YMKNetworkAPI.getTutorialPostUrl());
                    YMKNetworkAPI.addCommonParams(builder);
                    return builder;
                }
            }, new ResponseParser<ButtonPostResponse>() {
                @Override
                public ButtonPostResponse convert(final String body) {
                    // Any Exception from the ButtonPostResponse constructor is wrapped in
                    // IllegalStateException, so a body it cannot read fails the request.
                    try {
                        return new ButtonPostResponse(body);
                    } catch (final Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            })));
        }
    }

    // Skincare brands and products for SkinCareBrandCenter: the status, the brand list, the
    // details of brands and their products by id. Always asked of the network.

    private static UriProvider skincareRequest(final String url, final Collection<String> ids) {
        // Returns a provider, so the URI is built each time it is asked for, not here.
        return () -> {
            final UriBuilder builder = new UriBuilder(url);
            // Language parameters are added to every skincare request.
            YMKNetworkAPI.addParamsWithLang(builder);
            // Only null skips the ids parameter, so an empty collection still adds it.
            if (ids != null) {
                builder.addParameter("ids", com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner.join(ids));
            }
            return builder;
        };
    }

    public static class HatPanelRequest extends CachedNetworkRequest<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.HatPanel> {
        @Override
        public Single<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.HatPanel> buildRequest() {
            // No ids: the status URL is asked with only its language parameters, read by a Gson
            // converter into HatPanel.
            return executeRequest(createTask(skincareRequest(YMKNetworkAPI.getSkincareStatusUrl(), null),
                    new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new com.google.gson.reflect.TypeToken<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.HatPanel>() {})));
        }
    }

    public static class BrandListRequest extends CachedNetworkRequest<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse> {
        @Override
        public Single<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse> buildRequest() {
            // Asks the data list URL with no ids and reads the body into BrandListResponse.
            return executeRequest(createTask(skincareRequest(YMKNetworkAPI.getSkincareDataListUrl(), null),
                    new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new com.google.gson.reflect.TypeToken<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse>() {})));
        }
    }

    public static class BrandInfoRequest extends CachedNetworkRequest<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandInfoResponse> {
        /**
         * Filled once in the constructor, so later changes to the brand list passed in do not
         * change the ids sent.
         */
        private final Collection<String> ids = new ArrayList<>();

        public BrandInfoRequest(final Collection<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse.Brand> brands) {
            // A null collection fails before the loop; each brand adds its id in iteration order.
            for (com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse.Brand brand : requireNonNull(brands)) {
                ids.add(brand.getId());
            }
        }

        @Override
        public Single<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandInfoResponse> buildRequest() {
            // The collected ids are joined into the ids parameter of the brand URL.
            return executeRequest(createTask(skincareRequest(YMKNetworkAPI.getSkincareBrandUrl(), ids),
                    new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new com.google.gson.reflect.TypeToken<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandInfoResponse>() {})));
        }
    }

    public static class ProductListRequest extends CachedNetworkRequest<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ProductListResponse> {
        /**
         * Filled once in the constructor from the product references.
         */
        private final Collection<String> ids = new ArrayList<>();

        public ProductListRequest(final Collection<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse.ProductRef> products) {
            // A null collection fails before the loop; each reference adds its id.
            for (com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse.ProductRef product : requireNonNull(products)) {
                ids.add(product.getId());
            }
        }

        @Override
        public Single<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ProductListResponse> buildRequest() {
            // The collected ids go to the product URL, read by a Gson converter into
            // ProductListResponse.
            return executeRequest(createTask(skincareRequest(YMKNetworkAPI.getSkincareProductUrl(), ids),
                    new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new com.google.gson.reflect.TypeToken<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ProductListResponse>() {})));
        }
    }
}
