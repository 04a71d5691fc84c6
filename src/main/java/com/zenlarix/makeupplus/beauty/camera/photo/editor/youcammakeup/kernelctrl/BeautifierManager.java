/*
 * Runs the makeup engine and accessory drawing for the editor's current photo on one background
 * worker and reports each result to listeners. Every task (preview apply, full-resolution export,
 * sample export, image switch, buffer clearing) is queued on the same single-thread executor. They
 * therefore run one at a time in submission order and share the cached source, engine-output and
 * accessory holders, which are replaced under the manager's monitor. Engine progress is polled on
 * a separate handler thread and published through a replayed observable. That observable reaches
 * 100 once accessories and any watermark are drawn, and simply completes when a run fails. Image
 * changes from StatusManager queue a switch that resets the engine and drops the cached holders,
 * so the next apply reloads its source.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.a_2;
import com.cyberlink.youcammakeup.jniproxy.aa;
import com.cyberlink.youcammakeup.jniproxy.ab;
import com.cyberlink.youcammakeup.jniproxy.ad;
import com.cyberlink.youcammakeup.jniproxy.af;
import com.cyberlink.youcammakeup.jniproxy.ay;
import com.cyberlink.youcammakeup.jniproxy.ba;
import com.cyberlink.youcammakeup.jniproxy.bb;
import com.cyberlink.youcammakeup.jniproxy.be;
import com.cyberlink.youcammakeup.jniproxy.p;
import com.cyberlink.youcammakeup.jniproxy.s;
import com.cyberlink.youcammakeup.jniproxy.t;
import com.cyberlink.youcammakeup.jniproxy.u;
import com.cyberlink.youcammakeup.jniproxy.v;
import com.cyberlink.youcammakeup.jniproxy.w_2;
import com.cyberlink.youcammakeup.jniproxy.x;
import com.cyberlink.youcammakeup.jniproxy.y;
import com.cyberlink.youcammakeup.jniproxy.z;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.BaseVenus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.VenusModelManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.MemoryDumper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.AccessorySetting;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.BeautifierSetting;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DevelopSetting;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DevelopSettingStore;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face.FaceDataUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AppDataCleaner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.WatermarkToolbar;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;
import com.pf.common.utility.r;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.subjects.ReplaySubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import w.dialogs.AlertDialog;

/**
 * One shared instance is reached through getInstance, and it observes StatusManager image changes
 * from the moment it is constructed.
 */
public final class BeautifierManager implements StatusManager.ImageChangeObserver {

    /**
     * onBeautified is called with the same BeautifierTaskInfo object an apply or export task was
     * started with, so a caller can recognise its own request by identity, as applyAsync does.
     */
    public interface BeautifierListener extends r.b_2 {
        void onBeautified(BeautifierTaskInfo taskInfo);
    }

    /**
     * Result of a sample export: needsExport is the success flag that onPostExecute reports, and
     * buffer holds the rendered image, left null on every failure path.
     */
    private static final class ExportResult {
        boolean needsExport;
        ImageHolder buffer;
    }

    /**
     * Holder idiom: the instance is created when this nested class is first touched, which is on
     * the first getInstance call, and class initialization guarantees that happens once.
     */
    private static final class SingletonHolder {
        private static final BeautifierManager instance = new BeautifierManager();
    }

    public static BeautifierManager getInstance() {
        return BeautifierManager.SingletonHolder.instance;
    }

    /**
     * The engine model is fetched once when the class initializes and is shared by every task,
     * including the progress polling.
     */
    private static final BaseVenus venus = VenusModelManager.getModel();
    private long imageId = -1L;
    /**
     * Every task is queued here, so tasks never overlap and run in submission order; an image
     * switch takes effect before any apply queued after it, but only after applies queued before
     * it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(ThreadFactories.b("BeautifierManager"));
    /**
     * Started in the constructor; each progress task builds a Handler on this thread's looper so
     * polling runs while the worker is blocked inside the engine call.
     */
    private final HandlerThread progressThread = new HandlerThread("QueryVenusProgressThread");
    private final r listeners = new r();
    private final AtomicBoolean refreshRequested = new AtomicBoolean(false);

    /**
     * Preview-resolution source image. It is loaded by the first apply that finds it null and
     * reused by later applies until releaseBuffers drops it.
     */
    private ImageHolder srcBuffer;
    /**
     * Engine output of the latest ApplyTask, rebuilt from srcBuffer's bitmap on every run.
     */
    private ImageHolder venusBuffer;
    /**
     * Engine output with accessories drawn over it; ApplyTask rebuilds it from venusBuffer on each
     * run, and it is the preferred holder for display.
     */
    private ImageHolder accessoryBuffer;
    /**
     * Counts ApplyTasks that are queued or running; only ApplyTask's onPreExecute and
     * onPostExecute change it, and exports do not count.
     */
    private int pendingTasks;
    /**
     * True while an apply or export body runs on the worker. It is cleared on each exit path,
     * including the catch in doInBackground, and onPostExecute checks it before replacing the
     * displayed image.
     */
    private boolean applying;

    /**
     * Registers for image changes, then starts the polling thread; the thread must be running
     * before any task is constructed, because each task's Handler needs its looper.
     */
    public BeautifierManager() {
        DebugTrace.TraceSection section = DebugTrace.begin("BeautifierManager", " - construct BeautifierManager");
        DebugTrace.TraceSection registerSection = DebugTrace.begin(
                "BeautifierManager",
                " - BeautifierManager - StatusManager.getInstance().registerImageIDObserver");
        StatusManager.getInstance().addImageChangeObserver(this);
        registerSection.close();
        progressThread.start();
        section.close();
    }

    /**
     * Passes the listeners field a callback that calls onBeautified with this taskInfo; the tasks
     * call it from onPostExecute.
     */
    private void notifyListeners(final BeautifierTaskInfo taskInfo) {
        listeners.a(BeautifierListener.class, new r.a_2<BeautifierListener>() {
            @Override
            public void a(BeautifierListener listener) {
                listener.onBeautified(taskInfo);
            }
        });
    }

    /**
     * Hands a makeup state that is already on the photo back to the listeners (a page opened over
     * the editor has closed): they hear it as a finished preview run of that state's look. The
     * state is null until a look has been applied.
     */
    public void notifyListeners(DataEditCenter center) {
        // The look id comes from the state when there is one and is otherwise null; the info is
        // marked successful before dispatch so listeners treat it like a finished preview.
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().preview().look()
                .lookId(center != null ? center.getLookGuid() : null).build();
        taskInfo.setSuccessful(true);
        notifyListeners(taskInfo);
    }

    public void addListener(BeautifierListener listener) {
        listeners.a(BeautifierListener.class, listener);
    }

    public void removeListener(BeautifierListener listener) {
        listeners.b(BeautifierListener.class, listener);
    }

    /**
     * Queues two tasks: SwitchImageTask resets the engine and drops cached holders, then
     * SetImageIdTask stores the id again and may reset the engine once more. An apply that is
     * already queued still runs on the old image first.
     */
    public void switchImage(final long imageId) {
        new SwitchImageTask().executeOnExecutor(executor, new Long[]{imageId});
        new SetImageIdTask().executeOnExecutor(executor, new Long[]{imageId});
        refreshRequested.set(true);
    }

    @Override
    public void onImageChanged(long imageID, Object obj, UUID uuid) {
        switchImage(imageID);
    }

    /**
     * @return an observable which emits progress updates, and completes when the beautification is finished.
     */
    public io.reactivex.Observable<Integer> applyWithProgress(BeautifierSetting setting, BeautifierTaskInfo taskInfo) {
        // taskInfo.isRendered() picks the full-resolution export path.
        AbstractBeautifierTask task = taskInfo.isRendered() ? new ExportTask(taskInfo) : new ApplyTask(taskInfo);
        // The task's subject already holds 0 from its constructor and replays the latest value, so
        // a subscriber attached after this returns gets a value at once.
        task.executeOnExecutor(executor, setting);
        return task.progressObservable();
    }

    public void requestRefresh() {
        refreshRequested.set(true);
    }

    private void releaseBuffers() {
        // Runs under the manager's monitor, the same lock the tasks take when they replace these
        // holders. Setting each field to null makes the next ApplyTask load a fresh source instead
        // of reusing a released one.
        synchronized (this) {
            if (srcBuffer != null) {
                srcBuffer.release();
                srcBuffer = null;
            }
            if (venusBuffer != null) {
                venusBuffer.release();
                venusBuffer = null;
            }
            if (accessoryBuffer != null) {
                accessoryBuffer.release();
                accessoryBuffer = null;
            }
        }
    }

