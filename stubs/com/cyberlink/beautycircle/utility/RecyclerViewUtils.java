/* Stand-in for the maker's social-network library: RecyclerView scrolling. The app's own
 * unit/RecyclerViewUtils does the same work; this one hands on to the layout manager. */
package com.cyberlink.beautycircle.utility;

import android.support.v7.widget.RecyclerView;

public final class RecyclerViewUtils {
    private RecyclerViewUtils() {
    }

    public static void scrollToPosition(RecyclerView view, int position) {
        if (view != null && position >= 0) {
            view.scrollToPosition(position);
        }
    }
}
