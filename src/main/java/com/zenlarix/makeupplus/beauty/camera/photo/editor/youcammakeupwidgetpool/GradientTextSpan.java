package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.style.ReplacementSpan;

/**
 * Draws its text filled with a horizontal gradient, from the text colour on the left to the link
 * colour on the right, over a soft shadow below the text. The shadow is shadowOffset pixels down
 * and blurred by shadowRadius pixels.
 */
public class GradientTextSpan extends ReplacementSpan {

    private final int shadowOffset;
    private final int shadowRadius;

    public GradientTextSpan(int shadowOffset, int shadowRadius) {
        this.shadowOffset = shadowOffset;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        final float width = paint.measureText(text, start, end);
        final int startColor = paint.getColor();
        final int endColor = paint instanceof android.text.TextPaint && ((android.text.TextPaint) paint).linkColor != 0
                ? ((android.text.TextPaint) paint).linkColor
                : startColor;
        final Shader oldShader = paint.getShader();

        paint.setShadowLayer(shadowRadius, 0, shadowOffset, Color.argb(0x40, 0, 0, 0));
        paint.setShader(new LinearGradient(x, 0, x + width, 0, startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawText(text, start, end, x, y, paint);

        paint.setShader(oldShader);
        paint.clearShadowLayer();
    }
}