    public void clearBuffersAsync() {
        // Queued like every other task, so the holders are released only after the tasks submitted
        // before it have finished.
        new ClearBuffersTask().executeOnExecutor(executor, new Long[]{imageId});
    }

    private void setViewEngineSource(boolean useAccessory, BufferSource source) {
        try {
            // Shows the accessory holder when asked for and backed by a native buffer, and
            // otherwise the engine output. ApplyTask's post-execute step always passes true, so
            // the accessory copy is shown whenever it exists.
            if (useAccessory && source.getAccessoryBuffer() != null && source.getAccessoryBuffer().getNativeBuffer() != null) {
                ViewEngine.getInstance().putImageHolder(imageId, source.getAccessoryBuffer());
            } else {
                ViewEngine.getInstance().putImageHolder(imageId, source.getVenusBuffer());
            }
        } catch (IllegalArgumentException e) {
            Log.e("BeautifierManager", "setViewEngineSourceBuffer IllegalArgumentException !!!");
        }
    }

    public boolean isApplying() {
        return applying;
    }

    /**
     * Reflects ApplyTasks only; full exports and sample exports never change the count.
     */
    public boolean hasPendingTasks() {
        return pendingTasks > 0;
    }

    public ListenableFuture<BeautifierTaskInfo> applyAsync(BeautifierSetting setting) {
        // Completed by the one-shot listener below when this exact task reports back.
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        // Built per call so the listener can match it by identity.
        final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().preview().applyAll().makeup().build();
        addListener(new BeautifierListener() {
            @Override
            public void onBeautified(BeautifierTaskInfo info) {
                // Identity check: notifications for any other task pass through without effect,
                // even if their info looks equal.
                if (info != taskInfo) {
                    return;
                }
                // Removed before the future is set, so this listener cannot fire again or stay in
                // the listeners field.
                removeListener(this);
                future.set(info);
            }
        });
        // A new BeautifierSetting built from the argument is passed, since ApplyTask writes
        // aligned face data back into the setting it receives.
        applyWithProgress(new BeautifierSetting(setting), taskInfo);
        return future;
    }

    private abstract class AbstractBeautifierTask extends ProgressAsyncTask<Boolean> {

        /**
         * A NotAnError created at construction and logged both then and in onPostExecute, so both
         * log entries carry the stack of whoever created the task.
         */
        private final Throwable marker;

        AbstractBeautifierTask(BeautifierTaskInfo taskInfo) {
            super(taskInfo, progressThread);
            final String msg = "AbstractBeautifierTask<init>=" + this;
            marker = new NotAnError();
            Log.b("BeautifierManager_#141656", msg, marker);
        }

        abstract boolean apply(BeautifierSetting setting);

        abstract BufferSource createResultSource();

        /**
         * Gives the original state's image from the current image state, or null when there is no
         * original state.
         */
        ImageHolder loadSourceBufferFromCache() {
            return EditorFacade.statusManager.getCurrentImageState().getOriginalState() != null
                    ? EditorFacade.statusManager.getCurrentImageState().getOriginalState().getImage()
                    : null;
        }

        /**
         * First tries the edited file under StatusManager.getGlobalSessionPath(), then a full-scale render from
         * ViewEngine. The result can still be null.
         */
        ImageHolder loadSourceBufferFromEditor() {
            // The id is read from StatusManager here, not from the manager's imageId field.
            long imageId = StatusManager.getInstance().getImageId();
            ImageStateProvider state = EditorFacade.statusManager.getCurrentImageState();
            ImageHolder srcBuffer = null;
            if (state != null) {
                if (state.getCurrentState() != null && state.getCurrentState().getFilePath() != null) {
                    // Example: a current-state path of edit/1.jpg loads that name under the global
                    // session path; if that load gives null, the code falls through to the render
                    // below.
                    srcBuffer = BitmapLoader.loadImageFile(
                            StatusManager.getGlobalSessionPath() + "/" + state.getCurrentState().getFilePath(),
                            false
                    );
                }
            }

            if (srcBuffer == null) {
                // The fallback renders the image at scale 1.0 using the develop setting stored for
                // this id.
                DevelopSetting develop_setting = DevelopSettingStore.getInstance().getSetting(imageId, true);
                srcBuffer = ViewEngine.getInstance().getImageHolder(imageId, 1.0D, develop_setting);
            }

            Object beautyMode = StatusManager.getInstance().getBeautyMode();
            Log.b("BeautifierManager", "BeautifierManager BeautifierTask doInbackground imageID = " + imageId +
                    ", BeautyMode = " + (beautyMode == null ? "null" : beautyMode) +
                    ", buffer wrapper is null = " + (srcBuffer == null));
            return srcBuffer;
        }

        @Override
        protected final Boolean doInBackground(BeautifierSetting... args) {
            final DebugTrace.TraceSection task = DebugTrace.begin("BeautifierManager", "AbstractBeautifierTask::doInBackground");
            boolean res = false;
            final DebugTrace.TraceSection venus = DebugTrace.begin("BeautifierManager", "AbstractBeautifierTask::apply");
            // Any throwable from apply is logged and yields a false result with applying cleared.
            try {
                res = apply(args[0]);
            } catch (Throwable e) {
                Log.g("BeautifierManager", "Venus failed to apply effect", e);
                synchronized (BeautifierManager.this) {
                    applying = false;
                }
            } finally {
                // Stops polling and completes the progress stream even after an early return or a
                // throw; on a run that reached deliverBuffers the stream is already complete.
                cancelPoll();
                completeProgress();
            }
            venus.close();

            final DebugTrace.TraceSection result = DebugTrace.begin("BeautifierManager", "AbstractBeautifierTask::prepareTaskInfoResultBuffer");
            // Runs even when apply failed, so the task info may then carry an empty holder;
            // listeners read the chosen output from the task info.
            fillResultBuffer(taskInfo, createResultSource());
            result.close();
            task.close();
            return res;
        }

        @Override
        protected void onPostExecute(Boolean apply_result) {
            Log.b("BeautifierManager_#141656", "AbstractBeautifierTask#onPostExecute=" + this +
                    ", success=" + apply_result, marker);
            // Main-thread step. A preview result replaces the displayed image only while applying
            // is false, that is, while no apply or export body is running on the worker; the
            // success flag and the listener call follow under the same lock.
            synchronized (BeautifierManager.this) {
                if (!applying && taskInfo.isPreview()) {
                    setViewEngineSource(true, createResultSource());
                }
                taskInfo.setSuccessful(apply_result.booleanValue());
                notifyListeners(taskInfo);
            }
        }
    }

    private class ApplyTask extends AbstractBeautifierTask {

        ApplyTask(BeautifierTaskInfo taskInfo) {
            super(taskInfo);
        }

