/*
 * Connects an in-app web store page to native code. The URL builders make store, collection, type
 * and deep-link pages from the init response, taken live from YMKInitDomainHandler or rebuilt from
 * the JSON cached in preferences. handleWebAction receives the page's commands, and UrlParams
 * parses each one from query parameters. Each command is handled (download state, deletion,
 * previews, billing queries, purchase and restore) and answered by dispatchJsEvent to every
 * registered ItemActionListener, tagged with the request's eid. Purchase and restore replies wait
 * for syncCollections to store the collection listing first, and the listener set is the shared
 * state every reply goes through.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKPopupSubscribeEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.collection.MakeupCollectionInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.collection.MakeupCollectionItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.PhotoQuality;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActivityResultHandler;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.IAPWebViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LivePreviewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCapabilities;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.perfectcorp.billing.BillingData;
import com.perfectcorp.billing.BillingResponse;
import com.perfectcorp.billing.client.PurchaseListener;
import com.perfectcorp.billing.client.QueryListener;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.json.JsonHelper;
import com.pf.common.json.KeepAnnotation;
import com.pf.common.rx.CompletableUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.Observable;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/**
 * Every method is static; replies reach the page only through listeners registered with
 * addListener, so a page whose host has not registered gets no answers.
 */
public final class IAPWebStoreHelper {

    /**
     * Builds the store page URL for an entry point name. A known name adds a feature path segment,
     * any non-empty name is echoed as utm_source, and then lang and appversion are appended. The
     * base URL is set as an already-encoded path, so its text is kept unchanged and segments and
     * queries follow it. Example: "setting_photo_quality" gives base +
     * "/hd?utm_source=setting_photo_quality&lang=…&appversion=…", while "foo" gives base +
     * "?utm_source=foo&…".
     */
    public static String buildStoreUrl(String param) {
        String baseUrl = getBaseUrl(false);
        // An empty base URL means neither a live nor a cached init response supplied one, so
        // callers receive null rather than a URL without a host.
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder()
                .encodedPath(baseUrl);

        if (!TextUtils.isEmpty(param)) {
            // The video and photo watermark entry points share one segment each, and photo quality
            // maps to "hd"; any other value adds no segment but is still reported as utm_source
            // below.
            switch (param) {
                case "remove_video_watermark":
                case "setting_video_watermark":
                    builder.appendPath("watermarkvideo");
                    break;
                case "click_photo_watermark":
                case "setting_photo_watermark":
                    builder.appendPath("watermarkphoto");
                    break;
                case "setting_photo_quality":
                    builder.appendPath("hd");
                    break;
                default:
                    break;
            }
            builder.appendQueryParameter("utm_source", param);
        }
        // lang and appversion are added to every non-null result, also when param is empty.
        builder.appendQueryParameter("lang", Value.getLanguage());
        builder.appendQueryParameter("appversion", Value.getAppVersion());

        return builder.build().toString();
    }

    /**
     * Variant that takes the path segment directly and accepts it only when it appears in
     * SUPPORTED_PATHS. The match is exact and case-sensitive, so "HD" is dropped while "hd" is
     * kept. utm_source is appended even when the path is rejected: path "shop" with source
     * "banner" gives base + "?utm_source=banner&lang=…&appversion=…".
     */
    public static String buildStoreUrl(String path, String utmSource) {
        String baseUrl = getBaseUrl(false);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder()
                .encodedPath(baseUrl);
        // A path outside the list is skipped instead of failing, so the page opens at the store
        // root.
        if (!TextUtils.isEmpty(path) && SUPPORTED_PATHS.contains(path)) {
            builder.appendPath(path);
        }
        builder.appendQueryParameter("utm_source", utmSource);
        builder.appendQueryParameter("lang", Value.getLanguage());
        builder.appendQueryParameter("appversion", Value.getAppVersion());

        return builder.build().toString();
    }

    /**
     * Builds the collection store URL from the collection base rather than the store base. A
     * non-empty param is treated as a collection id and placed under a "MakeupCollection" segment:
     * "abc" gives base + "/MakeupCollection/abc?lang=…&appversion=…". An empty param yields the
     * collection root. openDeeplink uses this as the page to return to.
     */
    public static String buildCollectionUrl(String param) {
        String baseUrl = getBaseUrl(true);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder()
                .encodedPath(baseUrl);

        // append path
        if (!TextUtils.isEmpty(param)) {
            builder.appendPath("MakeupCollection").appendPath(param);
        }

        // append query param
        builder.appendQueryParameter("lang", Value.getLanguage());
        builder.appendQueryParameter("appversion", Value.getAppVersion());
        return builder.build().toString();
    }

    /**
     * Builds the listing URL base + "/type/MakeupCollection" with lang and appversion, or returns
     * null when there is no collection base URL.
     */
    public static String buildTypeUrl() {
        String baseUrl = getBaseUrl(true);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        Uri.Builder uriBuilder = new Uri.Builder()
                .encodedPath(baseUrl)
                .appendPath("type")
                .appendPath("MakeupCollection");
        uriBuilder.appendQueryParameter("lang", Value.getLanguage());
        uriBuilder.appendQueryParameter("appversion", Value.getAppVersion());
        return uriBuilder.build().toString();
    }

    /**
     * Picks one of four URLs from the init response info: the collection URL or the plain store
     * URL, each in a test or production form chosen by YMKNetworkAPI.isTestServer(). With a live
     * response, its raw JSON is written to preferences first. A later call made while no live
     * response exists can then rebuild the same info from the cached "info" object.
     */
    public static String getBaseUrl(boolean isCollection) {
        InitResponse initResponse = YMKInitDomainHandler.getInitResponse();
        if (initResponse == null) {
            try {
                JSONObject rootJson = new JSONObject(PreferenceHelper.getInitResponseJson());
                InitResponse.Info info = new InitResponse.Info(rootJson.optJSONObject("info"));
                return isCollection ? YMKNetworkAPI.isTestServer() ? info.collectionStoreTestUrl : info.collectionStoreUrl
                        : YMKNetworkAPI.isTestServer() ? info.storeTestUrl : info.storeUrl;
            } catch (Throwable ignore) {
                // Catching Throwable turns any failure on the cached path, such as no stored JSON
                // or unparsable text, into a null URL, which the builders pass on as a null
                // result.
                return null;
            }
        }

        // Runs on every call that has a live response, keeping the cached JSON current for
        // buildInitObject and for the fallback branches here and in getCollectionBaseUrl.
        PreferenceHelper.setInitResponseJson(initResponse.getRawJson());
        return isCollection ? YMKNetworkAPI.isTestServer() ? initResponse.getInfo().collectionStoreTestUrl : initResponse.getInfo().collectionStoreUrl
                : YMKNetworkAPI.isTestServer() ? initResponse.getInfo().storeTestUrl : initResponse.getInfo().storeUrl;

    }

