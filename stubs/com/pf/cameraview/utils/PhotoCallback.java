/* Stand-in for the maker's camera view library: the callback of a picture taken by a camera view. */
package com.pf.cameraview.utils;

/** Told when a picture is taken: the shutter, then the raw and the encoded (JPEG) data. */
public interface PhotoCallback {
    void onShutter();

    void onRawPictureTaken(byte[] data);

    void onPictureTaken(byte[] data);
}
