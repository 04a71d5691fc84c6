/*
 * Reads, adds and removes links between an event ID and template GUIDs in the EventTemplate table,
 * using a caller-supplied SQLiteDatabase. EventTemplateRecord supplies the column values for
 * insert, while lookups and deletes take the two keys directly. Reads and deletes report failure
 * as empty or false results, but exceptions thrown during an insert propagate to the caller.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.CursorUtils;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.Unchecked;
import com.pf.ymk.template.Contract;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class EventTemplateDao
{
    public static Collection<String> getTemplateGuids(final SQLiteDatabase database, final String eventId)
    {
        Cursor cursor = null;

        try {
            // Matches rows on EventId only; every contract column is requested but only
            // TemplateGUID is read.
            cursor = database.query("EventTemplate", Contract.EventTemplate.getColumns(), "EventId=?", new String[]{ eventId }, null, null, null);
            // No matching rows yields an empty set, and the finally block still closes the cursor.
            if (!CursorUtils.moveToFirst(cursor)) {
                return Collections.emptySet();
            }

            // A set collapses duplicates, so two rows linking the same template to the event give
            // one entry.
            final Set<String> result = new HashSet<>();
            do {
                result.add(cursor.getString(cursor.getColumnIndex("TemplateGUID")));
            } while (cursor.moveToNext());

            return result;
        } catch (Throwable e) {
            // Any error is logged and turned into an empty set, which looks the same as an event
            // with no templates.
            Log.e("EventTemplateDao", e.getMessage(), e);
            return Collections.emptySet();
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    public static EventTemplateRecord insert(final SQLiteDatabase database, final EventTemplateRecord eventTemplateRecord)
    {
        final ContentValues contentValues = eventTemplateRecord.toContentValues();

        try {
            Log.verbose("EventTemplateDao", "db.insert to EventTemplate: " + contentValues);
            final long id = database.insert(AppContext.getTableName(database, "EventTemplate"), null, contentValues);
            // A negative id from SQLiteDatabase.insert returns null, while an exception is
            // rethrown unchecked, so callers face both outcomes.
            if (id < 0L) {
                Log.e("EventTemplateDao", "db.insert failed. id: " + id);
                return null;
            }

            // On success the caller's own record is returned, not a row reloaded from the
            // database.
            return eventTemplateRecord;
        } catch (Throwable e) {
            Log.e("EventTemplateDao", "db.insert exception: " + e.getMessage());
            throw Unchecked.wrap(e);
        }
    }

    public static boolean delete(final SQLiteDatabase database, final String eventId, final String templateGuid)
    {
        try {
            final String whereClause = "EventId=? AND TemplateGUID=?";
            final String[] whereArgs = { eventId, templateGuid };
            final int rowsAffected = database.delete(AppContext.getTableName(database, "EventTemplate"), whereClause, whereArgs);
            // Only exactly one deleted row counts as success; zero rows, or several duplicate rows
            // (which are still removed), return false.
            if (rowsAffected != 1) {
                Log.d("EventTemplateDao", "[delete]  delete event id: " + eventId + ", templateGUID: " + templateGuid + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
                return false;
            } else {
                return true;
            }
        } catch (Throwable e) {
            Log.e("EventTemplateDao", e.getMessage(), e);
            return false;
        }
    }
}
