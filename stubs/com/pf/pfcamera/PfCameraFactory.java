/* Stand-in for the maker's camera library: names the camera API the camera factory drives; no camera device is opened. */
package com.pf.pfcamera;

/** Makes cameras for a camera API. */
public class PfCameraFactory {
    /** The camera API: android.hardware.Camera (CAMERA_1) or camera2 (CAMERA_2). Callers store the ordinal. */
    public enum CameraLibrary {
        CAMERA_1,
        CAMERA_2
    }
}
