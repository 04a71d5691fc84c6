/* Stand-in for FlexibleAdapter 5 (eu.davidea): the served build of the library needs androidx,
 * while this app runs on the support library's RecyclerView. The selection part of the adapter:
 * the selection mode and the selected positions, shown as the rows' activated state. */
package eu.davidea.flexibleadapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class SelectableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Set<Integer> mSelectedPositions = new TreeSet<>();
    private int mMode = 0;

    /* ========== */
    /* SELECTION  */
    /* ========== */

    /**
     * @param mode 0 no selection, 1 a single position, 2 several positions
     */
    public void setMode(int mode) {
        if (mode == 1 && mMode == 2) {
            clearSelection();
        }
        mMode = mode;
    }

    public boolean isSelected(int position) {
        return mSelectedPositions.contains(position);
    }

    public abstract boolean isSelectable(int position);

    public void toggleSelection(int position) {
        if (position < 0) {
            return;
        }
        if (mMode == 1) {
            clearSelection();
        }
        if (!mSelectedPositions.remove(position)) {
            mSelectedPositions.add(position);
        }
        notifyItemChanged(position);
    }

    void clearSelectedPositions() {
        mSelectedPositions.clear();
    }

    public void clearSelection() {
        List<Integer> old = new ArrayList<>(mSelectedPositions);
        mSelectedPositions.clear();
        for (int position : old) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedItemCount() {
        return mSelectedPositions.size();
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(mSelectedPositions);
    }

    void shiftSelection(int from, int delta) {
        if (mSelectedPositions.isEmpty()) {
            return;
        }
        List<Integer> old = new ArrayList<>(mSelectedPositions);
        mSelectedPositions.clear();
        for (int position : old) {
            if (position < from) {
                mSelectedPositions.add(position);
            } else if (delta > 0 || position >= from - delta) {
                mSelectedPositions.add(position + delta);
            }
        }
    }
}
