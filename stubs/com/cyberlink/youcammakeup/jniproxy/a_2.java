/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** A native image buffer. */
public class a_2 {
    private Bitmap loaded;

    /** Loads the image file into the buffer; a file that cannot be decoded leaves it empty. */
    public void loadFile(String path) {
        loaded = BitmapFactory.decodeFile(path);
    }

    /** Releases the buffer; the stand-in holds no native memory, only what loadFile decoded. */
    public void d() {
        loaded = null;
    }
}
