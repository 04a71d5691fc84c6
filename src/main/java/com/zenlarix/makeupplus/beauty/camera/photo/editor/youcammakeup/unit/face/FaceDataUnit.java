/*
 * Reads per-face data out of the editor status manager's image states and keeps static caches of
 * feature points and landmark pairs that can later be written back into a FaceData. UI faces come
 * from the session ImageStateInfo's undo list and engine faces from its redo list, both indexed by
 * the current face index. Any read that cannot be served falls back to the shared empty list or
 * the emptyFace sentinel instead of throwing. The cache methods store a value and the matching
 * apply methods copy it into a target until clearCache resets them. The nested pair classes carry
 * two point sets each, and FaceFeatureCache keeps the global session's engine and UI pairs loaded
 * from the Venus state and its backup.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.FeatureLandmarks;
import com.cyberlink.youcammakeup.jniproxy.FeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.PointList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateProvider;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceData;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class FaceDataUnit {
    /**
     * UI-side cache written by cacheUiFeaturePoints; while it is null, applyUiFeaturePoints and
     * applyUiFeatureOffsets leave their target alone. All three caches are static, shared by every
     * caller and reset together by clearCache.
     */
    private static FeaturePoints uiFeaturePointsCache;
    /**
     * Engine-side counterpart, read only by applyEngineFeaturePoints.
     */
    private static FeaturePoints engineFeaturePointsCache;
    /**
     * Set by cacheFeaturePair and written into faces by applyCachedFeaturePair.
     */
    private static FaceLandmarkPair featurePairCache;

    /**
     * isEmptyFace compares by identity, so a separately built FaceData(0) is not treated as empty.
     */
    public static final FaceData emptyFace = new FaceData(0);
    /**
     * Immutable shared list returned on every failed lookup; callers must not add to it.
     */
    private static final List<FaceData> emptyFaceList = Collections.emptyList();

    /**
     * The enum of session type. This value modifies which image state we will process.
     */
    public enum SessionType {
        /**
         * Resolved through getOrCreateImageState in getSessionStatusInfo; FINE_TUNE uses the local
         * image state instead.
         */
        GLOBAL,
        FINE_TUNE
    }

    /**
     * Sync the face data from cache for UI's display.
     */
    public static List<FaceData> getUiFaceList() {
        return getSessionUiFaceList(SessionType.GLOBAL);
    }

    /**
     * The guard checks the current image state, not the session's own provider. An uninitialized
     * current state and a null session ImageStateInfo both end in the logged empty list.
     */
    public static List<FaceData> getSessionUiFaceList(SessionType sessionType) {
        if (EditorFacade.statusManager.getCurrentImageState().isInitialized()) {
            ImageStateInfo imageStateInfo = getSessionImageState(sessionType);
            if (imageStateInfo != null) {
                return imageStateInfo.getUndoList();
            }
        }
        Log.e("FaceDataUnit", "#sessionUiFaceList, face info is not initialized");
        return emptyFaceList;
    }

    /**
     * Returns the global session's engine face list.
     */
    public static List<FaceData> getEngineFaceList() {
        return getSessionEngineFaceList(SessionType.GLOBAL);
    }

    /**
     * Unlike the UI path, an uninitialized session provider is only logged; the redo list is still
     * returned when its ImageStateInfo exists.
     */
    public static List<FaceData> getSessionEngineFaceList(SessionType sessionType) {
        if (EditorFacade.statusManager.getCurrentImageState().isInitialized()) {
            if (!getSessionStatusInfo(sessionType).isInitialized()) {
                Log.e("FaceDataUnit", "sessionType " + sessionType + " face info is not initialized");
            }

            ImageStateInfo imageStateInfo = getSessionImageState(sessionType);
            if (imageStateInfo != null) {
                return imageStateInfo.getRedoList();
            }

        }
        Log.e("FaceDataUnit", "#sessionEngineFaceList, face info is not initialized");
        return emptyFaceList;
    }

    public static ImageStateInfo getSessionImageState(SessionType sessionType) {
        return getSessionStatusInfo(sessionType).getImageStateInfo();
    }

    /**
     * Both branches look up the current image id; any value other than FINE_TUNE is handled as
     * GLOBAL.
     */
    private static ImageStateProvider getSessionStatusInfo(SessionType sessionType) {
        switch (sessionType) {
            case FINE_TUNE:
                return EditorFacade.statusManager.getLocalImageState(EditorFacade.statusManager.getImageId());
            case GLOBAL:
            default:
                return EditorFacade.statusManager.getOrCreateImageState(EditorFacade.statusManager.getImageId());
        }
    }

    /**
     * The index is always read from the current image state, even when a caller then applies it to
     * a FINE_TUNE list.
     */
    public static int getCurrentFaceIndex() {
        if (EditorFacade.statusManager.getCurrentImageState().isInitialized()) {
            return EditorFacade.statusManager.getCurrentImageState().getImageStateInfo().currentIndex;
        } else {
            // no face index while the image state is not initialized
            return -2;
        }
    }

    /**
     * Sync the face data from cache for UI's display.
     */
    public static FaceData getCurrentUiFace() {
        return getSessionUiFace(SessionType.GLOBAL);
    }

    private static FaceData getSessionUiFace(SessionType sessionType) {
        try {
            // Every failure is caught, including the -2 index, an index past the end or an empty
            // list, so callers test the result with isEmptyFace. For example index 2 on a two-face
            // list throws IndexOutOfBoundsException and yields emptyFace.
            return getSessionUiFaceList(sessionType).get(getCurrentFaceIndex());
        } catch (Throwable err) {
            // The size logged is always that of the global UI list, whichever session was asked
            // for.
            Log.e("FaceDataUnit", "#currentUiFace, " + "index: " + getCurrentFaceIndex() + ", face list size: " + getUiFaceList().size());
            return emptyFace;
        }
    }

    /**
     * Sync the face data from engine.
     */
    public static FaceData getCurrentEngineFace() {
        return getSessionEngineFace(SessionType.GLOBAL);
    }

    public static FaceData getSessionEngineFace(SessionType sessionType) {
        try {
            // Same fallback as the UI path: any out-of-range index yields emptyFace.
            return getSessionEngineFaceList(sessionType).get(getCurrentFaceIndex());
        } catch (Throwable err) {
            Log.e("FaceDataUnit", "#currentEngineFace, " + "index: " + getCurrentFaceIndex() + ", face list size: " + getEngineFaceList().size());
            return emptyFace;
        }
    }

    public static void cacheEngineFeaturePoints(final FeaturePoints source) {
        Log.debug("FaceDataUnit", "cache EngineFeaturePoints");
        // Replaces any earlier cache with the value FaceData.copyFeaturePoints returns, not with
        // source itself.
        engineFeaturePointsCache = FaceData.copyFeaturePoints(source);
    }

    /**
     * Update engine face data's feature points by the cached data.
     *
     * @param target the refresh target
     */
    public static void applyEngineFeaturePoints(final FaceData target) {
        if (engineFeaturePointsCache != null) {
            Log.debug("FaceDataUnit", "updateEngineFeaturePoints");
            // Passes the cached instance itself, so every target refreshed from one cache is given
            // the same object.
            target.setFeaturePoints(engineFeaturePointsCache);
        }
    }

    public static void cacheUiFeaturePoints(final FeaturePoints source) {
        Log.debug("FaceDataUnit", "cache UiFeaturePoints");
        uiFeaturePointsCache = FaceData.copyFeaturePoints(source);
    }

    /**
     * Update UI face data's feature points by the cached data.
     *
     * @param target the refresh target
     */
    public static void applyUiFeaturePoints(final FaceData target) {
        if (uiFeaturePointsCache != null) {
            Log.debug("FaceDataUnit", "updateUiFeaturePoints");
            target.setFeaturePoints(uiFeaturePointsCache);
        }
    }

    /**
     * Afterwards all four apply methods return without touching their target until something is
     * cached again.
     */
    public static void clearCache() {
        uiFeaturePointsCache = null;
        engineFeaturePointsCache = null;
        featurePairCache = null;
    }

    public static void applyUiFeatureOffsets(FaceData target) {
        if (target == null || uiFeaturePointsCache == null) {
            return;
        }

        // Working on a copy of the target's points means only the first and second point lists are
        // swapped for the cached ones; the rest of the target's FeaturePoints is kept and the
        // result is written back.
        final FeaturePoints curUiFeaturePoints = FaceData.copyFeaturePoints(target.getFeaturePoints());
        curUiFeaturePoints.setFirstPoints(uiFeaturePointsCache.getFirstPoints());
        curUiFeaturePoints.setSecondPoints(uiFeaturePointsCache.getSecondPoints());
        target.setFeaturePoints(curUiFeaturePoints);
    }

    public static void cacheFeaturePair(final FaceLandmarkPair pair) {
        // pair must be non-null. Its getters and the FaceLandmarkPair constructor each go through
        // VenusHelper.copyLandmarks.
        featurePairCache = new FaceLandmarkPair(pair.getFirstPoints(), pair.getSecondPoints());
    }

    public static void applyCachedFeaturePair(FaceData target) {
        if (featurePairCache == null) {
            return;
        }

        // target must be non-null once a pair is cached; each getter call returns a fresh copy, so
        // the cached pair itself is never handed out.
        target.setLandmarks(featurePairCache.getFirstPoints(), featurePairCache.getSecondPoints());
    }

    public static boolean isEmptyFace(FaceData faceData) {
        return faceData == null || faceData == emptyFace;
    }

    /**
     * Valid means nonzero height and width, e.g. top = bottom = 10 fails. Edges in reversed order
     * still pass because only inequality is tested.
     */
    public static boolean isValidFaceRect(FaceRect faceRect) {
        return (faceRect != null
                && faceRect.getTop() != faceRect.getBottom()
                && faceRect.getLeft() != faceRect.getRight());
    }

    /**
     * Both landmark sets pass through VenusHelper.copyLandmarks on the way in and again on every
     * get.
     */
    public static final class FaceLandmarkPair {
        private FeatureLandmarks firstPoints;
        private FeatureLandmarks secondPoints;

        public FaceLandmarkPair(FeatureLandmarks first, FeatureLandmarks second) {
            this.firstPoints = VenusHelper.copyLandmarks(first);
            this.secondPoints = VenusHelper.copyLandmarks(second);
        }

        public FeatureLandmarks getFirstPoints() {
            return VenusHelper.copyLandmarks(firstPoints);
        }

        public FeatureLandmarks getSecondPoints() {
            return VenusHelper.copyLandmarks(secondPoints);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final FaceLandmarkPair other = (FaceLandmarkPair) o;
            // Two null sides count as equal; if only one side is null the flag stays false; when
            // both exist, isSameAs decides.
            boolean sameFirst = (firstPoints == null && other.firstPoints == null);
            boolean sameSecond = (secondPoints == null && other.secondPoints == null);

            if (firstPoints != null && other.firstPoints != null) {
                sameFirst = firstPoints.isSameAs(other.firstPoints);
            }
            if (secondPoints != null && other.secondPoints != null) {
                sameSecond = secondPoints.isSameAs(other.secondPoints);
            }

            if (sameFirst && sameSecond) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Hashes the x and y of six points from each landmark set, 24 values in all; both sets
            // must be non-null here.
            return Objects.hash(
                    firstPoints.getFirstPoint().getX(), firstPoints.getFirstPoint().getY(),
                    firstPoints.getSecondPoint().getX(), firstPoints.getSecondPoint().getY(),
                    firstPoints.getThirdPoint().getX(), firstPoints.getThirdPoint().getY(),
                    firstPoints.getFourthPoint().getX(), firstPoints.getFourthPoint().getY(),
                    firstPoints.getFifthPoint().getX(), firstPoints.getFifthPoint().getY(),
                    firstPoints.getSixthPoint().getX(), firstPoints.getSixthPoint().getY(),
                    secondPoints.getFirstPoint().getX(), secondPoints.getFirstPoint().getY(),
                    secondPoints.getSecondPoint().getX(), secondPoints.getSecondPoint().getY(),
                    secondPoints.getThirdPoint().getX(), secondPoints.getThirdPoint().getY(),
                    secondPoints.getFourthPoint().getX(), secondPoints.getFourthPoint().getY(),
                    secondPoints.getFifthPoint().getX(), secondPoints.getFifthPoint().getY(),
                    secondPoints.getSixthPoint().getX(), secondPoints.getSixthPoint().getY());
        }
    }

    public static class FacePointsPair {
        /**
         * Shared instance with two empty point lists, used as FaceFeatureCache's starting and
         * cleared value.
         */
        public static FacePointsPair empty = new FacePointsPair(new PointList(), new PointList());

        private final PointList firstPoints;
        private final PointList secondPoints;

        public FacePointsPair(PointList first, PointList second) {
            this.firstPoints = VenusHelper.copyPoints(first);
            this.secondPoints = VenusHelper.copyPoints(second);
        }

        public PointList getFirstPoints() {
            return VenusHelper.copyPoints(this.firstPoints);
        }

        public PointList getSecondPoints() {
            return VenusHelper.copyPoints(this.secondPoints);
        }
    }

    /**
     * Global-session point pairs; engineFeatures is what the face maps in StylistFaceUpdater fall
     * back to for ids they hold no points for.
     */
    public static class FaceFeatureCache {
        private static FacePointsPair engineFeatures = FacePointsPair.empty;
        private static FacePointsPair uiFeatures = FacePointsPair.empty;

        public static void loadFromSession() {
            ImageStateInfo imageStateInfo = getSessionImageState(SessionType.GLOBAL);
            if (imageStateInfo != null) {
                // The first list comes from the Venus state and the second from its backup; engine
                // and UI get equal content in separate pairs. With a null image state both keep
                // their previous values.
                engineFeatures = new FacePointsPair(imageStateInfo.getVenusState().getFeaturePoints(), imageStateInfo.getVenusStateBackup().getFeaturePoints());
                uiFeatures = new FacePointsPair(imageStateInfo.getVenusState().getFeaturePoints(), imageStateInfo.getVenusStateBackup().getFeaturePoints());
            }
        }

        /** Drops both pairs back to FacePointsPair.empty until loadFromSession runs again. */
        public static void clear() {
            engineFeatures = FacePointsPair.empty;
            uiFeatures = FacePointsPair.empty;
        }

        /**
         * Returns the stored pair itself, whereas copyUiFeatures builds a new one.
         */
        public static FacePointsPair getEngineFeatures() {
            return engineFeatures;
        }

        public static void setEngineFeatures(FacePointsPair features) {
            engineFeatures = features;
        }

        public static FacePointsPair copyUiFeatures() {
            // Built from the getters, so the stored UI pair is never handed out.
            return new FacePointsPair(uiFeatures.getFirstPoints(), uiFeatures.getSecondPoints());
        }
    }
}
