/*
 * Stores makeup categories as JSON rows keyed by their id through JsonRecords, reads one back by
 * id, and can clear them all. update saves a category under its own id, while save lets the caller
 * choose the id used as the key.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup;

import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.JsonRecords;
import com.pf.common.utility.Log;

/**
 * The stored makeup categories, by category id.
 */
public final class MakeupCategoryDao {
    private static final String TABLE = "MakeupCategory";

    private MakeupCategoryDao() {
    }

    /** The stored category with this id, or null. */
    public static MakeupCategory query(final SQLiteDatabase db, final long id) {
        final String json = JsonRecords.get(db, TABLE, String.valueOf(id));
        try {
            // A missing row and a row that fails to parse both return null.
            return json != null ? new MakeupCategory(json) : null;
        } catch (Exception e) {
            Log.e("MakeupCategoryDao", "query", e);
            return null;
        }
    }

    public static void save(final SQLiteDatabase db, final long id, final MakeupCategory category) {
        // The key is the id as text, so saving id 7 twice writes to key "7" both times; position
        // and the other number are 0 because this class only looks categories up by key.
        JsonRecords.put(db, TABLE, String.valueOf(id), 0, 0, category.toJson());
    }

    public static void update(final SQLiteDatabase db, final MakeupCategory category) {
        save(db, category.getId(), category);
    }

    public static void deleteAll(final SQLiteDatabase db) {
        JsonRecords.deleteAll(db, TABLE);
    }
}
