package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photozoompage.transform;

import android.graphics.Bitmap;

/**
 * Changes applied to a decoded image before it is shown.
 */
public final class ImageTransforms {
    private ImageTransforms() {
    }

    public interface Transform {
        /** The changed image; the input is left as it is. */
        Bitmap apply(Bitmap source);

        /** Tells apart the cached results of different transforms. */
        String getKey();
    }

    /** Cuts the given number of pixels off every edge; an image too small for that is kept whole. */
    public static final class Crop implements Transform {
        private final int inset;

        public Crop(int inset) {
            this.inset = inset;
        }

        @Override
        public Bitmap apply(Bitmap source) {
            final int width = source.getWidth() - 2 * inset;
            final int height = source.getHeight() - 2 * inset;
            if (inset <= 0 || width <= 0 || height <= 0) {
                return source;
            }
            return Bitmap.createBitmap(source, inset, inset, width, height);
        }

        @Override
        public String getKey() {
            return "crop" + inset;
        }
    }
}
