package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.FeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.PointList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.ymk.engine.FaceData;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face.StylistFaceUpdater;
import com.cyberlink.youcammakeup.jniproxy.UIImageBuffer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.VenusModelManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.BeautifierEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.BeautifierSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.FaceImageHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.wigpreviewview.WigPreviewManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Applies the edit state of a photo through the makeup engine and keeps what the current
 * editing panel works on: its beauty mode, its edit state and the wig being tried.
 */
public class Stylist {

    /**
     * The wig being tried on.
     */
    public static class WigState {
        private boolean customized;
        private String patternGuid = "";
        private String paletteGuid = "";
        private final Map<String, Boolean> wsSides = new HashMap<>();
        private final Map<String, String> paletteKeys = new HashMap<>();
        private WigPreviewManager.PreviewState previewState;
        private boolean warped;
        private int warpGuide;

        /**
         * The user changed the wig's colors or placement.
         */
        public boolean isCustomized() {
            return customized;
        }

        void setCustomized(boolean customized) {
            this.customized = customized;
        }
    }

    /**
     * The step of the wig creator's placement guide: it counts the warps the user made since the
     * wig was put on.
     */
    public static final class CreatorGuide {
        private final int id;

        CreatorGuide(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Tells which premium patterns (3D eyebrows) may be used: a pattern stays locked unless the
     * purchase check grants access.
     */
    public static final class UnlockManager {
        UnlockManager() {
        }

        public boolean isUnlocked(String patternGuid) {
            return IAPInfo.purchaseCheck.check();
        }
    }

    /**
     * A feature a task renders: its beauty mode and, for modes with several parts, the part.
     */
    public static final class StylistEffect {
        private final BeautyMode beautyMode;
        private final ItemSubType subType;

        StylistEffect(BeautyMode beautyMode) {
            this(beautyMode, ItemSubType.NONE);
        }

        StylistEffect(BeautyMode beautyMode, ItemSubType subType) {
            this.beautyMode = beautyMode;
            this.subType = subType;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public ItemSubType getSubType() {
            return subType;
        }
    }

    /**
     * The motions of the edited face that StatusManager hands to its motion observers.
     */
    public enum MotionName {
    }

    /**
     * One apply of an edit state: the state to put on the photo and the engine task that does
     * it, with what to do around it (a busy indicator, a callback on the result).
     */
    public static final class StylistTask {
        private final DataEditCenter editCenter;
        private final BeautifierTaskInfo taskInfo;
        private final FutureCallback<BeautifierTaskInfo> callback;
        private final boolean showBusy;
        private final int busyText;
        private final StylistEffect effect;
        private final boolean commit;
        private final boolean refresh;
        private final boolean sync;

        private StylistTask(Builder builder) {
            editCenter = builder.editCenter;
            taskInfo = builder.taskInfo;
            callback = builder.callback;
            showBusy = builder.showBusy;
            busyText = builder.busyText;
            effect = builder.effect;
            commit = builder.commit;
            refresh = builder.refresh;
            sync = builder.sync;
        }

        public static final class Builder {
            private final DataEditCenter editCenter;
            private final BeautifierTaskInfo taskInfo;
            private FutureCallback<BeautifierTaskInfo> callback;
            private boolean showBusy;
            private int busyText;
            private StylistEffect effect;
            private boolean commit;
            private boolean refresh;
            private boolean sync;
            private boolean processImage = true;
            private boolean scrollToBottom;
            private boolean paletteSeekbarUsable;
            private boolean applyColor;

            /**
             * The edit state is applied as given; callers pass a copy when they keep editing
             * theirs.
             */
            public Builder(DataEditCenter editCenter, BeautifierTaskInfo taskInfo) {
                this.editCenter = editCenter;
                this.taskInfo = taskInfo;
            }

            /**
             * Told of the result once the engine has applied the task; null for none.
             */
            public Builder setCallback(FutureCallback<BeautifierTaskInfo> callback) {
                this.callback = callback;
                return this;
            }

            /**
             * The editor shows its busy indicator until the task is applied.
             */
            public Builder setShowBusy(boolean showBusy) {
                this.showBusy = showBusy;
                return this;
            }

            /**
             * The string resource the busy indicator shows; 0 for the default text.
             */
            public Builder setBusyText(int busyText) {
                this.busyText = busyText;
                return this;
            }

            /**
             * The feature the task renders; it becomes the stylist's beauty mode while the task
             * runs. Null leaves the mode as it is.
             */
            public Builder setEffect(StylistEffect effect) {
                this.effect = effect;
                return this;
            }

            /**
             * Once applied, the task's edit state becomes the session's edit state.
             */
            public Builder setCommit(boolean commit) {
                this.commit = commit;
                return this;
            }

            /**
             * The engine reloads the photo before it applies the task.
             */
            public Builder setRefresh(boolean refresh) {
                this.refresh = refresh;
                return this;
            }

            /**
             * The callback runs on the thread the engine reports on; otherwise it is posted to
             * the main thread.
             */
            public Builder setSync(boolean sync) {
                this.sync = sync;
                return this;
            }

            /**
             * False for the eye-shadow slider's colour changes; such a task is rendered and
             * reported like any other, so its step reaches the history.
             */
            public Builder setProcessImage(boolean processImage) {
                this.processImage = processImage;
                return this;
            }

            /**
             * The panel's list scrolls to its end once the task is applied.
             */
            public Builder setScrollToBottom(boolean scrollToBottom) {
                this.scrollToBottom = scrollToBottom;
                return this;
            }

            /**
             * The panel's palette seek bar can be used while the task runs.
             */
            public Builder setPaletteSeekbarUsable(boolean paletteSeekbarUsable) {
                this.paletteSeekbarUsable = paletteSeekbarUsable;
                return this;
            }

            /**
             * The hair dye color is put on besides the hair mask.
             */
            public Builder setApplyColor(boolean applyColor) {
                this.applyColor = applyColor;
                return this;
            }

            public StylistTask build() {
                return new StylistTask(this);
            }
        }
    }

    private static final class InstanceHolder {
        private static final Stylist INSTANCE = new Stylist();
    }

    private static volatile BeautyMode beautyMode = BeautyMode.UNDEFINED;
    private static volatile boolean applyEnabled = true;
    private static volatile DataEditCenter editCenter;

    /**
     * The intensity a feature starts with before the user moves its slider.
     */
    private static final int DEFAULT_INTENSITY = 50;

    public final StylistEffect eyeWearEffect = new StylistEffect(BeautyMode.EYE_WEAR);
    public final StylistEffect necklaceEffect = new StylistEffect(BeautyMode.NECKLACE);
    public final StylistEffect earringsEffect = new StylistEffect(BeautyMode.EARRINGS);
    public final StylistEffect hatEffect = new StylistEffect(BeautyMode.HAT);
    public final StylistEffect hairBandEffect = new StylistEffect(BeautyMode.HAIR_BAND);
    public final StylistEffect redEyeRemoval = new StylistEffect(BeautyMode.RED_EYE_REMOVAL);
    public final StylistEffect blemishRemoval = new StylistEffect(BeautyMode.BLEMISH_REMOVAL);
    public final StylistEffect eyeEnlargerEffect = new StylistEffect(BeautyMode.EYE_ENLARGER);
    public final StylistEffect teethWhitener = new StylistEffect(BeautyMode.TEETH_WHITENER);
    public final StylistEffect faceReshaperEffect = new StylistEffect(BeautyMode.FACE_RESHAPER);
    public final StylistEffect eyeSparkleEffect = new StylistEffect(BeautyMode.EYE_SPARKLE);
    public final StylistEffect shineRemoval = new StylistEffect(BeautyMode.SHINE_REMOVAL);
    public final StylistEffect skinSmoother = new StylistEffect(BeautyMode.SKIN_SMOOTHER);
    public final StylistEffect noseContourEffect = new StylistEffect(BeautyMode.CONTOUR_NOSE);
    public final StylistEffect eyeBagRemovalEffect = new StylistEffect(BeautyMode.EYE_BAG_REMOVAL);
    public final StylistEffect contourEffect = new StylistEffect(BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR);
    public final StylistEffect highlightEffect = new StylistEffect(BeautyMode.FACE_CONTOUR, ItemSubType.HIGHLIGHT);
    public final StylistEffect eyelinerEffect = new StylistEffect(BeautyMode.EYE_LINES);

    /**
     * The callback panels give their tasks: a failed apply is logged, a cancelled one is not.
     */
    public final FutureCallback<BeautifierTaskInfo> taskCallback = new FutureCallback<BeautifierTaskInfo>() {
        @Override
        public void onSuccess(BeautifierTaskInfo result) {
        }

        @Override
        public void onFailure(Throwable t) {
            if (!(t instanceof java.util.concurrent.CancellationException)) {
                Log.e("Stylist", "apply task", t);
            }
        }
    };

    private static final Executor MAIN_THREAD = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    private WigState wigState;
    private PointList firstContour;
    private PointList secondContour;
    private FeaturePoints featurePoints;
    private Rect faceBounds;
    private float faceAngle;
    private boolean pending;
    private boolean globalMode;
    private boolean fullRefresh;
    private boolean colorChanged;
    private boolean applied;
    private boolean taskSet;
    private final Set<SettableFuture<BeautifierTaskInfo>> pendingTasks = new HashSet<>();
    private final Set<BeautyMode> disabledModes = EnumSet.noneOf(BeautyMode.class);
    private boolean makeupEnabled = true;
    private SkuUnit2.PatternHolder pattern;
    private SkuUnit2.PaletteHolder palette;
    private List<YMKPrimitiveData.ColorValue> colors;
    private List<Integer> intensities;
    private float shine;
    private final Map<String, YMKPrimitiveData.Mask> masks = new HashMap<>();
    private boolean selectionChanged;
    private int faceIndex;
    private String sessionPath = "";
    private final UnlockManager unlockManager = new UnlockManager();
    private int skinColor;
    private int hairColor;
    private int gender;
    private int age;
    private int race;

    /**
     * Builds the compare pictures and thumbnails off the main thread.
     */
    private static final Executor BITMAP_EXECUTOR = Executors.newSingleThreadExecutor();

    public static Stylist getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private Stylist() {
    }

    /**
     * The face points, landmark pairs and face flags stored per look ID.
     */
    public StylistFaceUpdater.OriginalLooksFaceMap getOriginalLooksFaceMap() {
        return StylistFaceUpdater.OriginalLooksFaceMap.INSTANCE;
    }

    /**
     * The face points, landmark pairs and face flags stored per eyebrow pattern ID.
     */
    public StylistFaceUpdater.EyebrowFaceMap getEyebrowFaceMap() {
        return StylistFaceUpdater.EyebrowFaceMap.INSTANCE;
    }

    public static void setBeautyMode(BeautyMode mode) {
        beautyMode = mode != null ? mode : BeautyMode.UNDEFINED;
    }

    public static BeautyMode getBeautyMode() {
        return beautyMode;
    }

    public static void setApplyEnabled(boolean enabled) {
        applyEnabled = enabled;
    }

    public static boolean isApplyEnabled() {
        return applyEnabled;
    }

    public static void setEditCenter(DataEditCenter center) {
        editCenter = center;
    }

    /** The center handed over, or else the one the panels are editing now. */
    public static DataEditCenter getEditCenter() {
        return editCenter != null ? editCenter : StatusManager.getInstance().getDataEditor();
    }

    /**
     * Lets go of the edit state and the wig of the closed session.
     */
    public static void releaseResources() {
        editCenter = null;
        getInstance().resetWig();
        getInstance().clearPending();
    }

    /**
     * Puts the task's edit state on the photo: it becomes the current edit state and the engine
     * renders the current beautifier setting with the task's info. The future completes with that
     * info once the engine reports it; {@link #cancelPendingTasks()} cancels it before that.
     */
    public ListenableFuture<BeautifierTaskInfo> applyTask(final StylistTask task) {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        final BeautifierTaskInfo taskInfo = task.taskInfo;
        if (task.effect != null) {
            setBeautyMode(task.effect.getBeautyMode());
        }
        setEditCenter(task.editCenter);
        if (task.callback != null) {
            Futures.addCallback(future, task.callback, task.sync ? MoreExecutors.directExecutor() : MAIN_THREAD);
        }
        if (task.commit) {
            Futures.addCallback(future, new FutureCallback<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo result) {
                    StatusManager.getInstance().setDataEditCenter(task.editCenter);
                }

                @Override
                public void onFailure(Throwable t) {
                }
            }, MoreExecutors.directExecutor());
        }
        final BusySession busy = task.showBusy ? startBusy(task.busyText) : BusySession.EMPTY;
        synchronized (this) {
            pendingTasks.add(future);
            pending = true;
        }
        // The engine reports the same info instance it was given, so the listener matches by
        // identity and leaves other tasks' results alone.
        BeautifierManager.getInstance().addListener(new BeautifierManager.BeautifierListener() {
            @Override
            public void onBeautified(BeautifierTaskInfo info) {
                if (info != taskInfo) {
                    return;
                }
                BeautifierManager.getInstance().removeListener(this);
                busy.close();
                synchronized (Stylist.this) {
                    pendingTasks.remove(future);
                    pending = !pendingTasks.isEmpty();
                }
                future.set(info);
                reloadView();
            }
        });
        if (task.refresh) {
            BeautifierManager.getInstance().requestRefresh();
        }
        BeautifierManager.getInstance().applyWithProgress(BeautifierEditCenter.getInstance().getCurrentSettings(), taskInfo);
        return future;
    }

