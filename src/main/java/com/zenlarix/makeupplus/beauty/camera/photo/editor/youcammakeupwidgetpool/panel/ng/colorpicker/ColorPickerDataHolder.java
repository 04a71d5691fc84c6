package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker;

import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

/**
 * Holds the edit data the colour picker adjusts. When the edit data and its callback are set, the
 * picker is told the colour to start from: the first colour of the edit state, or the default when
 * it has none.
 */
final class ColorPickerDataHolder {

    /**
     * Hears which colour the picker starts from.
     */
    interface Callback {
        /**
         * The edit data holds no colour: the picker keeps its own.
         */
        void onDefault();

        /**
         * The edit data's colour.
         */
        void onColor(YMKPrimitiveData.ColorValue colorValue);
    }

    private DataEditCenter editCenter;
    private Callback callback;

    /**
     * The holder of the adjuster whose root view is given; it keeps no view of its own.
     */
    ColorPickerDataHolder(View root) {
    }

    DataEditCenter getEditCenter() {
        return editCenter;
    }

    void setEditCenter(DataEditCenter editCenter) {
        this.editCenter = editCenter;
    }

    void setCallback(Callback callback) {
        this.callback = callback;
        report();
    }

    private void report() {
        if (callback == null) {
            return;
        }
        final DataEditCenter.EditState state = editCenter != null ? editCenter.getEditState() : null;
        final List<YMKPrimitiveData.ColorValue> colors = state != null ? state.getColorValues() : null;
        if (CollectionUtils.isEmpty(colors) || colors.get(0) == null) {
            callback.onDefault();
        } else {
            callback.onColor(colors.get(0));
        }
    }
}
