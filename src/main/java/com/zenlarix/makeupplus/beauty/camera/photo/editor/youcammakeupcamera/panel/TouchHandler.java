/*
 * Turns per-item touch events from the look list into clicks and long presses. A down posts
 * LongPressRunnable after 250 ms. An up before that delay cancels it and reports a click, and a
 * cancel or a move out of the slop box also cancels it. While the gesture state is active and not
 * released, events go only to the GestureDetector. The fields lastEvent and touchedPosition are
 * shared with LongPressRunnable, which reads them when it fires.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

class TouchHandler implements BaseLookLoader.PositionTouchListener {

    final BasePanelFragment panel;
    private GestureDetector gestureDetector;
    private long pressStartTime;
    /**
     * An up 250 ms or more after the down neither clicks nor removes the posted runnable.
     */
    private long longPressDelay = 250L;
    MotionEvent lastEvent;
    int touchedPosition;
    private final Runnable longPressRunnable;

    TouchHandler(BasePanelFragment panel) {
        this.panel = panel;
        gestureDetector = new GestureDetector(this.panel.getActivity(), new GestureTapListener(this));
        touchedPosition = -1;
        longPressRunnable = new LongPressRunnable(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event, int position) {
        if (panel.gestureState.isActive() && !panel.gestureState.isReleased()) {
            gestureDetector.onTouchEvent(event);
            // Consumes the event and skips the click and long-press handling, so lastEvent and
            // touchedPosition stay unchanged.
            return true;
        }

        lastEvent = event;
        touchedPosition = position;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressStartTime = System.currentTimeMillis();
            v.postDelayed(longPressRunnable, longPressDelay);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (System.currentTimeMillis() - pressStartTime < longPressDelay) {
                v.removeCallbacks(longPressRunnable);
                panel.onItemClick(v, position);
            }
        } else {
            // Cancel always drops the pending long press; move drops it only once the pointer
            // leaves the view bounds widened by touch slop.
            if (event.getAction() == MotionEvent.ACTION_CANCEL || !isWithinTouchSlop(v, event.getX(), event.getY(), ViewConfiguration.get(v.getContext()).getScaledTouchSlop())) {
                v.removeCallbacks(longPressRunnable);
            }
        }

        // Returns false for every action handled here.
        return false;
    }

    private boolean isWithinTouchSlop(View view, float x, float y, float touchSlop) {
        // Coordinates are relative to the view, so the box runs from -slop up to width plus slop.
        // For example, a width of 100 and a slop of 8 accept x from -8 up to, but not including,
        // 108.
        float minSlop = -touchSlop;
        return x >= minSlop && y >= minSlop && x < view.getRight() - view.getLeft() + touchSlop && y < view.getBottom() - view.getTop() + touchSlop;
    }
}
