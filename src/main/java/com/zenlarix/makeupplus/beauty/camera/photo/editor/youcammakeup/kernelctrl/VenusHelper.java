package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.ContourMaskInfo;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FeatureLandmarks;
import com.cyberlink.youcammakeup.jniproxy.PointList;
import com.cyberlink.youcammakeup.jniproxy.VenusImage;
import com.cyberlink.youcammakeup.jniproxy.VenusState;
import com.cyberlink.youcammakeup.jniproxy.ad;
import com.cyberlink.youcammakeup.jniproxy.ay;
import com.cyberlink.youcammakeup.jniproxy.bb;
import com.cyberlink.youcammakeup.jniproxy.be;
import com.cyberlink.youcammakeup.jniproxy.t;
import com.cyberlink.youcammakeup.jniproxy.UIImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.UIImageFormat;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.cyberlink.youcammakeup.jniproxy.FaceDetectionResult;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.SkinCare.SkinAnalysisParameters;
import com.pf.makeupcam.camera.SkinCare.SkinAnalysisReport;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.YMKPrimitiveData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.BaseVenus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.VenusModelManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.AccessorySetting;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face.FaceDataUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Front of the native makeup engine: every engine step goes through the engine binding
 * (BaseVenus), and the state the engine keeps between steps. The engine is a plain stand-in, so
 * detection finds no face and images stay as they were.
 */
public class VenusHelper {

    public interface FaceDetectListener {
        void onComplete(List<FaceData> faces);

        void onFailure();
    }

    /**
     * A {@link FaceDetectListener} told in the terms of the edit session: the faces found, or a
     * cancel when the photo has no state to detect on.
     */
    public abstract static class FaceCallback implements FaceDetectListener {
        @Override
        public final void onComplete(List<FaceData> faces) {
            onFacesDetected(faces);
        }

        @Override
        public final void onFailure() {
            onCancelled();
        }

        public abstract void onFacesDetected(List<FaceData> faces);

        public abstract void onCancelled();
    }

    /**
     * Waits for the next face detection the status manager dispatches and is told once: the faces
     * then detected, or a cancel when the detection handed on no result. It removes itself from
     * the status manager when told.
     */
    public abstract static class FaceDetectionCallback implements StatusManager.FaceDetectObserver {
        @Override
        public final void onFaceDetected(FaceDetectionResult result, FaceDataUnit.FaceLandmarkPair faceLandmarks,
                                         BeautifierTaskInfo taskInfo) {
            StatusManager.getInstance().removeFaceObserver(this);
            if (result == null) {
                onCancel();
            } else {
                onDetected(StatusManager.getInstance().getDetectedFaces());
            }
        }

        public abstract void onDetected(List<FaceData> faces);

        public abstract void onCancel();
    }

    /**
     * Face detection on a still image, through the engine.
     */
    public static final class FaceDetector {
        private FaceDetector() {
        }

        /**
         * The faces on the image as it stands in the given orientation; empty when there is no
         * image, the engine can't be set up or no face is found.
         */
        public List<FaceData> detectFaces(ImageHolder image, UIImageOrientation orientation) {
            final List<FaceData> faces = new ArrayList<>();
            final UIImageBuffer buffer = image != null ? image.getImageBuffer() : null;
            final BaseVenus engine = buffer != null ? getEngine() : null;
            if (engine == null) {
                return faces;
            }
            synchronized (getInstance().lock) {
                engine.detectFaces(buffer, orientation, faces);
            }
            return faces;
        }
    }

    private static final class InstanceHolder {
        private static final VenusHelper INSTANCE = new VenusHelper();
    }

    private static final String TAG = "VenusHelper";

    private static final FaceDetector FACE_DETECTOR = new FaceDetector();

    private static volatile FaceDataUnit.SessionType sessionType;

    /**
     * Calls into the engine hold this lock, so renders and the state below do not interleave.
     */
    public final Object lock = new Object();

