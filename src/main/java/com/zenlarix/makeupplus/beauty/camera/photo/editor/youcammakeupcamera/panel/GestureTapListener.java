/*
 * Handles the taps that TouchHandler sends here while the panel's gesture state is active and not
 * released. A confirmed single tap shows the beauty-advisor help message.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

class GestureTapListener extends GestureDetector.SimpleOnGestureListener {

    final TouchHandler touchHandler;

    GestureTapListener(TouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Checks the state again because a single tap is confirmed only after a delay, and the
        // state may have changed by then.
        if (touchHandler.panel.gestureState.isActive() && !touchHandler.panel.gestureState.isReleased()) {
            touchHandler.panel.showMessage(R.string.ask_your_beauty_advisor_for_help);
        }

        return true;
    }
}
