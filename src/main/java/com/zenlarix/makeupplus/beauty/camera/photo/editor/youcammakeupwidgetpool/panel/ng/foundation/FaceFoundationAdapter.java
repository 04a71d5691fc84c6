/*
 * Backs the foundation color list, where the default position shows a "none" cell and every other
 * position shows a color cell built from a palette holder. The ViewType constants are handed to
 * the superclass in declaration order, and getItemViewType returns one of their ordinals. Which
 * cell looks activated depends on two values: the superclass's selected position and this class's
 * selectedIndex. setSelectedIndex only changes state, so a caller must then use refreshItem or
 * refreshItems before the cell looks different.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.foundation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import java.util.Arrays;

class FaceFoundationAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, FaceFoundationAdapter.FoundationViewHolder> {

    /**
     * Holds -1 when no position is excluded; adapter positions are never negative, so -1 never
     * matches one.
     */
    private int selectedIndex = -1;

    FaceFoundationAdapter(final Activity activity) {
        // Factories are passed in enum declaration order, the same order whose ordinal
        // getItemViewType returns.
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public int getItemViewType(final int position) {
        // The default slot inflates the "none" layout; every other position inflates the color
        // layout.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Override
    public ColorListAdapter.ColorItem createItem(final SkuUnit2.PaletteHolder holder) {
        return new ColorListAdapter.ColorItem(holder);
    }

    @Override
    public void onBindViewHolder(final FoundationViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // With selected position 3 and selectedIndex -1, cell 3 is activated; after
        // setSelectedIndex(3, true) it is not, but only once it is bound again.
        holder.itemView.setActivated(position == getSelectedPosition() && position != selectedIndex);
    }

    /**
     * Redraws every cell, e.g. after the picker changed the colors.
     */
    final void refreshItems() {
        notifyDataSetChanged();
    }

    /**
     * Redraws the cell at the position.
     */
    final void refreshItem(final int position) {
        notifyItemChanged(position);
    }

    final void setSelectedIndex(final int position, final boolean isOn) {
        // Passing isOn false clears the value to -1 whatever the position.
        selectedIndex = !isOn ? -1 : position;
    }

    /**
     * A color cell whose only change is the color read for its serial number text.
     */
    public static class FoundationViewHolder extends ColorListAdapter.ColorViewHolder {

        public FoundationViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected int getDefaultSerialColor() {
            return itemView.getContext().getResources().getColor(R.color.text_color_foundation_color_number);
        }
    }

    /**
     * Each constant inflates its own layout with the parent's layout params but without attaching
     * it, leaving that to the RecyclerView.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<FoundationViewHolder> {
        NONE() {
            @Override
            public FoundationViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return create(inflater, parent);
            }

            public FoundationViewHolder create(final LayoutInflater inflater, final ViewGroup parent) {
                return new FoundationViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },

        COLOR() {
            @Override
            public FoundationViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return create(inflater, parent);
            }

            public FoundationViewHolder create(final LayoutInflater inflater, final ViewGroup parent) {
                return new FoundationViewHolder(inflater.inflate(R.layout.item_color_feature, parent, false));
            }
        }
    }
}