    /**
     * Applies the info to the current edit state. False, with nothing run, while applying is off,
     * no edit state is set or the current beauty mode is switched off.
     */
    public boolean applyTask(BeautifierTaskInfo info) {
        final DataEditCenter center = getEditCenter();
        if (!isReady() || center == null || !isBeautyModeEnabled(getBeautyMode())) {
            return false;
        }
        applyTask(new StylistTask.Builder(center, info).setCallback(taskCallback).build());
        return true;
    }

    /**
     * Ready to apply: applying is on and an edit state is set.
     */
    public boolean isReady() {
        return applyEnabled && getEditCenter() != null;
    }

    /**
     * The tasks not yet applied are cancelled: their callbacks hear of the cancel, and a result
     * the engine still reports later is dropped.
     */
    public void cancelPendingTasks() {
        final List<SettableFuture<BeautifierTaskInfo>> tasks;
        synchronized (this) {
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
            pending = false;
        }
        for (SettableFuture<BeautifierTaskInfo> future : tasks) {
            future.cancel(false);
        }
    }

    /**
     * The next apply reloads the photo, so it is rendered from the start.
     */
    public void refresh() {
        BeautifierManager.getInstance().requestRefresh();
    }

    /**
     * The editor's photo view loads the finished render; its buffer-ready call is what a slider
     * waits for to end its busy session or to apply a drag released while the task ran.
     */
    private static void reloadView() {
        final EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity != null && activity.getPanZoomViewer() != null) {
            final ImageLoader.Options options = new ImageLoader.Options();
            options.forceReload = true;
            activity.getPanZoomViewer().reload(ImageLoader.BufferName.curView, options);
        }
    }

