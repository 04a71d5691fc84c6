package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.dao.SkuMetadataDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuLocaleUtility;
import com.pf.common.utility.LanguageUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The stored SKU data as SkuManager2 sees it: the languages it is kept in, the locally stored
 * SKUs of given types, and eviction of the stored metadata and the caches built on it.
 */
final class SkuCacheHelper {
    private SkuCacheHelper() {
    }

    /**
     * True when every given SKU id is on the SKU white list.
     */
    static boolean isSkuWhiteListedOrNot(Collection<String> skuIds) {
        for (String skuId : skuIds) {
            if (!SkuUnit2.isSkuWhiteListed(skuId)) {
                return false;
            }
        }
        return true;
    }

    static LanguageSetting getLanguageSetting() {
        return new LanguageSetting();
    }

    /**
     * Deletes every stored SKU metadata row; the caches built on it are cleared only when that
     * succeeds.
     */
    static boolean evictAll() {
        return SkuMetadataManager.clearSkuMetadata();
    }

    /**
     * The stored, not deleted SKUs of the given types in that language whose start and end dates
     * hold now.
     */
    static Collection<SkuMetadata> getLocalSkus(Set<String> types, String languageCode) {
        Collection<SkuMetadata> skus = new ArrayList<>();
        SQLiteDatabase database = AppContext.getReadableDatabase();
        if (database == null) {
            return skus;
        }
        long now = System.currentTimeMillis();
        for (String type : types) {
            skus.addAll(SkuMetadataDao.getValidSkuMetadataList(database, type, now, false, languageCode));
        }
        return skus;
    }

    /**
     * Clears the caches built on the stored SKU metadata (SKU status, SKU trees, brand store
     * settings) right away; the stored rows stay.
     */
    static void clear() {
        SkuMetadataManager.evictAllCaches();
    }

    /**
     * The languages SKU data is kept in: the SKU locale and the device language.
     */
    static final class LanguageSetting {
        Collection<String> getLanguageCodes() {
            Set<String> codes = new LinkedHashSet<>();
            codes.add(SkuLocaleUtility.getSkuLocale());
            codes.add(LanguageUtils.getLanguageCode());
            return codes;
        }
    }
}
