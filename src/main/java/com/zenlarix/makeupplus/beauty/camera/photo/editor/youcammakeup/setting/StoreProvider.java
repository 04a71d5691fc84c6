package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting;

/**
 * The app store this build is made for. China builds turn off the parts that need Google services
 * (IAP, tracking, some launcher tiles).
 */
public enum StoreProvider {
    Google(false),
    China(true);

    /**
     * This build is the generic Google Play build.
     */
    public static final StoreProvider CURRENT = Google;

    private final boolean china;

    StoreProvider(boolean china) {
        this.china = china;
    }

    public boolean isChina() {
        return china;
    }
}
