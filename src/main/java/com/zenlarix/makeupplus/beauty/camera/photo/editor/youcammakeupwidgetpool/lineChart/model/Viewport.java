package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model;

/**
 * A rectangle of the chart's coordinates: x grows to the right, y grows upwards, so top is the
 * larger y.
 */
public class Viewport {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public Viewport(float left, float top, float right, float bottom) {
        set(left, top, right, bottom);
    }

    public Viewport(Viewport other) {
        set(other.left, other.top, other.right, other.bottom);
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float width() {
        return right - left;
    }

    public float height() {
        return top - bottom;
    }
}
