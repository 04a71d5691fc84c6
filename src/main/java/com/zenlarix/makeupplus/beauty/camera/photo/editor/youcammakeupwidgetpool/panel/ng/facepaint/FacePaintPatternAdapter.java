/*
 * Supplies the face-art pattern list and keeps a multi-item selection on top of the base adapter's
 * single selected position. Position 0 holds the default item, shown with the NONE view type, and
 * later positions hold the available face-art patterns. Selected positions keep insertion order,
 * so getPatternIds returns ids in the order they were picked. A separate id set holds applied
 * patterns that have no list item. A delete-mode flag decides whether delete buttons appear on
 * deletable items.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facepaint;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultFragmentAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class FacePaintPatternAdapter extends DefaultFragmentAdapter<BasePatternAdapter.PatternItem, FacePaintPatternAdapter.ItemViewHolder> {

    // applied patterns that have no item in the list
    private final Set<String> selectedPatterns = new HashSet<>();
    // selected list positions, in the order they were selected
    private final Set<Integer> selectedPositions = new LinkedHashSet<>();
    /**
     * Read in onBindViewHolder, so it is always followed by notifyDataSetChanged when changed.
     */
    private boolean deleteMode;

    public FacePaintPatternAdapter(final Fragment fragment, final RecyclerView view) {
        super(fragment, view, Arrays.asList(ViewType.values()));
        // Loads at once, so the list is filled before the panel makes any selection call.
        loadPatterns();
    }

    Set<String> setupInplaceTrigger() {
        // Returns the live set, so later changes are seen by callers holding it.
        return selectedPatterns;
    }

    void clearSelectedPatterns() {
        selectedPatterns.clear();
    }

    void addSelectedPattern(String patternId) {
        selectedPatterns.add(patternId);
    }

    public void loadPatterns() {
        final List<BasePatternAdapter.PatternItem> patternItems = new ArrayList<>();
        // The default item comes first so that position 0 gets the NONE view type and the panel's
        // selectPattern(0) points to it.
        patternItems.add(defaultItem);
        final List<String> patterns = PanelDataCenter.getPatternIds(BeautyMode.FACE_ART, true);
        for (int i = 0; i < patterns.size(); i++) {
            // Unavailable ids are skipped, so positions count only available patterns.
            if (PanelDataCenter.isPatternAvailable(patterns.get(i))) {
               patternItems.add(new BasePatternAdapter.PatternItem(new SkuUnit2.PatternHolder(SkuManager2.PERFECT_METADATA, patterns.get(i))));
            }
        }
        // Selected positions are not adjusted here; callers re-map them around a reload.
        replaceItems(patternItems);
    }

    public List<String> getPatternIds() {
        List<String> patternIDs = new ArrayList<>();
        // Ids follow selection order, and items with an empty id are skipped.
        for (int position : getSelectedPositions()) {
            if (!TextUtils.isEmpty(getItemAt(position).getPatternId())) {
                patternIDs.add(getItemAt(position).getPatternId());
            }
        }

        return patternIDs;
    }

    //region multiple selection

    /**
     * A copy of the selected positions, in the order they were selected.
     */
    Set<Integer> getSelectedPositions() {
        return new LinkedHashSet<>(selectedPositions);
    }

    /**
     * Replaces the selection; positions outside the list are dropped.
     */
    void setSelectedPositions(final Set<Integer> positions) {
        selectedPositions.clear();
        for (final int position : positions) {
            if (isValidPosition(position)) {
                selectedPositions.add(position);
            }
        }
        onSelectionChanged();
    }

    boolean isSelected(final int position) {
        return selectedPositions.contains(position);
    }

    int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Adds the position to the selection; a position outside the list (such as -1) is ignored.
     */
    void addSelection(final int position) {
        // Set.add returns false for a duplicate, so re-adding a position triggers no refresh.
        if (isValidPosition(position) && selectedPositions.add(position)) {
            onSelectionChanged();
        }
    }

    void removeSelection(final int position) {
        // Removing a position that is not selected triggers no refresh.
        if (selectedPositions.remove(position)) {
            onSelectionChanged();
        }
    }

    /**
     * Makes the position the only selected one.
     */
    void selectSingle(final int position) {
        selectedPositions.clear();
        // An invalid position leaves the selection empty, and the base position is still cleared.
        if (isValidPosition(position)) {
            selectedPositions.add(position);
        }
        onSelectionChanged();
    }

    @Override
    public void clearSelection() {
        selectedPositions.clear();
        // Both the multi-selection and the base adapter's selection are cleared, and the list is
        // redrawn.
        super.clearSelection();
        notifyDataSetChanged();
    }

    /**
     * The single selected position of the base adapter follows the selection while it holds one
     * position, and is cleared while it holds several or none.
     */
    private void onSelectionChanged() {
        // For example, {3} gives base position 3, while {1, 3} or an empty set gives NO_POSITION.
        setSelectedPosition(selectedPositions.size() == 1 ? selectedPositions.iterator().next() : RecyclerView.NO_POSITION);
        notifyDataSetChanged();
    }
    //endregion

    //region delete mode

    boolean isInDeleteMode() {
        return deleteMode;
    }

    /**
     * Shows the delete badge on every deletable item.
     */
    void enterDeleteMode() {
        deleteMode = true;
        notifyDataSetChanged();
    }

    void exitDeleteMode() {
        deleteMode = false;
        notifyDataSetChanged();
    }

    boolean hasDeletableItems() {
        // Scans every item, including the default at position 0.
        for (int position = 0; position < getItemCount(); position++) {
            if (getItemAt(position).isDeletable()) {
                return true;
            }
        }
        return false;
    }
    //endregion

    @Override
    protected BasePatternAdapter.PatternItem createDefaultItem(final SkuUnit2.PatternHolder pattern) {
        return new BasePatternAdapter.PatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // The activated state follows the multi-selection rather than the base adapter's single
        // position.
        holder.itemView.setActivated(isSelected(position));
        holder.setTrigger(getItemAt(position).getTrigger());
        final View deleteButton = holder.findView(R.id.item_delete_button);
        if (deleteButton != null) {
            // The delete button shows only in delete mode and only on deletable items, and its
            // visibility is set again on every bind.
            deleteButton.setVisibility(deleteMode && getItemAt(position).isDeletable() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected int getItemLayout() {
        // The PATTERN ordinal identifies the item layout, matching the values getItemViewType
        // returns.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the default position uses NONE; every other item uses PATTERN.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    static class ItemViewHolder extends BasePatternAdapter.PatternViewHolder {

        public ItemViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * The ordinals serve as view-type ids here and as trigger keys in the panel, so reordering the
     * constants changes both.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<ItemViewHolder> {
        NONE {
            @Override
            public ItemViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public ItemViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // The inflater parameter is not used; the layout is inflated from the parent's
                // context.
                final View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_color_feature_none, parent, false
                );
                return new ItemViewHolder(view);
            }
        },
        PATTERN {
            @Override
            public ItemViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public ItemViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // Same as NONE, but with the thumbnail layout used by pattern items.
                final View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_thumbnail_face_paint, parent, false
                );
                return new ItemViewHolder(view);
            }
        };
    }
}
