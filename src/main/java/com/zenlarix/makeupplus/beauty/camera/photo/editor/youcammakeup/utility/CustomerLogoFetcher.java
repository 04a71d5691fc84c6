/*
 * Downloads SKU customer and series logo images into per-type static maps from id to local file
 * path, and converts those maps to and from a "key|value,key|value" string. downloadLogos and
 * downloadSeriesLogos start one fetch per item and complete a SettableFuture with the shared map
 * once every fetch has ended, whether it succeeded or failed. getImagePath and
 * getSkuSeriesImagePath read those maps and refill them from a serialized string when they are
 * empty. Writes and refills of a path map lock on the map itself. fetchCustomerInfo separately
 * gathers distinct customer ids from SKU metadata and requests their customer info.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.ThumbnailDownloadTasks;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPair;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

public class CustomerLogoFetcher {

    /**
     * One path map per Type. They are static, so entries from every download of that type
     * accumulate for the life of the process, and each returned future hands back the same
     * instance.
     */
    private final static IdLocalPathMap generalPathMap = new IdLocalPathMap();
    private final static IdLocalPathMap consultationPathMap = new IdLocalPathMap();

    public enum Type {
        GENERAL("customer_info", generalPathMap),
        CONSULTATION("consultation_customer", consultationPathMap);

        private final String downloadFolder;
        private final IdLocalPathMap map;

        Type(String downloadFolder, IdLocalPathMap map) {
            this.downloadFolder = downloadFolder;
            this.map = map;
        }
    }

    public static ListenableFuture<IdLocalPathMap> downloadLogos(final Type type,
                                                                 final Collection<SkuRecord> skus,
                                                                 final ConsultationModeUnit.ConsultationCallback callback) {
        final SettableFuture<IdLocalPathMap> future = SettableFuture.create();
        final AtomicInteger counter = new AtomicInteger(0);
        // An empty collection completes at once, since no fetch would ever advance the counter
        // below.
        if (skus.isEmpty()) {
            future.set(type.map);
        }

        for (final SkuRecord sku : skus) {
            YMKNetworkAPI.TimedEndpoint endpoint = new YMKNetworkAPI.TimedEndpoint(sku.id, type.downloadFolder, URI.create(sku.name));
            new ThumbnailDownloadTasks.ValidatedThumbnailDownloadTask(endpoint)
                .fetch()
                .doAfterTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        if (counter.incrementAndGet() == skus.size()) {
                            future.set(type.map);
                        }
                    }
                })
                .doOnSuccess(new Consumer<File>() {
                    @Override
                    public void accept(File file) throws Exception {
                        // Runs once per successful file, before the subscriber stores its path.
                        callback.onEnter();
                    }
                })
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) throws Exception {
                        Log.b("CustomerLogoFetcher", "download#success, id:" + sku.id + ", path:" + file.getPath());
                        // Locks the same map as getImagePath, so a put cannot interleave with a
                        // lazy refill or lookup.
                        synchronized (type.map) {
                            type.map.put(sku.id, file.getPath());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        if (e instanceof CancellationException) {
                            Log.e("CustomerLogoFetcher", "download#cancel");
                        } else {
                            Log.e("CustomerLogoFetcher", "download#error: id = " + sku.id + ", imgURL = " + sku.name, e);
                        }
                    }
                });
        }

        return future;
    }

    /**
     * scenario is a string in serializeIdMap format, parsed only when the map is empty. Returns
     * the stored path, or an empty string when the id is unknown.
     */
    public static String getImagePath(final Type type, final long id, String scenario) {
        synchronized (type.map) {
            if (type.map.isEmpty()) {
                type.map.putAll(deserializeIdMap(scenario));
            }
            if(!type.map.isEmpty() && type.map.containsKey(id)){
                return type.map.get(id);
            }
            Log.e("CustomerLogoFetcher", "can't getImagePath, id:" + id);
            return "";
        }
    }

    // Stored as "key|value" records joined by commas
    public static String serializeIdMap(IdLocalPathMap map){
        // Keys come in HashMap order, so record order is not stable. For example, {12=/a.png}
        // gives 12|/a.png.
        Set<Long> keys = map.keySet();
        String raw = "";
        for(Long key : keys) {
            if (!raw.isEmpty()) {
                raw += ",";
            }
            raw += key + "|" + map.get(key);
        }

        return raw;
    }

    /**
     * Parses the serializeIdMap format, so "12|/a.png,34|/b.png" gives {12=/a.png, 34=/b.png}. One
     * record without a '|' makes the whole result EMPTY, and an empty input is one such record. A
     * non-numeric key makes Long.parseLong throw NumberFormatException.
     */
    public static IdLocalPathMap deserializeIdMap(String serializedString){
        String[] recordStr = serializedString.split(",");
        // Only an input made of commas alone, such as ",,", splits to zero parts, because split
        // drops trailing empty strings.
        if(recordStr.length == 0){
            return IdLocalPathMap.EMPTY;
        }

        IdLocalPathMap map = new IdLocalPathMap();
        for(String str : recordStr){
            String[] keyValue = str.split("\\|");
            if(keyValue.length < 2){
                // EMPTY is a shared mutable HashMap, so writing into a returned EMPTY would change
                // every later empty result.
                return IdLocalPathMap.EMPTY;
            }
            map.put(Long.parseLong(keyValue[0]), keyValue[1]);
        }
        return map;
    }

    /**
     * For each series type, urlMap records the remote image URL of each series id and the path map
     * records the local file it was saved to.
     */
    private final static SkuSeriesIdImageUrlMap generalUrlMap = new SkuSeriesIdImageUrlMap();
    private final static SkuSeriesIdImageUrlMap consultationUrlMap = new SkuSeriesIdImageUrlMap();

    private final static SkuSeriesIdLocalPathMap generalSeriesPathMap = new SkuSeriesIdLocalPathMap();
    private final static SkuSeriesIdLocalPathMap consultationSeriesPathMap = new SkuSeriesIdLocalPathMap();

    public enum SkuSeriesType {
        GENERAL("series_customer_info", generalUrlMap, generalSeriesPathMap){
            @Override
            public void persist(SkuSeriesIdImageUrlMap map) {
                PreferenceHelper.setSkuSeriesImageUrls(CustomerLogoFetcher.serializeSeriesUrlMap(map));
            }
        },
        CONSULTATION("series_consultation_customer", consultationUrlMap, consultationSeriesPathMap){
            @Override
            public void persist(SkuSeriesIdImageUrlMap map) {
                QuickLaunchPreferenceHelper.QuickLaunchSettings.setConsultationSkuSeriesImageUrls(CustomerLogoFetcher.serializeSeriesUrlMap(map));
            }
        };

        private final String downloadFolder;
        private final SkuSeriesIdImageUrlMap urlMap;
        private final SkuSeriesIdLocalPathMap map;

        SkuSeriesType(String downloadFolder, SkuSeriesIdImageUrlMap urlMap, SkuSeriesIdLocalPathMap map) {
            this.downloadFolder = downloadFolder;
            this.urlMap = urlMap;
            this.map = map;
        }

        /**
         * GENERAL writes to PreferenceHelper and CONSULTATION to the quick-launch consultation
         * settings, both in serializeSeriesUrlMap format.
         */
        public abstract void persist(SkuSeriesIdImageUrlMap map);
    }

    public static ListenableFuture<SkuSeriesIdLocalPathMap> downloadSeriesLogos(final SkuSeriesType type,
                                                                                final Collection<SkuPair> pairs) {
        final SettableFuture<SkuSeriesIdLocalPathMap> future = SettableFuture.create();
        final AtomicInteger count = new AtomicInteger(0);

        for (final SkuPair pair : pairs) {
            // The URL is recorded before its download starts, so urlMap lists every requested
            // series even when a download later fails.
            type.urlMap.put(pair.getFirst(), pair.getSecond());
            YMKNetworkAPI.ServiceEndpoint endpoint = new YMKNetworkAPI.ServiceEndpoint(pair.getFirst(), type.downloadFolder, URI.create(pair.getSecond()));
            new ThumbnailDownloadTasks.ThumbnailDownloadTask(endpoint)
                    .fetch()
                    .retryWhen(CustomerLogoFetcher::retryOnFailure)
                    .doAfterTerminate(() -> finishSeriesDownload(count, pairs, future, type))
                    .subscribe((Consumer<File>) file -> recordSeriesFile(pair, type, file),
                            (Consumer<Throwable>) e -> logSeriesError(pair, e));
        }

        // Runs right after the fetches start rather than after they finish, so the persisted URLs
        // can cover series whose files are not downloaded yet.
        type.persist(type.urlMap);
        return future;
    }

    // Retries a failed download up to three times before passing the error on
    private static org.reactivestreams.Publisher retryOnFailure(Flowable<Throwable> o) throws Exception {
        // Each error is zipped with the next attempt index. Errors 1 to 3 pair with 0, 1 and 2 and
        // emit a value that resubscribes the fetch. The 4th pairs with 3 and is re-emitted as the
        // fetch's error.
        return o.zipWith(Arrays.asList(0, 1, 2, 3), (BiFunction<Throwable, Integer, Pair>) Pair::create)
                .flatMap((Function<Pair, org.reactivestreams.Publisher<Object>>) pair -> shouldRetry(pair));
    }

    private static org.reactivestreams.Publisher shouldRetry(Pair pair) throws Exception {
        return (pair.second != null && (Integer) pair.second < 3) ?
                Flowable.just(0) :
                Flowable.error((Throwable) Objects.requireNonNull(pair.first));
    }

    private static void finishSeriesDownload(AtomicInteger count, Collection pairs, SettableFuture future, SkuSeriesType type) throws Exception {
        // Whichever fetch ends last sets the future.
        if (count.incrementAndGet() == pairs.size()) {
            Log.b("CustomerLogoFetcher", "finish downloadSeriesLogos set map to future");
            future.set(type.map);
        }
    }

    private static void recordSeriesFile(SkuPair pair, SkuSeriesType type, File file) throws Exception {
        Log.b("CustomerLogoFetcher", "download#success, series customer id:" +  pair.getFirst() + ", path:" + file.getPath());
        // Locks the same map as getSkuSeriesImagePath.
        synchronized (type.map) {
            type.map.put(pair.getFirst(), file.getPath());
        }
    }

    private static void logSeriesError(SkuPair pair, Throwable e) throws Exception {
        if (e instanceof CancellationException) {
            Log.e("CustomerLogoFetcher", "download#cancel");
        } else {
            Log.e("CustomerLogoFetcher", "download#error: series customer id = " +
                    pair.getFirst() + ", imgURL = " + pair.getSecond(), e);
        }
    }

    /**
     * uniqueString is the series id key. scenario is a serializeSeriesPathMap string, parsed only
     * when the map is empty.
     */
    public static String getSkuSeriesImagePath(SkuSeriesType type, String uniqueString, String scenario) {
        synchronized (type.map) {
            if (type.map.isEmpty()) {
                type.map.putAll(deserializeSeriesPathMap(scenario));
            }
            if (!type.map.isEmpty() && type.map.containsKey(uniqueString)) {
                return type.map.get(uniqueString);
            }
            Log.e("CustomerLogoFetcher", "can't getSkuSeriesImagePath, id: " + uniqueString);
            return "";
        }
    }
    public static String serializeSeriesPathMap(SkuSeriesIdLocalPathMap map){
        Set<String> keys = map.keySet();
        String raw = "";
        for(String key : keys) {
            if (!raw.isEmpty()) {
                raw += ",";
            }
            raw += key + "|" + map.get(key);
        }

        return raw;
    }

    /**
     * Same format and EMPTY rules as deserializeIdMap, but keys stay strings, so no number parsing
     * can fail.
     */
    public static SkuSeriesIdLocalPathMap deserializeSeriesPathMap(String serializedString){
        String[] recordStr = serializedString.split(",");
        if(recordStr.length == 0){
            return SkuSeriesIdLocalPathMap.EMPTY;
        }

        SkuSeriesIdLocalPathMap map = new SkuSeriesIdLocalPathMap();
        for(String str : recordStr){
            String[] keyValue = str.split("\\|");
            if(keyValue.length < 2){
                return SkuSeriesIdLocalPathMap.EMPTY;
            }
            map.put(keyValue[0], keyValue[1]);
        }
        return map;
    }

    /**
     * Same format as serializeIdMap. SkuSeriesType.persist stores its result.
     */
    public static String serializeSeriesUrlMap(SkuSeriesIdImageUrlMap map){
        Set<String> keys = map.keySet();
        String raw = "";
        for(String key : keys) {
            if (!raw.isEmpty()) {
                raw += ",";
            }
            raw += key + "|" + map.get(key);
        }

        return raw;
    }

    /**
     * Inverse of serializeSeriesUrlMap, with the same EMPTY rules as deserializeIdMap.
     */
    public static SkuSeriesIdImageUrlMap deserializeSeriesUrlMap(String serializedString){
        String[] recordStr = serializedString.split(",");
        if(recordStr.length == 0){
            return SkuSeriesIdImageUrlMap.EMPTY;
        }

        SkuSeriesIdImageUrlMap map = new SkuSeriesIdImageUrlMap();
        for(String str : recordStr){
            String[] keyValue = str.split("\\|");
            if(keyValue.length < 2){
                return SkuSeriesIdImageUrlMap.EMPTY;
            }
            map.put(keyValue[0], keyValue[1]);
        }
        return map;
    }

    public static Single<CustomerInfoResponse> fetchCustomerInfo(final Iterable<SkuMetadata> metadatas) {
        // The null check runs at call time, but fromCallable collects the ids only when the
        // returned Single is subscribed.
        Objects.requireNonNull(metadatas);
        Callable<Collection<String>> collectIds = new Callable<Collection<String>>() {
            @Override
            public Collection<String> call() throws Exception {
                // A HashSet drops duplicates, so SKUs sharing a customer id add it once, and an id
                // of 0 is skipped.
                Collection<String> customerIds = new HashSet<>();
                for (SkuMetadata metadata : metadatas) {
                    String customerId = metadata.getCustomerId() == 0L ? "" : String.valueOf(metadata.getCustomerId());
                    if (TextUtils.isEmpty(customerId)) {
                        continue;
                    }
                    customerIds.add(customerId);
                }
                return customerIds;
            }
        };

        return Single
                .fromCallable(collectIds)
                .flatMap(
                    new Function<Collection<String>, SingleSource<CustomerInfoResponse>>() {
                        @Override
                        public SingleSource<CustomerInfoResponse> apply(Collection<String> customerIds) throws Exception {
                            // With no ids, no request is made and an empty response is emitted
                            // instead.
                            if (CollectionUtils.isEmpty(customerIds)) {
                                return Single.just(CustomerInfoResponse.createEmpty());
                            }
                            return new NetworkRequestFactory.CustomerFetch(customerIds).request();
                        }
                    }
                );
    }

    public static class IdLocalPathMap extends HashMap<Long, String>{
        public final static IdLocalPathMap EMPTY = new IdLocalPathMap();
    }
    public static class SkuSeriesIdLocalPathMap extends HashMap<String, String>{
        public final static SkuSeriesIdLocalPathMap EMPTY = new SkuSeriesIdLocalPathMap();
    }
    public static class SkuSeriesIdImageUrlMap extends HashMap<String, String>{
        public final static SkuSeriesIdImageUrlMap EMPTY = new SkuSeriesIdImageUrlMap();
    }

}
