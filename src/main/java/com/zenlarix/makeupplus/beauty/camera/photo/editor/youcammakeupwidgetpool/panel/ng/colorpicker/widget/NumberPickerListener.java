package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.widget;

/**
 * Receives the changes of a {@link ScrollableNumberPicker}.
 */
public interface NumberPickerListener {
    /**
     * The picker's value changed; isUserAction is true when the user dragged it.
     */
    void onValueChanged(int newValue, boolean isUserAction);

    /**
     * The user lifted the finger after dragging the picker.
     */
    void onStopTracking();
}
