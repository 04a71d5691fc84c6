/*
 * Static helpers read and write the MakeupCollection table through a caller-supplied
 * SQLiteDatabase, converting rows to MakeupCollectionInfo by column name. Reads query the table
 * name directly, while writes resolve it through AppContext.getTableName. Every method catches
 * Throwable and logs it. Reads then return an empty list or null and writes return false, except
 * insert, which rethrows through Unchecked.of. Cursors are closed in finally blocks whether or not
 * the read succeeds.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.collection

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.CursorUtils
import com.pf.common.io.IO
import com.pf.common.utility.Log
import com.pf.common.utility.Unchecked
import com.pf.ymk.template.Contract
import java.util.Collections

class MakeupCollectionInfoDao {
    companion object {
        @JvmStatic
        fun getAll(db: SQLiteDatabase): Collection<MakeupCollectionInfo> {
            var rtn: Collection<MakeupCollectionInfo>
            var cursor: Cursor? = null

            try {
                cursor = db.query("MakeupCollection", Contract.MakeupCollection.projection(), null, null, null, null, null, null)
                // No ordering is requested, so rows come back in whatever order SQLite yields;
                // when there is no first row, the result is an empty list rather than null.
                rtn = if (CursorUtils.moveToFirst(cursor)) {
                    val infos = mutableListOf<MakeupCollectionInfo>()
                    do {
                        val clfGuid = cursor.getString(cursor.getColumnIndex("CollectionGUID"))
                        val clfMeta = cursor.getString(cursor.getColumnIndex("CollectionMeta"))
                        // Any positive stored value counts as read, matching the 1 or 0 written by
                        // MakeupCollectionInfo.
                        val isRead = cursor.getInt(cursor.getColumnIndex("is_read")) > 0
                        infos.add(MakeupCollectionInfo(clfGuid, clfMeta, isRead))
                    } while (cursor.moveToNext())
                    infos
                } else {
                    Collections.emptyList()
                }
            } catch (ex: Throwable) {
                Log.e("MakeupCollectionInfoDao", "getAll failed", ex)
                rtn = Collections.emptyList()
            } finally {
                // Runs on both the success and the catch paths, so the cursor is closed before the
                // collection is returned.
                IO.closeQuietly(cursor)
            }
            return rtn
        }

        @JvmStatic
        fun getById(db: SQLiteDatabase, id: String): MakeupCollectionInfo? {
            var cursor: Cursor? = null

            try {
                // Matches on CollectionGUID and passes MediaRepository.oneString as the limit. It
                // returns null both when no row matches and when the query throws, so callers
                // cannot tell the two cases apart.
                cursor = db.query("MakeupCollection", Contract.MakeupCollection.projection(), "CollectionGUID=?", arrayOf(id), null, null, null, MediaRepository.oneString)
                return when (CursorUtils.moveToFirst(cursor)) {
                    false -> null
                    true -> {
                        val clfGuid = cursor.getString(cursor.getColumnIndex("CollectionGUID"))
                        val clfMeta = cursor.getString(cursor.getColumnIndex("CollectionMeta"))
                        val isRead = cursor.getInt(cursor.getColumnIndex("is_read")) > 0
                        MakeupCollectionInfo(clfGuid, clfMeta, isRead)
                    }
                }
            } catch (ex: Throwable) {
                Log.e("MakeupCollectionInfoDao", "getById id: $id", ex)
            } finally {
                IO.closeQuietly(cursor)
            }
            return null
        }

        @JvmStatic
        fun insert(db: SQLiteDatabase, info: MakeupCollectionInfo): MakeupCollectionInfo? {
            val contentValues = info.toContentValues()
            return try {
                Log.verbose("MakeupCollectionInfoDao", "db.insert to MakeupCollection: $contentValues")
                val id = db.insert(AppContext.getTableName(db, "MakeupCollection"), null, contentValues)
                // SQLiteDatabase.insert returns -1 on failure, which maps to null; on success the
                // same info is returned and the new row id is dropped.
                if (id < 0) {
                    Log.e("MakeupCollectionInfoDao", "db.insert failed. id: $id")
                    null
                } else {
                    info
                }
            } catch (ex: Throwable) {
                Log.e("MakeupCollectionInfoDao", "db.insert exception: ${ex.message}")
                throw Unchecked.of(ex)
            }
        }

        @JvmStatic
        fun deleteByIds(
                db: SQLiteDatabase,
                ids: List<String>
        ): Boolean = try {
            // The ids go into an inline IN list built by CursorUtils.toSqlList; the result is true
            // whenever execSQL does not throw, even if no row matched.
            db.execSQL("DELETE FROM ${AppContext.getTableName(db, "MakeupCollection")} WHERE CollectionGUID IN (${CursorUtils.toSqlList(ids)})")
            true
        } catch (ex: Throwable) {
            Log.e("MakeupCollectionInfoDao", "delete by ids", ex)
            false
        }

        @JvmStatic
        fun setIsRead(
                db: SQLiteDatabase,
                id: String): Boolean {
            return try {
                val whereArgs = arrayOf(id)
                val cv = ContentValues().apply {
                    put("is_read", true)
                }
                // True only when at least one row with this id was changed; an unknown id gives
                // false and nothing is inserted.
                db.update(AppContext.getTableName(db, "MakeupCollection"), cv, "CollectionGUID=?", whereArgs) > 0
            } catch (ex: Throwable) {
                Log.e("MakeupCollectionInfoDao", "setMakeupCollectionIsRead", ex)
                false
            }
        }

        @JvmStatic
        fun update(db: SQLiteDatabase, info: MakeupCollectionInfo): Boolean {
            return try {
                Log.debug("MakeupCollectionInfoDao", "begin update makeup collection: ${info.getCollectionGuid()}")
                val cv = info.toContentValues()
                val whereArgs = arrayOf(info.getCollectionGuid())
                // Every column is rewritten, including the unchanged CollectionGUID. A missing row
                // gives false and is not inserted, so new collections must go through insert
                // first.
                db.update(AppContext.getTableName(db, "MakeupCollection"), cv, "CollectionGUID=?", whereArgs).let {
                    Log.debug("MakeupCollectionInfoDao", "begin update makeup collection: ${info.getCollectionGuid()} success: ${it > 0}")
                    it > 0
                }
            } catch (ex: Throwable) {
                Log.e("MakeupCollectionInfoDao", "update makeup collection error", ex)
                false
            }
        }
    }
}
