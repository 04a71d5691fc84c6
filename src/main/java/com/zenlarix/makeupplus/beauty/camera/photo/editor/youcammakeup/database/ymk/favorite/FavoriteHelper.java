/*
 * Keeps favourite palette GUIDs, each paired with a language, in a table that ensure creates on
 * demand and that every method calls first. add inserts a row, contains checks whether any row has
 * the GUID, remove deletes by GUID, and delete deletes every row of one language.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite;

import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;

/**
 * The favourite palettes, each stored with the language it was saved under.
 */
public final class FavoriteHelper {
    private FavoriteHelper() {
    }

    static String ensure(final SQLiteDatabase db) {
        final String table = AppContext.getTableName(db, "FavoritePalette");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT, Language TEXT)");
        return table;
    }

    /** Marks the palette favourite under this language. */
    public static void add(final SQLiteDatabase db, final String guid, final String language) {
        final android.content.ContentValues values = new android.content.ContentValues();
        values.put("GUID", guid);
        values.put("Language", language);
        // Existing rows are not removed, so adding the same GUID twice stores two rows; a later
        // remove deletes both and returns 2.
        db.insert(ensure(db), null, values);
    }

    public static boolean contains(final SQLiteDatabase db, final String guid) {
        final String table = ensure(db);
        return !com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase
                .queryStrings(db, "SELECT GUID FROM " + table + " WHERE GUID=?", guid != null ? guid : "").isEmpty();
    }

    public static int remove(final SQLiteDatabase db, final String guid) {
        return db.delete(ensure(db), "GUID=?", new String[]{guid});
    }

    /** Removes the favourite palettes saved under this language. */
    public static int delete(final SQLiteDatabase db, final String language) {
        return db.delete(ensure(db), "Language=?", new String[]{language});
    }
}
