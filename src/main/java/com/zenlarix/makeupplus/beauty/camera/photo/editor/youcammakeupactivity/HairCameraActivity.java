/*
 * Camera screen that, after base pause handling, stores "hairDyeCameraView" as the paused page in
 * Globals.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;

public class HairCameraActivity extends CameraActivity {
    @Override
    protected void onPause() {
        super.onPause();
        Globals.getInstance().setPausedPage("hairDyeCameraView");
    }
}
