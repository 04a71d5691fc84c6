package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

/**
 * A camera panel whose palette and pattern can be selected by sku guid, so the camera can show
 * the sku an intent asks for in the panel that is already open.
 */
public interface SkuSelectablePanel {

    /** The palette position of the sku, or a negative number. */
    int getPaletteIndex(String sku);

    /** The pattern position of the sku, or a negative number. */
    int getPatternIndex(String sku);

    void onPaletteSelected(int position);

    void onPatternSelected(int position);
}
