package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.FeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.PointList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.BeautifierEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.BeautifierSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;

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

        private StylistTask(Builder builder) {
            editCenter = builder.editCenter;
            taskInfo = builder.taskInfo;
            callback = builder.callback;
            showBusy = builder.showBusy;
            busyText = builder.busyText;
        }

        public static final class Builder {
            private final DataEditCenter editCenter;
            private final BeautifierTaskInfo taskInfo;
            private FutureCallback<BeautifierTaskInfo> callback;
            private boolean showBusy;
            private int busyText;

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
    private boolean paletteSet;
    private boolean patternSet;
    private boolean colorsSet;
    private boolean taskSet;

    public static Stylist getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private Stylist() {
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

    public static DataEditCenter getEditCenter() {
        return editCenter;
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
     * info once the engine reports it.
     */
    public ListenableFuture<BeautifierTaskInfo> applyTask(final StylistTask task) {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        final BeautifierTaskInfo taskInfo = task.taskInfo;
        final BusySession busy = task.showBusy ? startBusy(task.busyText) : BusySession.EMPTY;
        setEditCenter(task.editCenter);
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
                future.set(info);
            }
        });
        if (task.callback != null) {
            Futures.addCallback(future, task.callback, MoreExecutors.directExecutor());
        }
        BeautifierManager.getInstance().applyWithProgress(BeautifierEditCenter.getInstance().getCurrentSettings(), taskInfo);
        return future;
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
        paletteSet = false;
    }

    public synchronized void resetPattern() {
        patternSet = false;
    }

    public synchronized void resetColors() {
        colorsSet = false;
    }

    public synchronized void resetTask() {
        taskSet = false;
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
}
