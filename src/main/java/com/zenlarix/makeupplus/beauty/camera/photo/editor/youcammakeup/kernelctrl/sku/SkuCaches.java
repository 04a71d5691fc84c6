/*
 * Cache strategies that answer SKU metadata requests from the local store kept by
 * SkuMetadataManager, and that fold server GetSkusResponse data back into it. Each strategy
 * reports staleness through getCacheConfig. Its loadFromCache succeeds only when every requested
 * SKU is found for the request locale, and fails the future otherwise. handleNetworkResponse
 * returns the response's metadata, and for requests with a brand id it also writes the SKUs back
 * with updateAllSkuMetadata. SkuByIdCache wraps its answer in a SkuResult built by
 * SkuResultBuilder, and SkuTreeDataHandler plugs SkuMetadataManager's tree cache into the named
 * data-handler framework.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sku.GetSkusResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.DataHandlers;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.net.cache.CacheConfig;
import com.pf.common.network.cache.CacheControl;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class SkuCaches {

    /**
     * Serves the SKUs listed in options.secretIds, in that order, and keeps the request's extraIds
     * when it stores a server response.
     */
    public static final class SkuListCache extends CacheStrategies.Strategy<Collection<SkuMetadata>, GetSkusResponse> {

        private final RequestSkuTask.SkuRequestSettings options;

        public SkuListCache(RequestSkuTask.SkuRequestSettings options) {
            this.options = ObjectUtils.requireNonNull(options);
        }

        @Override
        public CacheConfig getCacheConfig() {
            // Expiry follows the global needsSkuRefresh flag alone, not the ids requested.
            return new CacheConfig.Builder().setExpired(SkuMetadataManager.needsSkuRefresh()).build();
        }

        @Override
        public ListenableFuture<Collection<SkuMetadata>> loadFromCache() {
            // A pending refresh is a miss even when every id is stored, so data due for refresh is
            // not served from here.
            if (SkuMetadataManager.needsSkuRefresh()) {
                return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
            }

            List<SkuMetadata> result = new ArrayList<>();
            for (String guid : options.secretIds) {
                SkuMetadata metadata = SkuMetadataManager.getSkuMetadata(guid, options.locale);
                // The first id with no stored metadata ends the walk, and later ids are not looked
                // up.
                if (metadata == null) {
                    break;
                }
                result.add(metadata);
            }

            // All-or-nothing: for ids [a, b, c] with b missing, the list holds only a, 1 differs
            // from 3, and the call fails. An empty secretIds gives size 0, which equals 0, so it
            // succeeds with an empty list. Duplicate ids are looked up and added once per
            // occurrence.
            if (result.size() == options.secretIds.size()) {
                return Futures.immediateFuture(result);
            }

            return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
        }

        @NonNull
        @Override
        public Collection<SkuMetadata> handleNetworkResponse(@NonNull GetSkusResponse data) {
            // Only brand requests are stored back; without a brand id the response is returned and
            // the local store is left unchanged.
            if (!TextUtils.isEmpty(options.brandId)) {
                SkuMetadataManager.updateAllSkuMetadata(data.getSkus(), options.extraIds, options);
            }
            // Returned whether or not the store was updated.
            return data.getMetadata();
        }
    }

    /**
     * Collects the parts of a SkuResult. forceRefresh starts false and extraIds starts empty, and
     * both change only through the setters.
     */
    static final class SkuResultBuilder {
        private final Collection<SkuMetadata> metadata;
        private boolean forceRefresh;
        private Collection<String> extraIds = Collections.emptyList();

        SkuResultBuilder(@NonNull Collection<SkuMetadata> metadata) {
            this.metadata = ObjectUtils.requireNonNull(metadata);
        }

        SkuResultBuilder setForceRefresh() {
            forceRefresh = true;
            return this;
        }

        SkuResultBuilder setExtraIds(@NonNull Collection<String> extraIds) {
            // ImmutableList.copyOf takes a snapshot, so later changes to the caller's collection
            // do not reach the result, and a null element throws NullPointerException.
            this.extraIds = ImmutableList.copyOf(extraIds);
            return this;
        }

        /**
         * Each call makes a new SkuResult holding the builder's current values.
         */
        SkuResult build() {
            return new SkuResult(this);
        }
    }

    /**
     * Final carrier of the metadata plus the forceRefresh and extraIds values chosen on the
     * builder; its constructor is private, so it is only built through SkuResultBuilder.build.
     */
    public static final class SkuResult {
        final Collection<SkuMetadata> metadata;
        final boolean forceRefresh;
        final Collection<String> extraIds;

        private SkuResult(@NonNull SkuResultBuilder builder) {
            metadata = builder.metadata;
            forceRefresh = builder.forceRefresh;
            extraIds = builder.extraIds;
        }
    }

    /**
     * Serves an explicit set of SKU ids and answers with a SkuResult rather than a bare
     * collection.
     */
    public static final class SkuByIdCache extends CacheStrategies.Strategy<SkuResult, GetSkusResponse> {

        private final Collection<String> skuIds;
        private final RequestSkuTask.SkuRequestSettings options;

        public SkuByIdCache(@NonNull Collection<String> skuIds,
                            @NonNull RequestSkuTask.SkuRequestSettings options) {
            this.skuIds = ObjectUtils.requireNonNull(skuIds);
            this.options = ObjectUtils.requireNonNull(options);
        }

        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().setExpired(SkuMetadataManager.needsSkuRefresh()).build();
        }

        @Override
        public ListenableFuture<SkuResult> loadFromCache() {
            // Null entries are filtered out through a live Guava view, so the size checked below
            // counts only non-null records.
            Collection<SkuMetadata> cachedSkuMetadata = Collections2.filter(SkuMetadataManager.loadSkuMetadataList(skuIds, options.locale), Predicates.notNull());
            // A hit needs at least one SKU found and none missing: 3 ids with 2 found gives 2, not
            // 3, so it is a miss. An empty id set is always a miss because of the isEmpty test.
            // Unlike SkuListCache, this method makes no needsSkuRefresh check; staleness is
            // reported only through getCacheConfig.
            if (!CollectionUtils.isEmpty(cachedSkuMetadata) && cachedSkuMetadata.size() == skuIds.size()) {
                SkuResult query = new SkuResultBuilder(cachedSkuMetadata).build();
                return Futures.immediateFuture(query);
            }

            return Futures.immediateFailedFuture(new DataHandlers.CacheMissingException());
        }

        @NonNull
        @Override
        public SkuResult handleNetworkResponse(@NonNull GetSkusResponse data) {
            // The builder takes the response's metadata before the store update, and its
            // forceRefresh and extraIds stay at their defaults.
            SkuResultBuilder builder = new SkuResultBuilder(data.getMetadata());
            if (!TextUtils.isEmpty(options.brandId)) {
                // No extra ids are passed for by-id requests.
                SkuMetadataManager.updateAllSkuMetadata(data.getSkus(), Collections.emptySet(), options);
            }
            return builder.build();
        }
    }

    /**
     * Serves the SKUs named by SkuInfo2 entries of a SKU list response, keyed by each entry's SKU
     * GUID.
     */
    public static final class SkuByRequestCache extends CacheStrategies.Strategy<Collection<SkuMetadata>, GetSkusResponse> {
        private final Collection<SkuListResponse.SkuInfo2> sources;
        private final RequestSkuTask.SkuRequestSettings options;

        public SkuByRequestCache(@NonNull Collection<SkuListResponse.SkuInfo2> source,
                                 @NonNull RequestSkuTask.SkuRequestSettings options) {
            this.sources = ObjectUtils.requireNonNull(source);
            this.options = ObjectUtils.requireNonNull(options);
        }

        @Override
        public CacheConfig getCacheConfig() {
            // Expiry is decided for these particular entries and this locale, not by the global
            // refresh flag that the other two strategies use.
            return new CacheConfig.Builder()
                    .setExpired(SkuMetadataManager.shouldRefreshSkus(sources, options.locale))
                    .build();
        }

        /**
         * Maps a list entry to the GUID used as the store lookup key.
         */
        private static String toRequestKey(@NonNull SkuListResponse.SkuInfo2 info) {
            return ObjectUtils.requireNonNull(info).getSkuGuid();
        }

        @Override
        public ListenableFuture<Collection<SkuMetadata>> loadFromCache() {
            // The transform is a lazy view, so toRequestKey runs as the store iterates the keys;
            // null results are filtered out.
            Collection<SkuMetadata> cachedSkuMetadata = Collections2.filter(SkuMetadataManager.loadSkuMetadataList(Collections2.transform(sources, SkuByRequestCache::toRequestKey), options.locale), Predicates.notNull());
            // Same all-or-nothing rule as SkuByIdCache, counted against the number of source
            // entries; an empty source list is always a miss.
            if (!CollectionUtils.isEmpty(cachedSkuMetadata) && cachedSkuMetadata.size() == sources.size()) {
                return Futures.immediateFuture(cachedSkuMetadata);
            }

            return Futures.immediateFailedFuture(new DataHandlers.CacheMissingException());
        }

        @NonNull
        @Override
        public Collection<SkuMetadata> handleNetworkResponse(@NonNull GetSkusResponse data) {
            if (!TextUtils.isEmpty(options.brandId)) {
                SkuMetadataManager.updateAllSkuMetadata(data.getSkus(), Collections.emptySet(), options);
            }
            return data.getMetadata();
        }
    }

    /**
     * Expiry and storage of the SKU tree come from the cache that
     * SkuMetadataManager.SkuTreeCache.create builds for the given status, type and settings.
     */
    public static final class SkuTreeDataHandler extends
            DataHandlers.AbstractNamedHandler<SkuListResponse, SkuListResponse> {
        public SkuTreeDataHandler(CacheStatus status, String type, RequestSkuTask.SkuRequestSettings options) {
            super(SkuMetadataManager.SkuTreeCache.create(status, type, options));
        }

        @Override
        public CacheControl getCacheControl() {
            // Returns the store's control unchanged; the expiry flag is read only for the debug
            // log.
            CacheControl cacheOption = super.getCacheControl();
            boolean outdated = cacheOption.expired;
            Log.debug("GetSkuTreeByTypeDataHandler", "is sku tree expired " + outdated);
            return cacheOption;
        }
    }

}
