/* Stand-in for the maker's makeup engine library: face data handed between the engine and the app; the native engine is not rebuilt, so it holds only what it is given. */
package com.pf.ymk.engine;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.FeatureLandmarks;
import com.cyberlink.youcammakeup.jniproxy.FeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.IntVector;
import com.cyberlink.youcammakeup.jniproxy.PointList;
import com.cyberlink.youcammakeup.jniproxy.VenusState;
import com.cyberlink.youcammakeup.jniproxy.ad;
import com.cyberlink.youcammakeup.jniproxy.s;
import com.cyberlink.youcammakeup.jniproxy.t;
import com.cyberlink.youcammakeup.jniproxy.u;

import android.graphics.Rect;

/** One face: its rectangle, points, landmarks, attributes and engine state. */
public class FaceData {
    /** The geometry of the face as the engine reads it. */
    public static class FaceInfo {
        private final FaceData face;

        FaceInfo(FaceData face) {
            this.face = face;
        }

        public FeaturePoints getFeaturePoints() {
            return face.featurePoints;
        }

        public Contour getFirstContour() {
            return face.firstContour;
        }

        public Contour getSecondContour() {
            return face.secondContour;
        }

        public Rect getBounds() {
            return face.faceRect.or(new Rect());
        }

        public float getAngle() {
            return face.angle;
        }
    }

    /** A face contour. */
    public static class Contour {
        private final PointList points;

        public Contour(PointList points) {
            this.points = points;
        }

        public PointList getPoints() {
            return points;
        }
    }

    /** The engine states kept with the face. */
    public static class VenusStates {
        private final VenusState state;
        private final VenusState backup;

        public VenusStates(VenusState state, VenusState backup) {
            this.state = state;
            this.backup = backup;
        }

        public VenusState getVenusState() {
            return state;
        }

        public VenusState getVenusStateBackup() {
            return backup;
        }
    }

    /** Features read from the face. */
    public static class Features {
        private final IntVector eyebrowColor = new IntVector();

        public IntVector getEyebrowColor() {
            return eyebrowColor;
        }
    }

    /** A color attribute of the face. */
    public static class AttributeColor {
        private final int value;

        public AttributeColor(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Attributes of the face (colors, gender, age, race). */
    public static class Attributes {
        private final AttributeColor skinColor = new AttributeColor(0);
        private final AttributeColor hairColor = new AttributeColor(0);

        public AttributeColor getSkinColor() {
            return skinColor;
        }

        public AttributeColor getHairColor() {
            return hairColor;
        }

        public int getGender() {
            return 0;
        }

        public int getAge() {
            return 0;
        }

        public int getRace() {
            return 0;
        }
    }

    public FaceRect faceRect = new FaceRect(0, 0, 0, 0);
    public FaceAlignData alignment = new FaceAlignData();

    private final int faceId;
    private int imageWidth;
    private int imageHeight;
    private float angle;
    private FeaturePoints featurePoints = new FeaturePoints();
    private FeatureLandmarks firstLandmarks = new FeatureLandmarks();
    private FeatureLandmarks secondLandmarks = new FeatureLandmarks();
    private Contour firstContour;
    private Contour secondContour;
    private VenusStates venusStates;
    private final Features features = new Features();
    private final Attributes attributes = new Attributes();
    private u faceAttribute;
    private final t enginePoints = new t();
    private final ad engineRect = new ad();
    private final s skin = new s();
    private final s blemishes = new s();

    public FaceData(int faceId) {
        this.faceId = faceId;
    }

    public static FeaturePoints copyFeaturePoints(FeaturePoints source) {
        return source == null ? null : new FeaturePoints(source);
    }

    public int getFaceId() {
        return faceId;
    }

    public FaceRect getFaceRect() {
        return faceRect;
    }

    public FaceAlignData getFaceAlignData() {
        return alignment;
    }

    public u getFaceAttribute() {
        return faceAttribute;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public FaceInfo getFaceInfo() {
        return new FaceInfo(this);
    }

    public VenusStates getVenusStates() {
        return venusStates;
    }

    public Features getFeatures() {
        return features;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public void setFeaturePoints(FeaturePoints points) {
        featurePoints = points;
    }

    public FeaturePoints getFeaturePoints() {
        return featurePoints;
    }

    public FeaturePoints getLandmarks() {
        return featurePoints;
    }

    public void setLandmarks(FeatureLandmarks first, FeatureLandmarks second) {
        firstLandmarks = first;
        secondLandmarks = second;
    }

    public FeatureLandmarks getFirstLandmarks() {
        return firstLandmarks;
    }

    public FeatureLandmarks getSecondLandmarks() {
        return secondLandmarks;
    }

    /** The engine's skin set of the face. */
    public s a() {
        return skin;
    }

    /** The engine's blemish set of the face. */
    public s b() {
        return blemishes;
    }

    /** The engine's face rectangle. */
    public ad c() {
        return engineRect;
    }

    /** The engine's feature point set. */
    public t d() {
        return enginePoints;
    }
}