    /**
     * The 3D eyebrow landmarks the engine holds, left and right. The stand-in engine finds no face,
     * so they stay as they start.
     */
    private FeatureLandmarks leftEyebrow = new FeatureLandmarks();
    private FeatureLandmarks rightEyebrow = new FeatureLandmarks();

    /**
     * The layers of the last render, as the engine filled them.
     */
    private bb drawLayer;
    private ay blushLayer;
    private be lipLayer;
    private bb wigModel;

    /**
     * The output the layers are made for; 0 x 0 is the preview.
     */
    private int outputWidth;
    private int outputHeight;

    /**
     * The accessory images the engine has fitted to the face, one per slot; null when the slot is
     * empty. The stand-in engine fits none.
     */
    private Bitmap eyeWearImage;
    private Bitmap hairBandImage;
    private Bitmap necklaceImage;
    private Bitmap leftEarringImage;
    private Bitmap rightEarringImage;
    private Bitmap hatImage;

    /**
     * The accessory layers last fitted to the face, by slot; a slot without one has no entry.
     */
    private final java.util.Map<AccessoryDrawingCtrl.AccessoryType, AccessorySetting.Layer> fittedLayers =
            new java.util.EnumMap<>(AccessoryDrawingCtrl.AccessoryType.class);

    /**
     * Whether a skin care session is open ({@link #initSkinCare(boolean)} to
     * {@link #releaseSkinCare()}) and whether it renders analysis images.
     */
    private boolean skinCareActive;
    private boolean skinCareRendering;

    /**
     * The hair dye product the engine colors the hair with, and whether the render leaves the hair
     * as it is.
     */
    private YMKPrimitiveData.ProductDataItem hairDyePalette;
    private boolean skipHairDye;

    /**
     * The palette of the product the live camera tries on.
     */
    private YMKPrimitiveData.Palette productData;

    /**
     * The engine's model set-up, started by the first {@link #ensureReady(int)}.
     */
    private final AtomicReference<Future<BaseVenus>> engineSetUp = new AtomicReference<>();

    public static VenusHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static FaceDetector getFaceDetector() {
        return FACE_DETECTOR;
    }

    /**
     * The engine with its models set up (the first call copies them from the assets); null when
     * the set-up failed.
     */
    private static BaseVenus getEngine() {
        try {
            return VenusModelManager.getModel();
        } catch (Throwable e) {
            Log.error(TAG, "engine set-up failed", e);
            return null;
        }
    }

    /**
     * Sets the engine's models up in the background if they are not yet and waits for them at most
     * timeoutMillis; true when the engine is ready. After a timeout the set-up goes on.
     */
    public boolean ensureReady(int timeoutMillis) {
        Future<BaseVenus> setUp = engineSetUp.get();
        if (setUp == null) {
            final FutureTask<BaseVenus> task = new FutureTask<>(VenusHelper::getEngine);
            if (engineSetUp.compareAndSet(null, task)) {
                Schedulers.io().scheduleDirect(task);
            }
            setUp = engineSetUp.get();
        }
        try {
            return setUp.get(timeoutMillis, TimeUnit.MILLISECONDS) != null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException e) {
            return false;
        }
    }

    /**
     * Analyzes the skin of the face at facePos on the ARGB pixels (stride in bytes), live or on a
     * photo, and writes the scores into the report; false when the analysis fails, and the report
     * is then left as it was.
     */
    public boolean analyzeSkin(int[] pixels, int width, int height, int stride, Rect facePos, boolean live,
                               SkinAnalysisReport report, FaceAlignData alignment) {
        final BaseVenus engine = getEngine();
        if (engine == null) {
            return false;
        }
        synchronized (lock) {
            return engine.analyzeSkin(pixels, width, height, stride, facePos, live, report, alignment);
        }
    }

    private VenusHelper() {
    }

