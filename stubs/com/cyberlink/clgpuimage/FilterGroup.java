/* Stand-in for the maker's GPU image filter library: the GPU renderer is not rebuilt; plain stand-in that lets the code run (nothing is drawn). */
package com.cyberlink.clgpuimage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Filters run one after the other on the preview. The output size is what the view reports. */
public class FilterGroup {
    private final List<Object> filters = new ArrayList<>();
    private int outputWidth;
    private int outputHeight;

    public void addFilter(Object filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    /** The filters in the order they were added. */
    List<Object> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    /** Called when the size of the surface the group draws on changes. */
    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    int getOutputWidth() {
        return outputWidth;
    }

    int getOutputHeight() {
        return outputHeight;
    }
}
