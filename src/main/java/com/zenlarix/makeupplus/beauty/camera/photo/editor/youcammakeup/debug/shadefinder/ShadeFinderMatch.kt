package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShadeFinderUtils
import com.pf.ymk.model.YMKPrimitiveData

/**
 * A sku item the shade finder picked, with the role it got (best match or a neighbor).
 */
data class ShadeFinderMatch(
        val skuItemGuid: String,
        val palette: YMKPrimitiveData.ProductDataItem,
        val category: ShadeFinderUtils.ShadeFinderCategory) {

    /** The sku the palette belongs to. */
    val skuGuid: String
        get() = palette.skuId
}
