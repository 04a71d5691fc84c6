/*
 * Maps LookInfo objects to rows of the LookInfo table and back, after YmkDatabase.ensureTables has
 * prepared the tables. insert deletes any row with the same GUID and then adds a fresh one,
 * findByGuid reads the newest row for a GUID, and read decodes one cursor row in the column order
 * of COLUMNS.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.look;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;

/**
 * Reads and writes rows of the LookInfo table.
 */
public final class LookDao {
    /**
     * read takes columns by index in this order: GUID is 0, ExtStr1 is 5 and MetadataId is 6, so
     * reordering this list changes what read returns.
     */
    private static final String COLUMNS = "GUID, Type, SupportMode, Source, Name, ExtStr1, MetadataId";

    private LookDao() {
    }

    /** The look with this GUID, or null. */
    public static LookInfo findByGuid(final SQLiteDatabase db, final String guid) {
        YmkDatabase.ensureTables(db);
        Cursor cursor = null;
        try {
            // ORDER BY _id DESC makes the most recently inserted row win when more than one row
            // shares the GUID.
            cursor = db.rawQuery("SELECT " + COLUMNS + " FROM LookInfo WHERE GUID=? ORDER BY _id DESC", new String[]{guid});
            return cursor.moveToFirst() ? read(cursor) : null;
        } catch (Throwable t) {
            // Every failure, including an Error, is logged and reported as null, the same result
            // as a missing look.
            Log.e("LookDao", "findByGuid", t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /** Stores the look, replacing a stored look with the same GUID. */
    public static void insert(final SQLiteDatabase db, final LookInfo look) {
        YmkDatabase.ensureTables(db);
        final String table = AppContext.getTableName(db, "LookInfo");
        db.delete(table, "GUID=?", new String[]{look.getGuid()});
        final ContentValues values = new ContentValues();
        values.put("GUID", look.getGuid());
        values.put("Type", look.getType());
        values.put("SupportMode", look.getSupportMode());
        values.put("Source", look.getSource());
        values.put("Name", look.getName());
        // The hidden flag is stored as the text "true" or "false", and read turns it back by
        // comparing with "true", so any other text reads as not hidden.
        values.put("ExtStr1", String.valueOf(look.isHidden()));
        values.put("MetadataId", look.getMetadataId());
        db.insert(table, null, values);
    }

    static LookInfo read(final Cursor cursor) {
        return new LookInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), "true".equals(cursor.getString(5)), cursor.getLong(6));
    }
}
