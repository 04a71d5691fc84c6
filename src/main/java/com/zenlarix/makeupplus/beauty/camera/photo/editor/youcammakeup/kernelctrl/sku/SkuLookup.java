/*
 * Answers SKU reads from one language's memory cache entry. Single-SKU reads go through
 * getSkuInfo, which gives null for a null or unknown GUID, and for a deleted one unless deleted
 * SKUs are asked for. getSkuMetadata turns that null into SkuManager2.PERFECT_METADATA, and
 * getMetadata and getSkuMetadataByGUID build on it with deleted SKUs left out. querySkus instead
 * walks every SKU of the entry, applying the same deleted mark, then the type and sub type
 * filters.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the SKUs that are ready in one language's memory cache entry.
 */
public final class SkuLookup implements SkuRepository {
    private final SkuCache.Entry entry;

    SkuLookup(SkuCache.Entry entry) {
        this.entry = entry;
    }

    /**
     * The metadata of a ready SKU that is not deleted, or SkuManager2.PERFECT_METADATA.
     */
    public SkuMetadata getMetadata(String skuGuid) {
        return getSkuMetadata(skuGuid, false);
    }

    /**
     * Like getMetadata, but a non-empty type must also match the SKU's type (case ignored).
     */
    public SkuMetadata getSkuMetadataByGUID(String skuGuid, String skuType) {
        SkuMetadata metadata = getSkuMetadata(skuGuid, false);
        // PERFECT_METADATA is tested first, so a missing SKU passes through untouched. A null or
        // empty type skips the type test, so "lipstick" matches a SKU typed "LIPSTICK" and ""
        // matches any type.
        if (metadata != SkuManager2.PERFECT_METADATA && !TextUtils.isEmpty(skuType)
                && !skuType.equalsIgnoreCase(metadata.getType())) {
            return SkuManager2.PERFECT_METADATA;
        }
        return metadata;
    }

    @Override
    public SkuMetadata getSkuMetadata(String skuGuid, boolean includeDeletedSku) {
        SkuInfo info = getSkuInfo(skuGuid, includeDeletedSku);
        return info != null ? info.getMetadata() : SkuManager2.PERFECT_METADATA;
    }

    @Override
    public SkuInfo getSkuInfo(String skuGuid, boolean includeDeletedSku) {
        if (skuGuid == null) {
            return null;
        }
        SkuInfo info = entry.get(skuGuid);
        // The deleted mark comes from the entry, not the metadata, so a cached SKU marked deleted
        // is hidden unless includeDeletedSku is true.
        if (info == null || (!includeDeletedSku && entry.isDeleted(skuGuid))) {
            return null;
        }
        return info;
    }

    @Override
    public SkuMetadata findSkuWithCandidates(String skuGuid, String actionType, Collection<String> candidates) {
        SkuInfo info = getSkuInfo(skuGuid, false);
        if (info != null) {
            return info.getMetadata();
        }
        // The SKU's own GUID wins whatever actionType says. Otherwise candidates are tried in
        // iteration order, and the first ready, non-deleted one whose button action name equals
        // actionType (case ignored) is returned; when actionType is empty, the first ready,
        // non-deleted candidate is returned. Unlike getSkuMetadata, no match gives null.
        if (candidates != null) {
            for (String candidate : candidates) {
                SkuInfo candidateInfo = getSkuInfo(candidate, false);
                if (candidateInfo != null && (TextUtils.isEmpty(actionType)
                        || candidateInfo.getButtonAction().name().equalsIgnoreCase(actionType))) {
                    return candidateInfo.getMetadata();
                }
            }
        }
        return null;
    }

    @Override
    public List<SkuMetadata> querySkus(String skuType, boolean includeDeletedSku, Collection<ItemSubType> subTypes) {
        List<SkuMetadata> skus = new ArrayList<>();
        for (SkuInfo info : entry.getAll()) {
            SkuMetadata metadata = info.getMetadata();
            if (!includeDeletedSku && entry.isDeleted(metadata.getGuid())) {
                continue;
            }
            // A null type lets every type through; any other value, including an empty string,
            // must equal the SKU's type with case ignored.
            if (skuType != null && !skuType.equalsIgnoreCase(metadata.getType())) {
                continue;
            }
            if (SkuManager2.matchesSubTypes(metadata, subTypes)) {
                skus.add(metadata);
            }
        }
        return skus;
    }
}
