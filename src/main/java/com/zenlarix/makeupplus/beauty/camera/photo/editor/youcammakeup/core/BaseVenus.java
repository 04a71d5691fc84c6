package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core;

import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.ContourMaskInfo;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.PointList;
import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode;
import com.cyberlink.youcammakeup.jniproxy.StringVector;
import com.cyberlink.youcammakeup.jniproxy.a_2;
import com.cyberlink.youcammakeup.jniproxy.ad;
import com.cyberlink.youcammakeup.jniproxy.ba;
import com.cyberlink.youcammakeup.jniproxy.s;
import com.cyberlink.youcammakeup.jniproxy.t;
import com.cyberlink.youcammakeup.jniproxy.UIImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.cyberlink.youcammakeup.jniproxy.VenusImage;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.camera.SkinCare.SkinAnalysisReport;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.shadefinder.ShadeNeighborResult;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.ShadeFinderPaletteData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;

import java.util.List;

/**
 * The makeup engine: model set-up, the makeup render of a photo, the shade finder, face detection
 * and skin analysis. The native engine is not part of this build, so this is a plain stand-in: it
 * reports fixed model versions whose files ship as empty placeholders under assets/model/ and
 * accepts them, a render leaves the destination image as it was (images keep their size), the shade
 * finder finds no match, face detection finds no face, skin analysis reports failure, and the hair,
 * contour, foundation and effect steps find no face or hair and leave images as they are.
 */
public class BaseVenus {

    /**
     * The stand-in's model versions. A version is the model's file name, so each one names a file
     * under assets/model/ (the classifier is not copied from assets and has none).
     */
    private static final String CADE_VERSION = "YMK_Davinci_0.cade";
    private static final String REGRESSOR_VERSION = "YMK_Venus_0.regressor";
    private static final String CLASSIFIER_VERSION = "YMK_Venus_0.classifier";
    private static final String HAIR_DYE_VERSION = "seg_init_net_0_android.bin";
    private static final String ACNE_SEG_VERSION = "acne_seg_init_net_0.bin";
    private static final String ACNE_LEVEL_VERSION = "acne_level_init_net_0.bin";

    private String cadePath;
    private String regressorPath;
    private String classifierPath;
    private String hairDyePath;
    private String hairDyeLivePath;
    private String acneSegPath;
    private String acneLevelPath;
    private ShadeFinderMode shadeFinderMode;
    private volatile int makeupImageProgress;

    public BaseVenus() {
    }

    /**
     * Fills the versions of the cade, regressor and classifier models, in that order. Returns 0 on
     * success, else an error code.
     */
    public int getInternalModelVersion(StringVector versions) {
        versions.add(CADE_VERSION);
        versions.add(REGRESSOR_VERSION);
        versions.add(CLASSIFIER_VERSION);
        return 0;
    }

    /**
     * Fills the version of the hair color model.
     */
    public boolean getHairColorModelVersion(StringVector versions) {
        versions.add(HAIR_DYE_VERSION);
        return true;
    }

    /**
     * Fills the versions of the acne segmentation and acne level models.
     */
    public boolean getAcneDetectionModelVersion(StringVector versions) {
        versions.add(ACNE_SEG_VERSION);
        versions.add(ACNE_LEVEL_VERSION);
        return true;
    }

    public synchronized void setInternalModelPaths(String cadePath, String regressorPath, String classifierPath) {
        this.cadePath = cadePath;
        this.regressorPath = regressorPath;
        this.classifierPath = classifierPath;
    }

    public synchronized boolean setHairDyeModelPaths(String hairDyePath) {
        this.hairDyePath = hairDyePath;
        return hairDyePath != null;
    }

    public synchronized boolean setHairDyeLiveModelPaths(String hairDyeLivePath) {
        this.hairDyeLivePath = hairDyeLivePath;
        return hairDyeLivePath != null;
    }

    public synchronized boolean setAcneDetectionModelPaths(String acneSegPath, String acneLevelPath) {
        this.acneSegPath = acneSegPath;
        this.acneLevelPath = acneLevelPath;
        return acneSegPath != null && acneLevelPath != null;
    }

    /**
     * Starts a shade finder session; paired with {@link #release()}.
     */
    public void initialize() {
        shadeFinderMode = null;
    }

    /**
     * Ends the shade finder session.
     */
    public void release() {
        shadeFinderMode = null;
    }

    public void setMode(ShadeFinderMode mode) {
        shadeFinderMode = mode;
    }

    /**
     * Matches the colors against the palette entries and writes the result into them. The
     * stand-in has no matcher, so it reports failure and leaves the entries unchanged.
     */
    public boolean fetchMatchingResult(int index, int[] colors, ShadeFinderPaletteData[] paletteDatas) {
        return false;
    }

    /**
     * Finds the neighbor shades of the color at index n. The stand-in has no matcher, so it reports
     * failure and leaves the result unchanged.
     */
    public boolean fetchNeighborShadeResult(int[] colors, int n, ShadeNeighborResult result) {
        return false;
    }

    /**
     * Hands the engine the face of an image read from a file: its rect, feature points and the
     * skin and blemish sets. The stand-in keeps no face data of its own and accepts it.
     */
    public boolean setFaceData(a_2 image, ad faceRect, t featurePoints, s skin, s blemishes) {
        return image != null;
    }

