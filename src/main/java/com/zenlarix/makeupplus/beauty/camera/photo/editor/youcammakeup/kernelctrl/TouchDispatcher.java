/*
 * A process-wide singleton that turns MotionEvents into coordinate callbacks for registered
 * listeners, following a single pointer at a time. dispatchTouchEvent routes each masked action to
 * a handler, which updates the tracked pointer id and the last touch or hover position. When
 * dryFire is true, touch events are copied into a recording list instead of being dispatched.
 * replayEvents later either dispatches those copies for real or just discards them, recycling
 * every copy in both cases. Hover events are never recorded and are always dispatched at once.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

public class TouchDispatcher implements TouchHandler {
    public static UUID sessionId = UUID.randomUUID();

    public interface TouchDownListener {
        void onTouchDown(float x, float y);
    }

    public interface TouchUpListener {
        void onTouchUp(float x, float y);
    }

    public interface HoverMoveListener {
        void onHoverMove(float x, float y);
    }

    public interface HoverExitListener {
        void onHoverExit(float x, float y);
    }

    public interface TouchMoveListener {
        void onTouchMove(float x, float y);
    }

    private View view;
    /**
     * Id of the pointer whose coordinates are reported; it is set on ACTION_DOWN, and on
     * ACTION_POINTER_DOWN only when the action index is 0.
     */
    private int pointerId;
    /**
     * Last reported touch position; a move to exactly this point is dropped.
     */
    private float lastX;
    private float lastY;
    /**
     * Hover position is kept apart from the touch position, so hover de-duplication does not
     * depend on touch moves.
     */
    private float hoverX;
    private float hoverY;
    private ArrayList<TouchDownListener> touchDownListeners = null;
    private ArrayList<TouchMoveListener> touchMoveListeners = null;
    private ArrayList<TouchUpListener> touchUpListeners = null;
    private ArrayList<HoverMoveListener> hoverMoveListeners = null;
    private ArrayList<HoverExitListener> hoverExitListeners = null;
    /**
     * Stays null until the first dry-fire event, and replayEvents sets it back to null.
     */
    private LinkedList<MotionEvent> recordedEvents = null;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final TouchDispatcher instance = new TouchDispatcher();
    }

    public static TouchDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    private TouchDispatcher() {
        touchDownListeners = new ArrayList<TouchDownListener>();
        touchMoveListeners = new ArrayList<TouchMoveListener>();
        touchUpListeners = new ArrayList<TouchUpListener>();
        hoverMoveListeners = new ArrayList<HoverMoveListener>();
        hoverExitListeners = new ArrayList<HoverExitListener>();
    }

    /**
     * A listener that is already registered (by equals) is not added twice.
     */
    public void addTouchDownListener(TouchDownListener listener) {
        synchronized(this) {
            if (!touchDownListeners.contains(listener)) {
                touchDownListeners.add(listener);
            }
        }
    }

    public void removeTouchDownListener(TouchDownListener listener) {
        synchronized(this) {
            if (touchDownListeners.contains(listener)) {
                touchDownListeners.remove(listener);
            }
        }
    }

    public void addTouchUpListener(TouchUpListener listener) {
        synchronized(this) {
            if (!touchUpListeners.contains(listener)) {
                touchUpListeners.add(listener);
            }
        }
    }

    public void removeTouchUpListener(TouchUpListener listener) {
        synchronized(this) {
            if (touchUpListeners.contains(listener)) {
                touchUpListeners.remove(listener);
            }
        }
    }

    public void addTouchMoveListener(TouchMoveListener listener) {
        synchronized(this) {
            if (!touchMoveListeners.contains(listener)) {
                touchMoveListeners.add(listener);
            }
        }
    }

    public void removeTouchMoveListener(TouchMoveListener listener) {
        synchronized(this) {
            if (touchMoveListeners.contains(listener)) {
                touchMoveListeners.remove(listener);
            }
        }
    }

    /**
     * Listeners run while the lock is held and the list is being iterated, so a listener that adds
     * or removes touch-down listeners from inside its callback changes the ArrayList mid-loop, and
     * the iterator then throws ConcurrentModificationException.
     */
    private void dispatchTouchDown(float x, float y) {
        synchronized(this) {
            for (TouchDownListener listener : touchDownListeners) {
                listener.onTouchDown(x, y);
            }
        }
    }

    private void dispatchHoverMove(float x, float y) {
        synchronized(this) {
            for (HoverMoveListener listener : hoverMoveListeners) {
                listener.onHoverMove(x, y);
            }
        }
    }

    private void dispatchHoverExit(float x, float y) {
        synchronized(this) {
            for (HoverExitListener listener : hoverExitListeners) {
                listener.onHoverExit(x, y);
            }
        }
    }

    private void dispatchTouchMove(float x, float y) {
        synchronized(this) {
            for (TouchMoveListener listener : touchMoveListeners) {
                listener.onTouchMove(x, y);
            }
        }
    }

    private void dispatchTouchUp(float x, float y) {
        synchronized(this) {
            for (TouchUpListener listener : touchUpListeners) {
                listener.onTouchUp(x, y);
            }
        }
    }

    /**
     * A primary down always switches tracking to the new pointer; a recorded event is copied with
     * MotionEvent.obtain because the framework may reuse the original after dispatch.
     */
    private void onTouchDownEvent(MotionEvent ev, Boolean dryFire) {
        int i = ev.getActionIndex();
        pointerId = ev.getPointerId(i);
        if (ev.getPointerCount() > i) {
            lastX = ev.getX(i);
            lastY = ev.getY(i);
            if (dryFire) {
                if (recordedEvents == null) {
                    recordedEvents = new LinkedList<MotionEvent>();
                }
                recordedEvents.add(MotionEvent.obtain(ev));
            } else {
                dispatchTouchDown(lastX, lastY);
            }
        }
    }

    /**
     * A secondary pointer only takes over tracking when it lands at action index 0; for example,
     * with finger A at index 0, finger B going down at index 1 is ignored and A stays tracked.
     */
    private void onPointerDownEvent(MotionEvent ev, Boolean dryFire) {
        if (ev.getActionIndex() != 0) {
            return;
        }
        int i = ev.getActionIndex();
        pointerId = ev.getPointerId(i);
        if (ev.getPointerCount() > i) {
            lastX = ev.getX(i);
            lastY = ev.getY(i);
            if (dryFire) {
                if (recordedEvents == null) {
                    recordedEvents = new LinkedList<MotionEvent>();
                }
                recordedEvents.add(MotionEvent.obtain(ev));
            } else {
                dispatchTouchDown(lastX, lastY);
            }
        }
    }

    private void onHoverMoveEvent(MotionEvent ev) {
        // findPointerIndex returns -1 when the tracked pointer is absent from this event, and the
        // event is then ignored.
        int i = ev.findPointerIndex(pointerId);
        if (i != -1 && ev.getPointerCount() > i) {
            float x = ev.getX(i);
            float y = ev.getY(i);
            if (x == hoverX && y == hoverY) {
                return;
            }
            hoverX = x;
            hoverY = y;
            dispatchHoverMove(hoverX, hoverY);
        }
    }

    private void onHoverExitEvent(MotionEvent ev) {
        int i = ev.findPointerIndex(pointerId);
        if (i != -1 && ev.getPointerCount() > i) {
            hoverX = ev.getX(i);
            hoverY = ev.getY(i);
            dispatchHoverExit(hoverX, hoverY);
        }
    }

    private void onTouchMoveEvent(MotionEvent ev, Boolean dryFire) {
        int i = ev.findPointerIndex(pointerId);
        if (i != -1 && ev.getPointerCount() > i) {
            float x = ev.getX(i);
            float y = ev.getY(i);
            // Example: after lastX,lastY = (10,20), a MOVE reporting (10,20) is neither dispatched
            // nor recorded.
            if (x == lastX && y == lastY) {
                return;
            }
            lastX = x;
            lastY = y;
            if (dryFire) {
                if (recordedEvents == null) {
                    recordedEvents = new LinkedList<MotionEvent>();
                }
                recordedEvents.add(MotionEvent.obtain(ev));
            } else {
                dispatchTouchMove(lastX, lastY);
            }
        }
    }

    /**
     * Only the tracked pointer's lift is reported: while id 0 is tracked, a second finger with id
     * 1 lifting does nothing. The tracked id is not cleared afterwards.
     */
    private void onTouchUpEvent(MotionEvent ev, Boolean dryFire) {
        int i = ev.getActionIndex();
        int pointerId = ev.getPointerId(i);
        if (pointerId == this.pointerId && ev.getPointerCount() > i) {
            lastX = ev.getX(i);
            lastY = ev.getY(i);
            if (dryFire) {
                if (recordedEvents == null) {
                    recordedEvents = new LinkedList<MotionEvent>();
                }
                recordedEvents.add(MotionEvent.obtain(ev));
            } else {
                dispatchTouchUp(lastX, lastY);
            }
            // For a mouse, the release point is also sent as a hover move, even during dry fire,
            // so hover listeners carry on from where the button was released.
            if (ev.getToolType(i) == MotionEvent.TOOL_TYPE_MOUSE) {
                hoverX = lastX;
                hoverY = lastY;
                dispatchHoverMove(hoverX, hoverY);
            }
        }
    }

    @Override
    public void dispatchTouchEvent(MotionEvent ev, Boolean dryFire) {
        // Actions not listed here, such as ACTION_CANCEL, have no effect.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDownEvent(ev, dryFire);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDownEvent(ev, dryFire);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMoveEvent(ev, dryFire);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                onTouchUpEvent(ev, dryFire);
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_HOVER_ENTER:
                onHoverMoveEvent(ev);
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                onHoverExitEvent(ev);
                break;
        }
    }

    @Override
    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void replayEvents(Boolean dryFireEnabled) {
        if (recordedEvents != null && recordedEvents.size() > 0) {
            for (int i = 0; i < recordedEvents.size(); i++) {
                if (dryFireEnabled) {
                    dispatchTouchEvent(recordedEvents.get(i), false);
                }
                recordedEvents.get(i).recycle();
            }
        }
        recordedEvents = null;
    }
}
