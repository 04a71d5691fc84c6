/*
 * Shows a bitmap copy of the current image from the view engine, fitted and centred in the view
 * through the shared transform matrix and drawn with that matrix. reload either announces the
 * buffer again, when a picture is held and no forced reload is asked, or calls refreshBuffer.
 * refreshBuffer copies the engine's image holder into a new bitmap, swaps it in with setPicture,
 * completes the load future and dispatches buffer-ready through StatusManager. setPicture recycles
 * the replaced bitmap, refits and redraws. fitPicture also runs on every size change, so any pan
 * or zoom is reset then.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.ymk.engine.FaceData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.featurepoints.FeaturePointsDef;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the picture of the current image, fitted into the view and drawn through the transform
 * matrix, with the faces found on it.
 */
public class ImageViewer extends View {

    public enum FitOption {
        /**
         * The picture fits inside the view.
         */
        FIT_CENTER,
        /**
         * The picture fits inside the view; touches that start outside it still move it.
         */
        TOUCH_FROM_OUTSIDE
    }

    /**
     * setConfig swaps a null argument for a new default Config, so this field is never null after
     * construction.
     */
    public static class Config {
        public FitOption fitOption = FitOption.FIT_CENTER;
    }

    /**
     * What the viewer's gesture is doing.
     */
    public enum ViewerState {
        IDLE, PANNING, ZOOMING
    }

    /**
     * The transform from image to view coordinates.
     */
    public static class Transform {
        public final Matrix matrix = new Matrix();
        /**
         * fitPicture overwrites both bounds with the fit scale and eight times it once a picture
         * and a view size exist; until then they keep these defaults.
         */
        public float minScale = 1.0f;
        public float maxScale = 8.0f;
    }

    /**
     * The picture shown and the faces on it.
     */
    public static class ViewerInfo {
        /**
         * Set from the bitmap in setPicture and 0 while no picture is held; the pan-zoom subclass
         * uses these for bounds and as the default zoom focus.
         */
        public long imageWidth;
        public long imageHeight;
        public UIImageOrientation orientation = UIImageOrientation.ImageRotate0;
        public Map<FeaturePointsDef.FeaturePoints, RectF> featureRects;
        public final Transform transform = new Transform();
        /**
         * setFaces stores its own copy of the list, but getFaces hands out that stored list
         * itself, so changes through the returned list show up here.
         */
        private List<FaceData> faces;
        private int selectedFaceIndex = -1;

        public List<FaceData> getFaces() {
            return faces;
        }

        public void setFaces(List<FaceData> faces) {
            this.faces = faces != null ? new ArrayList<>(faces) : null;
        }

        public int getSelectedFaceIndex() {
            return selectedFaceIndex;
        }

        public void setSelectedFaceIndex(int selectedFaceIndex) {
            this.selectedFaceIndex = selectedFaceIndex;
        }

        /**
         * Keeps a feature's rect, in image coordinates.
         */
        public void setFeatureRect(FeaturePointsDef.FeaturePoints points, RectF rect) {
            // The map is created on first use, so featureRects stays null until a rect is set; a
            // second rect for the same feature replaces the first.
            if (featureRects == null) {
                featureRects = new EnumMap<>(FeaturePointsDef.FeaturePoints.class);
            }
            featureRects.put(points, rect);
        }
    }

    public final ViewerInfo viewInfo = new ViewerInfo();
    protected Config config = new Config();
    protected ViewerState viewerState = ViewerState.IDLE;
    /**
     * Bitmap filtering smooths the picture when the matrix scales it.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Bitmap picture;
    /**
     * Starts pending and is guarded by this object's monitor; refreshBuffer replaces it only after
     * it is done, so callers waiting on an unfinished load share one future.
     */
    private SettableFuture<Boolean> loadFuture = SettableFuture.create();

    public ImageViewer(Context context) {
        super(context);
    }

    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setConfig(Config config) {
        this.config = config != null ? config : new Config();
    }

    public ViewerInfo getInfo() {
        return viewInfo;
    }

    /**
     * Done with true when the picture is loaded, false when there was none to load.
     */
    public synchronized ListenableFuture<Boolean> getLoadFuture() {
        return loadFuture;
    }

