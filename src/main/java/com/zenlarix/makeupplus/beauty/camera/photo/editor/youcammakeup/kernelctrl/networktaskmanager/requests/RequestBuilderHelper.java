/*
 * Builds the app's network requests as RequestTask.Builder objects. Most public methods pair a
 * UriProvider, which assembles an endpoint address and its query parameters, with a
 * ResponseConverter that turns the raw response string into a typed result, and pass both to
 * NetworkRequestFactory.createTask. Simple requests are written inline as lambdas, anonymous
 * classes or private helper pairs. Others take both halves from per-feature request classes such
 * as SkuRequests, SyncRequests or TemplateListRequests. Query values come from static sources read
 * inside the providers: YMKNetworkAPI for URLs and common params, Value for language, app version
 * and phone id, AccountManager for the account locale, and CountrySettings for the country. Inline
 * converters send any parse Throwable through ExceptionUtils.wrap, and Gson-based ones use
 * GsonResponse.GSON with a TypeToken.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.uma.internal.ExceptionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.ContentType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.AdUnitResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.AppConfigResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BaseResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.IbonSettingResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuBarcodeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.UploadResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ConsultationModeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryPageResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ContentResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ContestResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerInfoByAppResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.EventInfoResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.EventResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.EventsResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetECLinkResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GuidListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemUrlResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.JsonBaseResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.LanguageResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.PromotionResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.FilterSettingResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.NoticeListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.RacingModeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ShopItemListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TemplateListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TemplateVersionResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TreeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.UserPageResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.FilmListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.DefaultListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.HomeConfigResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ServiceConfigResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SuggestionList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sku.GetSkusResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sync.DownloadItemsResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sync.DownloadResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareBrandList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareDataList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareProductList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareStatusResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sync.SyncItemsResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sync.SyncRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sync.SyncResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.RequestSkuTask.SkuRequestSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.base.ObjectUtils;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UriProvider;
import com.pf.common.utility.UriBuilder;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static methods and one nested enum, and no fields, so nothing is shared between the
 * builders it returns except the static sources the providers read.
 */
public final class RequestBuilderHelper {

    /**
     * Contest kinds. The constant name, lower-cased with the English locale, becomes the "type"
     * query value, so LOOK is sent as "look" and COLLAGE as "collage".
     */
    public enum ContestType {
        LOOK, COLLAGE
    }

    /**
     * Assembles the contest query. CollectionJoiner joins the keys into a single guid parameter,
     * and bcLocale carries the account locale as read when this helper runs. The raw List type
     * accepts any element type, and CollectionJoiner decides how the elements are rendered.
     */
    private static UriBuilder buildContestParams(List keyList, ContestType contestType) {
        UriBuilder builder = new UriBuilder(YMKNetworkAPI.getContestsUrl());
        builder.addParameter("guid", CollectionJoiner.join(keyList));
        // Lower-casing with Locale.ENGLISH keeps the sent value independent of the device's
        // default locale, whose case rules differ for some letters.
        builder.addParameter("type", contestType.toString().toLowerCase(Locale.ENGLISH));
        builder.addParameter("bcLocale", AccountManager.getLocale());
        return builder;
    }

    /**
     * Converter body for buildContestRequest. The ContestResponse constructor parses the string,
     * and any Throwable it throws, checked or unchecked, is wrapped by ExceptionUtils.wrap and
     * rethrown through ObjectUtils.propagate. The leading throw lets the compiler see that the
     * catch block cannot fall through without a return.
     */
    private static ContestResponse parseContestResponse(String response) {
        try {
            return new ContestResponse(response);
        } catch (Throwable e) {
            throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
        }
    }

    /**
     * Pairs the contest provider with parseContestResponse. The lambda captures keyList and
     * contestType and calls buildContestParams only when the provider is invoked. There is no null
     * check here, so a null contestType fails with a NullPointerException at toString inside
     * buildContestParams.
     */
    public static RequestTask.Builder<ContestResponse> buildContestRequest(
            final List<String> keyList, final ContestType contestType) {
        final ResponseConverter<ContestResponse> converter = RequestBuilderHelper::parseContestResponse;
        return NetworkRequestFactory.createTask(() -> buildContestParams(keyList, contestType), converter);
    }

    /**
     * The event info query sends only the account locale, under lang. buildMakeupDataRequest
     * reuses this helper, so both requests use the same address and parameters.
     */
    private static UriBuilder buildEventInfoParams() {
        UriBuilder builder = new UriBuilder(YMKNetworkAPI.getEventInfoUrl());
        builder.addParameter("lang", AccountManager.getLocale());
        return builder;
    }

    /**
     * Same wrap-and-propagate handling as parseContestResponse, producing an EventInfoResponse.
     */
    private static EventInfoResponse parseEventInfoResponse(String response) {
        try {
            return new EventInfoResponse(response);
        } catch (Throwable throwable) {
            throw ObjectUtils.propagate(ExceptionUtils.wrap(throwable));
        }
    }

    /**
     * The lambda provider defers to buildEventInfoParams, and the method reference supplies the
     * converter.
     */
    public static RequestTask.Builder<EventInfoResponse> buildEventInfoRequest() {
        final ResponseConverter<EventInfoResponse> converter = RequestBuilderHelper::parseEventInfoResponse;
        return NetworkRequestFactory.createTask(() -> buildEventInfoParams(), converter);
    }

    /**
     * The look data from the event info address, read with Gson: each look's version and the
     * address of its tutorial.
     */
    public static RequestTask.Builder<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupDataResponse> buildMakeupDataRequest() {
        // Same URL and parameters as buildEventInfoRequest, parsed by Gson into MakeupDataResponse
        // instead of the hand-written EventInfoResponse. The TypeToken is an anonymous subclass,
        // which lets Gson recover the full type at runtime.
        return NetworkRequestFactory.createTask(() -> buildEventInfoParams(), new ResponseConverter.GsonConverter<>(GsonResponse.GSON,
                new com.google.gson.reflect.TypeToken<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupDataResponse>() {
                }));
    }