        @Override
        boolean apply(BeautifierSetting setting) {
            DebugTrace.TraceSection apply_section = DebugTrace.begin("BeautifierManager", "BeautifierTask::apply(BeautifierSetting)");
            synchronized (BeautifierManager.this) {
                applying = true;
            }
            DebugTrace.TraceSection get_buffer_section = DebugTrace.begin("BeautifierManager", "get mSrcImageBufferWrapper");


            // srcBuffer is reused across applies and loaded here only on the first run or after a
            // switch, clear or export has released it.
            if (srcBuffer == null) {
                final ImageHolder srcBuffer;
                // isUseSourceImage selects the original image from the state cache instead of the
                // edited image.
                if (taskInfo.isUseSourceImage()) {
                    srcBuffer = loadSourceBufferFromCache();
                } else {
                    srcBuffer = loadSourceBufferFromEditor();
                }
                synchronized (BeautifierManager.this) {
                    // A null load leaves the field as it is; the check below then ends the run.
                    if (srcBuffer != null) {
                        BeautifierManager.this.srcBuffer = srcBuffer;
                    }
                }
                // This tests the freshly loaded local, which shadows the field.
                if (srcBuffer == null) {
                    // nothing to render without a source image
                    synchronized (BeautifierManager.this) {
                        applying = false;
                    }
                    apply_section.close();
                    // Returns true, so listeners get a successful result although nothing was
                    // rendered.
                    return true;
                }
            }

            get_buffer_section.close();

            synchronized (BeautifierManager.this) {
                // Each run starts its destination from the source bitmap; the previous engine
                // output is released first.
                if (venusBuffer != null) {
                    venusBuffer.release();
                }
                venusBuffer = new ImageHolder();
                final DebugTrace.TraceSection venus_buffer_creation = DebugTrace
                        .begin(
                                "BeautifierManager",
                                "mDstVenusImageBufferWrapper.createBufferFromImageBuffer(mSrcImageBufferWrapper)");
                venusBuffer.setBitmap(srcBuffer.getBitmap());
                venus_buffer_creation.close();
            }

            final a_2 srcNative = srcBuffer.getNativeBuffer();
            final a_2 venusNative = venusBuffer.getNativeBuffer();
            // Face points are read before the engine call so they can be compared with the points
            // read afterwards to decide whether a face-detect update is dispatched.
            final t srcFacePoints = setting.a.d();
            // Eyebrow landmarks are captured before rendering for the same comparison.
            final FaceDataUnit.FaceLandmarkPair oldEyebrowPair = VenusHelper.getInstance().getEyebrowLandmarks();

            final DebugTrace.TraceSection alignment_section = DebugTrace.begin("BeautifierManager", "handleProjectAlignmentDataBack");
            // With a changed face, the aligned points replace the stored ones and are cached as
            // engine feature points. Otherwise alignment runs only when y() or z() of setting.a is
            // true, and only the parts read through b() and c() are taken from the aligned result
            // while the rest of the existing points stay.
            if (taskInfo.isFaceChanged()) {
                final t newEngineFacePoints = computeAlignedPoints(srcNative, setting.a);
                setting.a.a(
                        setting.a.c(),
                        newEngineFacePoints,
                        setting.a.e(),
                        setting.a.f());
                FaceDataUnit.cacheEngineFeaturePoints(newEngineFacePoints);
            } else if (needsAlignment(setting.a)) {
                final t alignedEngineFacePoints = new t(setting.a.d());
                final t newEngineFacePoints = computeAlignedPoints(srcNative, setting.a);
                alignedEngineFacePoints.a(newEngineFacePoints.b());
                alignedEngineFacePoints.b(newEngineFacePoints.c());
                setting.a.a(
                        setting.a.c(),
                        alignedEngineFacePoints,
                        setting.a.e(),
                        setting.a.f());
            }
            alignment_section.close();

            // Read before getMakeupImage, so the branch below tests the value m() had before
            // rendering.
            final boolean wasHairBeautified = setting.a.m();

            boolean apply_result = false;

            // The engine is entered under VenusHelper's lock, so other code holding that lock
            // waits. resetProgress zeroes the engine counter and starts the 100 ms poll, and
            // cancelPoll stops it once the call returns.
            synchronized (VenusHelper.getInstance().lock) {
                resetProgress();
                final DebugTrace.TraceSection venus_makeup_image = DebugTrace.begin("BeautifierManager", "VENUS_PROXY.GetMakeupImage");
                apply_result = venus.getMakeupImage(srcNative, venusNative, setting.a);
                venus_makeup_image.close();
                cancelPoll();
            }

            final t dstFacePoints = setting.a.d();
            // The points as they stand after rendering are cached as UI feature points.
            FaceDataUnit.cacheUiFeaturePoints(dstFacePoints);

            // Only makeup tasks read layers back. When l() is true and k() is non-null, the draw
            // layer goes to VenusHelper; blusherLayer and lipLayer follow only if m() was true
            // before rendering. A run whose b() equals the wig cache mode also notifies
            // VenusHelper.
            if (taskInfo.isMakeup()) {
                if (setting.a.l()) {
                    if (setting.a.k() != null) {
                        bb drawLayer = new bb();
                        setting.a.a(drawLayer);
                        VenusHelper.getInstance().setDrawLayer(drawLayer);
                        if (wasHairBeautified) {
                            ay blusherLayer = new ay();
                            setting.a.b(blusherLayer);
                            VenusHelper.getInstance().setBlushLayer(blusherLayer);

                            be lipLayer = new be();
                            setting.a.a(lipLayer);
                            VenusHelper.getInstance().setLipLayer(lipLayer);
                        }
                        if (setting.a.b() == BeautyMode.WIG.getMakeupCacheMode()) {
                            VenusHelper.getInstance().onWigRendered();
                        }
                    }
                }
            }

            final FaceDataUnit.FaceLandmarkPair newEyebrowPair = VenusHelper.getInstance().getEyebrowLandmarks();
            FaceDataUnit.cacheFeaturePair(newEyebrowPair);

            // g() of setting.a is recorded as the makeup-changed flag that listeners read from the
            // task info.
            taskInfo.setMakeupChanged(setting.a.g());
            venusNative.d();

            // The accessory holder is rebuilt from the fresh engine output on each run, so
            // accessories are always drawn over the current makeup and never over an earlier
            // accessory pass.
            synchronized (BeautifierManager.this) {
                if (BeautifierManager.this.accessoryBuffer != null) {
                    BeautifierManager.this.accessoryBuffer.release();
                }
                BeautifierManager.this.accessoryBuffer = new ImageHolder();
                DebugTrace.TraceSection accessory_buffer_creation = DebugTrace.begin(
                        "BeautifierManager",
                        "mDstAccessoryImageBufferWrapper.createBufferFromImageBuffer(mDstVenusImageBufferWrapper)");
                BeautifierManager.this.accessoryBuffer.setBitmap(venusBuffer.getBitmap());
                accessory_buffer_creation.close();
            }

            final DebugTrace.TraceSection render = DebugTrace.begin("BeautifierManager", "renderAccessories");
            // Scale 1.0: preview coordinates already match this holder, so drawLayer leaves
            // accessory sizes as stored.
            deliverBuffers(BeautifierManager.this.accessoryBuffer, setting, 1.0F);
            render.close();

            // b() on the point set serves as the equality test; a change there or in the eyebrow
            // landmarks makes StatusManager dispatch the new points with this task info.
            final boolean facePointsChanged = !srcFacePoints.b(dstFacePoints);

            final boolean eyebrow3dEditPointsChanged = !oldEyebrowPair.equals(newEyebrowPair);
            Log.b("BeautifierManager", "eyebrow3dEditPointsChanged: " + eyebrow3dEditPointsChanged);
            if (facePointsChanged || eyebrow3dEditPointsChanged) {
                StatusManager.getInstance().dispatchFaceDetect(dstFacePoints, newEyebrowPair, taskInfo);
            }
            synchronized (BeautifierManager.this) {
                applying = false;
            }
            apply_section.close();
            return apply_result;
        }

        /**
         * Aligns on a new ba built from the setting, passing the cached UI feature pair as the two
         * point sets, and returns a new t built from the aligned object's d().
         */
        private t computeAlignedPoints(a_2 aNative, ba setting) {
            final ba alignmentParam = new ba(setting);
            final FaceDataUnit.FacePointsPair facePointsPair = FaceDataUnit.FaceFeatureCache.copyUiFeatures();
            venus.alignFaceData(aNative, alignmentParam, facePointsPair.getFirstPoints(), facePointsPair.getSecondPoints());

            return new t(alignmentParam.d());
        }

        private boolean needsAlignment(ba setting) {
            return setting.y() || setting.z();
        }

        @Override
        protected void onPreExecute() {
            // Counted before the task runs and undone in onPostExecute before the base class
            // notifies listeners, so hasPendingTasks is already false for the last task when its
            // listeners run.
            ++pendingTasks;
        }

        @Override
        protected void onPostExecute(Boolean apply_result) {
            --pendingTasks;
            super.onPostExecute(apply_result);
        }

        @Override
        final BufferSource createResultSource() {
            // Returns the manager's fields as they are at call time, so doInBackground and
            // onPostExecute each see whatever venusBuffer and accessoryBuffer hold at that moment.
            return new BufferSource() {

                @Override
                public ImageHolder getVenusBuffer() {
                    return venusBuffer;
                }

                @Override
                public ImageHolder getAccessoryBuffer() {
                    return accessoryBuffer;
                }
            };
        }
    }


    private class ExportTask extends AbstractBeautifierTask {

        /**
         * Set by apply on out-of-memory, or on any other throwable when the task info asks to fail
         * on error; read on the main thread to decide whether to show the low-memory dialog.
         */
        private Throwable error;

