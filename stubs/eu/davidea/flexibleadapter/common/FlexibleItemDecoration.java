/* Stand-in for FlexibleAdapter 5 (eu.davidea): the served build of the library needs androidx,
 * while this app runs on the support library's RecyclerView. Item decoration that gives the rows
 * of the registered view types an offset and draws a divider under the rows of chosen types. */
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FlexibleItemDecoration extends RecyclerView.ItemDecoration {

    private final Context context;
    private final Set<Integer> offsetViewTypes = new HashSet<>();
    private final Set<Integer> dividerViewTypes = new HashSet<>();
    private int offsetPx = 0;
    private Drawable divider;

    public FlexibleItemDecoration(Context context) {
        this.context = context;
    }

    /**
     * Gives the rows of this view type (a layout id for FlexibleAdapter items) the offset.
     */
    public FlexibleItemDecoration addItemViewType(int viewType) {
        offsetViewTypes.add(viewType);
        return this;
    }

    /**
     * @param offset the space around each row, in dp
     */
    public FlexibleItemDecoration withOffset(int offset) {
        offsetPx = Math.round(offset * context.getResources().getDisplayMetrics().density);
        return this;
    }

    /**
     * Draws the drawable under the rows of the given view types, or under every row when none
     * is given.
     */
    public FlexibleItemDecoration withDivider(int resId, Integer... viewTypes) {
        divider = ContextCompat.getDrawable(context, resId);
        dividerViewTypes.clear();
        if (viewTypes != null) {
            dividerViewTypes.addAll(Arrays.asList(viewTypes));
        }
        return this;
    }

    private int viewTypeOf(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        return holder == null ? RecyclerView.INVALID_TYPE : holder.getItemViewType();
    }

    private boolean hasDivider(int viewType) {
        return divider != null && (dividerViewTypes.isEmpty() || dividerViewTypes.contains(viewType));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int viewType = viewTypeOf(view, parent);
        if (offsetViewTypes.contains(viewType)) {
            outRect.set(offsetPx, offsetPx, offsetPx, offsetPx);
        } else {
            outRect.set(0, 0, 0, 0);
        }
        if (hasDivider(viewType)) {
            outRect.bottom += divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(viewTypeOf(child, parent))) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
