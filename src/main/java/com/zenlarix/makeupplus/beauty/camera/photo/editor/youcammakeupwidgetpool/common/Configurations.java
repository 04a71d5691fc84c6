package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;

/**
 * Layout settings the palette rows read when they are created.
 */
public final class Configurations {

    private Configurations() {
    }

    /**
     * The rotation the UI is laid out in, as a Surface.ROTATION_* value: 1 for 90 degrees and 3
     * for 270. Rows turn by the same angle so they stay upright in a rotated layout.
     */
    public static int getLayoutOrientation() {
        final WindowManager windowManager = (WindowManager) Globals.getInstance().getSystemService(Context.WINDOW_SERVICE);
        return windowManager == null ? Surface.ROTATION_0 : windowManager.getDefaultDisplay().getRotation();
    }
}