    public static RequestTask.Builder<ItemListResponse> buildBannerRequest(
            BannerUtils.BannerAdUnitType adUnitType, String eventId, String tags) {
        // BannerRequests.buildBannerRequest is called right here with the ad unit type, event id
        // and tags, and its result becomes the provider. Parsing uses BannerRequests' own Gson
        // instance, not GsonResponse.GSON. No argument is null-checked in this method.
        return NetworkRequestFactory.createTask(BannerRequests.buildBannerRequest(adUnitType, eventId, tags), new ResponseConverter.GsonConverter<>(BannerRequests.gson, new com.google.gson.reflect.TypeToken<ItemListResponse>() {
        }));
    }

    /**
     * The provider and the loader both come from SkuBrandOrderRequests, and the result is typed as
     * CategoryResponse.
     */
    public static RequestTask.Builder<CategoryResponse> buildPromotionRequest() {
        return NetworkRequestFactory.createTask(SkuBrandOrderRequests.skuBrandOrderRequest(), SkuBrandOrderRequests.skuBrandOrderLoader());
    }

    /**
     * Passes the search address and the client data to BrandStoreRequests, which supplies both the
     * provider and the FilterSettingResponse parser.
     */
    public static RequestTask.Builder<FilterSettingResponse> buildLookupRequest(String searchURL, String clientData) {
        return NetworkRequestFactory.createTask(BrandStoreRequests.storeBrandRequest(searchURL, clientData), BrandStoreRequests.storeBrandParser());
    }

    /**
     * BarcodeRequest builds both halves from the ids and the client data. Neither argument is
     * null-checked in this method.
     */
    public static RequestTask.Builder<SkuBarcodeResponse> buildListRequest(Collection<String> muids, String clientData) {
        return NetworkRequestFactory.createTask(BarcodeRequest.barcodeRequest(muids, clientData), BarcodeRequest.barcodeParser());
    }

    /**
     * RacingModeRequests supplies the provider and the loader. The Iterable is passed on unchanged
     * and unchecked.
     */
    public static RequestTask.Builder<RacingModeResponse> buildCollectionRequest(Iterable<String> muids) {
        return NetworkRequestFactory.createTask(RacingModeRequests.racingModeRequest(muids), RacingModeRequests.racingModeLoader());
    }

    /**
     * Both arguments go through ObjectUtils.checkNotNull before PayloadRequests is called, so the
     * checks come first, each with its own message.
     */
    public static RequestTask.Builder<JsonBaseResponse> buildPaymentRequest(String payload, String env) {
        ObjectUtils.checkNotNull(payload, "payload must not be null");
        ObjectUtils.checkNotNull(env, "env must not be null");
        return NetworkRequestFactory.createTask(PayloadRequests.payloadRequest(payload, env), PayloadRequests.payloadResponseParser());
    }

    /**
     * All four inputs are checked, in declaration order, before ZipUploadRequests builds the
     * upload provider and its response parser.
     */
    public static RequestTask.Builder<JsonBaseResponse> buildUploadRequest(
            String secretId,
            File zipFile,
            String title,
            String guid) {
        ObjectUtils.checkNotNull(secretId, "secretId must not be null");
        ObjectUtils.checkNotNull(zipFile, "zipFile must not be null");
        ObjectUtils.checkNotNull(title, "name must not be null");
        ObjectUtils.checkNotNull(guid, "guid must not be null");
        return NetworkRequestFactory.createTask(ZipUploadRequests.zipUploadRequest(secretId, zipFile, title, guid), ZipUploadRequests.zipUploadResponseParser());
    }

    /**
     * Sends a brand id, an email and client data through BrandPayloadRequests. The reply is read
     * as plain text, so the builder yields the raw String and not a parsed response.
     */
    public static RequestTask.Builder<String> buildBrandEmailRequest(
            String brandId,
            String email,
            String clientData) {
        ObjectUtils.checkNotNull(brandId, "brandId must not be null");
        ObjectUtils.checkNotNull(email, "email must not be null");
        ObjectUtils.checkNotNull(clientData, "payload must not be null");

        return NetworkRequestFactory.createTask(BrandPayloadRequests.brandPayloadRequest(brandId, email, clientData), BrandPayloadRequests.plainTextResponse());
    }

    /**
     * The receipt list goes to MakeupCollectionRequests unchecked, and its parser produces the
     * CollectionResponse.
     */
    public static RequestTask.Builder<CollectionResponse> buildReceiptsRequest(List<String> receiptsArray) {
        return NetworkRequestFactory.createTask(MakeupCollectionRequests.makeupCollectionRequest(receiptsArray), MakeupCollectionRequests.makeupCollectionParser());
    }

    /**
     * Same query shape as buildPaymentRequest but built inline: buildPayloadParams sends
     * receiptData as payload and secretId as env. Both are checked before the provider lambda is
     * created.
     */
    public static RequestTask.Builder<JsonBaseResponse> buildPostPayloadRequest(
            final String receiptData, final String secretId) {
        ObjectUtils.checkNotNull(receiptData, "payload must not be null");
        ObjectUtils.checkNotNull(secretId, "env must not be null");
        final ResponseConverter<JsonBaseResponse> converter = RequestBuilderHelper::parsePayloadResponse;
        return NetworkRequestFactory.createTask(() -> buildPayloadParams(receiptData, secretId), converter);
    }

    /**
     * Only two parameters, payload and env, on the payload URL. No common params are added.
     */
    private static UriBuilder buildPayloadParams(String receiptData, String secretId) {
        UriBuilder builder = new UriBuilder(YMKNetworkAPI.getPayloadUrl());
        builder.addParameter("payload", receiptData);
        builder.addParameter("env", secretId);
        return builder;
    }

