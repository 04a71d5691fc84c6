/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** Size and format of an image file. */
public class ImageInfo {
    int width;
    int height;
    UIImageFormat format = UIImageFormat.FORMAT_UNKNOWN;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public UIImageFormat getFormat() {
        return format;
    }
}
