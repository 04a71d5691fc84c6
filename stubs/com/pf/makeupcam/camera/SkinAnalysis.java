/* Stand-in for the maker's live makeup camera library: the skin engine is not rebuilt; these are its data records and listener types. */
package com.pf.makeupcam.camera;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.List;

/** Records and listeners of the acne analysis. */
public class SkinAnalysis {
    /** Told each live skin check with the head's yaw in degrees. */
    public interface CheckListener {
        void onSkinCareCheck(SkinCare.SkinCareCheckResult result, float yaw);
    }

    /** Told when a still is ready and when it was analyzed. */
    public interface CaptureCallback {
        void onImageReady();

        void onCaptured(CaptureResult result);
    }

    /** The counts of one analyzed shot. */
    public static class Summary {
        private final int geaGrade;
        private final int blackheadCount;
        private final int pimpleCount;
        private final int pigmentedMarkCount;

        public Summary(int geaGrade, int blackheadCount, int pimpleCount, int pigmentedMarkCount) {
            this.geaGrade = geaGrade;
            this.blackheadCount = blackheadCount;
            this.pimpleCount = pimpleCount;
            this.pigmentedMarkCount = pigmentedMarkCount;
        }

        public int getGeaGrade() {
            return geaGrade;
        }

        public int getBlackheadCount() {
            return blackheadCount;
        }

        public int getPimpleCount() {
            return pimpleCount;
        }

        public int getPigmentedMarkCount() {
            return pigmentedMarkCount;
        }
    }

    /** One shot: the original image, the image with the marks drawn, the faces and the counts. */
    public static class CaptureResult {
        private final Bitmap originalImage;
        private final Bitmap resultImage;
        private final List<Object> faceData;
        private final Summary summary;

        public CaptureResult(Bitmap originalImage, Bitmap resultImage, List<Object> faceData, Summary summary) {
            this.originalImage = originalImage;
            this.resultImage = resultImage;
            this.faceData = faceData != null ? faceData : Collections.emptyList();
            this.summary = summary;
        }

        public Bitmap getOriginalImage() {
            return originalImage;
        }

        public Bitmap getResultImage() {
            return resultImage;
        }

        public List<Object> getFaceData() {
            return faceData;
        }

        public Summary getSummary() {
            return summary;
        }
    }
}
