package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category;

import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.JsonRecords;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The stored beauty tip categories, in list order.
 */
public final class CategoryDao {
    private static final String TABLE = "BeautyTipCategory";

    private CategoryDao() {
    }

    /** Creates the table when it does not exist yet. */
    public static void init(final SQLiteDatabase db) {
        JsonRecords.list(db, TABLE);
    }

    /** Stores the record at a 1-based position of the list. */
    public static void insertRecord(final SQLiteDatabase db, final int position, final CategoryRecord record) {
        JsonRecords.put(db, TABLE, String.valueOf(record.getId()), 0, position, record.toJson());
    }

    /** Every stored category in list order; rows that no longer parse are skipped. */
    public static List<CategoryRecord> getAll(final SQLiteDatabase db) {
        final List<CategoryRecord> records = new ArrayList<>();
        for (String json : JsonRecords.list(db, TABLE)) {
            try {
                records.add(new CategoryRecord(json));
            } catch (Exception e) {
                Log.e("CategoryDao", "getAll", e);
            }
        }
        return records;
    }

    public static Collection<CategoryRecord> loadAll(final SQLiteDatabase db) {
        return getAll(db);
    }

    public static void deleteAll(final SQLiteDatabase db) {
        JsonRecords.deleteAll(db, TABLE);
    }
}
