package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter;

/**
 * Holds the edit state of one saved image state.
 */
public class DataEditHolder {
    private final DataEditCenter dataEditCenter = new DataEditCenter();

    public DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }

    public DataEditCenter.EditState getEditState() {
        return dataEditCenter.getEditState();
    }
}