    /**
     * Opens a skin care session: the engine's models are set up and, with rendering, analysis
     * images can be drawn. Paired with {@link #releaseSkinCare()}.
     */
    public void initSkinCare(boolean rendering) {
        final boolean ready = getEngine() != null;
        synchronized (lock) {
            skinCareActive = ready;
            skinCareRendering = ready && rendering;
        }
    }

    /**
     * Closes the skin care session.
     */
    public void releaseSkinCare() {
        synchronized (lock) {
            skinCareActive = false;
            skinCareRendering = false;
        }
    }

    /**
     * Draws the skin analysis the parameters ask for over the ARGB pixels (stride in bytes), in
     * place, through the engine; false when nothing was drawn.
     */
    public boolean renderSkinAnalysis(int[] pixels, int width, int height, int stride, SkinAnalysisParameters parameters) {
        final BaseVenus engine = getEngine();
        if (engine == null) {
            return false;
        }
        synchronized (lock) {
            return engine.renderSkinAnalysis(pixels, width, height, stride, parameters);
        }
    }

    /**
     * The index of the foundation color the engine finds suits the skin of the face being edited;
     * -1 for no recommendation.
     */
    public int recommendFoundationIndex(List<YMKPrimitiveData.MakeupColor> colors) {
        final BaseVenus engine = getEngine();
        if (engine == null) {
            return -1;
        }
        synchronized (lock) {
            return engine.recommendFoundationIndex(colors);
        }
    }

