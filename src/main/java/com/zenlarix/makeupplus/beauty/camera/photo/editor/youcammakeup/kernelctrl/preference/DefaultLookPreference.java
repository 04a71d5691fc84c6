/*
 * Reads one boolean from a named preference store, opening a new store on each call; the flag
 * reads false until something writes it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference;

/**
 * Whether the built-in default looks are hidden from the look list.
 */
public final class DefaultLookPreference {

    /**
     * Package-visible, so other preference classes in this package can use the same store name.
     */
    static final String NAME = "DEFAULT_LOOK_PREFERENCE";
    private static final String KEY_DISABLED = "DEFAULT_LOOK_DISABLED";

    private static final DefaultLookPreference INSTANCE = new DefaultLookPreference();

    private DefaultLookPreference() {
    }

    public static DefaultLookPreference getInstance() {
        return INSTANCE;
    }

    public boolean isDefaultLookDisabled() {
        return new com.pf.common.utility.PreferenceStore(NAME).getBoolean(KEY_DISABLED, false);
    }
}
