package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder

/**
 * A sku item recommended for the detected skin tone.
 */
data class RecommendedProduct(
        val skuGuid: String,
        val itemGuid: String) {

    /** The product code of a sku item is its item guid. */
    val productCode: String
        get() = itemGuid
}
