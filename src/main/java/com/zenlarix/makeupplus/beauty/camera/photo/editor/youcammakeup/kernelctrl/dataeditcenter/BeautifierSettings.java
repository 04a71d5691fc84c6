package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter;

/**
 * The beautifier setting saved with an image state, so the editor can go back to it.
 */
public class BeautifierSettings {
    private final BeautifierSetting setting;

    public BeautifierSettings(BeautifierSetting setting) {
        this.setting = new BeautifierSetting(setting);
    }

    /**
     * A copy of the saved setting.
     */
    public BeautifierSetting getSetting() {
        return new BeautifierSetting(setting);
    }
}
