package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.template;

import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;

import java.util.List;

/**
 * The templates (patterns and palettes) installed for a SKU.
 */
public final class TemplateDao {
    private TemplateDao() {
    }

    /** The GUIDs of the templates installed for this SKU. */
    public static List<String> getTemplatesBySkuGuid(final SQLiteDatabase db, final String skuGuid) {
        return YmkDatabase.queryStrings(db, "SELECT GUID FROM SkuTemplate WHERE SkuGUID=?", skuGuid != null ? skuGuid : "");
    }
}
