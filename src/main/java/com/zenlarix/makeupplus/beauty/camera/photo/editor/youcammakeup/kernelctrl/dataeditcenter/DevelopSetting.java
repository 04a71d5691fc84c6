package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter;

/**
 * How a photo is developed before the makeup is put on it. The editor develops every photo the
 * same way, so one setting serves all of them; its id tells the cached renders of that setting
 * apart from others.
 */
public class DevelopSetting {

    private static final DevelopSetting DEFAULT = new DevelopSetting("default");

    private final String id;

    DevelopSetting(String id) {
        this.id = id;
    }

    /**
     * The setting every photo is developed with.
     */
    public static DevelopSetting getInstance() {
        return DEFAULT;
    }

    public String getId() {
        return id;
    }
}
