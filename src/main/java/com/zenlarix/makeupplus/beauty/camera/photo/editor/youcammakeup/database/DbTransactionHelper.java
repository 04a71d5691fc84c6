package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database;

import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDbTransaction;

import java.util.concurrent.Callable;

/**
 * Runs a task in one database transaction and hands back its result.
 */
public final class DbTransactionHelper {
    private DbTransactionHelper() {
    }

    public static <T> T runInTransaction(final SQLiteDatabase db, final Callable<T> task, final YMKDbTransaction.Source source) {
        return CursorUtils.callInTransaction(db, task, source);
    }
}
