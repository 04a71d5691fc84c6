/*
 * Color list adapter for mascara palettes, built like EyelashesPaletteAdapter but with the base
 * ColorViewHolder and no bind logic of its own. The default position uses the "none" color layout
 * and every other position the plain color layout, chosen by ordinal through the ViewType
 * factories passed to the superclass.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.utility.ListUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

// mascara palette adapter
class MascaraPaletteAdapter
        extends DefaultColorListAdapter<ColorListAdapter.ColorItem, ColorListAdapter.ColorViewHolder> {

    MascaraPaletteAdapter(@Nonnull Activity activity, @Nonnull List<SkuUnit2.PaletteHolder> palette) {
        // Every ViewType is passed in declaration order, matching the ordinals getItemViewType
        // returns, and then the palettes are set as items.
        super(activity, Arrays.asList(ViewType.values()));
        setItems(palette);
    }

    @Override
    public int getItemViewType(int position) {
        // Default position maps to NONE and any other position to COLOR.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Nonnull
    @Override
    public ColorListAdapter.ColorItem createItem(@Nonnull SkuUnit2.PaletteHolder holder) {
        return new ColorListAdapter.ColorItem(holder);
    }

    /**
     * NONE inflates with the given inflater and COLOR with an inflater from the parent's context,
     * and both wrap the view in a plain ColorViewHolder.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
        NONE {
            @Nonnull
            @Override
            public ColorListAdapter.ColorViewHolder createViewHolder(@Nonnull LayoutInflater inflater, @Nonnull ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            @Nonnull
            public ColorListAdapter.ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorListAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        COLOR {
            @Nonnull
            @Override
            public ColorListAdapter.ColorViewHolder createViewHolder(@Nonnull LayoutInflater inflater, @Nonnull ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            @Nonnull
            public ColorListAdapter.ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorListAdapter.ColorViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false));
            }
        }
    }
}
