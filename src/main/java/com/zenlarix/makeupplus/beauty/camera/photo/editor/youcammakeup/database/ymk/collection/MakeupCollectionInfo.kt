/*
 * Holds one MakeupCollection row read-only and turns it into ContentValues keyed by the table's
 * column names, for inserts and updates.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.collection

import android.content.ContentValues

class MakeupCollectionInfo(
        private val collectionGUID: String,
        private val collectionMeta: String,
        private val isRead: Boolean) {

    fun getCollectionGuid(): String {
        return collectionGUID
    }

    fun getCollectionMeta(): String {
        return collectionMeta
    }

    fun isRead(): Boolean {
        return isRead
    }

    fun toContentValues(): ContentValues {
        val cv = ContentValues()
        cv.put("CollectionGUID", collectionGUID)
        cv.put("CollectionMeta", collectionMeta)
        // Stored as 1 or 0; the DAO reads it back as true when the value is greater than zero.
        cv.put("is_read", if (isRead) 1 else 0)
        return cv
    }
}
