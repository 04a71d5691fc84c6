/* Stand-in for the maker's live makeup camera library: options of a live capture or makeup state request; plain data. */
package com.pf.makeupcam.camera;

/** Options of a capture or makeup state request to {@link LiveMakeupCtrl}. Immutable. */
public class CaptureParams {
    final boolean cameraFacingBack;
    final boolean liveMode;
    final boolean detectFace;
    final boolean trackFace;
    final boolean eyebrowEnabled;
    final boolean keepOriginal;

    CaptureParams(boolean cameraFacingBack, boolean liveMode, boolean detectFace, boolean trackFace,
            boolean eyebrowEnabled, boolean keepOriginal) {
        this.cameraFacingBack = cameraFacingBack;
        this.liveMode = liveMode;
        this.detectFace = detectFace;
        this.trackFace = trackFace;
        this.eyebrowEnabled = eyebrowEnabled;
        this.keepOriginal = keepOriginal;
    }

    /** Builds the options of a makeup state request. */
    public static class CaptureParamsBuilder {
        private boolean cameraFacingBack;
        private boolean liveMode;
        private boolean detectFace;
        private boolean trackFace;
        private boolean eyebrowEnabled;

        public CaptureParamsBuilder setCameraFacingBack(boolean cameraFacingBack) {
            this.cameraFacingBack = cameraFacingBack;
            return this;
        }

        public CaptureParamsBuilder setLiveMode(boolean liveMode) {
            this.liveMode = liveMode;
            return this;
        }

        public CaptureParamsBuilder setDetectFace(boolean detectFace) {
            this.detectFace = detectFace;
            return this;
        }

        public CaptureParamsBuilder setTrackFace(boolean trackFace) {
            this.trackFace = trackFace;
            return this;
        }

        public CaptureParamsBuilder setEyebrowEnabled(boolean eyebrowEnabled) {
            this.eyebrowEnabled = eyebrowEnabled;
            return this;
        }

        public CaptureParams build() {
            return new CaptureParams(cameraFacingBack, liveMode, detectFace, trackFace, eyebrowEnabled, false);
        }
    }

    /** Builds the options of a capture. */
    public static class Builder {
        private boolean keepOriginal;

        /** Also keeps the frame without makeup. */
        public Builder setKeepOriginal(boolean keepOriginal) {
            this.keepOriginal = keepOriginal;
            return this;
        }

        public CaptureParams build() {
            return new CaptureParams(false, false, false, false, false, keepOriginal);
        }
    }
}
