package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import com.cyberlink.youcammakeup.jniproxy.FeatureLandmarks;
import com.cyberlink.youcammakeup.jniproxy.PointList;
import com.cyberlink.youcammakeup.jniproxy.VenusState;
import com.pf.ymk.engine.FaceData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face.FaceDataUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Front of the native makeup engine: face detection and copies of the engine's data. The engine
 * is a plain stand-in, so detection finds no face.
 */
public class VenusHelper {

    public interface FaceDetectListener {
        void onComplete(List<FaceData> faces);

        void onFailure();
    }

    private static final class InstanceHolder {
        private static final VenusHelper INSTANCE = new VenusHelper();
    }

    private static volatile FaceDataUnit.SessionType sessionType;

    public static VenusHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private VenusHelper() {
    }

    /**
     * Finds the faces on the image and reports them to the listener.
     */
    public void detectFaces(ImageHolder image, String imagePath, FaceDetectListener listener) {
        if (image == null) {
            listener.onFailure();
            return;
        }
        listener.onComplete(new ArrayList<FaceData>());
    }

    /**
     * The main face is the largest one; -1 for no face.
     */
    public static int findMainFaceIndex(List<FaceData> faces) {
        int best = -1;
        float bestArea = -1f;
        for (int i = 0; faces != null && i < faces.size(); i++) {
            final FaceData face = faces.get(i);
            if (face == null || face.getFaceRect() == null) {
                continue;
            }
            final float area = Math.abs((face.getFaceRect().getRight() - face.getFaceRect().getLeft())
                    * (face.getFaceRect().getBottom() - face.getFaceRect().getTop()));
            if (area > bestArea) {
                bestArea = area;
                best = i;
            }
        }
        return best;
    }

    /**
     * A new list of the faces; null gives an empty list.
     */
    public static List<FaceData> copyFaceDataList(List<FaceData> faces) {
        return faces != null ? new ArrayList<>(faces) : new ArrayList<FaceData>();
    }

    public static VenusState copyVenusState(VenusState state) {
        return state;
    }

    public static FeatureLandmarks copyLandmarks(FeatureLandmarks landmarks) {
        return landmarks;
    }

    public static PointList copyPoints(PointList points) {
        return points != null ? new PointList(points) : null;
    }

    public static void setSessionType(FaceDataUnit.SessionType type) {
        sessionType = type;
    }

    /**
     * Drops what the engine keeps of the last session.
     */
    public static void resetEngine() {
        sessionType = null;
    }

}
