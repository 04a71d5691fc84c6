package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis of a chart: its marks, the size and colour of their labels and the colour of the axis
 * line. maxLabelChars 0 leaves the label width to the longest label.
 */
public class Axis {
    private final List<AxisValue> values;
    private int textSize = 12;
    private int maxLabelChars;
    private int textColor = Color.LTGRAY;
    private int lineColor = Color.LTGRAY;

    public Axis(List<AxisValue> values) {
        this.values = values != null ? values : new ArrayList<AxisValue>();
    }

    public List<AxisValue> getValues() {
        return values;
    }

    /**
     * Text size in sp.
     */
    public int getTextSize() {
        return textSize;
    }

    public Axis setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public int getMaxLabelChars() {
        return maxLabelChars;
    }

    public Axis setMaxLabelChars(int maxLabelChars) {
        this.maxLabelChars = Math.max(0, maxLabelChars);
        return this;
    }

    public int getTextColor() {
        return textColor;
    }

    public Axis setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public int getLineColor() {
        return lineColor;
    }

    public Axis setLineColor(int lineColor) {
        this.lineColor = lineColor;
        return this;
    }
}
