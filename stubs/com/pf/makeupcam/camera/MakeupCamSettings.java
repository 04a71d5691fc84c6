/* Stand-in for the maker's live makeup camera library: the makeup camera's per-mode settings, read from the effect registry. */
package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;

/** The makeup camera's settings per mode; they live in {@link BeautyEffectRegistry}. */
public class MakeupCamSettings {
    private static final MakeupCamSettings INSTANCE = new MakeupCamSettings();

    public static MakeupCamSettings getInstance() {
        return INSTANCE;
    }

    /** The SKU guid set for the mode, or null. */
    public String getSkuGuid(BeautyMode mode) {
        return BeautyEffectRegistry.getInstance().getSkuGuid(mode);
    }
}
