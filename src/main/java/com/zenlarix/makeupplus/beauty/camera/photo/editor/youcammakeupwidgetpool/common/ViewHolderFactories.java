package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView adapter whose view types are given as a list of factories: the view type of a row
 * is the index of its factory in that list (callers pass an enum's values() and use ordinal()).
 * It keeps one selected position and hands clicks on a row to the trigger listener registered
 * for the row's view type.
 */
public abstract class ViewHolderFactories<VH extends ViewHolderFactories.BaseViewHolder> extends RecyclerView.Adapter<VH> {

    @NonNull
    private final Activity activity;
    @NonNull
    private final List<? extends ViewTypeFactory<VH>> viewTypeFactories;

    private final SparseArray<ItemTriggerListener> clickTriggers = new SparseArray<>();
    private final SparseArray<ItemTriggerListener> longClickTriggers = new SparseArray<>();
    private final SparseArray<ItemTriggerListener> retriggers = new SparseArray<>();
    @NonNull
    private ItemTriggerListener defaultTrigger = ItemTriggerListener.NONE;

    private int selectedPosition = RecyclerView.NO_POSITION;

    @Nullable
    private View.OnTouchListener touchListener;

    public ViewHolderFactories(@NonNull final Activity activity, @NonNull final List<? extends ViewTypeFactory<VH>> viewTypeFactories) {
        this.activity = activity;
        this.viewTypeFactories = viewTypeFactories;
    }

    @NonNull
    public final Activity getActivity() {
        return activity;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final VH holder = viewTypeFactories.get(viewType).createViewHolder(LayoutInflater.from(activity), parent);
        holder.adapter = this;
        return holder;
    }

    /**
     * Subclasses that override this call super first: it marks the row selected when its
     * position is the selected one.
     */
    @Override
    public void onBindViewHolder(@NonNull final VH holder, final int position) {
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnTouchListener(touchListener);
    }

    /**
     * Sees every touch on a row first, at its next bind; returning true keeps the touch from the
     * row's own click handling. Null removes it.
     */
    public final void setTouchListener(@Nullable final View.OnTouchListener listener) {
        touchListener = listener;
        notifyDataSetChanged();
    }

    public final boolean isValidPosition(final int position) {
        return position >= 0 && position < getItemCount();
    }

    //region selection

    /**
     * @return the selected position, or -1 when nothing is selected
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean hasSelection() {
        return selectedPosition != RecyclerView.NO_POSITION;
    }

    /**
     * @return whether the row at the given position is the selected one; false when nothing is selected
     */
    public boolean isItemSelected(final int position) {
        return hasSelection() && position == selectedPosition;
    }

    /**
     * Rebinds the rows that were and are now selected. -1 clears the selection.
     *
     * @return whether the selection changed
     */
    public boolean setSelectedPosition(final int position) {
        final int oldPosition = selectedPosition;
        if (position == oldPosition) {
            return false;
        }
        selectedPosition = position;
        if (isValidPosition(oldPosition)) {
            notifyItemChanged(oldPosition);
        }
        if (isValidPosition(position)) {
            notifyItemChanged(position);
        }
        return true;
    }

    public void clearSelection() {
        setSelectedPosition(RecyclerView.NO_POSITION);
    }

    /**
     * Redraws the rows at the given positions, e.g. a selected row and the row paired with it.
     */
    public final void notifyItemsChanged(@NonNull final List<Integer> positions) {
        for (final int position : positions) {
            notifyItemChanged(position);
        }
    }
    //endregion

    //region triggers

    /**
     * Called when a row of the given view type is clicked.
     */
    public final void setTriggerListener(final int viewType, @Nullable final ItemTriggerListener listener) {
        clickTriggers.put(viewType, orNone(listener));
    }

    /**
     * Called when a row is clicked whose view type has no listener of its own.
     */
    public final void setTriggerListener(@Nullable final ItemTriggerListener listener) {
        defaultTrigger = orNone(listener);
    }

    /**
     * Called instead of the click listener when the clicked row is already the selected one.
     */
    public final void setOnRetriggerListener(final int viewType, @Nullable final ItemTriggerListener listener) {
        retriggers.put(viewType, orNone(listener));
    }

    public final void setLongClickTrigger(final int viewType, @Nullable final ItemTriggerListener listener) {
        longClickTriggers.put(viewType, orNone(listener));
    }

    boolean dispatchClick(@NonNull final BaseViewHolder holder) {
        final int position = holder.getItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        final int viewType = holder.getItemViewType();
        final ItemTriggerListener retrigger = retriggers.get(viewType);
        if (position == selectedPosition && !isNone(retrigger)) {
            return retrigger.onTrigger(holder);
        }
        return clickTriggers.get(viewType, defaultTrigger).onTrigger(holder);
    }

    boolean dispatchLongClick(@NonNull final BaseViewHolder holder) {
        if (holder.getItemPosition() == RecyclerView.NO_POSITION) {
            return false;
        }
        return longClickTriggers.get(holder.getItemViewType(), ItemTriggerListener.NONE).onTrigger(holder);
    }
    //endregion

    /**
     * A null listener becomes {@link ItemTriggerListener#NONE}.
     */
    @NonNull
    public static ItemTriggerListener orNone(@Nullable final ItemTriggerListener listener) {
        return listener == null ? ItemTriggerListener.NONE : listener;
    }

    public static boolean isNone(@Nullable final ItemTriggerListener listener) {
        return listener == null || listener == ItemTriggerListener.NONE;
    }

    /**
     * Hands the holder to each listener in turn until one consumes it.
     *
     * @return whether a listener consumed the trigger
     */
    public static boolean dispatch(@NonNull final BaseViewHolder holder, @NonNull final ItemTriggerListener... listeners) {
        for (final ItemTriggerListener listener : listeners) {
            if (!isNone(listener) && listener.onTrigger(holder)) {
                return true;
            }
        }
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Classes
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public interface ViewTypeFactory<VH extends BaseViewHolder> {
        VH createViewHolder(LayoutInflater inflater, ViewGroup parent);
    }

    public interface ItemTriggerListener {
        /**
         * Consumes nothing: the trigger is passed on.
         */
        ItemTriggerListener NONE = holder -> false;
        /**
         * Consumes the trigger and does nothing.
         */
        ItemTriggerListener NO_OP_TRIGGER = holder -> true;

        /**
         * @return whether the trigger was consumed
         */
        boolean onTrigger(BaseViewHolder holder);
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        /**
         * The adapter that created this holder.
         */
        @Nullable
        ViewHolderFactories<?> adapter;

        public BaseViewHolder(@NonNull final View itemView) {
            super(itemView);
            itemView.setOnClickListener(view -> onItemClick());
            itemView.setOnLongClickListener(view -> onItemLongClick());
        }

        /**
         * @return the adapter position of this row, or -1 while it is not bound
         */
        public final int getItemPosition() {
            return getAdapterPosition();
        }

        public final <T extends View> T findView(@IdRes final int id) {
            return itemView.findViewById(id);
        }

        public final void setContentDescription(final CharSequence description) {
            itemView.setContentDescription(description);
        }

        /**
         * Shows the row as selected or not.
         */
        public void setSelected(final boolean selected) {
            itemView.setSelected(selected);
        }

        /**
         * Wraps a listener of a view inside the row so that clicks arriving while the row is not
         * bound to a position are dropped.
         */
        @NonNull
        public final View.OnClickListener wrapClickListener(@NonNull final View.OnClickListener listener) {
            return view -> {
                if (getItemPosition() != RecyclerView.NO_POSITION) {
                    listener.onClick(view);
                }
            };
        }

        protected boolean onItemClick() {
            return adapter != null && adapter.dispatchClick(this);
        }

        protected boolean onItemLongClick() {
            return adapter != null && adapter.dispatchLongClick(this);
        }
    }
}
