/* Stand-in for the maker's GPU image filter library: the GPU renderer is not rebuilt; plain stand-in that lets the code run (nothing is drawn). */
package com.cyberlink.clgpuimage;

/** Mirrors the preview left to right. */
public class CLMakeupLiveLeftRightFlipFilter {
    /** When to mirror. */
    public enum FLIP_MODE {
        FOR_PORTRAIT_ORIENTATION, FOR_LANDSCAPE_ORIENTATION
    }

    private FLIP_MODE mode = FLIP_MODE.FOR_PORTRAIT_ORIENTATION;

    /** Sets the flip mode. */
    public void a(FLIP_MODE mode) {
        this.mode = mode;
    }

    FLIP_MODE getMode() {
        return mode;
    }
}
