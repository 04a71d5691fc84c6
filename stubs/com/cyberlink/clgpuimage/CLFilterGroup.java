/* Stand-in for the maker's GPU image filter library: the GPU renderer is not rebuilt; plain stand-in that lets the code run (nothing is drawn). */
package com.cyberlink.clgpuimage;

/** A filter group that names its calls a (add filter, output size changed). */
public class CLFilterGroup extends FilterGroup {
    /** Adds a filter. */
    public void a(Object filter) {
        addFilter(filter);
    }

    /** Called when the output size changes. */
    public void a(int width, int height) {
        super.onOutputSizeChanged(width, height);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        a(width, height);
    }
}
