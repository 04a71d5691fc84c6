package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import android.view.MotionEvent;
import android.view.View;

/**
 * Takes the touch events of a view and hands them on.
 */
public interface TouchHandler {
    /**
     * @param dryFire true to record the event instead of handing it on
     */
    void dispatchTouchEvent(MotionEvent ev, Boolean dryFire);

    void setView(View view);

    /**
     * Hands on the recorded events.
     */
    void replayEvents(Boolean dryFireEnabled);
}
