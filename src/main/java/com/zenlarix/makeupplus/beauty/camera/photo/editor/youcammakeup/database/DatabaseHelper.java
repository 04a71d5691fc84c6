package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's own media database. Photos and albums come from the media store, so the
 * database holds no tables of its own yet.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(final Context context) {
        super(context, "youcammakeup-media.sqlite", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }
}