    /**
     * Unlike the other inline converters, the wrapped throwable is thrown directly.
     * Objects.requireNonNull returns it unchanged, or throws a NullPointerException if
     * ExceptionUtils.wrap returned null.
     */
    private static JsonBaseResponse parsePayloadResponse(String response) {
        try {
            return new JsonBaseResponse(response);
        } catch (Throwable throwable) {
            throw Objects.requireNonNull(ExceptionUtils.wrap(throwable));
        }
    }

    /**
     * IdsRequests supplies both halves. The result is a TemplateLoader.TemplateCollection, not a
     * class from the response package.
     */
    public static RequestTask.Builder<TemplateLoader.TemplateCollection> buildTemplateIdsRequest(Collection<String> ids) {
        ObjectUtils.checkNotNull(ids, "ids must not be null");
        return NetworkRequestFactory.createTask(IdsRequests.idsRequest(ids), IdsRequests.idsParser());
    }

    /**
     * Does not go through NetworkRequestFactory.createTask. It constructs RequestTask.Builder
     * directly from MakeupCollectionRequest's request builder and converter, so anything the
     * factory adds to other tasks does not apply on this path.
     */
    public static RequestTask.Builder<CollectionListResponse> buildDefaultListRequest() {
        return new RequestTask.Builder<>(
                MakeupCollectionRequest.createRequestBuilder(),
                MakeupCollectionRequest.createResponseConverter());
    }

    /**
     * Takes no input. AppConfigRequests supplies the provider and the parser.
     */
    public static RequestTask.Builder<AppConfigResponse> buildAppConfigRequest() {
        return NetworkRequestFactory.createTask(AppConfigRequests.appConfigRequest(), AppConfigRequests.appConfigParser());
    }

    /**
     * brandId and displayType are checked. initialSkuId is a primitive long, which cannot be null,
     * so it goes straight to MakeupCategoryRequest.buildMakeupRequest.
     */
    public static RequestTask.Builder<TreeResponse> buildBrandDisplayItemsRequest(String brandId, long initialSkuId, MakeupItemTreeManager.DisplayMakeupType displayType) {
        ObjectUtils.checkNotNull(brandId, "brandId must not be null");
        ObjectUtils.checkNotNull(displayType, "displayType must not be null");
        return NetworkRequestFactory.createTask(MakeupCategoryRequest.buildMakeupRequest(brandId, initialSkuId, displayType), MakeupCategoryRequest.createResponseConverter());
    }

    /**
     * The sku guids are checked and handed to NamesRequests, whose parser yields an
     * ItemUrlResponse.
     */
    public static RequestTask.Builder<ItemUrlResponse> buildNamedItemsRequest(Collection<String> skuGuids) {
        ObjectUtils.checkNotNull(skuGuids, "names must not be null");
        return NetworkRequestFactory.createTask(NamesRequests.namesRequest(skuGuids), NamesRequests.namesParser());
    }

    /**
     * The category ids are checked and passed to CategoryRequests, which supplies the
     * CategoryResponse2 parser.
     */
    public static RequestTask.Builder<CategoryResponse2> buildCategoriesRequest(Collection<Long> categoryIds) {
        ObjectUtils.checkNotNull(categoryIds, "categories must not be null");
        return NetworkRequestFactory.createTask(CategoryRequests.categoryRequest(categoryIds), CategoryRequests.categoryParser());
    }

    /**
     * Looks up makeup items by numeric id through MakeupIdRequests. buildMakeupItemsByGuidsRequest
     * takes string guids and returns the same response type.
     */
    public static RequestTask.Builder<MakeupItemResponse> buildMakeupItemsByIdsRequest(Collection<Long> itemIds) {
        ObjectUtils.checkNotNull(itemIds, "ids must not be null");
        return NetworkRequestFactory.createTask(MakeupIdRequests.makeupIdRequest(itemIds), MakeupIdRequests.makeupIdParser());
    }

    /**
     * Only muids and relation are checked. The three booleans are passed to GetMakeupItemByGuids
     * as they are, and its parser produces the MakeupItemResponse.
     */
    public static RequestTask.Builder<MakeupItemResponse> buildMakeupItemsByGuidsRequest(Collection<String> muids, boolean includeTemplates, GetMakeupItemByGuids.Relation relation, boolean includeRecommendations, boolean showHighlighted) {
        ObjectUtils.checkNotNull(muids, "guids must not be null");
        ObjectUtils.checkNotNull(relation, "relation must not be null");
        return NetworkRequestFactory.createTask(GetMakeupItemByGuids.makeupItemByGuidsRequest(muids, includeTemplates, relation, includeRecommendations, showHighlighted), GetMakeupItemByGuids.makeupItemParser());
    }

    /**
     * beginDate is checked. The two int limits are passed on to DateRangeRequests without any
     * range check.
     */
    public static RequestTask.Builder<NoticeListResponse> buildDateRangeRequest(
            Date beginDate, int trendingLimit, int newLimit) {
        ObjectUtils.checkNotNull(beginDate, "beginDate must not be null");
        return NetworkRequestFactory.createTask(DateRangeRequests.dateRangeRequest(beginDate, trendingLimit, newLimit), DateRangeRequests.dateRangeParser());
    }

    /**
     * The action collection is checked and handed to ResultPagesRequests, which supplies both the
     * provider and the loader.
     */
    public static RequestTask.Builder<GetResultPagesResponse> buildResultPagesRequest(
            Collection<String> action) {
        ObjectUtils.checkNotNull(action, "action must not be null");
        return NetworkRequestFactory.createTask(ResultPagesRequests.resultPagesRequest(action), ResultPagesRequests.resultPagesLoader());
    }

    /**
     * order is the only reference argument and the only one checked. categoryId, tagId and offset
     * go to GetMakeupItemList unchanged.
     */
    public static RequestTask.Builder<MakeupItemResponse> buildMakeupItemListRequest(
            long categoryId, int tagId, int offset, GetMakeupItemList.Order order) {
        ObjectUtils.checkNotNull(order, "order must not be null");
        return NetworkRequestFactory.createTask(GetMakeupItemList.makeupItemListRequest(categoryId, tagId, offset, order), GetMakeupItemList.makeupItemParser());
    }

