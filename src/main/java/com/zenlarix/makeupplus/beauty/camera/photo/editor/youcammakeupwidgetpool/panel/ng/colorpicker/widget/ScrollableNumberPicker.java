/*
 * Shows an integer and changes it by dragging: the constructor fixes the range and the pixel size
 * of one step, and the touch handler turns the distance from the touch-down point into an offset
 * from the value held at touch-down. That offset goes through setValue, which clamps it and tells
 * the listener. The fields downX, downY, downValue and tracking are set on ACTION_DOWN and read by
 * later move, up and cancel events.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A number that the user changes by dragging across it: every {@link #STEP_DP} dp of horizontal
 * (or upward) movement adds one, the other way subtracts one. The range comes from the layout's
 * android:min and android:max (0 and 100 by default).
 */
public class ScrollableNumberPicker extends TextView {
    /**
     * Namespace under which the constructor reads min and max from the layout attributes.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final float STEP_DP = 4;

    private final int minValue;
    private final int maxValue;
    private final float stepPx;
    private int value;
    private NumberPickerListener listener;

    private float downX;
    private float downY;
    private int downValue;
    private boolean tracking;

    public ScrollableNumberPicker(Context context) {
        this(context, null);
    }

    public ScrollableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        int min = attrs != null ? attrs.getAttributeIntValue(ANDROID_NS, "min", 0) : 0;
        int max = attrs != null ? attrs.getAttributeIntValue(ANDROID_NS, "max", 100) : 100;
        // Taking the smaller and larger keeps minValue <= maxValue even when the layout reverses
        // them, so min 50 and max 10 gives the range 10 to 50.
        minValue = Math.min(min, max);
        maxValue = Math.max(min, max);
        // Converts the step to pixels; at density 3 one step is 12 px.
        stepPx = STEP_DP * context.getResources().getDisplayMetrics().density;
        value = minValue;
        setGravity(Gravity.CENTER);
        showValue();
    }

    public void setListener(NumberPickerListener listener) {
        this.listener = listener;
    }

    public int getValue() {
        return value;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Sets the value, kept within the range. The listener hears of it only when isUserAction is
     * true; setting from code with false changes the number silently.
     */
    public void setValue(int newValue, boolean isUserAction) {
        final int clamped = Math.max(minValue, Math.min(maxValue, newValue));
        // An unchanged clamped value returns early, so dragging on past the maximum redraws and
        // notifies only once.
        if (clamped == value) {
            return;
        }
        value = clamped;
        showValue();
        if (isUserAction && listener != null) {
            listener.onValueChanged(value, true);
        }
    }

    private void showValue() {
        setText(String.valueOf(value));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled picker does not consume the event.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downValue = value;
                tracking = true;
                // Keeps the parent from taking over the drag as its own scroll.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    // Subtracting the Y change makes upward movement count as positive, because
                    // screen Y grows downward.
                    final float delta = (event.getX() - downX) - (event.getY() - downY);
                    // The offset is measured from the down point each time, so it does not drift;
                    // the cast truncates toward zero, so 30 px at 12 px a step adds 2, and -11 px
                    // adds 0.
                    setValue(downValue + (int) (delta / stepPx), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The flag makes onStopTracking fire once per gesture, and only after a
                // touch-down.
                if (tracking) {
                    tracking = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (listener != null) {
                        listener.onStopTracking();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
