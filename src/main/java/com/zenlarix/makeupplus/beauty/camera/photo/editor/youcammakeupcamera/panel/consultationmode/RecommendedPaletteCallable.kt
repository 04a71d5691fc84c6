/*
 * Source of the recommended-products Single in ShadeFinderPanel: once subscribed on the io
 * scheduler, call() builds the shade candidates for one SKU series and its palette data through
 * ShadeFinderUtils.getShadeCandidates, and that list then flows to PantoneMatchFunction and
 * ProductMatchFunction.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.ShadeCandidate
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShadeFinderUtils
import com.pf.ymk.model.YMKPrimitiveData
import java.util.concurrent.Callable

internal class RecommendedPaletteCallable
(private val series: SkuMetadata, private val palettes: List<YMKPrimitiveData.Palette>) : Callable<List<ShadeCandidate>> {

    @Throws(Exception::class)
    override fun call(): List<ShadeCandidate> {
        val shadeFinder = ShadeFinderUtils

        return shadeFinder.getShadeCandidates(series, palettes)
    }
}
