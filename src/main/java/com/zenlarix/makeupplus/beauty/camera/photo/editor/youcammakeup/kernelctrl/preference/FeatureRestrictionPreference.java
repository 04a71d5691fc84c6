package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference;

/**
 * Whether the app's extra features (such as the shop looks) are restricted. Nothing in the app
 * restricts them, so the stored flag reads as not restricted until one is written.
 */
public final class FeatureRestrictionPreference {

    static final String NAME = "FEATURE_RESTRICTION_PREFERENCE";
    private static final String KEY_RESTRICTED = "RESTRICTED";

    private static final FeatureRestrictionPreference INSTANCE = new FeatureRestrictionPreference();

    private FeatureRestrictionPreference() {
    }

    public static FeatureRestrictionPreference getInstance() {
        return INSTANCE;
    }

    private static com.pf.common.utility.PreferenceStore store() {
        return new com.pf.common.utility.PreferenceStore(NAME);
    }

    public boolean isRestricted() {
        return store().getBoolean(KEY_RESTRICTED, false);
    }
}
