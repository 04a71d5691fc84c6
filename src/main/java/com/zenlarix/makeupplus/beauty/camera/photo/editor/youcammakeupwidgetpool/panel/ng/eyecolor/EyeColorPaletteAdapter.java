/*
 * Shows eye color palettes over ColorListAdapter with a single view type, so every position is a
 * color swatch and there is no "none" entry. createItem delegates to createColorItem, which wraps
 * each PaletteHolder in this adapter's own ColorItem subclass. The constructor passes only the
 * view type list and sets no items.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyecolor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import java.util.Arrays;

final class EyeColorPaletteAdapter extends ColorListAdapter<EyeColorPaletteAdapter.ColorItem, EyeColorPaletteAdapter.ColorViewHolder> {

    /**
     * A single factory with ordinal 0, which is the value getItemViewType returns for every
     * position.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<EyeColorPaletteAdapter.ColorViewHolder> {
        COLOR {
            @Override
            public EyeColorPaletteAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                return new EyeColorPaletteAdapter.ColorViewHolder(view);
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        // Always 0, whatever the position.
        return ViewType.COLOR.ordinal();
    }

    public static class ColorViewHolder extends ColorListAdapter.ColorViewHolder {
        public ColorViewHolder(View view) {
            super(view);
        }
    }

    public static class ColorItem extends ColorListAdapter.ColorItem {
        public ColorItem(SkuUnit2.PaletteHolder entity) {
            super(entity);
        }
    }


    /**
     * createItem delegates here, so both return the same ColorItem subclass.
     */
    public EyeColorPaletteAdapter.ColorItem createColorItem(SkuUnit2.PaletteHolder entity) {
        return new EyeColorPaletteAdapter.ColorItem(entity);
    }

    @Override
    public EyeColorPaletteAdapter.ColorItem createItem(SkuUnit2.PaletteHolder entity) {
        return createColorItem(entity);
    }
    /**
     * No items are set here; they have to reach the adapter later through the base class.
     */
    public EyeColorPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(EyeColorPaletteAdapter.ViewType.values()));
    }
}
