/*
 * Reads and writes favourite looks, kept as GUID rows in the FavoriteLook table and joined with
 * LookInfo rows to filter by support mode or hidden flag, or to fetch a metadata id.
 * insertFavorite calls isFavorite and then removeFavorite before inserting, so each add leaves a
 * single fresh row for that GUID. The read methods catch any throwable, log it and return an empty
 * list, null or false, while insertFavorite rethrows unchecked. Every method is static and works
 * on the database the caller passes in.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.CursorUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.Unchecked;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class FavoriteLookDao
{
    private static final String TAG = "FavoriteLookInfoDao";

    public static Collection< String > queryFavoriteGuids( final SQLiteDatabase db , final Iterable< PanelDataCenter.SupportMode > modes )
    {
        Cursor cur = null;
        try
        {
            // Modes are joined with OR, so two modes give "A.SupportMode = 'X' OR A.SupportMode =
            // 'Y'"; with no modes the clause is empty, the WHERE is rejected as SQL, and the catch
            // returns an empty list.
            StringBuilder supportMode = buildSupportModeClause(modes);
            final String sql = "SELECT B.GUID "
                                     + "FROM LookInfo A "
                                     + "INNER JOIN FavoriteLook B "
                                     + "ON A.GUID = B.GUID "
                                     + "WHERE " + supportMode + " "
                                     + "ORDER BY B._id ASC";

            Collection< String > ret = new ArrayList<>();
            cur = db.rawQuery( sql, new String[]{} );
            // A result with no rows returns the still-empty ArrayList, which the caller may
            // modify.
            if ( !CursorUtils.moveToFirst(cur) )
            {
                return ret;
            }

            do
            {
                final String lookId = cur.getString( cur.getColumnIndex( "GUID" ) );
                ret.add( lookId );
            } while ( cur.moveToNext() );

            return ret;
        }
        catch ( final Throwable e )
        {
            Log.e( TAG, "", e );
            // Failures return an immutable empty list, unlike the ArrayList returned on success.
            return Collections.emptyList();
        }
        finally
        {
            // Runs on every path, including the early return for an empty result.
            IO.closeQuietly( cur );
        }
    }

    /**
     * Builds the OR chain of support-mode tests from the name of each mode, upper-cased; the
     * returned builder is spliced into the SQL as a string.
     */
    private static StringBuilder buildSupportModeClause(final Iterable< PanelDataCenter.SupportMode > modes)
    {
        StringBuilder supportMode = new StringBuilder();
        {
            for ( final PanelDataCenter.SupportMode mode : modes )
            {
                if ( supportMode.length() != 0 )
                {
                    supportMode.append( " OR " );
                }
                // The mode name is upper-cased before comparison, and SQL "=" on text is
                // case-sensitive by default, so only LookInfo rows whose SupportMode is stored in
                // upper case can match.
                supportMode.append( "A.SupportMode = '" ).append(mode.getModeName().toUpperCase()).append("'");
            }
        }
        return supportMode;
    }


    public static FavoriteLookRecord addFavorite( final SQLiteDatabase db, final String guid)
    {
        // Only the GUID is set, so metadataId stays 0; it is never written to the table anyway.
        final FavoriteLookRecord updatedData = new FavoriteLookRecord.FavoriteLookRecordBuilder( guid ).build();

        return insertFavorite( db, updatedData );
    }

    public static FavoriteLookRecord insertFavorite( final SQLiteDatabase db, final FavoriteLookRecord record )
    {
        //Insert new data - replace with DB record
        if( isFavorite(db, record.getGuid()))
        {
            // Deleting first keeps at most one row per GUID, and the later insert gives the look a
            // new _id, which sets its place in the _id ordering of queryFavoriteGuids.
            FavoriteLookDao.removeFavorite( db, record.getGuid());
        }

        // Holds only the GUID column.
        final ContentValues values = record.toContentValues();

        try
        {
            final long id = db.insert( AppContext.getTableName( db, "FavoriteLook" ), null, values );
            // SQLiteDatabase.insert returns -1 on error; by then any earlier row was already
            // removed, so a failed re-add leaves the look without a favourite row.
            if ( id < 0 )
            {
                Log.d( TAG, "db.insert failed. id: " + id );
                return null;
            }

            return record;
        }
        catch ( final Throwable t )
        {
            Log.e( TAG, "db.insert exception: " + t.getMessage() );
            // Unlike the query methods, insert failures reach the caller as an unchecked
            // exception.
            throw Unchecked.of(t);
        }
    }

    public static boolean removeFavorite(final SQLiteDatabase db, String guid )
    {
        final int rowsAffected = db.delete( AppContext.getTableName(db, "FavoriteLook"), "GUID = ?", new String[]{ guid } );
        // True only when exactly one row is deleted: zero rows (not a favourite) and duplicate
        // rows both return false, though duplicates are still deleted.
        if ( rowsAffected != 1 )
        {
            Log.d( TAG, "[delete]  delete id: " + guid + ", rowsAffected != 1, rowsAffected: " + rowsAffected );
            return false;
        }
        return true;
    }

    public static boolean isFavorite(final SQLiteDatabase db, final String lookId)
    {
        Cursor cur = null;
        try
        {
            cur = db.query( "FavoriteLook", new String[]{ "GUID" }, "GUID=?", new String[]{ lookId }, null, null, null, null );
            // True when at least one FavoriteLook row has this GUID; no LookInfo row is needed.
            return ( cur != null && cur.moveToFirst() );
        }
        catch (Throwable e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
        finally
        {
            IO.closeQuietly(cur);
        }
        return false;
    }

    /**
     * The favourite record of the look with the metadata id of its LookInfo row, or null when the
     * look is not a favourite.
     */
    public static FavoriteLookRecord findByLookId(final SQLiteDatabase db, final String lookId)
    {
        Cursor cur = null;
        try
        {
            cur = db.rawQuery( "SELECT B.GUID, A.MetadataId FROM FavoriteLook B LEFT JOIN LookInfo A ON A.GUID = B.GUID WHERE B.GUID = ?",
                               new String[]{ lookId } );
            if ( !CursorUtils.moveToFirst( cur ) )
            {
                return null;
            }
            // The LEFT JOIN keeps favourites that have no LookInfo row; their null MetadataId
            // becomes 0.
            return new FavoriteLookRecord.FavoriteLookRecordBuilder( cur.getString( 0 ) ).setMetadataId( cur.isNull( 1 ) ? 0 : cur.getLong( 1 ) ).build();
        }
        catch (Throwable e)
        {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        finally
        {
            IO.closeQuietly(cur);
        }
    }

    /**
     * Unlike isFavorite, a matching LookInfo row is required by the inner join. Without
     * isIncludeHidden, rows with ExtStr1 'true' are dropped, and so are rows whose ExtStr1 is
     * NULL, because NULL != 'true' is not true in SQL.
     */
    public static boolean hasFavorite(final SQLiteDatabase db, final String lookId, final boolean isIncludeHidden)
    {
        Cursor cur = null;
        try
        {
            final String sql = "SELECT B.GUID "
                                     + "FROM LookInfo A "
                                     + "INNER JOIN FavoriteLook B "
                                     + "ON A.GUID = B.GUID "
                                     + "WHERE B.GUID = ?"
                                     + ( ( isIncludeHidden ) ? "" : " AND A.ExtStr1 != 'true'" );

            cur = db.rawQuery( sql, new String[]{ lookId } );
            return ( cur != null && cur.moveToFirst() );
        }
        catch (Throwable e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
        finally
        {
            IO.closeQuietly(cur);
        }
        return false;
    }
}