        /**
         * Full-resolution copy of the source that is fed to the engine; it is released right after
         * rendering.
         */
        private ImageHolder scratchBuffer;
        /**
         * Engine destination at export resolution; it is released and nulled once resultBuffer has
         * its bitmap.
         */
        private ImageHolder previewBuffer;
        /**
         * Final export image with accessories, exposed as the accessory holder of this task's
         * result source.
         */
        private ImageHolder resultBuffer;
        /**
         * The same object the base class keeps as taskInfo; it is used for the fail-on-error
         * check.
         */
        private final BeautifierTaskInfo taskInfo2;

        ExportTask(BeautifierTaskInfo taskinfo) {
            super(taskinfo);
            taskInfo2 = taskinfo;
        }

        /**
         * Multiplies the rectangle values by the export-to-preview ratio: the width factor for
         * values read through b() and d(), the height factor for c() and e(), each truncated to
         * int. Example: a factor of 4.0 turns 120 into 480, and a factor of 1.5 turns 101 into
         * 151.
         */
        private void scaleFaceRect(ad facerect) {
            long srcWidth = srcBuffer.getWidth();
            long srcHeight = srcBuffer.getHeight();
            long dstWidth = scratchBuffer.getWidth();
            long dstHeight = scratchBuffer.getHeight();
            float scaleWidth = (float)dstWidth/(float)srcWidth;
            float scaleHeight = (float)dstHeight/(float)srcHeight;
            facerect.a((int)((float)facerect.b()*scaleWidth));
            facerect.b((int)((float)facerect.c()*scaleHeight));
            facerect.c((int)((float)facerect.d()*scaleWidth));
            facerect.d((int)((float)facerect.e()*scaleHeight));
        }

        /**
         * Applies the same ratio to each point group of the set. Each getter's group goes through
         * the scale overload for its type and back through the matching setter, so srcBuffer and
         * scratchBuffer must both be loaded first.
         */
        private void scaleFeaturePoints(t feature_points) {
            long srcWidth = srcBuffer.getWidth();
            long srcHeight = srcBuffer.getHeight();
            long dstWidth = scratchBuffer.getWidth();
            long dstHeight = scratchBuffer.getHeight();
            float scaleWidth = (float)dstWidth/(float)srcWidth;
            float scaleHeight = (float)dstHeight/(float)srcHeight;
            feature_points.a(scale(feature_points.d(), scaleWidth, scaleHeight));
            feature_points.b(scale(feature_points.e(), scaleWidth, scaleHeight));
            feature_points.a(scale(feature_points.j(), scaleWidth, scaleHeight));
            feature_points.a(scale(feature_points.k(), scaleWidth, scaleHeight));
            feature_points.a(scale(feature_points.h(), scaleWidth, scaleHeight));
            feature_points.b(scale(feature_points.i(), scaleWidth, scaleHeight));
            feature_points.a(scale(feature_points.l(), scaleWidth, scaleHeight));
            feature_points.a(scale(feature_points.f(), scaleWidth, scaleHeight));
            feature_points.b(scale(feature_points.g(), scaleWidth, scaleHeight));
            feature_points.a(scale(feature_points.b(), scaleWidth, scaleHeight));
            feature_points.b(scale(feature_points.c(), scaleWidth, scaleHeight));
            feature_points.a(scale(feature_points.m(), scaleWidth, scaleHeight));
        }

        /**
         * Each overload multiplies the value read through b() of every point by scalew and the
         * value read through c() by scaleh, writes them back through a() and b(), and returns the
         * changed argument.
         */
        private x scale(x eyeset, float scalew, float scaleh) {
            eyeset.f().a(eyeset.f().b()*scalew);
            eyeset.f().b(eyeset.f().c()*scaleh);

            eyeset.b().a(eyeset.b().b()*scalew);
            eyeset.b().b(eyeset.b().c()*scaleh);

            eyeset.c().a(eyeset.c().b()*scalew);
            eyeset.c().b(eyeset.c().c()*scaleh);

            eyeset.d().a(eyeset.d().b()*scalew);
            eyeset.d().b(eyeset.d().c()*scaleh);

            eyeset.e().a(eyeset.e().b()*scalew);
            eyeset.e().b(eyeset.e().c()*scaleh);
            return eyeset;
        }

        private ab scale(ab eyelinerset, float scalew, float scaleh) {
            eyelinerset.c().a(eyelinerset.c().b()*scalew);
            eyelinerset.c().b(eyelinerset.c().c()*scaleh);

            eyelinerset.e().a(eyelinerset.e().b()*scalew);
            eyelinerset.e().b(eyelinerset.e().c()*scaleh);

            eyelinerset.b().a(eyelinerset.b().b()*scalew);
            eyelinerset.b().b(eyelinerset.b().c()*scaleh);

            eyelinerset.d().a(eyelinerset.d().b()*scalew);
            eyelinerset.d().b(eyelinerset.d().c()*scaleh);

            eyelinerset.f().a(eyelinerset.f().b()*scalew);
            eyelinerset.f().b(eyelinerset.f().c()*scaleh);
            return eyelinerset;
        }

        private aa scale(aa faceset, float scalew, float scaleh) {
            faceset.b().a(faceset.b().b()*scalew);
            faceset.b().b(faceset.b().c()*scaleh);

            faceset.e().a(faceset.e().b()*scalew);
            faceset.e().b(faceset.e().c()*scaleh);

            faceset.c().a(faceset.c().b()*scalew);
            faceset.c().b(faceset.c().c()*scaleh);

            faceset.h().a(faceset.h().b()*scalew);
            faceset.h().b(faceset.h().c()*scaleh);

            faceset.i().a(faceset.i().b()*scalew);
            faceset.i().b(faceset.i().c()*scaleh);

            faceset.j().a(faceset.j().b()*scalew);
            faceset.j().b(faceset.j().c()*scaleh);

            faceset.k().a(faceset.k().b()*scalew);
            faceset.k().b(faceset.k().c()*scaleh);

            faceset.d().a(faceset.d().b()*scalew);
            faceset.d().b(faceset.d().c()*scaleh);

            faceset.f().a(faceset.f().b()*scalew);
            faceset.f().b(faceset.f().c()*scaleh);

            faceset.g().a(faceset.g().b()*scalew);
            faceset.g().b(faceset.g().c()*scaleh);

            faceset.q().a(faceset.q().b()*scalew);
            faceset.q().b(faceset.q().c()*scaleh);

            faceset.p().a(faceset.p().b()*scalew);
            faceset.p().b(faceset.p().c()*scaleh);

            faceset.o().a(faceset.o().b()*scalew);
            faceset.o().b(faceset.o().c()*scaleh);

            faceset.n().a(faceset.n().b()*scalew);
            faceset.n().b(faceset.n().c()*scaleh);

            faceset.m().a(faceset.m().b()*scalew);
            faceset.m().b(faceset.m().c()*scaleh);

            faceset.l().a(faceset.l().b()*scalew);
            faceset.l().b(faceset.l().c()*scaleh);
            return faceset;
        }

        private af scale(af cheekset, float scalew, float scaleh) {
            cheekset.b().a(cheekset.b().b()*scalew);
            cheekset.b().b(cheekset.b().c()*scaleh);

            cheekset.c().a(cheekset.c().b()*scalew);
            cheekset.c().b(cheekset.c().c()*scaleh);
            return cheekset;
        }

        private v scale(v noseset, float scalew, float scaleh) {
            noseset.b().a(noseset.b().b()*scalew);
            noseset.b().b(noseset.b().c()*scaleh);
            return noseset;
        }

        /**
         * Unlike the other overloads, this one writes the scaled values into a new w_2 and leaves
         * its argument unchanged.
         */
        private w_2 scale(w_2 lipset, float scalew, float scaleh) {
            w_2 ubs_out = new w_2();
            ubs_out.b().a(lipset.b().b()*scalew);
            ubs_out.b().b(lipset.b().c()*scaleh);
            ubs_out.c().a(lipset.c().b()*scalew);
            ubs_out.c().b(lipset.c().c()*scaleh);
            return ubs_out;
        }

