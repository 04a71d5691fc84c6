package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.content.Intent;

/**
 * Implemented by the live-stream and post screens that can switch into the makeup camera and back.
 */
public interface CameraModeListener {

    /**
     * Switches the screen into camera mode; the intent carries the camera extras.
     */
    void onEnterCameraMode(Intent intent);

    void onExitCameraMode();
}