    private static BusySession startBusy(int busyText) {
        final EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        return activity != null ? activity.startBusySession(0, busyText) : BusySession.EMPTY;
    }

    /**
     * A new holder for a saved image state: a copy of the current edit state, so later edits do
     * not reach the saved one, and the beautifier setting the photo has now.
     */
    public DataEditHolder getDataEditHolder() {
        final DataEditHolder holder = new DataEditHolder();
        final DataEditCenter current = getEditCenter();
        if (current != null) {
            holder.setDataEditCenter(new DataEditCenter(current));
        }
        holder.setSettings(new BeautifierSettings(BeautifierEditCenter.getInstance().getCurrentSettings()));
        return holder;
    }

    public synchronized void setFirstContour(PointList points) {
        firstContour = VenusHelper.copyPoints(points);
    }

    public synchronized void setSecondContour(PointList points) {
        secondContour = VenusHelper.copyPoints(points);
    }

    /**
     * The feature points of the face being edited. With refresh, the next apply reloads the photo,
     * so the engine works on the new points.
     */
    public synchronized void setFeaturePoints(FeaturePoints points, boolean refresh) {
        featurePoints = FaceData.copyFeaturePoints(points);
        if (refresh) {
            BeautifierManager.getInstance().requestRefresh();
        }
    }

