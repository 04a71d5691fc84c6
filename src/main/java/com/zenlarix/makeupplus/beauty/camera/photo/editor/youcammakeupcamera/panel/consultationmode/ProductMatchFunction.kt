/*
 * Stateless Rx map step, the last one before results go back to the main thread in
 * ShadeFinderPanel.getRecommendedProducts, that turns the color-filtered shade candidates into
 * recommended products by delegating to ShadeFinderUtils.toRecommendedProducts.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.RecommendedProduct
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.ShadeCandidate
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShadeFinderUtils
import io.reactivex.functions.Function

internal object ProductMatchFunction : Function<List<ShadeCandidate>, List<RecommendedProduct>> {

    @Throws(Exception::class)
    override fun apply(palettes: List<ShadeCandidate>): List<RecommendedProduct> {
        val shadeFinder = ShadeFinderUtils

        return shadeFinder.toRecommendedProducts(palettes)
    }
}
