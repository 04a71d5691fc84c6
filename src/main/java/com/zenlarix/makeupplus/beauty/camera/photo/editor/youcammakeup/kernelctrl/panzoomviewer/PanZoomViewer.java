/*
 * Adds touch gestures to the image viewer by changing the shared transform matrix directly. An
 * optional listener sees each enabled touch first; unless it keeps the event, the viewer is in wig
 * mode or there is no picture, the event goes to a scale detector and a scroll detector. Scale is
 * clamped to the transform's bounds, and the picture is pulled back into the view after every pan
 * or zoom step. applyTransform places a focus point at the view centre, at once or through a
 * linear ValueAnimator, and prepareForZoom cancels a running animation first. viewerState returns
 * to IDLE on up or cancel.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;

/**
 * The image viewer that the user pans with one finger and zooms with two. A touch listener sees
 * each event first and may keep it.
 */
public class PanZoomViewer extends ImageViewer {

    /**
     * The shown code passes only HORIZONTAL, in zoomBy's dispatch.
     */
    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    public interface TouchListener {
        /**
         * @return true when the listener used the event, so the viewer leaves it
         */
        boolean onTouch(PanZoomViewer view, MotionEvent event, ImageViewer.ViewerState state);
    }

    private TouchListener touchListener;
    /**
     * The setter copies values into this one instance and the getter returns it live, so callers
     * holding it see later updates.
     */
    private final RectF watermarkClickRect = new RectF();
    private boolean wigMode;
    /**
     * Set only while an applyTransform animation exists; prepareForZoom cancels it and clears it.
     */
    private ValueAnimator animator;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    public PanZoomViewer(Context context) {
        this(context, null);
    }

