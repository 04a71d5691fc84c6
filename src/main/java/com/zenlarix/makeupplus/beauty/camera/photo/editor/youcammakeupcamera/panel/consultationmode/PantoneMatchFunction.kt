/*
 * Rx map step that narrows shade candidates by the detected color captured at construction,
 * handing all filtering to ShadeFinderUtils.filterByPantoneColor; it runs between
 * RecommendedPaletteCallable and ProductMatchFunction in ShadeFinderPanel.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.ShadeCandidate
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShadeFinderUtils
import io.reactivex.functions.Function

internal class PantoneMatchFunction
(private val pantoneColor: Int) : Function<List<ShadeCandidate>, List<ShadeCandidate>> {

    @Throws(Exception::class)
    override fun apply(palettes: List<ShadeCandidate>): List<ShadeCandidate> {
        val shadeFinder = ShadeFinderUtils
        return shadeFinder.filterByPantoneColor(pantoneColor, palettes)
    }
}
