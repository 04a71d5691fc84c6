package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.checker;

import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.dao.SkuMetadataDao;

/**
 * Checks on the stored SKUs.
 */
public final class SkuCheckHelper {
    private SkuCheckHelper() {
    }

    /**
     * True when SKUs are stored and none waits for a newer version to be processed. A missing
     * database counts as not ready.
     */
    public static boolean isSkuReady(SQLiteDatabase database) {
        return database != null && SkuMetadataDao.hasProcessedSkus(database);
    }
}
