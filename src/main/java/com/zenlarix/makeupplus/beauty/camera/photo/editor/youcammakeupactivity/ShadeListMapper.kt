/*
 * Stateless first mapping step of the query, converting the looked-up product items into palette
 * data via ShadeFinderUtils.toPaletteData so the grouping and distance steps can work on it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.ShadeFinderPaletteData
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShadeFinderUtils
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.functions.Function

internal object ShadeListMapper: Function<List<YMKPrimitiveData.ProductDataItem>, List<ShadeFinderPaletteData>> {

    override fun apply(origin: List<YMKPrimitiveData.ProductDataItem>): List<ShadeFinderPaletteData> {
        return ShadeFinderUtils.toPaletteData(origin)
    }
}
