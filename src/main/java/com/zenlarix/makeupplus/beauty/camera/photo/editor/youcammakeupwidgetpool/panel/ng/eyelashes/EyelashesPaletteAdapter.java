/*
 * Shows eyelash palettes as a list of rows, using the "none" layout for the default position and
 * the eyelash SKU layout for every other position. The constructor passes the ViewType factories
 * and the palettes to DefaultColorListAdapter. Each bind runs the superclass bind first. It then
 * resolves the palette's product to its first stored pattern, loads that pattern's thumbnail with
 * Glide, and sets the item name. The name is shown only when it is non-empty and the row is not
 * both activated and holding a default, custom or hidden palette.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.utility.ListUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

class EyelashesPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, EyelashesPaletteAdapter.PaletteItemHolder> {
    EyelashesPaletteAdapter(@Nonnull Activity activity, @Nonnull List<SkuUnit2.PaletteHolder> palette) {
        // Passes every ViewType in declaration order, the same order whose ordinals
        // getItemViewType returns.
        super(activity, Arrays.asList(ViewType.values()));
        setItems(palette);
    }

    @Override
    public void onBindViewHolder(@Nonnull EyelashesPaletteAdapter.PaletteItemHolder holder, int position) {
        // The superclass bind runs first, so the activated state read below is the one in place
        // after it.
        super.onBindViewHolder(holder, position);
        ColorListAdapter.ColorItem item = getItemAt(position);
        SkuUnit2.PaletteHolder palette = item.getSku();
        YMKPrimitiveData.Pattern sku = resolveSkuColor(palette);
        holder.setThumbnail(sku.getThumbnail());
        holder.setItemName(item.getName());
        // Example: a non-empty name on an activated row whose palette is custom becomes GONE, and
        // the same row when not activated shows VISIBLE. An empty name is always GONE.
        holder.setNameVisibility(
                !TextUtils.isEmpty(item.getName()) && !(holder.itemView.isActivated() && (palette.isDefault() || palette.isCustom() || palette.isHidden())) ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up pattern ids for the palette's product id with no source type filter, then returns
     * the pattern data for the chosen id.
     */
    private static YMKPrimitiveData.Pattern resolveSkuColor(@Nonnull SkuUnit2.PaletteHolder palette) {
        List<String> patternIds = YmkDatabase.ColorQueries.getPatternIds(
                AppContext.getDatabase(), ((YMKPrimitiveData.ProductDataItem) palette.getProductData()).getId(),
                (YMKPrimitiveData.SourceType) null);
        // Fallback id, used only when the query finds nothing.
        String pattern = YMKPrimitiveData.Pattern.DEFAULT.getPatternId();
        if (!patternIds.isEmpty()) {
            // Only the first id counts: for ids [a, b], pattern a is used.
            pattern = patternIds.get(0);
        } else {
            // The new Throwable is passed so the log carries the stack that reached this empty
            // case.
            Log.wtf("EyelashesPaletteAdapter", "no available pattern for the palette: " + palette, new Throwable());
        }
        return PanelDataCenter.getPatternData(pattern);
    }

    @Override
    public int getItemViewType(int position) {
        // Default position gets NONE, every other position gets PATTERN, returned as its ordinal.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    @Nonnull
    @Override
    public ColorListAdapter.ColorItem createItem(@Nonnull SkuUnit2.PaletteHolder holder) {
        return new ColorListAdapter.ColorItem(holder);
    }

    public static class PaletteItemHolder extends ColorListAdapter.ColorViewHolder {
        /**
         * Field initializers run after super(itemView) returns, so findView already has the item
         * view here.
         */
        private final TextView nameView = (TextView) findView(R.id.panel_beautify_template_name);
        private final View closeIcon;
        private final View newIcon;

        public PaletteItemHolder(View itemView) {
            super(itemView);
            closeIcon = findView(R.id.panel_beautify_template_close_icon);
            // Both icons are hidden once when the holder is built, and nothing in this adapter
            // shows them again.
            closeIcon.setVisibility(View.GONE);
            newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        /**
         * Loads the pattern thumbnail into the row's image view; a layout without one shows none.
         */
        public void setThumbnail(String path) {
            // Looked up on each call rather than kept in a field, and null when the inflated
            // layout has no such view.
            final ImageView thumbnailView = (ImageView) findView(R.id.colorItemMask);
            if (thumbnailView == null) {
                return;
            }
            // Cleared first so a recycled row does not keep the previous row's image while loading
            // or when the path is empty.
            thumbnailView.setImageDrawable(null);
            if (!TextUtils.isEmpty(path)) {
                Glide.with(thumbnailView.getContext()).load(path).into(thumbnailView);
            }
        }

        public void setItemName(CharSequence name) {
            Log.d("eyelash", "itemName: " + name);
            nameView.setText(name);
        }

        /**
         * nameView can be null if the layout lacks the name view, so the visibility change is
         * skipped in that case.
         */
        final void setNameVisibility(int nProperty) {
            if (nameView != null) {
                nameView.setVisibility(nProperty);
            }
        }
    }

    /**
     * NONE inflates the "none" color layout with the given inflater, and PATTERN inflates the
     * eyelash SKU layout with an inflater from the parent's context.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<PaletteItemHolder> {
        NONE {
            @Nonnull
            @Override
            public PaletteItemHolder createViewHolder(@Nonnull LayoutInflater inflater, @Nonnull ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            @Nonnull
            public PaletteItemHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PaletteItemHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        }, PATTERN {
            @Nonnull
            @Override
            public PaletteItemHolder createViewHolder(@Nonnull LayoutInflater inflater, @Nonnull ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            @Nonnull
            public PaletteItemHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PaletteItemHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_eyelash_sku_feature, parent, false));
            }
        }
    }
}
