package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference;

/**
 * The app's main preferences file. {@link PreferenceHelper} reads and writes its named settings
 * here; callers with a one-off flag use the raw key/value calls.
 */
public final class PreferenceStore extends com.pf.common.utility.PreferenceStore {

    static final String NAME = "YMK_PREFERENCE";

    private static volatile PreferenceStore instance;

    private PreferenceStore() {
        super(NAME);
    }

    public static PreferenceStore getInstance() {
        PreferenceStore store = instance;
        if (store == null) {
            synchronized (PreferenceStore.class) {
                store = instance;
                if (store == null) {
                    store = new PreferenceStore();
                    instance = store;
                }
            }
        }
        return store;
    }
}
