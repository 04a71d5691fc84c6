package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.wigpreviewview;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MotionEvent;

/**
 * Recognises a swipe to the left: a single finger that goes down and comes up at least 48dp
 * further left, moving more sideways than up or down. The listener gets the up event.
 */
public class PreviewGestureHelper {

    private static final float MIN_SWIPE_DP = 48f;

    private final float minSwipe;
    private PreviewGestureListener listener;
    private float downX;
    private float downY;
    private boolean tracking;

    public PreviewGestureHelper(Resources resources) {
        minSwipe = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_SWIPE_DP, resources.getDisplayMetrics());
    }

    public void setListener(PreviewGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tracking = true;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return false;
            case MotionEvent.ACTION_UP:
                final float dx = downX - event.getX();
                final float dy = Math.abs(event.getY() - downY);
                final boolean swiped = tracking && dx >= minSwipe && dx > dy;
                tracking = false;
                if (swiped && listener != null) {
                    listener.onGestureCompleted(event);
                }
                return swiped;
            default:
                return tracking;
        }
    }

    /**
     * Told when a swipe to the left has ended.
     */
    public interface PreviewGestureListener {
        void onGestureCompleted(MotionEvent endEvent);
    }
}
