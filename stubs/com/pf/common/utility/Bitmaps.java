/* Stand-in for the maker's common library: bitmap creation, validity check and writing to files. */
package com.pf.common.utility;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Locale;

public final class Bitmaps {

    /**
     * Writes a bitmap to a file, in the format its extension names (png, webp, else JPEG).
     */
    public interface Writer {

        /** A failed write throws UncheckedIOException. */
        Writer DEFAULT = new Writer() {
            @Override
            public void write(Bitmap bitmap, File file) {
                try {
                    compressTo(bitmap, file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };

        void write(Bitmap bitmap, File file);
    }

    /**
     * Saves a bitmap to a file, in the format its extension names (png, webp, else JPEG).
     */
    public interface Encoder {

        Encoder DEFAULT = new Encoder() {
            @Override
            public void save(Bitmap bitmap, File file) throws IOException {
                compressTo(bitmap, file);
            }
        };

        void save(Bitmap bitmap, File file) throws IOException;
    }

    private Bitmaps() {
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    public static Bitmap a(int width, int height, Bitmap.Config config) {
        return createBitmap(width, height, config);
    }

    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    static Bitmap.CompressFormat formatOf(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) {
            return Bitmap.CompressFormat.PNG;
        }
        if (lower.endsWith(".webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    static void compressTo(Bitmap bitmap, File file) throws IOException {
        compressTo(bitmap, formatOf(file.getName()), file);
    }

    static void compressTo(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws IOException {
        if (!isValid(bitmap)) {
            throw new IOException("Invalid bitmap");
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot create folder " + parent);
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            if (!bitmap.compress(format, 100, out)) {
                throw new IOException("Cannot encode bitmap to " + file);
            }
        }
    }
}
