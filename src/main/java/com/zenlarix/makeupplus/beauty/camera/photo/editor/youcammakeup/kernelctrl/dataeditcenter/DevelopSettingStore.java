package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The develop setting of each opened photo, by image id.
 */
public class DevelopSettingStore {

    private static final class InstanceHolder {
        private static final DevelopSettingStore INSTANCE = new DevelopSettingStore();
    }

    private final Map<Long, DevelopSetting> settings = new ConcurrentHashMap<>();

    public static DevelopSettingStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DevelopSettingStore() {
    }

    /**
     * The image's develop setting. A photo without one gets the common setting when create is
     * set; otherwise null.
     */
    public DevelopSetting getSetting(long imageId, boolean create) {
        DevelopSetting setting = settings.get(imageId);
        if (setting == null && create) {
            setting = DevelopSetting.getInstance();
            settings.put(imageId, setting);
        }
        return setting;
    }
}
