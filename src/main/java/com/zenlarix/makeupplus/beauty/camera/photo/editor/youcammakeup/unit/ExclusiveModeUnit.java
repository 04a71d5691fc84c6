/*
 * Holds process-wide static state for two alternative modes: an exclusive mode configured by the
 * server for a source id, and a barcode mode built from one scanned SKU item. enter fetches and
 * parses the exclusive configuration, rejects it when it has no items, expands SKU sets into SKU
 * guids, downloads their metadata and then opens the configured action URL on the main thread.
 * enterFromBarcode stores a barcode configuration, fetches metadata for its single SKU and
 * launches the SKU screen. The getters read whichever configuration the barcodeMode flag selects,
 * each entry path clears what it set when it fails, and reset clears everything.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.gson.GsonBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.JsonBaseResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuBarcodeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.Result;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuRequestConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExclusiveModeUnit {
    /**
     * Parsed from the server response inside enter; set to null on entry failure, by
     * setBarcodeConfig and by reset.
     */
    private static ExclusiveModeConfig exclusiveConfig;
    private static BarcodeModeConfiguration barcodeConfig;
    private static String sourceId;
    /**
     * Selects which configuration the getters consult; only setBarcodeConfig sets it true, and
     * only reset or a failed barcode entry sets it false.
     */
    private static boolean barcodeMode;
    /**
     * Collects the SKU guids of the exclusive session through getSkuSetIds and mergeSkuIds; only
     * reset empties it, so ids from repeated enter calls accumulate.
     */
    private static final Set<String> exclusiveSkuIds = new HashSet<>();

    public static String getSourceId() {
        return sourceId;
    }

    /**
     * Barcode mode uses the generated entry URL, exclusive mode the server's actionURL; a missing
     * configuration gives Uri.EMPTY, which enter's completion step treats as nothing to open.
     */
    private static Uri getActionUri() {
        if (isBarcodeMode()) {
            return barcodeConfig != null ? Uri.parse(barcodeConfig.entryUrl) : Uri.EMPTY;
        } else {
            return exclusiveConfig != null ? Uri.parse(exclusiveConfig.actionURL) : Uri.EMPTY;
        }
    }

    public static Uri getBarcodeActionUri() {
        return barcodeConfig != null ? Uri.parse(barcodeConfig.actionUrl) : Uri.EMPTY;
    }

    /**
     * Barcode mode returns the generated launcher URL, exclusive mode the server's backURL, and
     * Uri.EMPTY when that configuration is absent.
     */
    public static Uri getBackUri() {
        if (isBarcodeMode()) {
            return barcodeConfig != null ? Uri.parse(barcodeConfig.launcherUrl) : Uri.EMPTY;
        } else {
            return exclusiveConfig != null ? Uri.parse(exclusiveConfig.backURL) : Uri.EMPTY;
        }
    }

    public static String getBarcode() {
        return isBarcodeMode() && barcodeConfig != null ? barcodeConfig.barcode : "";
    }

    /**
     * Returns the watermark of the first item whose guid matches, or Uri.EMPTY; only the exclusive
     * configuration is searched, and setBarcodeConfig nulls it, so barcode mode always yields
     * Uri.EMPTY.
     */
    public static Uri getWaterMarkUri(String guid) {
        if (exclusiveConfig != null) {
            for (ExclusiveItem ei : exclusiveConfig.itemList) {
                if (ei.guid.equals(guid)) {
                    return Uri.parse(ei.waterMarkURL);
                }
            }
        }
        return Uri.EMPTY;
    }

    /**
     * In barcode mode the single barcode SKU guid is returned whatever type is asked for;
     * otherwise items are filtered by a case-insensitive type match, so an item typed "SkuSet"
     * counts as SKU_SET.
     */
    public static List<String> getItemGuids(ItemType type) {
        if (isBarcodeMode()) {
            return Collections.singletonList(barcodeConfig.skuGuid);
        }

        if (exclusiveConfig == null) {
            return Collections.emptyList();
        }

        List<String> guids = new ArrayList<>();
        for (ExclusiveItem ei : exclusiveConfig.itemList) {
            if (type.getType().equalsIgnoreCase(ei.type)) {
                guids.add(ei.guid);
            }
        }
        return guids;
    }

    /**
     * A read-only view over the live set, so it reflects ids added or cleared after it was
     * obtained.
     */
    public static Set<String> getExclusiveSkuIds() {
        return Collections.unmodifiableSet(exclusiveSkuIds);
    }

    private static boolean isItemListEmpty() {
        if (isBarcodeMode()) {
            return TextUtils.isEmpty(barcodeConfig.skuGuid);
        }

        // The raw cast only adapts the list to the helper's Collection parameter.
        return exclusiveConfig == null || CollectionUtils.isEmpty((Collection) exclusiveConfig.itemList);
    }

    /**
     * Becomes true as soon as a configuration is stored, which happens before the SKU fetches of
     * enter or enterFromBarcode finish.
     */
    public static boolean isActive() {
        return exclusiveConfig != null || barcodeConfig != null;
    }

    public static boolean isBarcodeMode() {
        return barcodeMode;
    }

    public static Completable enter(final Activity activity, String id) {
        // 企業配信のIDを設定
        sourceId = id;

        // Steps in order: request the exclusive configuration, check status and parse, resolve SKU
        // ids, drop the id list, clear state on error, then switch to the main thread to open the
        // action URL.
        return RequestBuilderHelper.buildExclusiveRequest(id)
                .execute(NetworkSchedulers.get(), Schedulers.io())
                .map((Function<JsonBaseResponse, JsonBaseResponse>) response -> {
                    // A non-OK status becomes an error, so doOnError clears the configuration and
                    // the subscriber receives the failure.
                    if (response.getStatus() != YMKNetworkAPI.ResponseStatus.OK) {
                        throw new IllegalStateException("GetExclusiveModeItemsTask status: " + response.getStatus().name());
                    }
                    // The configuration is stored before the emptiness check because
                    // isItemListEmpty reads the static field rather than a local.
                    exclusiveConfig = new GsonBuilder().create().fromJson(response.getResult().toString(), ExclusiveModeConfig.class);
                    if (isItemListEmpty()) {
                        throw new IllegalArgumentException("Items is empty");
                    }
                    return response;
                })
                .flatMap((Function<JsonBaseResponse, SingleSource<List<String>>>) response -> {
                    // If barcode mode is still set, only the barcode SKU is fetched; otherwise SKU
                    // sets and plain SKU items are expanded through loadSkuSetIds.
                    if (isBarcodeMode()) {
                        return fetchSkuIds(Collections.singletonList(barcodeConfig.skuGuid));
                    }
                    return loadSkuSetIds();
                })
                .ignoreElement()
                .doOnError((Consumer<Throwable>) error -> {
                    Log.e("ExclusiveModeUnit", "ExclusiveModeUnit#enter", error);
                    exclusiveConfig = null;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> {
                    String url = getActionUri().toString();
                    if (!TextUtils.isEmpty(url)) {
                        ActionUrlHelper.startActivityByActionUrl(url, activity, activity.getIntent());
                    }
                });
    }

    public static Completable enterFromBarcode(final Activity activity, SkuBarcodeResponse.SkuBarcodeItem item) {
        // setBarcodeConfig runs at subscription time on the io thread, before the SKU fetch, so
        // the fetch and the getters already see barcode mode.
        return Completable.fromRunnable((Runnable) () -> setBarcodeConfig(item))
                .andThen(fetchSkuIds(Collections.singletonList(item.skuGUID)))
                .ignoreElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError((Consumer<Throwable>) error -> {
                    Log.e("ExclusiveModeUnit", "ExclusiveModeUnit#enterFromBarcode", error);
                    barcodeMode = false;
                    barcodeConfig = null;
                })
                .doOnComplete(() -> {
                    Log.d("ExclusiveModeUnit", "ExclusiveModeUnit#enterFromBarcode complete");
                    Log.d("ExclusiveModeUnit", "ExclusiveModeUnit(): sBarcodeModeConfiguration.skuType = " + barcodeConfig.skuType);
                    // The SKU screen opens only when the item carries a type, and the barcode
                    // launch preference is turned off first.
                    if (!TextUtils.isEmpty(barcodeConfig.skuType)) {
                        PreferenceHelper.setBarcodeLaunchPreference(false);
                        launchSkuActivity(activity, activity.getIntent());
                    }
                });
    }

    /**
     * Switching to barcode mode drops any exclusive configuration and sets sourceId to an empty
     * string instead of null.
     */
    private static void setBarcodeConfig(SkuBarcodeResponse.SkuBarcodeItem item) {
        sourceId = "";
        barcodeMode = true;
        exclusiveConfig = null;
        barcodeConfig = new BarcodeModeConfiguration(item);
    }

    public static void reset() {
        sourceId = null;
        exclusiveConfig = null;
        barcodeConfig = null;
        barcodeMode = false;
        exclusiveSkuIds.clear();
    }

    /**
     * Whitelists the barcode SKU, copies every extra of the given intent, adds the SKU identifiers
     * and four tracking extras read from the activity's own intent, and tags the launch source as
     * a barcode scan.
     */
    private static void launchSkuActivity(Activity activity, Intent intent) {
        SkuUnit2.addSkuIdToWhiteList(barcodeConfig.skuGuid);
        Intent skuIntent = new Intent().putExtras(intent)
                .putExtra("SkuType", barcodeConfig.skuType)
                .putExtra("SkuGuid", barcodeConfig.skuGuid)
                .putExtra("SkuItemGuid", barcodeConfig.skuItemGuid)
                .putExtra("format", activity.getIntent().getStringExtra("format"))
                .putExtra("CampaignID", activity.getIntent().getStringExtra("CampaignID"))
                .putExtra("StoreID", activity.getIntent().getStringExtra("StoreID"))
                .putExtra("CustomerID", activity.getIntent().getStringExtra("CustomerID"));
        YMKLiveCamEvent.Source.BARCODE_SCAN.putToIntent(skuIntent);
        IntentHelper.startActivity(activity, skuIntent);
    }

    /**
     * Two stages: metadata is requested by guid with forced refresh at high priority, then
     * downloaded at low priority; each emitted Result becomes its value or an empty string, and
     * all are collected into one list, which both callers discard.
     */
    private static Single<List<String>> fetchSkuIds(Collection<String> guids) {
        return SkuManager2.getInstance().requestSkuMetadataByGuids(guids, new SkuRequestConfig.SkuRequestConfigBuilder().withForceRefresh(true).withPriority(NetworkTaskManager.TaskPriority.HIGH).build())
                .map(Result::getValue)
                .flatMapObservable(skuMDs -> queryLocalSkus(skuMDs))
                .map(opt -> getSkuSetGuid(opt))
                .toList();
    }

    private static ObservableSource<Result> queryLocalSkus(Collection skuMDs) throws Exception {
        return SkuManager2.getInstance().downloadSkuMetadata(skuMDs, new SkuRequestConfig.SkuRequestConfigBuilder().withForceRefresh(true).withPriority(NetworkTaskManager.TaskPriority.LOW).build());
    }

    private static String getSkuSetGuid(Result opt) throws Exception {
        // Absent results map to an empty string rather than being dropped.
        return opt.isPresent() ? (String) opt.getValue() : "";
    }

    private static SingleSource<List<String>> loadSkuSetIds() {
        return getSkuSetIds()
                .flatMap((Function<Set<String>, SingleSource<? extends List<String>>>) ids -> fetchSkuIds(ids));
    }

    /**
     * Resolves the SKU guids that the exclusive session must download, filling exclusiveSkuIds on
     * both branches.
     */
    private static Single<Set<String>> getSkuSetIds() {
        // Without SKU set items, the plain SKU items are used directly and no set request is made.
        if (CollectionUtils.isEmpty((Collection) getItemGuids(ItemType.SKU_SET))) {
            exclusiveSkuIds.addAll(getItemGuids(ItemType.SKU));
            return Single.just(new HashSet<>(getItemGuids(ItemType.SKU)));
        }

        // SKU set guids are requested in batches of 30, so 65 ids produce requests of 30, 30 and
        // 5; all returned sets are saved before their SKU guids are read back and merged with the
        // plain SKU items.
        return Observable.fromIterable(Lists.partition(getItemGuids(ItemType.SKU_SET), 30))
                .flatMapSingle(subList -> fetchSkuSetsBatch(subList))
                .flatMapIterable(SkuSetListResponse::getSkuSets)
                .toList()
                .flatMapCompletable(list -> fetchSkuSetList(list))
                .andThen(PanelDataCenter.SkuSetHelper.getSkuGuids(getItemGuids(ItemType.SKU_SET)))
                .map(set -> mergeSkuIds(set));

    }

    /**
     * Builds one batch request for the listed set ids in EXCLUSIVE mode with hidden sets included.
     */
    private static SingleSource<SkuSetListResponse> fetchSkuSetsBatch(List subList) throws Exception {
        return new NetworkRequestFactory.SkuSetListRequest(subList)
                .setMode(GetSkuSetList.Mode.EXCLUSIVE)
                .enableHidden()
                .buildRequest();
    }

    private static CompletableSource fetchSkuSetList(List list) throws Exception {
        // The raw list is cast to the response's set type only for logging; the uncast list is
        // what gets saved.
        for (SkuSetListResponse.SkuSet2 skuSet : (List<SkuSetListResponse.SkuSet2>) list) {
            Log.d("ExclusiveModeUnit", "getSkuSetList, skuSetId: " + skuSet.skuSetId);
        }

        return PanelDataCenter.SkuSetHelper.saveSkuSets(list, true);
    }

    /**
     * Mutates and returns the same set, adding the plain SKU items and recording the result in
     * exclusiveSkuIds.
     */
    private static Set mergeSkuIds(Set set) throws Exception {
        set.addAll(getItemGuids(ItemType.SKU));
        exclusiveSkuIds.addAll(set);
        return set;
    }

    /**
     * Snapshot of one scanned barcode item; all three URLs are built once in the constructor.
     */
    public static class BarcodeModeConfiguration {

        private final String barcode;
        private final String skuGuid;
        private final String skuItemGuid;
        private final String skuType;
        private final String entryUrl;
        private final String actionUrl;
        private final String launcherUrl;

        BarcodeModeConfiguration(SkuBarcodeResponse.SkuBarcodeItem item) {
            barcode = item.barcode;
            skuGuid = item.skuGUID;
            skuItemGuid = item.skuItemGUID;
            skuType = item.type;
            // Must follow the three assignments above because buildEntryUrl reads skuType, skuGuid
            // and skuItemGuid; the other two builders are static and depend only on resources.
            entryUrl = buildEntryUrl();
            actionUrl = buildActionUrl();
            launcherUrl = buildLauncherUrl();
        }

        private String buildEntryUrl() {
            return new Uri.Builder()
                    .scheme(ActionUrlHelper.SCHEME)
                    .authority(Globals.getAppContext().getString(R.string.host_makeupcam))
                    .appendPath(skuType)
                    .appendQueryParameter("SkuGuid", skuGuid)
                    .appendQueryParameter("SkuItemGuid", skuItemGuid)
                    .build()
                    .toString();
        }

        private static String buildActionUrl() {
            return new Uri.Builder()
                    .scheme(ActionUrlHelper.SCHEME)
                    .authority(Globals.getAppContext().getString(R.string.action))
                    .appendPath(Globals.getAppContext().getString(R.string.barcode_v2))
                    .build()
                    .toString();
        }

        private static String buildLauncherUrl() {
            return new Uri.Builder()
                    .scheme(ActionUrlHelper.SCHEME)
                    .authority(Globals.getAppContext().getString(R.string.host_launcher))
                    .build()
                    .toString();
        }

    }


    /**
     * One entry of the server item list; Gson fills these fields by name, and type is compared
     * against ItemType values.
     */
    @KeepAnnotation
    public static class ExclusiveItem {
        String type = "";
        String guid = "";
        String waterMarkURL = "";
    }

    /**
     * The string values are compared case-insensitively with ExclusiveItem.type in getItemGuids.
     */
    public enum ItemType {
        SKU("sku"),
        SKU_SET("skuset");

        private final String type;

        ItemType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Gson target for the exclusive-mode response; an empty itemList makes enter fail with "Items
     * is empty".
     */
    @KeepAnnotation
    public static class ExclusiveModeConfig {
        String actionURL = "";
        String backURL = "";
        List<ExclusiveItem> itemList = new ArrayList<>();
    }
}
