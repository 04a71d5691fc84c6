package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The per-SKU settings that the ready SKUs of the device language carry in their extra info:
 * palettes and patterns left out of a SKU, the patterns a SKU allows, and its community. A SKU that
 * is not ready has none of them.
 */
public final class SkuConfigs {

    private final SkuLookup lookup;

    SkuConfigs(SkuLookup lookup) {
        this.lookup = lookup;
    }

    /**
     * True when a ready SKU of this name lists the palette under "excludedPalettes".
     */
    public boolean isPaletteExcluded(String skuName, String paletteId) {
        for (SkuInfo info : findByName(skuName)) {
            if (info.getInfoList("excludedPalettes").contains(paletteId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the SKU lists the pattern under "excludedPatterns".
     */
    public boolean isPatternExcluded(String skuGuid, String patternId) {
        SkuInfo info = lookup.getSkuInfo(skuGuid, false);
        return info != null && info.getInfoList("excludedPatterns").contains(patternId);
    }

    /**
     * The pattern IDs listed under "allowedPatterns" by the ready SKUs of this name; empty when
     * none limits them.
     */
    public List<String> getAllowedPatternIds(String skuName) {
        List<String> ids = new ArrayList<>();
        for (SkuInfo info : findByName(skuName)) {
            ids.addAll(info.getInfoList("allowedPatterns"));
        }
        return ids;
    }

    /**
     * True when the SKU lists the item under "communityItems".
     */
    public boolean hasCommunity(String skuGuid, String itemGuid) {
        SkuInfo info = lookup.getSkuInfo(skuGuid, false);
        return info != null && info.getInfoList("communityItems").contains(itemGuid);
    }

    /**
     * The SKU's "communityId"; null when it has none or it is not a number.
     */
    public Long getCommunityId(String skuGuid) {
        SkuInfo info = lookup.getSkuInfo(skuGuid, false);
        String value = info != null ? info.getInfoValue("communityId") : "";
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The SKU's "communityLink"; empty when it has none.
     */
    public String getCommunityLink(String skuGuid) {
        SkuInfo info = lookup.getSkuInfo(skuGuid, false);
        return info != null ? info.getInfoValue("communityLink") : "";
    }

    private List<SkuInfo> findByName(String skuName) {
        if (TextUtils.isEmpty(skuName)) {
            return Collections.emptyList();
        }
        List<SkuInfo> infos = new ArrayList<>();
        for (SkuMetadata metadata : lookup.querySkus(null, false, Collections.emptyList())) {
            if (skuName.equals(metadata.getName())) {
                SkuInfo info = lookup.getSkuInfo(metadata.getGuid(), false);
                if (info != null) {
                    infos.add(info);
                }
            }
        }
        return infos;
    }
}
