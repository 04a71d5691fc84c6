/* Stand-in for FlexibleAdapter 5 (eu.davidea): the served build of the library needs androidx,
 * while this app runs on the support library's RecyclerView. View holder of an expandable row: a
 * click expands or collapses it in the adapter. */
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public abstract class ExpandableViewHolder extends FlexibleViewHolder {

    public ExpandableViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    public ExpandableViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
    }

    protected boolean isViewExpandableOnClick() {
        return true;
    }

    protected boolean isViewCollapsibleOnClick() {
        return true;
    }

    /** When true, the adapter's item click listener hears the click as well. */
    protected boolean shouldNotifyParentOnClick() {
        return false;
    }

    protected void toggleExpansion() {
        int position = getFlexibleAdapterPosition();
        if (mAdapter == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        if (isViewCollapsibleOnClick() && mAdapter.isExpanded(position)) {
            mAdapter.collapse(position);
        } else if (isViewExpandableOnClick() && !mAdapter.isSelected(position)) {
            mAdapter.expand(position);
        }
    }

    @Override
    public void onClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (mAdapter == null || position == RecyclerView.NO_POSITION || !mAdapter.isEnabled(position)) {
            return;
        }
        toggleExpansion();
        if (shouldNotifyParentOnClick()) {
            super.onClick(view);
        }
    }
}
