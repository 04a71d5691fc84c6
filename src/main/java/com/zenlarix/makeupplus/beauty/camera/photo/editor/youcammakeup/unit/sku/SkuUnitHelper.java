package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.dao.SkuMetadataDao;
import com.pf.common.utility.LanguageUtils;

import android.database.sqlite.SQLiteDatabase;

/**
 * Facts about a SKU taken from its stored metadata.
 */
public final class SkuUnitHelper {
    private SkuUnitHelper() {
    }

    /**
     * The stored type of the SKU in the device language, or "" when none is stored.
     */
    public static String getSkuType(String skuId) {
        SQLiteDatabase database = AppContext.getReadableDatabase();
        SkuMetadata metadata = database != null ? SkuMetadataDao.getMetadata(database, skuId, LanguageUtils.getLanguageCode()) : null;
        return metadata != null ? metadata.getType() : "";
    }
}
