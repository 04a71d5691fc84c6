/*
 * Base adapter that serves rows straight from one list field, reading the count and each row from
 * it on every call. Replacing or clearing the list swaps the reference and refreshes every row.
 * Selection state comes from ViewHolderFactories, and getSelectedItem resolves it against the
 * current list.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

/**
 * Holds the given list by reference without copying it. getItemCount and getItemAt always reflect
 * the current list.
 */
public class ListRecyclerViewAdapter<ITEM extends ListRecyclerViewAdapter.Item, VH extends ViewHolderFactories.BaseViewHolder> extends ViewHolderFactories<VH> {

    @NonNull
    protected List<? extends ITEM> items;

    public ListRecyclerViewAdapter(@NonNull final Activity activity, @NonNull final List<? extends ViewHolderFactories.ViewTypeFactory<VH>> viewTypeFactories) {
        this(activity, viewTypeFactories, Collections.<ITEM>emptyList());
    }

    public ListRecyclerViewAdapter(@NonNull final Activity activity, @NonNull final List<? extends ViewHolderFactories.ViewTypeFactory<VH>> viewTypeFactories, @NonNull final List<? extends ITEM> newList) {
        super(activity, viewTypeFactories);
        items = newList;
    }

    @UiThread
    public final void replaceItems(final List<? extends ITEM> newList) {

        // Replacing a non-empty list only logs a debug caution; the swap still happens.
        if (!items.isEmpty()) {
            Log.d("ListRecyclerViewAdapter", "CAUTION: Reusing Adapter instances is considered a bad practice because it is error prone.\nSupporting of this usage is subject to be removed in near future.");
        }

        items = newList;

        notifyDataSetChanged();
    }

    /**
     * Empties the list and refreshes every row.
     */
    @UiThread
    public final void clearItems() {
        replaceItems(Collections.<ITEM>emptyList());
    }

    public final ITEM getItemAt(final int position) {
        // Throws for any position out of range, including -1.
        return items.get(position);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    public final ITEM getSelectedItem() {
        // The selected position is passed straight to getItemAt, so there must be a valid
        // selection before this is called.
        return getItemAt(getSelectedPosition());
    }

    public void removeItem(int position) {
        // Removes from the held list itself, so that list must be modifiable, and then refreshes
        // every row.
        items.remove(position);
        notifyDataSetChanged();
    }

    public interface Item {}
}
