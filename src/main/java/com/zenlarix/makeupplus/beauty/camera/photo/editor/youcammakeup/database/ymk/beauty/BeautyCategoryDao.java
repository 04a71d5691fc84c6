/*
 * Turns beauty categories into rows of one JSON table through JsonRecords and back. insert writes
 * a category under its id at a list position, queryAll parses the stored rows back into
 * categories, and deleteAll empties the table.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.beauty;

import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.JsonRecords;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The stored beauty category list, in the order it was inserted.
 */
public final class BeautyCategoryDao {
    private static final String TABLE = "BeautyCategory";

    private BeautyCategoryDao() {
    }

    public static Collection<BeautyCategory> queryAll(final SQLiteDatabase db) {
        final List<BeautyCategory> categories = new ArrayList<>();
        for (String json : JsonRecords.list(db, TABLE)) {
            try {
                // A row whose text no longer parses is logged and skipped, so the result can hold
                // fewer categories than there are rows, and the rest of the query still completes.
                categories.add(new BeautyCategory(json));
            } catch (Exception e) {
                Log.e("BeautyCategoryDao", "queryAll", e);
            }
        }
        return categories;
    }

    public static void insert(final SQLiteDatabase db, final int position, final BeautyCategory category) {
        // The id as text is the row key, and 0 fills the argument that FilmDao fills with a
        // category id, so every category shares that value and differs only by key and position.
        JsonRecords.put(db, TABLE, String.valueOf(category.getId()), 0, position, category.toJson());
    }

    public static void deleteAll(final SQLiteDatabase db) {
        JsonRecords.deleteAll(db, TABLE);
    }
}
