/* Stand-in for the maker's social-network library: list helpers of the vendor pages. */
package com.cyberlink.beautycircle.utility;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public final class VendorCustomerFormatter {
    private VendorCustomerFormatter() {
    }

    /** Scrolls so that the item sits in the middle of the list. */
    public static void scrollToCenter(RecyclerView view, int position) {
        if (view == null || position < 0) {
            return;
        }
        RecyclerView.LayoutManager manager = view.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            LinearLayoutManager linear = (LinearLayoutManager) manager;
            boolean horizontal = linear.getOrientation() == LinearLayoutManager.HORIZONTAL;
            int size = horizontal ? view.getWidth() : view.getHeight();
            linear.scrollToPositionWithOffset(position, size / 3);
        } else {
            view.scrollToPosition(position);
        }
    }
}
