package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.pf.ymk.model.ItemSubType;

import java.util.Collection;
import java.util.List;

/**
 * Where SkuManager reads SKUs from. A SKU that is not known gives SkuManager2.PERFECT_METADATA from
 * getSkuMetadata and null from getSkuInfo.
 */
public interface SkuRepository {

    SkuMetadata getSkuMetadata(String skuGuid, boolean includeDeletedSku);

    SkuInfo getSkuInfo(String skuGuid, boolean includeDeletedSku);

    /**
     * The SKU of skuGuid, or else the first candidate whose button action is actionType; null when
     * none is known.
     */
    SkuMetadata findSkuWithCandidates(String skuGuid, String actionType, Collection<String> candidates);

    /**
     * The SKUs of one type that offer at least one of the sub types (all of them when the list is
     * empty).
     */
    List<SkuMetadata> querySkus(String skuType, boolean includeDeletedSku, Collection<ItemSubType> subTypes);
}
