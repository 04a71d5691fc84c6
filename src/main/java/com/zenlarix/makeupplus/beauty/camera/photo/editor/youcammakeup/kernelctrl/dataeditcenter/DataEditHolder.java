package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter;

/**
 * Holds the edit state of one saved image state.
 */
public class DataEditHolder {
    private DataEditCenter dataEditCenter = new DataEditCenter();
    private BeautifierSettings settings;

    public DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }

    public void setDataEditCenter(DataEditCenter dataEditCenter) {
        this.dataEditCenter = dataEditCenter;
    }

    /**
     * The beautifier setting the photo had when the state was saved, or null when none was kept.
     */
    public BeautifierSettings getSettings() {
        return settings;
    }

    public void setSettings(BeautifierSettings settings) {
        this.settings = settings;
    }

    public DataEditCenter.EditState getEditState() {
        return dataEditCenter.getEditState();
    }
}
