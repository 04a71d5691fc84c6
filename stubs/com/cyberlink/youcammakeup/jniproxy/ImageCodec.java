/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.BitmapFactory;

/** Reads image file facts through Android's BitmapFactory. */
public class ImageCodec {
    /** Fills info with the size and format of the image file; false when it cannot be read. */
    public static boolean getImageInfo(String path, ImageInfo info) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        info.width = options.outWidth;
        info.height = options.outHeight;
        info.format = "image/jpeg".equals(options.outMimeType) ? UIImageFormat.FORMAT_JPEG
                : "image/png".equals(options.outMimeType) ? UIImageFormat.FORMAT_PNG : UIImageFormat.FORMAT_UNKNOWN;
        return true;
    }
}
