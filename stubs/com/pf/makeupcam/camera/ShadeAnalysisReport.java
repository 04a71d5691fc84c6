/* Stand-in for the maker's live makeup camera library: a shade finder analysis report (plain data); the analysis engine is not rebuilt, so none is produced. */
package com.pf.makeupcam.camera;

/** What the shade finder found for a frame: the skin colour, the matching Pantone colour and the two best matching shade names. */
public class ShadeAnalysisReport {

    /** Told when the shade finder has a report for a frame. */
    public interface Listener {
        void onReport(ShadeAnalysisReport report, SkinCare.SkinCareCheckResult result, LiveMakeupCtrl.CameraFrame frame);
    }

    /** ARGB skin colour. */
    public int skin_color;
    /** ARGB Pantone colour nearest to the skin colour. */
    public int pantone_color;
    public String imatch_color_name_1st;
    public String imatch_color_name_2nd;

    /** A copy of other. */
    public ShadeAnalysisReport(ShadeAnalysisReport other) {
        this.skin_color = other.skin_color;
        this.pantone_color = other.pantone_color;
        this.imatch_color_name_1st = other.imatch_color_name_1st;
        this.imatch_color_name_2nd = other.imatch_color_name_2nd;
    }
}
