package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model;

/**
 * The shape drawn at each point of a line.
 */
public enum ValueShape {
    CIRCLE
}