        private u scale(u eshadowset, float scalew, float scaleh) {
            eshadowset.b().a(eshadowset.b().b()*scalew);
            eshadowset.b().b(eshadowset.b().c()*scaleh);

            eshadowset.d().a(eshadowset.d().b()*scalew);
            eshadowset.d().b(eshadowset.d().c()*scaleh);

            eshadowset.c().a(eshadowset.c().b()*scalew);
            eshadowset.c().b(eshadowset.c().c()*scaleh);

            eshadowset.e().a(eshadowset.e().b()*scalew);
            eshadowset.e().b(eshadowset.e().c()*scaleh);
            return eshadowset;
        }

        private y scale(y hairset, float scalew, float scaleh) {
            hairset.c().a(hairset.c().b()*scalew);
            hairset.c().b(hairset.c().c()*scaleh);
            hairset.b().a(hairset.b().b()*scalew);
            hairset.b().b(hairset.b().c()*scaleh);
            hairset.d().a(hairset.d().b()*scalew);
            hairset.d().b(hairset.d().c()*scaleh);
            return hairset;
        }

        /**
         * A null group passes through as null, so a setting without this group still has none
         * after scaling.
         */
        private s scale(s skinset, float scalew, float scaleh) {
            if (skinset == null) {
                return null;
            }
            skinset.b().a(skinset.b().b()*scalew);
            skinset.b().b(skinset.b().c()*scaleh);
            skinset.c().a(skinset.c().b()*scalew);
            skinset.c().b(skinset.c().c()*scaleh);
            skinset.d().a(skinset.d().b()*scalew);
            skinset.d().b(skinset.d().c()*scaleh);
            skinset.e().a(skinset.e().b()*scalew);
            skinset.e().b(skinset.e().c()*scaleh);
            skinset.f().a(skinset.f().b()*scalew);
            skinset.f().b(skinset.f().c()*scaleh);
            skinset.g().a(skinset.g().b()*scalew);
            skinset.g().b(skinset.g().c()*scaleh);
            return skinset;
        }

        /**
         * An existing file under StatusManager.getLargePhotoPath() is loaded directly. Otherwise ViewEngine
         * supplies the buffer, through a() for id -20 and d() for any other id.
         */
        private ImageHolder loadSourceBuffer(long imageId) {
            // The large-photo copy of the current state's file is preferred; when it is not an
            // existing regular file, ViewEngine supplies the image at scale 1.0 with no develop
            // setting.
            String filePath;
            final ImageStateInfo image_state_info = StatusManager.getInstance().getOrCreateImageState(imageId).getCurrentState();
            if (image_state_info != null) {
                filePath = StatusManager.getLargePhotoPath() + "/" + image_state_info.getFilePath();
            } else {
                filePath = "";
            }
            File srcBuffer_File = new File(filePath);
            ImageHolder srcBuffer;
            if (srcBuffer_File.exists() && srcBuffer_File.isFile()) {
                srcBuffer = BitmapLoader.loadImageFile(
                        filePath,
                        false
                );
            } else {
                if (imageId == -20L) {
                    srcBuffer = ViewEngine.getInstance().getImageHolder(imageId, 1.0D, null);
                } else {
                    srcBuffer = ViewEngine.getInstance().getImageHolder(imageId, 1.0D, null);
                }
            }
            return srcBuffer;
        }

        @Override
        boolean apply(BeautifierSetting setting) {
            boolean apply_result = false;
            try {
                // Paired with markBeautifyFinished at the end of apply.
                PreferenceHelper.markBeautifyStarted();
                final long imageId;
                final t feature_points;
                final ad facerect;
                final s skinset;
                final s blemishesset;

                synchronized (BeautifierManager.this) {
                    applying = true;
                }

                // Export still needs the preview-size source, because it is the reference size
                // that the scale ratio is computed against.
                if (srcBuffer == null) {
                    final ImageHolder srcBuffer;
                    srcBuffer = loadSourceBufferFromEditor();

                    synchronized (BeautifierManager.this) {
                        if (srcBuffer != null) {
                            BeautifierManager.this.srcBuffer = srcBuffer;
                        }
                    }
                }
                // Without a preview source there is nothing to scale from, so the export fails;
                // the finally block still stops polling and completes progress.
                if (srcBuffer == null) {
                    synchronized (BeautifierManager.this) {
                        applying = false;
                        return false;
                    }
                }

                // prepare face info for export resolution
                if (scratchBuffer != null) {
                    // A full-resolution copy left from an earlier run is released before a new one
                    // is loaded.
                    scratchBuffer.release();
                    scratchBuffer = null;
                }
                final ImageHolder _srcBuffer;
                // The export source is loaded for the id StatusManager reports now; its bitmap
                // goes into a new scratchBuffer so the loaded holder can be released at once.
                imageId = StatusManager.getInstance().getImageId();
                _srcBuffer = loadSourceBuffer(imageId);
                if (_srcBuffer == null) {
                    synchronized (BeautifierManager.this) {
                        applying = false;
                        return false;
                    }
                }
                synchronized (BeautifierManager.this) {
                    scratchBuffer = new ImageHolder();
                    scratchBuffer.setBitmap(_srcBuffer.getBitmap());
                }
                _srcBuffer.release();
                final a_2 srcNative = scratchBuffer.getNativeBuffer();

                // ratio between the preview source and the export resolution
                long srcWidth = srcBuffer.getWidth();
                // Example: a 1080x1440 preview of a 3024x4032 photo gives 2.8 on both axes, and
                // every coordinate and size below is scaled by it.
                long srcHeight = srcBuffer.getHeight();
                long dstWidth = scratchBuffer.getWidth();
                long dstHeight = scratchBuffer.getHeight();
                float scaleWidth = (float)dstWidth/(float)srcWidth;
                float scaleHeight = (float)dstHeight/(float) srcHeight;

                // Points and rect are scaled on new objects built from the current ones, the two s
                // groups are scaled in place, and all four are written back in one call.
                feature_points = new t(setting.a.d());
                scaleFeaturePoints(feature_points);
                facerect = new ad(setting.a.c());
                scaleFaceRect(facerect);
                skinset = scale(setting.a.e(), scaleWidth, scaleHeight);
                blemishesset = scale(setting.a.f(), scaleWidth, scaleHeight);
                setting.a.a(facerect, feature_points, skinset, blemishesset);
                // When o() is true, only the size read through s() is scaled, by the width factor;
                // 40 at a 2.8 factor becomes 112, and the other values pass through unchanged.
                if (setting.a.o()) {
                    final int ev_type = setting.a.q();
                    final float ev_val = setting.a.r();
                    final int ev_size = setting.a.s();
                    final p ev_point = setting.a.p();
                    final z ev_plane1 = setting.a.t();
                    final z ev_plane2 = setting.a.u();
                    setting.a.a(ev_type, ev_val, (int)(ev_size*scaleWidth), ev_point, ev_plane1, ev_plane2);
                }

                // When l() is true, n() is called, a new ay is filled through b(), its value is
                // multiplied by the width factor, and it is written back through a().
                if (setting.a.l()) {
                    ay blushlayer = new ay();
                    setting.a.n();
                    setting.a.b(blushlayer);
                    blushlayer.a(blushlayer.b()*scaleWidth);
                    setting.a.a(blushlayer);
                }

                // When v() is true, both u groups are read out, scaled on both axes and written
                // back as a pair.
                if (setting.a.v()) {
                    u eyebrow3dlayer_left = new u();
                    u eyebrow3dlayer_right = new u();
                    setting.a.b(eyebrow3dlayer_left, eyebrow3dlayer_right);
                    eyebrow3dlayer_left = scale(eyebrow3dlayer_left, scaleWidth, scaleHeight);
                    eyebrow3dlayer_right = scale(eyebrow3dlayer_right, scaleWidth, scaleHeight);
                    setting.a.a(eyebrow3dlayer_left, eyebrow3dlayer_right);
                }

                // The engine's makeup cache is cleared before the full-resolution render and again
                // after it.
                venus.clearMakeupCache();

                if (setting.a.w()) {
                    // The engine's output size is raised to the export size for this render and
                    // set back in the finally block through restorePreviewSize.
                    VenusHelper.getInstance().setOutputSize((int) dstWidth, (int) dstHeight);
                }

                synchronized (BeautifierManager.this) {
                    // Drops the manager's preview source, engine output and accessory holders
                    // before the large destination is allocated, so the next ApplyTask reloads its
                    // source from the editor.
                    releaseBuffers();
                    if (previewBuffer != null) {
                        previewBuffer.release();
                    }
                    MemoryDumper.dump();
                    previewBuffer = new ImageHolder();
                    previewBuffer.setBitmap(scratchBuffer.getBitmap());
                }

                // The engine reads the full-resolution copy and writes into previewBuffer;
                // progress polling covers only this call.
                a_2 dstNative = previewBuffer.getNativeBuffer();
                resetProgress();
                apply_result = venus.getMakeupImage(srcNative, dstNative, setting.a);

                cancelPoll();
                venus.clearMakeupCache();
                dstNative.d();
                // The full-resolution source is released as soon as rendering ends, before the
                // result copy is made.
                if (scratchBuffer != null) {
                    scratchBuffer.release();
                    scratchBuffer = null;
                }

                // resultBuffer takes previewBuffer's bitmap and previewBuffer is then released and
                // nulled, so after a full run this task's result source exposes only resultBuffer.
                synchronized (BeautifierManager.this) {
                    if (resultBuffer != null) {
                        resultBuffer.release();
                    }
                    resultBuffer = new ImageHolder();
                    resultBuffer.setBitmap(previewBuffer.getBitmap());
                }
                if (previewBuffer != null) {
                    previewBuffer.release();
                    previewBuffer = null;
                }

                // Accessories are drawn at the export ratio, so a layer size of 50 at a 2.8 factor
                // is drawn at 140 unless the layer is marked no-scale.
                deliverBuffers(resultBuffer, setting, scaleWidth);
            } catch (OutOfMemoryError e) {
                // Out-of-memory fails the export in every case, and onPostExecute then shows the
                // low-memory dialog.
                error = e;
                apply_result = false;
            } catch (Throwable e) {
                // Other errors fail the export only when the task info asks for that; otherwise
                // apply_result keeps the value already assigned, so a throw while drawing
                // accessories after a true render still reports success.
                if (taskInfo2.isFailOnError()) {
                    error = e;
                    apply_result = false;
                }
            } finally {
                cancelPoll();
                completeProgress();
                if (setting.a.w()) {
                    VenusHelper.getInstance().restorePreviewSize().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxSchedulers.a);
                }
            }
            synchronized (BeautifierManager.this) {
                applying = false;
            }
            MemoryDumper.dump();
            PreferenceHelper.markBeautifyFinished();
            return apply_result;
        }

