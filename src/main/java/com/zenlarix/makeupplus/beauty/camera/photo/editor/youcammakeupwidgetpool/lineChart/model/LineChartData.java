package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a line chart shows: its lines and, optionally, a bottom x axis and a left y axis.
 */
public class LineChartData {
    private final List<Line> lines;
    private Axis axisXBottom;
    private Axis axisYLeft;

    public LineChartData(List<Line> lines) {
        this.lines = lines != null ? lines : new ArrayList<Line>();
    }

    public List<Line> getLines() {
        return lines;
    }

    public Axis getAxisXBottom() {
        return axisXBottom;
    }

    public LineChartData setAxisXBottom(Axis axisXBottom) {
        this.axisXBottom = axisXBottom;
        return this;
    }

    public Axis getAxisYLeft() {
        return axisYLeft;
    }

    public LineChartData setAxisYLeft(Axis axisYLeft) {
        this.axisYLeft = axisYLeft;
        return this;
    }
}
