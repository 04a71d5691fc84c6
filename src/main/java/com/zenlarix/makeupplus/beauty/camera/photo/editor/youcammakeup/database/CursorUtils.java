package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDbTransaction;
import com.pf.common.io.IO;
import com.pf.common.utility.Unchecked;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Small helpers around cursors and transactions.
 */
public final class CursorUtils {
    private CursorUtils() {
    }

    /** False for a null cursor or one with no rows. */
    public static boolean moveToFirst(final Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }

    /**
     * Runs the task in one transaction, which is committed when the task returns and rolled back
     * when it throws. The timing is sent as a YMKDbTransaction event.
     */
    public static void runInTransaction(final SQLiteDatabase db, final Runnable task, final YMKDbTransaction.Source source) {
        callInTransaction(db, new Callable<Void>() {
            @Override
            public Void call() {
                task.run();
                return null;
            }
        }, source);
    }

    public static <T> T callInTransaction(final SQLiteDatabase db, final Callable<T> task, final YMKDbTransaction.Source source) {
        final long startTime = System.currentTimeMillis();
        db.beginTransaction();
        final long startTransactionTime = System.currentTimeMillis();
        try {
            final T result = task.call();
            db.setTransactionSuccessful();
            return result;
        } catch (Exception e) {
            throw Unchecked.of(e);
        } finally {
            final long transactionDuration = System.currentTimeMillis() - startTransactionTime;
            db.endTransaction();
            final long totalDuration = System.currentTimeMillis() - startTime;
            new YMKDbTransaction(source, startTime + "", totalDuration + "", startTransactionTime + "", transactionDuration + "").send();
        }
    }

    /** Names of the tables of the main schema. */
    public static List<String> getTableNames(final SQLiteDatabase db) {
        final List<String> names = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type=?", new String[]{"table"});
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            IO.closeQuietly(cursor);
        }
        return names;
    }

    public static long countRows(final SQLiteDatabase db, final String tableName) {
        return DatabaseUtils.queryNumEntries(db, tableName);
    }

    /** The values quoted for SQL and joined with commas, e.g. 'a','b'. */
    public static String toSqlList(final Collection<String> values) {
        final StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() != 0) {
                builder.append(',');
            }
            builder.append(DatabaseUtils.sqlEscapeString(value));
        }
        return builder.toString();
    }

    /** The photo with this media store id, or null. */
    public static Photo getPhoto(final long id) {
        return MediaRepository.getSettingsDb().getPhoto(id);
    }

    /** True when the media store still has this image and its file exists. */
    public static boolean isPhotoAvailable(final Context context, final long id) {
        final PhotoAlbum album = MediaRepository.getRecentDb().findById(id);
        return album != null && album.getPath() != null && new java.io.File(album.getPath()).exists();
    }
}
