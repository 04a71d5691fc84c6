/*
 * Stateless mapping step that copies a palette's ID, colours and distance into the row type
 * ShadeGroupAdapter displays; it runs after the distance filter, so only kept palettes are
 * converted.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.ShadeFinderPaletteData
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.ShadeGroupAdapter
import io.reactivex.functions.Function

internal object ShadeItemMapper : Function<ShadeFinderPaletteData, ShadeGroupAdapter.ShadeGroupItem> {

    override fun apply(palette: ShadeFinderPaletteData): ShadeGroupAdapter.ShadeGroupItem {
        return ShadeGroupAdapter.ShadeGroupItem(palette.paletteId, palette.colors, palette.distance)
    }
}
