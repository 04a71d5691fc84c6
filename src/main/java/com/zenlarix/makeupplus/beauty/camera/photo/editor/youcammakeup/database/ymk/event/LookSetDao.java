package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;

/**
 * Looks of a look set and the makeup item each came from.
 */
public final class LookSetDao {
    private LookSetDao() {
    }

    /** The look set row of this look, or null. */
    public static LookSetInfo findByGuid(final SQLiteDatabase db, final String guid) {
        YmkDatabase.ensureTables(db);
        Cursor cursor = null;
        try {
            cursor = db.query("LookSet", new String[]{"GUID", "MakeupGUID"}, "GUID=?", new String[]{guid}, null, null, null);
            return cursor.moveToFirst() ? new LookSetInfo(cursor.getString(0), cursor.getString(1)) : null;
        } catch (Throwable t) {
            Log.e("LookSetDao", "findByGuid", t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }
}
