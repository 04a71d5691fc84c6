/* Stand-in for the maker's social-network library: RecyclerView helpers. */
package com.cyberlink.beautycircle.controller.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class AdapterHelper {
    private AdapterHelper() {
    }

    /** Puts the given dimension of space around every item. */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacingRes;

        public SpacingDecoration(int spacingRes) {
            this.spacingRes = spacingRes;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int space = spacingRes != 0 ? view.getResources().getDimensionPixelSize(spacingRes) / 2 : 0;
            outRect.set(space, space, space, space);
        }
    }
}
