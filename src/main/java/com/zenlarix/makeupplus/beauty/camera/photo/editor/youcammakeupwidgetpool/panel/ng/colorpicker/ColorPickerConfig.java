package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker;

import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Completable;

/**
 * What a panel does for its color picker (see {@link ColorPickerUnit}): takes the picked colors,
 * applies them, saves, refreshes and resets its own views, opens the camera or editor, and shows
 * the state before and after the edit while the compare button is held. Features with patterns,
 * shimmer, 3D brows or SKU sets also take those values; by default they have nothing to do.
 */
public abstract class ColorPickerConfig {

    /**
     * The colors the picker now holds.
     */
    public abstract void setColorList(List<YMKPrimitiveData.ColorValue> colors);

    /**
     * The panel's colors were changed outside the picker (restored by a reset): they are taken
     * like picked colors.
     */
    public void onColorsChanged(List<YMKPrimitiveData.ColorValue> colors) {
        setColorList(colors);
    }

    /**
     * Applies the picked colors to the panel's makeup.
     */
    public abstract Completable loadColors();

    /**
     * The picked colors were uploaded: the panel keeps them.
     */
    public void confirmUpload() {
    }

    /**
     * Something in the picker changed: the panel refreshes its views.
     */
    public void refreshDisplay() {
    }

    /**
     * The picker's reset button: the panel goes back to the colors it had before the edit.
     */
    public void reset() {
    }

    /**
     * The picker's camera button.
     */
    public void openCamera() {
    }

    /**
     * The picker's photo button.
     */
    public void openPhoto() {
    }

    /**
     * The compare button went down: the panel shows the state before the edit.
     */
    public void pressDown() {
    }

    /**
     * The compare button went up: the panel shows the edited state again.
     */
    public void pressUp() {
    }

    /**
     * The picker was shown or hidden (a View visibility); hiding it closes it.
     */
    public void setVisibility(int visibility) {
        if (visibility != View.VISIBLE) {
            onClose();
        }
    }

    /**
     * The picker was closed.
     */
    public void onClose() {
    }

    public Completable applyPattern(ColorPickerAdjuster.PatternInfo pattern) {
        return Completable.complete();
    }

    public Completable applyShimmer(int arch, int thickness, int definition, int headLocation, int tailLocation, int shimmer, int alpha) {
        return Completable.complete();
    }

    public Completable applyBrow(int arch, int thickness, int definition, int headLocation, int tailLocation) {
        return Completable.complete();
    }

    /**
     * Uploads the colors of the SKU set being edited.
     */
    public Completable uploadSkuSet() {
        return Completable.complete();
    }
}