    /**
     * A copy of the feature points of the face being edited, or null before a face is set.
     */
    public synchronized FeaturePoints getFeaturePoints() {
        return FaceData.copyFeaturePoints(featurePoints);
    }

    /**
     * The bounds and the roll angle of the face being edited.
     */
    public synchronized void setFaceGeometry(Rect bounds, float angle) {
        faceBounds = bounds != null ? new Rect(bounds) : null;
        faceAngle = angle;
    }

    public synchronized WigState getWigState() {
        return wigState;
    }

    public synchronized void clearPending() {
        pending = false;
    }

    /**
     * True while a task handed to the engine has not been reported back yet.
     */
    public synchronized boolean isPending() {
        return pending;
    }

    public synchronized void setGlobalMode(boolean globalMode) {
        this.globalMode = globalMode;
    }

    public synchronized void setFullRefresh(boolean fullRefresh) {
        this.fullRefresh = fullRefresh;
    }

    public synchronized void resetWig() {
        wigState = null;
    }

    public synchronized void resetPalette() {
        palette = null;
    }

    public synchronized void resetPattern() {
        pattern = null;
    }

    public synchronized void resetColors() {
        colors = null;
    }

    public synchronized void resetTask() {
        taskSet = false;
    }

    /**
     * The selection made since the last task is the one the next task applies.
     */
    public synchronized void prepareTask() {
        taskSet = true;
    }

