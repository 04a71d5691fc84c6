/*
 * Turns raw touch events on the camera preview into two gestures: a two-finger pinch that changes
 * the camera zoom through the zoom view, and a single-finger fling that is reduced to one of four
 * directions and passed to the fling listener. Both detectors see every event, and the shared
 * scaling flag links them. Once a pinch starts in a gesture, that gesture can no longer produce a
 * fling or a click. The flag is cleared again on the next ACTION_DOWN.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pf.makeupcam.camera.FocusController;

/**
 * Touch listener of the camera preview: a pinch zooms the camera through the zoom view and a
 * horizontal fling is handed to the fling listener. Either of them may be null.
 */
public class CameraTouchHandler implements View.OnTouchListener {
    private final FocusController focusController;
    private final CameraZoomView zoomView;
    private final FlingGestureListener flingListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * True from the first onScaleBegin of a gesture until the next ACTION_DOWN. It is set even
     * when zoom is unsupported, so any two-finger gesture blocks the fling and the click.
     */
    private boolean scaling;

    public CameraTouchHandler(Context context, FocusController focusController, CameraZoomView zoomView,
            FlingGestureListener flingListener) {
        this.focusController = focusController;
        this.zoomView = zoomView;
        this.flingListener = flingListener;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                // Returning false keeps the detector from calling onScale, so zoomBy is only
                // reached when the zoom view exists and can zoom.
                return CameraTouchHandler.this.zoomView != null && CameraTouchHandler.this.zoomView.isZoomSupported();
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                CameraTouchHandler.this.zoomView.zoomBy(detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming ACTION_DOWN keeps GestureDetector tracking the gesture; without it no
                // fling would be reported.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (CameraTouchHandler.this.flingListener == null || scaling || e1 == null || e2 == null) {
                    return false;
                }
                final float dx = e2.getX() - e1.getX();
                final float dy = e2.getY() - e1.getY();
                final FlingGestureListener.Direction direction;
                // The longer axis decides the direction, and a tie counts as horizontal. For
                // example, dx = -120 and dy = 40 gives LEFT, while dx = 30 and dy = 90 gives DOWN.
                if (Math.abs(dx) >= Math.abs(dy)) {
                    direction = dx < 0 ? FlingGestureListener.Direction.LEFT : FlingGestureListener.Direction.RIGHT;
                } else {
                    direction = dy < 0 ? FlingGestureListener.Direction.UP : FlingGestureListener.Direction.DOWN;
                }
                CameraTouchHandler.this.flingListener.onFling(direction);
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each new gesture starts as a non-pinch, so a pinch only affects the gesture it happened
        // in.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            scaling = false;
        }
        boolean handled = scaleDetector.onTouchEvent(event);
        // The compound operator still calls the second detector after the first reports handled,
        // so both detectors always receive the event.
        handled |= gestureDetector.onTouchEvent(event);
        // A finished touch counts as a click only when it was not part of a pinch.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !scaling) {
            v.performClick();
        }
        return handled;
    }
}
