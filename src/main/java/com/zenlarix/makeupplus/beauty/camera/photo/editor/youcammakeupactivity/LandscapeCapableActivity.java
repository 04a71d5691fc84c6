package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

/**
 * Marks a screen shown in landscape (the in-store live-demo screens); pages it opens pick their
 * landscape forms.
 */
public interface LandscapeCapableActivity {
}