    /**
     * Forgets the selection the panel made: pattern, palette, colors, intensities, shine and the
     * accessory masks.
     */
    public synchronized void resetState() {
        pattern = null;
        palette = null;
        colors = null;
        intensities = null;
        shine = 0;
        masks.clear();
        selectionChanged = false;
        taskSet = false;
    }

    public synchronized void setPattern(SkuUnit2.PatternHolder pattern) {
        this.pattern = pattern;
        selectionChanged = true;
    }

    public synchronized SkuUnit2.PatternHolder getPattern() {
        return pattern;
    }

    /**
     * The style name of the pattern: its name, or its id when it has none ("" for no pattern).
     */
    public static String toStyleName(String patternId) {
        if (TextUtils.isEmpty(patternId)) {
            return "";
        }
        final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(patternId);
        return pattern != null && !TextUtils.isEmpty(pattern.getName()) ? pattern.getName() : patternId;
    }

    public synchronized void setPalette(SkuUnit2.PaletteHolder palette) {
        this.palette = palette;
        selectionChanged = true;
    }

    public synchronized void setColors(List<YMKPrimitiveData.ColorValue> colors) {
        this.colors = colors != null ? new ArrayList<>(colors) : null;
        selectionChanged = true;
    }

    /**
     * One intensity per color.
     */
    public synchronized void setIntensities(List<Integer> intensities) {
        this.intensities = intensities != null ? new ArrayList<>(intensities) : null;
        selectionChanged = true;
    }

    /**
     * A single intensity for all colors.
     */
    public synchronized void setIntensity(int intensity) {
        setIntensities(Collections.singletonList(intensity));
    }

    /**
     * The first intensity set, or the default one before any is set.
     */
    public synchronized int getIntensity() {
        return intensities != null && !intensities.isEmpty() ? intensities.get(0) : DEFAULT_INTENSITY;
    }

    public int getDefaultIntensity() {
        return DEFAULT_INTENSITY;
    }

    public synchronized void setShine(float shine) {
        this.shine = shine;
        selectionChanged = true;
    }

    /**
     * The mask of the accessory pattern; null clears it.
     */
    public synchronized void setMask(String pattern, YMKPrimitiveData.Mask mask) {
        if (mask == null) {
            masks.remove(pattern);
        } else {
            masks.put(pattern, mask);
        }
        selectionChanged = true;
    }

    public synchronized YMKPrimitiveData.Mask getMask(String pattern) {
        return masks.get(pattern);
    }

    /**
     * A new edit state of the selection: the pattern's sku, the pattern and palette, the colors
     * and the first intensity.
     */
    public synchronized DataEditCenter.EditCenterListener createEditState() {
        return new DataEditCenter.EditCenterListener(
                pattern != null ? pattern.getMetadata() : null,
                pattern != null ? pattern.getId() : "",
                palette != null ? palette.getId() : "",
                null,
                colors != null ? new ArrayList<>(colors) : null,
                getIntensity());
    }

