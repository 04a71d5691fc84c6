/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.FileOutputStream;
import java.io.IOException;

/** An image buffer to encode: an Android bitmap with its size. */
public class UIImageBuffer {
    final Bitmap bitmap;

    public UIImageBuffer(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /** Writes the pixels to a PNG file. */
    public void saveToFile(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("cannot encode " + path);
            }
        }
    }

    /** Draws the image file over the buffer, from its top left corner; a file that does not decode leaves it as it is. */
    public void loadFromFile(String path) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source != null) {
            new Canvas(bitmap).drawBitmap(source, 0, 0, null);
            source.recycle();
        }
    }
}
