/*
 * Immutable record of a pick; the chart view swaps in a new one rather than changing it, and uses
 * -1, -1 and NONE for no pick.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model;

/**
 * Which point of which line is picked.
 */
public class SelectedValue {
    private final int lineIndex;
    private final int pointIndex;
    private final SelectedValueType type;

    public SelectedValue(int lineIndex, int pointIndex, SelectedValueType type) {
        this.lineIndex = lineIndex;
        this.pointIndex = pointIndex;
        this.type = type;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public SelectedValueType getType() {
        return type;
    }

    /**
     * Indexes past the end of the data still count as set here; the chart checks those bounds
     * itself.
     */
    public boolean isSet() {
        return type != SelectedValueType.NONE && lineIndex >= 0 && pointIndex >= 0;
    }

    public enum SelectedValueType {
        NONE, LINE
    }
}
