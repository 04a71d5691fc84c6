/* Stand-in for the maker's live makeup camera library: the live camera's makeup settings (owner, look, hair dye on or off); plain in-memory state. */
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

/** The live camera's makeup settings: who owns them, the look in use and whether hair dye is on. */
public class LiveMakeupSettings {
    private static final LiveMakeupSettings INSTANCE = new LiveMakeupSettings();

    private static Object owner;

    private YMKPrimitiveData.Look look = YMKPrimitiveData.Look.EMPTY;
    private boolean hairDyeActive;
    private final RenderOptions renderOptions = new RenderOptions();

    /** The renderer's two switches; both start off, and callers turn them on for devices the benchmark passed. */
    public static final class RenderOptions {
        private boolean primary;
        private boolean secondary;

        public synchronized void setEnabled(boolean primary, boolean secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }
    }

    public RenderOptions getRenderOptions() {
        return renderOptions;
    }

    /** Hands the settings to owner (for example a consultation that took over the camera). */
    public static synchronized void setOwner(Object newOwner) {
        owner = newOwner;
    }

    public static synchronized void clearOwner() {
        owner = null;
    }

    public static LiveMakeupSettings getInstance() {
        return INSTANCE;
    }

    /** The look in use; {@link YMKPrimitiveData.Look#EMPTY} when there is none. */
    public synchronized YMKPrimitiveData.Look getLook() {
        return look;
    }

    public synchronized void setHairDyeActive(boolean active) {
        this.hairDyeActive = active;
    }
}
