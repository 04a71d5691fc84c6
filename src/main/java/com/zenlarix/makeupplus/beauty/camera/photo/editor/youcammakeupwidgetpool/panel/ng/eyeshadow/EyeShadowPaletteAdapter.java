/*
 * Builds and binds the eye shadow palette list. setItems lays out a default row first, then for
 * each palette holder a header row, added only the first time its palette id appears, followed by
 * a sub-palette row. makeItem gives each sub-palette row a view type for one to five colours from
 * its colour count. Binding sets title and name text, hides the name for a selected locked row,
 * and picks the swatch colours either from all sub colours or through the palette's index list. It
 * also shows a gap before the next header and builds a spoken description. updateColors swaps in
 * new colours for one palette's sub-palette rows and rebinds everything.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ViewUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import widget.RoundedColorView;

public class EyeShadowPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, EyeShadowPaletteAdapter.PaletteViewHolder> {
    EyeShadowPaletteAdapter(final Activity activity) {
        this(activity, Arrays.asList(ViewType.values()));
    }

    public EyeShadowPaletteAdapter(final Activity activity, final List viewTypeFactories) {
        super(activity, viewTypeFactories, false);
    }

    @Override
    public void onBindViewHolder(final PaletteViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        // The activated state marks the selected row, so the layout can style it through
        // state-based drawables.
        final boolean isSelected = position == getSelectedPosition();
        holder.itemView.setActivated(isSelected);

        final PaletteItem item = (PaletteItem) getItemAt(position);
        // A row counts as locked when its palette can be bought, has a free sample or has more
        // info. With quick launch on, it also needs consultation preview mode.
        boolean displayLock = item.getPalette().isPurchasable()
                || item.getPalette().hasFreeSample()
                || item.getPalette().hasMoreInfo();
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchEnabled()) {
            displayLock &= ConsultationModeUnit.getInstance().isPreviewMode();
        }
        holder.setTitle(getTitle(item));
        holder.setName(getDescription(item));

        boolean isDescriptionSet = !TextUtils.isEmpty(getDescription(item));
        // Either no description or a selected locked row hides the name with GONE. This call comes
        // after setName, so it overrides the INVISIBLE or VISIBLE that setName chose.
        holder.setNameVisibility(!isDescriptionSet || (isSelected && displayLock) ? View.GONE : View.VISIBLE);

        // The default row, header rows and rows of an unsupported colour count have no swatches,
        // so binding stops here for them.
        if (item.viewType == ViewType.NONE || item.viewType == ViewType.PALETTE) {
            return;
        }

        List<YMKPrimitiveData.ColorValue> colors;
        // Each entry of this list is an index into the row's sub colours, not a colour value.
        final List<Integer> markerIds = item.getPalette().getSubColorIndexes();
        if (CollectionUtils.isEmpty(markerIds)) {
            // 如果没有 marker id，则约定返回所有颜色
            colors = item.getSubColors();
            // With no index list, binding slot i shows sub colour i.
            for (int i = 0; i < colors.size(); i++) {
                holder.onSubColorBound(i, item, i);
            }
        } else {
            // 如果有 marker id，则优先从 marker id 返回颜色
            colors = new ArrayList<>();
            for (int i = 0; i < markerIds.size(); i++) {
                // marker id is an index into the sub color list
                final int colorIndex = markerIds.get(i);
                // Indexes past the end of the sub colour list are skipped, but the binding slot i
                // still advances. For example, indexes [0, 7, 2] with five sub colours give
                // colours [c0, c2]; marker slots 0 and 2 are bound to colour indexes 0 and 2, and
                // slot 1 is left as it was.
                if (colorIndex < item.getSubColors().size()) {
                    colors.add(item.getSubColors().get(colorIndex));
                    holder.onSubColorBound(i, item, colorIndex);
                }
            }
        }
        holder.onSubColorsBound(colors);

        // Gap
        final int nextIndex = position + 1;
        // The gap is shown only when the next row is a header, which means this row ends its
        // palette's group. The last row never gets one.
        final boolean nextIsPalette = (nextIndex < getItemCount()) && (((PaletteItem) getItemAt(nextIndex)).viewType == ViewType.PALETTE);
        holder.setGapVisible(nextIsPalette);

        // Accessibility
        final int paletteIndex = indexOfPalette(item.getPalette().getPaletteId());
        final SkuUnit2.PaletteHolder palette = item.getPalette();
        String title = SkuManager.getInstance().findTitle(palette.getSkuId(), palette.getPaletteId(), SkuUnit2.isSkuWhiteListed(palette.getSkuId()));
        // Falls back to the description when the palette has no title.
        if (TextUtils.isEmpty(title)) {
            title = SkuManager.getInstance().findDescription(palette.getSkuId(), palette.getPaletteId(), SkuUnit2.isSkuWhiteListed(palette.getSkuId()));
        }

        // Combines the number of colours bound, a localised sub-palette label and the row's number
        // in its group. Three colours in the second row give "3", the label, then "2".
        final String subPaletteName = colors.size() + Globals.getInstance().getString(R.string.accessibility_sub_palette) + (position - paletteIndex);
        holder.setContentDescription(title + " " + subPaletteName + Globals.getInstance().getString(R.string.accessibility_button));
    }

    @Override
    protected ColorItem createItem(SkuUnit2.PaletteHolder palette) {
        return makeItem(palette);
    }

    @Override
    public void setItems(Iterable<SkuUnit2.PaletteHolder> palettes) {
        List<ColorItem> newItems = new ArrayList<>();

        List<String> paletteIds = new ArrayList<>();
        newItems.add(defaultItem);
        for (SkuUnit2.PaletteHolder palette : palettes) {
            // A list lookup, so this dedup check costs time linear in the number of palettes seen
            // so far.
            if (!paletteIds.contains(palette.getPaletteId())) {
                newItems.add(new PaletteItem(palette, ViewType.PALETTE));
                paletteIds.add(palette.getPaletteId());
            }

            newItems.add(makeItem(palette));
        }
        replaceItems(newItems);
    }

    @Override
    public int getItemViewType(int position) {
        // The default row is the only one not read as a PaletteItem; every other position is cast.
        if (isDefaultPosition(position)) {
            return ViewType.NONE.ordinal();
        }

        PaletteItem item = (PaletteItem) getItemAt(position);
        return item.viewType.ordinal();
    }

    protected PaletteItem makeItem(SkuUnit2.PaletteHolder palette) {
        final int count;
        ViewType viewType = null;
        // Without a sub palette key, every colour in the palette data counts. With one, the count
        // is capped by the length of the sub colour index list: four indexes over three colours
        // give 3 and SUB_PALETTE_COLOR_3.
        if (TextUtils.isEmpty(palette.getSubPaletteKey())) {
            count = ((YMKPrimitiveData.PaletteData) palette.getProductData()).getColorCount();
        } else {
            count = Math.min(palette.getSubColorIndexes().size(), ((YMKPrimitiveData.PaletteData) palette.getProductData()).getColorCount());
        }

        switch (count) {
            case 1:
                viewType = ViewType.SUB_PALETTE_COLOR_1;
                break;
            case 2:
                viewType = ViewType.SUB_PALETTE_COLOR_2;
                break;
            case 3:
                viewType = ViewType.SUB_PALETTE_COLOR_3;
                break;
            case 4:
                viewType = ViewType.SUB_PALETTE_COLOR_4;
                break;
            case 5:
                viewType = ViewType.SUB_PALETTE_COLOR_5;
                break;
            // Zero colours or more than five get NONE, which onBindViewHolder treats like a plain
            // row without swatches.
            default:
                viewType = ViewType.NONE;
                break;
        }
        return new PaletteItem(palette, viewType);
    }

    public static String getTitle(final ColorItem item) {
        String skuId = item.getPalette().getSkuId();
        String patternId = item.getPaletteGuid();
        return SkuManager.getInstance().findTitle(skuId, patternId, SkuUnit2.isSkuWhiteListed(skuId));
    }

    public static String getDescription(final ColorItem item) {
        String skuId = item.getPalette().getSkuId();
        String patternId = item.getPaletteGuid();
        return SkuManager.getInstance().findDescription(skuId, patternId, SkuUnit2.isSkuWhiteListed(skuId));
    }

    public int indexOfPalette(final String paletteId) {
        // Scans the adapter's items and returns the position of the first row whose palette id
        // equals the argument, or -1. indexOf then scans the list again to turn the matching item
        // into its position.
        for (final ColorItem childItem : items) {
            if (childItem.getPalette().getPaletteId().equals(paletteId)) {
                return items.indexOf(childItem);
            }
        }
        return -1;
    }

    void updateColors(final List<YMKPrimitiveData.ColorValue> colors, final String paletteId) {
        for (int i = 0; i < getItemCount(); i++) {
            PaletteItem item = (PaletteItem) getItemAt(i);
            // paletteId must not be null, since equals is called on it.
            if (paletteId.equals(item.getPalette().getPaletteId())) {
                // Only sub-palette rows take the new colours; the palette's header and NONE rows
                // keep theirs.
                if (item.viewType == ViewType.SUB_PALETTE_COLOR_1 ||
                        item.viewType == ViewType.SUB_PALETTE_COLOR_2 ||
                        item.viewType == ViewType.SUB_PALETTE_COLOR_3 ||
                        item.viewType == ViewType.SUB_PALETTE_COLOR_4 ||
                        item.viewType == ViewType.SUB_PALETTE_COLOR_5) {
                    item.setSubColors(colors);
                }
            }
        }
        // Rebinds every row because the changed rows are not tracked.
        notifyDataSetChanged();
    }

    public static class PaletteViewHolder extends ColorListAdapter.ColorViewHolder {
        private final TextView nameView;
        private final TextView titleView;

        public PaletteViewHolder(final View itemView) {
            this(itemView, true);
        }

        /**
         * The name and title views exist only in some layouts, so both can be null, and each
         * setter then does nothing.
         */
        public PaletteViewHolder(final View itemView, final boolean selectable) {
            super(itemView, selectable);

            nameView = (TextView) findView(R.id.itemName);
            titleView = (TextView) findView(R.id.itemTitle);
        }

        /**
         * Only the palette header layout has a title view; other rows ignore the title.
         */
        public void setTitle(final CharSequence title) {
            if (titleView != null) {
                titleView.setText(title);
            }
        }

        @Override
        public void updateItems(List<YMKPrimitiveData.ColorValue> items) {
            // Intentionally does nothing.
        }

        public void setName(final CharSequence name) {
            if (nameView == null) {
                return;
            }
            if (TextUtils.isEmpty(name)) {
                // INVISIBLE keeps the name's space in the layout, while setNameVisibility with
                // GONE removes it.
                nameView.setVisibility(View.INVISIBLE);
            } else {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(name);
            }
        }

        public void setNameVisibility(final int visibility) {
            if (nameView != null) {
                nameView.setVisibility(visibility);
            }
        }

        /**
         * No-op hooks for layouts without swatches; SubPaletteViewHolder overrides all three.
         */
        void setGapVisible(final boolean visible) { }

        void onSubColorBound(final int indexOfBinding, final PaletteItem item, final int targetIndexOfColor) { }

        void onSubColorsBound(final List<YMKPrimitiveData.ColorValue> colors) { }
    }

    public static final class PaletteItem extends ColorListAdapter.ColorItem {

        private final ViewType viewType;

        public PaletteItem(final SkuUnit2.PaletteHolder paletteId, final ViewType viewType) {
            super(paletteId);

            this.viewType = viewType;
        }

        private List<YMKPrimitiveData.ColorValue> subColors;

        /**
         * The colours this row shows: the palette's own until setSubColors replaces them.
         */
        List<YMKPrimitiveData.ColorValue> getSubColors() {
            if (subColors == null) {
                subColors = getPalette().getColors();
            }
            return subColors;
        }

        /**
         * Passing null makes the next getSubColors fall back to the palette's own colours again.
         */
        void setSubColors(final List<YMKPrimitiveData.ColorValue> colors) {
            subColors = colors;
        }
    }

    public static class SubPaletteViewHolder extends PaletteViewHolder {
        /**
         * Marker views indexed by binding slot, so the slot passed to onSubColorBound must be 0 to
         * 4 or ImmutableList.get throws.
         */
        private static final List<Integer> colorMarkerIds = ImmutableList.of(
                R.id.colorPickerAdjustMarker1,
                R.id.colorPickerAdjustMarker2,
                R.id.colorPickerAdjustMarker3,
                R.id.colorPickerAdjustMarker4,
                R.id.colorPickerAdjustMarker5);

        private final List<EyeShadowSwatch> swatches;
        private final View gapView;

        public SubPaletteViewHolder(View itemView) {
            super(itemView);

            // Five swatch slots are looked up in every sub-palette layout, whatever its colour
            // count.
            swatches = ImmutableList.of(
                    new EyeShadowSwatch(itemView.findViewById(R.id.color1)),
                    new EyeShadowSwatch(itemView.findViewById(R.id.color2)),
                    new EyeShadowSwatch(itemView.findViewById(R.id.color3)),
                    new EyeShadowSwatch(itemView.findViewById(R.id.color4)),
                    new EyeShadowSwatch(itemView.findViewById(R.id.color5)));
            gapView = findView(R.id.color_gap);
        }

        @Override
        void setGapVisible(final boolean visible) {
            gapView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        void onSubColorBound(int indexOfBinding, PaletteItem item, int targetIndexOfColor) {
            // The marker is shown when the colour picker reports the colour at the target index of
            // this SKU and palette as adjusted. INVISIBLE keeps the marker's space when it is
            // hidden.
            ViewUtils.find(itemView, colorMarkerIds.get(indexOfBinding))
                    .setVisibility(ColorPickerBuilder.getInstance().isAdjusted(
                            item.getPalette().getSkuId(),
                            item.getPalette().getPaletteId(),
                            targetIndexOfColor) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        void onSubColorsBound(List<YMKPrimitiveData.ColorValue> colors) {
            // A null or empty list leaves every swatch as it was.
            if (CollectionUtils.isEmpty(colors)) {
                return;
            }
            for (int i = 0; i < swatches.size(); i++) {
                // Fills the first min(5, colors.size()) swatches in list order and leaves the rest
                // as they were. For each one, the shimmer flag picks which of the two texture
                // overlays is visible.
                if (i < colors.size()) {
                    final YMKPrimitiveData.ColorValue color = colors.get(i);
                    final EyeShadowSwatch swatch = swatches.get(i);
                    swatch.colorView.setColor(color.getColor());
                    swatch.generalTexture.setVisibility(color.isShimmer() ? View.INVISIBLE : View.VISIBLE);
                    swatch.shimmerTexture.setVisibility(color.isShimmer() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }

    /**
     * getItemViewType returns these ordinals as the view type ids.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<PaletteViewHolder> {
        NONE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // NONE inflates with the supplied inflater; the other types inflate from the
                // parent's context, all without attaching to the parent.
                return new PaletteViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_eye_shadow, parent, false);
                return new PaletteViewHolder(itemView);
            }
        },

        SUB_PALETTE_COLOR_1 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_1_color, parent, false);
                return new SubPaletteViewHolder(itemView);
            }
        },
        SUB_PALETTE_COLOR_2 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_2_color, parent, false);
                return new SubPaletteViewHolder(itemView);
            }
        },
        SUB_PALETTE_COLOR_3 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_3_color, parent, false);
                return new SubPaletteViewHolder(itemView);
            }
        },
        SUB_PALETTE_COLOR_4 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_4_color, parent, false);
                return new SubPaletteViewHolder(itemView);
            }
        },
        SUB_PALETTE_COLOR_5 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_5_color, parent, false);
                return new SubPaletteViewHolder(itemView);
            }
        }
    }

    /**
     * Holds the three views of one swatch slot: the colour and the two texture overlays, of which
     * onSubColorsBound makes exactly one visible.
     */
    public static class EyeShadowSwatch {
        public final RoundedColorView colorView;
        public final RoundedImageView generalTexture;
        public final RoundedImageView shimmerTexture;

        public EyeShadowSwatch(final View itemView) {
            colorView = (RoundedColorView) itemView.findViewById(R.id.colorView);
            generalTexture = (RoundedImageView) itemView.findViewById(R.id.textureGeneralImageView);
            shimmerTexture = (RoundedImageView) itemView.findViewById(R.id.textureShimmerImageView);
        }
    }
}
