/*
 * Builds the eyeliner color list for a RecyclerView: defaultItem comes first, followed by one
 * ColorItem per palette in the order given. getItemViewType sends the default position to the NONE
 * layout and every other position to COLOR. Those ordinals index the factory list passed to the
 * superclass, so the enum order must match it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeliner;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.utility.ListUtils;

import java.util.Arrays;
import java.util.Collections;

class EyelinerPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, ColorListAdapter.ColorViewHolder> {

    /**
     * Arrays.asList(ViewType.values()) lists the factories in ordinal order, which matches what
     * getItemViewType returns. An empty palette still leaves the single default item.
     */
    EyelinerPaletteAdapter(Activity activity, Iterable<SkuUnit2.PaletteHolder> palette) {
        super(activity, Arrays.asList(ViewType.values()));
        replaceItems(ListUtils.concat(Collections.singletonList(defaultItem), toItems(palette)));
    }

    @Override
    public int getItemViewType(int position) {
        // Positions where isDefaultPosition holds get the none layout, and every other position
        // becomes a color swatch.
        boolean none = isDefaultPosition(position);
        return none ? ViewType.NONE.ordinal() : ViewType.COLOR.ordinal();
    }

    @Override
    public ColorListAdapter.ColorItem createItem(SkuUnit2.PaletteHolder palette) {
        // Wraps one palette in a ColorItem. toItems uses this hook while the constructor fills the
        // list.
        return new ColorListAdapter.ColorItem(palette);
    }

    /**
     * Each constant creates its own holder. NONE inflates with the supplied inflater, while COLOR
     * builds an inflater from the parent's context. Both pass attachToRoot false because the
     * RecyclerView attaches item views itself.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
        NONE {
            @Override
            public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createNoneViewHolder(inflater, parent);
            }

            public ColorListAdapter.ColorViewHolder createNoneViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                return new ColorListAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, viewGroup, false));
            }
        },

        COLOR {
            @Override
            public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createColorViewHolder(inflater, parent);
            }

            public ColorListAdapter.ColorViewHolder createColorViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                View swatch = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_color_feature, viewGroup, false);
                ColorListAdapter.ColorViewHolder holder = new ColorListAdapter.ColorViewHolder(swatch);
                return holder;
            }
        },
    }
}
