/*
 * Draws a disc whose sweep gradient gives the hue by angle and whose radial white-to-transparent
 * overlay gives the saturation by distance from the centre, with brightness held at 1 in the
 * shared hsv array. onSizeChanged sets the centre, radius and both shaders, which onDraw and
 * onTouchEvent then read. Touches and setColor both write hue and saturation into hsv, redraw, and
 * report the resulting colour to the listener.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue and saturation wheel: the angle is the hue, the distance from the centre the saturation,
 * at full brightness. Touching it picks a colour; the ring marks the current one.
 */
public class ColorWheelView extends View {

    /**
     * Hears of colour changes. isUserAction is true for touches; fireNow is true when the touch
     * ends.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int newColor, boolean isUserAction, boolean fireNow);
    }

    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Hue, saturation, value; value stays 1, so dark colours given to setColor come back at full
     * brightness.
     */
    private final float[] hsv = {0f, 0f, 1f};
    private OnColorChangedListener listener;
    private float centerX;
    private float centerY;
    private float radius;

    public ColorWheelView(Context context) {
        this(context, null);
    }

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        markerPaint.setColor(Color.WHITE);
    }

    public void setOnColorChanged(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the colour's hue and saturation on the wheel. The listener is told with isUserAction
     * false.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        // Example: 0xFF800000 (hue 0, saturation 1, value about 0.5) is reported as 0xFFFF0000.
        hsv[2] = 1f;
        invalidate();
        if (listener != null) {
            listener.onColorChanged(getColor(), false, false);
        }
    }

    private int getColor() {
        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // Inset by the marker's stroke width; the floor of 1 keeps the division in onTouchEvent
        // away from zero on a tiny view.
        radius = Math.max(1f, Math.min(w, h) / 2f - markerPaint.getStrokeWidth());
        // Thirteen stops at 30° steps: the last is 360 % 360 = 0, red again, so the sweep closes
        // without a seam.
        final int[] hues = new int[13];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{(i * 30) % 360, 1f, 1f});
        }
        huePaint.setShader(new SweepGradient(centerX, centerY, hues, null));
        // Opaque white at the centre fading to transparent at the rim: saturation 0 in the middle,
        // 1 at the edge.
        saturationPaint.setShader(new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, huePaint);
        canvas.drawCircle(centerX, centerY, radius, saturationPaint);
        final double angle = Math.toRadians(hsv[0]);
        // The marker uses the same angle convention as the touch code: 0° to the right, growing
        // clockwise since screen y points down.
        final float distance = hsv[1] * radius;
        final float x = centerX + (float) (Math.cos(angle) * distance);
        final float y = centerY + (float) (Math.sin(angle) * distance);
        canvas.drawCircle(x, y, markerPaint.getStrokeWidth() * 3, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        final int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Stops a scrolling parent from taking over the gesture while dragging; released again
            // on ACTION_UP.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        final float dx = event.getX() - centerX;
        final float dy = event.getY() - centerY;
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        // atan2 returns -180..180; for example, a touch straight above the centre gives -90,
        // stored as 270.
        if (hue < 0) {
            hue += 360f;
        }
        hsv[0] = hue;
        // Touches outside the disc clamp to saturation 1, for example one at 1.5 radii.
        hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
        invalidate();
        final boolean ended = action == MotionEvent.ACTION_UP;
        if (ended) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        if (listener != null) {
            listener.onColorChanged(getColor(), true, ended);
        }
        return true;
    }
}
