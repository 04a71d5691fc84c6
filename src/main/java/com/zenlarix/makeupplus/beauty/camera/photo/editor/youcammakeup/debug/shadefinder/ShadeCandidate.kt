package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder

/**
 * A sku item whose color may match the detected skin tone. The pantone step keeps or drops it by
 * color, and the survivors become RecommendedProducts.
 */
data class ShadeCandidate(
        val skuGuid: String,
        val itemGuid: String,
        val color: Int)
