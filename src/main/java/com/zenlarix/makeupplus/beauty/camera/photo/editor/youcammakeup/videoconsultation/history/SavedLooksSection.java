/*
 * Shows the looks adapter that the saved-looks header gives it as one horizontal list row inside a
 * flexible list. The header calls setAdapter before adding the row, and each bind attaches that
 * adapter to the row's RecyclerView.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.history;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * The row under the saved-looks header: the saved looks side by side in a horizontal list.
 */
class SavedLooksSection extends AbstractFlexibleItem<SavedLooksSection.ViewHolder> {

    /** Told how many saved looks remain after one is deleted. */
    interface SavedLooksListener {
        void onItemSizeChanged(int size);
    }

    /**
     * Null until setAdapter is called. A bind before then leaves a fresh list without an adapter.
     */
    private CallingHistorySavedLooksAdapter looksAdapter;

    void setAdapter(CallingHistorySavedLooksAdapter adapter) {
        looksAdapter = adapter;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity equality makes each section a distinct item for the flexible adapter, even when
        // two sections hold the same looks adapter.
        return this == obj;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.history_saved_looks_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // Skipping setAdapter when the list already holds this adapter keeps the list from being
        // reset on every rebind.
        if (holder.list.getAdapter() != looksAdapter) {
            holder.list.setAdapter(looksAdapter);
        }
    }

    static final class ViewHolder extends FlexibleViewHolder {
        final RecyclerView list;

        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // The layout's root view must be a RecyclerView, or this cast throws
            // ClassCastException.
            list = (RecyclerView) view;
            // Horizontal and not reversed, so the looks run from the start edge.
            list.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }
    }
}
