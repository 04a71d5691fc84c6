/*
 * Stores face feature points, landmark pairs and a face flag per task id in two maps reached
 * through Stylist: an eyebrow map keyed by pattern id and an original-looks map keyed by look id.
 * The StatusManager beauty mode picks the route: EYE_BROW writes the eyebrow map and also mirrors
 * into the original-looks map when a look id exists, any other mode writes only the original-looks
 * map. updateFaceFromState takes the data from an image state's current undo face through an
 * UpdateTask subclass, while updateFacePoints takes explicit points from a BeautifierTaskInfo.
 * hasFaceData reads the flag back and copyFaceData clones one look id's entry to another. Some ids
 * do not get their own points entry but write the shared FaceFeatureCache engine pair instead,
 * which is also the fallback every map read uses.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face;

import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.FeatureLandmarks;
import com.cyberlink.youcammakeup.jniproxy.FeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.PointList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face.FaceDataUnit.FaceFeatureCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face.FaceDataUnit.FaceLandmarkPair;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face.FaceDataUnit.FacePointsPair;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StylistFaceUpdater {

    /**
     * Nothing happens unless the state's chain down to PatternInfo is non-null, which
     * SecondaryUpdateTask.getTaskId relies on. The beauty mode at call time picks the task, with
     * EYE_BROW choosing the secondary one.
     */
    public static void updateFaceFromState(ImageStateInfo imageState) {
        if (!hasFaceInfo(imageState)) {
            return;
        }

        if (isNonEyebrowMode()) {
            new PrimaryUpdateTask(imageState).run();
        } else {
            new SecondaryUpdateTask(imageState).run();
        }
    }

    /**
     * Only taskInfo and the two point lists are null-checked. The id is the look id outside
     * eyebrow mode and resolveFaceTaskId's result inside it; an empty id drops the whole update.
     * This path only ever sets the face flag and never clears it, unlike UpdateTask, which copies
     * isSessionOverride either way.
     */
    public static void updateFacePoints(BeautifierTaskInfo taskInfo, PointList uiFeaturePoints, PointList engineFeaturePoints, FeatureLandmarks uiFeaturePair, FeatureLandmarks engineFeaturePair) {
        if (taskInfo == null || uiFeaturePoints == null || engineFeaturePoints == null) {
            return;
        }

        final boolean isNonEyebrowMode = isNonEyebrowMode();
        String taskId = isNonEyebrowMode ? taskInfo.getLookId() : StylistFaceUpdater.resolveFaceTaskId();

        if (TextUtils.isEmpty(taskId)) {
            return;
        }

        if (isNonEyebrowMode) {
            Stylist.getInstance().getOriginalLooksFaceMap().updatePoints(taskId, new FacePointsPair(uiFeaturePoints, engineFeaturePoints));
            Stylist.getInstance().getOriginalLooksFaceMap().updateFeaturePair(taskId, new FaceLandmarkPair(uiFeaturePair, engineFeaturePair));
            if (taskInfo.hasFaceFlag()) {
                Stylist.getInstance().getOriginalLooksFaceMap().setFaceFlag(taskId,true);
            }
        } else {
            Stylist.getInstance().getEyebrowFaceMap().updatePoints(taskId, new FacePointsPair(uiFeaturePoints, engineFeaturePoints));
            Stylist.getInstance().getEyebrowFaceMap().updateFeaturePair(taskId, new FaceLandmarkPair(uiFeaturePair, engineFeaturePair));
            if (taskInfo.hasFaceFlag()) {
                // The mirror into the original-looks map below runs only when the task has the
                // face flag, whereas SecondaryUpdateTask mirrors whenever the look id is
                // non-empty.
                Stylist.getInstance().getEyebrowFaceMap().setFaceFlag(taskId,true);

                // Eyebrow mode also sets data to OriginalLooksFaceMap
                if (!TextUtils.isEmpty(taskInfo.getLookId())) {
                    taskId = taskInfo.getLookId();
                    Stylist.getInstance().getOriginalLooksFaceMap().updatePoints(taskId, new FacePointsPair(uiFeaturePoints, engineFeaturePoints));
                    Stylist.getInstance().getOriginalLooksFaceMap().updateFeaturePair(taskId, new FaceLandmarkPair(uiFeaturePair, engineFeaturePair));
                    Stylist.getInstance().getOriginalLooksFaceMap().setFaceFlag(taskId,true);
                }
            }
        }
    }

    /**
     * Prefers the status manager's first path; when that is empty it falls back to the current
     * image's pattern id, and if neither is available the empty value is returned, which
     * updateFacePoints treats as no task.
     */
    private static String resolveFaceTaskId() {
        String taskId = EditorFacade.statusManager.getFirstPath();
        if (TextUtils.isEmpty(taskId)) {
            // re-fill taskInfo via current image ID
            long currentImageId = StatusManager.getInstance().getImageId();
            ImageStateInfo currentImageStateInfo = EditorFacade.statusManager.getOrCreateImageState(currentImageId).getImageStateInfo();
            if (hasFaceInfo(currentImageStateInfo)) {
                taskId = currentImageStateInfo.getDataEditHolder().getDataEditCenter().getPatternInfo().getPatternId();
            }
        }
        return taskId;
    }

    /**
     * Tests every link so later calls down to getPatternInfo cannot hit null; the pattern id
     * itself may still be empty.
     */
    private static boolean hasFaceInfo(ImageStateInfo stateInfo) {
        return stateInfo != null
                && stateInfo.getDataEditHolder() != null
                && stateInfo.getDataEditHolder().getDataEditCenter() != null
                && stateInfo.getDataEditHolder().getDataEditCenter().getPatternInfo() != null;
    }

    private static boolean isNonEyebrowMode() {
        return StatusManager.getInstance().getBeautyMode() != BeautyMode.EYE_BROW;
    }

    /**
     * Uses the same mode rule as the updates to pick look id or pattern id and answers from the
     * matching map's flag set; an empty id gives false.
     */
    public static boolean hasFaceData(DataEditCenter dataEdit) {
        try {
            boolean isNonEyebrowMode = isNonEyebrowMode();
            String taskId;
            if (isNonEyebrowMode) {
                taskId = dataEdit.getLookId();
            } else {
                taskId = dataEdit.getPatternInfo().getPatternId();
            }

            if (TextUtils.isEmpty(taskId)) {
                return false;
            }

            if (isNonEyebrowMode) {
                return Stylist.getInstance().getOriginalLooksFaceMap().isFlagged(taskId);

            } else {
                return Stylist.getInstance().getEyebrowFaceMap().isFlagged(taskId);

            }
        } catch (Exception e) {
            // tid maybe null.
            return false;
        }
    }

    /**
     * Clones one look id's entry in the original-looks map to another. The set mark is added to
     * newTaskId only when the original has it and is never removed.
     */
    public static void copyFaceData(String originalTaskId, String newTaskId) {
        if (TextUtils.isEmpty(originalTaskId) || TextUtils.isEmpty(newTaskId)) {
            return;
        }

        OriginalLooksFaceMap target = Stylist.getInstance().getOriginalLooksFaceMap();

        if (!target.isUnset(originalTaskId)) {
            target.markSet(newTaskId);
        }

        // getPoints does not return null for an id with no stored points but falls back to the
        // FaceFeatureCache engine pair, so an unknown original id gives newTaskId a copy of the
        // current global engine pair.
        final FacePointsPair origPoints = target.getPoints(originalTaskId);
        if (origPoints != null) {
            target.updatePoints(newTaskId, new FacePointsPair(origPoints.getFirstPoints(), origPoints.getSecondPoints()));
        } else {
            target.updatePoints(newTaskId, null);
        }

        // A missing pair reads as null, and updateFeaturePair with null removes whatever pair
        // newTaskId had.
        final FaceLandmarkPair origPair = target.getFeaturePair(originalTaskId);
        if (origPair != null) {
            target.updateFeaturePair(newTaskId, new FaceLandmarkPair(origPair.getFirstPoints(), origPair.getSecondPoints()));
        } else {
            target.updateFeaturePair(newTaskId, null);
        }

        // Copies the flag in both directions: an unflagged original clears newTaskId's flag.
        target.setFaceFlag(newTaskId, target.isFlagged(originalTaskId));
    }

    /**
     * run fetches the id first and then writes points, landmark pairs and the flag, in that order,
     * through the subclass hooks; the first point list and first landmarks are passed as UI, the
     * second as engine.
     */
    private static abstract class UpdateTask implements Runnable {
        protected final ImageStateInfo info;

        UpdateTask(ImageStateInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            final String taskId = getTaskId();
            // No bounds check here: a currentIndex outside the undo list throws out of run.
            final FaceData faceData = info.getUndoList().get(info.currentIndex);
            applyFeaturePoints(taskId, faceData.getFeaturePoints().getFirstPoints(), faceData.getFeaturePoints().getSecondPoints());
            applyFeaturePairs(taskId, faceData.getFirstLandmarks(), faceData.getSecondLandmarks());
            // The flag follows isSessionOverride, so false removes it.
            applyFaceFlag(taskId, info.isSessionOverride());
        }

        protected abstract String getTaskId();

        protected abstract void applyFeaturePoints(String taskId, PointList uiFeaturePoints, PointList engineFeaturePoints);

        protected abstract void applyFeaturePairs(String taskId, FeatureLandmarks uiFeaturePair, FeatureLandmarks engineFeaturePair);

        protected abstract void applyFaceFlag(String taskId, boolean hasFace);
    }

    private static final class PrimaryUpdateTask extends UpdateTask {
        PrimaryUpdateTask(ImageStateInfo info) {
            super(info);
        }

        @Override
        protected String getTaskId() {
            // Not checked for empty here; an empty look id reaches
            // OriginalLooksFaceMap.updatePoints, which sends the points to the global engine pair.
            return info.getDataEditHolder().getDataEditCenter().getLookId();
        }

        @Override
        protected void applyFeaturePoints(String taskId, PointList uiFeaturePoints, PointList engineFeaturePoints) {
            Stylist.getInstance().getOriginalLooksFaceMap().updatePoints(taskId, new FacePointsPair(uiFeaturePoints, engineFeaturePoints));
        }

        @Override
        protected void applyFeaturePairs(String taskId, FeatureLandmarks uiFeaturePair, FeatureLandmarks engineFeaturePair) {
            Stylist.getInstance().getOriginalLooksFaceMap().updateFeaturePair(taskId, new FaceLandmarkPair(uiFeaturePair, engineFeaturePair));
        }

        @Override
        protected void applyFaceFlag(String taskId, boolean hasFace) {
            Stylist.getInstance().getOriginalLooksFaceMap().setFaceFlag(taskId,hasFace);
        }
    }

    private static final class SecondaryUpdateTask extends UpdateTask {
        SecondaryUpdateTask(ImageStateInfo info) {
            super(info);
        }

        @Override
        protected String getTaskId() {
            // The pattern id keys the eyebrow map; getSecondaryTaskId supplies the look id used
            // for the mirror.
            return info.getDataEditHolder().getDataEditCenter().getPatternInfo().getPatternId();
        }

        private String getSecondaryTaskId() {
            return info.getDataEditHolder().getDataEditCenter().getLookId();
        }

        @Override
        protected void applyFeaturePoints(String taskId, PointList uiFeaturePoints, PointList engineFeaturePoints) {
            Stylist.getInstance().getEyebrowFaceMap().updatePoints(taskId, new FacePointsPair(uiFeaturePoints, engineFeaturePoints));

            // Eyebrow mode also sets data to OriginalLooksFaceMap
            taskId = getSecondaryTaskId();
            // The eyebrow write above happens regardless; the mirror needs a non-empty look id.
            if (!TextUtils.isEmpty(taskId)) {
                Stylist.getInstance().getOriginalLooksFaceMap().updatePoints(taskId, new FacePointsPair(uiFeaturePoints, engineFeaturePoints));
            }
        }

        @Override
        protected void applyFeaturePairs(String taskId, FeatureLandmarks uiFeaturePair, FeatureLandmarks engineFeaturePair) {
            Stylist.getInstance().getEyebrowFaceMap().updateFeaturePair(taskId, new FaceLandmarkPair(uiFeaturePair, engineFeaturePair));

            // Eyebrow mode also sets data to OriginalLooksFaceMap
            taskId = getSecondaryTaskId();
            // Same mirror rule for landmark pairs.
            if (!TextUtils.isEmpty(taskId)) {
                Stylist.getInstance().getOriginalLooksFaceMap().updateFeaturePair(taskId, new FaceLandmarkPair(uiFeaturePair, engineFeaturePair));
            }
        }

        @Override
        protected void applyFaceFlag(String taskId, boolean hasFace) {
            Stylist.getInstance().getEyebrowFaceMap().setFaceFlag(taskId,hasFace);

            // Eyebrow mode also sets data to OriginalLooksFaceMap
            taskId = getSecondaryTaskId();
            // Mirrors the flag including clearing it, so a false isSessionOverride removes it from
            // both maps.
            if (!TextUtils.isEmpty(taskId)) {
                Stylist.getInstance().getOriginalLooksFaceMap().setFaceFlag(taskId,hasFace);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Face data management
    //----------------------------------------------------------------------------------------------

    private static abstract class FaceMapBase {
        /**
         * Filled only by markSet and independent of whether points or pairs are stored for an id.
         */
        private final Set<String> markedIds = new HashSet<>();
        /**
         * Per-id points; ids missing here read through getPoints as the global engine pair.
         */
        private final Map<String, FacePointsPair> pointsById = new HashMap<>();
        /**
         * Never holds null values, because putFeaturePair removes the entry instead.
         */
        private final Map<String, FaceLandmarkPair> featurePairsById = new HashMap<>();
        /**
         * setFaceFlag(false) removes an id; adding one twice has no extra effect.
         */
        private final Set<String> flaggedIds = new HashSet<>();

        // for data that hasn't been created yet
        public final boolean isUnset(String id) {
            return !markedIds.contains(id);
        }

        public final void markSet(String id) {
            markedIds.add(id);
        }

        void putPoints(String id, FacePointsPair points) {
            pointsById.put(id, points);
        }

        public FacePointsPair getPoints(String id) {
            // Ids without an entry all share the single FaceFeatureCache engine pair instance
            // rather than getting null.
            return pointsById.containsKey(id) ? pointsById.get(id) : FaceFeatureCache.getEngineFeatures();
        }

        void putFeaturePair(String id, FaceLandmarkPair pair) {
            // A null pair, or a pair either of whose getters returns null, removes the entry
            // rather than storing it.
            if (pair == null || pair.getFirstPoints() == null || pair.getSecondPoints() == null) {
                featurePairsById.remove(id);
            } else {
                featurePairsById.put(id, pair);
            }
        }

        public final FaceLandmarkPair getFeaturePair(String id) {
            // Behaves like a plain get, since null values are never stored.
            return featurePairsById.containsKey(id) ? featurePairsById.get(id) : null;
        }

        public void setFaceFlag(String taskId, boolean hasFace) {
            if (hasFace) {
                flaggedIds.add(taskId);
            } else {
                flaggedIds.remove(taskId);
            }
        }

        public boolean isFlagged(String taskId) {
            return flaggedIds.contains(taskId);
        }

        /**
         * Each subclass decides whether points are stored per id or sent to the global engine
         * pair.
         */
        protected abstract void updatePoints(String id, FacePointsPair points);

        protected abstract void updateFeaturePair(String id, FaceLandmarkPair pair);

        protected abstract void updateFaceFlag(String taskId, boolean hasFace);
    }

    public static class EyebrowFaceMap extends FaceMapBase {
        /**
         * Built once when the class initializes, so the seeding below uses whatever edit data and
         * face are current at that moment.
         */
        public static final EyebrowFaceMap INSTANCE = new EyebrowFaceMap();

        public EyebrowFaceMap() {
            final DataEditCenter.PatternInfo patternInfo = EditorFacade.getCurrentEditData().getPatternInfo();
            // Seeds only when the current edit data has a non-empty pattern id. The face may be
            // emptyFace when none is readable, and its points are then taken as they are; the flag
            // is false when there is no image state.
            if (patternInfo != null && !TextUtils.isEmpty(patternInfo.getPatternId())) {
                markSet(patternInfo.getPatternId());
                final FaceData faceData = FaceDataUnit.getCurrentUiFace();
                final FeaturePoints facePoints = faceData.getFeaturePoints();
                updatePoints(patternInfo.getPatternId(), new FacePointsPair(facePoints.getFirstPoints(), facePoints.getSecondPoints()));
                updateFeaturePair(patternInfo.getPatternId(), new FaceLandmarkPair(faceData.getFirstLandmarks(), faceData.getSecondLandmarks()));
                final ImageStateInfo stateInfo = EditorFacade.getCurrentImageState();
                updateFaceFlag(patternInfo.getPatternId(), stateInfo != null ? stateInfo.isSessionOverride() : false);
            }
        }

        @Override
        protected final void updatePoints(String id, FacePointsPair points) {
            // Routing depends on the pattern's eyebrow mode: ORIGINAL writes the global engine
            // pair instead of a per-id entry, so a later getPoints for that id returns the global
            // pair, while other modes store by id. An unknown pattern is reported and its points
            // are dropped.
            YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(id);
            if (pattern == null) {
                Log.report("EyebrowMap", "updatePair, pattern is null, id: " + id + ", makeupMode: " + EditorFacade.statusManager.getMakeupMode() + ", beautyMode: " + EditorFacade.statusManager.getBeautyMode(), new Throwable("Eyebrow updatePair, pattern is null! pattern id: " + id));
            } else {
                switch (pattern.getEyebrowMode()) {
                    case ORIGINAL:
                        FaceFeatureCache.setEngineFeatures(points);
                        break;
                    default:
                        putPoints(id, points);
                        break;
                }
            }
        }

        @Override
        protected final void updateFeaturePair(String id, FaceLandmarkPair pair) {
            putFeaturePair(id, pair);
        }

        @Override
        protected final void updateFaceFlag(String id, boolean hasFace) {
            setFaceFlag(id, hasFace);
        }
    }

    public static class OriginalLooksFaceMap extends FaceMapBase {
        public static final OriginalLooksFaceMap INSTANCE = new OriginalLooksFaceMap();

        @Override
        public final FacePointsPair getPoints(String id) {
            // The default look id always reads the global engine pair, even if something were
            // stored under it.
            if ("default_original_looks".equals(id)) {
                return FaceFeatureCache.getEngineFeatures();
            } else {
                return super.getPoints(id);
            }
        }

        @Override
        protected final void updatePoints(String id, FacePointsPair points) {
            // Empty or null ids and the default look id write the global engine pair; because they
            // are never stored by id, getPoints for them also lands on that pair.
            if (TextUtils.isEmpty(id) || "default_original_looks".equals(id)) {
                FaceFeatureCache.setEngineFeatures(points);
            } else {
                putPoints(id, points);
            }
        }
        @Override
        protected final void updateFeaturePair(String id, FaceLandmarkPair pair) {
            putFeaturePair(id, pair);
        }

        @Override
        protected final void updateFaceFlag(String id, boolean hasFace) {
            setFaceFlag(id, hasFace);
        }
    }
}