    /**
     * Takes over the selection made since the last commit, whether or not the caller goes on to
     * apply it (enable); true when it changed.
     */
    public synchronized boolean commitChanges(boolean enable) {
        final boolean changed = selectionChanged || colorChanged;
        selectionChanged = false;
        colorChanged = false;
        return changed;
    }

    public synchronized void setBeautyModeEnabled(BeautyMode mode, boolean enabled) {
        if (enabled) {
            disabledModes.remove(mode);
        } else {
            disabledModes.add(mode);
        }
    }

    public synchronized boolean isBeautyModeEnabled(BeautyMode mode) {
        return !disabledModes.contains(mode);
    }

    /**
     * With makeup off, only the face shape is worked on (the hair mask detection).
     */
    public synchronized void setMakeupEnabled(boolean makeupEnabled) {
        this.makeupEnabled = makeupEnabled;
    }

    /**
     * Hair colors need the photo's hair mask, and none was detected yet.
     */
    public boolean needsHairMask() {
        return HairDyeMaskSource.getMaskPath() == null;
    }

    /**
     * Starts the wig panel's state from the session's wig setting on the given face.
     */
    public synchronized void initFromSession(DataEditCenter session, int faceIndex) {
        this.faceIndex = faceIndex;
        wigState = new WigState();
        final DataEditCenter.WigSetting setting = session != null ? session.getWigSetting() : null;
        if (setting != null) {
            wigState.patternGuid = setting.getPatternGuid() != null ? setting.getPatternGuid() : "";
            wigState.paletteGuid = setting.getPaletteGuid() != null ? setting.getPaletteGuid() : "";
            wigState.wsSides.put(wigState.patternGuid, setting.isWsSide());
            wigState.paletteKeys.put(wigState.patternGuid, wigState.paletteGuid);
            wigState.customized = setting.isCustomized();
            setIntensity((int) setting.getIntensity());
        }
    }

    private WigState wig() {
        if (wigState == null) {
            wigState = new WigState();
        }
        return wigState;
    }

    public synchronized void setPatternPalette(String patternGuid, String paletteGuid) {
        wig().patternGuid = patternGuid;
        wig().paletteGuid = paletteGuid;
        wig().paletteKeys.put(patternGuid, paletteGuid);
    }

    /**
     * The palette guid last put on with the wig pattern, else the pattern's own palette; "" when it has none.
     */
    public synchronized String getPaletteKey(String patternGuid) {
        final String key = wig().paletteKeys.get(patternGuid);
        return key != null ? key : PanelDataCenter.getPaletteIdForPattern(patternGuid);
    }

    /**
     * Whether the wig of the pattern is worn on the side.
     */
    public synchronized void setWsSide(String patternGuid, boolean wsSide) {
        wig().wsSides.put(patternGuid, wsSide);
    }

    public synchronized void setCustomized(boolean customized) {
        wig().setCustomized(customized);
    }

    /**
     * The place and size the user gave the wig; null when no wig is loaded.
     */
    public synchronized void setPreviewState(WigPreviewManager.PreviewState previewState) {
        wig().previewState = previewState;
    }

    /**
     * Whether the user warped the wig, and the step of the creator guide reached.
     */
    public synchronized void setWarpState(boolean warped, int guide) {
        wig().warped = warped;
        wig().warpGuide = guide;
    }

    public synchronized CreatorGuide getCreatorGuide() {
        return new CreatorGuide(wig().warpGuide);
    }

    /**
     * The wig setting of the selection: the pattern and palette, the colors, the intensity, the
     * side and customized switches.
     */
    public synchronized DataEditCenter.WigSetting getWigSetting() {
        final WigState state = wig();
        final String patternGuid = pattern != null ? pattern.getId() : state.patternGuid;
        final String paletteGuid = palette != null ? palette.getId() : state.paletteGuid;
        final Boolean wsSide = state.wsSides.get(patternGuid);
        return new DataEditCenter.WigSetting(pattern != null ? pattern.getMetadata() : null, patternGuid, paletteGuid,
                colors != null ? new ArrayList<>(colors) : null, getIntensity(), patternGuid, null,
                wsSide != null && wsSide, state.isCustomized());
    }