    /**
     * Builds a shareable deep-link page URL from the deep-link base. Only the types
     * "MakeupCollection" and "Look" add the type and param as two segments: ("Look", "x1") gives
     * base + "/Look/x1?lang=…". Other types leave just the base with lang. Unlike the store
     * builders, it adds no appversion.
     */
    public static String buildDeeplinkUrl(String type, String param) {
        String baseUrl = getCollectionBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder()
                .encodedPath(baseUrl);
        // Ignore unknown type
        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "MakeupCollection":
                case "Look":
                    // Type and id become consecutive path segments, each percent-encoded by
                    // appendPath.
                    builder.appendPath(type).appendPath(param);
                    break;
                default:
                    break;
            }
        }
        builder.appendQueryParameter("lang", Value.getLanguage());
        return builder.build().toString();
    }

    /**
     * Same live-or-cached lookup as getBaseUrl, but returns the deep-link URLs, test or production
     * per isTestServer(). It also refreshes the cached init JSON when a live response exists, and
     * returns null when the cached path fails.
     */
    public static String getCollectionBaseUrl() {
        InitResponse initResponse = YMKInitDomainHandler.getInitResponse();
        if (initResponse == null) {
            try {
                JSONObject rootJson = new JSONObject(PreferenceHelper.getInitResponseJson());
                InitResponse.Info info = new InitResponse.Info(rootJson.optJSONObject("info"));
                return YMKNetworkAPI.isTestServer() ? info.deeplinkStoreTestUrl : info.deeplinkStoreUrl;
            } catch (Throwable ignore) {
                return null;
            }
        }
        PreferenceHelper.setInitResponseJson(initResponse.getRawJson());
        return YMKNetworkAPI.isTestServer() ? initResponse.getInfo().deeplinkStoreTestUrl : initResponse.getInfo().deeplinkStoreUrl;
    }

    /**
     * Dispatches one command from the web page: action names the command and uri carries its query
     * parameters. Each branch parses only the parameters it needs, then hands them to a handler.
     * The handler answers through dispatchJsEvent with the page's eid, often asynchronously after
     * an Rx chain or a billing callback. action must not be null, since switching on a null String
     * throws NullPointerException. Unknown actions are ignored without a reply.
     */
    public static void handleWebAction(Activity activity, String action, Uri uri, IAPUtils iapUtils, ActivityResultHandler resultHandler) {
        switch (action) {
            // Readiness, back and skip are echoed straight back to the listeners with an empty id
            // and no payload, leaving the host to act on them.
            case "web_ready":
                dispatchJsEvent("", "web_ready", null);
                break;
            case "action":
                handleDeeplink(activity, uri);
                break;
            case "app_info":
                // The page's request id eid is parsed in every data request so that the reply can
                // carry it back.
                UrlParams params = new UrlParams().setUri(uri).parseEid();
                sendAppInfo(params.getEid());
                break;
            case "item_info":
                // "ids" holds a JSON array of items, and "type" is the item type applied to all of
                // them before download states are looked up.
                params = new UrlParams().setUri(uri).parseEid().parseParam("ids").parseType();
                loadItemsAndSend(params.getParam(), params.getType(), params.getEid(), iapUtils);
                break;
            case "delete_item":
                // "item" holds a single item as JSON; only collections are actually deleted.
                params = new UrlParams().setUri(uri).parseEid().parseParam("item").parseType();
                deleteItem(params.getParam(), params.getType(), params.getEid());
                break;
            case "preview_info":
                // "guid" holds the id of the look or collection to describe.
                params = new UrlParams().setUri(uri).parseEid().parseParam("guid").parseType();
                openPreviewInfo(params.getParam(), params.getType(), params.getEid());
                break;
            case "iap_state":
                params = new UrlParams().setUri(uri).parseEid();
                sendIapState(params);
                break;
            case "iap_info":
                params = new UrlParams().setUri(uri).parseEid().parseParam("ids");
                handleIapInfo(params, iapUtils);
                break;
            case "iap_purchase":
                // The restore flag picks between two flows. With restore, the command is answered
                // as a purchase after a subscription check and no billing flow is launched;
                // otherwise the purchase flow starts for the pid in "target". SourceType is
                // recorded before either, so the later subscribe event carries it.
                params = new UrlParams().setUri(uri).parseEid().parseRestore().parseParam("item").parseTarget("target").parseSourceType();
                YMKPopupSubscribeEvent.setSource(params.getSourceType());
                if (params.isRestore()) {
                    checkSubscriptions(params, iapUtils, activity, true, resultHandler);
                } else {
                    // The premium and restored snapshot is taken before billing runs, so the
                    // purchase reply reports the state as it was when the page asked.
                    PurchaseState purchaseState = new PurchaseState();
                    purchaseSubscription(params, iapUtils, activity, purchaseState);
                }
                break;
            case "iap_restore":
                params = new UrlParams().setUri(uri).parseEid().parseParam("item");
                // restore=false makes checkSubscriptions answer with an "iap_restore" event
                // instead of "iap_purchase".
                checkSubscriptions(params, iapUtils, activity, false, resultHandler);
                break;
            case "action_back":
                dispatchJsEvent("", "action_back", null);
                break;
            case "layout":
                // A missing "topbar" counts as true; the flag travels as the string "true" or
                // "false" in the id argument rather than in a payload.
                boolean hasTopBar = uri.getBooleanQueryParameter("topbar", true);
                dispatchJsEvent(String.valueOf(hasTopBar), "layout", null);
                break;
            case "action_redirect":
                // The redirect URL is opened only when it was present and decoded;
                // parseRedirectUrl leaves null otherwise, and TextUtils.isEmpty covers that.
                params = new UrlParams().setUri(uri).parseRedirectUrl();
                if (!TextUtils.isEmpty(params.getRedirectUrl())) {
                    resultHandler.openPolicyPage(activity, params.getRedirectUrl());
                }
                break;
            case "action_skip":
                dispatchJsEvent("", "action_skip", null);
                break;
            default:
                break;
        }
    }

    /**
     * Answers "item_info". It parses the JSON list, drops null entries via isValidItem, stamps
     * each item with the requested type and resolves its download state through getDownloadStatus.
     * The results are gathered into one list, moved to the main thread and passed to
     * queryOrSendItemInfo. Because flatMapSingle merges results as they finish, the list follows
     * completion order rather than request order.
     */
    private static void loadItemsAndSend(String item, String type, String eid, IAPUtils iapUtils) {
        Observable.fromIterable(Collections2.filter(Model.parseListFromJson(ItemMetaData.class, item), IAPWebStoreHelper::isValidItem))
                .flatMapSingle(s -> {
                    // The type has to be set before getDownloadStatus runs, since an empty type
                    // short-circuits to an empty download string.
                    s.type = type;
                    return getDownloadStatus(s)
                            .map(download -> {
                                s.download = download;
                                return s;
                            });
                }).toList().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(RxUtils.toObserver(s -> queryOrSendItemInfo(s, eid, iapUtils, type)));
    }

    /**
     * Answers "delete_item" with a payload holding the item's guid and "success" or "fail". The
     * event name comes from actionType, which is set here to "delete_item". Input that does not
     * parse as an item returns without any reply.
     */
    @SuppressLint("CheckResult")
    private static void deleteItem(String guid, String type, String eid) {
        ItemMetaData model = Model.parseFromJson(ItemMetaData.class, guid);
        if (model == null) return;
        model.type = type;
        model.eid = eid;
        model.actionType = "delete_item";
        // The type check ignores case, so "makeupcollection" is also deleted.
        if (!"MakeupCollection".equalsIgnoreCase(type)) {
            // only collections can be deleted
            sendDownloadEvent(model, false, model.actionType);
            return;
        }
        // The delete runs through PanelDataCenter; completion and error both end in a reply, and
        // the error is also logged with the guid.
        PanelDataCenter.deleteCollection(model.guid)
                .subscribe(() -> sendDownloadEvent(model, true, model.actionType),
                        throwable -> {
                            Log.e("IAPWebStoreHelper", "deleteItem guid= " + model.guid, throwable);
                            sendDownloadEvent(model, false, model.actionType);
                        });

    }

    /**
     * Answers "preview_info" for a look or a collection, using MakeupMode.valueOfType to choose
     * the loader. An empty guid or type, or any other type, produces no reply. Single.just
     * evaluates PanelDataCenter.getLook on the calling thread before the Single exists, while the
     * collection loader is already a stream. Both results are handled on the main thread.
     */
    private static void openPreviewInfo(String guid, String type, String eid) {
        if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(type))
            return;

        if (type.equals("MakeupCollection") ||
                type.equals("Look")) {
            if (MakeupMode.valueOfType(type) == MakeupMode.LOOKS) {
                Single.just(PanelDataCenter.getLook(guid))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(RxUtils.toObserver(look -> previewLook(eid, look)));
            } else {
                PanelDataCenter
                        .getCollection(guid)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(RxUtils.toObserver(collection -> previewCollection(eid, collection)));
            }
        }
    }

    /**
     * A look counts as one item, so the preview reports its title, size 1 and selected index 0.
     */
    private static void previewLook(String eid, YMKPrimitiveData.LookData look) throws Exception {
        ItemMetaData itemMetaData = new ItemMetaData();
        itemMetaData.contentTitle = look.getTitle().getText();
        itemMetaData.itemSize = 1;
        itemMetaData.selectedIndex = 0;
        sendPreviewInfo(itemMetaData, eid);
    }

    /**
     * For a collection, the item count is the number of sub-items: a collection with 5 sub-items
     * reports itemSize 5 and index 0.
     */
    private static void previewCollection(String eid, Payload collectionMeta) throws Exception {
        ItemMetaData itemMetaData = new ItemMetaData();
        itemMetaData.contentTitle = collectionMeta.title;
        itemMetaData.itemSize = collectionMeta.subItems.size();
        itemMetaData.selectedIndex = 0;
        sendPreviewInfo(itemMetaData, eid);
    }

    /**
     * Stores the combined listing locally. Each payload is saved through syncPayload, and once all
     * saves finish, the collected collection ids and a map of id to metadata JSON are written to
     * preferences; null metadata entries are skipped. The listing is built when this method is
     * called, but the saves run on the background scheduler once subscribed. An error from any
     * save fails the whole Completable, and neither preference is written.
     */
    private static Completable syncCollections() {
        IAPListingHelper.ListingData listingData = IAPListingHelper.buildCombinedListing();
        Collection<Payload> collections = listingData.getPayloads();
        Map<String, MakeupItemMetadata> metadataMap = listingData.getMetadataMap();

        return Observable.fromIterable(collections)
                .flatMapSingle(IAPWebStoreHelper::syncPayload)
                .toList()
                .flatMapCompletable(p -> {
                    // The id list follows the order in which saves complete, for the same
                    // flatMapSingle reason as in loadItemsAndSend.
                    PreferenceHelper.setCollectionGuids(p);
                    Map<String, String> mergedMetadata = new HashMap<>();
                    for (String mergedGuid : metadataMap.keySet()) {
                        MakeupItemMetadata metadata = metadataMap.get(mergedGuid);
                        if (metadata != null) {
                            mergedMetadata.put(mergedGuid, metadata.toJson().toString());
                        }
                    }
                    PreferenceHelper.setCollectionMetadata(JsonHelper.INSTANCE.toJson(mergedMetadata));
                    return Completable.complete();
                })
                .subscribeOn(AppSchedulers.BACKGROUND);
    }

    /**
     * Saves one payload and then emits its collection id, so syncCollections collects ids only for
     * payloads that were stored.
     */
    private static SingleSource syncPayload(Payload payload) throws Exception {
        return PanelDataCenter.saveCollection(payload)
                .andThen(Single.just(payload.collectionGUID));
    }


    /**
     * Wraps title, count and index in a preview payload tagged with the page's eid and sends it as
     * "preview_info".
     */
    private static void sendPreviewInfo(ItemMetaData itemMetaData, String eid) {
        IAPStruct.PayloadPreviewInfoRequest info = new IAPStruct.PayloadPreviewInfoRequest();
        info.eid = eid;
        info.payload = new IAPStruct.PayloadDeeplinkPreviewInfo(itemMetaData.contentTitle, itemMetaData.itemSize, itemMetaData.selectedIndex);
        dispatchJsEvent("", "preview_info", info);
    }

    /**
     * Answers "iap_info" for the pids of the listed items. With premium access, collectPids
     * returns no pids, and the request ends here with an "iap_error" event; so does a list where
     * no item has a pid. Otherwise billing is queried, and the reply lists every collected pid
     * with empty price fields, in request order with duplicates included. The SKU details are only
     * counted in the log.
     */
    private static void handleIapInfo(UrlParams up, IAPUtils iapUtils) {
        List<ItemMetaData> items = Model.parseListFromJson(ItemMetaData.class, up.getParam());
        ArrayList<String> pids = collectPids(items);
        if (CollectionUtils.isEmpty(pids)) {
            // The error text goes in the id argument, and no payload is attached.
            dispatchJsEvent("[getIapInfo] getPurchaseIdList is empty", "iap_error", null);
            return;
        }

        iapUtils.queryInventory(false, pids, new QueryListener() {
            @Override
            public void onQueryFinished(BillingResponse status, List<BillingData.SkuDetails> skuDetailsList) {
                // The store lists what is for sale: none of these ids is owned (premium access
                // never reaches this query).
                IAPStruct.IapInfoRequest iapInfoRequest = new IAPStruct.IapInfoRequest();
                // The reply reuses the eid from the request so the page can match it.
                iapInfoRequest.eid = up.getEid();
                iapInfoRequest.payload = new ArrayList<>();
                for (String pid : pids) {
                    iapInfoRequest.payload.add(new IAPStruct.PayloadIapInfo(pid, null, null, false));
                }
                Log.d("IAPWebStoreHelper", "iap_info " + status + ", details " + (skuDetailsList == null ? 0 : skuDetailsList.size()));
                dispatchJsEvent("", "iap_info", iapInfoRequest);
            }
        });

    }

    /**
     * Returns the non-empty pids of the items in order, duplicates kept: pids "a", "", "a" give
     * ["a", "a"]. With premium access, it instead marks every item as purchased and returns an
     * empty list. Both callers treat that empty list as needing no billing query.
     */
    private static ArrayList<String> collectPids(List<ItemMetaData> items) {
        ArrayList<String> pids = new ArrayList<>();
        for (ItemMetaData item : items) {
            if (IAPInfo.getInstance().hasPremiumAccess()) {
                item.purchase = true;
            } else if (!TextUtils.isEmpty(item.pid)) {
                pids.add(item.pid);
            }
        }
        return pids;
    }

    /**
     * Answers "item_info" once purchase flags are settled. An empty pid list, from premium access
     * or from items without pids, is sent at once. Otherwise billing is queried first, and the
     * reply goes out whatever status the query returns.
     */
    private static void queryOrSendItemInfo(List<ItemMetaData> inventory, String eid, IAPUtils iapUtils, String type) {
        ArrayList<String> pids = collectPids(inventory);
        if (CollectionUtils.isEmpty(pids)) {
            sendItemInfo(inventory, eid);
            return;
        }
        // Premium access is read again here; the else branch covers access granted after
        // collectPids ran.
        if (!IAPInfo.getInstance().hasPremiumAccess()) {
            iapUtils.queryInventory(false, pids, new QueryListener() {
                @Override
                public void onQueryFinished(BillingResponse status, List<BillingData.SkuDetails> skuDetailsList) {
                    // The items keep purchase false: billing holds no purchase of them.
                    sendItemInfo(inventory, eid);
                }
            });
        } else {
            sendItemInfo(inventory, eid);
        }
    }

    /**
     * The reply carries each item's guid, download string and purchase flag under the request's
     * eid.
     */
    private static void sendItemInfo(List<ItemMetaData> items, String eid) {
        IAPStruct.BCEventItemInfoRequest itemInfoRequest = new IAPStruct.BCEventItemInfoRequest();
        itemInfoRequest.eid = eid;
        itemInfoRequest.payload = toPayloadItems(items);
        dispatchJsEvent("", "item_info", itemInfoRequest);
    }

    /**
     * download is "downloaded", "not" or "" as set by getDownloadStatus; purchase is true only
     * where collectPids marked it.
     */
    private static List<IAPStruct.PayloadItemInfo> toPayloadItems(List<ItemMetaData> items) {
        List<IAPStruct.PayloadItemInfo> itemInfos = new ArrayList<>();
        for (ItemMetaData item : items) {
            itemInfos.add(new IAPStruct.PayloadItemInfo(item.guid, item.download, item.purchase));
        }
        return itemInfos;
    }

    /**
     * Answers "app_info" with device and app descriptors plus the init object. The init object is
     * null when neither a live nor a cached init response is available.
     */
    private static void sendAppInfo(String eid) {
        IAPStruct.PayloadAppInfo payloadAppInfo = new IAPStruct.PayloadAppInfo();
        payloadAppInfo.appInfo = buildAppInfo();
        payloadAppInfo.initObj = buildInitObject();
        IAPStruct.BCEventAppRequest appRequest = new IAPStruct.BCEventAppRequest();
        appRequest.eid = eid;
        appRequest.payload = payloadAppInfo;
        dispatchJsEvent("", "app_info", appRequest);
    }

    /**
     * Collects what the page is told about this install: versions, hardware and phone ids,
     * language, country, device model and vendor, screen size, time zone and OS level. For the
     * China store provider, in-app billing is reported as unavailable and buildType is set to
     * "CN"; elsewhere buildType is left unset. The hd state, the video record capability and fixed
     * version strings for subscriptions, ad units and the collection template complete the record.
     */
    private static IAPStruct.AppInfo buildAppInfo() {
        Globals instance = Globals.getInstance();
        IAPStruct.AppInfo appInfo = new IAPStruct.AppInfo();
        appInfo.appversion = Value.getAppVersion();
        appInfo.hwid = Value.getHardwareId(instance);
        appInfo.lang = Value.getLanguage();
        appInfo.country = CountrySettings.getCountryCode();
        appInfo.model = Value.deviceModel;
        appInfo.phoneid = Value.getPhoneId();
        appInfo.platform = "Android";
        appInfo.product = "Makeup Camera Plus ";
        appInfo.resolution = Value.getScreenSize(instance);
        appInfo.sr = Value.getSrNumber(instance);
        appInfo.timezone = Value.getTimeZoneId();
        appInfo.vendor = Value.deviceManufacturer;
        appInfo.version = "1.0";
        appInfo.versiontype = "for Android";
        appInfo.umaId = UMAUniqueID.getId(instance);
        appInfo.osversion = Build.VERSION.SDK_INT;
        // iap follows the same store check that handleDeeplink uses to refuse billing links.
        if (StoreProvider.CURRENT.isChina()) {
            appInfo.buildType = "CN";
            appInfo.iap = false;
        } else {
            appInfo.iap = true;
        }

        appInfo.hd = PhotoQuality.getHdState();
        appInfo.subscribeVer = "2.0";
        String templateVer;
        List<IAPStruct.TemplateVerList> templateVerLists = new ArrayList<>();
        // Float.valueOf("4.0") gives 4.0f. templateVer is the string form of this one-entry list,
        // so its format depends on TemplateVerList.toString.
        templateVerLists.add(new IAPStruct.TemplateVerList("MakeupCollection", Float.valueOf("4.0")));
        templateVer = templateVerLists.toString();
        appInfo.templateVer = templateVer;
        appInfo.videoRecord = CameraCapabilities.isFeatureSupported();
        appInfo.adUnitContetVer = "7.0";
        return appInfo;
    }

    /**
     * Builds the init data for "app_info". With a live init response, each field is copied one by
     * one and the country comes from CountrySettings. Otherwise the JSON cached by getBaseUrl or
     * getCollectionBaseUrl is mapped as a whole onto InitObject, and a missing or unreadable cache
     * yields null.
     */
    private static IAPStruct.InitObject buildInitObject() {
        InitResponse initResponse = YMKInitDomainHandler.getInitResponse();
        if (initResponse == null) {
            try {
                JSONObject jsonObject = new JSONObject(PreferenceHelper.getInitResponseJson());
                // On this cached path, countryCode is not taken from CountrySettings as it is in
                // the live branch below.
                return Model.parseFromJsonObject(IAPStruct.InitObject.class, jsonObject);
            } catch (Exception ignore) {
                return null;
            }
        }
        IAPStruct.InitObject initObject = new IAPStruct.InitObject();
        // status is sent in its toString form.
        initObject.status = initResponse.getStatus().toString();
        initObject.adDomain = initResponse.getAdDomain();
        initObject.adTestbedDomain = initResponse.getAdTestbedDomain();
        initObject.feedbackdomain = initResponse.getFeedbackDomain();
        initObject.feedbacktestbeddomain = initResponse.getFeedbackTestbedDomain();
        initObject.productiondomain = initResponse.getProductionDomain();
        initObject.testbeddomain = initResponse.getTestbedDomain();
        initObject.appVersion = initResponse.getAppVersion();
        initObject.sendFeedback = initResponse.getSendFeedback();
        initObject.countryCode = CountrySettings.getCountryCode();
        initObject.adHours = initResponse.getAdHours();
        initObject.heServerDomain = initResponse.getHeServerDomain();
        initObject.amazonCDNDomain = initResponse.getAmazonCdnDomain();
        initObject.allowNotifyEndHour = initResponse.getAllowNotifyEndHour();
        initObject.allowNotifyStartHour = initResponse.getAllowNotifyStartHour();
        initObject.pollMins = initResponse.getPollMins();
        initObject.perfectcorpdomain = initResponse.getPerfectcorpDomain();
        initObject.perfectcorptestbeddomain = initResponse.getPerfectcorpTestbedDomain();
        return initObject;
    }

    /**
     * Answers "iap_state" with the premium and restored flags as they are at the moment of the
     * request.
     */
    private static void sendIapState(UrlParams up) {
        IAPStruct.PayloadIapState iapState = new IAPStruct.PayloadIapState(IAPInfo.getInstance().hasPremiumAccess(),
                IAPInfo.getInstance().isRestored());
        IAPStruct.BCEventAppRequest eventAppRequest = new IAPStruct.BCEventAppRequest();
        eventAppRequest.eid = up.getEid();
        eventAppRequest.payload = iapState;
        dispatchJsEvent("", "iap_state", eventAppRequest);
    }


    /**
     * Delivers one reply to every registered listener, in HashSet iteration order, which is
     * unspecified; with no listeners, the reply is dropped. A listener must not call addListener
     * or removeListener from inside handleJsEvent. Changing a HashSet while it is being iterated
     * throws ConcurrentModificationException.
     */
    private static void dispatchJsEvent(String id, String msgType, Model model) {
        for (ItemActionListener listener : listeners) {
            listener.handleJsEvent(id, msgType, model);
        }
    }

    /**
     * Opens an app deep link requested by the page; China store builds show a
     * billing-not-supported dialog instead. Otherwise the first path segment must equal the
     * host_iap_page string, and a link with a different first segment or no path shows the
     * unsupported-link dialog. Failures while starting the target are logged and end in the same
     * dialog. No reply is sent to the page on any path.
     */
    private static void handleDeeplink(Activity activity, Uri uri) {
        if (StoreProvider.CURRENT.isChina()) {
            ActionUrlHelper.showErrorDialog(activity, R.string.bc_live_coin_billing_not_support, (dialog, which) -> dialog.dismiss());
            return;
        }

        List<String> pathSegments = uri.getPathSegments();
        if (CollectionUtils.isEmpty(pathSegments)
                || !activity.getString(R.string.host_iap_page).equals(pathSegments.get(0))) {
            ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                    (dialog, which) -> dialog.dismiss());
            return;
        }
        try {
            ActionUrlHelper.startActivityByActionUrl(uri.toString(), activity, activity.getIntent());
        } catch (Throwable th) {
            Log.debug("IAPWebStoreHelper", "handleDeeplink ActionUrlHelper.startActivityByActionUrl failed", th);
            ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                    (dialog, which) -> dialog.dismiss());
        }
    }

    /**
     * Maps an item to the download string reported to the page: "" when it has no type, otherwise
     * "downloaded" or "not" from isDownloaded.
     */
    public static Single<String> getDownloadStatus(ItemMetaData item) {
        if (TextUtils.isEmpty(item.type)) {
            return Single.just("");
        }
        return isDownloaded(item).map(download -> download ? "downloaded" : "not");
    }

    /**
     * Only collections are checked against local storage; every other type reports false and so
     * shows as "not".
     */
    private static Single<Boolean> isDownloaded(ItemMetaData item) {
        if ("MakeupCollection".equals(item.type)) {
            return PanelDataCenter.isCollectionDownloaded(item.guid);
        }
        return Single.just(false);
    }

    /**
     * Starts live preview for a look or a collection with request code 1205, the same code
     * openItemPreview uses, so results from both reach the caller under one code. The
     * TRY_MAKEUP_COLLECTION extra set here is what useItem later reads from the activity intent to
     * decide how to open a look.
     */
    public static void openLivePreview(Activity activity, String tryMakeupCollection, String guid, boolean isLook, String utmSource) {
        Intent intent = new Intent(activity, LivePreviewActivity.class);
        intent.putExtra("LIVE_PREVIEW_MODE", true);
        intent.putExtra("LIVE_PREVIEW_TYPE", isLook ? "Look" : "MakeupCollection");
        intent.putExtra("TRY_MAKEUP_COLLECTION", tryMakeupCollection);
        intent.putExtra("LIVE_PREVIEW_COLLECTION_GUID", guid);
        intent.putExtra(Globals.getInstance().getResources().getString(R.string.BACK_TARGET_FINISH), true);
        intent.putExtra("UTM_SOURCE", utmSource);
        activity.startActivityForResult(intent, 1205);
    }

    /**
     * Guava predicate for Collections2.filter; null entries in the parsed list are dropped.
     */
    private static boolean isValidItem(ItemMetaData item) {
        return item != null;
    }

    public static void openFreeTry(final Activity activity, final IAPStruct.FreeTryResponse freeTryResponse) {
        // As for a used item, the result goes back to the page under the item's type and the request's id.
        freeTryResponse.item.eid = freeTryResponse.eid;
        // actionType becomes the event name of the reply that openItemPreview sends.
        freeTryResponse.item.actionType = freeTryResponse.item.type;
        openItemPreview(activity, freeTryResponse.item, freeTryResponse.itemGUID);
    }

    /**
     * Starts live preview for an item and reports success to the page at once, without waiting for
     * the preview's result. When the caller is the web view activity, it receives the item first
     * and is unregistered before the reply is dispatched, so only the remaining listeners get the
     * reply. The cast requires that activity to implement ItemActionListener.
     */
    private static void openItemPreview(final Activity activity, final ItemMetaData item, final String itemGuid) {
        if (activity instanceof IAPWebViewActivity) {
            ((IAPWebViewActivity) activity).setItemMetaData(item);
            removeListener((ItemActionListener) activity);
        }
        activity.startActivityForResult(buildPreviewIntent(activity, item, itemGuid), 1205);
        sendDownloadEvent(item, true, item.actionType);
    }

    /**
     * Carries the type, collection guid, item guid and the item's string form to the preview. The
     * BACK_TARGET_FINISH extra key is read from resources.
     */
    private static Intent buildPreviewIntent(Activity activity, ItemMetaData itemMetaData, String itemGuid) {
        Intent intent = new Intent(activity, LivePreviewActivity.class);
        intent.putExtra("LIVE_PREVIEW_MODE", true);
        intent.putExtra("LIVE_PREVIEW_TYPE", itemMetaData.type);
        intent.putExtra("LIVE_PREVIEW_COLLECTION_GUID", itemMetaData.guid);
        intent.putExtra("LIVE_PREVIEW_ITEM_GUID", itemGuid);
        intent.putExtra("LIVE_PREVIEW_ITEM_METADATA", itemMetaData.toString());
        intent.putExtra(Globals.getInstance().getResources().getString(R.string.BACK_TARGET_FINISH), true);
        return intent;
    }

    /**
     * Downloads a collection and reports success or fail under the event name "MakeupCollection".
     * It returns without any reply unless the guid is non-empty, the payload has sub-items and
     * type equals "MakeupCollection" exactly. payload itself must not be null, or the sub-item
     * check throws. The download is started with the item's own type field, not the type argument.
     */
    public static void downloadItem(ItemMetaData itemMetaData, String eid, String type) {
        if (TextUtils.isEmpty(itemMetaData.guid) || CollectionUtils.isEmpty(itemMetaData.payload.subItems) ||
                TextUtils.isEmpty(type) ||
                !"MakeupCollection".equals(type)) return;
        itemMetaData.eid = eid;
        itemMetaData.actionType = type;
        // Results are handled on the main thread; a false result and an error both become a fail
        // reply.
        MakeupCollectionDownloader.downloadCollection(itemMetaData.payload, itemMetaData.type)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(success -> onDownloadSuccess(itemMetaData, success),
                        exception -> onDownloadError(itemMetaData, exception)));
    }

    /**
     * Sends a payload with the item's guid and "success" or "fail" under the item's eid. The event
     * name is taken from itemMetaData.actionType. The type argument only feeds the switch, whose
     * single default branch runs for every non-null value.
     */
    private static void sendDownloadEvent(ItemMetaData itemMetaData, boolean isSuccess, String type) {
        IAPStruct.BCEventAppRequest eventAppRequest = new IAPStruct.BCEventAppRequest();
        switch (type) {
            default:
                eventAppRequest.eid = itemMetaData.eid;
                eventAppRequest.payload = new IAPStruct.PayloadDownload(itemMetaData.guid, isSuccess ? successValue : failValue);
                break;
        }
        dispatchJsEvent("", itemMetaData.actionType, eventAppRequest);
    }

    /**
     * The download Single reports its outcome as a Boolean; false is answered as a failure without
     * being treated as an error.
     */
    private static void onDownloadSuccess(ItemMetaData itemMetaData, Boolean aBoolean) throws Exception {
        Log.debug("IAPWebStoreHelper", "downloadItem success: " + aBoolean);
        if (aBoolean) {
            sendDownloadEvent(itemMetaData, true, itemMetaData.actionType);
        } else {
            sendDownloadEvent(itemMetaData, false, itemMetaData.actionType);
        }
    }

    /**
     * Logs the error and answers with a fail reply, so the page still receives an outcome.
     */
    private static void onDownloadError(ItemMetaData itemMetaData, Throwable e) throws Exception {
        Log.e("IAPWebStoreHelper", "downloadItem error: ", e);
        sendDownloadEvent(itemMetaData, false, itemMetaData.actionType);
    }

    /**
     * Applies a collection sub-item chosen in the page, returning silently unless guid is set,
     * type is exactly "MakeupCollection" and a sub-item is present. SKU sub-items and plain makeup
     * items become deep links opened through openDeeplink, which answers the page. Looks are
     * opened directly through the live or edit activity and send no reply. For SKU and makeup
     * items, a feature type listed in FACE_FEATURE_TYPES routes the link to the makeup camera host
     * instead of the photo picker path.
     */
    public static void useItem(Activity activity, IAPStruct.UseItemResponse response) {
        if (TextUtils.isEmpty(response.guid) || TextUtils.isEmpty(response.type) ||
                !"MakeupCollection".equals(response.type)
                || response.subItem == null) return;
        SubItemInfo item = response.subItem;
        String type = item.apiType;
        String botType = item.type;
        UrlBuilderVisitor urlBuilderVisitor = new UrlBuilderVisitor();
        // apiType decides the branch and matches "sku" in any case; every other value, null
        // included, goes to the makeup-item branch.
        if (ApiType.SKU.getValue().equalsIgnoreCase(type)) {
            BeautyMode br = BeautyMode.valueOfDeepLinkType(botType);
            SkuBeautyMode.FeatureType featureType = br.getFeatureType();
            boolean sevenTabs = FACE_FEATURE_TYPES.contains(featureType);

            // The SKU link uses the sub-item's deep-link type as its path segment.
            String deeplink = new SkuTarget(item.skuGUID, item.skuItemGUID, botType, sevenTabs).accept(urlBuilderVisitor);
            openDeeplink(activity, deeplink, response);
        } else {
            // For looks, the calling activity's intent decides how to open. A
            // TRY_MAKEUP_COLLECTION URL plus an editMode opens that URL in the edit or live
            // activity. editMode "Edit" alone opens the editor with the look as a downloaded
            // template, and anything else builds a live collection link. Example: editMode "Live"
            // with no URL falls through to the link built below.
            if (MakeupMode.valueOfType(botType) == MakeupMode.LOOKS) {
                Intent intent = activity.getIntent();
                // Without an intent there is no mode to read, so the look is not opened.
                if (intent == null) return;
                String targetUrl = intent.getStringExtra("TRY_MAKEUP_COLLECTION");
                String editMode = intent.getStringExtra("editMode");

                if (!TextUtils.isEmpty(targetUrl) && !TextUtils.isEmpty(editMode)) {
                    // Any editMode other than exactly "Edit" opens the live activity.
                    if ("Edit".equals(editMode)) {
                        ActionUrlHelper.startEditActivity(activity, Uri.parse(targetUrl), intent);
                    } else {
                        ActionUrlHelper.startLiveActivity(activity, Uri.parse(targetUrl), intent);
                    }
                    return;
                } else if ("Edit".equals(editMode)) {
                    // The use-in-live flag is cleared before the editor starts with a template
                    // that carries the look guid and the collection guid.
                    DownloadUseUtils.setUseInLive(false);
                    DownloadUseUtils.UseTemplate useTemplate = new DownloadUseUtils.UseTemplate(item.guid, MakeupMode.LOOKS, BeautyMode.UNDEFINED, true, response.guid);
                    Intent intent1 = IntentHelper.createEditIntent(activity);
                    intent1.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", useTemplate);
                    activity.startActivity(intent1);
                    return;
                }

                // live=true gives editMode=Live in the link, which is then opened in the live
                // activity with the caller's intent.
                targetUrl = new CollectionTarget(response.guid, item.guid, true).accept(urlBuilderVisitor);
                ActionUrlHelper.startLiveActivity(activity, Uri.parse(targetUrl), intent);
            } else {
                // Makeup items map their type through valueOfMakeupItemType rather than the
                // deep-link lookup used for SKUs.
                BeautyMode mode = BeautyMode.valueOfMakeupItemType(botType);
                SkuBeautyMode.FeatureType featureType = mode.getFeatureType();
                boolean sevenTab = FACE_FEATURE_TYPES.contains(featureType);
                String deeplink = new MakeupTarget(item.guid, mode, sevenTab).accept(urlBuilderVisitor);
                openDeeplink(activity, deeplink, response);
            }
        }
    }

    /**
     * Opens a built deep link for a used item and answers the page with success under the event
     * name response.type. Before starting, the web view activity receives the reply metadata and
     * is unregistered, as in openItemPreview. The collection page URL is passed inside a
     * back-target intent for the return path. If starting fails, the unsupported-link dialog is
     * shown on the UI thread and no reply is sent.
     */
    private static void openDeeplink(Activity activity, String deeplink, IAPStruct.UseItemResponse response) {
        ItemMetaData metaData = new ItemMetaData();
        metaData.eid = response.eid;
        metaData.guid = response.guid;
        metaData.type = response.type;
        metaData.actionType = response.type;
        try {
            if (activity instanceof IAPWebViewActivity) {
                ((IAPWebViewActivity) activity).setItemMetaData(metaData);
                removeListener((ItemActionListener) activity);
            }
            // buildCollectionUrl puts response.guid under the MakeupCollection path, so going back
            // returns to this collection's page.
            String fallbackUrl = buildCollectionUrl(response.guid);
            Intent fallbackIntent = IntentHelper.createWebViewIntent(activity, fallbackUrl);
            ActionUrlHelper.startActivityByActionUrl(deeplink, activity,
                    new Intent().putExtra(activity.getString(R.string.BACK_TARGET_INTENT), fallbackIntent));
        } catch (Throwable th) {
            Log.debug("IAPWebStoreHelper", "openDeeplinkUrl ActionUrlHelper.startActivityByActionUrl failed", th);
            AppContext.runOnUiThread(() -> showUnsupportedDialog(activity));
            return;
        }
        // Reached only after startActivityByActionUrl returned normally.
        sendDownloadEvent(metaData, true, metaData.actionType);
    }

    /**
     * Shared error dialog whose button only dismisses it.
     */
    private static void showUnsupportedDialog(Activity activity) {
        ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink, (dialog, which) -> dialog.dismiss());
    }

    /**
     * Double dispatch: each target's accept calls the visit overload for its own class, so
     * UrlBuilderVisitor builds a different deep link per target without instanceof checks.
     */
    @FunctionalInterface
    private interface ActionTarget {
        interface Visitor {
            String visit(CollectionTarget target);

            String visit(MakeupTarget target);

            String visit(SkuTarget target);
        }

        String accept(Visitor visitor);
    }

    /**
     * Deep-link target for a SKU: its two ids and the deep-link type, with makeupCam choosing the
     * makeup camera host over the action host and photo picker path.
     */
    private static class SkuTarget implements ActionTarget {
        private final String skuGuid;
        private final String skuItemGuid;
        private final String type;
        private final boolean makeupCam;

        SkuTarget(String skuGuid, String skuItemGuid, String type, boolean makeupCam) {
            this.skuGuid = skuGuid;
            this.skuItemGuid = skuItemGuid;
            this.type = type;
            this.makeupCam = makeupCam;
        }

        @Override
        public String accept(Visitor visitor) {
            return visitor.visit(this);
        }
    }

    /**
     * Deep-link target for a makeup item identified by guid and beauty mode, with the same
     * makeupCam routing as SkuTarget.
     */
    private static class MakeupTarget implements ActionTarget {
        private final String guid;
        private final BeautyMode mode;
        private final boolean makeupCam;

        MakeupTarget(String guid, BeautyMode mode, boolean makeupCam) {
            this.guid = guid;
            this.mode = mode;
            this.makeupCam = makeupCam;
        }

        @Override
        public String accept(Visitor visitor) {
            return visitor.visit(this);
        }
    }

    /**
     * Deep-link target for a look inside a collection: responseGuid is the collection id, which is
     * optional in the link, and live selects the editMode value.
     */
    private static class CollectionTarget implements ActionTarget {
        private String responseGuid;
        private final String lookGuid;
        private final boolean live;

        CollectionTarget(String responseGuid, String lookGuid, boolean live) {
            this.responseGuid = responseGuid;
            this.lookGuid = lookGuid;
            this.live = live;
        }

        @Override
        public String accept(Visitor visitor) {
            return visitor.visit(this);
        }
    }


    /**
     * Builds the URI for each target from string resources: the app scheme plus either the action
     * authority or the makeup camera authority.
     */
    private static class UrlBuilderVisitor implements ActionTarget.Visitor {
        /**
         * makeupCam true picks the makeup camera authority; false picks the action authority, to
         * which the visits add the photo picker path.
         */
        private static Uri.Builder baseUri(boolean makeupCam) {
            return makeupCam ? makeupCamUri() : actionUri();
        }

        private static Uri.Builder actionUri() {
            return new Uri.Builder()
                    .scheme(DimensionUtils.getString(R.string.appscheme))
                    .authority(DimensionUtils.getString(R.string.action));
        }

        private static Uri.Builder makeupCamUri() {
            return new Uri.Builder()
                    .scheme(DimensionUtils.getString(R.string.appscheme))
                    .authority(DimensionUtils.getString(R.string.host_makeupcam));
        }

        /**
         * Always uses the action authority, whatever the mode, with the tryMakeupCollection path.
         * For collection C, look L and live true, the query is
         * guid=C&LkGuid=L&editMode=Live&MkVer=38.0&CoVer=4.0; an empty collection id drops the
         * guid parameter. The two version parameters are fixed strings.
         */
        @Override
        public String visit(CollectionTarget target) {
            Uri.Builder builder = new Uri.Builder()
                    .scheme(DimensionUtils.getString(R.string.appscheme))
                    .authority(DimensionUtils.getString(R.string.action));

            builder.path(DimensionUtils.getString(R.string.tryMakeupCollection));
            // Only the collection guid is optional; the look guid, edit mode and versions are
            // added unconditionally.
            if (!TextUtils.isEmpty(target.responseGuid)) {
                builder.appendQueryParameter("guid", target.responseGuid);
            }


            builder.appendQueryParameter("LkGuid", target.lookGuid);
            builder.appendQueryParameter("editMode", target.live ? "Live" : "Edit");
            builder.appendQueryParameter("MkVer", "38.0");
            builder.appendQueryParameter("CoVer", "4.0");
            return builder.build().toString();
        }

        /**
         * Builds a makeup item link: the mode's deep-link type becomes a path segment, and the
         * guid goes under PaletteGuid for palette modes or PatternGuid otherwise. Without
         * makeupCam, the path is the photo picker segment followed by the type, with
         * ?PatternGuid=G for a pattern mode. With an empty deep-link type, neither the segment nor
         * the guid is added, so the link names no item.
         */
        @Override
        public String visit(MakeupTarget target) {
            Uri.Builder builder = baseUri(target.makeupCam);
            if (!target.makeupCam) {
                // builder.path replaces any existing path, so the photo picker segment comes first
                // and appendPath adds the type after it.
                builder.path(DimensionUtils.getString(R.string.a_pickphoto));
            }
            BeautyMode mode = target.mode;
            String key = DownloadUseUtils.UseTemplate.isPaletteMode(mode) ? "PaletteGuid" : "PatternGuid";

            String deepLinkType = mode.getDeepLinkType();
            if (!TextUtils.isEmpty(deepLinkType)) {
                builder.appendPath(deepLinkType).appendQueryParameter(key, target.guid);
            } else {
                Log.debug("IAPWebStoreHelper", "useItem deepLinkType is null");
            }

            return builder.build().toString();
        }

        /**
         * Builds a SKU link: the type segment follows the photo picker path unless makeupCam is
         * set, and then SkuGuid and SkuItemGuid are added as query parameters.
         */
        @Override
        public String visit(SkuTarget target) {
            Uri.Builder builder = baseUri(target.makeupCam);
            if (!target.makeupCam) {
                builder.path(DimensionUtils.getString(R.string.a_pickphoto));
            }
            builder.appendPath(target.type)
                    .appendQueryParameter("SkuGuid", target.skuGuid)
                    .appendQueryParameter("SkuItemGuid", target.skuItemGuid);
            return builder.build().toString();
        }

    }

    /**
     * Registers a reply receiver. null is ignored, and adding the same listener twice keeps one
     * entry, so it still gets each event once.
     */
    public static void addListener(ItemActionListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Unregisters a receiver; null and unregistered listeners are ignored.
     */
    public static void removeListener(ItemActionListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * API kinds of collection sub-items; the string values are compared ignoring case in useItem
     * and classify.
     */
    public enum ApiType {
        MAKEUP_ITEM("makeupitem"), SKU("sku");

        private final String value;

        ApiType(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

    /**
     * Collection description parsed from JSON: id, title, thumbnail, description and its
     * sub-items. syncPayload saves it, and downloadItem downloads it.
     */
    @KeepAnnotation
    public static class Payload extends Model {
        public String collectionGUID;
        public String title;
        public ThumbnailInfo thumbnail;
        public String description;
        public List<SubItemInfo> subItems;

        /**
         * Linear search by guid that returns the first matching sub-item or null. TextUtils.equals
         * treats two nulls as equal and null against text as different. subItems must be non-null
         * here.
         */
        public SubItemInfo findSubItem(CharSequence guid) {
            for (SubItemInfo item : subItems) {
                if (TextUtils.equals(item.guid, guid)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * One entry of a collection, either a makeup item or a SKU: apiType says which, and type holds
     * the makeup item type or the deep-link type accordingly.
     */
    @KeepAnnotation
    public static class SubItemInfo extends Model {
        public String guid;
        public String title;
        public ThumbnailInfo thumbnail;
        public String type;
        public String description;
        public String categoryName;

        //sku
        public String apiType;
        /**
         * Used by useItem and by classify for entries whose apiType is "sku".
         */
        public String skuGUID;
        public String skuItemGUID;
    }

    @KeepAnnotation
    public static class ThumbnailInfo extends Model {
        public String list;
        public String viewPage;

    }

    /**
     * Item record exchanged with the page. Besides the parsed fields, it carries values set here:
     * type from the request, download from getDownloadStatus, purchase from collectPids, eid to
     * address the reply and actionType as the reply's event name.
     */
    public static class ItemMetaData extends Model {
        public String guid;
        public long lastModified;
        public String price;
        public String amount;
        public int months;
        /**
         * One of "downloaded", "not" or "" when filled by getDownloadStatus.
         */
        public String download;
        public String type;
        public String pid;
        public boolean purchase;
        public String eid;
        public String contentTitle;
        public int itemSize;
        public int selectedIndex;
        public ThumbnailInfo thumbnail;
        public Payload payload;
        /**
         * Event name under which sendDownloadEvent reports this item.
         */
        public String actionType;
        public String expiredDate;
    }

    /**
     * Feature types that make useItem route SKU and makeup item links to the makeup camera host;
     * the list holds the feature types of eight live categories.
     */
    private static final List<SkuBeautyMode.FeatureType> FACE_FEATURE_TYPES = ImmutableList.of(
            LiveCategoryCtrl.LiveCategory.HAIR.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYE_LINER.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYELASHES.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYE_SHADOW.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.LIP_COLOR.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.BLUSH.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYE_CONTACT.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.FOUNDATION.getFeatureType()
    );

    /**
     * Allowed path segments for the two-argument buildStoreUrl, matched exactly, case included.
     */
    private static final List<String> SUPPORTED_PATHS = ImmutableList.of(
            "makeupcollection",
            "hd",
            "watermarkvideo",
            "watermarkphoto",
            "adfree",
            "selectphoto",
            "savephoto",
            "popup"
    );

    /**
     * Fluent parser for the page's query parameters; setUri must come first, and each parse method
     * fills one field. Uri.getQueryParameter already percent-decodes, and URLDecoder then decodes
     * the result again as UTF-8, so a "+" left after the first pass becomes a space. A missing
     * parameter makes URLDecoder.decode throw on null, and the catch then stores "" (null for the
     * redirect URL).
     */
    private static class UrlParams {
        private boolean restore;
        private String eid;
        private String param;
        private String target;
        private String type;
        /**
         * Set by setUri and read by every parse method; parseRestore has no catch, so it needs a
         * non-null uri.
         */
        Uri uri;
        private String sourceType;
        private String redirectUrl;

        public UrlParams setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public String getEid() {
            return eid;
        }

        public String getParam() {
            return param;
        }

        String getType() {
            return type;
        }

        public String getSourceType() {
            return sourceType;
        }

        public String getTarget() {
            return target;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public boolean isRestore() {
            return restore;
        }

        /**
         * A missing eid becomes "", and replies are then sent with an empty eid.
         */
        private UrlParams parseEid() {
            try {
                eid = URLDecoder.decode(uri.getQueryParameter("eid"), "UTF-8");
            } catch (Exception e) {
                eid = "";
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Reads the named parameter into the single param field, so one instance holds only one of
         * "ids", "item" or "guid".
         */
        private UrlParams parseParam(String query) {
            try {
                param = URLDecoder.decode(uri.getQueryParameter(query), "UTF-8");
            } catch (Exception e) {
                param = "";
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Reads the purchase target JSON, which purchaseSubscription later parses both as an
         * IapItem and as a TrialDay.
         */
        private UrlParams parseTarget(String query) {
            try {
                target = URLDecoder.decode(uri.getQueryParameter(query), "UTF-8");
            } catch (Exception e) {
                target = "";
                e.printStackTrace();
            }
            return this;
        }

        private UrlParams parseType() {
            try {
                type = URLDecoder.decode(uri.getQueryParameter("type"), "UTF-8");
            } catch (Exception e) {
                type = "";
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Unlike the other parsers, a failure leaves null and is reported through
         * Log.logThrowable.
         */
        private UrlParams parseRedirectUrl() {
            try {
                redirectUrl = URLDecoder.decode(uri.getQueryParameter("RedirectUrl"), "UTF-8");
            } catch (Exception e) {
                redirectUrl = null;
                Log.logThrowable(e);
            }
            return this;
        }

        /**
         * SourceType is handed to YMKPopupSubscribeEvent before the purchase flow starts.
         */
        private UrlParams parseSourceType() {
            try {
                sourceType = URLDecoder.decode(uri.getQueryParameter("SourceType"), "UTF-8");
            } catch (Exception e) {
                sourceType = "";
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Uri.getBooleanQueryParameter returns false for a missing value or for "false" or "0" in
         * any case, and true for any other value.
         */
        private UrlParams parseRestore() {
            restore = uri.getBooleanQueryParameter("restore", false);
            return this;
        }
    }

    /**
     * Snapshot of subscription status used in purchase and restore replies. Field initializers run
     * in textual order before the constructor body, so restored and premium are read first and
     * iapState is built from them. The constructor then adds the product id when restored and the
     * subscribed id when premium. Both flags true give two pids, and neither gives an empty list.
     */
    public static class PurchaseState {
        final boolean restored = IAPInfo.getInstance().isRestored();
        final boolean premium = IAPInfo.getInstance().hasPremiumAccess();
        IAPStruct.PayloadIapState iapState = new IAPStruct.PayloadIapState(premium, restored);
        IAPStruct.PidList pidList = new IAPStruct.PidList();

        PurchaseState() {
            if (restored) {
                pidList.pids.add(new IAPStruct.IapItem(IapProductIds.getProductId()));
            }
            if (premium) {
                pidList.pids.add(new IAPStruct.IapItem(PurchasePreferences.getSubscribedId()));
            }
        }
    }

    /**
     * Builds the subscription list to check from the page's "item" JSON, falling back to an empty
     * list when it is missing or unparsable. preset is appended when non-empty: a parsed list with
     * pid a plus preset p gives a, then p.
     */
    private static IAPStruct.SubscribedList buildSubscribedList(String preset, UrlParams up) {
        IAPStruct.SubscribedList subscribedList = Model.parseFromJson(IAPStruct.SubscribedList.class, up.getParam());
        if (subscribedList == null) {
            subscribedList = new IAPStruct.SubscribedList();
        }
        if (subscribedList.subscribe == null) {
            subscribedList.subscribe = new ArrayList<>();
        }
        if (!TextUtils.isEmpty(preset)) {
            subscribedList.subscribe.add(new IAPStruct.IapItem(preset));
        }
        return subscribedList;
    }

    /**
     * Answers restore-style requests. It gathers the request's non-empty pids plus the app's
     * product id, adds ids fetched from the network and queries billing for all of them. With no
     * pids, or when the fetch fails, it falls back to processWithoutSubscriptions. The restore
     * flag only selects the reply: true answers "iap_purchase" with no purchase, and false answers
     * "iap_restore".
     */
    @SuppressLint("CheckResult")
    private static void checkSubscriptions(UrlParams up, IAPUtils iapUtils,
                                           Activity activity, boolean restore,
                                           ActivityResultHandler resultHandler) {
        // restore=true is valid only for a request whose own restore flag was set; handleWebAction
        // makes that call only after isRestore() returned true.
        if (restore && !up.isRestore()) throw new RuntimeException("Don't need to restore and call wrong function");
        IAPStruct.SubscribedList subscribedList = buildSubscribedList(IapProductIds.getProductId(), up);
        // A set, so an id repeated across the request, the product id and the fetched list is
        // queried once.
        Set<String> pids = new HashSet<>();
        for (IAPStruct.IapItem item : subscribedList.subscribe) {
            if (!TextUtils.isEmpty(item.pid)) {
                pids.add(item.pid);
            }
        }

        // Reached only when the request lists no pids and the product id is empty.
        if (pids.isEmpty()) {
            processWithoutSubscriptions(up, activity, restore);
        } else {
            NetworkRequestFactory.fetchStringList().map(new io.reactivex.functions.Function() {
                @Override
                public Object apply(Object o) throws Exception {
                    return mergeSubscribedIds((ArrayList<String>) o);
                }

                // Adds the fetched ids to the same set and copies it to a list whose order follows
                // HashSet iteration.
                private ArrayList<String> mergeSubscribedIds(ArrayList<String> subscribedList) {
                    pids.addAll(subscribedList);
                    return new ArrayList<>(pids);
                }
            })
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    // Billing is queried from the main thread once the merged id list is ready.
                    onIdsReady((ArrayList<String>) o);
                }

                private void onIdsReady(ArrayList<String> pids) {
                    queryPurchaseItems(up, pids, iapUtils, activity, restore, resultHandler);
                }
            }, new io.reactivex.functions.Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    onIdsError((Throwable) o);
                }

                // A failed fetch is answered like missing subscription data, including the network
                // toast.
                private void onIdsError(Throwable throwable) {
                    processWithoutSubscriptions(up, activity, restore);
                }
            });
        }
    }

    /**
     * Queries billing for the merged ids, then builds a fresh PurchaseState so the reply reflects
     * status after the query. A status other than OK goes to processWithoutSubscriptions. OK
     * replies with a null purchase and the snapshot's pid list, as "iap_purchase" when restore is
     * set and as "iap_restore" otherwise.
     */
    private static void queryPurchaseItems(UrlParams params, ArrayList<String> finalPids, IAPUtils iapUtils,
                                           Activity activity, boolean restore, ActivityResultHandler resultHandler) {
        boolean restored = IAPInfo.getInstance().isRestored();
        iapUtils.queryInventory(true, finalPids, new QueryListener() {
            @Override
            public void onQueryFinished(com.perfectcorp.billing.BillingResponse status, List<com.perfectcorp.billing.BillingData.SkuDetails> skuDetailsList) {
                if (status != com.perfectcorp.billing.BillingResponse.OK) {
                    processWithoutSubscriptions(params, activity, restore);
                    return;
                }
                PurchaseState purchaseState = new PurchaseState();
                if (restore) {
                    purchaseItem(null, purchaseState.pidList, purchaseState.iapState, params, activity);
                } else {
                    restorePurchases(purchaseState.iapState, purchaseState.pidList.pids, params, activity);
                }
            }
        });
    }

    /**
     * Fallback when subscription data cannot be obtained. It shows a toast, "server unavailable"
     * when a network is connected and "network unavailable" otherwise, then still answers the
     * page. In the restore case the reply has neither a purchase nor a pid list, while the restore
     * reply carries the snapshot's pids.
     */
    private static void processWithoutSubscriptions(UrlParams params, Activity activity, boolean restore) {
        int c = ConnectionUtils.isNetworkConnected() ? R.string.network_server_not_available : R.string.network_not_available;
        ToastUtils.showShort(c);

        final PurchaseState purchaseState = new PurchaseState();
        if (restore) {
            purchaseItem(null, null, purchaseState.iapState, params, activity);
        } else {
            restorePurchases(purchaseState.iapState, purchaseState.pidList.pids, params, activity);
        }
    }

    /**
     * Bounds for trial day counts from the page: 0 to 366 inclusive.
     */
    private static final int MIN_PREMIUM_TRIAL_DAYS = 0;
    private static final int MAX_PREMIUM_TRIAL_DAYS = 366;

    /**
     * Clamps to the bounds: -3 gives 0, 400 gives 366 and 30 stays 30.
     */
    private static int clampTrialDays(int trialDays) {
        if (trialDays < MIN_PREMIUM_TRIAL_DAYS) {
            return MIN_PREMIUM_TRIAL_DAYS;
        } else if (trialDays > MAX_PREMIUM_TRIAL_DAYS) {
            return MAX_PREMIUM_TRIAL_DAYS;
        }
        return trialDays;
    }

    /**
     * Starts the billing flow for the pid in the request's target JSON and answers "iap_purchase"
     * when it finishes. A target without a pid is answered through processWithoutSubscriptions
     * with no purchase. The same JSON is read as a TrialDay, and requireNonNull throws if that
     * parse yields null.
     */
    private static void purchaseSubscription(UrlParams up, IAPUtils iapUtils, Activity activity, PurchaseState purchaseState) {
        IAPStruct.IapItem target = Model.parseFromJson(IAPStruct.IapItem.class, up.getTarget());

        IAPStruct.TrialDay trialDay = Model.parseFromJson(IAPStruct.TrialDay.class, up.getTarget());
        if (target == null || TextUtils.isEmpty(target.pid)) {
            processWithoutSubscriptions(up, activity, true);
            Log.debug("IAPWebStoreHelper", "Purchase fail. Parse Error.");
            return;
        }

        int freeDays = Objects.requireNonNull(trialDay).getTrialDay();
        // The page's trial day count is bounded to 0..366 by clampTrialDays.
        int month = clampTrialDays(freeDays);

        iapUtils.launchPurchaseFlow(activity, target.pid, true, new PurchaseListener() {
            @Override
            public void onPurchaseFinished(com.perfectcorp.billing.BillingResponse response, String message) {
                // Any response other than OK becomes "fail", and the reply reuses the snapshot
                // taken when the command arrived.
                purchaseItem(new IAPStruct.IapPurchase(target.pid, response == com.perfectcorp.billing.BillingResponse.OK ? successValue : failValue),
                        purchaseState.pidList, purchaseState.iapState, up, activity);
            }
        });

    }

    /**
     * Stores the collection listing through syncCollections, then reports the purchase on the main
     * thread. purchase is null for restore-style answers, and pidList may be null on the fallback
     * path.
     */
    private static void purchaseItem(IAPStruct.IapPurchase purchase, IAPStruct.PidList pidList,
                                     IAPStruct.PayloadIapState iapState, UrlParams up,
                                     Activity activity) {
        syncCollections()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(CompletableUtils.toObserver(() -> onPurchaseResult(purchase, activity, up, pidList, iapState)));
    }

    private static void onPurchaseResult(IAPStruct.IapPurchase purchase, Activity activity,
                                         UrlParams up, IAPStruct.PidList pidList,
                                         IAPStruct.PayloadIapState iapState) throws Exception {
        // Only a non-null purchase with status "success" counts. The activity result is then set
        // to OK for the caller, and a "yes" subscribe event carries the pid. Anything else sends a
        // "no" event and leaves the result unchanged.
        if (purchase != null && purchase.status.equals(IAPWebStoreHelper.successValue)) {
            activity.setResult(Activity.RESULT_OK);
            new YMKPopupSubscribeEvent.Builder("yes", purchase.pid).send();
        } else {
            new YMKPopupSubscribeEvent.Builder("no", null).send();
        }
        // The reply includes the purchase, the pid list and the state as given, nulls included.
        IAPStruct.BCEventAppRequest eventAppRequest = new IAPStruct.BCEventAppRequest();
        eventAppRequest.eid = up.getEid();
        eventAppRequest.payload = new IAPStruct.PayloadIapPurchase(purchase, pidList, iapState);
        dispatchJsEvent("", "iap_purchase", eventAppRequest);
    }

    /**
     * Same order as purchaseItem: collections are synced before the restore result is reported.
     */
    private static void restorePurchases(IAPStruct.PayloadIapState iapState, ArrayList<IAPStruct.IapItem> iapListRestore,
                                         UrlParams up, Activity activity) {
        syncCollections()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(CompletableUtils.toObserver(() -> onRestoreResult(iapListRestore, activity, up, iapState)));
    }

    private static void onRestoreResult(ArrayList<IAPStruct.IapItem> iapListRestore,
                                        Activity activity, UrlParams up, IAPStruct.PayloadIapState iapState) throws Exception {
        // Any non-null list, empty included, sets the activity result to OK.
        if (iapListRestore != null) {
            activity.setResult(Activity.RESULT_OK);
        }
        IAPStruct.BCEventAppRequest eventAppRequest = new IAPStruct.BCEventAppRequest();
        eventAppRequest.eid = up.getEid();
        eventAppRequest.payload = new IAPStruct.PayloadIapRestore(iapListRestore, iapState);
        dispatchJsEvent("", "iap_restore", eventAppRequest);
    }

    public static class DownloadItemMetadata extends Model {
        public String guid;
        public long lastModified;
        public String expiredDate;
        public String price;
        public String download;
        public boolean purchase;
        public ThumbnailInfo thumbnail;
        public Payload payload;
    }

    /**
     * Receivers of all replies. It is shared by every caller and changed by addListener and
     * removeListener, and by openItemPreview and openDeeplink, which unregister the web view
     * activity.
     */
    private static final HashSet<ItemActionListener> listeners = new HashSet<>();
    /**
     * Status strings sent to the page in download and purchase payloads; onPurchaseResult compares
     * a purchase's status with successValue.
     */
    private static String successValue = "success";
    private static String failValue = "fail";

    /**
     * Reply callback. The first argument is an id string: empty for most events, the topbar flag
     * for "layout" and the error text for "iap_error". The event name is a command or an item
     * type, and the payload may be null.
     */
    public interface ItemActionListener {
        void handleJsEvent(String eid, String event, Model payload);
    }


    /**
     * Ids of collection items sorted into SKUs, looks, category-level items and other items.
     */
    public static class ClassifiedIds {
        public List<String> skuGuids = new ArrayList<>();
        public List<String> lookGuids = new ArrayList<>();
        public List<String> categoryGuids = new ArrayList<>();
        public List<String> itemGuids = new ArrayList<>();
    }

    /**
     * Sorts collection items by apiType and type; SKU items contribute their SKU guid. Makeup
     * items go to looks when their type maps to LOOKS; otherwise they go to categories when their
     * beauty mode maps to a category-level type, and to items in all other cases. Makeup items
     * with an undefined beauty mode and items of any other apiType are left out. Example: a "sku"
     * item, a look and an item of undefined type give one SKU guid, one look guid and nothing
     * else.
     */
    public static ClassifiedIds classify(Iterable<MakeupCollectionItem> list) {
        ClassifiedIds result = new ClassifiedIds();
        for (MakeupCollectionItem item : list) {
            if (ApiType.SKU.getValue().equalsIgnoreCase(item.getApiType())) {
                result.skuGuids.add(item.getSkuGUID());
                continue;
            }
            if (ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(item.getApiType())) {
                if (MakeupMode.valueOfType(item.getType()) == MakeupMode.LOOKS) {
                    result.lookGuids.add(item.getGUID());
                    continue;
                }
                BeautyMode br = BeautyMode.valueOfMakeupItemType(item.getType());
                if (br != BeautyMode.UNDEFINED) {
                    CategoryType categoryType = CategoryType.fromBeautyMode(br);
                    if (CategoryType.isCategoryLevel(categoryType)) {
                        result.categoryGuids.add(item.getGUID());
                        continue;
                    }
                    result.itemGuids.add(item.getGUID());
                }
            }
        }
        return result;
    }


}
