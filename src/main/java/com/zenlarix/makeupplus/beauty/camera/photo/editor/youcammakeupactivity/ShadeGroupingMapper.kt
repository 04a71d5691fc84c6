/*
 * Mapping step that passes the whole palette list to ShadeFinderUtils.groupShades with the start
 * colour fixed at construction, so each query builds its own instance for its chosen colour.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.ShadeFinderPaletteData
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShadeFinderUtils
import io.reactivex.functions.Function

internal class ShadeGroupingMapper(private val colorValue: Int) : Function<List<ShadeFinderPaletteData>, List<ShadeFinderPaletteData>> {

    override fun apply(origin: List<ShadeFinderPaletteData>): List<ShadeFinderPaletteData> {
        return ShadeFinderUtils.groupShades(colorValue, origin)
    }
}
