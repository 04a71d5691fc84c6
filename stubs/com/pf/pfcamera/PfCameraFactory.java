/* Stand-in for the maker's camera library: no camera device is opened; plain stand-in that lets the code run. */
package com.pf.pfcamera;

public class PfCameraFactory {
    public enum CameraLibrary {
    CAMERA_2, CAMERA_1,

    }
}
