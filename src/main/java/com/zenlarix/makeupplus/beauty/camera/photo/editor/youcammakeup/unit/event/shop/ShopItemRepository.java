/*
 * Keeps the process-wide list of shop looks, their downloaded metadata and a short history of
 * recently used looks in static fields that every method shares. Network fetches store the raw
 * item array in the SHOP_THE_LOOK cache, parseItemsFromJson turns it into items, and a second
 * request fills metadataById by guid. A look counts for lookups only once both its item and its
 * metadata are present, and getItems further drops looks that are not inplace or are in the recent
 * history. The URI and route getters switch to the notInplace image and link for the single id set
 * through setNotInplaceItemId.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ShopItemListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BannerAdUnitCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLogger;
import com.pf.common.concurrent.FluentFutures;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopItemRepository {
    /**
     * Copy-on-write, so loops over it here see a snapshot and may remove from it while iterating,
     * as remove does.
     */
    private static final Collection<ShopItem> items = new CopyOnWriteArrayList<>();
    /**
     * Keyed by item guid; filled either wholesale by fetchMetadata or entry by entry by
     * fetchMissingMetadata.
     */
    private static final Map<String, MakeupItemMetadata> metadataById = new ConcurrentHashMap<>();
    private static String selectedItemId = "";
    /**
     * Set by setNotInplaceItemId; getImageUri, getLinkUri and getButtonRoute compare the requested
     * id against it.
     */
    private static String notInplaceItemId = "";
    /**
     * Oldest guid first, capped at RECENT_MAX_SIZE and persisted in preferences by
     * saveRecentHistory.
     */
    private static final List<String> recentIds = new CopyOnWriteArrayList<>();
    public static Collection<ShopItem> getItems() {
        return getItems(PanelDataCenter.SupportMode.ALL);
    }

    /**
     * Returns an empty list when the feature is disabled; otherwise only inplace items whose guid
     * is not in the recent history, and in ALL mode these come back without any metadata check.
     */
    public static Collection<ShopItem> getItems(PanelDataCenter.SupportMode mode) {

        if (!isEnabled()) {
            return Collections.emptyList();
        }
        Collection<ShopItem> inplaceItems =  new ArrayList<>();
        for(ShopItem shopItem : items){
            if(shopItem.isInplace() && !isRecent(shopItem.getGuid())) {
                inplaceItems.add(shopItem);
            }
        }

        if (mode == PanelDataCenter.SupportMode.ALL) {
            return inplaceItems;
        }
        // Collections2.filter gives a lazy view over the local copy, so isSupportedMode runs on
        // each read and the result can change as metadata arrives later, though the underlying set
        // of items does not.
        return Collections2.filter(inplaceItems, item -> isSupportedMode(mode, item));
    }

    /**
     * Items with no stored metadata never pass; any mode other than LIVE is checked against photo
     * support.
     */
    private static boolean isSupportedMode(PanelDataCenter.SupportMode supportMode, ShopItem shopItem)
    {
        if(shopItem == null){
            return false;
        }

        final MakeupItemMetadata metadata = metadataById.get(shopItem.getGuid());
        if (metadata == null) {
            return false;
        }

        if (supportMode == PanelDataCenter.SupportMode.LIVE) {
            return metadata.isLiveSupported();
        } else {
            return metadata.isPhotoSupported();
        }
    }

    public static MakeupItemMetadata getMetadata(String guid, MakeupItemMetadata defaultValue)
    {
        MakeupItemMetadata metadata = metadataById.get(guid);
        if(metadata == null){
            return defaultValue;
        }
        return metadata;
    }

    /**
     * Empty or null guids are rejected before the map lookup, since ConcurrentHashMap throws on a
     * null key.
     */
    public static boolean hasMetadata(String guid)
    {
        if (TextUtils.isEmpty(guid)){
            return false;
        }
        return metadataById.containsKey(guid);
    }
    /**
     * Whether getItems would give any item now.
     */
    public static boolean hasShopItems() {
        return !getItems().isEmpty();
    }

    /**
     * Whether the listed items hold the id, with or without metadata.
     */
    public static boolean contains(String id) {
        return containsId(items, id);
    }

    /**
     * Drops every listed item with the id; its metadata stays.
     */
    public static void remove(String id) {
        for (ShopItem item : items) {
            if (item.getGuid().equals(id)) {
                items.remove(item);
            }
        }
    }

    /**
     * A look is a shop item when it is listed and its metadata has arrived, as findItem counts it.
     */
    public static boolean isShopItem(String id) {
        return findItem(id) != null;
    }

    public static boolean isInplace(String id) {
        ShopItem item = findItem(id);
        return item != null && item.isInplace();
    }

    /**
     * Metadata is checked first, so an item that is listed but whose metadata has not arrived yet
     * is treated as absent by every getter that uses this; with duplicate guids the first listed
     * wins.
     */
    private static ShopItem findItem(String id) {
        if (!hasMetadata(id)) {
            return null;
        }

        for (ShopItem i : items) {
            if (i.getGuid().equals(id)) {
                return i;
            }
        }
        return null;
    }

    public static Uri getThumbnailUri(String id) {
        final ShopItem item = findItem(id);
        return item != null ? Uri.parse(item.getThumbnailURL()) : Uri.EMPTY;
    }

    /**
     * Example: with notInplaceItemId equal to id and a non-empty notInplace image, that image is
     * used even when the item is inplace; if that image is empty, a non-inplace item gives
     * Uri.EMPTY while an inplace one falls back to its action image.
     */
    public static Uri getImageUri(String id) {
        final ShopItem item = findItem(id);
        if (item == null) {
            return Uri.EMPTY;
        }
        if (notInplaceItemId.equals(id) && !TextUtils.isEmpty(item.getNotInplaceActionImageURL())) {
            return Uri.parse(item.getNotInplaceActionImageURL());
        }

        return (item.isInplace() && !TextUtils.isEmpty(item.getActionImageURL())) ? Uri.parse(item.getActionImageURL()) : Uri.EMPTY;
    }

    /**
     * Applies the same precedence as getImageUri, but checked separately on the link fields, so
     * image and link may come from different sets.
     */
    public static Uri getLinkUri(String id) {
        final ShopItem item = findItem(id);

        if (item == null) {
            return Uri.EMPTY;
        }
        if (notInplaceItemId.equals(id) && !TextUtils.isEmpty(item.getNotInplaceActionLink())) {
            return Uri.parse(item.getNotInplaceActionLink());
        }

        return (item.isInplace() && !TextUtils.isEmpty(item.getActionLink())) ? Uri.parse(item.getActionLink()) : Uri.EMPTY;
    }

    /**
     * False when getImageUri gives Uri.EMPTY, that is when the item is unknown, lacks metadata, or
     * has no usable image.
     */
    public static boolean hasImage(String id) {
        return !TextUtils.isEmpty(getImageUri(id).toString());
    }

    /**
     * Does nothing when the permission check fails, the guid has no metadata or no link resolves;
     * beauty-circle post links open the post screen, everything else goes through the action URL
     * helper.
     */
    public static void startActionLink(Activity activity, String guid) {

        if(!PermissionChecker.of(activity).pass()){
            return ;
        }

        if (!hasMetadata(guid)) {
            return;
        }

        final Uri uri = getLinkUri(guid);
        if (TextUtils.isEmpty(uri.toString())) {
            return;
        }

        // The last path segment must parse as a long post id; a parse error or any failure opening
        // the post falls back to handling the link as a generic action URL.
        if (isBeautyCirclePost(uri) && uri.getLastPathSegment() != null) {
            try {
                final long postId = Long.parseLong(uri.getLastPathSegment());
                final String source = "ymk";
                Intents.startPostActivity(activity, postId, true, 0, source, null, getSourceName(activity));
            } catch (Throwable ex) {
                Log.e("CloudLookUnit", "startActionLink#BCPost exception", ex);
                startUri(activity, uri);
            }
        } else {
            startUri(activity, uri);
        }
    }

    /**
     * Any failure while starting the activity is logged twice and shown as an unsupported-link
     * error dialog whose button just dismisses it.
     */
    private static void startUri(Activity activity, Uri uri) {
        try {
            final String actionUrl = uri.toString();
            ActionUrlHelper.startActivityByActionUrl(actionUrl, activity, new Intent());
        } catch (Throwable e) {
            Log.debug("CloudLookUnit", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ConsultationLogger.logDebugWithError("CloudLookUnit", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink, (dialog, which) -> dismissDialog(dialog, which));
        }
    }
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Compares the scheme, ignoring case, against the app's beauty-circle scheme string and
     * requires the host to be post.
     */
    private static boolean isBeautyCirclePost(Uri actionUri) {
        return actionUri.getScheme() != null &&
                actionUri.getScheme().equalsIgnoreCase(Globals.getInstance().getString(R.string.bc_appscheme)) &&
                "post".equalsIgnoreCase(actionUri.getHost());
    }


    /**
     * True only when the intent has extras and its from extra equals BCPost, ignoring case.
     */
    public static boolean isFromBeautyCircle(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            final String fromAction = intent.getStringExtra("from");
            return "BCPost".equalsIgnoreCase(fromAction);
        }
        return false;
    }

    /**
     * Mirrors getLinkUri: A when the notInplace link is used, B when the inplace action link is
     * used, and C when no link would resolve.
     */
    public static YMKLiveCamEvent.ButtonRoute getButtonRoute(String id) {
        final ShopItem item = findItem(id);

        if (item == null) {
            return YMKLiveCamEvent.ButtonRoute.C;
        }
        if (notInplaceItemId.equals(id) && !TextUtils.isEmpty(item.getNotInplaceActionLink())) {
            return YMKLiveCamEvent.ButtonRoute.A;
        }

        return (item.isInplace() && !TextUtils.isEmpty(item.getActionLink())) ? YMKLiveCamEvent.ButtonRoute.B : YMKLiveCamEvent.ButtonRoute.C;
    }

    /** The source name given to posts opened from activities other than the camera and editor. */
    private static String source = "";

    /**
     * Null is stored as empty so getSourceName never returns null from this field.
     */
    public static void setSource(String newSource) {
        source = newSource == null ? "" : newSource;
    }

    /**
     * Activities other than these two give the name set through setSource, empty by default.
     */
    private static String getSourceName(Activity activity) {
        if (activity instanceof CameraActivity) {
            return "YMK_Cam";
        } else if (activity instanceof EditViewActivity) {
            return "YMK_Lobby";
        } else {
            return source;
        }
    }

    /**
     * Shop items are off while quick launch settings are active or feature restriction is on;
     * getItems, fetchItems and fetchItemsSingle all check this first.
     */
    public static boolean isEnabled() {
        return !QuickLaunchPreferenceHelper.QuickLaunchSettings.isActive() && !com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.FeatureRestrictionPreference.getInstance().isRestricted();
    }

    /**
     * Fires a fetch and ignores its outcome; the cached item array is updated but items and
     * metadata are not parsed here.
     */
    public static void refresh() {
        fetchItems(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }

    /**
     * On fetch success the returned future takes on the result of fetchMakeupItems, which parses
     * the cached array and reloads all metadata; on failure, including when the feature is
     * disabled, it is cancelled.
     */
    public static ListenableFuture<Void> refreshFuture() {
        final SettableFuture<Void> future = SettableFuture.create();
        fetchItems(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                future.setFuture(fetchMakeupItems());
            }

            @Override
            public void onFailure(Throwable e) {
                future.cancel(false);
            }
        });
        return future;
    }

    /**
     * Reports failure with a CancellationException when disabled, and success right away when the
     * cache says no query is needed.
     */
    private static void fetchItems(final FutureCallback<?> futureCallback) {

        if (!isEnabled()) {
            futureCallback.onFailure(new CancellationException());
            return;
        }

        final BannerAdUnitCache _unitCache = BannerAdUnitCache.SHOP_THE_LOOK;
        if (!_unitCache.needQuery()) {
            futureCallback.onSuccess(null);
            return;
        }

        // An outdated cache empties items and metadata before the request, so lookups return
        // nothing until a later parse and metadata fetch.
        if(_unitCache.isOutdated())
        {
            items.clear();
            metadataById.clear();
        }

        // doFinally reports success whether the request succeeds or errors, so onFailure is
        // reached only through the disabled check above; the response only replaces the cached
        // array.
        new NetworkRequestFactory.LookFetch(_unitCache, true)
            .setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).build().doFinally(()->notifySuccess(futureCallback))
            .subscribe(RxUtils.observer(response -> parseItemList(response)));
    }

    private static void notifySuccess(FutureCallback<?> futureCallback) throws Exception {
        futureCallback.onSuccess(null);
    }

    /**
     * The cached array is cleared and replaced only after itemList is found; a JSON error logs and
     * leaves the old cache as it was.
     */
    private static void parseItemList(ShopItemListResponse response) throws Exception {
        JSONObject resp = response.getJson();
        try {
            JSONArray itemList = resp.getJSONArray("itemList");
            BannerAdUnitCache.SHOP_THE_LOOK.clearItemList();
            BannerAdUnitCache.SHOP_THE_LOOK.setItemList(itemList);
        } catch (JSONException e) {
            Log.e("CloudLookUnit", "queryShopTheLook error", e);
        }

    }
    /**
     * When disabled, emits the shared items collection itself as it stands. When no query is
     * needed, it rebuilds items from the cache and history, fetches metadata only for items that
     * lack it, and triggers a background refresh if nothing was parsed.
     */
    public static Single<Collection<ShopItem>> fetchItemsSingle()
    {
        if (!isEnabled()) {
            return Single.just(items);
        }
        final BannerAdUnitCache _unitCache = BannerAdUnitCache.SHOP_THE_LOOK;
        if (!_unitCache.needQuery()) {
            // Completable.fromCallable ignores the callable's return value, so the Completable
            // these helpers return is never subscribed; only their side effects and any thrown
            // exception matter.
            Completable initLoadCompletable = Completable.fromCallable((Callable<Object>) () -> loadRecentCompletable());
            Completable loadItemsCompletable =  Completable.fromCallable((Callable<Object>) () -> parseItemsCompletable());

            return  initLoadCompletable.andThen(loadItemsCompletable)
                    .andThen(fetchMissingMetadata())
                    .doOnComplete(()->refreshIfEmpty())
                    .toSingle(()->(Collection<ShopItem>)currentItems());
        }

        if(_unitCache.isOutdated())
        {
            items.clear();
            metadataById.clear();
        }

        // A failed merged fetch emits whatever items currently holds. The timeout fallback is
        // built here by calling fetchMergedItems now, so its outdated check runs immediately, but
        // it is subscribed only if the first fetch takes longer than five seconds, and its own
        // errors are not replaced.
        return fetchMergedItems().onErrorReturnItem(items).timeout(5, TimeUnit.SECONDS, fetchMergedItems());
    }

    private static Object loadRecentCompletable() throws Exception {
        loadRecentHistory();
        return Completable.complete();
    }

    private static Object parseItemsCompletable() throws Exception {
        parseItemsFromJson();
        return Completable.complete();
    }

    /**
     * An empty list after parsing starts refresh, whose result reaches items only through a later
     * parse of the cached array.
     */
    private static void refreshIfEmpty() throws Exception {
        if(CollectionUtils.isEmpty(items)){
            refresh();
        }
    }

    private static Collection currentItems() throws Exception {
        return items;
    }

    /**
     * Requests the look list twice, with the flag true and false, and needs both to succeed: if
     * either errors, zip errors and nothing is stored.
     */
    public static Single<Collection<ShopItem>> fetchMergedItems()
    {
        if(BannerAdUnitCache.SHOP_THE_LOOK.isOutdated())
        {
            items.clear();
            metadataById.clear();
        }

        final Single<ShopItemListResponse> nsa = new NetworkRequestFactory.LookFetch(BannerAdUnitCache.SHOP_THE_LOOK, true)
                .setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).build();

        final Single<ShopItemListResponse> nsb = new NetworkRequestFactory.LookFetch(BannerAdUnitCache.SHOP_THE_LOOK, false)
                .setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).build();

        // Order matters: the array is stored and parsed into items before getMissingIds runs, so
        // metadata is fetched for the new guids; the single finally emits the shared items
        // collection.
        return Single.zip(nsa, nsb, (response, cacheResponse)-> mergeItemLists(response, cacheResponse))
                    .map((itemList)->storeItemList(itemList))
                    .flatMapCompletable((ignore)->fetchMetadataAfterItems((Collection<ShopItem>)ignore))
                    .toSingle(()->itemsAfterFetch());

    }
    /**
     * Returns the second response's itemList with the first's entries appended; e.g. second [a, b]
     * and first [c] give [a, b, c], and guids in both are kept twice. Any failure, including a
     * missing itemList in either, gives an empty array, which storeItemList then stores, leaving
     * items empty.
     */
    private static JSONArray mergeItemLists(ShopItemListResponse response, ShopItemListResponse cacheResponse) throws Exception {
        JSONArray summarizedItemList;
        try {
            JSONObject resp = response.getJson();
            JSONObject cacheResp = cacheResponse.getJson();

            JSONArray cacheItemList = resp.getJSONArray("itemList");
            summarizedItemList = cacheResp.getJSONArray("itemList");

            for(int j = 0 ; j < cacheItemList.length(); j++) {
                summarizedItemList.put(cacheItemList.get(j));
            }

        } catch (Throwable e) {
            summarizedItemList = new JSONArray();
            Log.e("CloudLookUnit", "queryShopTheLook error", e);
        }
        return summarizedItemList;
    }

    /**
     * Recent history is reloaded before parsing so that recentIds matches the stored history by
     * the time items is rebuilt and read.
     */
    private static Collection storeItemList(JSONArray itemList) throws Exception
    {
        BannerAdUnitCache.SHOP_THE_LOOK.clearItemList();
        BannerAdUnitCache.SHOP_THE_LOOK.setItemList(itemList);

        loadRecentHistory();
        parseItemsFromJson();

        return items;
    }

    private static CompletableSource fetchMetadataAfterItems(Collection<ShopItem> items) throws Exception {
        return fetchMissingMetadata();
    }
    private static Collection itemsAfterFetch() throws Exception {
        return items;
    }

    /**
     * Completes at once when no array is cached; otherwise parses on the AsyncTask thread pool,
     * then replaces all metadata through fetchMetadata. Cancellation counts as success and a
     * failure is logged and passed on.
     */
    private static ListenableFuture<Void> fetchMakeupItems() {
        final SettableFuture<Void> future = SettableFuture.create();
        JSONArray response = BannerAdUnitCache.SHOP_THE_LOOK.getItemList();
        if (response == null) {
            future.set(null);
            return future;
        }

        ListenableFutureTask<Void> task = ListenableFutureTask.create(() -> {
            loadRecentHistory();
            parseItemsFromJson();
            return null;
            });
        FutureHelper.addCallback(FluentFutures.from(task).transformAsync(ignore -> fetchMetadata()), new FutureCallbackAdapter<Void>(){
            @Override
            public void onSuccess(Void unvoid) {
                future.set(null);
                }

            @Override
            public void onFailure(Throwable e) {
                Log.e("CloudLookUnit", "fetchMakeupItems#onFailure", e);
                future.setException(e);
                }
            @Override
            public void onCancelled() {
                    future.set(null);
                }
            });
        // The task runs only once executed here; the callback was attached before, so its outcome
        // is not missed.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return future;
    }

    private static boolean containsId(Iterable<ShopItem> items, String itemId) {
        for (ShopItem item : items) {
            if (item.getGuid().equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null cached array leaves items untouched. Otherwise the whole array is deserialized with
     * Gson and items is cleared and refilled; between those two steps readers see an empty
     * collection.
     */
    private static void parseItemsFromJson() {
        JSONArray response = BannerAdUnitCache.SHOP_THE_LOOK.getItemList();
        if (response == null) {
            return;
        }

        final com.google.gson.Gson gson = new com.google.gson.Gson();
        final Type collType = new com.google.gson.reflect.TypeToken<Collection<ShopItem>>() {}.getType();
        final Collection<ShopItem> myArray = gson.fromJson(response.toString(), collType);
        items.clear();
        items.addAll(myArray);
    }

    /**
     * Asks for metadata of every listed guid, including ones already known. With no items the
     * future completes without touching metadataById.
     */
    private static ListenableFuture<Void> fetchMetadata() {
        final SettableFuture<Void> future = SettableFuture.create();
        final Map<String, MakeupItemMetadata> metadataByLookId =  new HashMap<>();

        List<String> itemIds = new ArrayList<>();
        for (final ShopItem item : items) {
            itemIds.add(item.getGuid());
        }

        if (!itemIds.isEmpty()) {
            Single<List<MakeupItemMetadata>> rs = new NetworkRequestFactory.GetItemMetadata(itemIds).build();

            rs.subscribe(new ConsumerSingleObserver<>((metadataList)->storeMetadata(metadataByLookId, future, metadataList),
                    (err)->storeMetadataError(metadataByLookId, future, err)));

        } else {
            future.set(null);
        }
        return future;
    }

    /**
     * Replaces the whole map, so metadata for guids missing from the response is removed.
     */
    private static void storeMetadata(Map<String, MakeupItemMetadata> metadataByLookId,
                                      SettableFuture<Void> future,
                                      List<MakeupItemMetadata> m) throws Exception {
        for (final MakeupItemMetadata metadata : m) {
            metadataByLookId.put(metadata.getGuid(), metadata);
        }

        metadataById.clear();
        metadataById.putAll(metadataByLookId);
        future.set(null);
    }

    /**
     * The local map is always empty here, since only storeMetadata fills it, so an error clears
     * all metadata and every item becomes invisible to findItem until a later fetch succeeds.
     */
    private static void storeMetadataError(Map<String, MakeupItemMetadata> metadataByLookId,
                                           SettableFuture<Void> future,
                                           Throwable err) throws Exception {
        metadataById.clear();
        metadataById.putAll(metadataByLookId);

        future.setException(err);
    }

    /**
     * The missing ids are computed when subscribed, not when this method is called; fetched
     * entries are added, and entries for guids no longer listed stay.
     */
    public static Completable fetchMissingMetadata()
    {
        // fetch metadata for the items that don't have it yet
        return Single.fromCallable((Callable<List>) () -> getMissingIds())
                .flatMapCompletable((itemIds) -> fetchMissingFor(itemIds));
    }

    private static List getMissingIds() throws Exception {
        List<String> itemIds = new ArrayList<>();
        for (final ShopItem item : items) {
            if (!metadataById.containsKey(item.getGuid())) {
                itemIds.add(item.getGuid());
            }
        }
        return itemIds;
    }

    private static CompletableSource fetchMissingFor(List<String> itemIds) throws Exception {
        if (!itemIds.isEmpty()) {
            Single<List<MakeupItemMetadata>> rs = new NetworkRequestFactory.GetItemMetadata(itemIds).build();

            return rs.flatMapCompletable((metadataList)->storeFetchedMetadata(metadataList));
        } else {
            return Completable.complete();
        }
    }

    /**
     * Puts each returned entry by its own guid, so a guid the server omits stays missing and is
     * asked for again next time.
     */
    private static CompletableSource storeFetchedMetadata(List<MakeupItemMetadata> metadataList) throws Exception {
        for (final MakeupItemMetadata metadata : metadataList) {
            metadataById.put(metadata.getGuid(), metadata);
        }

        Log.debug("CloudLookUnit","fetchMakeupItems complete!");
        return Completable.complete();
    }

    /**
     * Example: adding the 21st guid pushes the size to 21 and index 0, the oldest, is removed.
     */
    private static final int RECENT_MAX_SIZE = 20;
    /**
     * Only guids currently returned by getItems are recorded; a guid already in the history is
     * hidden from getItems and so is not added twice. Each accepted add is persisted at once.
     */
    public static void addRecentItem(String guid) {
        if(!containsId(getItems(), guid)){
                return;
            }

        recentIds.add(guid);
        if (recentIds.size() > RECENT_MAX_SIZE) {
            recentIds.remove(0);
            }
        saveRecentHistory();
        }
    public static boolean isRecent(String guid) {
        return recentIds.contains(guid);
        }

    /**
     * Replaces the in-memory history with the JSON list stored in preferences.
     */
    private static void loadRecentHistory() {
        final String history = PreferenceHelper.getRecentShopItems();
        final com.google.gson.Gson gson = new com.google.gson.Gson();
        final Type collType = new com.google.gson.reflect.TypeToken<List<String>>() {}.getType();
        final List<String> myArray = gson.fromJson(history, collType);

        recentIds.clear();
        recentIds.addAll(myArray);
        }
    private static void saveRecentHistory() {
        PreferenceHelper.setRecentShopItems((new com.google.gson.Gson()).toJson(recentIds));
        }
    /**
     * Stored and returned for callers; no lookup in this class depends on it.
     */
    public static void setSelectedItemId(String id) {
        selectedItemId = id;
    }

    public static String getSelectedItemId() {
        return selectedItemId;
    }
    /**
     * Switches getImageUri, getLinkUri and getButtonRoute to the notInplace fields for this id; no
     * getter exposes it.
     */
    public static void setNotInplaceItemId(String id) {
        notInplaceItemId = id;
    }
}
