/* Stand-in for the maker's live makeup camera library: a shade finder report with its quality check (plain data). */
package com.pf.makeupcam.camera;

/** A shade finder report together with the quality check of its frame. */
public class ShadeAnalysisData {
    private final ShadeAnalysisReport report;
    private final ShadeFinderQualityCheck check;

    public ShadeAnalysisData(ShadeAnalysisReport report, ShadeFinderQualityCheck check) {
        this.report = report;
        this.check = check;
    }
}
