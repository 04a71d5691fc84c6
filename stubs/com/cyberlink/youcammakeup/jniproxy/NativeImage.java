/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/** A native image of an edit session, over an Android bitmap. */
public class NativeImage {
    private final Bitmap bitmap;

    public NativeImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Writes the image as PNG to the file. */
    public void dumpToFile(String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            android.util.Log.w("NativeImage", "dumpToFile " + path, e);
        }
    }
}
