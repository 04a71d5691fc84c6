/*
 * Tracks touches on look list items and tells a quick tap from a long press using a 250 ms delay.
 * A DOWN posts LongPressRunnable; an early UP cancels it and reports a click; a CANCEL, or leaving
 * the bounds grown by the touch slop, cancels it. The touched position and last event are stored
 * here for LongPressRunnable to read.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;

/** Touch handler of the look list items. */
class TouchHandler implements LookEffectAdapter.TouchListener {
    /**
     * Holds -1 until the first tracked touch, and LongPressRunnable treats -1 as no item.
     */
    int position;
    MotionEvent lastEvent;
    final LookEffectPanel panel;
    private GestureDetector gestureDetector;
    private long longPressDelay;
    private long pressTime;
    private final Runnable longPressRunnable;

    TouchHandler(final LookEffectPanel panel) {
        this.panel = panel;
        this.gestureDetector = new GestureDetector(this.panel.getActivity(), new TapListener(this));
        this.longPressDelay = 250L;
        this.position = -1;
        this.longPressRunnable = new LongPressRunnable(this);
    }

    @Override
    public boolean onTouch(final View itemView, final MotionEvent event, final int position) {
        // In consultation mode a tap only shows the advisor hint
        if (panel.consultation.isEnabled() && !panel.consultation.isBlocked()) {
            gestureDetector.onTouchEvent(event);
            return true;
        }

        // Locked premium looks consume the touch
        final LookEffectItem.BaseLookItem lookItem = panel.lookAdapter.getLookItem(position);
        // Such touches are consumed before position and lastEvent are stored, so no long press is
        // scheduled for them.
        if (lookItem != null && lookItem.lookType == LookType.PREMIUM && panel.cameraUi.isPremiumLocked()
                && !IAPInfo.getInstance().hasPremiumAccess()) {
            return true;
        }

        lastEvent = event;
        this.position = position;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressTime = System.currentTimeMillis();
            itemView.postDelayed(longPressRunnable, longPressDelay);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Example: DOWN at 1000 ms and UP at 1100 ms gives 100 < 250, so it is a click. An UP
            // after 250 ms or more is not a click and leaves the posted long press in place.
            if (System.currentTimeMillis() - pressTime < longPressDelay) {
                itemView.removeCallbacks(longPressRunnable);
                panel.handleItemClick(itemView, position);
            }
        } else {
            // A CANCEL drops the long press at once. Moves, and any other action, drop it only once
            // the finger leaves the view bounds grown by the touch slop.
            if (event.getAction() == MotionEvent.ACTION_CANCEL
                    || !isInsideView(itemView, event.getX(), event.getY(),
                    ViewConfiguration.get(itemView.getContext()).getScaledTouchSlop())) {
                itemView.removeCallbacks(longPressRunnable);
            }
        }
        // Tracked touches return false, while consultation taps and locked premium looks return
        // true.
        return false;
    }

    private boolean isInsideView(final View view, final float x, final float y,
                                 final float extraPadding) {
        // Coordinates are relative to the view, so with a width of 100 and a slop of 8, x counts
        // as inside from -8 up to but not including 108.
        return x >= -extraPadding && y >= -extraPadding
                && x < view.getRight() - view.getLeft() + extraPadding
                && y < view.getBottom() - view.getTop() + extraPadding;
    }
}
