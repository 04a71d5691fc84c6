/*
 * Keeps one bit per adapter position for the last observed shown state and, on each call, reports
 * the positions that went from not shown to shown.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

// Tracks which RecyclerView item positions have newly become shown.
public class ViewabilityTracker {
    private final RecyclerView recyclerView;
    private final BitSet shownPositions = new BitSet();

    public ViewabilityTracker(@NonNull final RecyclerView rv) {
        this.recyclerView = rv;
    }

    public final void reset() {
        shownPositions.clear();
    }

    /**
     * @return the positions that have become shown since the previous call or {@link #reset()}
     */
    @NonNull
    public final Collection<Integer> collectVisiblePositions() {
        final Collection<Integer> visiblePositions = new ArrayList<>();

        if (recyclerView.getAdapter() == null) {
            return visiblePositions;
        }

        // Probes every adapter position, so each call costs time in proportion to the item count,
        // not to the number of items on screen.
        for (int pos = 0, end = recyclerView.getAdapter().getItemCount(); pos < end; pos++) {
            if (!shownPositions.get(pos) && RecyclerViewUtils.isItemShown(recyclerView, pos)) {
                visiblePositions.add(pos);
            }
            // Stores the current state on every pass rather than only once, so an item that
            // scrolls away and back is reported again, while an item shown across two calls is
            // reported only the first time.
            shownPositions.set(pos, RecyclerViewUtils.isItemShown(recyclerView, pos));
        }

        final StringBuilder sb = new StringBuilder();
        for (Integer i : visiblePositions) {
            sb.append(i).append(", ");
        }

        return visiblePositions;
    }
}
