/*
 * Zooms a pan-zoom viewer onto a facial feature and returns the resulting position so the same
 * zoom can be applied again later. zoomToFeatures takes the feature's rectangle from the viewer's
 * cached feature rects. If there is none, it uses the current face's rectangle, or a unit
 * rectangle when there are no faces. It then sizes the zoom so that the rectangle fills a fraction
 * of the viewer width and animates to the rectangle's centre. Finally it reads the viewer matrix
 * back into a FocusZoom, which applyZoom accepts.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.featurepoints;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.PanZoomViewer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.TransformParam;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face.FaceDataUnit;
import com.pf.common.base.ObjectUtils;
import com.pf.ymk.engine.FaceData;

import java.util.ArrayList;
import java.util.List;

public class FeatureZoomer {

    public static FocusZoom zoomToFeatures(PanZoomViewer panZoomViewer, FeaturePointsDef.FeatureSets featureSets, FeaturePointsDef.FeaturePoints featurePoints) {
        // Called before getInfo, so the info read next reflects a viewer that is ready to zoom.
        panZoomViewer.prepareForZoom();
        ImageViewer.ViewerInfo imageViewerInfo = ObjectUtils.checkNotNull(panZoomViewer.getInfo());
        RectF featureRect;
        if (imageViewerInfo.featureRects != null) {
            featureRect = imageViewerInfo.featureRects.get(featurePoints);
        } else {
            featureRect = null;
        }
        if (featureRect == null) {
            // Without faces this unit rectangle stays in use; its width of 1 makes the computed
            // scale equal zoomWidth, so the maxScale cap below usually decides the zoom.
            featureRect = new RectF(0f, 0f, 1f, 1f);
            if (imageViewerInfo.getFaces() != null) {
                List faceList = new ArrayList<>();
                // Only the face at the current face index is converted, so get(0) below is that
                // face.
                faceList.add(imageViewerInfo.getFaces().get(FaceDataUnit.getCurrentFaceIndex()));
                FaceData fd0 = (FaceData) VenusHelper.toFaceDataList(imageViewerInfo.imageWidth, imageViewerInfo.imageHeight,
                        faceList, imageViewerInfo.orientation).get(0);
                featureRect = new RectF(fd0.getFaceRect().getLeft(), fd0.getFaceRect().getTop(),
                        fd0.getFaceRect().getRight(), fd0.getFaceRect().getBottom());
                // Extend the face rect down to the chin when the chin lies outside of it.
                if (!featureRect.contains(fd0.getFeaturePoints().getChin().getBottomPoint().getX(),
                        fd0.getFeaturePoints().getChin().getBottomPoint().getY())) {
                    featureRect.bottom = fd0.getFeaturePoints().getChin().getBottomPoint().getY();
                }
            }
        }

        // The target on-screen width of the feature depends on the feature set. With a viewer
        // width of 1000: eye, eyebrow and eye-feature sets use about 333.3, mouth uses 500, and
        // all others use 800.
        float zoomWidth = panZoomViewer.getWidth() * 4 / 5.0f;
        if (featureSets == FeaturePointsDef.FeatureSets.EYE_SET ||
                featureSets == FeaturePointsDef.FeatureSets.EYEBROW_SET ||
                featureSets == FeaturePointsDef.FeatureSets.EYE_FEATURE_SET) {
            zoomWidth = panZoomViewer.getWidth() / 3.0f;
        }
        if (featureSets == FeaturePointsDef.FeatureSets.MOUTH_SET) {
            zoomWidth = panZoomViewer.getWidth() / 2.0f;
        }
        float scale = computeScale(panZoomViewer, featureRect, zoomWidth);
        float maxScale = imageViewerInfo.transform.maxScale;
        // Example: a mouth rectangle 200 wide in a 1000-wide viewer gives 500 / 200 = 2.5; with a
        // maxScale of 2 the scale becomes 2.
        scale = Math.min(scale, maxScale);

        zoomToCenter(panZoomViewer, imageViewerInfo, featureRect, scale);

        // The returned values come from the viewer matrix as read right after the transform
        // request, not from the scale computed above.
        float[] matrixValue = new float[9];
        imageViewerInfo.transform.matrix.getValues(matrixValue);
        scale = matrixValue[Matrix.MSCALE_X];
        // The absolute translation is returned as the focus point that applyZoom later passes to
        // setFocusPoint.
        float omx = Math.abs(matrixValue[Matrix.MTRANS_X]);
        float omy = Math.abs(matrixValue[Matrix.MTRANS_Y]);
        return new FocusZoom(new PointF(omx, omy), scale);
    }

    /**
     * Replays a FocusZoom with the same animated, keep-in-bounds transform settings that
     * zoomToCenter uses, but with the stored point and scale.
     */
    public static void applyZoom(PanZoomViewer panZoomViewer, FocusZoom focusZoom) {
        @SuppressWarnings("UnnecessaryLocalVariable") PanZoomViewer viewer = panZoomViewer;
        final long ANIMATION_DURATION_WHEN_FEATURE_ZOOM_IN = 300;
        TransformParam param = new TransformParam.Builder().setType(TransformParam.DEFAULT_TYPE).setFocusPoint(focusZoom.point)
                .setStartScale(-1.0f).setScale(focusZoom.scale)
                .setAnimated(true).setKeepInBounds(true).setDuration(ANIMATION_DURATION_WHEN_FEATURE_ZOOM_IN).build();
        viewer.applyTransform(param, null);
    }

    /**
     * Immutable pair of focus point and scale, produced by zoomToFeatures and consumed by
     * applyZoom.
     */
    public static final class FocusZoom {
        public final PointF point;
        public final float scale;

        public FocusZoom(PointF point, float scale) {
            this.point = point;
            this.scale = scale;
        }
    }

    /**
     * The focus point is the rectangle's centre: for left 100, top 200, width 300 and height 400
     * it is (250, 400).
     */
    private static void zoomToCenter(PanZoomViewer panZoomViewer, ImageViewer.ViewerInfo imageViewerInfo, RectF rectF, float scale) {
        float px = rectF.left + rectF.width() / 2f;
        float py = rectF.top + rectF.height() / 2f;
        @SuppressWarnings("UnnecessaryLocalVariable") PanZoomViewer viewer = panZoomViewer;
        final long ANIMATION_DURATION_WHEN_FEATURE_ZOOM_IN = 300;
        TransformParam param = new TransformParam.Builder().setType(TransformParam.DEFAULT_TYPE).setFocusPoint(new PointF(px, py))
                .setStartScale(-1.0f).setScale(scale)
                .setAnimated(true).setKeepInBounds(true).setDuration(ANIMATION_DURATION_WHEN_FEATURE_ZOOM_IN).build();
        viewer.applyTransform(param, null);
    }

    /**
     * When the width argument is positive, a zero-width rectangle gives positive infinity here;
     * zoomToFeatures then reduces that to maxScale.
     */
    private static float computeScale(PanZoomViewer panZoomViewer, RectF rectF, float width) {
        return width / rectF.width();
    }

}
