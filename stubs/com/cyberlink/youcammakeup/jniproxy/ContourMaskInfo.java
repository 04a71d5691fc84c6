/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** What the engine reads from a contour mask: one intensity per color. */
public class ContourMaskInfo {
    private final IntVector intensities = new IntVector();

    public IntVector getIntensities() {
        return intensities;
    }
}