    /**
     * The reply is read as a plain String. The loop calls addParameter once per id instead of
     * joining, so ids 3 and 7 add mkIds twice, with "3" and then "7". An empty collection adds no
     * mkIds at all.
     */
    public static RequestTask.Builder<String> buildMakeupIdsStringRequest(Collection<Long> tids) {
        ObjectUtils.checkNotNull(tids, "tids must not be null");
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getMakeupItemDownloadCountUrl());
                // For a boxed Long, String.valueOf picks the Object overload, so a null element is
                // sent as the text "null" rather than throwing.
                for (Long id : tids) {
                    builder.addParameter("mkIds", String.valueOf(id));
                }
                return builder;
            }
        }, new ResponseConverter.StringConverter());
    }

    /**
     * Unlike buildMakeupIdsStringRequest, the ids are joined into a single tids parameter. They
     * are sent together with the current mid, and the reply is read as a plain String.
     */
    public static RequestTask.Builder<String> buildTidsStringRequest(Collection<Long> tids) {
        ObjectUtils.checkNotNull(tids, "tids must not be null");
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getMarkDownloadedUrl());
                // getMid() is read each time the provider runs and converted with String.valueOf.
                builder.addParameter("mid", String.valueOf(YMKNetworkAPI.getMid()));
                builder.addParameter("tids", CollectionJoiner.join(tids));
                return builder;
            }
        }, new ResponseConverter.StringConverter());
    }

    /**
     * Localized configuration request: common params first, then the app language under lang and
     * the country under the key "country". The result is parsed into ColorCodeResponse.
     */
    public static RequestTask.Builder<ColorCodeResponse> buildLocalizedConfigRequest() {
        return NetworkRequestFactory.createTask(new UriProvider() {
                @Override
                public UriBuilder get() {
                    UriBuilder builder = new UriBuilder(YMKNetworkAPI.getBuildInColorUrl());
                    // addCommonParams fills in the shared parameters before the request-specific
                    // ones are added.
                    YMKNetworkAPI.addCommonParams(builder);
                    builder.addParameter("lang", Value.getLanguage());
                    CountrySettings.appendCountry(builder, "country");
                    return builder;
                }
            },
            new ResponseConverter<ColorCodeResponse>() {
                // Same wrap-and-propagate handling as the private parse helpers, producing a
                // ColorCodeResponse.
                @Override
                public ColorCodeResponse convert(String response) {
                    try {
                        return new ColorCodeResponse(response);
                    } catch (Throwable e) {
                        throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                    }
                }
            });
    }

    /**
     * The same setting object drives both the sku-by-guid provider and its parser, so the parser
     * is created with the request settings it has to match.
     */
    public static RequestTask.Builder<GetSkusResponse> buildSkuRequest(SkuRequestSettings setting) {
        ObjectUtils.checkNotNull(setting, "setting must not be null");
        return NetworkRequestFactory.createTask(SkuRequests.skuByGuidRequest(setting), SkuRequests.skuByGuidParser(setting));
    }

    /**
     * type and setting are checked and passed to SkuRequests' tree provider. The result is a
     * SkuListResponse, not the GetSkusResponse of the guid requests.
     */
    public static RequestTask.Builder<SkuListResponse> buildTypedSkuSettingRequest(String type, SkuRequestSettings setting) {
        ObjectUtils.checkNotNull(type, "type must not be null");
        ObjectUtils.checkNotNull(setting, "setting must not be null");
        return NetworkRequestFactory.createTask(SkuRequests.skuTreeRequest(type, setting), SkuRequests.skuListParser());
    }

    /**
     * Pairs the V2 by-guids provider with the same by-guid parser used by buildSkuRequest, and
     * gives both the same setting.
     */
    public static RequestTask.Builder<GetSkusResponse> buildGuidSkuSettingRequest(Collection<String> guids, SkuRequestSettings setting) {
        ObjectUtils.checkNotNull(guids, "guids must not be null");
        ObjectUtils.checkNotNull(setting, "setting must not be null");
        return NetworkRequestFactory.createTask(SkuRequests.skuByGuidsV2Request(guids, setting), SkuRequests.skuByGuidParser(setting));
    }

    /**
     * Fetches the settings for one brand through BrandSettingsRequests, typed as
     * ConsultationModeResponse.
     */
    public static RequestTask.Builder<ConsultationModeResponse> buildBrandRequest(String brandId) {
        ObjectUtils.checkNotNull(brandId, "brandId must not be null");
        return NetworkRequestFactory.createTask(BrandSettingsRequests.brandSettingsRequest(brandId), BrandSettingsRequests.brandSettingsParser());
    }

    /**
     * Of the eight arguments, only type, eventId and brandId are checked. The limits, categoryId,
     * the boolean flag and clientData go to TemplateListRequests.eventRequest unchecked, so
     * clientData may be null here.
     */
    public static RequestTask.Builder<EventResponse> buildEventRequest(ContentType type, int featuredLimit, int newLimit, long categoryId, boolean mustHaveTidListForFilter, String eventId, String brandId, String clientData) {
        ObjectUtils.checkNotNull(type, "type must not be null");
        ObjectUtils.checkNotNull(eventId, "eventId must not be null");
        ObjectUtils.checkNotNull(brandId, "brandId must not be null");
        return NetworkRequestFactory.createTask(TemplateListRequests.eventRequest(type, featuredLimit, newLimit, categoryId, mustHaveTidListForFilter, eventId, brandId, clientData), TemplateListRequests.eventParser());
    }

    /**
     * muids and brandId are checked, but clientData is not. TemplateListRequests supplies the guid
     * provider and parser.
     */
    public static RequestTask.Builder<TemplateListResponse> buildGuidBrandRequest(List<String> muids, String brandId, String clientData) {
        ObjectUtils.checkNotNull(muids, "guids must not be null");
        ObjectUtils.checkNotNull(brandId, "brandId must not be null");
        return NetworkRequestFactory.createTask(TemplateListRequests.guidRequest(muids, brandId, clientData), TemplateListRequests.guidParser());
    }

    /**
     * Sends only the common params to the status URL and parses the reply into CacheStatus.
     */
    public static RequestTask.Builder<CacheStatus> buildCacheStatusRequest() {
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getStatusUrl());
                YMKNetworkAPI.addCommonParams(builder);
                return builder;
            }
        }, new ResponseConverter<CacheStatus>() {
            @Override
            public CacheStatus convert(String response) {
                try {
                    return new CacheStatus(response);
                } catch (Throwable e) {
                    throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                }
            }
        });
    }

    /**
     * The luxury customers: like the status request, this sends only the app params.
     */
    public static RequestTask.Builder<LuxuryStatusResponse> buildServiceStatusRequest() {
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                // The luxury customers URL gets only the common params, and the converter wraps
                // parse failures like the others.
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getLuxuryCustomersUrl());
                YMKNetworkAPI.addCommonParams(builder);
                return builder;
            }
        }, new ResponseConverter<LuxuryStatusResponse>() {
            @Override
            public LuxuryStatusResponse convert(String response) {
                try {
                    return new LuxuryStatusResponse(response);
                } catch (Throwable e) {
                    throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                }
            }
        });
    }

    /**
     * The promotion pages with these ids.
     */
    public static RequestTask.Builder<PromotionResponse> buildItemsByIdsRequest(Collection<String> ids) {
        ObjectUtils.checkNotNull(ids, "ids must not be null");
        // PromotionAndECLinkRequests supplies only the provider. The converter is written inline
        // and builds a PromotionResponse from the string, wrapping any failure.
        return NetworkRequestFactory.createTask(PromotionAndECLinkRequests.promotionPagesRequest(ids), new ResponseConverter<PromotionResponse>() {
            @Override
            public PromotionResponse convert(String response) {
                try {
                    return new PromotionResponse(response);
                } catch (Throwable e) {
                    throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                }
            }
        });
    }

    /**
     * The template information of these template ids, from the template-by-guid endpoint.
     */
    public static RequestTask.Builder<TemplateMetadata.Result> buildTemplateInfoRequest(final Collection<String> ids) {
        ObjectUtils.checkNotNull(ids, "ids must not be null");
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getTemplateByGuidUrl());
                YMKNetworkAPI.addCommonParams(builder);
                // The template ids become a single guids parameter via CollectionJoiner, added
                // after the common params.
                builder.addParameter("guids", CollectionJoiner.join(ids));
                return builder;
            }
        }, new ResponseConverter<TemplateMetadata.Result>() {
            @Override
            public TemplateMetadata.Result convert(String response) {
                try {
                    // TemplateMetadata.Result is constructed directly from the response string,
                    // and any failure is wrapped and propagated.
                    return new TemplateMetadata.Result(response);
                } catch (Throwable e) {
                    throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                }
            }
        });
    }

    /**
     * Like the status request, this sends only the app params.
     */
    public static RequestTask.Builder<CustomerInfoByAppResponse> buildSecondaryConfigRequest() {
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                // The customer-info-by-app URL receives addCommonParams and nothing else.
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getCustomerInfoByAppUrl());
                YMKNetworkAPI.addCommonParams(builder);
                return builder;
            }
        }, new ResponseConverter<CustomerInfoByAppResponse>() {
            @Override
            public CustomerInfoByAppResponse convert(String response) {
                try {
                    return new CustomerInfoByAppResponse(response);
                } catch (Throwable e) {
                    throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                }
            }
        });
    }

    /**
     * Instead of YMKNetworkAPI.addCommonParams, the launcher feed sends fixed product, version,
     * version type and platform strings, plus the account locale and the app version from Value.
     */
    public static RequestTask.Builder<GetLauncherFeedResponse> buildLauncherFeedRequest() {
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getLauncherFeedUrl());
                // These four fixed values are the same strings buildToggleRequest sends. Only the
                // locale and the app version change between calls.
                builder.addParameter("product", "Makeup Camera Plus ");
                builder.addParameter("version", "1.0");
                builder.addParameter("versiontype", "for Android");
                builder.addParameter("platform", "Android");
                builder.addParameter("locale", AccountManager.getLocale());
                builder.addParameter("appVersion", Value.getAppVersion());
                return builder;
            }
        }, new ResponseConverter<GetLauncherFeedResponse>() {
            @Override
            public GetLauncherFeedResponse convert(String response) {
                try {
                    return new GetLauncherFeedResponse(response);
                } catch (Throwable e) {
                    throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                }
            }
        });
    }

    /**
     * The ad unit ids and the test-mode flag go to AdUnitRequests, which supplies both the
     * provider and the converter. Only the ids are null-checked.
     */
    public static RequestTask.Builder<AdUnitResponse> buildAdUnitRequest(Iterable<String> adUnitIds, boolean isTestMode) {
        ObjectUtils.checkNotNull(adUnitIds, "adUnitIDs must not be null");
        return NetworkRequestFactory.createTask(AdUnitRequests.createUriProvider(adUnitIds, isTestMode), AdUnitRequests.createConverter());
    }

    /**
     * InitRequest builds the init request and its converter for the given domain, which is checked
     * first.
     */
    public static RequestTask.Builder<InitResponse> buildDomainRequest(String domain) {
        ObjectUtils.checkNotNull(domain, "domain must not be null");
        return NetworkRequestFactory.createTask(InitRequest.createInitRequest(domain), InitRequest.createResponseConverter());
    }

    /**
     * The single film id is captured as a final long and sent as filmIds. The reply is read as a
     * plain String.
     */
    public static RequestTask.Builder<String> buildFilmRequest(final long filmId) {
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getFilmViewCountUrl());
                builder.addParameter("filmIds", String.valueOf(filmId));
                return builder;
            }
        }, new ResponseConverter.StringConverter());
    }

    /**
     * Both strings are checked before the provider exists, because they are used later inside
     * get().
     */
    public static RequestTask.Builder<TemplateVersionResponse> buildTemplateVersionRequest(String type, String version) {
        ObjectUtils.checkNotNull(type, "type must not be null");
        ObjectUtils.checkNotNull(version, "version must not be null");
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getTemplateVersionUrl());
                YMKNetworkAPI.addCommonParams(builder);
                // Example: type "look" with version "2.0" sets templateVer to the text of a
                // one-element JSON array holding an object with type "look" and ver "2.0". On a
                // fresh object, accumulate simply stores each string value. Any JSONException is
                // wrapped and propagated from inside get().
                try {
                    JSONArray array = new JSONArray();
                    JSONObject jo = new JSONObject();
                    jo.accumulate("type", type);
                    jo.accumulate("ver", version);
                    array.put(jo);

                    // The whole array is sent as the text of a single query value.
                    builder.addParameter("templateVer", array.toString());
                } catch (Throwable e) {
                    throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                }
                return builder;
            }
        }, new ResponseConverter<TemplateVersionResponse>() {
            @Override
            public TemplateVersionResponse convert(String response) {
                try {
                    return new TemplateVersionResponse(response);
                } catch (Throwable e) {
                    throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                }
            }
        });
    }

    /**
     * ContentListRequests supplies both the content list provider and its parser for one tag and
     * page number.
     */
    public static RequestTask.Builder<CategoryPageResponse> buildPageRequest(int tagId, int page) {
        return NetworkRequestFactory.createTask(ContentListRequests.contentListRequest(tagId, page), ContentListRequests.contentListResponseParser());
    }

    /**
     * Uses the same ContentListRequests class but its category list pair, which also takes a
     * search id. The result is a FilmListResponse.
     */
    public static RequestTask.Builder<FilmListResponse> buildUserPageRequest(long searchId, int tagId, int pageNum) {
        return NetworkRequestFactory.createTask(ContentListRequests.categoryListRequest(searchId, tagId, pageNum), ContentListRequests.categoryListResponseParser());
    }

    /**
     * Requests the makeup item tree with common params, the app language and the country. This is
     * the same query shape as buildLocalizedConfigRequest, on a different URL and with a
     * TreeResponse converter.
     */
    public static RequestTask.Builder<TreeResponse> buildUserUnitRequest() {
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getMakeupItemTreeUrl());
                YMKNetworkAPI.addCommonParams(builder);
                builder.addParameter("lang", Value.getLanguage());
                CountrySettings.appendCountry(builder, "country");
                return builder;
            }
        }, new ResponseConverter<TreeResponse>() {
            @Override
            public TreeResponse convert(String response) {
                try {
                    return new TreeResponse(response);
                } catch (Throwable e) {
                    throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                }
            }
        });
    }

    public static RequestTask.Builder<LanguageResponse> buildLanguageRequest() {
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getLanguageUrl());
                // The account locale is read once into a local, so the emptiness test and the
                // value sent come from the same reading. TextUtils.isEmpty is true for both null
                // and a zero-length string.
                String locale = AccountManager.getLocale();
                // falls back to the app language when the account has no locale
                builder.addParameter("lang", TextUtils.isEmpty(locale) ? Value.getLanguage() : locale);
                return builder;
            }
        }, new ResponseConverter<LanguageResponse>() {
            @Override
            public LanguageResponse convert(String response) {
                try {
                    return new LanguageResponse(response);
                } catch (Throwable e) {
                    throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                }
            }
        });
    }

    /**
     * exclusiveId is checked before the provider is created, because the provider captures it for
     * later use.
     */
    public static RequestTask.Builder<JsonBaseResponse> buildExclusiveRequest(String exclusiveId) {
        ObjectUtils.checkNotNull(exclusiveId, "exclusiveId must not be null");
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getExclusiveModeItemsUrl());
                // makeupVer comes from the template version. skuFormatVer is the float 4.0, which
                // String.valueOf renders as "4.0".
                builder.addParameter("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                builder.addParameter("skuFormatVer", String.valueOf(4.0F));
                builder.addParameter("exclusiveId", exclusiveId);
                // Here the common params are added after the request-specific ones, the reverse of
                // most builders in this class.
                YMKNetworkAPI.addCommonParams(builder);
                return builder;
            }
        }, new ResponseConverter<JsonBaseResponse>() {
            @Override
            public JsonBaseResponse convert(String response) {
                try {
                    return new JsonBaseResponse(response);
                } catch (Throwable e) {
                    throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                }
            }
        });
    }

    /**
     * Push switch request. The flag is sent as capitalized "True" or "False", unlike the
     * lower-case "true"/"false" that Boolean.toString produces elsewhere in this class. phoneId
     * comes from Value.
     */
    public static RequestTask.Builder<JsonBaseResponse> buildToggleRequest(boolean enabled) {
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getUpdatePushSwitchUrl());
                builder.addParameter("product", "Makeup Camera Plus ");
                builder.addParameter("version", "1.0");
                builder.addParameter("versiontype", "for Android");
                builder.addParameter("platform", "Android");
                builder.addParameter("phoneId", Value.getPhoneId());
                // For example, enabled=true sends on=True and enabled=false sends on=False.
                builder.addParameter("on", enabled ? "True" : "False");
                return builder;
            }
        }, new ResponseConverter<JsonBaseResponse>() {
            @Override
            public JsonBaseResponse convert(String response) {
                try {
                    return new JsonBaseResponse(response);
                } catch (Throwable e) {
                    throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                }
            }
        });
    }

    /**
     * The same push switch request as buildToggleRequest, read as a status response.
     */
    public static RequestTask.Builder<BaseResponse> pushNotificationRequest(boolean optIn) {
        // Calls buildToggleRequest only to take its request through getRequest, and pairs it with
        // a Gson BaseResponse converter. The JsonBaseResponse converter of that builder goes
        // unused, and optIn=false still sends on=False.
        return NetworkRequestFactory.createTask(buildToggleRequest(optIn).getRequest(),
                new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new com.google.gson.reflect.TypeToken<BaseResponse>() {
                }));
    }

    public static RequestTask.Builder<EventsResponse> buildEventsRequest(Collection<String> eventIds) {
        // eventIds is checked before the provider captures it.
        ObjectUtils.checkNotNull(eventIds, "eventIds must not be null");
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getEventsUrl());
                YMKNetworkAPI.addCommonParams(builder);
                // Adds one eventIds parameter per id, after the common params and before the
                // country. An empty collection sends none.
                for (String eventId : eventIds) {
                    builder.addParameter("eventIds", eventId);
                }
                CountrySettings.appendCountry(builder, "country");
                return builder;
            }
        }, new ResponseConverter<EventsResponse>() {
            @Override
            public EventsResponse convert(String response) {
                try {
                    return new EventsResponse(response);
                } catch (Throwable e) {
                    throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                }
            }
        });
    }

    /**
     * The lambda provider and the lambda converter delegate to buildContentParams and
     * parseContentResponse. The provider passes isCollection first, although this method takes
     * type first.
     */
    public static RequestTask.Builder<ContentResponse> buildContentRequest(String type, boolean isCollection, boolean inplace) {
        return NetworkRequestFactory.createTask(() -> buildContentParams(isCollection, type, inplace), response -> parseContentResponse(response));
    }

    private static UriBuilder buildContentParams(boolean isCollection, String type, boolean inplace) {
        UriBuilder builder = new UriBuilder(YMKNetworkAPI.getContentUrl());
        // isCollection selects the version type given to addCommonParams, MAKEUP_COLLECTION or
        // DEFAULT, so the common params depend on this flag as well as contentVer.
        YMKNetworkAPI.addCommonParams(builder, isCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
        builder.addParameter("lang", Value.getLanguage());
        // collections use a fixed content version, everything else the template version
        builder.addParameter("contentVer", isCollection ? "4.0" : String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        builder.addParameter("type", type);
        // Boolean.valueOf(inplace).toString() yields the lower-case "true" or "false".
        builder.addParameter("inplace", Boolean.valueOf(inplace).toString());
        CountrySettings.appendCountry(builder, "country");
        return builder;
    }

    /**
     * Same wrap-and-propagate handling as the other private parse helpers, producing a
     * ContentResponse.
     */
    private static ContentResponse parseContentResponse(String response) {
        try {
            return new ContentResponse(response);
        } catch (Throwable e) {
            throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
        }
    }

    /**
     * The shop-the-look list for the named look. shared and locked are sent as lower-case
     * "true"/"false", like the content request's inplace flag.
     */
    public static RequestTask.Builder<ShopItemListResponse> buildTemplateRequest(String name, boolean shared, boolean locked) {
        // Only name is checked, because shared and locked are primitives.
        ObjectUtils.checkNotNull(name, "name must not be null");
        return NetworkRequestFactory.createTask(() -> buildShopTheLookParams(name, shared, locked), response -> parseShopTheLookResponse(response));
    }

    private static UriBuilder buildShopTheLookParams(String name, boolean shared, boolean locked) {
        // Common params, then the language, the name and the two flags, and the country last.
        UriBuilder builder = new UriBuilder(YMKNetworkAPI.getShopTheLookUrl());
        YMKNetworkAPI.addCommonParams(builder);
        builder.addParameter("lang", Value.getLanguage());
        builder.addParameter("name", name);
        builder.addParameter("shared", Boolean.valueOf(shared).toString());
        builder.addParameter("locked", Boolean.valueOf(locked).toString());
        CountrySettings.appendCountry(builder, "country");
        return builder;
    }

    /**
     * Converter body for buildTemplateRequest, producing a ShopItemListResponse with the same
     * failure wrapping.
     */
    private static ShopItemListResponse parseShopTheLookResponse(String response) {
        try {
            return new ShopItemListResponse(response);
        } catch (Throwable e) {
            throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
        }
    }

    /**
     * ECLinkRequests supplies both halves for these ids.
     */
    public static RequestTask.Builder<GetECLinkResponse> buildEcLinkRequest(Collection<String> ids) {
        ObjectUtils.checkNotNull(ids, "ids must not be null");
        return NetworkRequestFactory.createTask(ECLinkRequests.ecLinkRequest(ids), ECLinkRequests.ecLinkParser());
    }

    /**
     * Replaced EC links come from PromotionAndECLinkRequests, the class that also supplies the
     * promotion pages provider, paired here with its own loader.
     */
    public static RequestTask.Builder<GetReplacedECLinkResponse> buildReplacedEcLinkRequest(Collection<String> ids) {
        ObjectUtils.checkNotNull(ids, "ids must not be null");
        return NetworkRequestFactory.createTask(PromotionAndECLinkRequests.ecLinkRequest(ids), PromotionAndECLinkRequests.ecLinkLoader());
    }

    /**
     * The email content object is checked and passed whole to EmailRequests, and the parser yields
     * a plain String.
     */
    public static RequestTask.Builder<String> buildEmailRequest(EmailRequests.EmailContent emailContent) {
        ObjectUtils.checkNotNull(emailContent, "emailContent must not be null");
        return NetworkRequestFactory.createTask(EmailRequests.emailRequest(emailContent), EmailRequests.emailParser());
    }

    /**
     * The customer ids are checked and handed to CustomerRequests for the provider and the parser.
     */
    public static RequestTask.Builder<CustomerInfoResponse> buildCustomerInfoRequest(Collection<String> customerIds) {
        ObjectUtils.checkNotNull(customerIds, "customerIds must not be null");
        return NetworkRequestFactory.createTask(CustomerRequests.customerRequest(customerIds), CustomerRequests.customerParser());
    }

    /**
     * Only the file is checked. The three strings go to AiTransferRequest unchecked, and the
     * upload reply is parsed into an UploadResponse.
     */
    public static RequestTask.Builder<UploadResponse> buildAiTransferRequest(String first, String second, String third, NetworkFile.UploadFileInfo file) {
        ObjectUtils.checkNotNull(file, "Ai transfer file must not be null");
        return NetworkRequestFactory.createTask(AiTransferRequest.aiTransferRequest(first, second, third, file), AiTransferRequest.uploadResponseParser());
    }

    /**
     * PerfectColorRequests supplies a products request and loader, and the result is typed here as
     * GuidListResponse.
     */
    public static RequestTask.Builder<GuidListResponse> buildUserProfileRequest() {
        return NetworkRequestFactory.createTask(PerfectColorRequests.productsRequest(), PerfectColorRequests.productsLoader());
    }

    /**
     * AppInfoRequests supplies the provider and the parser, and the result is typed as
     * IbonSettingResponse.
     */
    public static RequestTask.Builder<IbonSettingResponse> buildDefaultConfigRequest() {
        return NetworkRequestFactory.createTask(AppInfoRequests.appInfoRequest(), AppInfoRequests.appInfoParser());
    }

    /**
     * This builder and the three that follow all take their providers and parsers from
     * SyncRequests. This one takes no input and yields a SkincareStatusResponse.
     */
    public static RequestTask.Builder<SkincareStatusResponse> buildDownloadRequest() {
        return NetworkRequestFactory.createTask(SyncRequests.downloadRequest(), SyncRequests.downloadParser());
    }

    /**
     * Takes no input. The sync provider and parser produce a SkincareDataList.
     */
    public static RequestTask.Builder<SkincareDataList> buildSyncRequest() {
        return NetworkRequestFactory.createTask(SyncRequests.syncRequest(), SyncRequests.syncParser());
    }

    /**
     * muids is not null-checked here and reaches SyncRequests.downloadItemsRequest as it is.
     */
    public static RequestTask.Builder<SkincareBrandList> buildDownloadItemsRequest(Collection<String> muids) {
        return NetworkRequestFactory.createTask(SyncRequests.downloadItemsRequest(muids), SyncRequests.downloadItemsParser());
    }

    /**
     * guids is likewise unchecked and goes straight to SyncRequests.syncItemsRequest.
     */
    public static RequestTask.Builder<SkincareProductList> buildSyncItemsRequest(Collection<String> guids) {
        return NetworkRequestFactory.createTask(SyncRequests.syncItemsRequest(guids), SyncRequests.syncItemsParser());
    }

    /**
     * Binds the account to the given token. Both are checked before the task exists.
     */
    public static RequestTask.Builder<JsonBaseResponse> buildAccountBindRequest(String accountId, String token) {
        ObjectUtils.checkNotNull(accountId, "accountId must not be null");
        ObjectUtils.checkNotNull(token, "token must not be null");
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                // The bind URL comes from YMKNetworkAPI.bindAccountUrl without common params, and
                // accountId and token are the only query values.
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.bindAccountUrl());
                builder.addParameter("accountId", accountId);
                builder.addParameter("token", token);
                return builder;
            }
        }, new ResponseConverter<JsonBaseResponse>() {
            @Override
            public JsonBaseResponse convert(String response) {
                try {
                    return new JsonBaseResponse(response);
                } catch (Throwable e) {
                    throw ObjectUtils.propagate(ExceptionUtils.wrap(e));
                }
            }
        });
    }

    /**
     * The home page configuration, with the app params, the app language and the country.
     */
    public static RequestTask.Builder<HomeConfigResponse> buildHomeConfigRequest() {
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                // The query order is common params, then the app language, then the country. Gson
                // parses the reply into HomeConfigResponse.
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getHomeConfigUrl());
                YMKNetworkAPI.addCommonParams(builder);
                builder.addParameter("lang", Value.getLanguage());
                CountrySettings.appendCountry(builder, "country");
                return builder;
            }
        }, new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new com.google.gson.reflect.TypeToken<HomeConfigResponse>() {
        }));
    }

    /**
     * The ad unit content of these ids; exactMatch is sent as lower-case "true"/"false".
     */
    public static RequestTask.Builder<DefaultListResponse> buildExactListRequest(List<String> ids, boolean exactMatch) {
        ObjectUtils.checkNotNull(ids, "ids must not be null");
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getAdUnitContentUrl());
                YMKNetworkAPI.addCommonParams(builder);
                builder.addParameter("lang", Value.getLanguage());
                // The ids are joined into a single adUnitIds value, after the common params and
                // the app language.
                builder.addParameter("adUnitIds", CollectionJoiner.join(ids));
                builder.addParameter("exactMatch", Boolean.valueOf(exactMatch).toString());
                return builder;
            }
        }, new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new com.google.gson.reflect.TypeToken<DefaultListResponse>() {
        }));
    }

    /**
     * The top search suggestions in the app language.
     */
    public static RequestTask.Builder<SuggestionList> buildTopSearchRequest() {
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                // Common params plus the app language, parsed with the shared GsonResponse.GSON
                // instance into a SuggestionList.
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getTopSearchUrl());
                YMKNetworkAPI.addCommonParams(builder);
                builder.addParameter("lang", Value.getLanguage());
                return builder;
            }
        }, new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new com.google.gson.reflect.TypeToken<SuggestionList>() {
        }));
    }

    /**
     * The service configuration: like the status request, this sends only the app params.
     */
    public static RequestTask.Builder<ServiceConfigResponse> buildServiceConfigRequest() {
        return NetworkRequestFactory.createTask(new UriProvider() {
            @Override
            public UriBuilder get() {
                // Only the common params are added, and the shared Gson instance parses the reply
                // into ServiceConfigResponse.
                UriBuilder builder = new UriBuilder(YMKNetworkAPI.getServiceConfigUrl());
                YMKNetworkAPI.addCommonParams(builder);
                return builder;
            }
        }, new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new com.google.gson.reflect.TypeToken<ServiceConfigResponse>() {
        }));
    }
}