    /**
     * The indices of the contour candidates (colorsPerCandidate colors each, one per layer type),
     * best first, as the engine ranks them; the candidates it does not rank follow in the order
     * they came in.
     */
    public List<Integer> recommendContourIndices(int candidateCount, int colorsPerCandidate,
                                                 List<? extends YMKPrimitiveData.ColorValue> colors, List<Integer> layerTypes) {
        final List<Integer> indices = new ArrayList<>(candidateCount);
        final BaseVenus engine = getEngine();
        if (engine != null) {
            synchronized (lock) {
                engine.recommendContourIndices(candidateCount, colorsPerCandidate, colors, layerTypes, indices);
            }
        }
        for (int i = 0; i < candidateCount; i++) {
            if (!indices.contains(i)) {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * What the engine reads from a face contour mask on the face being edited: one recommended
     * intensity per given color; none when it reads none.
     */
    public ContourMaskInfo getContourMaskInfo(YMKPrimitiveData.Mask mask, List<YMKPrimitiveData.ColorValue> colors) {
        final ContourMaskInfo info = new ContourMaskInfo();
        final BaseVenus engine = mask != null ? getEngine() : null;
        if (engine != null) {
            synchronized (lock) {
                engine.getContourMaskInfo(mask.getPath(), colors, info);
            }
        }
        return info;
    }

    /**
     * The palette of the product the live camera tries on.
     */
    public void setProductData(YMKPrimitiveData.Palette palette) {
        synchronized (lock) {
            productData = palette;
        }
    }

    /**
     * The photo of the edit session at full scale, retained for the caller; null when there is none.
     */
    private static ImageHolder sessionImage() {
        return ViewEngine.getInstance().getImageHolder(StatusManager.getInstance().getImageId(), 1.0, null);
    }

    /**
     * Finds the hair on the photo of the edit session through the engine and emits whether it
     * found some; with updateMask the detected hair mask (empty when it found none) becomes the
     * photo's hair dye mask. Fails with a
     * CancellationException when the checker's activity is gone.
     */
    public Single<Boolean> detectHair(final PermissionChecker checker, final boolean updateMask) {
        return Single.fromCallable(() -> {
            if (!checker.pass()) {
                throw new CancellationException("detectHair: the activity is gone");
            }
            final ImageHolder image = sessionImage();
            final BaseVenus engine = image != null ? getEngine() : null;
            if (engine == null) {
                if (image != null) {
                    image.release();
                }
                return false;
            }
            final ImageHolder mask = new ImageHolder();
            try {
                mask.allocate(image.getWidth(), image.getHeight(), UIImageFormat.FORMAT_PNG);
                final boolean found;
                synchronized (lock) {
                    found = engine.detectHair(image.getImageBuffer(), mask.getImageBuffer());
                }
                if (updateMask) {
                    final File file = new File(Globals.getInstance().getCacheDir(), "hair_dye_mask.png");
                    mask.getImageBuffer().saveToFile(file.getPath());
                    HairDyeMaskSource.setMaskPath(file.getPath());
                }
                return found;
            } finally {
                mask.release();
                image.release();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Finds the hair on the photo of the edit state and makes it the photo's hair dye mask; emits
     * whether it found some. Fails with a CancellationException when the task no longer passes.
     */
    public Single<Boolean> detectHairDyeMask(final com.pf.common.utility.ActivityUtils.EffectTask task, final DataEditCenter center) {
        return detectHair(PermissionChecker.of(task), true);
    }

    /**
     * Colors the hair of the rendered result by the hair dye mask with the given hair dye settings,
     * through the engine, and emits the task info of the result.
     */
    public Single<BeautifierTaskInfo> applyHairDyeMask(final BeautifierTaskInfo info, final DataEditCenter.HairDyeEditData hairDye) {
        return Single.fromCallable(() -> {
            final ImageHolder result = info.getImageHolder();
            final String maskPath = HairDyeMaskSource.getMaskPath();
            final BaseVenus engine = result != null && maskPath != null && !skipHairDye ? getEngine() : null;
            if (engine != null) {
                synchronized (lock) {
                    engine.applyHairDye(result.getImageBuffer(), maskPath, hairDye);
                }
            }
            return info;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Reshapes the face of the image session's photo in the rendered result, through the engine,
     * and emits the task info of the result.
     */
    public Single<BeautifierTaskInfo> processTask(final BeautifierTaskInfo info,
                                                  final com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateProvider session) {
        return Single.fromCallable(() -> {
            final ImageHolder result = info.getImageHolder();
            final BaseVenus engine = result != null ? getEngine() : null;
            if (engine != null) {
                synchronized (lock) {
                    engine.reshapeFace(result.getImageBuffer(), StatusManager.getInstance().getMakeupState());
                }
            }
            return info;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Renders the thumbnails of the hair dye colors of the products through the engine; emits
     * whether they were made.
     */
    public Single<Boolean> initHairDyeColorThumbnails(List<String> productIds) {
        return Single.fromCallable(() -> {
            final BaseVenus engine = getEngine();
            synchronized (lock) {
                return engine != null && engine.renderHairDyeThumbnails(productIds);
            }
        });
    }

    /**
     * Renders the images of the colors that have none on disk yet, through the engine; emits
     * whether they were made.
     */
    public Single<Boolean> loadColorImages(List<YMKPrimitiveData.ColorValue> colors) {
        return Single.fromCallable(() -> {
            final BaseVenus engine = getEngine();
            synchronized (lock) {
                return engine != null && engine.renderColorImages(colors, java.util.Collections.<String>emptyList());
            }
        });
    }

    /**
     * Renders the color images of the palettes (style ids) through the engine; emits whether they
     * were made.
     */
    public Single<Boolean> loadPalettes(List<String> styleIds) {
        return Single.fromCallable(() -> {
            final BaseVenus engine = getEngine();
            synchronized (lock) {
                return engine != null && engine.renderColorImages(java.util.Collections.<YMKPrimitiveData.ColorValue>emptyList(), styleIds);
            }
        });
    }

    /**
     * Gets the hair mask of the photo ready for the fine tune brush; emits whether there is one to
     * tune. Without a detected hair mask there is none.
     */
    public Single<Boolean> prepareFineTune() {
        return Single.fromCallable(() -> HairDyeMaskSource.getMaskPath() != null);
    }

    /**
     * Forgets the face the engine worked on, so the next render starts from the new face.
     */
    public void resetFace() {
        synchronized (lock) {
            leftEyebrow = new FeatureLandmarks();
            rightEyebrow = new FeatureLandmarks();
        }
    }

    /**
     * Drops the layers and accessory fits the engine made for the last face.
     */
    public void resetFeatures() {
        synchronized (lock) {
            drawLayer = null;
            blushLayer = null;
            lipLayer = null;
            eyeWearImage = null;
            hairBandImage = null;
            necklaceImage = null;
            leftEarringImage = null;
            rightEarringImage = null;
            hatImage = null;
            fittedLayers.clear();
        }
    }

    /**
     * The hair dye product the engine colors the hair with.
     */
    public void setHairDyePalette(YMKPrimitiveData.ProductDataItem palette) {
        synchronized (lock) {
            hairDyePalette = palette;
        }
    }

    /**
     * Whether the render leaves the hair as it is (no hair dye on the photo).
     */
    public void setSkipHairDye(boolean skip) {
        synchronized (lock) {
            skipHairDye = skip;
        }
    }

    /**
     * The engine's current left and right 3D eyebrow landmarks.
     */
    public FaceDataUnit.FaceLandmarkPair getEyebrowLandmarks() {
        synchronized (lock) {
            return new FaceDataUnit.FaceLandmarkPair(leftEyebrow, rightEyebrow);
        }
    }

    public void setDrawLayer(bb layer) {
        synchronized (lock) {
            drawLayer = layer;
        }
    }

    public void setBlushLayer(ay layer) {
        synchronized (lock) {
            blushLayer = layer;
        }
    }

    public void setLipLayer(be layer) {
        synchronized (lock) {
            lipLayer = layer;
        }
    }

    /**
     * After a render in the wig's cache mode the draw layer holds the wig.
     */
    public void onWigRendered() {
        synchronized (lock) {
            wigModel = drawLayer;
        }
    }

    /**
     * The wig the engine holds; null when no wig is loaded.
     */
    public bb getWigModel() {
        synchronized (lock) {
            return wigModel;
        }
    }

    /**
     * True while a Stylist task is being rendered: the engine has not reported it back yet.
     */
    public boolean isBusy() {
        return Stylist.getInstance().isPending();
    }

    /**
     * Takes the wig off the preview.
     */
    public void clearWig() {
        synchronized (lock) {
            wigModel = null;
        }
    }

    /**
     * Lets go of the wig when its session ends.
     */
    public void releaseWig() {
        synchronized (lock) {
            wigModel = null;
        }
    }

    /**
     * The layers are made for an output of the given size (an export) until
     * {@link #restorePreviewSize()}.
     */
    public void setOutputSize(int width, int height) {
        synchronized (lock) {
            outputWidth = width;
            outputHeight = height;
        }
    }

    /**
     * The layers are made for the given image; preview tells whether it is the preview.
     */
    public void setOutputImage(ImageHolder image, boolean preview) {
        synchronized (lock) {
            outputWidth = preview ? 0 : (int) image.getWidth();
            outputHeight = preview ? 0 : (int) image.getHeight();
        }
    }

    /**
     * Makes the layers for the preview again; emits true when done.
     */
    public Single<Boolean> restorePreviewSize() {
        return Single.fromCallable(() -> {
            synchronized (lock) {
                outputWidth = 0;
                outputHeight = 0;
            }
            return true;
        });
    }

    /**
     * Fits the eyewear layer to the face; the layer is then placed for this face.
     */
    public void fitEyeWear(AccessorySetting.Layer layer, ad faceRect, t featurePoints) {
        layer.changed = false;
        rememberFitted(AccessoryDrawingCtrl.AccessoryType.EYEWEAR, layer);
    }

    public void fitHairBand(AccessorySetting.Layer layer, ad faceRect, t featurePoints) {
        layer.changed = false;
        rememberFitted(AccessoryDrawingCtrl.AccessoryType.HAIRBAND, layer);
    }

    public void fitNecklace(AccessorySetting.Layer layer, ad faceRect, t featurePoints) {
        layer.changed = false;
        rememberFitted(AccessoryDrawingCtrl.AccessoryType.NECKLACE, layer);
    }

    /**
     * Fits the left and right earring together.
     */
    public void fitEarrings(AccessorySetting.Layer left, AccessorySetting.Layer right, ad faceRect, t featurePoints) {
        left.changed = false;
        right.changed = false;
        rememberFitted(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING, left);
        rememberFitted(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING, right);
    }

    public void fitHat(AccessorySetting.Layer layer, ad faceRect, t featurePoints) {
        layer.changed = false;
        rememberFitted(AccessoryDrawingCtrl.AccessoryType.HAT, layer);
    }

    public void clearEyeWear() {
        synchronized (lock) {
            eyeWearImage = null;
            fittedLayers.remove(AccessoryDrawingCtrl.AccessoryType.EYEWEAR);
        }
    }

    public void clearHairBand() {
        synchronized (lock) {
            hairBandImage = null;
            fittedLayers.remove(AccessoryDrawingCtrl.AccessoryType.HAIRBAND);
        }
    }

    public void clearNecklace() {
        synchronized (lock) {
            necklaceImage = null;
            fittedLayers.remove(AccessoryDrawingCtrl.AccessoryType.NECKLACE);
        }
    }

    public void clearLeftEarring() {
        synchronized (lock) {
            leftEarringImage = null;
            fittedLayers.remove(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING);
        }
    }

    public void clearRightEarring() {
        synchronized (lock) {
            rightEarringImage = null;
            fittedLayers.remove(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING);
        }
    }

    public void clearHat() {
        synchronized (lock) {
            hatImage = null;
            fittedLayers.remove(AccessoryDrawingCtrl.AccessoryType.HAT);
        }
    }

    private void rememberFitted(AccessoryDrawingCtrl.AccessoryType type, AccessorySetting.Layer layer) {
        synchronized (lock) {
            fittedLayers.put(type, new AccessorySetting.Layer(layer));
        }
    }

    /**
     * The placement of the accessory last fitted to the face in the slot; an empty layer when none
     * is fitted (the stand-in engine detects no face of its own to place one on).
     */
    public AccessorySetting.Layer getAccessoryInfo(AccessoryDrawingCtrl.AccessoryType type) {
        synchronized (lock) {
            AccessorySetting.Layer layer = fittedLayers.get(type);
            return layer != null ? new AccessorySetting.Layer(layer) : new AccessorySetting.Layer();
        }
    }

    public AccessorySetting.Layer getEyewearInfo() {
        return getAccessoryInfo(AccessoryDrawingCtrl.AccessoryType.EYEWEAR);
    }

    public AccessorySetting.Layer getHairbandInfo() {
        return getAccessoryInfo(AccessoryDrawingCtrl.AccessoryType.HAIRBAND);
    }

    public AccessorySetting.Layer getNecklaceInfo() {
        return getAccessoryInfo(AccessoryDrawingCtrl.AccessoryType.NECKLACE);
    }

    public AccessorySetting.Layer getHatInfo() {
        return getAccessoryInfo(AccessoryDrawingCtrl.AccessoryType.HAT);
    }

    /**
     * Applies the makeup of the current edit state to the photo through the engine and emits
     * whether an effect was applied; with isClearAll the effects not in the state are cleared
     * first. Fails with a CancellationException when the task no longer passes.
     */
    public Single<Boolean> applyEffect(final com.pf.common.utility.ActivityUtils.EffectTask task, final boolean isClearAll) {
        return Single.fromCallable(() -> {
            if (!task.pass()) {
                throw new CancellationException("applyEffect: the task no longer passes");
            }
            final ImageHolder image = sessionImage();
            final BaseVenus engine = image != null ? getEngine() : null;
            try {
                synchronized (lock) {
                    return engine != null && engine.applyEffect(image.getImageBuffer(), StatusManager.getInstance().getMakeupState(), isClearAll);
                }
            } finally {
                if (image != null) {
                    image.release();
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Renders the look of the finished Stylist task on the photo and emits its task info; with
     * isClearAll the earlier effects are cleared first. The stand-in engine has nothing more to
     * draw, so the result stays as the Stylist rendered it.
     */
    public Single<BeautifierTaskInfo> applyBeautifierTask(final BeautifierTaskInfo info, final boolean isClearAll) {
        return Single.fromCallable(() -> {
            synchronized (lock) {
                return info;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The fitted eyewear image; null when there is none.
     */
    public Bitmap getEyeWearData() {
        synchronized (lock) {
            return eyeWearImage;
        }
    }

    public Bitmap getHairBandAccessory() {
        synchronized (lock) {
            return hairBandImage;
        }
    }

    public Bitmap getNecklaceAccessory() {
        synchronized (lock) {
            return necklaceImage;
        }
    }

    public Bitmap getLeftEarringData() {
        synchronized (lock) {
            return leftEarringImage;
        }
    }

    public Bitmap getRightEarringData() {
        synchronized (lock) {
            return rightEarringImage;
        }
    }

    public Bitmap getHatData() {
        synchronized (lock) {
            return hatImage;
        }
    }

    /**
     * Whether the engine holds an accessory image for the slot.
     */
    public boolean hasAccessory(AccessoryDrawingCtrl.AccessoryType type) {
        synchronized (lock) {
            switch (type) {
                case EYEWEAR:
                    return eyeWearImage != null;
                case HAIRBAND:
                    return hairBandImage != null;
                case NECKLACE:
                    return necklaceImage != null;
                case LEFT_EARRING:
                    return leftEarringImage != null;
                case RIGHT_EARRING:
                    return rightEarringImage != null;
                case HAT:
                    return hatImage != null;
                default:
                    return false;
            }
        }
    }

    /**
     * The engine's image of the photo the center's look goes on (the edit session's photo); an
     * image without pixels when there is no photo or no engine.
     */
    public static VenusImage toVenusImage(DataEditCenter center) {
        final ImageHolder image = sessionImage();
        final BaseVenus engine = image != null ? getEngine() : null;
        try {
            return engine != null ? engine.toVenusImage(image.getImageBuffer()) : new VenusImage(null);
        } finally {
            if (image != null) {
                image.release();
            }
        }
    }

    /**
     * The look intensity, 0 to 100, the engine sets on the image; values outside are clamped.
     */
    public int applyIntensity(VenusImage image, int intensity) {
        return Math.max(0, Math.min(100, intensity));
    }

    /**
     * A copy of the center at the look intensity the engine set.
     */
    public static DataEditCenter applyResult(DataEditCenter center, int intensity) {
        final DataEditCenter result = new DataEditCenter(center);
        result.setLookIntensity(intensity);
        return result;
    }

    /**
     * Finds the faces on the image through the engine (see FaceDetector) and reports them to the
     * listener.
     */
    public void detectFaces(ImageHolder image, String imagePath, FaceDetectListener listener) {
        if (image == null) {
            listener.onFailure();
            return;
        }
        listener.onComplete(FACE_DETECTOR.detectFaces(image, UIImageOrientation.ImageRotate0));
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

    /**
     * The faces found on an image of the given size and orientation, in the image's upright
     * coordinates. The engine knows only the upright orientation (ImageRotate0), so the faces keep
     * their coordinates; the list is a new one.
     */
    public static List<FaceData> toFaceDataList(long imageWidth, long imageHeight, List<FaceData> faces,
                                                UIImageOrientation orientation) {
        return copyFaceDataList(faces);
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
