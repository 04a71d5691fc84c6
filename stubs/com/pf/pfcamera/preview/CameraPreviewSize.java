/* Stand-in for the maker's camera library: a preview size record. */
package com.pf.pfcamera.preview;

/** A camera preview size in pixels. */
public class CameraPreviewSize {
    public int width;
    public int height;

    public CameraPreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
