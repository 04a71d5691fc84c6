package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * The makeup camera in landscape, for the in-store live demo: the launcher opens it by itself in
 * live-demo auto-launch mode.
 */
public class CameraLandscapeActivity extends CameraActivity implements LandscapeCapableActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
}
