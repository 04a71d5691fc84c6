/*
 * Draws the wig's frame over the photo and lets the user edit it. Touches reach handleTouch
 * through dispatchTouchEvent only while the preview is shown. One finger moves the frame and the
 * scale detector resizes it. Each change builds a new immutable state that is kept here, handed to
 * WigPreviewManager and redrawn. The manager pushes state, visibility and loading back in through
 * the package-private setters. Those setters use postInvalidate, so they may be called off the UI
 * thread. The frame's size and centre come from the photo viewer when one is set, otherwise from
 * this view.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.wigpreviewview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;

/**
 * The overlay over the photo where the user moves (one finger) and scales (two fingers) the wig.
 * It draws a frame where the wig is, a delete mark at the frame's top-right corner and, while the
 * wig is being applied, a spinning arc. Every change is kept in {@link WigPreviewManager}. The
 * view's touch listener hears each touch after the view has handled it.
 */
public class WigView extends View {

    /**
     * Scale limits relative to the wig's own size; a pinch past either end is clamped. For
     * example, 0.5 times a factor of 0.8 gives 0.4, which stays at 0.5.
     */
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 3f;
    /**
     * Share of the base view's shorter side that the frame takes at scale 1. On a 1080 by 1920
     * viewer the frame is 540 pixels square, and 1080 at scale 2.
     */
    private static final float FRAME_FRACTION = 0.5f;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    /**
     * Radius of the delete mark, 12dp in pixels. A touch counts as on the mark up to 1.5 times
     * this, and the loading arc's radius is twice it.
     */
    private final float deleteRadius;
    private ImageViewer imageViewer;
    private OnDeleteClickListener deleteListener;
    private WigPreviewManager.PreviewState state = WigPreviewManager.PreviewState.DEFAULT;
    private boolean previewVisible;
    private boolean loading;
    private float lastX;
    private float lastY;
    /**
     * Set when a down lands on the delete mark. The moves that follow then do not drag the frame,
     * and the up fires delete only if it also lands on the mark.
     */
    private boolean downOnDelete;

    public WigView(Context context) {
        this(context, null);
    }

    public WigView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WigView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final float density = getResources().getDisplayMetrics().density;
        deleteRadius = 12 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setColor(Color.WHITE);
        deletePaint.setColor(Color.WHITE);
        deletePaint.setStrokeWidth(2 * density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales from the current state and keeps the translation. The frame therefore
                // grows around its own centre, not around the fingers' focus.
                final float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, state.scale * detector.getScaleFactor()));
                update(new WigPreviewManager.PreviewState(state.translateX, state.translateY, scale));
                return true;
            }
        });
    }

    /**
     * The viewer of the photo under this overlay; the wig frame is placed on its centre.
     */
    public void setImageViewer(ImageViewer viewer) {
        imageViewer = viewer;
        invalidate();
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        deleteListener = listener;
    }

    /**
     * Lets go of the viewer and the listeners.
     */
    public void release() {
        imageViewer = null;
        deleteListener = null;
    }

    void setPreviewState(WigPreviewManager.PreviewState state) {
        this.state = state;
        postInvalidate();
    }

    void setPreviewVisible(boolean visible) {
        previewVisible = visible;
        postInvalidate();
    }

    void setLoading(boolean loading) {
        this.loading = loading;
        postInvalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (previewVisible) {
            handleTouch(event);
        }
        // Touches are handled before the view's own dispatch, which also reaches the touch
        // listener. While the preview is shown the event is claimed even if nothing else consumed
        // it, so the later moves and the up of the gesture keep arriving here.
        return super.dispatchTouchEvent(event) || previewVisible;
    }

    private void handleTouch(MotionEvent event) {
        // The detector sees each event first, so isInProgress is current for the move check below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                downOnDelete = isOnDelete(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && !downOnDelete) {
                    update(new WigPreviewManager.PreviewState(state.translateX + event.getX() - lastX,
                            state.translateY + event.getY() - lastY, state.scale));
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the last point jumps to the other finger. Without
                // this, the next move would drag the frame by the gap between the fingers.
                final int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remainingIndex);
                lastY = event.getY(remainingIndex);
                break;
            case MotionEvent.ACTION_UP:
                // Delete fires only when both the down and the up fall on the mark, and delete is
                // enabled at the moment of the up.
                if (downOnDelete && isOnDelete(event.getX(), event.getY())
                        && deleteListener != null && deleteListener.isDeleteEnabled()) {
                    deleteListener.onDeleteClick();
                }
                downOnDelete = false;
                break;
            default:
                break;
        }
    }

    /**
     * The manager is updated together with the local state, so it still holds the placement after
     * this view is gone. Plain invalidate is enough because touch and scale callbacks arrive on
     * the UI thread.
     */
    private void update(WigPreviewManager.PreviewState newState) {
        state = newState;
        WigPreviewManager.getInstance().onPreviewChanged(newState);
        invalidate();
    }

    private RectF frame() {
        final View base = imageViewer != null ? imageViewer : this;
        final float size = Math.min(base.getWidth(), base.getHeight()) * FRAME_FRACTION * state.scale;
        final float centreX = base.getWidth() / 2f + state.translateX;
        final float centreY = base.getHeight() / 2f + state.translateY;
        return new RectF(centreX - size / 2, centreY - size / 2, centreX + size / 2, centreY + size / 2);
    }

    private boolean isOnDelete(float x, float y) {
        final RectF frame = frame();
        // Distance from the frame's top-right corner. With the 12dp radius, the touch area is a
        // circle of 18dp around that corner.
        return Math.hypot(x - frame.right, y - frame.top) <= deleteRadius * 1.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!previewVisible) {
            return;
        }
        final RectF frame = frame();
        canvas.drawRect(frame, framePaint);
        // The mark is drawn only under the same condition that lets a tap on it fire.
        if (deleteListener != null && deleteListener.isDeleteEnabled()) {
            final float arm = deleteRadius * 0.5f;
            canvas.drawCircle(frame.right, frame.top, deleteRadius, framePaint);
            canvas.drawLine(frame.right - arm, frame.top - arm, frame.right + arm, frame.top + arm, deletePaint);
            canvas.drawLine(frame.right - arm, frame.top + arm, frame.right + arm, frame.top - arm, deletePaint);
        }
        if (loading) {
            final float radius = deleteRadius * 2;
            // The start angle turns once per second with the clock. At 250 ms past a whole second
            // it is 90 degrees, and the arc always sweeps 270 degrees from there.
            final float sweepStart = (System.currentTimeMillis() % 1000L) * 360f / 1000f;
            canvas.drawArc(new RectF(frame.centerX() - radius, frame.centerY() - radius,
                    frame.centerX() + radius, frame.centerY() + radius), sweepStart, 270f, false, framePaint);
            // Schedules the next frame so the arc keeps spinning. Scheduling stops once loading is
            // false or the preview is hidden, since the early return above skips this.
            postInvalidateOnAnimation();
        }
    }

    /**
     * Told when the delete mark is tapped; the mark is shown and works only while delete is
     * enabled.
     */
    public interface OnDeleteClickListener {
        void onDeleteClick();

        boolean isDeleteEnabled();
    }

    /**
     * The touch listener of the overlay.
     */
    public interface OnWigTouchListener extends OnTouchListener {
    }
}
