/* Stand-in for the maker's live makeup camera library: the quality check of a shade finder frame (plain data). */
package com.pf.makeupcam.camera;

/** The skin care check of a shade finder frame and whether the frame passed it. */
public class ShadeFinderQualityCheck {
    private final SkinCare.SkinCareCheckResult result;
    private final boolean passed;

    public ShadeFinderQualityCheck(SkinCare.SkinCareCheckResult result, boolean passed) {
        this.result = result;
        this.passed = passed;
    }
}
