/*
 * Shows the eyebrow color palettes on top of DefaultColorListAdapter, wrapping each PaletteHolder
 * in a ColorItem. The default position is drawn with the "none" layout and every other position
 * with the color swatch layout. View types are ViewType ordinals, so the enum order has to match
 * the factory list handed to the base.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyebrows;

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
import java.util.List;

class EyebrowsPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, ColorListAdapter.ColorViewHolder> {
    /**
     * Ordinals are NONE 0 and COLOR 1; getItemViewType returns these, and they index the factory
     * list passed to super in the same order.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
        NONE {
            @Override
            public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorListAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        COLOR {
            @Override
            public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                return new ColorListAdapter.ColorViewHolder(view);
            }
        };
    }

    EyebrowsPaletteAdapter(Activity activity, List<SkuUnit2.PaletteHolder> palettes) {
        super(activity, Arrays.asList(ViewType.values()));
        // The palettes are handed to the base at construction; createItem below overrides the base
        // method that wraps one PaletteHolder as a ColorItem.
        this.setItems(palettes);
    }

    @Override
    public int getItemViewType(int position) {
        // If isDefaultPosition(0) is true, position 0 yields 0 (NONE) and any position where it is
        // false yields 1 (COLOR).
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Override
    public ColorListAdapter.ColorItem createItem(SkuUnit2.PaletteHolder entity) {
        return new ColorListAdapter.ColorItem(entity);
    }
}
