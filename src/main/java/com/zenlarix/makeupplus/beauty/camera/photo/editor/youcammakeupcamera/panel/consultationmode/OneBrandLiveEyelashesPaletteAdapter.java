/*
 * Lists eyelash palettes for a single brand, with a "none" row at position 0 followed by one color
 * row per palette. setItems converts the palettes, puts the adapter's default item first, and
 * replaces the list. On each bind, a palette's first color id is looked up in the database and the
 * color info for that id is fetched from PanelDataCenter. That color, the item name and the
 * selection state are then applied to a PaletteViewHolder. getItemViewType maps the default
 * position to the NONE layout and every other position to the COLOR layout.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter.ColorItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter.ColorViewHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.AppGlobals;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

class OneBrandLiveEyelashesPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.OneBrandLiveEyelashesPaletteAdapter.PaletteViewHolder> {


    OneBrandLiveEyelashesPaletteAdapter(@NonNull Activity activity) {
        // The list order matches the enum ordinals, so NONE is index 0 and COLOR is index 1.
        super(activity, Arrays.asList(ViewType.values()));
    }

    enum ViewType implements ViewHolderFactories.ViewTypeFactory<PaletteViewHolder> {
        NONE() {
            @NonNull
            @Override
            public PaletteViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
                return new PaletteViewHolder(
                        inflater.inflate(
                                ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.item_color_none_accessibility : R.layout.item_color_none,
                                parent,
                                false
                        )
                );
            }
        },
        COLOR() {
            @NonNull
            @Override
            public PaletteViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
                return new PaletteViewHolder(
                        inflater.inflate(
                                ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.item_live_sku_eyelash_accessibility_palette : R.layout.item_live_sku_eyelash_palette,
                                parent,
                                false
                        )
                );
            }
        }
    }

    @Override
    public void setItems(@NonNull final Iterable<SkuUnit2.PaletteHolder> palettes) {
        final List<ColorItem> items = toItems(palettes);
        // Inserting at index 0 moves every palette down by one. For example, four palettes become
        // five rows, with palette i at position i + 1.
        items.add(0, defaultItem);
        replaceItems(items);
    }

    @Override
    protected ColorItem createItem(@NonNull final SkuUnit2.PaletteHolder palette) {
        return new ColorItem(palette);
    }

    @CallSuper
    @Override
    public void onBindViewHolder(@NonNull PaletteViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final ColorItem item = getItemAt(position);
        // Every bind runs a database query through getPanelData, including the bind for the
        // default row at position 0.
        final YMKPrimitiveData.ColorInfo data = getPanelData(item.getPalette());

        holder.setColor(data.getColor());
        holder.setItemName(item.getName());
        // TextUtils.isEmpty treats null and "" alike, so an unnamed item hides its label instead
        // of showing it blank.
        holder.setNameVisibility(TextUtils.isEmpty(item.getName()) ? View.GONE : View.VISIBLE);
        holder.setSelected(position == getSelectedPosition());

        // Position 0 holds the default item that setItems inserts. Its content description joins
        // three strings with no separator.
        if (position == 0) {
            Resources resources = AppGlobals.getContext().getResources();
            holder.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off) + resources.getString(R.string.accessibility_eye_lashes) + resources.getString(R.string.accessibility_button));
        }
    }

    @NonNull
    private static YMKPrimitiveData.ColorInfo getPanelData(@NonNull final SkuUnit2.PaletteHolder paletteHolder) {
        // The palette is queried with a null source type, and only the first id returned is used.
        final List<String> bids = YmkDatabase.ColorQueries.queryColorIds(AppContext.getDatabase(), paletteHolder.getPaletteId(), (YMKPrimitiveData.SourceType) null);
        // An empty or null id list falls back to an empty id, so getColorInfo is always called.
        return PanelDataCenter.getColorInfo(CollectionUtils.isEmpty(bids) ? "" : bids.get(0));
    }
    /**
     * Caches the name, close icon and new icon views once, when the holder is created.
     */
    static class PaletteViewHolder extends ColorViewHolder {
        private final TextView nameView;
        private final View closeIcon;
        private final View newIcon;

        public PaletteViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) findView(R.id.panel_beautify_template_name);
            closeIcon = findView(R.id.panel_beautify_template_close_icon);
            // The close and new icons are hidden here, and nothing in this adapter shows them
            // again.
            closeIcon.setVisibility(View.GONE);
            newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        public void setItemName(CharSequence name) {
            // Logs every name at debug level under the tag "eyelash", once for each bind.
            Log.d("eyelash", "itemName: " + name);
            nameView.setText(name);
        }

        /**
         * Unlike setItemName, this checks nameView for null, so a layout without the name view
         * skips the visibility change.
         */
        private void setNameVisibility(int visibility) {
            if (null != nameView) {
                nameView.setVisibility(visibility);
            }
        }

    }
    @Override
    public int getItemViewType(final int position) {
        // The default position maps to ordinal 0 (NONE) and every other position maps to 1
        // (COLOR), matching the factory list order.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

}
