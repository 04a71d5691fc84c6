/* Stand-in for the maker's live makeup camera library: the skin engine is not rebuilt; these are its data records and listener types. */
package com.pf.makeupcam.camera;

/** Records and listener of the live skin check and skin analysis. */
public class SkinCare {
    /** The quality of one live skin check: 0 means not measured. */
    public static class SkinCareCheckResult {
        public boolean m_is_face_detected;
        public int m_face_area_quality;
        public int m_face_frontal_quality;
        public int m_lighting_quality;
        public int m_naked_eye_quality;

        public SkinCareCheckResult() {
        }

        public SkinCareCheckResult(SkinCareCheckResult other) {
            m_is_face_detected = other.m_is_face_detected;
            m_face_area_quality = other.m_face_area_quality;
            m_face_frontal_quality = other.m_face_frontal_quality;
            m_lighting_quality = other.m_lighting_quality;
            m_naked_eye_quality = other.m_naked_eye_quality;
        }
    }

    /** Scores of a skin analysis: 0 means not produced. */
    public static class SkinAnalysisReport {
        public int spot_report;
        public int texture_report;
        public int wrinkle_report;
        public int dark_circle_report;
        public int total_score;
        public int skin_age;
    }

    /** Which measures a skin analysis draws, and whether it runs on the live preview. */
    public static class SkinAnalysisParameters {
        private boolean live;
        private boolean wrinkle;
        private boolean spot;
        private boolean texture;
        private boolean darkCircle;

        public static SkinAnalysisParameters create() {
            return new SkinAnalysisParameters();
        }

        public SkinAnalysisParameters setLive(boolean value) {
            live = value;
            return this;
        }

        /** Same as {@link #setLive(boolean)}. */
        public SkinAnalysisParameters setLiveMode(boolean value) {
            return setLive(value);
        }

        public SkinAnalysisParameters setWrinkle(boolean value) {
            wrinkle = value;
            return this;
        }

        public SkinAnalysisParameters setSpot(boolean value) {
            spot = value;
            return this;
        }

        public SkinAnalysisParameters setTexture(boolean value) {
            texture = value;
            return this;
        }

        public SkinAnalysisParameters setDarkCircle(boolean value) {
            darkCircle = value;
            return this;
        }
    }

    /** Told the live skin checks and analysis reports. */
    public interface Listener {
        void onSkinCareCheckResult(SkinCareCheckResult result);

        void onSkinAnalysisReport(SkinAnalysisReport report);
    }
}
