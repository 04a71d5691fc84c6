package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

/**
 * A minimal lifecycle callback.
 */
public interface Lifecycle {
    void onStart();

    void onStop();

    void onReset();
}
