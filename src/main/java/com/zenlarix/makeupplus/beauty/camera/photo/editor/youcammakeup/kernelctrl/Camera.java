package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

/**
 * The photo taken with the system camera: the file the camera was asked to write, kept until the
 * result comes back.
 */
public final class Camera {

    private static final class InstanceHolder {
        private static final Camera INSTANCE = new Camera();
    }

    private volatile String capturedPath;

    public static Camera getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private Camera() {
    }

    public String getCapturedPath() {
        return capturedPath;
    }

    public void setCapturedPath(String path) {
        capturedPath = path;
    }
}
