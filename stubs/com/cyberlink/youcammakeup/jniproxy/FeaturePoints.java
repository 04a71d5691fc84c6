/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** The feature points of a face: two point lists and the face parts read from them. */
public class FeaturePoints {
    /** The chin of a face. */
    public static class Chin {
        private final FeatureLandmarks.Point bottom;

        Chin(FeatureLandmarks.Point bottom) {
            this.bottom = bottom;
        }

        public FeatureLandmarks.Point getBottomPoint() {
            return bottom;
        }
    }

    private PointList firstPoints = new PointList();
    private PointList secondPoints = new PointList();
    private Chin chin = new Chin(new FeatureLandmarks.Point(0f, 0f));

    public FeaturePoints() {
    }

    public FeaturePoints(FeaturePoints other) {
        if (other != null) {
            firstPoints = new PointList(other.firstPoints);
            secondPoints = new PointList(other.secondPoints);
            chin = other.chin;
        }
    }

    public PointList getFirstPoints() {
        return firstPoints;
    }

    public PointList getSecondPoints() {
        return secondPoints;
    }

    public void setFirstPoints(PointList points) {
        firstPoints = points;
    }

    public void setSecondPoints(PointList points) {
        secondPoints = points;
    }

    public Chin getChin() {
        return chin;
    }
}
