package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.makeup;

/**
 * The handle of the live makeup engine's resources that a camera controller gives the camera
 * kernel (CameraExecutors) together with its view. The engine itself is a plain stand-in, so the
 * handle carries nothing more than its identity; every camera shares the one instance.
 */
public final class MakeupResources {
    private static final MakeupResources INSTANCE = new MakeupResources();

    private MakeupResources() {
    }

    public static MakeupResources getInstance() {
        return INSTANCE;
    }
}
