/*
 * Mutable coordinates of one point; set changes them in place, so changing a point's y and then
 * calling the chart's startDataAnimation moves it smoothly.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model;

/**
 * A point of a line, in the chart's coordinates.
 */
public class PointValue {
    private float x;
    private float y;

    public PointValue(float x, float y) {
        set(x, y);
    }

    public PointValue set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
