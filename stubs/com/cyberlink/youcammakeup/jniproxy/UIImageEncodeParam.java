/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** How to encode an image: JPEG quality and orientation. */
public class UIImageEncodeParam {
    private final int quality;
    private final UIImageOrientation orientation;

    public UIImageEncodeParam(int quality, UIImageOrientation orientation) {
        this.quality = quality;
        this.orientation = orientation;
    }

    public UIImageFormat getFormat() {
        return UIImageFormat.FORMAT_JPEG;
    }

    int getQuality() {
        return quality;
    }
}
