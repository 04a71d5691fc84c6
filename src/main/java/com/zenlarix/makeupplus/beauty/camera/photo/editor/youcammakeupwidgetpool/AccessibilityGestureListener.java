/*
 * Extends the fling gesture callbacks with a reset hook and a query for whether fling handling is
 * enabled.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;

public interface AccessibilityGestureListener extends FlingGestureListener {
    void onFlingReset();

    boolean isFlingEnabled();
}