        @Override
        protected void onPostExecute(Boolean apply_result) {
            // Main-thread step: the error is logged and the dialog shown, then this task's holders
            // are released before the base class notifies listeners.
            Throwable error = this.error;
            if (error != null) {
                Log.e("BeautifierManager", "BeautifierExportTask", error);
                showMemoryLowDialog();
            }
            releaseTaskBuffers();
            super.onPostExecute(apply_result);
        }

        private void showMemoryLowDialog() {
            Activity activity = Globals.getInstance().getActivity(Globals.ActivityType.EditView);
            // No dialog is shown when no edit-view activity is available.
            if (activity != null) {
                new AlertDialog.AlertDialogBuilder(activity)
                        .setDefaultStyle()
                        .setPositiveButton(R.string.dialog_Ok, null)
                        .setMessage(R.string.memory_low_cannot_apply)
                        .show();
            }
        }

        @Override
        BufferSource createResultSource() {
            return new BufferSource() {

                @Override
                public ImageHolder getVenusBuffer() {
                    return previewBuffer;
                }

                @Override
                public ImageHolder getAccessoryBuffer() {
                    return resultBuffer;
                }
            };
        }

        private void releaseTaskBuffers() {
            // After a full run some of these are already null, and null entries are skipped.
            for (ImageHolder item : Arrays.asList(scratchBuffer, previewBuffer, resultBuffer)) {
                if (item != null) {
                    item.release();
                }
            }
        }
    }

    /**
     * Renders makeup and accessories onto an image file using face data loaded for that file,
     * without the manager's cached holders, and reports to the one listener given at creation
     * instead of the registered listeners.
     */
    public final class SampleImageExportTask extends ProgressAsyncTask<ExportResult> {

        private ImageHolder hairDyeBuffer;
        private final String imagePath;
        private final BeautifierListener listener;

        SampleImageExportTask(BeautifierTaskInfo info, String path, BeautifierListener l) {
            super(info, progressThread);
            imagePath = path;
            listener = l;
        }

        @Override
        protected ExportResult doInBackground(BeautifierSetting... params) {
            // The mask holder is prepared before rendering and released in the finally block after
            // the engine is done.
            prepareHairDyeBuffer();

            BeautifierSetting setting = params[0];
            ExportResult result = new ExportResult();
            result.needsExport = false;
            try {
                // The sample is rendered at its own size, so no ratio is applied and the accessory
                // layers are marked no-scale below.
                final ImageHolder srcBuffer = BitmapLoader.loadImageFile(imagePath, false);
                if (srcBuffer == null) {
                    Log.b("SampleImageExportTask", "Export sample image failed since get sample image buffer failed.");
                    return result;
                }
                final ImageHolder dstBuffer = new ImageHolder();

                // Face data is read for the same path at scale 1.0; without it the export stops
                // and both holders are released.
                FaceData face_data = AppDataCleaner.loadFaceData(imagePath, 1.0F, true);
                if (face_data == null) {
                    Log.b("SampleImageExportTask", "Export sample image failed since get feature point from file failed.");
                    srcBuffer.release();
                    dstBuffer.release();
                    return result;
                }

                t feature_points = face_data.d();
                // The sample's face rect, points and two s groups replace those in setting.a, and
                // the parts of the points read through b() and c() are passed separately as well.
                setting.a.a(face_data.c(), feature_points, face_data.a(), face_data.b());
                setting.a.a(feature_points.b(), feature_points.c());
                // When l() is true, a new ay is written through a() and l() is then set to false.
                if (setting.a.l()) {
                    ay blushlayer = new ay();
                    setting.a.a(blushlayer);
                    setting.a.l(false);
                }

                AccessorySetting accessorySetting = setting.b;
                // Each accessory layer is flagged no-scale so drawLayer keeps its stored size;
                // null layers stay null.
                accessorySetting.setEyewear(markNoScale(accessorySetting.getEyewear()));
                accessorySetting.setHairband(markNoScale(accessorySetting.getHairband()));
                accessorySetting.setNecklace(markNoScale(accessorySetting.getNecklace()));
                accessorySetting.setLeftEarring(markNoScale(accessorySetting.getLeftEarring()));
                accessorySetting.setRightEarring(markNoScale(accessorySetting.getRightEarring()));
                accessorySetting.setHat(markNoScale(accessorySetting.getHat()));
                dstBuffer.setBitmap(srcBuffer.getBitmap());
                // When w() is true, the destination holder is registered with VenusHelper as the
                // output image.
                if (setting.a.w()) {
                    VenusHelper.getInstance().setOutputImage(dstBuffer, false);
                }
                final a_2 srcNative = srcBuffer.getNativeBuffer();
                final a_2 dstNative = dstBuffer.getNativeBuffer();

                final boolean apply_result;
                resetProgress();
                // Face data is also set on the model from VenusModelManager before rendering; the
                // single & makes both calls run, and the result is true only when both return
                // true.
                final boolean apply_result2 = VenusModelManager.getModel().setFaceData(srcNative, face_data.c(), feature_points, face_data.a(), face_data.b());

                apply_result = venus.getMakeupImage(srcNative, dstNative, setting.a) & apply_result2;

                cancelPoll();
                dstNative.d();

                if (!apply_result) {
                    srcBuffer.release();
                    dstBuffer.release();
                    return result;
                }

                // On success the source is released, accessories are drawn onto dstBuffer, and
                // dstBuffer becomes the result that the listener receives.
                srcBuffer.release();
                deliverBuffers(dstBuffer, setting, 1.0F);

                result.needsExport = true;
                result.buffer = dstBuffer;
            } catch (OutOfMemoryError e) {
                // reported as a failed export
            } finally {
                cancelPoll();
                completeProgress();
                releaseHairDyeBuffer();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ExportResult result) {
            // The listener receives a new BeautifierTaskInfo built from this task's info, carrying
            // the success flag and the rendered holder, which is null on failure.
            BeautifierTaskInfo task = new BeautifierTaskInfo(taskInfo);
            task.setSuccessful(result.needsExport);
            task.setImageHolder(result.buffer);
            BeautifierListener listener = this.listener;
            if (listener != null) {
                listener.onBeautified(task);
            }
        }

        /**
         * Returns the same layer so the setter calls can wrap the getters directly.
         */
        AccessorySetting.Layer markNoScale(AccessorySetting.Layer layer) {
            if (layer == null) {
                return null;
            }
            layer.noScale = true;
            return layer;
        }

        /**
         * Does nothing when there is no mask path or ViewEngine gives no mask size.
         */
        private void prepareHairDyeBuffer() {
            String path = HairDyeMaskSource.getMaskPath();
            if (TextUtils.isEmpty(path)) {
                return;
            }
            if (hairDyeBuffer != null) {
                hairDyeBuffer.release();
                hairDyeBuffer = null;
            }
            // The mask holder is sized to what ViewEngine reports for the current image id and
            // filled from the mask file; a failed query is logged and ends preparation.
            long imageId = StatusManager.getInstance().getImageId();
            ViewEngine.HairDyeMask o = null;
            try {
                o = ViewEngine.getInstance().getHairDyeMask(imageId);
            } catch (Throwable e) {
                Log.e("SampleImageExportTask", "getHairDyeMask", e);
            }
            if (o == null) {
                return;
            }
            if (o.width <= 0 || o.height <= 0) {
                return;
            }
            hairDyeBuffer = new ImageHolder();
            hairDyeBuffer.allocate(o.width, o.height, com.cyberlink.youcammakeup.jniproxy.UIImageFormat.FORMAT_PNG);
            hairDyeBuffer.getNativeBuffer().loadFile(path);
        }

        private void releaseHairDyeBuffer() {
            if (hairDyeBuffer != null) {
                // The engine's hold on the mask is released before the holder itself.
                venus.releaseHairDyeMask(hairDyeBuffer.getNativeBuffer());
                hairDyeBuffer.release();
                hairDyeBuffer = null;
            }
        }
    }

    /**
     * Second of the two tasks that switchImage queues: it writes the id again on the worker and
     * resets the engine when the new id is in ImageTable or valid to ViewEngine.
     */
    private final class SetImageIdTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return setImageId((Long[]) params);
        }

        protected Void setImageId(Long... params) {
            imageId = params[0];

            if (com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.image.ImageTable.contains(imageId) ||
                    ViewEngine.ImageIdValidator.isValid(imageId)) {
                VenusHelper.resetEngine();
            }
            return null;
        }
    }

    public SampleImageExportTask exportSample(
            final BeautifierSetting setting,
            final String sourceFilePath,
            BeautifierListener listener) {
        // The task info only marks a preview, and the result goes only to the listener given here.
        final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().preview().build();
        final SampleImageExportTask exportTask = new SampleImageExportTask(taskInfo, sourceFilePath, listener);
        exportTask.executeOnExecutor(executor, setting);
        return exportTask;
    }

    /**
     * Nothing happens unless taskInfo.hasResultBuffer() is set. If the requested buffer is null, an empty
     * ImageHolder is still attached to the task info.
     */
    private static void fillResultBuffer(BeautifierTaskInfo taskInfo, BufferSource source) {
        // Example: a VENUS request after a full export finds previewBuffer null and attaches an
        // empty holder, while an ACCESSORY request gets resultBuffer's bitmap.
        if (taskInfo != null && taskInfo.hasResultBuffer()) {
            ImageHolder buffer_wrapper = new ImageHolder();
            if (taskInfo.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.VENUS && source.getVenusBuffer() != null) {
                buffer_wrapper.setBitmap(source.getVenusBuffer().getBitmap());
            } else if (taskInfo.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.ACCESSORY && source.getAccessoryBuffer() != null) {
                buffer_wrapper.setBitmap(source.getAccessoryBuffer().getBitmap());
            }
            taskInfo.setImageHolder(buffer_wrapper);
        }
    }

    private static final class WatermarkLayer implements LayerPainter {

        @Override
        public void draw(Bitmap target) {
            // Draws the watermark into a rectangle covering the whole target bitmap.
            WatermarkToolbar.WatermarkState.draw(new Canvas(target), new RectF(0.0F, 0.0F, target.getWidth(), target.getHeight()));
        }
    }

    /**
     * One accessory drawn from one bitmap, taken from VenusHelper when the painter list is built.
     */
    private static final class SingleLayer extends AbstractLayer {
        private final Bitmap nativeBitmap;
        SingleLayer(AccessorySetting.Layer layer, float opacity, Bitmap bitmap) {
            super(layer, opacity);
            nativeBitmap = bitmap;
        }

        @Override
        public void draw(Bitmap target) {
            drawLayer(target, layer, opacity, nativeBitmap);
        }
    }

    /**
     * Draws both earrings; the base-class fields take the left earring, and each side is drawn
     * only if drawLayer finds it shown with a positive size.
     */
    private static final class DualLayer extends AbstractLayer {
        private final AccessorySetting.Layer layerA;
        private final AccessorySetting.Layer layerB;
        private final Bitmap bitmapA;
        private final Bitmap bitmapB;

        DualLayer(AccessorySetting setting,
                                float opacity, Bitmap bitmapA, Bitmap bitmapB) {
            super(setting.getLeftEarring(), opacity);
            layerA = setting.getLeftEarring();
            layerB = setting.getRightEarring();
            this.bitmapA = bitmapA;
            this.bitmapB = bitmapB;
        }

        @Override
        public void draw(Bitmap target) {
            drawLayer(target, layerA, opacity, bitmapA);
            drawLayer(target, layerB, opacity, bitmapB);
        }
    }

    /**
     * Base of the accessory painters; the value stored as opacity is the scale given to
     * buildLayers, either the export ratio or 1.0.
     */
    private static abstract class AbstractLayer implements LayerPainter {
        final AccessorySetting.Layer layer;
        final float opacity;
        AbstractLayer(AccessorySetting.Layer setting, float fOpacity) {
            layer = setting;
            opacity = fOpacity;
        }

        protected static void drawLayer(Bitmap dstBitmap, AccessorySetting.Layer layer, float opacity, Bitmap nativeBitmap) {
            // Nothing is drawn for a hidden layer or one without a positive size. Otherwise the
            // size is multiplied by the scale unless the layer is flagged no-scale, and the
            // product is stored back in the layer before AccessoryDrawingCtrl draws it.
            if (AccessorySetting.isShown(layer)) {
                if (layer.size > 0f) {
                    // layers marked as no-scale keep their own value
                    if (!layer.noScale) {
                        layer.size = layer.size * opacity;
                    }
                    com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl.drawLayer(dstBitmap, nativeBitmap, layer);
                }
            }
        }
    }

    private interface LayerPainter {
        void draw(Bitmap bitmap);
    }

    /**
     * Lets the shared post-processing ask a task for its two result holders at the moment of the
     * call.
     */
    interface BufferSource {
        ImageHolder getVenusBuffer();

        ImageHolder getAccessoryBuffer();
    }

    /**
     * Base for every rendering task. Progress starts at 0, follows engine progress scaled to 0 to
     * 94 while rendering, steps from 94 to 99 through accessory fitting, reaches 100 after the
     * layers are drawn, and then completes.
     */
    private abstract static class ProgressAsyncTask<RESULT> extends AsyncTask<BeautifierSetting, Void, RESULT> {

        /**
         * Replays only the latest value to late subscribers, and is serialized because both the
         * poll thread and the worker emit into it.
         */
        private final io.reactivex.subjects.Subject<Integer> progressSubject =
                ReplaySubject.<Integer>createWithSize(1).toSerialized();

        /**
         * A single runnable instance, so removeCallbacks in cancelPoll removes every pending post
         * of it.
         */
        private final Runnable pollRunnable = this::pollProgress;
        final BeautifierTaskInfo taskInfo;
        private final Handler handler;

        ProgressAsyncTask(BeautifierTaskInfo taskInfo, HandlerThread progressThread) {
            this.taskInfo = taskInfo;
            progressSubject.onNext(0);
            // Polling runs on the shared progress thread, not on the worker that is blocked inside
            // the engine call.
            handler = new Handler(progressThread.getLooper());
        }

        private void pollProgress() {
            reportProgress(venus.getMakeupImageProgress());
            // Reschedules itself every 100 ms until the subject has completed, so completeProgress
            // ends the cycle even if cancelPoll was missed.
            if (!progressSubject.hasComplete()) {
                schedulePoll();
            }
        }

        final io.reactivex.Observable<Integer> progressObservable() {
            return progressSubject.hide();
        }

        final void resetProgress() {
            // A failed reset is only logged; polling starts anyway.
            if (!venus.resetMakeupImageProgress()) {
                Log.e("BeautifierManager", "ResetGetMakeupImageProgress failed.");
            }
            schedulePoll();
        }

        private void schedulePoll() {
            handler.postDelayed(pollRunnable, 100L);
        }

        final void cancelPoll() {
            handler.removeCallbacks(pollRunnable);
        }

        // the engine's progress fills the first 94 percent
        private void reportProgress(int progress) {
            // Example: 50 from the engine is sent as 47, and 100 as 94, leaving 94 to 100 for the
            // accessory steps.
            progressSubject.onNext((int) (progress * 94.0F / 100.0F));
        }

        final void completeProgress() {
            progressSubject.onComplete();
        }

        final void deliverBuffers(ImageHolder dstBuffer, BeautifierSetting setting, float fscale) {
            // 100 is sent only after all layers are drawn; the finally block completes the stream
            // even when drawing throws, without sending 100.
            try {
                applyLayers(dstBuffer, setting, fscale);
                progressSubject.onNext(100);
            } finally {
                completeProgress();
            }
        }

        private void applyLayers(ImageHolder dstBuffer, BeautifierSetting setting, float fscale) {
            // Each accessory is refitted to setting.a's face rect and points only when its layer
            // exists and is marked changed, and is then written back; otherwise VenusHelper's
            // fitted data for it is cleared.
            progressSubject.onNext(94);
            final AccessorySetting.Layer layerA = setting.b.getEyewear();
            if (layerA != null && layerA.changed) {
                ad facerect = setting.a.c();
                t feature_points = setting.a.d();
                VenusHelper.getInstance().fitEyeWear(layerA, facerect, feature_points);
                setting.b.setEyewear(layerA);
            } else {
                VenusHelper.getInstance().clearEyeWear();
            }

            progressSubject.onNext(95);
            final AccessorySetting.Layer layerB = setting.b.getHairband();
            if (layerB != null && layerB.changed) {
                ad facerect = setting.a.c();
                t feature_points = setting.a.d();
                VenusHelper.getInstance().fitHairBand(layerB, facerect, feature_points);
                setting.b.setHairband(layerB);
            } else {
                VenusHelper.getInstance().clearHairBand();
            }

            progressSubject.onNext(96);
            final AccessorySetting.Layer layerC = setting.b.getNecklace();
            if (layerC != null && layerC.changed) {
                ad facerect = setting.a.c();
                t feature_points = setting.a.d();
                VenusHelper.getInstance().fitNecklace(layerC, facerect, feature_points);
                setting.b.setNecklace(layerC);
            } else {
                VenusHelper.getInstance().clearNecklace();
            }

            progressSubject.onNext(97);
            final AccessorySetting.Layer layerD = setting.b.getLeftEarring();
            final AccessorySetting.Layer layerE = setting.b.getRightEarring();
            // Earrings are refitted only when both sides exist and at least one of them changed.
            if ((layerD != null && layerE != null) && (layerD.changed || layerE.changed)) {
                ad facerect = setting.a.c();
                t feature_points = setting.a.d();
                VenusHelper.getInstance().fitEarrings(layerD, layerE, facerect, feature_points);
                setting.b.setLeftEarring(layerD);
                setting.b.setRightEarring(layerE);
            } else {
                VenusHelper.getInstance().clearLeftEarring();
                VenusHelper.getInstance().clearRightEarring();
            }

            progressSubject.onNext(98);
            final AccessorySetting.Layer layerF = setting.b.getHat();
            if (layerF != null && layerF.changed) {
                ad facerect = setting.a.c();
                t feature_points = setting.a.d();
                VenusHelper.getInstance().fitHat(layerF, facerect, feature_points);
                setting.b.setHat(layerF);
            } else {
                VenusHelper.getInstance().clearHat();
            }

            progressSubject.onNext(99);

            List<LayerPainter> layers = buildLayers(setting, fscale);
            // With nothing to paint, dstBuffer is left as it is and no bitmap is allocated.
            if (layers.isEmpty()) {
                return;
            }

            // Layers are drawn on an ARGB_8888 copy of the destination, which then becomes the
            // destination's content; the copy is recycled after setBitmap returns.
            final Bitmap scratchBitmap =
                    Bitmaps.a((int) dstBuffer.getWidth(), (int) dstBuffer.getHeight(), Bitmap.Config.ARGB_8888);
            dstBuffer.copyToBitmap(scratchBitmap);

            // Painters draw in list order, so later ones cover earlier ones: necklace, eyewear,
            // hairband, earrings, hat, and then the watermark.
            for (LayerPainter layer : layers) {
                layer.draw(scratchBitmap);
            }

            synchronized (this) {
                dstBuffer.release();
                dstBuffer.setBitmap(scratchBitmap);
            }
            scratchBitmap.recycle();
        }

        final List<LayerPainter> buildLayers(BeautifierSetting setting, float scale) {
            final List<LayerPainter> result = new ArrayList<>();
            // Accessory painters are built only when hasAccessory() is true; the watermark
            // decision is made separately below.
            if (setting.b.hasAccessory()) {
                final AccessorySetting.Layer layerA = setting.b.getEyewear();
                final AccessorySetting.Layer layerB = setting.b.getHairband();
                final AccessorySetting.Layer layerC = setting.b.getNecklace();
                final AccessorySetting.Layer layerD = setting.b.getLeftEarring();
                final AccessorySetting.Layer layerE = setting.b.getRightEarring();
                final AccessorySetting.Layer layerF = setting.b.getHat();
                final SingleLayer painterA = AccessorySetting.isShown(layerA) ? new SingleLayer(layerA, scale, VenusHelper.getInstance().getEyeWearData()) : null;
                final SingleLayer painterB = AccessorySetting.isShown(layerB) ? new SingleLayer(layerB, scale, VenusHelper.getInstance().getHairBandAccessory()) : null;
                // One DualLayer covers both earrings whenever either side is shown; null entries
                // are dropped.
                for (AbstractLayer layer : Arrays.asList(new AbstractLayer[]{
                        AccessorySetting.isShown(layerC) ? new SingleLayer(layerC, scale, VenusHelper.getInstance().getNecklaceAccessory()) : null,
                        painterA,
                        painterB,
                        (!AccessorySetting.isShown(layerD) && !AccessorySetting.isShown(layerE)) ? null : new DualLayer(setting.b, scale, VenusHelper.getInstance().getLeftEarringData(), VenusHelper.getInstance().getRightEarringData()),
                        AccessorySetting.isShown(layerF) ? new SingleLayer(layerF, scale, VenusHelper.getInstance().getHatData()) : null})) {
                    if (layer != null) {
                        result.add(layer);
                    }
                }
            }
            if (needsWatermark(taskInfo)) {
                result.add(new WatermarkLayer());
            }
            return result;
        }
        private static boolean needsWatermark(BeautifierTaskInfo taskInfo) {
            // The watermark is added only when it is neither hidden nor locked, the task applies
            // all and is a history task, and the preference enables it.
            return !WatermarkToolbar.WatermarkState.isHidden()
                    && taskInfo.isApplyAll()
                    && taskInfo.isHistory()
                    && !WatermarkToolbar.WatermarkState.isLocked()
                    && PreferenceHelper.isWatermarkEnabled();
        }
    }

    /**
     * Worker side of an image switch, run before SetImageIdTask because both are queued in that
     * order.
     */
    private final class SwitchImageTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return updateImage((Long[]) params);
        }

        protected Void updateImage(Long... params) {
            long originalImageId = BeautifierManager.this.imageId;
            BeautifierManager.this.imageId = params[0];

            // The old id decides the ImageTable check and the new one the validity check; leaving
            // an image listed in ImageTable resets the engine even if the new id is not valid.
            if (com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.image.ImageTable.contains(originalImageId) ||
                    ViewEngine.ImageIdValidator.isValid(BeautifierManager.this.imageId)) {
                VenusHelper.resetEngine();
                venus.clearMakeupCache();
            }
            // Released in every case, so the next apply reloads its source for the new image.
            releaseBuffers();
            return null;
        }
    }

    /**
     * Releases the cached holders on the worker, after every task submitted before it.
     */
    private final class ClearBuffersTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return clearBuffers((Long[]) params);
        }

        protected Void clearBuffers(Long... params) {
            releaseBuffers();
            return null;
        }
    }
}
