package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher's settings, read once per resume so the launcher works on one consistent copy
 * while it is shown.
 */
public final class LauncherPreference {

    static final String NAME = "LAUNCHER_PREFERENCE";

    private static final LauncherPreference INSTANCE = new LauncherPreference();

    private volatile Map<String, ?> values = Collections.emptyMap();

    private LauncherPreference() {
    }

    public static LauncherPreference getInstance() {
        return INSTANCE;
    }

    /** Reloads the settings from the preferences file. */
    public void refresh() {
        values = new HashMap<>(new com.pf.common.utility.PreferenceStore(NAME).getAll());
    }
}