    public PanZoomViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                viewerState = ViewerState.ZOOMING;
                // The focus is in view coordinates, so the point between the fingers stays still
                // while the scale changes.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Once a gesture has zoomed it stays ZOOMING through later scrolls until up or
                // cancel resets it in onTouchEvent.
                if (viewerState != ViewerState.ZOOMING) {
                    viewerState = ViewerState.PANNING;
                }
                // The detector's distances are the previous position minus the current one, so
                // they are negated to make the picture follow the finger.
                viewInfo.transform.matrix.postTranslate(-distanceX, -distanceY);
                keepInBounds();
                invalidate();
                return true;
            }
        });
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public RectF getWatermarkClickRect() {
        return watermarkClickRect;
    }

    /**
     * Where the watermark is drawn, in view coordinates.
     */
    public void setWatermarkClickRect(RectF rect) {
        // Copying the values means later changes to the caller's rect have no effect here; null
        // clears the area to an empty rect.
        watermarkClickRect.set(rect != null ? rect : new RectF());
    }

    /**
     * In wig mode the wig view takes the touches; the viewer does not move.
     */
    public void setWigMode(boolean wigMode) {
        this.wigMode = wigMode;
    }

    public boolean isWigMode() {
        return wigMode;
    }

    /**
     * Stops a running zoom animation, so the transform can be read and changed.
     */
    public void prepareForZoom() {
        if (animator != null) {
            // A cancelled animation stops before its value reaches 1, so its onDone callback never
            // runs.
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Back to the picture fitted into the view.
     */
    public void resetTransform() {
        prepareForZoom();
        // fitPicture also resets the scale bounds, so zoom limits follow the current view size.
        fitPicture();
        invalidate();
    }

    /**
     * Zooms to param.scale with param.focusPoint (image coordinates) at the centre of the view.
     * The listener, if any, runs when the transform is done.
     */
    public void applyTransform(final TransformParam param, final Runnable onDone) {
        prepareForZoom();
        final Matrix matrix = viewInfo.transform.matrix;
        final float[] values = new float[9];
        matrix.getValues(values);
        // Only the scale starts from startScale; the translation always starts from where the
        // matrix is now.
        final float fromScale = param.startScale > 0 ? param.startScale : values[Matrix.MSCALE_X];
        // Clamped to the fit-based bounds: with min 0.54 and max 4.32, a requested scale of 10
        // becomes 4.32.
        final float toScale = Math.max(viewInfo.transform.minScale, Math.min(param.scale, viewInfo.transform.maxScale));
        // With no focus point the image centre is used.
        final float focusX = param.focusPoint != null ? param.focusPoint.x : viewInfo.imageWidth / 2.0f;
        final float focusY = param.focusPoint != null ? param.focusPoint.y : viewInfo.imageHeight / 2.0f;
        final float fromX = values[Matrix.MTRANS_X];
        final float fromY = values[Matrix.MTRANS_Y];
        // Puts the focus at the view centre: view width 1080, focusX 1000 and scale 2 give 540 -
        // 2000 = -1460, so image x 1000 lands at 540.
        final float toX = getWidth() / 2.0f - focusX * toScale;
        final float toY = getHeight() / 2.0f - focusY * toScale;
        // When the zoom is not animated, or its duration is 0 or less, the transform is set at
        // once and onDone runs before this method returns.
        if (!param.animated || param.duration <= 0) {
            setTransform(toScale, toX, toY, param.keepInBounds);
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(param.duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float t = (float) animation.getAnimatedValue();
                // Scale and translation are interpolated linearly; when keepInBounds is on, each
                // frame may be shifted, so the focus can end off centre.
                setTransform(fromScale + (toScale - fromScale) * t, fromX + (toX - fromX) * t, fromY + (toY - fromY) * t, param.keepInBounds);
                // onDone runs on the update whose animated value reaches 1, which is the last
                // frame of an animation that is not cancelled.
                if (t >= 1f && onDone != null) {
                    onDone.run();
                }
            }
        });
        animator.start();
    }

    private void setTransform(float scale, float transX, float transY, boolean keepInBounds) {
        final Matrix matrix = viewInfo.transform.matrix;
        // setScale replaces the whole matrix, so any earlier transform is dropped before the new
        // translation is applied.
        matrix.setScale(scale, scale);
        matrix.postTranslate(transX, transY);
        if (keepInBounds) {
            keepInBounds();
        }
        invalidate();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        final Matrix matrix = viewInfo.transform.matrix;
        final float[] values = new float[9];
        matrix.getValues(values);
        final float scale = values[Matrix.MSCALE_X];
        final float target = Math.max(viewInfo.transform.minScale, Math.min(scale * factor, viewInfo.transform.maxScale));
        // The factor actually applied is cut to stay in bounds: scale 1.0, factor 1.5 and max 1.2
        // give target 1.2 and applied 1.2.
        final float applied = target / scale;
        matrix.postScale(applied, applied, focusX, focusY);
        keepInBounds();
        invalidate();
        // Reports zoom as a percentage of the fit scale, for example target 1.08 over min 0.54
        // gives 200; the 1e-6 floor avoids dividing by zero.
        StatusManager.getInstance().dispatchZoom(Orientation.HORIZONTAL, Math.round(target * 100 / Math.max(viewInfo.transform.minScale, 1e-6f)));
    }

    /**
     * Moves the picture so no empty border shows where it is larger than the view, and centres it
     * where it is smaller.
     */
    private void keepInBounds() {
        // The image bounds mapped through the matrix give the picture's rect in view coordinates.
        final RectF rect = new RectF(0, 0, viewInfo.imageWidth, viewInfo.imageHeight);
        viewInfo.transform.matrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        if (rect.width() <= getWidth()) {
            // A narrower picture is centred: 540 wide at left 100 in a 1080 view gives dx = 270 -
            // 100 = 170. A wider one with left at 50 gets dx = -50.
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        viewInfo.transform.matrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // A listener that keeps the event stops all pan and zoom handling for it, including the
        // reset of viewerState on up.
        if (touchListener != null && touchListener.onTouch(this, event, viewerState)) {
            return true;
        }
        if (wigMode || !hasPicture()) {
            return super.onTouchEvent(event);
        }
        // Both detectors get every event, so a scroll and a pinch can change the matrix in the
        // same gesture.
        scaleDetector.onTouchEvent(event);
        panDetector.onTouchEvent(event);
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            viewerState = ViewerState.IDLE;
        }
        // Consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }
}