    /**
     * Aligns the setting's face to the given feature points of the image. The stand-in finds no
     * face, so the setting keeps its points.
     */
    public void alignFaceData(a_2 image, ba setting, PointList firstPoints, PointList secondPoints) {
    }

    /**
     * Renders the makeup of the setting from src into dst. The stand-in draws no makeup: dst keeps
     * the image it holds, which callers fill with the source beforehand. Progress ends at 100.
     */
    public boolean getMakeupImage(a_2 src, a_2 dst, ba setting) {
        makeupImageProgress = 100;
        return src != null && dst != null;
    }

    /**
     * The progress of the running makeup render, from 0 to 100.
     */
    public int getMakeupImageProgress() {
        return makeupImageProgress;
    }

    public boolean resetMakeupImageProgress() {
        makeupImageProgress = 0;
        return true;
    }

    /**
     * Drops what the engine keeps of the last render, so the next one starts from the setting.
     */
    public void clearMakeupCache() {
        makeupImageProgress = 0;
    }

    /**
     * The engine lets go of the hair dye mask buffer before the buffer is released.
     */
    public void releaseHairDyeMask(a_2 mask) {
    }

    /**
     * Finds the faces on the image, as it stands in the given orientation, and adds them to faces;
     * returns how many it found. The stand-in has no detector, so it finds none.
     */
    public int detectFaces(UIImageBuffer image, UIImageOrientation orientation, List<FaceData> faces) {
        return 0;
    }

    /**
     * Analyzes the skin of the face at facePos on the ARGB pixels (stride in bytes) and writes the
     * scores into the report. The stand-in has no analyzer, so it reports failure and leaves the
     * report unchanged.
     */
    public boolean analyzeSkin(int[] pixels, int width, int height, int stride, Rect facePos, boolean live,
                               SkinAnalysisReport report, FaceAlignData alignment) {
        return false;
    }

    /**
     * Draws the skin analysis the parameters ask for over the ARGB pixels (stride in bytes), in
     * place. The stand-in has no analyzer: the pixels stay as they are and it reports false.
     */
    public boolean renderSkinAnalysis(int[] pixels, int width, int height, int stride, SkinCare.SkinAnalysisParameters parameters) {
        return false;
    }

    /**
     * The index of the color that suits the skin of the face the engine holds; -1 for none. The
     * stand-in holds no face, so it recommends none.
     */
    public int recommendFoundationIndex(List<? extends YMKPrimitiveData.ColorValue> colors) {
        return -1;
    }

    /**
     * Adds the indices of the contour candidates (colorsPerCandidate colors each, one per layer
     * type) to ranked, best first; returns how many it ranked. The stand-in finds no face and ranks
     * none.
     */
    public int recommendContourIndices(int candidateCount, int colorsPerCandidate, List<? extends YMKPrimitiveData.ColorValue> colors,
                                       List<Integer> layerTypes, List<Integer> ranked) {
        return 0;
    }

    /**
     * Reads the face contour mask (its image file) on the face the engine holds and adds one
     * recommended intensity per color to the info; false when it read none. The stand-in finds no
     * face and reads none.
     */
    public boolean getContourMaskInfo(String maskPath, List<? extends YMKPrimitiveData.ColorValue> colors, ContourMaskInfo info) {
        return false;
    }

    /**
     * Finds the hair on the image and draws it into mask (an image of the same size); true when it
     * found hair. The stand-in has no hair segmentation: it finds none and leaves the mask as it is.
     */
    public boolean detectHair(UIImageBuffer image, UIImageBuffer mask) {
        return false;
    }

    /**
     * Colors the hair of the image, where the mask file marks it, with the hair dye settings, in
     * place; false when nothing was colored. The stand-in colors nothing: the image stays as it is.
     */
    public boolean applyHairDye(UIImageBuffer image, String maskPath, DataEditCenter.HairDyeEditData settings) {
        return false;
    }

    /**
     * Reshapes the face on the image, in place, with the reshape settings of the edit; false when
     * nothing was reshaped. The stand-in has no face mesh: the image stays as it is.
     */
    public boolean reshapeFace(UIImageBuffer image, DataEditCenter settings) {
        return false;
    }

    /**
     * Renders the hair dye thumbnails of the products; true when they were made. The stand-in
     * renders no hair and makes none.
     */
    public boolean renderHairDyeThumbnails(List<String> productIds) {
        return false;
    }

    /**
     * Renders the images of the colors (or of the palettes' colors, by style id); true when they
     * were made. The stand-in renders no hair and makes none.
     */
    public boolean renderColorImages(List<? extends YMKPrimitiveData.ColorValue> colors, List<String> styleIds) {
        return false;
    }

    /**
     * Applies the makeup of the edit to the image, in place (with clearAll, the effects it does not
     * hold are cleared first); true when an effect was applied. The stand-in has no effect layers:
     * the image stays as it is.
     */
    public boolean applyEffect(UIImageBuffer image, DataEditCenter edit, boolean clearAll) {
        return false;
    }

    /**
     * The engine's image over the pixels of the buffer (null: an image without pixels). The
     * stand-in keeps the pixels as they are.
     */
    public VenusImage toVenusImage(UIImageBuffer image) {
        return new VenusImage(image != null ? image.getBitmap() : null);
    }
}
