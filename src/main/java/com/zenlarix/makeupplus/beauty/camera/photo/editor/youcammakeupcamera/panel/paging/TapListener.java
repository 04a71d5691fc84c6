/*
 * In consultation mode, turns a confirmed single tap into the advisor help message while
 * consultation is still enabled and not blocked.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

class TapListener extends GestureDetector.SimpleOnGestureListener {
    final TouchHandler handler;

    TapListener(final TouchHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        if (handler.panel.consultation.isEnabled() && !handler.panel.consultation.isBlocked()) {
            handler.panel.showMessage(R.string.ask_your_beauty_advisor_for_help);
        }

        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown keeps the detector tracking the gesture so it can report a
        // confirmed single tap.
        return true;
    }
}