    /**
     * The current state of the shown image, or null before one is saved.
     */
    public ImageStateInfo getImageState() {
        return StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId());
    }

    /**
     * Loads the buffer again from the view engine. Without forceReload a picture already shown is
     * kept.
     */
    public void reload(final ImageLoader.BufferName bufferName, final ImageLoader.Options options) {
        // In this path the picture is kept and the load future is left as it is; the dispatch is
        // posted, so buffer-ready listeners run on the UI thread after reload has returned.
        if (picture != null && (options == null || !options.forceReload)) {
            post(new Runnable() {
                @Override
                public void run() {
                    StatusManager.getInstance().dispatchBufferReady(bufferName);
                }
            });
            return;
        }
        refreshBuffer(bufferName);
    }

    /**
     * Reads the shown image from the view engine and draws it again.
     */
    public void refreshBuffer(final ImageLoader.BufferName bufferName) {
        final SettableFuture<Boolean> future;
        // Reading and replacing the future under the same lock as getLoadFuture keeps a caller
        // from getting a future that is about to be swapped out.
        synchronized (this) {
            if (loadFuture.isDone()) {
                loadFuture = SettableFuture.create();
            }
            future = loadFuture;
        }
        final long imageId = StatusManager.getInstance().getImageId();
        final ImageHolder holder = ViewEngine.getInstance().getImageHolder(imageId, 1.0, null);
        Bitmap loaded = null;
        // The holder is released whether or not its pixels were copied.
        if (holder != null) {
            // A zero-size holder leaves loaded null, so the current picture is cleared, the future
            // completes with false and no buffer-ready is dispatched.
            if (holder.getWidth() > 0 && holder.getHeight() > 0) {
                loaded = Bitmap.createBitmap((int) holder.getWidth(), (int) holder.getHeight(), Bitmap.Config.ARGB_8888);
                holder.copyToBitmap(loaded);
            }
            holder.release();
        }
        // The picture and its fitted transform are set before the future completes, so code
        // waiting on it sees the new size.
        setPicture(loaded);
        future.set(loaded != null);
        if (loaded != null) {
            StatusManager.getInstance().dispatchBufferReady(bufferName);
        }
    }

    protected void setPicture(Bitmap bitmap) {
        final Bitmap old = picture;
        picture = bitmap;
        // The old != bitmap check keeps a re-set bitmap from being recycled while it is still
        // shown.
        if (old != null && old != bitmap && !old.isRecycled()) {
            old.recycle();
        }
        viewInfo.imageWidth = bitmap != null ? bitmap.getWidth() : 0;
        viewInfo.imageHeight = bitmap != null ? bitmap.getHeight() : 0;
        fitPicture();
        // postInvalidate can be called from any thread, unlike invalidate.
        postInvalidate();
    }

    /**
     * Sets the transform so the picture fits the view, centred.
     */
    protected void fitPicture() {
        final Transform transform = viewInfo.transform;
        transform.matrix.reset();
        // Before layout the view size is 0; the matrix stays identity and min and max scale keep
        // their old values until onSizeChanged refits.
        if (picture == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The smaller ratio makes the whole picture fit: a 2000x1000 picture in a 1080x1920 view
        // gives min(0.54, 1.92) = 0.54, drawn 1080x540.
        final float scale = Math.min((float) getWidth() / picture.getWidth(), (float) getHeight() / picture.getHeight());
        transform.minScale = scale;
        // For a positive scale this is eight times the fit scale, 4.32 in the example above.
        transform.maxScale = Math.max(scale * 8.0f, scale);
        transform.matrix.setScale(scale, scale);
        // Centring the example: x offset (1080 - 1080) / 2 = 0, y offset (1920 - 540) / 2 = 690.
        transform.matrix.postTranslate((getWidth() - picture.getWidth() * scale) / 2.0f, (getHeight() - picture.getHeight() * scale) / 2.0f);
    }

    protected boolean hasPicture() {
        return picture != null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitPicture();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The recycled check avoids drawing a bitmap that setPicture has already freed.
        if (picture != null && !picture.isRecycled()) {
            canvas.drawBitmap(picture, viewInfo.transform.matrix, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the bitmap and zeroes the image size; because picture is then null, a later reload
        // copies the image again even without forceReload.
        setPicture(null);
    }
}
