package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.common.util.concurrent.Futures;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.DatabaseOpenHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's makeup database (the union of the built-in and the live files) and the schedulers its
 * queries run on.
 */
public final class AppContext {
    private static final String TAG = "AppContext";

    /** One thread for database queries, so they run in the order they are asked. */
    public static final Scheduler BACKGROUND_SCHEDULER = Schedulers.from(Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AppContext-db");
        }
    }));

    public static final Scheduler IO = Schedulers.io();

    private static volatile SQLiteDatabase database;

    private AppContext() {
    }

    /** Opens the database on first use (waiting for its construction) and keeps it. */
    public static SQLiteDatabase getDatabase() {
        SQLiteDatabase db = database;
        if (db == null || !db.isOpen()) {
            synchronized (AppContext.class) {
                db = database;
                if (db == null || !db.isOpen()) {
                    db = Futures.getUnchecked(DatabaseOpenHelper.UnionDatabaseHelper.INSTANCE.getDatabaseFuture());
                    database = db;
                }
            }
        }
        return db;
    }

    public static SQLiteDatabase getReadableDatabase() {
        return getDatabase();
    }

    public static SQLiteDatabase getWritableDatabase() {
        return getDatabase();
    }

    /** The name to write to on this connection: on the union connection, the live file's table. */
    public static String getTableName(SQLiteDatabase db, String tableName) {
        return DatabaseOpenHelper.qualifyWithLive(db, tableName);
    }

    /** Drops the kept connection, so the next query opens the database again. */
    public static void resetState() {
        synchronized (AppContext.class) {
            database = null;
        }
    }

    /** Copies the database files to external storage. */
    public static void exportDatabase() {
        DatabaseOpenHelper.UnionDatabaseHelper.INSTANCE.exportToExternalStorage();
    }

    /** In a debuggable build, logs where an unexpected state was met before it is reported. */
    public static void checkDebug() {
        if ((Globals.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.w(TAG, "checkDebug", new Throwable());
        }
    }
}
