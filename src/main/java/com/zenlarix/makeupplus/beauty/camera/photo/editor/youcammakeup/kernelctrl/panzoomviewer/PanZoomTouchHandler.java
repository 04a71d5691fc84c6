package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer;

import android.content.Context;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.WatermarkToolbar;

/**
 * A touch event handler that monitors taps on the watermark.
 */
public class PanZoomTouchHandler implements PanZoomViewer.TouchListener {

    /**
     * Callback notified when the watermark has been tapped.
     */
    public interface HairDyeFineTuneDialog {
        /**
         * Called when the watermark has been tapped without scrolling away from it.
         */
        void onWatermarkTapped();
    }

    private static final float TOUCH_SLOP_DP = 5.0f;
    private static final HairDyeFineTuneDialog NO_OP_CALLBACK = new HairDyeFineTuneDialog() {
        @Override public void onWatermarkTapped() { };
    };

    // squared touch slop in pixels; moves within it still count as a tap
    private final int touchSlopSquared;
    // the user-defined action to be executed when this handler is notified that the watermark has been tapped
    private final HairDyeFineTuneDialog callback;

    private RectF watermarkRect;

    private final EarringsPanel gestureListener; // will be processed only if the touch event is started from a point in the watermark clicking area
    private final GestureDetector gestureDetector;
    private boolean longPressed;

    public PanZoomTouchHandler(final HairDyeFineTuneDialog callback) {
        final Context context = Globals.getInstance();
        final float dp = TOUCH_SLOP_DP;
        // 5 dp becomes whole pixels by scaling with screen density and truncating. At density 2.0
        // that is 10 px, so touchSlopSquared is 100.
        final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        this.touchSlopSquared = px * px;
        gestureListener = new EarringsPanel();
        gestureDetector = new GestureDetector(context, gestureListener);
        // A null callback becomes a no-op, so the tap callback can be invoked unconditionally.
        this.callback = (callback != null) ? callback : NO_OP_CALLBACK;
    }

    class EarringsPanel extends GestureDetector.SimpleOnGestureListener {

        private float downX;
        private float downY;
        private boolean scrolled;

        private boolean withinTouchSlop(final float x, final float y) {
            if ((downX == -1) || (downY == -1)) {
                return false;
            }

            // Deltas are truncated to ints and the check is strict. At density 2.0, a move of (6,
            // 8) gives 36 + 64 = 100, which is not below 100, so it no longer counts as a tap.
            final int dX = (int) (downX - x);
            final int dY = (int) (downY - y);
            return (dX * dX + dY * dY) < touchSlopSquared;
        }

        @Override
        public boolean onDown(final MotionEvent e) {
            // the gesture is only followed if it starts inside the watermark clicking area
            if (e.getPointerCount() > 1) {
                // Multi-pointer downs are not tracked, and the previous down point is kept.
                return false;
            }
            downX = e.getX();
            downY = e.getY();
            scrolled = false;
            longPressed = false;
            return watermarkRect.contains(downX, downY);
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            if (withinTouchSlop(e2.getX(), e2.getY())) {
                return true;
            } else {
                scrolled = true;
                return false;
            }
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            longPressed = true;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // A scroll past the slop cancels the tap for the rest of the gesture.
            if (scrolled) {
                return false;
            }

            final float upX = e.getX();
            final float upY = e.getY();
            if (watermarkRect.contains(upX, upY)) {
                callback.onWatermarkTapped();
                return true;
            }

            return false;
        }
    }

    @Override
    public boolean onTouch(final PanZoomViewer view, final MotionEvent event, final ImageViewer.ViewerState state) {
        // no watermark detection while the watermark state says so
        if (WatermarkToolbar.WatermarkState.isHidden() == true) {
            return false;
        }

        // This must be set before the detector runs, because onDown and onSingleTapConfirmed read
        // it.
        watermarkRect = view.getWatermarkClickRect();

        boolean consumed = gestureDetector.onTouchEvent(event);
        if (!consumed && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // A move the detector did not consume still counts as consumed while it stays within
            // the slop, so small jitter stays with this handler.
            consumed = gestureListener.withinTouchSlop(event.getX(), event.getY());
        }

        // Once a long press fires, every later event of that gesture is released to the viewer.
        if (longPressed)
            return false;

        return consumed;
    }

}
