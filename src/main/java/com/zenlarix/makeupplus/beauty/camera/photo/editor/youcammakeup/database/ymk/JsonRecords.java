package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.pf.common.io.IO;

import java.util.ArrayList;
import java.util.List;

/**
 * The plain table form the cache DAOs keep their records in: one row per record with its key,
 * the group (category) and position it was stored under, and the record's JSON text. Each table
 * is created on first use.
 */
public final class JsonRecords {
    private JsonRecords() {
    }

    private static String ensure(final SQLiteDatabase db, final String table) {
        final String name = AppContext.getTableName(db, table);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "RecordKey TEXT, GroupId INTEGER, Position INTEGER, Json TEXT)");
        return name;
    }

    /** Stores the record, replacing any row with the same key. */
    public static void put(final SQLiteDatabase db, final String table, final String key, final long groupId, final int position, final String json) {
        final String name = ensure(db, table);
        db.delete(name, "RecordKey=?", new String[]{key});
        final ContentValues values = new ContentValues();
        values.put("RecordKey", key);
        values.put("GroupId", groupId);
        values.put("Position", position);
        values.put("Json", json);
        db.insert(name, null, values);
    }

    /** Stores the record at a position of a group, replacing the row there. */
    public static void putAt(final SQLiteDatabase db, final String table, final String key, final long groupId, final int position, final String json) {
        final String name = ensure(db, table);
        db.delete(name, "GroupId=? AND Position=?", new String[]{String.valueOf(groupId), String.valueOf(position)});
        final ContentValues values = new ContentValues();
        values.put("RecordKey", key);
        values.put("GroupId", groupId);
        values.put("Position", position);
        values.put("Json", json);
        db.insert(name, null, values);
    }

    /** The JSON of the record with this key, or null. */
    public static String get(final SQLiteDatabase db, final String table, final String key) {
        return queryOne(db, table, "RecordKey=?", new String[]{key});
    }

    /** The JSON of the record at a position of a group, or null. */
    public static String getAt(final SQLiteDatabase db, final String table, final long groupId, final int position) {
        return queryOne(db, table, "GroupId=? AND Position=?", new String[]{String.valueOf(groupId), String.valueOf(position)});
    }

    /** The JSON of every record of the table, by position. */
    public static List<String> list(final SQLiteDatabase db, final String table) {
        return query(db, table, null, null);
    }

    /** The JSON of the records with these keys, in no set order. */
    public static List<String> list(final SQLiteDatabase db, final String table, final Iterable<String> keys) {
        final List<String> result = new ArrayList<>();
        for (String key : keys) {
            final String json = get(db, table, key);
            if (json != null) {
                result.add(json);
            }
        }
        return result;
    }

    public static int delete(final SQLiteDatabase db, final String table, final String key) {
        return db.delete(ensure(db, table), "RecordKey=?", new String[]{key});
    }

    public static int deleteGroup(final SQLiteDatabase db, final String table, final long groupId) {
        return db.delete(ensure(db, table), "GroupId=?", new String[]{String.valueOf(groupId)});
    }

    public static int deleteAll(final SQLiteDatabase db, final String table) {
        return db.delete(ensure(db, table), null, null);
    }

    private static String queryOne(final SQLiteDatabase db, final String table, final String selection, final String[] args) {
        final List<String> rows = query(db, table, selection, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<String> query(final SQLiteDatabase db, final String table, final String selection, final String[] args) {
        final String name = ensure(db, table);
        final List<String> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(name, new String[]{"Json"}, selection, args, null, null, "GroupId ASC, Position ASC, _id ASC");
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        } finally {
            IO.closeQuietly(cursor);
        }
        return result;
    }
}
