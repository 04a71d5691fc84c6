/* Stand-in for the maker's social-network library: the floating panel's contracts. */
package com.cyberlink.beautycircle.utility;

public final class PanelHelper {
    private PanelHelper() {
    }

    /** The host of a floating (picture-in-picture) panel. */
    public interface PanelListener {
        void closeOverlay(String tag);

        void onPipModeChanged(boolean enable);
    }
}