    /**
     * Makes the folder the wig's edit session files go to, under the global session folder.
     */
    public synchronized void prepareSession() {
        final File folder = new File(StatusManager.getGlobalSessionPath(), "wig_" + faceIndex);
        if (folder.isDirectory() || folder.mkdirs()) {
            sessionPath = folder.getAbsolutePath();
        } else {
            Log.e("Stylist", "cannot make the wig session folder " + folder);
            sessionPath = "";
        }
    }

    /**
     * The folder of the wig's edit session; empty before it is prepared.
     */
    public synchronized String getSessionPath() {
        return sessionPath;
    }

    /**
     * Marks the wig's colors as changed by the user.
     */
    public synchronized void setColorChanged(boolean colorChanged) {
        this.colorChanged = colorChanged;
        if (colorChanged) {
            if (wigState == null) {
                wigState = new WigState();
            }
            wigState.setCustomized(true);
        }
    }

    public synchronized void setApplied(boolean applied) {
        this.applied = applied;
    }

    public UnlockManager getUnlockManager() {
        return unlockManager;
    }

    /**
     * The attributes of the face being edited, as the face detection gave them.
     */
    public synchronized void setSkinColor(int skinColor) {
        this.skinColor = skinColor;
    }

    public synchronized void setHairColor(int hairColor) {
        this.hairColor = hairColor;
    }

    /**
     * With refresh, the next apply reloads the photo, so the engine works on the new gender.
     */
    public synchronized void setGender(int gender, boolean refresh) {
        this.gender = gender;
        if (refresh) {
            BeautifierManager.getInstance().requestRefresh();
        }
    }

    public synchronized void setAgeAndRace(int age, int race) {
        this.age = age;
        this.race = race;
    }

    /**
     * Forgets the feature points and contours of the last face.
     */
    public synchronized void resetFeatureCache() {
        featurePoints = null;
        firstContour = null;
        secondContour = null;
    }

    /**
     * Forgets that an effect was applied; pending tasks are cancelled.
     */
    public void resetEffectCache() {
        cancelPendingTasks();
        setApplied(false);
    }

    public synchronized void resetMaskCache() {
        masks.clear();
    }

    public synchronized void resetColorCache() {
        colors = null;
        colorChanged = false;
    }

    /**
     * Lets go of the rendered buffers every editing session shares.
     */
    public static void clearSharedCache() {
        BeautifierManager.getInstance().clearBuffersAsync();
    }

    /**
     * The preview is rendered from the start on the next apply.
     */
    public void resetPreview() {
        BeautifierManager.getInstance().requestRefresh();
    }

    /**
     * Takes over the feature points of the face the status manager has focused, for the next
     * apply.
     */
    public void updateFaceFeatures() {
        final List<FaceData> faces = StatusManager.getInstance().getDetectedFaces();
        final int index = VenusHelper.findMainFaceIndex(faces);
        if (index >= 0) {
            final FaceData face = faces.get(index);
            setFaceGeometry(face.getFaceInfo().getBounds(), face.getFaceInfo().getAngle());
        }
    }

    /**
     * The photo is rendered again for the face now set.
     */
    public void refreshFaceState() {
        BeautifierManager.getInstance().requestRefresh();
    }

    /**
     * Forgets the face of the last photo: its feature points, contours and geometry.
     */
    public synchronized void resetFaceData() {
        resetFeatureCache();
        faceBounds = null;
        faceAngle = 0;
    }

    /**
     * The engine drops what it keeps of the last render.
     */
    public void clearEngineCache() {
        VenusModelManager.getModel().clearMakeupCache();
    }

    public void clearFaceCache() {
        resetFaceData();
    }

    /**
     * Forgets the look the panels selected: pattern, palette, colors and masks.
     */
    public void clearLookCache() {
        resetState();
    }

    /**
     * The part of the bitmap around the face being edited, in a new bitmap; with enlargeFaceArea
     * the part reaches past the face. Without a face a copy of the whole bitmap.
     */
    public static Bitmap cropToFace(Bitmap bitmap, boolean enlargeFaceArea) {
        final Rect face;
        synchronized (getInstance()) {
            face = getInstance().faceBounds != null ? new Rect(getInstance().faceBounds) : null;
        }
        if (face == null || face.isEmpty()) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        return FaceImageHelper.getFaceImage(bitmap, face, UIImageOrientation.ImageRotate0, enlargeFaceArea, true);
    }

