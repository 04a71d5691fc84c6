/* Stand-in for the maker's live makeup camera library: the live makeup renderer is not rebuilt; this plain stand-in lets the code run (no effect drawn, no face found). */
package com.pf.makeupcam.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.FrameRenderer;
import com.cyberlink.clgpuimage.FrameSource;
import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.pfcamera.preview.CameraPreviewSize;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.template.FunStickerTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Takes the camera's NV21 preview frames and keeps the last one; captures and skin checks are
 * made from it. The makeup renderer and the face engine are not rebuilt: no effect is drawn and
 * no face is found. The static flags are the process-wide state of the live camera.
 */
public class LiveMakeupCtrl {
    private static final AtomicBoolean busy = new AtomicBoolean();
    private static final AtomicBoolean captureLocked = new AtomicBoolean();
    private static final AtomicBoolean restarting = new AtomicBoolean();
    private static volatile boolean autoFocusMoving;
    private static volatile boolean focusMoving;
    private static volatile boolean paused;
    private static volatile boolean previewLocked;
    private static volatile boolean applying;
    private static volatile CameraFrame lastFrame;
    private static volatile Bitmap capturedFrame;

    /** An NV21 preview frame. */
    public static class CameraFrame {
        public byte[] data;
        public int width;
        public int height;
        /** Microseconds. */
        public long timestamp;
        public FrameSource.Listener<? super FrameSource.Frame> frameListener;
        public boolean firstFrame;
        public boolean isFirstFrame;
    }

    /** A preview frame that tells a listener when it was drawn. */
    public static class PreviewFrame extends CameraFrame {
        public FrameRenderer.FrameListener<FrameRenderer.Frame> renderListener;
    }

    /** A still frame taken from the preview. */
    public static class CapturedFrame {
        public Bitmap bitmap;
    }

    /** The images, faces and skin report of a capture. */
    public static class CaptureResult {
        public final Bitmap originalImage;
        public final Bitmap afterImage;
        public final Bitmap beforeImage;
        public final List<FaceData> faces;
        public final SkinCare.SkinAnalysisReport report;
        public final boolean success;
        public final Bitmap originalResultImage;
        public final boolean hasFace;
        public final List<FaceData> faceDataList;
        /** Whether the capture holds a face. */
        public final boolean a;
        /** The original image. */
        public final Bitmap c;
        /** The faces found. */
        public final List<FaceData> d;

        public CaptureResult(Bitmap originalImage, Bitmap afterImage, Bitmap beforeImage, List<FaceData> faces,
                SkinCare.SkinAnalysisReport report, boolean success) {
            this.originalImage = originalImage;
            this.afterImage = afterImage;
            this.beforeImage = beforeImage;
            this.faces = faces != null ? faces : Collections.<FaceData>emptyList();
            this.report = report;
            this.success = success;
            this.originalResultImage = originalImage;
            this.hasFace = !this.faces.isEmpty();
            this.faceDataList = this.faces;
            this.a = hasFace;
            this.c = originalImage;
            this.d = this.faces;
        }
    }

    /** A skin analysis drawn over a still image. */
    public static class AnalysisResult extends CaptureResult {
        public final Bitmap bitmap;

        public AnalysisResult(Bitmap originalImage, Bitmap afterImage, Bitmap beforeImage, List<FaceData> faces,
                SkinCare.SkinAnalysisReport report, boolean success) {
            super(originalImage, afterImage, beforeImage, faces, report, success);
            this.bitmap = originalImage;
        }
    }

    /** The makeup state of the live preview. */
    public static class MakeupState {
        private final CaptureParams params;

        MakeupState(CaptureParams params) {
            this.params = params;
        }
    }

    /** Camera settings for the live preview: the facing and the orientation of the camera. */
    public static class CameraConfig {
        public final boolean isFront;
        public final int orientation;

        public CameraConfig(boolean isFront, int orientation) {
            this.isFront = isFront;
            this.orientation = orientation;
        }
    }

