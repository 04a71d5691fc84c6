package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

/**
 * Applies a session to its target and reverts it again.
 */
public interface ActivityTask {
    void apply();
    /**
     * Implementations here do nothing when their target activity can't be obtained.
     */
    void revert();
}
