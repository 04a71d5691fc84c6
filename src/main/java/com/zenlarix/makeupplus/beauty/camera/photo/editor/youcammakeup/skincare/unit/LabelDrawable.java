/*
 * Draws a title and a wrapped subtitle over the lower part of a canvas, centred horizontally on
 * the left quarter mark or, when mirrored, on the three-quarter mark. draw() scales positions and
 * text sizes by the ratio of the drawable's bounds to the canvas size, and caches that ratio until
 * the bounds change. The title is drawn directly, and the subtitle goes through drawLayout with a
 * StaticLayout that is built lazily. For Arabic and Persian locales the subtitle is centred and
 * nudged left.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.LocaleHelper;

public class LabelDrawable extends Drawable {


    private final Paint titlePaint;
    private final TextPaint subtitlePaint;
    private final String title;
    private final String subtitle;
    private final boolean mirrored;
    /**
     * These offsets are measured upward from the bottom edge of the canvas, before scaling.
     */
    private static final int titleOffset = DimensionUtils.getDimensionPixelSize(R.dimen.t182dp);
    private static final int subtitleOffset = DimensionUtils.getDimensionPixelSize(R.dimen.t160dp);
    private static final int titleTextSize = DimensionUtils.getDimensionPixelSize(R.dimen.t30dp);
    private static final int subtitleTextSize = DimensionUtils.getDimensionPixelSize(R.dimen.t13dp);
    /**
     * Both start at 0, so the first draw with non-empty bounds computes the scale factors.
     */
    private int lastWidth;
    private int lastHeight;
    private float scaleX;
    private float scaleY;
    private StaticLayout layout;

    LabelDrawable(String title, String subtitle, boolean mirrored) {
        this.title = title;
        this.subtitle = subtitle;
        this.mirrored = mirrored;

        this.titlePaint = new Paint();
        this.titlePaint.setColor(Color.parseColor("#8de3ff"));
        this.titlePaint.setAntiAlias(true);
        this.titlePaint.setFakeBoldText(true);
        this.titlePaint.setShadowLayer(DimensionUtils.getDimensionPixelSize(R.dimen.t1dp), 0.0f, DimensionUtils.getDimensionPixelSize(R.dimen.t1dp), Color.parseColor("#b3000000"));
        this.titlePaint.setStyle(Paint.Style.FILL);
        this.titlePaint.setTextAlign(Paint.Align.CENTER);

        this.subtitlePaint = new TextPaint();
        this.subtitlePaint.setColor(Color.WHITE);
        this.subtitlePaint.setAntiAlias(true);
        this.subtitlePaint.setShadowLayer(DimensionUtils.getDimensionPixelSize(R.dimen.t1dp), 0.0f, DimensionUtils.getDimensionPixelSize(R.dimen.t1dp), Color.parseColor("#b3000000"));
        this.subtitlePaint.setStyle(Paint.Style.FILL);
        this.subtitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        // Scale factors and text sizes are only recomputed when the bounds change.
        if (this.lastWidth != getBounds().width() || this.lastHeight != getBounds().height()) {
            this.lastWidth = getBounds().width();
            this.lastHeight = getBounds().height();

            // If the bounds are 540 px wide on a 1080 px canvas, scaleX is 0.5 and both text sizes
            // are halved.
            this.scaleX = getBounds().width() / (float)canvasWidth;
            this.scaleY = getBounds().height() / (float)canvasHeight;

            this.titlePaint.setTextSize(titleTextSize * scaleX);
            this.subtitlePaint.setTextSize(subtitleTextSize * scaleX);
        }

        // The baseline is the scaled distance from the top. With a canvas height of 1920, an
        // offset of 400 px and scaleY 0.5, it is round(0.5 × 1520) = 760.
        int titleDrawY = Math.round(scaleY * (canvasHeight - titleOffset));
        int subtitleDrawY = Math.round(scaleY * (canvasHeight - subtitleOffset));

        if (mirrored) {
            // The paints are centre-aligned, so this is the text's centre x. On a 1080 px canvas
            // with scaleX 1 it is round(270) × 3 = 810, and the branch below gives 270.
            int quadrant = Math.round(canvasWidth / 4.0f * scaleX) * 3;

            canvas.drawText(this.title, quadrant, titleDrawY, this.titlePaint);
            drawLayout(canvas, quadrant, subtitleDrawY);
        } else {
            int quadrant = Math.round(canvasWidth / 4.0f * scaleX);

            canvas.drawText(this.title, quadrant, titleDrawY, this.titlePaint);
            drawLayout(canvas, quadrant, subtitleDrawY);
        }
    }

    private static boolean isRtl() {
        return LocaleHelper.getLocale().getLanguage().equals("ar") || LocaleHelper.getLocale().getLanguage().equals("fa");
    }

    /**
     * Draws the subtitle layout with its top-left corner at (x, y), shifted left for right-to-left
     * locales.
     */
    private void drawLayout(Canvas canvas, int x, int y) {

        if (layout == null) {
            // The wrap width is half the canvas width minus a fixed margin, times scaleX. The
            // layout is built only on the first call and reused afterwards, so later bounds
            // changes do not rebuild it.
            this.layout = new StaticLayout(this.subtitle, this.subtitlePaint, (int) Math.round((canvas.getWidth() * 0.5 - DimensionUtils.getDimensionPixelSize(R.dimen.f45dp)) * scaleX), isRtl() ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        }

        // save and restore keep the translation from leaking into anything drawn on this canvas
        // afterwards.
        canvas.save();
        canvas.translate((float)(isRtl() ? x - DimensionUtils.getDimensionPixelSize(R.dimen.f15dp) : x), (float)y);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        this.titlePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        this.titlePaint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        // Translucent is reported whatever alpha the paints carry, since the text never covers the
        // whole area.
        return PixelFormat.TRANSLUCENT;
    }
}