    /** Told when a requested makeup state is ready. */
    public interface StateCallback {
        void onStateReady(MakeupState state);

        void onFailed();
    }

    /** Told when a capture is done. */
    public interface CaptureCallback {
        void onCaptured(CaptureResult result);

        /** Called before the frame is taken. */
        default void onCaptureStarted() {
        }

        /** Called when the still is taken, before the result is made. */
        default void onImageReady() {
        }
    }

    /** The zoom range and level of the open camera. */
    public class ZoomState {
        /** The lowest zoom level. */
        public int c() {
            return 0;
        }

        /** The highest zoom level, 0 without a zoomable camera. */
        public int d() {
            Camera.Parameters parameters = parameters();
            return parameters != null && parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
        }

        /** Sets the zoom level, kept within the camera's range. */
        public void a(int position) {
            Camera cam = camera;
            Camera.Parameters parameters = parameters();
            if (cam == null || parameters == null || !parameters.isZoomSupported()) {
                return;
            }
            parameters.setZoom(Math.max(0, Math.min(position, parameters.getMaxZoom())));
            try {
                cam.setParameters(parameters);
            } catch (RuntimeException ignored) {
                // the camera was released meanwhile
            }
        }

        private Camera.Parameters parameters() {
            Camera cam = camera;
            if (cam == null) {
                return null;
            }
            try {
                return cam.getParameters();
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    private final CLMakeupLiveFilter liveFilter = new CLMakeupLiveFilter();
    private final ZoomState zoomState = new ZoomState();
    private volatile Camera camera;
    private volatile int cameraId = -1;
    private volatile int facing;
    private volatile boolean running = true;
    private volatile boolean processing = true;
    private volatile FocusController focusController;
    private volatile SkinCare.Listener skinCareListener;
    private volatile SkinAnalysis.CheckListener checkListener;
    private volatile Object cameraListener;
    private volatile CameraConfig cameraConfig;
    private volatile Object externalConfig;
    private volatile Object testConfig;
    private volatile int previewWidth;
    private volatile int previewHeight;
    private volatile int trackingMode = 1;
    private volatile int intensity;
    private volatile int analysisLevel;
    private volatile int detectInterval;
    private volatile int previewState;
    private volatile boolean debugEnabled;
    private volatile boolean alternateMode;
    private volatile boolean skinCareMode;
    private volatile boolean analysisEnabled;
    private volatile boolean previewFlag;
    private volatile boolean makeupEnabled = true;
    private volatile boolean showDebugInfo;
    private volatile boolean showFps;
    private volatile boolean skinSmoothEnabled;
    private volatile boolean beautyFilterEnabled;
    private volatile boolean previewOption;
    private volatile boolean skinCareEntered;
    private volatile ShadeFinderMode shadeFinderMode;
    private volatile boolean shadeFinderEnabled;
    private volatile ShadeAnalysisReport.Listener shadeAnalysisListener;
    private final boolean[] features = {true, true, true, true};
    private final boolean[] analysisTargets = new boolean[4];

    // ---- process-wide state ----

    public static boolean isBusy() {
        return busy.get();
    }

    public static void setBusy(boolean value) {
        busy.set(value);
    }

    /** Sets busy to update when it is expect; true when it was changed. */
    public static boolean canTakeAction(boolean expect, boolean update) {
        return busy.compareAndSet(expect, update);
    }

    /** Same as {@link #canTakeAction(boolean, boolean)}. */
    public static boolean isIdle(boolean expect, boolean update) {
        return busy.compareAndSet(expect, update);
    }

    public static void setCaptureLocked(boolean value) {
        captureLocked.set(value);
    }

    public static boolean compareAndSetCaptureLocked(boolean expect, boolean update) {
        return captureLocked.compareAndSet(expect, update);
    }

    /** Marks a restart as running; true when none was running (restarting was expect). */
    public static boolean restart(boolean expect, boolean update) {
        return restarting.compareAndSet(expect, update);
    }

    public static boolean isPreviewLocked() {
        return previewLocked;
    }

    public static void setAutoFocusMoving(boolean value) {
        autoFocusMoving = value;
    }

    public static void setFocusMoving(boolean value) {
        focusMoving = value;
    }

    public static boolean isFocusMoving() {
        return focusMoving || autoFocusMoving;
    }

    /** True while the user is in the middle of something the back key should not interrupt. */
    public static boolean isInteracting() {
        return busy.get() || captureLocked.get();
    }

    /** True while an action is running on the preview. */
    public static boolean isActive() {
        return busy.get() || applying;
    }

    /** True while effects are being applied. */
    public static boolean isApplying() {
        return applying;
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    /** Clears the live makeup: every effect in the registry. */
    public static void clearMakeup() {
        BeautyEffectRegistry.clearOthers();
    }

    /** The last preview frame as a bitmap, or null before the first frame. */
    public static Bitmap getCurrentFrame() {
        return toBitmap(lastFrame);
    }

    /** Same as {@link #getCurrentFrame()}. */
    public static Bitmap getLastFrame() {
        return getCurrentFrame();
    }

    /** The frame of the last capture, or the last preview frame when nothing was captured. */
    public static Bitmap getCapturedFrame() {
        Bitmap captured = capturedFrame;
        return captured != null && !captured.isRecycled() ? captured : getCurrentFrame();
    }

    private static Bitmap toBitmap(CameraFrame frame) {
        if (frame == null || frame.data == null || frame.width <= 0 || frame.height <= 0
                || frame.data.length < frame.width * frame.height * 3 / 2) {
            return null;
        }
        // NV21: the luma plane, then interleaved V/U pairs for each 2x2 block (BT.601 video range).
        final int width = frame.width;
        final int height = frame.height;
        final byte[] nv21 = frame.data;
        final int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            final int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                final int luma = 1192 * Math.max((nv21[y * width + x] & 0xff) - 16, 0);
                final int uvIndex = uvRow + (x & ~1);
                final int v = (nv21[uvIndex] & 0xff) - 128;
                final int u = (nv21[uvIndex + 1] & 0xff) - 128;
                argb[y * width + x] = 0xff000000
                        | (clampByte((luma + 1634 * v) >> 10) << 16)
                        | (clampByte((luma - 833 * v - 400 * u) >> 10) << 8)
                        | clampByte((luma + 2066 * u) >> 10);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clampByte(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    // ---- camera ----

    /** The faces tracked in the current preview frame; the stand-in engine tracks none. */
    public List<FaceData> getFaceData() {
        return Collections.emptyList();
    }

    public void setCamera(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
        restarting.set(false);
    }

    /** Same as {@link #setCamera(Camera, int)}. */
    public void attachCamera(Camera camera, int cameraId) {
        setCamera(camera, cameraId);
    }

    /** Same as {@link #setCamera(Camera, int)}. */
    public void a(Camera camera, int cameraId) {
        setCamera(camera, cameraId);
    }

    public void onCameraReleased() {
        camera = null;
        lastFrame = null;
        restarting.set(false);
    }

    /** Same as {@link #onCameraReleased()}. */
    public void detachCamera() {
        onCameraReleased();
    }

    /** Same as {@link #onCameraReleased()}. */
    public void g() {
        onCameraReleased();
    }

    /** Which camera faces the user: 1 front, 0 back. */
    public void a(int facing) {
        this.facing = facing;
    }

    public void setCameraConfig(CameraConfig config) {
        cameraConfig = config;
    }

    /** Same as {@link #setCameraConfig(CameraConfig)}. */
    public void a(CameraConfig config) {
        setCameraConfig(config);
    }

    public void setCameraListener(Object listener) {
        cameraListener = listener;
    }

    public void setFocusController(FocusController controller) {
        focusController = controller;
    }

    /** Same as {@link #setFocusController(FocusController)}. */
    public void a(FocusController controller) {
        setFocusController(controller);
    }

    public ZoomState r() {
        return zoomState;
    }

    // ---- sizes ----

    public void setPreviewSize(Camera.Size size) {
        if (size != null) {
            previewWidth = size.width;
            previewHeight = size.height;
        }
    }

    /** Same as {@link #setPreviewSize(Camera.Size)}. */
    public void a(Camera.Size size) {
        setPreviewSize(size);
    }

    public void setPreviewSize(CameraPreviewSize size) {
        if (size != null) {
            previewWidth = size.width;
            previewHeight = size.height;
        }
    }

    /** Same as {@link #setPreviewSize(Camera.Size)}. */
    public void setFrameSize(Camera.Size size) {
        setPreviewSize(size);
    }

    /** Same as {@link #setPreviewSize(Camera.Size)}. */
    public void setCameraSize(Camera.Size size) {
        setPreviewSize(size);
    }

    // ---- frames ----

    /**
     * Takes a preview frame: it becomes the current frame and is handed to the live filter's
     * previews. The live skin check and the acne check then answer for the frame as the engine
     * that finds no face does: no face detected, nothing measured.
     */
    public void processFrame(CameraFrame frame) {
        if (frame == null || !running || !processing || paused) {
            return;
        }
        lastFrame = frame;
        liveFilter.onFrameProcessed();
        final SkinCare.Listener skinCare = skinCareListener;
        if (skinCare != null) {
            skinCare.onSkinCareCheckResult(new SkinCare.SkinCareCheckResult());
        }
        final SkinAnalysis.CheckListener check = checkListener;
        if (check != null) {
            check.onSkinCareCheck(new SkinCare.SkinCareCheckResult(), 0f);
        }
    }

    /** Same as {@link #processFrame(CameraFrame)}. */
    public void onFrame(CameraFrame frame) {
        processFrame(frame);
    }

    /** Same as {@link #processFrame(CameraFrame)}. */
    public void a(CameraFrame frame) {
        processFrame(frame);
    }

    /** Drops the current frame. */
    public void clearFrame() {
        lastFrame = null;
    }

    /** Same as {@link #clearFrame()}. */
    public void clearPendingFrames() {
        clearFrame();
    }

    /** Drops the last capture. */
    public void clearResult() {
        Bitmap captured = capturedFrame;
        capturedFrame = null;
        if (captured != null && !captured.isRecycled()) {
            captured.recycle();
        }
    }

    public void startProcessing() {
        processing = true;
    }

    public void stopProcessing() {
        processing = false;
    }

    public void setPreviewState(int state) {
        previewState = state;
    }

    // ---- life cycle ----

    public void resume() {
        running = true;
    }

    /** Same as {@link #resume()}. */
    public void onResume() {
        resume();
    }

    /** Same as {@link #resume()}. */
    public void c() {
        resume();
    }

    public void pause() {
        running = false;
    }

    /** Same as {@link #pause()}. */
    public void onPause() {
        pause();
    }

    /** Same as {@link #pause()}. */
    public void d() {
        pause();
    }

    /** Stops taking frames. */
    public void stop() {
        running = false;
        lastFrame = null;
    }

    /** Same as {@link #stop()}. */
    public void f() {
        stop();
    }

    /** Same as {@link #stop()}. */
    public void h() {
        stop();
    }

    public void release() {
        stop();
        camera = null;
        focusController = null;
        skinCareListener = null;
        checkListener = null;
    }

    /** Same as {@link #release()}. */
    public void e() {
        release();
    }

    /** Clears the skin checks and the current frame. */
    public void reset() {
        lastFrame = null;
    }

    // ---- effects ----

    public CLMakeupLiveFilter getLiveFilter() {
        return liveFilter;
    }

    /** Same as {@link #getLiveFilter()}. */
    public CLMakeupLiveFilter j() {
        return liveFilter;
    }

    /** Applies the effects of the registry to the preview. Nothing is drawn. */
    public void applyLiveEffects() {
        applying = true;
        try {
            liveFilter.setFrameSize(previewWidth, previewHeight);
        } finally {
            applying = false;
        }
    }

    /** Same as {@link #applyLiveEffects()}. */
    public void i() {
        applyLiveEffects();
    }

    /** Applies the skin care effect. Nothing is drawn. */
    public void applySkinCareEffect() {
        applyLiveEffects();
    }

    /** Turns every effect off. */
    public void resetEffects() {
        for (int i = 0; i < features.length; i++) {
            features[i] = false;
        }
    }

    /** Applies a fun sticker; the future holds the template. Nothing is drawn. */
    public ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate template) {
        return Futures.immediateFuture(template);
    }

    /** Same as {@link #applyFunSticker(FunStickerTemplate)}. */
    public ListenableFuture<FunStickerTemplate> a(FunStickerTemplate template) {
        return applyFunSticker(template);
    }

    /** Builds the makeup state for the params. */
    public void requestMakeupState(CaptureParams params, Object options, StateCallback callback) {
        if (callback == null) {
            return;
        }
        if (params == null) {
            callback.onFailed();
        } else {
            callback.onStateReady(new MakeupState(params));
        }
    }

    public void setFeatureFlags(boolean a, boolean b, boolean c, boolean d) {
        features[0] = a;
        features[1] = b;
        features[2] = c;
        features[3] = d;
    }

    /** Same as {@link #setFeatureFlags(boolean, boolean, boolean, boolean)}. */
    public void setFeaturesEnabled(boolean a, boolean b, boolean c, boolean d) {
        setFeatureFlags(a, b, c, d);
    }

    /** Same as {@link #setFeatureFlags(boolean, boolean, boolean, boolean)}. */
    public void setEffectsEnabled(boolean a, boolean b, boolean c, boolean d) {
        setFeatureFlags(a, b, c, d);
    }

    /** Same as {@link #setFeatureFlags(boolean, boolean, boolean, boolean)}. */
    public void a(boolean a, boolean b, boolean c, boolean d) {
        setFeatureFlags(a, b, c, d);
    }

    public void setMakeupEnabled(boolean enabled) {
        makeupEnabled = enabled;
    }

    public void setSkinSmoothEnabled(boolean enabled) {
        skinSmoothEnabled = enabled;
    }

    public void setBeautyFilterEnabled(boolean enabled) {
        beautyFilterEnabled = enabled;
    }

    /** Same as {@link #setBeautyFilterEnabled(boolean)}. */
    public void b(boolean enabled) {
        setBeautyFilterEnabled(enabled);
    }

    /** Turns the preview option on or off. */
    public void c(boolean enabled) {
        previewOption = enabled;
    }

    /** Same as {@link #setFeatureFlags(boolean, boolean, boolean, boolean)}. */
    public void setFeatures(boolean a, boolean b, boolean c, boolean d) {
        setFeatureFlags(a, b, c, d);
    }

    /** Marks that the user has been through the skin care entry. */
    public void setSkinCareEntered(boolean entered) {
        skinCareEntered = entered;
    }

    public void setShadeFinderMode(ShadeFinderMode mode) {
        shadeFinderMode = mode;
    }

    /** Turns the shade finder on or off; the analysis engine is not rebuilt, so no report comes. */
    public void enableShadeFinder(boolean enabled) {
        shadeFinderEnabled = enabled;
    }

    /** Told when the shade finder has a report for a frame. */
    public void setShadeAnalysisListener(ShadeAnalysisReport.Listener listener) {
        shadeAnalysisListener = listener;
    }

    public void setIntensity(int value) {
        intensity = value;
    }

    public void setTrackingMode(int mode) {
        trackingMode = mode;
    }

    /** Same as {@link #setTrackingMode(int)}. */
    public void c(int mode) {
        setTrackingMode(mode);
    }

    public void setDetectInterval(int interval) {
        detectInterval = interval;
    }

    public void setPreviewFlag(boolean value) {
        previewFlag = value;
    }

    // ---- debug ----

    public void setDebugEnabled(boolean value) {
        debugEnabled = value;
    }

    /** Same as {@link #setDebugEnabled(boolean)}. */
    public void setDebugMode(boolean value) {
        setDebugEnabled(value);
    }

    /** Same as {@link #setDebugEnabled(boolean)}. */
    public void d(boolean value) {
        setDebugEnabled(value);
    }

    public void setShowDebugInfo(boolean value) {
        showDebugInfo = value;
    }

    public void setShowFps(boolean value) {
        showFps = value;
    }

    public void setAlternateMode(boolean value) {
        alternateMode = value;
    }

    public void setExternalConfig(Object config) {
        externalConfig = config;
    }

    public void setTestConfig(Object config) {
        testConfig = config;
    }

    // ---- skin care ----

    public void setSkinCareMode(boolean value) {
        skinCareMode = value;
    }

    public void setSkinCareListener(SkinCare.Listener listener) {
        skinCareListener = listener;
    }

    public void setCheckListener(SkinAnalysis.CheckListener listener) {
        checkListener = listener;
    }

    public void setAnalysisEnabled(boolean value) {
        analysisEnabled = value;
    }

    public void setAnalysisTargets(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle) {
        analysisTargets[0] = wrinkle;
        analysisTargets[1] = spot;
        analysisTargets[2] = texture;
        analysisTargets[3] = darkCircle;
    }

    public void setAnalysisLevel(int level) {
        analysisLevel = level;
    }

    /**
     * Captures the current frame. The face engine is not rebuilt, so the result holds no face and
     * no report, and it fails when there is no frame yet.
     */
    public void capture(CaptureCallback callback) {
        capture(callback, (SkinCare.SkinAnalysisReport) null);
    }

    private void capture(CaptureCallback callback, SkinCare.SkinAnalysisReport report) {
        Bitmap image = getCurrentFrame();
        if (image != null) {
            capturedFrame = image;
        }
        if (callback != null) {
            callback.onCaptured(new CaptureResult(image, image, image, new ArrayList<FaceData>(), report, image != null));
        }
    }

    /**
     * The skin care capture: tells the callback that the image is ready, then captures as
     * {@link #capture(CaptureCallback)}; the skin engine is not there, so the result's report
     * holds no score (every score 0, not produced).
     */
    public void capture(CaptureCallback callback, boolean backCamera, boolean skinCare, SkinCare.SkinAnalysisParameters parameters) {
        if (callback != null) {
            callback.onImageReady();
        }
        capture(callback, new SkinCare.SkinAnalysisReport());
    }

    /** Same as {@link #capture(CaptureCallback)}; tells the callback first that the capture starts. */
    public void capture(CaptureCallback callback, CaptureParams params) {
        if (callback != null) {
            callback.onCaptureStarted();
        }
        capture(callback);
    }

    /**
     * Takes a still for the acne check from the current frame. The face engine is not rebuilt, so
     * the result holds no face and counts nothing.
     */
    public void takePicture(SkinAnalysis.CaptureCallback callback) {
        Bitmap image = getCurrentFrame();
        if (callback == null) {
            return;
        }
        callback.onImageReady();
        callback.onCaptured(new SkinAnalysis.CaptureResult(image, image, new ArrayList<Object>(),
                new SkinAnalysis.Summary(0, 0, 0, 0)));
    }

    /**
     * Takes a still for the acne check with the camera's facing; an automatic capture is one the
     * countdown started. The stand-in's still does not depend on either.
     */
    public void takePicture(SkinAnalysis.CaptureCallback callback, boolean frontFacing, boolean autoCapture) {
        takePicture(callback);
    }

    /** Runs the acne detection on the captures; false because the engine is not there. */
    public boolean detectAcne(List<SkinAnalysis.CaptureResult> captures) {
        return false;
    }

    /** Draws the skin analysis over the pixels; the engine is not there, so the image comes back as it is. */
    public Bitmap renderAnalysis(int width, int height, SkinCare.SkinAnalysisParameters parameters, int[] pixels) {
        if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height) {
            return null;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
