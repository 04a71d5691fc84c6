/*
 * Holds one item of a makeup collection, with every field defaulting to an empty string, and turns
 * all seven fields into ContentValues keyed by column name.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.collection

import android.content.ContentValues

class MakeupCollectionItem(
        val collectionGUID: String = "",
        val apiType: String = "",
        val type: String = "",
        val GUID: String = "",
        val skuGUID: String = "",
        private val skuItemGUID: String = "",
        private val collectionSubItemMeta: String = "") {

    fun toContentValues(): ContentValues {
        val cv = ContentValues()
        cv.put("CollectionGUID", collectionGUID)
        cv.put("ApiType", apiType)
        cv.put("Type", type)
        cv.put("GUID", GUID)
        cv.put("SkuGUID", skuGUID)
        cv.put("SkuItemGUID", skuItemGUID)
        cv.put("CollectionSubItemMeta", collectionSubItemMeta)
        return cv
    }

    companion object {

        fun getEmpty() = EMPTY

        /**
         * One shared all-empty instance; getEmpty hands back this same object on each call.
         */
        private val EMPTY = MakeupCollectionItem()
    }

}
