/*
 * Keeps palettes whose distance is at most the limit, inclusive; a NaN distance never passes
 * because comparisons with NaN are false.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.ShadeFinderPaletteData
import io.reactivex.functions.Predicate

internal class MaxDistancePredicate(private val maxDistance: Float) : Predicate<ShadeFinderPaletteData> {

    override fun test(data: ShadeFinderPaletteData): Boolean {
        return data.distance <= maxDistance
    }
}