    /**
     * The thumbnail of the look being saved (captureThumbnail); cancelled at once when the
     * checker no longer passes (its screen is gone).
     */
    public ListenableFuture<Bitmap> getMyLookThumbnail(com.pf.common.utility.PermissionChecker checker) {
        if (!checker.pass()) {
            return Futures.immediateCancelledFuture();
        }
        return captureThumbnail();
    }

    /**
     * The picture of the look on the edited photo, as the photo is shown now; with cropToFace only
     * the part around the face. Cancelled at once when the checker no longer passes (its screen is
     * gone); fails when the photo has no image.
     */
    public ListenableFuture<Bitmap> renderLookImage(com.pf.common.utility.PermissionChecker checker, boolean cropToFace) {
        if (!checker.pass()) {
            return Futures.immediateCancelledFuture();
        }
        final ListenableFutureTask<Bitmap> task = ListenableFutureTask.create(() -> {
            final Bitmap photo = copyImage(ViewEngine.getInstance().getImageHolder(
                    StatusManager.getInstance().getImageId(), 1.0, null));
            if (!cropToFace) {
                return photo;
            }
            try {
                return cropToFace(photo, true);
            } finally {
                photo.recycle();
            }
        });
        BITMAP_EXECUTOR.execute(task);
        return task;
    }

    /**
     * A thumbnail of the edited photo: the part around the face, as the photo is shown now.
     * Fails when the photo has no image.
     */
    public ListenableFuture<Bitmap> captureThumbnail() {
        final ListenableFutureTask<Bitmap> task = ListenableFutureTask.create(() -> {
            final Bitmap photo = copyImage(ViewEngine.getInstance().getImageHolder(
                    StatusManager.getInstance().getImageId(), 1.0, null));
            try {
                return cropToFace(photo, true);
            } finally {
                photo.recycle();
            }
        });
        BITMAP_EXECUTOR.execute(task);
        return task;
    }

    /**
     * The picture the compare button shows: the original photo of the session with the center's
     * look rendered on it by the engine (preview: scaled down to fit the screen it is shown on).
     * The stand-in engine draws no makeup, so the photo stays as it was loaded. Fails when the
     * photo has no image.
     */
    public ListenableFuture<Bitmap> createCompareBitmap(boolean preview, DataEditCenter center) {
        final ListenableFutureTask<Bitmap> task = ListenableFutureTask.create(() -> {
            final ImageHolder original = StatusManager.getInstance().getOrCreateImageState(StatusManager.getInstance().getImageId())
                    .getOriginalState().getImage();
            final double scale = preview && original != null ? previewScale(original) : 1.0;
            final ImageHolder image = scale < 1.0 ? original.scale(scale) : original;
            final Bitmap bitmap;
            try {
                bitmap = copyImage(image);
            } finally {
                if (image != original && image != null) {
                    image.release();
                }
            }
            synchronized (VenusHelper.getInstance().lock) {
                VenusModelManager.getModel().applyEffect(new UIImageBuffer(bitmap), center, true);
            }
            return bitmap;
        });
        BITMAP_EXECUTOR.execute(task);
        return task;
    }

    /** The scale that fits the image into the screen; 1 when it fits already. */
    private static double previewScale(ImageHolder image) {
        final android.util.DisplayMetrics metrics = Globals.getInstance().getResources().getDisplayMetrics();
        if (image.getWidth() <= 0 || image.getHeight() <= 0) {
            return 1.0;
        }
        return Math.min(1.0, Math.min((double) metrics.widthPixels / image.getWidth(), (double) metrics.heightPixels / image.getHeight()));
    }

    private static Bitmap copyImage(ImageHolder holder) {
        if (holder == null || holder.getWidth() <= 0 || holder.getHeight() <= 0) {
            throw new IllegalStateException("the photo has no image");
        }
        final Bitmap bitmap = Bitmap.createBitmap((int) holder.getWidth(), (int) holder.getHeight(),
                Bitmap.Config.ARGB_8888);
        holder.copyToBitmap(bitmap);
        return bitmap;
    }
}
