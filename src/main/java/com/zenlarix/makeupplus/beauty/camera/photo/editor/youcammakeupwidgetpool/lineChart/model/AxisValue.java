package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model;

/**
 * One labelled mark of an axis, at a value of the chart's coordinates.
 */
public class AxisValue {
    private final float value;
    private String label = "";

    public AxisValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public AxisValue setLabel(String label) {
        this.label = label != null ? label : "";
        return this;
    }
}
