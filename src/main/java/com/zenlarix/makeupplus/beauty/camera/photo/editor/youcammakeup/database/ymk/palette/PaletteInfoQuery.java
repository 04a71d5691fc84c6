package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.palette;

import android.database.sqlite.SQLiteDatabase;

import com.pf.ymk.template.PaletteInfo;

/**
 * Palette infos of the SKUs. They are parsed from the SKU template files by the template
 * library; no template file is shipped, so no palette info is known.
 */
public final class PaletteInfoQuery {
    private PaletteInfoQuery() {
    }

    /** The palette info with this GUID, or null when it is not known. */
    public static PaletteInfo query(final SQLiteDatabase db, final String guid) {
        return null;
    }
}
