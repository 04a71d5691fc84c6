/* Stand-in for FlexibleAdapter 5 (eu.davidea): the served build of the library needs androidx,
 * while this app runs on the support library's RecyclerView. View holder that hands clicks and long
 * clicks of its row to the adapter's listeners and shows the row's selection as activation. */
package eu.davidea.viewholders;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public abstract class FlexibleViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    protected final FlexibleAdapter mAdapter;
    private final View contentView;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    /**
     * @param stickyHeader true for header rows; the row view is used as it is
     */
    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        this.mAdapter = adapter;
        this.contentView = view;
        contentView.setOnClickListener(this);
        contentView.setOnLongClickListener(this);
    }

    public final View getContentView() {
        return contentView;
    }

    public final int getFlexibleAdapterPosition() {
        return getAdapterPosition();
    }

    @Override
    public void onClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (mAdapter == null || position == RecyclerView.NO_POSITION || !mAdapter.isEnabled(position)) {
            return;
        }
        if (mAdapter.mItemClickListener != null && mAdapter.mItemClickListener.onItemClick(view, position)) {
            toggleActivation();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (mAdapter == null || position == RecyclerView.NO_POSITION || !mAdapter.isEnabled(position)) {
            return false;
        }
        if (mAdapter.mItemLongClickListener != null) {
            mAdapter.mItemLongClickListener.onItemLongClick(position);
            toggleActivation();
            return true;
        }
        return false;
    }

    /** Shows the row as activated when its position is selected in the adapter. */
    public void toggleActivation() {
        int position = getFlexibleAdapterPosition();
        if (mAdapter != null && position != RecyclerView.NO_POSITION) {
            itemView.setActivated(mAdapter.isSelected(position));
        }
    }

    /**
     * Adds the animators the row runs when it scrolls into view; none by default.
     *
     * @param isForward true while scrolling towards the end of the list
     */
    public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
    }
}
