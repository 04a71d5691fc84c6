/*
 * Guava Function that loads a palette's lipstick color info for each view holder's cache in
 * AIProductAdapter.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import com.google.common.base.Function
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase.LipstickColors.LipstickColorInfo
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.pf.ymk.model.YMKPrimitiveData

internal object PaletteInfoFunction : Function<String, LipstickColorInfo> {
    override fun apply(paletteId: String): LipstickColorInfo {
        // The pattern id is always the holographic one, so the palette id is the only input that
        // varies.
        return PanelDataCenter.getPaletteInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.patternId, paletteId)
    }
}
