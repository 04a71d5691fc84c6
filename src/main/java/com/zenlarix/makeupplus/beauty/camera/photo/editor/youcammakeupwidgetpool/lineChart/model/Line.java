/*
 * Holds the points and drawing settings of one line, which the chart view reads afresh on every
 * draw; each setter returns the line so calls can be chained while the chart data is built.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of a chart: its points and how it is drawn. Stroke width and point radius are in dp;
 * areaTransparency is the alpha (0..255) of the filled area under the line.
 */
public class Line {
    /**
     * The list passed in is kept, not copied, so points added to or changed in it show up on the
     * chart's next draw.
     */
    private final List<PointValue> values;
    private int color = Color.DKGRAY;
    /**
     * Its alpha is replaced by areaTransparency when the area is drawn, so only the colour
     * channels of this value count.
     */
    private int areaColor = Color.LTGRAY;
    private int pointColor = Color.DKGRAY;
    private ValueShape shape = ValueShape.CIRCLE;
    private boolean cubic;
    private boolean filled;
    private boolean hasLines = true;
    private boolean hasPoints = true;
    private int areaTransparency = 64;
    private int pointRadius = 6;
    private int strokeWidth = 3;

    public Line(List<PointValue> values) {
        // A null list becomes an empty one, which the chart skips when drawing.
        this.values = values != null ? values : new ArrayList<PointValue>();
    }

    public List<PointValue> getValues() {
        return values;
    }

    public int getColor() {
        return color;
    }

    public Line setColor(int color) {
        this.color = color;
        return this;
    }

    public int getAreaColor() {
        return areaColor;
    }

    public Line setAreaColor(int areaColor) {
        this.areaColor = areaColor;
        return this;
    }

    public int getPointColor() {
        return pointColor;
    }

    public Line setPointColor(int pointColor) {
        this.pointColor = pointColor;
        return this;
    }

    public ValueShape getShape() {
        return shape;
    }

    public Line setShape(ValueShape shape) {
        this.shape = shape;
        return this;
    }

    public boolean isCubic() {
        return cubic;
    }

    /**
     * Cubic lines curve between points and leave and enter each point horizontally, instead of
     * running straight from point to point.
     */
    public Line setCubic(boolean cubic) {
        this.cubic = cubic;
        return this;
    }

    public boolean isFilled() {
        return filled;
    }

    public Line setFilled(boolean filled) {
        this.filled = filled;
        return this;
    }

    public boolean hasLines() {
        return hasLines;
    }

    public Line setHasLines(boolean hasLines) {
        this.hasLines = hasLines;
        return this;
    }

    public boolean hasPoints() {
        return hasPoints;
    }

    /**
     * Even with points hidden, the chart still draws the picked point.
     */
    public Line setHasPoints(boolean hasPoints) {
        this.hasPoints = hasPoints;
        return this;
    }

    public int getAreaTransparency() {
        return areaTransparency;
    }

    public Line setAreaTransparency(int areaTransparency) {
        // Clamped to 0..255: 300 becomes 255 and -5 becomes 0.
        this.areaTransparency = Math.max(0, Math.min(255, areaTransparency));
        return this;
    }

    public int getPointRadius() {
        return pointRadius;
    }

    /**
     * Radius and stroke width are turned into pixels with the display density at draw time; the
     * picked point is drawn at 1.5 times this radius.
     */
    public Line setPointRadius(int pointRadius) {
        this.pointRadius = pointRadius;
        return this;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public Line setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }
}
