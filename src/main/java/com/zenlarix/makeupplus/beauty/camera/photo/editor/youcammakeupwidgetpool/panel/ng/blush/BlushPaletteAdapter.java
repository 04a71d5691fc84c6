/*
 * Blush color list that gets its items and its view holders from DefaultColorListAdapter.
 * createItem wraps one palette as a ColorItem, and getItemViewType chooses the layout for each
 * position: positions the base class reports as default get the NONE layout, and all others get
 * COLOR. The ViewType constants are handed to the base class in declaration order, so each
 * constant's ordinal is the view type number it stands for.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.blush;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import java.util.Arrays;
import java.util.List;

/**
 * Blush color palette. Position 0 is the none entry (NONE layout); every other position is a
 * palette swatch (COLOR layout).
 */
final class BlushPaletteAdapter
        extends DefaultColorListAdapter<ColorListAdapter.ColorItem, ColorListAdapter.ColorViewHolder> {

    BlushPaletteAdapter(Activity activity, List<SkuUnit2.PaletteHolder> palettes) {
        super(activity, Arrays.asList(ViewType.values()));
        // The base class receives the raw palettes, and createItem below is the hook that turns
        // one palette into a ColorItem.
        setItems(palettes);
    }

    @Override
    public int getItemViewType(final int position) {
        // The ordinal is the index into ViewType.values() given to super.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Override
    public ColorItem createItem(@NonNull SkuUnit2.PaletteHolder palette) {
        return new ColorItem(palette);
    }

    /**
     * Declaration order matters: NONE is view type 0 and COLOR is 1, so reordering the constants
     * changes which layout each number picks.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
        NONE {
            @Override
            public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // attachToRoot is false because the RecyclerView adds the item view itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new ColorListAdapter.ColorViewHolder(view);
            }
        },
        COLOR {
            @Override
            public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                return new ColorListAdapter.ColorViewHolder(view);
            }
        }
    }
}
