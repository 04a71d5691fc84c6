/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

/** A list of points, as the engine hands them out. */
public class PointList {
    private final List<FeatureLandmarks.Point> points = new ArrayList<>();

    public PointList() {
    }

    public PointList(PointList other) {
        if (other != null) {
            points.addAll(other.points);
        }
    }
}
