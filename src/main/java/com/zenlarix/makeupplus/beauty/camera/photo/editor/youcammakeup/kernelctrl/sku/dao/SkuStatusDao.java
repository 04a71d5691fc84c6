/*
 * Keeps one status JSON per SKU GUID and language. Each call resolves the table through
 * AppContext.getTableName and creates it when missing, so no setup call has to come first. insert
 * replaces any earlier row of the same GUID and language, and query reads it back. query gives
 * null when no row exists and an empty object when the stored text does not parse. Null GUIDs and
 * languages are stored and looked up as the empty string, so the two stay consistent.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status JSON a SKU version was received with, one row per SKU GUID and language.
 */
public final class SkuStatusDao {
    private static final String TABLE = "SkuStatus";

    private SkuStatusDao() {
    }

    private static String table(SQLiteDatabase db) {
        String name = AppContext.getTableName(db, TABLE);
        // Runs on every access; IF NOT EXISTS makes repeat calls harmless and keeps existing rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + name
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT, Language TEXT, LastModified INTEGER, Status TEXT)");
        return name;
    }

    /**
     * The stored status of the SKU in that language, or null when none is stored.
     */
    public static JSONObject query(SQLiteDatabase db, String skuGuid, String language) {
        Cursor cursor = db.query(table(db), new String[]{"Status"}, "GUID=? AND Language=?",
                new String[]{skuGuid != null ? skuGuid : "", language != null ? language : ""}, null, null, null, "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String status = cursor.getString(0);
            // A row with a null Status reads as an empty object, so callers can tell a row stored
            // without status from no row at all (null).
            return new JSONObject(status != null ? status : "{}");
        } catch (JSONException e) {
            return new JSONObject();
        } finally {
            cursor.close();
        }
    }

    public static void insert(SQLiteDatabase db, SkuMetadata metadata, String language, JSONObject status) {
        ContentValues values = new ContentValues();
        values.put("GUID", metadata.getGuid());
        values.put("Language", language != null ? language : "");
        values.put("LastModified", metadata.getLastModified());
        values.put("Status", status != null ? status.toString() : "{}");
        String name = table(db);
        // Deleting first leaves at most one row per GUID and language, so query's LIMIT 1 returns
        // the status written last.
        db.delete(name, "GUID=? AND Language=?", new String[]{
                metadata.getGuid() != null ? metadata.getGuid() : "", language != null ? language : ""});
        db.insert(name, null, values);
    }
}
