/*
 * Shows wig colors as rows that all share one COLOR layout, with a hair texture image set on each
 * holder. Each holder paints its swatch from the first color value of its item at partial opacity.
 * updateSelection rebinds all rows.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.wig;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

/**
 * Adapter for the wig color palette.
 */
class WigPaletteAdapter extends ColorListAdapter<ColorListAdapter.ColorItem, WigPaletteAdapter.WigColorViewHolder> {
    WigPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public int getItemViewType(final int position) {
        // Every position, including any default one, maps to COLOR, ordinal 0, the only factory.
        return ViewType.COLOR.ordinal();
    }

    @Override
    public ColorItem createItem(SkuUnit2.PaletteHolder colorItem) {
        return new ColorItem(colorItem);
    }

    public static class WigColorViewHolder extends ColorViewHolder {

        @Override
        public final void updateItems(@NonNull final List<YMKPrimitiveData.ColorValue> items) {
            // An empty list leaves the swatch unchanged, so a recycled holder keeps its previous
            // color.
            if (!items.isEmpty()) {
                @NonNull final YMKPrimitiveData.ColorValue item = items.get(0);
                updateSerialTextColor(item);
                // Alpha 204 out of 255 is about 80% opacity; only the first color in the list is
                // used.
                this.colorView.setBackgroundColor(Color.argb(204, item.getRed(), item.getGreen(), item.getBlue()));
            }
        }

        /**
         * The hair texture is set once when the holder is built, so it stays across rebinds.
         */
        public WigColorViewHolder(View itemView) {
            super(itemView);
            ((ImageView) findView(R.id.colorItemColorTexture)).setImageResource(R.drawable.texture_hair);
        }
    }

    enum ViewType implements ViewHolderFactories.ViewTypeFactory<WigColorViewHolder> {

        COLOR() {
            @Override
            public WigColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup viewGroup) {
                return new WigColorViewHolder(inflater.inflate(R.layout.item_color_feature, viewGroup, false));
            }
        },
    }

    /**
     * Rebinds every row, so the rows show the current selection.
     */
    void updateSelection() {
        notifyDataSetChanged();
    }
}
