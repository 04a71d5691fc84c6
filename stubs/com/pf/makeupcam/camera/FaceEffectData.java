/* Stand-in for the maker's live makeup camera library: the face contour data of the live camera (highlight and contour layers); plain data, no effect drawn. */
package com.pf.makeupcam.camera;

/** Face contour data: its highlight layer and its contour layer, either may be null. */
public interface FaceEffectData {

    /** A layer of face contour data; a copy of a {@link MakeupState.LayerConfig}. */
    class Layer extends MakeupState.LayerConfig {
        Layer(MakeupState.LayerConfig config) {
            super(config.getPatternId(), config.getPaletteId(), config.getColors(), config.getSubType(),
                    config.getIndex(), config.getValue(), config.isFlagged());
        }
    }

    Layer getHighlight();

    Layer getContour();
}
