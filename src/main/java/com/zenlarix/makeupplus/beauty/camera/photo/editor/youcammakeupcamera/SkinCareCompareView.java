package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a skin-care capture result over the camera preview. It holds a before and an after image:
 * the after image is shown, and while a compare is on the before image is shown in its place.
 */
public class SkinCareCompareView extends ImageView {
    private Bitmap beforeImage;
    private Bitmap afterImage;
    private boolean comparing;

    public SkinCareCompareView(Context context) {
        super(context);
    }

    public SkinCareCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkinCareCompareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBeforeImage(Bitmap image) {
        beforeImage = image;
        updateImage();
    }

    public void setAfterImage(Bitmap image) {
        afterImage = image;
        updateImage();
    }

    /** Shows the before image in place of the after image. */
    public void showCompare() {
        comparing = true;
        updateImage();
    }

    /** Shows the after image again. */
    public void hideCompare() {
        comparing = false;
        updateImage();
    }

    /** Ends a compare, so the after image is shown. */
    public void reset() {
        comparing = false;
        updateImage();
    }

    /** Drops both images. */
    public void clear() {
        comparing = false;
        beforeImage = null;
        afterImage = null;
        setImageDrawable(null);
    }

    private void updateImage() {
        Bitmap shown = comparing ? beforeImage : afterImage;
        if (shown != null) {
            setImageBitmap(shown);
        } else {
            setImageDrawable(null);
        }
    }
}
