/*
 * Calls JsonRecords.list on the makeup item metadata table and the makeup category table and
 * discards the rows, so init is called for its effect on those tables, not for data.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup;

import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.JsonRecords;

/**
 * Prepares the makeup item and category tables.
 */
public final class MakeupDao {
    private MakeupDao() {
    }

    public static void init(final SQLiteDatabase db) {
        JsonRecords.list(db, "MakeupItemMetadata");
        JsonRecords.list(db, "MakeupCategory");
    }
}
