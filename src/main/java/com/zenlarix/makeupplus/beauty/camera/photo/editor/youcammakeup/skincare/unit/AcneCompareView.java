/*
 * Draws up to two bitmaps into one fitted rectangle, with the split point set by the comparing
 * flag and the divider fraction. The rectangle is sized from the after image, or from the before
 * image when there is no after image, and is recomputed on every draw. When not comparing, the
 * split sits at the left edge, so only the after image shows and touches go to the default view
 * handling. startCompare turns on both the split and dragging; stopCompare and release turn them
 * off again.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Before and after images of an acne shot side by side: the before image left of a vertical
 * divider, the after image right of it. While comparing, dragging moves the divider. Both images
 * are fitted into the view the same way, so their parts line up.
 */
public class AcneCompareView extends View {
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect source = new Rect();
    /**
     * Both bitmaps are scaled into this same rectangle, so their pixels line up even when their
     * sizes differ.
     */
    private final RectF target = new RectF();
    private Bitmap beforeImage;
    private Bitmap afterImage;
    /** The divider's position as a fraction of the view's width. */
    private float divider = 0.5f;
    /**
     * Gates both the dragging in onTouchEvent and the split and divider line in onDraw.
     */
    private boolean comparing;

    public AcneCompareView(Context context) {
        this(context, null);
    }

    public AcneCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dividerPaint.setColor(Color.WHITE);
        // A 2 dp stroke in pixels: a density of 3 gives a 6-pixel line.
        dividerPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 2);
    }

    /** Puts the divider back in the middle. */
    public void init() {
        divider = 0.5f;
        invalidate();
    }

    public void setBeforeImage(Bitmap image) {
        beforeImage = image;
        invalidate();
    }

    public void setAfterImage(Bitmap image) {
        afterImage = image;
        invalidate();
    }

    public void startCompare() {
        comparing = true;
        invalidate();
    }

    public void stopCompare() {
        comparing = false;
        invalidate();
    }

    /** Lets go of the images; their owner recycles them. */
    public void release() {
        // Clearing comparing as well means no divider line is drawn after release.
        comparing = false;
        beforeImage = null;
        afterImage = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before layout the width is 0, and the divider fraction would divide by it, so such
        // touches fall through to the default handling.
        if (!comparing || getWidth() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The touch x as a fraction of the width, clamped to 0..1: with a width of 1000, x
                // 250 gives 0.25 and x -30 gives 0.
                divider = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
                invalidate();
                return true;
            default:
                // Up, cancel and other actions are consumed too, so the whole gesture stays with
                // this view.
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The after image sets the fitted rectangle, so the before image is stretched to match it.
        Bitmap reference = afterImage != null ? afterImage : beforeImage;
        if (reference == null || reference.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        fitCenter(reference);
        // With a width of 1000 and a divider of 0.4, x is 400; when not comparing, x is 0 and the
        // after image fills the rectangle.
        float x = getWidth() * (comparing ? divider : 0f);
        if (comparing && beforeImage != null && !beforeImage.isRecycled()) {
            canvas.save();
            canvas.clipRect(0, 0, x, getHeight());
            drawFitted(canvas, beforeImage);
            canvas.restore();
        }
        if (afterImage != null && !afterImage.isRecycled()) {
            canvas.save();
            canvas.clipRect(x, 0, getWidth(), getHeight());
            drawFitted(canvas, afterImage);
            canvas.restore();
        }
        if (comparing) {
            // The line spans only the image's height, from target.top to target.bottom, not the
            // whole view.
            canvas.drawLine(x, target.top, x, target.bottom, dividerPaint);
        }
    }

    private void fitCenter(Bitmap image) {
        // Fit-center scale: a 1080x1920 view and a 3000x4000 image give min(0.36, 0.48) = 0.36, so
        // 1080x1440 with a top of (1920 - 1440) / 2 = 240.
        float scale = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
        float width = image.getWidth() * scale;
        float height = image.getHeight() * scale;
        target.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
    }

    private void drawFitted(Canvas canvas, Bitmap image) {
        source.set(0, 0, image.getWidth(), image.getHeight());
        canvas.drawBitmap(image, source, target, bitmapPaint);
    }
}
