/*
 * Keeps contests in a SQLite table whose name AppContext derives from the database, and each
 * public method creates that table first if it is missing. insert replaces any row with the same
 * GUID, queryByIds looks up each GUID separately and rebuilds contests from the stored JsonString,
 * and deleteAll empties the table.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.contest;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ContestResponse;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored contests, one row per contest GUID with the columns of Contest.toContentValues().
 */
public final class ContestDao {
    private static final String TABLE = "Contest";

    private ContestDao() {
    }

    private static String ensure(final SQLiteDatabase db) {
        final String name = AppContext.getTableName(db, TABLE);
        // CREATE TABLE IF NOT EXISTS does nothing when the table is already there, so each method
        // can run it before touching the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ContestId INTEGER, "
                + "ContestGUID TEXT, ContestEndDate INTEGER, JsonString TEXT, Ext_1 TEXT, Ext_2 TEXT)");
        return name;
    }

    /** The contests with these GUIDs that are stored; missing ones are left out. */
    public static List<ContestResponse.Contest2> queryByIds(final SQLiteDatabase db, final List<String> guids) {
        final String name = ensure(db);
        final List<ContestResponse.Contest2> result = new ArrayList<>();
        for (String guid : guids) {
            Cursor cursor = null;
            try {
                // One query runs per GUID and results keep the order of the list, so a GUID listed
                // twice yields its contest twice.
                cursor = db.query(name, new String[]{"JsonString"}, "ContestGUID=?", new String[]{guid}, null, null, null);
                if (cursor.moveToFirst()) {
                    result.add(new ContestResponse.Contest2(new JSONObject(cursor.getString(0))));
                }
            } catch (Exception e) {
                // A failed query or a JSON string that does not parse is logged and only that GUID
                // is skipped; the loop goes on with the rest.
                Log.e("ContestDao", "queryByIds", e);
            } finally {
                IO.closeQuietly(cursor);
            }
        }
        return result;
    }

    public static void insert(final SQLiteDatabase db, final ContestResponse.Contest2 contest) {
        final String name = ensure(db);
        // Deleting first stops a GUID from piling up duplicate rows, because the table declares no
        // unique constraint on ContestGUID.
        db.delete(name, "ContestGUID=?", new String[]{contest.guid});
        db.insert(name, null, contest.toContentValues());
    }

    public static void deleteAll(final SQLiteDatabase db) {
        db.delete(ensure(db), null, null);
    }
}
