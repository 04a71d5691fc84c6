package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata
import com.pf.ymk.model.YMKPrimitiveData

/**
 * One color of a palette, as the shade finder compares it. A palette with three colors gives three
 * entries, numbered by paletteIndex. The matching step may rewrite paletteIndex, distance and
 * deltaE; until then both measures are Float.MAX_VALUE, so nothing counts as close.
 */
data class ShadeFinderPaletteData(
        val sku: SkuMetadata,
        val palette: YMKPrimitiveData.ProductDataItem,
        var paletteIndex: Int,
        val color: Int) {

    /** Distance of this color from the color searched for. */
    var distance: Float = Float.MAX_VALUE

    /** Color difference (delta E) reported by the matching step. */
    var deltaE: Float = Float.MAX_VALUE

    val skuGuid: String
        get() = sku.skuGuid

    /** The sku item of a palette is the palette itself, so both ids are the palette's guid. */
    val skuItemGuid: String
        get() = palette.guid

    val paletteId: String
        get() = palette.guid

    /** All colors of the palette this entry belongs to, in palette order. */
    val colors: List<Int>
        get() = palette.colorValues.map { it.color }
}
