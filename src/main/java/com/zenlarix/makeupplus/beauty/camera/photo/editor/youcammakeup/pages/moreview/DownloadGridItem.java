/*
 * Lays out a picture above a name text in a vertical column; setImage fixes the picture's box size
 * and decodes the file scaled down by a power of two close to that size.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One downloaded item in a DownloadGridView: its picture, read from a file, above its name.
 */
public class DownloadGridItem extends LinearLayout {

    /** The kinds of item a grid shows. */
    public enum LayoutType {
        LOOK
    }

    private final LayoutType layoutType;
    private final ImageView imageView;
    private final TextView nameView;

    public DownloadGridItem(Context context, LayoutType layoutType) {
        super(context);
        this.layoutType = layoutType;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        imageView = new ImageView(context);
        // Center crop fills the fixed box and cuts off whatever overflows it.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView);
        nameView = new TextView(context);
        nameView.setGravity(Gravity.CENTER);
        // The name spans the full width and centres its text under the picture.
        addView(nameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public LayoutType getLayoutType() {
        return layoutType;
    }

    /** Shows the picture in the file at width by height pixels; a file that can't be read shows nothing. */
    public void setImage(int width, int height, String imagePath) {
        // The view takes exactly the requested size, whatever the size of the image.
        imageView.setLayoutParams(new LayoutParams(width, height));
        imageView.setImageBitmap(decode(imagePath, width, height));
    }

    public void setName(String name, boolean visible) {
        nameView.setText(name);
        nameView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static Bitmap decode(String path, int width, int height) {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the image's dimensions, without decoding any pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sampleSize = 1;
        // Doubles the sample size while the halved image still covers the box in both directions;
        // for example, 1000x800 into 200x150 gives 4, so the decode yields 250x200.
        while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
