package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.palette;

import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.pf.ymk.template.PaletteInfo;

import java.util.List;

/**
 * Palette infos of the SKUs, from the palettes an imported template file listed (PaletteInfo):
 * a palette is found by its GUID, its SKU item GUID or the GUID of its SKU.
 */
public final class PaletteInfoQuery {
    private PaletteInfoQuery() {
    }

    /** The palette info with this GUID, or null when it is not known. */
    public static PaletteInfo query(final SQLiteDatabase db, final String guid) {
        final String key = guid != null ? guid : "";
        final List<String> numbers = YmkDatabase.queryStrings(db, "SELECT COALESCE(ColorNumber, '') FROM PaletteInfo"
                + " WHERE (GUID=? OR ItemGUID=? OR SkuGUID=?) AND Deleted=0 ORDER BY _id DESC LIMIT 1", key, key, key);
        return numbers.isEmpty() ? null : new PaletteInfo(numbers.get(0));
    }
}
