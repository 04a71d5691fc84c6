/*
 * Supplies the RecyclerView adapters behind the makeup palette row of the live camera, with one
 * nested subclass per kind of makeup, all built on DefaultColorListAdapter. The base class keeps
 * the state they share: two static layout flags read from the activity intent at construction, a
 * white-icon flag, a callback run once items are set, and a list of paired positions drawn as
 * activated. Each subclass maps a position to a constant of its own ViewType enum, whose factory
 * inflates the row layout, and its onBindViewHolder fills that row. The eye shadow and face
 * contour SKU adapters put a header row before the first sub palette row of each palette id, and
 * the perfect adapters take the live colours from BeautyEffectRegistry for the active palette.
 * Hair two-colour swatches are decoded on a background pool through RxJava and are cancelled when
 * the row is bound again or the adapter is detached.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Runnables;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase.LipstickColors.LipstickColorInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ColorImageUrls;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2.PaletteHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2.PatternHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.LiveEyelashesPaletteAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.Configurations;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colors.drawable.TwoBitmapDrawable;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.lipstick.LipstickPaletteAdapter;
import com.pf.common.cache.BoundedLruCache;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorValue;
import com.pf.ymk.model.YMKPrimitiveData.ProductDataItem;
import com.pf.ymk.template.TemplateConsts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Common adapters for makeup tab in Live
 */
class CameraPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, ColorListAdapter.ColorViewHolder> {
    /**
     * Static because the ViewType enum factories are static and cannot reach an adapter instance.
     * Every constructor writes it, so the adapter built last decides the layouts for all rows
     * inflated after it, in every adapter class here.
     */
    private static boolean isVideo;
    /**
     * Also static and written by every constructor. Only the hair COLOR and TWO_COLORS factories
     * read it, to choose their large layouts.
     */
    private static boolean isLarge;

    /**
     * Read from the intent once per adapter. When it is true, onBindViewHolder tints the none icon
     * white on every bind.
     */
    private boolean useWhiteIcons;

    /**
     * Never null: it starts as a no-op and setEnterRunnable maps null to a no-op. This lets
     * setItems run it with no check.
     */
    private Runnable enterRunnable = Runnables.doNothing();
    /**
     * Exposed so that subclasses which replace setItems without calling super, such as
     * LiveColorOnlyPaletteAdapter, can still run the callback themselves.
     */
    public Runnable getEnterRunnable() {
        return enterRunnable;
    }
    void setEnterRunnable(Runnable callback) {
        enterRunnable = callback == null ? Runnables.doNothing() : callback;
    }

    /** Positions shown as activated along with the selected one (a selected item and its pair). */
    List<Integer> pairedIndexes = Collections.emptyList();

    /**
     * The list is kept by reference, not copied, and every row is bound again. In the shown code
     * only FaceContourSkuPaletteAdapter reads these positions while binding.
     */
    void setIndexes(final List<Integer> indexes) {
        pairedIndexes = indexes;
        notifyDataSetChanged();
    }

    @Override
    public void setItems(final Iterable<PaletteHolder> list) {
        // The base class builds the items first, so the callback can already read the new
        // positions and item count. Subclasses that override setItems without calling super skip
        // this call: EyeShadowSku, FaceContourSku, LiveHair and LiveColor. LiveColorOnly runs the
        // callback itself.
        super.setItems(list);
        enterRunnable.run();
    }

    /**
     * The consultation's products by sku item guid, as last pushed by the panel; null before that.
     */
    private Map<String, QueryProductBySkuResponse> productMap;

    /**
     * Called by a panel that holds control in a consultation; the rows are bound again.
     */
    void setProductMap(final Map<String, QueryProductBySkuResponse> productMap, final ApplyEffectCtrl effectCtrl) {
        // The map is kept by reference, and the rows are then bound again through refreshItems.
        this.productMap = productMap;
        refreshItems();
    }

    /**
     * Binds every row again, e.g. after the selection or the registry changed behind the adapter.
     */
    void refreshItems() {
        // A full data-set change with no item ranges. RecyclerView rebinds every visible row and
        // plays no item animations.
        notifyDataSetChanged();
    }

    /**
     * @return the position of the default (none) item, or -1 when the list does not hold it
     */
    int getDefaultPosition() {
        // A linear scan that returns the first position isDefaultPosition accepts. The SKU
        // adapters place defaultItem at position 0, so in those adapters the scan ends at once.
        for (int position = 0; position < getItemCount(); position++) {
            if (isDefaultPosition(position)) {
                return position;
            }
        }
        return -1;
    }

    /**
     * @return whether the position holds a colour that can be picked: in range and not the default
     * (none) item
     */
    boolean isSelectable(final int position) {
        // Both checks come from the base adapter. An out-of-range position is rejected before
        // isDefaultPosition is asked about it.
        return isValidPosition(position) && !isDefaultPosition(position);
    }

    CameraPaletteAdapter(Activity activity, final List<? extends ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder>> itemTypes,
                         final boolean showArrow) {
        // The item types are handed to the base class in enum declaration order. getItemViewType
        // returns the ordinal of the same enum, so the two stay matched.
        super(activity, itemTypes);
        isLarge = CameraCtrl.isLargeMode(activity.getIntent());
        // Video layouts are used when an arrow is asked for, when video consultation is on, or in
        // large mode. Large mode therefore always implies the video layouts for NONE and COLOR
        // rows.
        isVideo = showArrow || VideoConsultationUtility.isEnabled() || isLarge;
        useWhiteIcons = CameraCtrl.isWhiteIconMode(activity.getIntent());
    }

    /**
     * This default wrapping is used by the base item-building paths. The SKU and perfect
     * subclasses replace it with their own item types.
     */
    @Override
    protected ColorListAdapter.ColorItem createItem(final PaletteHolder item) {
        return new ColorListAdapter.ColorItem(item);
    }

    @Override
    public void onBindViewHolder(final ColorListAdapter.ColorViewHolder holder, final int position) {
        // The base binding runs first, so the serial number settings below override whatever it
        // set.
        super.onBindViewHolder(holder, position);
        // The else branch hides the serial number explicitly. Without it, a recycled holder would
        // keep the visibility it had from an earlier bind.
        if (VideoConsultationUtility.isEnabled()) {
            holder.setSerialTextSize((int) DimensionUtils.getDimen(R.dimen.t9dp));
            holder.setSerialNumberVisibility(View.VISIBLE);
            holder.setSerialTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.setSerialNumberVisibility(View.GONE);
        }

        // There is no else branch: the tint is only ever set to white. Rows of an adapter built
        // without white mode keep the tint from their layout.
        if (useWhiteIcons) {
            holder.setNoneIconTint(DimensionUtils.getColor(R.color.white));
        }
    }

    /**
     * Builds a two-level list: the default row, then for each palette id a PALETTE header at its
     * first appearance, followed by one sub palette row per holder. The sub rows pick a
     * one-to-five swatch layout from their colour count.
     */
    static final class EyeShadowSkuPaletteAdapter extends CameraPaletteAdapter {
        /**
         * Set only in onAttachedToRecyclerView and held weakly, so the adapter does not keep the
         * view alive. The find…Holder methods read it to scroll to a row and look up its holder.
         */
        private WeakReference<RecyclerView> recyclerViewRef;

        EyeShadowSkuPaletteAdapter(Activity activity, final boolean showArrow) {
            super(activity, Arrays.asList(EyeShadowSkuPaletteAdapter.ViewType.values()), showArrow);
        }

        @Override
        public void setItems(final Iterable<PaletteHolder> list) {
            // Example: holders A1, A2, B1 with palette ids A, A, B give [default, A, A1, A2, B,
            // B1]. Because a header is added only the first time its id is seen, input A1, B1, A2
            // gives [default, A, A1, B, B1, A2], and A2 then sits under B's header.
            List<ColorListAdapter.ColorItem> result = new ArrayList<>();
            final Collection<String> added = new ArrayList<>();

            // defaultItem always goes to position 0, so getItemViewType and bind can test position
            // 0 before casting items to EyeShadowSkuItem.
            result.add(defaultItem);
            for (PaletteHolder sku : list) {
                if (!added.contains(sku.getPaletteId())) {
                    result.add(new EyeShadowSkuItem(sku, ViewType.PALETTE));
                    added.add(sku.getPaletteId());
                }
                // Every holder gets a sub row, including the one that caused its header to be
                // added. So a header is always followed directly by its first sub row.
                result.add(createSubItem(sku));
            }

            // The base setItems is not called, so enterRunnable does not run after this list is
            // built.
            replaceItems(result);
        }

        @Override
        protected ColorListAdapter.ColorItem createItem(final PaletteHolder item) {
            return createSubItem(item);
        }

        protected EyeShadowSkuItem createSubItem(final PaletteHolder item) {
            return new EyeShadowSkuItem(item, type4SubPalette(item));
        }

        /**
         * Counts the swatches a sub row needs. With no sub palette key it is the product's colour
         * count; with a key it is the smaller of the index count and the colour count. Example:
         * key set, indexes [0, 2, 3], product count 5, so min(3, 5) = 3 and SUB_PALETTE_COLOR_3.
         */
        private ViewType type4SubPalette(final PaletteHolder item) {
            int colorSize = TextUtils.isEmpty(item.getSubPaletteKey()) ?
                    ((ProductDataItem) item.getProductData()).getColorCount() :
                    Math.min(item.getSubColorIndexes().size(), ((ProductDataItem) item.getProductData()).getColorCount()) ;
            switch (colorSize) {
                case 1:
                    return ViewType.SUB_PALETTE_COLOR_1;
                case 2:
                    return ViewType.SUB_PALETTE_COLOR_2;
                case 3:
                    return ViewType.SUB_PALETTE_COLOR_3;
                case 4:
                    return ViewType.SUB_PALETTE_COLOR_4;
                case 5:
                    return ViewType.SUB_PALETTE_COLOR_5;
                // A count of 0 or above 5 falls back to NONE. Such a sub row is drawn with the
                // none layout, is skipped by updateSubColors, and stops early in bind.
                default:
                    return ViewType.NONE;
            }
        }

        @Override
        public int getItemViewType(final int position) {
            // The default row is checked first because defaultItem is not built as an
            // EyeShadowSkuItem by this class. The cast below is only reached for rows created in
            // setItems.
            if (isDefaultPosition(position)) {
                return ViewType.NONE.ordinal();
            }

            final EyeShadowSkuItem item = (EyeShadowSkuItem) getItemAt(position);
            return item.type.ordinal();
        }

        int indexOfPalette(final String paletteId) {
            // Returns the position of the first row whose palette id matches. Since setItems puts
            // a header before the first sub row of each id, that is the header. indexOf scans
            // again and returns the first equal element.
            for (ColorListAdapter.ColorItem item : items) {
                if (item.getSku().getPaletteId().equals(paletteId)) {
                    return items.indexOf(item);
                }
            }
            return -1;
        }

        /**
         * Hands the new colours to every sub row, of any swatch count, whose palette id matches.
         * Headers and NONE rows of that palette are left out. The full rebind that follows redraws
         * the swatches from the updated items.
         */
        void updateSubColors(final List<ColorValue> colors, final String paletteId) {
            for (int position = 0; position < getItemCount(); ++position) {
                EyeShadowSkuItem item = (EyeShadowSkuItem) getItemAt(position);
                if (!paletteId.equals(item.getSku().getPaletteId()))
                    continue;
                if (item.type == ViewType.SUB_PALETTE_COLOR_1 || item.type == ViewType.SUB_PALETTE_COLOR_2
                    || item.type == ViewType.SUB_PALETTE_COLOR_3 || item.type == ViewType.SUB_PALETTE_COLOR_4
                    || item.type == ViewType.SUB_PALETTE_COLOR_5){
                    item.updateItems(colors);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final ColorListAdapter.ColorViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);

            // Only the exact selected position is activated here; pairedIndexes is not consulted
            // in this adapter.
            final boolean selected = position == getSelectedPosition();
            holder.itemView.setActivated(selected);

            final EyeShadowSkuItem item = (EyeShadowSkuItem) getItemAt(position);
            // A row counts as unlocked when its SKU can be bought, has a free sample or has more
            // info. In consultation mode it also needs preview mode, since the &= can only clear
            // the flag.
            boolean unlocked = item.getSku().isPurchasable()
                || item.getSku().hasFreeSample()
                || item.getSku().hasMoreInfo();
            if (QuickLaunchPreferenceHelper.ConsultationMode.isEnabled()) {
                unlocked &= ConsultationModeUnit.getInstance().isPreviewMode();
            }

            final EyeShadowSkuViewHolder holderWrapper = (EyeShadowSkuViewHolder)holder;
            // setName sets the text and a first visibility; the setNameVisibility call that
            // follows decides the final visibility.
            holderWrapper.setTitle(EyeShadowPaletteAdapter.getTitle(item));
            holderWrapper.setName(EyeShadowPaletteAdapter.getDescription(item));
            // The name shows when there is a description and the row is either not selected or
            // locked, so a selected unlocked row hides it. The single | evaluates both sides but
            // gives the same result as || for booleans.
            holderWrapper.setNameVisibility(!TextUtils.isEmpty(EyeShadowPaletteAdapter.getDescription(item)) && (!selected| !unlocked) ? View.VISIBLE : View.GONE);
            // The default and header rows end here. Only sub palette rows go on to get swatches,
            // markers and the gap.
            if(item.type == ViewType.NONE || item.type == ViewType.PALETTE) {
                return;
            }

            List<ColorValue> colors;
            final List<Integer> indexes = item.getSku().getSubColorIndexes();
            // With no sub indexes, every panel colour is shown and marker slot i checks colour i.
            // With indexes, each in-range index is taken in order and out-of-range ones are
            // skipped. Example: indexes [1, 3] over 3 colours give [c1]; marker 0 checks colour
            // index 1 and index 3 is dropped.
            if (CollectionUtils.isEmpty(indexes)) {
                colors = item.getPanelItems();
                for (int i = 0; i < colors.size(); ++i) {
                    holderWrapper.updateColorPicker(i, item, i);
                }
            } else {
                colors = new ArrayList<>();
                for (int i = 0; i < indexes.size(); ++i) {
                    final int index = indexes.get(i);
                    if(index < item.getPanelItems().size()){
                        colors.add(item.getPanelItems().get(index));
                        holderWrapper.updateColorPicker(i, item, index);
                    }
                }
            }
            // The colours are drawn only after they are collected, so swatch slot i shows the i-th
            // entry of the filtered list.
            holderWrapper.onSubColorsBound(colors);
            // A gap is shown when the next row is a header, which separates one palette's sub rows
            // from the next palette. The last row never shows a gap because of the bounds check.
            holderWrapper.setGapVisible(position + 1 < getItemCount()
                && ((EyeShadowSkuItem) getItemAt(position + 1)).type == ViewType.PALETTE);
        }

        // From a palette item, moves to its first sub palette item.
        protected ColorListAdapter.ColorViewHolder findSubPaletteHolder(Activity activity, ColorListAdapter.ColorItem from, ColorListAdapter.ColorViewHolder to) {
            ColorListAdapter.ColorViewHolder vh = to;
            // Only a header moves. Its target is one past the row found for from's SKU id. When no
            // row matches, indexOfPalette gives -1 and the target becomes position 0, the default
            // row.
            if (vh.getItemViewType() == ViewType.PALETTE.ordinal()) {
                final int index = indexOfPalette(from.getSku().getId()) + 1;
                final RecyclerView recyclerView = recyclerViewRef.get();
                // When the RecyclerView is gone, the `to` holder is returned unchanged.
                // findViewHolderForAdapterPosition returns null when the row is not laid out yet,
                // and that null is what the caller gets.
                if (recyclerView != null) {
                    RecyclerViewUtils.scrollToPosition(recyclerView, index);
                    vh = (ColorListAdapter.ColorViewHolder) recyclerView.findViewHolderForAdapterPosition(index);
                }
            }
            return vh;
        }

        // From a sub palette item, moves back to its palette item.
        protected ColorListAdapter.ColorViewHolder findPaletteHolder(Activity activity, ColorListAdapter.ColorItem from, ColorListAdapter.ColorViewHolder to) {
            ColorListAdapter.ColorViewHolder vh = to;
            // Only non-header rows move back. The -1 check keeps `to` when no row matches from's
            // SKU id.
            if (vh.getItemViewType() != ViewType.PALETTE.ordinal()) {
                final int index = indexOfPalette(from.getSku().getId());
                final RecyclerView recyclerView = recyclerViewRef.get();
                if (index != -1 && recyclerView != null) {
                    RecyclerViewUtils.scrollToPosition(recyclerViewRef.get(), index);
                    vh = (ColorListAdapter.ColorViewHolder) recyclerView.findViewHolderForAdapterPosition(index);
                }
            }
            return vh;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            // The reference is replaced on every attach, so after the adapter moves to another
            // RecyclerView the methods above work on the new view.
            recyclerViewRef = new WeakReference<>(recyclerView);
        }

        /**
         * The type is fixed when the item is built. It decides the row's view type, whether
         * updateSubColors touches the item, and whether bind draws swatches.
         */
        public static final class EyeShadowSkuItem extends ColorListAdapter.ColorItem {
            private final ViewType type;

            public EyeShadowSkuItem(final PaletteHolder sku, final ViewType type) {
                super(sku);
                this.type = type;
            }
        }

        /**
         * The ordinals are the view type ids returned by getItemViewType. The constructor hands
         * values() to the base class in this same order, so adding or reordering constants keeps
         * both sides consistent.
         */
        static enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    // Reads the static flag when the holder is created, not when it is bound, so a
                    // holder keeps the layout chosen at inflation.
                    final int layoutId = isVideo ?
                        R.layout.item_color_none_video :
                        R.layout.item_color_none_camera;
                    return new EyeShadowSkuViewHolder(inflater.inflate(layoutId, parent, false));
                }
            },

            PALETTE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    // The header layout is shared by all palettes. In video consultation mode its
                    // name and border backgrounds are switched to the consultation drawables.
                    @SuppressLint("InflateParams") final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_eye_shadow, parent, false);
                    if(VideoConsultationUtility.isEnabled()){
                        itemView.findViewById(R.id.itemName).setBackgroundResource(R.drawable.item_text_background_rounded_sku_ba);
                        itemView.findViewById(R.id.item_border).setBackgroundResource(R.drawable.eye_shadow_item_border_sku_ba);
                    }
                    return new EyeShadowSkuViewHolder(itemView);
                }
            },

            /**
             * Each SUB_PALETTE_COLOR_n constant differs only in its layout, with n swatches. All
             * of them use EyeShadowSkuColorsViewHolder, which binds up to five slots.
             */
            SUB_PALETTE_COLOR_1 {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    @SuppressLint("InflateParams") final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_1_color, parent, false);
                    return new EyeShadowSkuColorsViewHolder(itemView);
                }
            },
            SUB_PALETTE_COLOR_2 {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    @SuppressLint("InflateParams") final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_2_color, parent, false);
                    return new EyeShadowSkuColorsViewHolder(itemView);
                }
            },
            SUB_PALETTE_COLOR_3 {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    @SuppressLint("InflateParams") final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_3_color, parent, false);
                    return new EyeShadowSkuColorsViewHolder(itemView);
                }
            },
            SUB_PALETTE_COLOR_4 {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    @SuppressLint("InflateParams") final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_4_color, parent, false);
                    return new EyeShadowSkuColorsViewHolder(itemView);
                }
            },
            SUB_PALETTE_COLOR_5 {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    @SuppressLint("InflateParams")
                    final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_5_color, parent, false);
                    return new EyeShadowSkuColorsViewHolder(itemView);
                }
            }
        }

        public static class EyeShadowSkuColorsViewHolder extends EyeShadowSkuViewHolder {
            /**
             * Marker views by swatch slot, 0 to 4. updateColorPicker picks one by the slot index,
             * not by the colour index.
             */
            private final static List<Integer> colorPickerIds = ImmutableList.of(
                R.id.colorPickerAdjustMarker1,
                R.id.colorPickerAdjustMarker2,
                R.id.colorPickerAdjustMarker3,
                R.id.colorPickerAdjustMarker4,
                R.id.colorPickerAdjustMarker5);

            private final List<EyeShadowPaletteAdapter.EyeShadowSwatch> swatches;
            private final View gapView;

            EyeShadowSkuColorsViewHolder(final View itemView) {
                super(itemView);
                // Swatch slots 0 to 4, matched by position to the colour list given to
                // onSubColorsBound.
                swatches = ImmutableList.of(
                    new EyeShadowPaletteAdapter.EyeShadowSwatch(itemView.findViewById(R.id.color1)),
                    new EyeShadowPaletteAdapter.EyeShadowSwatch(itemView.findViewById(R.id.color2)),
                    new EyeShadowPaletteAdapter.EyeShadowSwatch(itemView.findViewById(R.id.color3)),
                    new EyeShadowPaletteAdapter.EyeShadowSwatch(itemView.findViewById(R.id.color4)),
                    new EyeShadowPaletteAdapter.EyeShadowSwatch(itemView.findViewById(R.id.color5)));
                this.gapView = findView(R.id.color_gap);
            }

            @Override
            void updateColorPicker(final int index, final EyeShadowSkuItem item, int colorIndex) {
                // A marker shows only when ColorPickerBuilder reports that this SKU, palette and
                // colour index was adjusted. INVISIBLE keeps the marker's space in the row.
                ViewUtils.viewOf(itemView, colorPickerIds.get(index))
                    .setVisibility(!ColorPickerBuilder.getInstance().isAdjusted(item.getSku().getSkuId(), item.getSku().getPaletteId(), colorIndex) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onSubColorsBound(final List<ColorValue> colors) {
                // An empty or null list returns before any view is touched, so the swatches keep
                // what they showed before.
                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }
                // Only the slots that have a colour are written. Example: 3 colours set slots 0 to
                // 2, and slots 3 and 4 are not touched.
                for (int index = 0; index < swatches.size(); ++index) {
                    if (index < colors.size()) {
                        final ColorValue colorValue = colors.get(index);
                        final EyeShadowPaletteAdapter.EyeShadowSwatch swatchViews = swatches.get(index);
                        swatchViews.colorView.setColor(colorValue.getColor());
                        // The general and shimmer textures are switched against each other, so
                        // exactly one of them shows for each bound swatch.
                        swatchViews.generalTexture.setVisibility(colorValue.isShimmer() ? View.INVISIBLE : View.VISIBLE);
                        swatchViews.shimmerTexture.setVisibility(colorValue.isShimmer() ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }

            @Override
            void setGapVisible(final boolean visible) {
                // GONE rather than INVISIBLE, so a row without a gap takes no space for it.
                gapView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Used directly for NONE and header rows, whose hooks below do nothing. The swatch rows
         * override those hooks.
         */
        static class EyeShadowSkuViewHolder extends ColorListAdapter.ColorViewHolder {
            private final TextView nameView;
            private final TextView titleView;

            EyeShadowSkuViewHolder(final View itemView) {
                super(itemView);
                // findView is used for both text views; the title is looked up in every layout but
                // is only present where setTitle finds it.
                nameView = (TextView) findView(R.id.itemName);
                titleView = (TextView) findView(R.id.itemTitle);
            }

            /**
             * Only the palette header layout has a title view; other rows ignore the title.
             */
            void setTitle(final CharSequence title) {
                if (titleView != null) {
                    titleView.setText(title);
                }
            }

            void setName(final CharSequence name) {
                if (TextUtils.isEmpty(name)) {
                    // INVISIBLE keeps the label's space, but bind calls setNameVisibility right
                    // after, which decides what is finally shown.
                    nameView.setVisibility(View.INVISIBLE);
                } else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(name);
                }
            }

            void setNameVisibility(final int visibility) {
                if (nameView != null) {
                    nameView.setVisibility(visibility);
                }
            }
            /**
             * Does nothing for these rows; sub palette colours reach the views through
             * onSubColorsBound during bind.
             */
            @Override
            public void updateItems(List<ColorValue> colors) {

            }
            void updateColorPicker(final int index, final EyeShadowSkuItem item, int colorIndex) {}

            void onSubColorsBound(final List<ColorValue> colors) {}

            void setGapVisible(final boolean visible) {}
        }
    }

    /**
     * One row per holder, built by the base setItems: the default row, then a multi-colour
     * previewer for each palette, filled with its sub palette colours.
     */
    static final class EyeShadowPerfectPaletteAdapter extends CameraPaletteAdapter {
        EyeShadowPerfectPaletteAdapter(Activity activity, final boolean showArrow) {
            super(activity, Arrays.asList(EyeShadowPerfectPaletteAdapter.ViewType.values()), showArrow);
        }

        @Override
        protected ColorListAdapter.ColorItem createItem(final PaletteHolder item) {
            return new EyeShadowPerfectItem(item);
        }

        @Override
        public int getItemViewType(final int position) {
            // Only two view types: the default position gets NONE and every other row PALETTE.
            return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PALETTE).ordinal();
        }

        @Override
        public void onBindViewHolder(final ColorListAdapter.ColorViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            final EyeShadowPerfectViewHolder holderWrapper = (EyeShadowPerfectViewHolder)holder;

            List<ColorValue> colors;
            // With a sub palette key, the previewer shows only the indexed colours, dropping
            // out-of-range indexes; otherwise it shows all of them. Example: 5 colours with
            // indexes [0, 4, 6] show [c0, c4].
            if (!TextUtils.isEmpty(getItemAt(position).getSku().getSubPaletteKey())) {
                List<ColorValue> allColors = getItemAt(position).getPanelItems();
                final List<Integer> indexes = getItemAt(position).getSku().getSubColorIndexes();
                colors = new ArrayList<>();
                for (int i = 0; i < indexes.size(); ++i) {
                    if(indexes.get(i) < allColors.size()){
                        colors.add(allColors.get(indexes.get(i)));
                    }
                }
            } else {
                colors = getItemAt(position).getPanelItems();
            }
            // For the NONE holder setColors does nothing, so the colours computed for the default
            // row are dropped.
            holderWrapper.setColors(colors);
        }

        static class EyeShadowPerfectItem extends ColorListAdapter.ColorItem {
            public EyeShadowPerfectItem(final PaletteHolder sku) {
                super(sku);
            }

            // Uses the colors applied in the camera when this palette is the active one.
            @Override
            public List<ColorValue> getPanelItems() {
                // The palette id is compared with the registry's active eye shadow SKU id,
                // ignoring case. Only that palette's row uses the live colours.
                final String activeSkuId =
                    BeautyEffectRegistry.getInstance().getSkuId(BeautyMode.EYE_SHADOW);
                final PaletteHolder sku = getSku();
                if (!TextUtils.isEmpty(activeSkuId) && sku.getPaletteId().equalsIgnoreCase(activeSkuId)) {
                    List<ColorValue> colors = BeautyEffectRegistry.getInstance().getColors(BeautyMode.EYE_SHADOW);
                    // The registry holds the colours of the sub palette only, in slot order, so
                    // they are spliced into a copy of the full palette at the sub indexes.
                    // Example: full [a, b, c, d], indexes [1, 3], live [x, y] give [a, x, c, y].
                    // Pairs with no live colour or an out-of-range index are left as they were.
                    if (!TextUtils.isEmpty(sku.getSubPaletteKey())) {
                        List<ColorValue> allColors = new ArrayList<>(super.getPanelItems());
                        List<Integer> indexes = sku.getSubColorIndexes();
                        for (int i = 0; i < indexes.size(); ++i) {
                            if(indexes.get(i) < allColors.size() && i < colors.size()){
                                allColors.set(indexes.get(i), colors.get(i));
                            }
                        }
                        colors = allColors;
                    }

                    ((ProductDataItem) sku.getProductData()).setColors(colors);
                    // The line before this one also writes the merged list into the product data
                    // on every call, so later reads of the product see it. An empty live list
                    // falls back to the base colours.
                    return !CollectionUtils.isEmpty(colors) ? Collections.unmodifiableList(colors)
                        : super.getPanelItems();
                } else {
                    return super.getPanelItems();
                }
            }
        }

        static class EyeShadowPerfectViewHolder extends ColorListAdapter.ColorViewHolder {
            EyeShadowPerfectViewHolder(final View itemView) {
                super(itemView);
            }

            void setColors(List<ColorValue> colors){}

            static final class EyeShadowPerfectMultiColorViewHolder extends EyeShadowPerfectViewHolder {
                /**
                 * Shared by every multi-colour holder and keyed by drawable resource id. create
                 * never yields an invalid bitmap: it tries the base create, then decodes the
                 * resource, and last returns a 1×1 bitmap.
                 */
                private static final BoundedLruCache<Integer> drawableCache = new BoundedLruCache<Integer>(64) {
                    @Override
                    protected Bitmap create(final Integer integer) {
                        return getDrawable(integer);
                    }

                    protected Bitmap getDrawable(final Integer resId) {
                        final Bitmap bitmap = super.create(resId);
                        if (Bitmaps.isValid(bitmap)) {
                            return bitmap;
                        }

                        final Bitmap decodeBitmap = BitmapFactory.decodeResource(Globals.getAppContext().getResources(), resId);
                        if (Bitmaps.isValid(decodeBitmap)) {
                            return decodeBitmap;
                        }

                        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    }
                };

                private final ColorChooserPanel colorChooser;

                EyeShadowPerfectMultiColorViewHolder(final View itemView) {
                    super(itemView);

                    final ColorChooserPanel.Builder builder = new ColorChooserPanel.Builder(itemView);
                    // The first five chooser slots match the five-colour previewer. No arrows are
                    // used, and the normal and shine drawables come from the shared cache.
                    colorChooser = builder.setColorIds(ColorChooserPanel.CHOOSER_IDS.subList(0, 5))
                        .setArrowIds(Collections.emptyList())
                        .setNormalDrawable(new BitmapDrawable(Globals.getAppContext().getResources(), drawableCache.get(R.drawable.colorbtn_eyeshadow_color)))
                        .setActiveDrawable(new BitmapDrawable(Globals.getAppContext().getResources(), drawableCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                        .build();

                    // INVISIBLE hides the close icon and keeps its space in the layout.
                    findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
                }


                @Override
                void setColors(List<ColorValue> colors) {
                    // The chooser receives the list built in bind, already filtered by the sub
                    // indexes.
                    colorChooser.setColors(colors);
                }

                @Override
                public void updateItems(List<ColorValue> colors) {

                }
            }
        }

        /**
         * Private, and like the other enums its ordinals are the view type ids handed to the base
         * class.
         */
        private static enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    final int layoutId = isVideo ?
                        R.layout.item_color_none_video :
                        R.layout.item_color_none_camera;
                    return new EyeShadowPerfectViewHolder(inflater.inflate(layoutId, parent, false));
                }
            },

            PALETTE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    @SuppressLint("InflateParams") final View itemView = inflater.inflate(R.layout.item_live_palette_color_previewer_multi_color, parent, false);
                    return new EyeShadowPerfectViewHolder.EyeShadowPerfectMultiColorViewHolder(itemView);
                }
            }
        }
    }

    /**
     * One row per holder, each a two-swatch previewer. The active palette is drawn with the live
     * colours from the registry.
     */
    static final class FaceContourPerfectPaletteAdapter extends CameraPaletteAdapter {
        FaceContourPerfectPaletteAdapter(Activity activity, final boolean showArrow) {
            super(activity, Arrays.asList(FaceContourPerfectPaletteAdapter.ViewType.values()), showArrow);
        }

        @Override
        protected ColorListAdapter.ColorItem createItem(final PaletteHolder item) {
            return new FaceContourPerfectPaletteAdapter.FaceContourPerfectItem(item);
        }

        @Override
        protected List<ColorValue> getItemColors(ColorListAdapter.ColorItem item) {
            return item.getPanelItems();
        }

        @Override
        public int getItemViewType(final int position) {
            final ViewType viewType = isDefaultPosition(position) ?
                ViewType.NONE :
                ViewType.PALETTE;
            return viewType.ordinal();
        }

        @Override
        public List<PatternHolder> queryTextures(SkuUnit2 skuUnit) {
            int skuIndex = this.findFirstCustomPosition();
            if (skuIndex == -1) {
                return Collections.emptyList();
            } else {
                List<PatternHolder> patternHolders = new ArrayList<>();
                int defaultPatternPosition = (skuUnit.getSubTypes().contains(ItemSubType.HIGHLIGHT) ?
                    TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR).getValue();
                int allPatternPosition = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
                List<Integer> partTypes = Arrays.asList(defaultPatternPosition, allPatternPosition);
                // The raw List cast treats the query result as ids. Each id is wrapped with the
                // unit's SKU, and an empty result falls back to the unit's own patterns.
                List<String> patternIds = (List) PanelDataCenter.queryIds(((ProductDataItem)((ColorListAdapter.ColorItem)this.getItemAt(skuIndex)).getSku().getProductData()).getId(),
                    ((ColorListAdapter.ColorItem)this.getItemAt(skuIndex)).getSku().getSubPaletteKey(), partTypes, null).getValue();
                if (!CollectionUtils.isEmpty(patternIds)) {
                    for (String id : patternIds) {
                        patternHolders.add(new PatternHolder(skuUnit.getSku(), id));
                    }
                }

                return patternHolders.isEmpty() ? skuUnit.getPatterns() : patternHolders;
            }
        }

        private enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final int layoutId = isVideo ?
                        R.layout.item_color_none_video :
                        R.layout.item_color_none_camera;
                    return new FaceContourPerfectViewHolder(inflater.inflate(layoutId, parent, false));
                }
            },

            PALETTE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    @SuppressLint("InflateParams") final View itemView = inflater.inflate(R.layout.item_live_palette_color_previewer_two_color, parent, false);
                    return new FaceContourPerfectViewHolder.FaceContourPerfectColorViewHolder(itemView);
                }
            }
        }

        static class FaceContourPerfectItem extends ColorListAdapter.ColorItem {
            public FaceContourPerfectItem(final PaletteHolder sku) {
                super(sku);
            }

            // Uses the colors applied in the camera when this palette is the active one.
            @Override
            public List<ColorValue> getPanelItems() {
                // Unlike the eye shadow item, the live colours are used as they are, with no
                // splicing by sub index and no write-back to the product data.
                final String activeSkuId = BeautyEffectRegistry.getInstance().getSkuId(BeautyMode.FACE_CONTOUR);
                final PaletteHolder sku = this.getSku();
                if (!TextUtils.isEmpty(activeSkuId) && sku.getPaletteId().equalsIgnoreCase(activeSkuId)) {
                    List<ColorValue> colorValues = BeautyEffectRegistry.getInstance().getColors(BeautyMode.FACE_CONTOUR);
                    return colorValues != null && !colorValues.isEmpty() ? Collections.unmodifiableList(colorValues) : super.getPanelItems();
                } else {
                    return super.getPanelItems();
                }
            }
        }

        static class FaceContourPerfectViewHolder extends ColorListAdapter.ColorViewHolder {
            FaceContourPerfectViewHolder(final View itemView) {
                super(itemView);
            }

            static final class FaceContourPerfectColorViewHolder extends FaceContourPerfectPaletteAdapter.FaceContourPerfectViewHolder {
                private final ColorChooserPanel colorChooser;

                FaceContourPerfectColorViewHolder(final View itemView) {
                    super(itemView);

                    final ColorChooserPanel.Builder builder = new ColorChooserPanel.Builder(itemView);
                    // Only the first two chooser slots are used, matching the two-colour previewer
                    // layout.
                    this.colorChooser = builder.setColorIds(ColorChooserPanel.CHOOSER_IDS.subList(0, 2))
                        .setArrowIds(Collections.emptyList())
                        .setNormalDrawable(new BitmapDrawable(Globals.getAppContext().getResources(), FaceContourPaletteAdapter.bitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
                        .setActiveDrawable(new BitmapDrawable(Globals.getAppContext().getResources(), FaceContourPaletteAdapter.bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                        .build();


                    findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
                }

                @Override
                public void updateItems(List<ColorValue> colors) {
                    // Making the row visible again undoes any earlier hiding of the recycled view
                    // once colours arrive.
                    this.colorChooser.setColors(colors);
                    this.itemView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Same header-and-sub layout as EyeShadowSkuPaletteAdapter, but every sub row uses a single
     * SUB_PALETTE type whatever its colour count.
     */
    static final class FaceContourSkuPaletteAdapter extends CameraPaletteAdapter {
        FaceContourSkuPaletteAdapter(Activity activity, final boolean showArrow) {
            super(activity, Arrays.asList(FaceContourSkuPaletteAdapter.ViewType.values()), showArrow);
        }

        @Override
        protected ColorListAdapter.ColorItem createItem(final PaletteHolder item) {
            return createSubItem(item);
        }

        @Override
        public void setItems(final Iterable<PaletteHolder> iterable) {
            // Example: palette ids A, A, B give [default, A, A1, A2, B, B1]. A palette id seen
            // again later adds no new header, and the enter callback is not run.
            List<ColorListAdapter.ColorItem> result = new ArrayList<>();
            final Collection<String> added = new ArrayList<>();

            result.add(defaultItem);
            for (PaletteHolder sku : iterable) {
                if (!added.contains(sku.getPaletteId())) {
                    result.add(new FaceContourSkuItem(sku, ViewType.PALETTE));
                    added.add(sku.getPaletteId());
                }
                result.add(createSubItem(sku));
            }

            replaceItems(result);
        }

        protected CameraPaletteAdapter.FaceContourSkuPaletteAdapter.FaceContourSkuItem createSubItem(final PaletteHolder item) {
            return new FaceContourSkuItem(item, ViewType.SUB_PALETTE);
        }

        @Override
        public int getItemViewType(final int position) {
            if (isDefaultPosition(position)) {
                return ViewType.NONE.ordinal();
            }

            final FaceContourSkuItem item = (FaceContourSkuItem) getItemAt(position);
            return item.type.ordinal();
        }

        /**
         * Returns the first row with the id, which is the palette's header because setItems adds
         * it before that palette's first sub row.
         */
        int indexOfPalette(final String paletteId) {
            for (ColorListAdapter.ColorItem item : items) {
                if (item.getSku().getPaletteId().equals(paletteId)) {
                    return items.indexOf(item);
                }
            }
            return -1;
        }

        void updateSubColors(final List<ColorValue> colors, final String paletteId) {
            for (int position = 0; position < getItemCount(); ++position) {
                FaceContourSkuItem item = (FaceContourSkuItem) getItemAt(position);
                // Only SUB_PALETTE rows of the matching palette get the colours; headers and the
                // default row are skipped.
                if (item.type == ViewType.SUB_PALETTE && paletteId.equals(item.getSku().getPaletteId())) {
                    item.updateItems(colors);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public List<PatternHolder> queryTextures(SkuUnit2 skuUnit) {
            // The same lookup as FaceContourPerfectPaletteAdapter.queryTextures: it uses the first
            // custom row, highlight or contour plus the combined position, and falls back to the
            // unit's patterns when the query yields no ids.
            int skuIndex = this.findFirstCustomPosition();
            if (skuIndex == -1) {
                return Collections.emptyList();
            } else {
                List<PatternHolder> patternHolders = new ArrayList<>();
                int defaultPatternPosition = (skuUnit.getSubTypes().contains(ItemSubType.HIGHLIGHT) ?
                    TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR).getValue();
                int allPatternPosition = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
                List<Integer> partTypes = Arrays.asList(defaultPatternPosition, allPatternPosition);
                List<String> patternIds = (List) PanelDataCenter.queryIds(((ProductDataItem)((ColorListAdapter.ColorItem)this.getItemAt(skuIndex)).getSku().getProductData()).getId(),
                    ((ColorListAdapter.ColorItem)this.getItemAt(skuIndex)).getSku().getSubPaletteKey(), partTypes, null).getValue();
                if (!CollectionUtils.isEmpty(patternIds)) {
                    for (String id : patternIds) {
                        patternHolders.add(new PatternHolder(skuUnit.getSku(), id));
                    }
                }

                return patternHolders.isEmpty() ? skuUnit.getPatterns() : patternHolders;
            }
        }

        @Override
        public void onBindViewHolder(final ColorListAdapter.ColorViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);

            final int selectedIndex = getSelectedPosition();
            final boolean selected = position == selectedIndex;
            // Activated when the row is selected or listed in pairedIndexes. Example: selected 3
            // with pairedIndexes [3, 5] activates rows 3 and 5.
            holder.itemView.setActivated(position == getSelectedPosition() || pairedIndexes.contains(position));

            final FaceContourSkuItem item = (FaceContourSkuItem) getItemAt(position);
            boolean unlocked = item.getSku().isPurchasable()
                || item.getSku().hasFreeSample()
                || item.getSku().hasMoreInfo();
            if (QuickLaunchPreferenceHelper.ConsultationMode.isEnabled()) {
                unlocked &= ConsultationModeUnit.getInstance().isPreviewMode();
            }

            final FaceContourSkuViewHolder holderWrapper = (FaceContourSkuViewHolder)holder;
            holderWrapper.setTitle(FaceContourPaletteAdapter.titleOf(item));
            holderWrapper.setName(FaceContourPaletteAdapter.descriptionOf(item));
            // As in the eye shadow adapter, a description is shown unless the row is both selected
            // and unlocked.
            holderWrapper.setNameVisibility(!TextUtils.isEmpty(FaceContourPaletteAdapter.descriptionOf(item)) && (!selected || !unlocked) ? View.VISIBLE : View.GONE);

            // The default and header rows stop here; only sub rows build a colour chooser.
            if(item.type != ViewType.SUB_PALETTE)
                return;

            List<ColorValue> colors;
            final List<Integer> indexes = item.getSku().getSubColorIndexes();
            // In the branch with no indexes, all colours are used and no marker is touched.
            // Markers are only updated in the indexed branch, for in-range indexes.
            if (CollectionUtils.isEmpty(indexes)) {
                colors = item.getPanelItems();
            } else {
                colors = new ArrayList<>();
                for (int i = 0; i < indexes.size(); ++i) {
                    int index = indexes.get(i);
                    if (index < item.getPanelItems().size()) {
                        colors.add(item.getPanelItems().get(index));
                        holderWrapper.updateColorPicker(i, item, index);
                    }
                }
            }
            // Every bind of a sub row builds a new chooser sized to the colour count.
            holderWrapper.onSubColorsBound(colors);
        }

        /**
         * The type is fixed at construction and drives both the view type and the colour update
         * filter.
         */
        static class FaceContourSkuItem extends ColorListAdapter.ColorItem {
            final ViewType type;

            public FaceContourSkuItem(PaletteHolder sku, ViewType type) {
                super(sku);
                this.type = type;
            }
        }

        /**
         * The constants are handed to the base class in this order, and their ordinals are the
         * view type ids.
         */
        enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final int layoutId = isVideo ?
                        R.layout.item_color_none_video :
                        R.layout.item_color_none_camera;
                    return new FaceContourSkuViewHolder(inflater.inflate(layoutId, parent, false));
                }
            },

            PALETTE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    @SuppressLint("InflateParams") final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_live_face_contour, parent, false);
                    return new FaceContourSkuViewHolder(itemView);
                }
            },

            SUB_PALETTE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    @SuppressLint("InflateParams") final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_face_contour_sub_palette, parent, false);
                    return new FaceContourSkuViewHolder(itemView);
                }
            };
        }

        /**
         * One holder class serves all three row types. Views missing from a layout come back null,
         * and the setters check for that where they can.
         */
        static class FaceContourSkuViewHolder extends ColorListAdapter.ColorViewHolder {
            /**
             * Only two marker slots exist, so updateColorPicker ignores slot indexes of 2 and
             * above.
             */
            private final static List<Integer> colorPickerIds = ImmutableList.of(
                R.id.colorPickerAdjustMarkerIndex1,
                R.id.colorPickerAdjustMarkerIndex2);

            private final TextView nameView;
            private final TextView titleView;
            private View multiColorView;
            private ColorChooserPanel colorChooser;

            FaceContourSkuViewHolder(final View itemView) {
                super(itemView);
                nameView = (TextView) findView(R.id.itemName);
                titleView = (TextView) findView(R.id.itemTitle);
                multiColorView = findView(R.id.paletteMultiColor);
            }

            /**
             * Only the palette header layout has a title view; other rows ignore the title.
             */
            void setTitle(final CharSequence title) {
                if (titleView != null) {
                    titleView.setText(title);
                }
            }

            void setName(final CharSequence name) {
                if (TextUtils.isEmpty(name)) {
                    nameView.setVisibility(View.INVISIBLE);
                } else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(name);
                }
            }

            void setNameVisibility(final int visibility) {
                if (nameView != null) {
                    nameView.setVisibility(visibility);
                }
            }
            @Override
            public void updateItems(List<ColorValue> colors) {
            }
            private void updateColorPicker(final int index, final FaceContourSkuItem item, int colorIndex) {
                if (index >= colorPickerIds.size()) {
                    return;
                }
                // Shown only when ColorPickerBuilder reports the colour index as adjusted;
                // INVISIBLE keeps the marker's space.
                findView(colorPickerIds.get(index)).setVisibility((ColorPickerBuilder.getInstance().isAdjusted(item.getSku().getSkuId(), item.getSku().getPaletteId(), colorIndex)) ? View.VISIBLE : View.INVISIBLE);
            }

            /**
             * The chooser is rebuilt on every bind with one slot per colour, taken from the start
             * of CHOOSER_IDS. Example: 2 colours use the first two ids.
             */
            void onSubColorsBound(final List<ColorValue> colors) {
                ColorChooserPanel.Builder builder = new ColorChooserPanel.Builder(multiColorView);
                colorChooser = builder.setColorIds(ColorChooserPanel.CHOOSER_IDS.subList(0, colors.size()))
                    .setArrowIds(Collections.emptyList())
                    .setNormalDrawable(new BitmapDrawable(Globals.getAppContext().getResources(), FaceContourPaletteAdapter.bitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
                    .setActiveDrawable(new BitmapDrawable(Globals.getAppContext().getResources(), FaceContourPaletteAdapter.bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                    .build();

                if(multiColorView != null){
                    multiColorView.setVisibility(View.VISIBLE);
                }

                if(colorChooser != null){
                    colorChooser.setColors(colors);
                    // A single-colour sub palette hides the second chooser and its marker
                    // completely.
                    if(colors.size() == 1){
                        colorChooser.getRootView().findViewById(R.id.colorChooser2).setVisibility(View.GONE);
                        findView(R.id.colorPickerAdjustMarkerIndex2).setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * A single-column list: the default row, then one eyelash row per holder, each showing its
     * display name as the title and the item name below it.
     */
    static class EyelashesAdapter extends CameraPaletteAdapter {
        EyelashesAdapter(Activity activity, final boolean showArrow) {
            super(activity, Arrays.asList(EyelashesAdapter.ViewType.values()), showArrow);
        }

        @Override
        public int getItemViewType(final int position) {
            return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PALETTE).ordinal();
        }

        @Override
        public void onBindViewHolder(final ColorListAdapter.ColorViewHolder holder, final int position) {
            // The holder casts here work because both view types create EyelashesViewHolder.
            super.onBindViewHolder(holder, position);
            ((EyelashesViewHolder) holder).bind(getItemAt(position));
        }

        public enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
            NONE {
                @Override
                public EyelashesViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final int layoutId = isVideo ?
                        R.layout.item_color_none_video :
                        R.layout.item_color_none_camera;
                    return new EyelashesViewHolder(inflater.inflate(layoutId, parent, false));
                }
            },

            PALETTE {
                @Override
                public EyelashesViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new EyelashesViewHolder(inflater.inflate(R.layout.item_template_eyelash_sku, parent, false));
                }
            }
        }

        /**
         * Field initializers run after super(itemView), so findView already has the item view to
         * search.
         */
        static class EyelashesViewHolder extends ColorListAdapter.ColorViewHolder {
            private final TextView nameView = (TextView) findView(R.id.panel_beautify_template_name);
            private final TextView titleView = (TextView) findView(R.id.itemTitle);
            private final View closeIcon = findView(R.id.panel_beautify_template_close_icon);
            private final View newIcon;

            EyelashesViewHolder(final View itemView) {
                super(itemView);
                // The close and new icons are always hidden in this panel, so a recycled row never
                // shows them.
                closeIcon.setVisibility(View.GONE);
                newIcon = findView(R.id.panel_beautify_template_new_icon);
                newIcon.setVisibility(View.GONE);
            }

            void setName(final CharSequence name) {
                nameView.setText(name);
            }

            void setTitle(final CharSequence title) {
                titleView.setText(title);
            }

            final void setNameVisibility(final int visibility) {
                if (nameView != null) {
                    nameView.setVisibility(visibility);
                }
            }

            void bind(final ColorListAdapter.ColorItem item) {
                // The title comes from the eyelash panel data for the SKU. The name is hidden when
                // it is empty.
                setTitle(LiveEyelashesPaletteAdapter.getPanelData(item.getSku()).getDisplayName());
                setName(item.getName());
                setNameVisibility(TextUtils.isEmpty(item.getName()) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Hair dye rows: a default row, single-colour rows showing a texture image, and two-colour
     * rows whose combined drawable is decoded in the background.
     */
    static class LiveHairPaletteAdapter extends CameraPaletteAdapter {
        /**
         * Holds the decode subscription of each bound two-colour row. Clearing it on detach
         * disposes them all so no background is set afterwards.
         */
        private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

        @SuppressLint("CheckResult")
        @Override
        public void setItems(final Iterable<PaletteHolder> list) {
            // toItems builds the rows and the element it puts at position 0 is replaced by
            // defaultItem. The base setItems is not called, so the enter callback does not run.
            List items = toItems(list);
            items.set(0, defaultItem);
            replaceItems(items);
        }

        LiveHairPaletteAdapter(Activity activity, final boolean showArrow) {
            super(activity, Arrays.asList(LiveHairPaletteAdapter.ViewType.values()), showArrow);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            // CompositeDisposable.clear disposes every pending decode but keeps the container
            // usable, so attaching again works.
            disposables.clear();
        }

        @Override
        public void onBindViewHolder(final ColorListAdapter.ColorViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);

            if (getItemViewType(position) == LiveHairPaletteAdapter.ViewType.TWO_COLORS.ordinal()) {
                final LiveHairPaletteAdapter.LiveHairViewHolder holderWrapper =
                    (LiveHairPaletteAdapter.LiveHairViewHolder) holder;
                // The row's previous decode is cancelled and its background cleared before a new
                // task starts. Otherwise a slow old task could set the wrong drawable on a
                // recycled row.
                holderWrapper.cancelTask();
                holderWrapper.bindTwoColors(this, getItemAt(position).getPanelItems());
            } else {
                final LiveHairPaletteAdapter.LiveHairViewHolder holderWrapper =
                    (LiveHairPaletteAdapter.LiveHairViewHolder) holder;
                holderWrapper.bindColor(this, getItemAt(position));
            }
        }

        private boolean isTwoColors(final int position) {
            // A row is two-coloured exactly when its data holds two colours; any other count uses
            // the single-colour layout.
            return getItemAt(position).getSku().getData().getColorCount() == 2;
        }

        @Override
        public int getItemViewType(final int position) {
            final ViewType viewType = isDefaultPosition(position) ?
                ViewType.NONE :
                (isTwoColors(position) ? ViewType.TWO_COLORS : ViewType.COLOR);
            return viewType.ordinal();
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
            NONE {
                @Override
                public LiveHairViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    // The none hair layout depends on the video flag; isLarge is not used here.
                    final int layoutId = isVideo ?
                        R.layout.item_color_none_hair :
                        R.layout.item_color_none_hair_dye_camera;
                    return new LiveHairViewHolder.NoneHairViewHolder(inflater.inflate(layoutId, parent, false));
                }
            },

            COLOR {
                @Override
                public LiveHairViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    final int layoutId =
                        isLarge ?
                            R.layout.item_color_hair_dye_large :
                            R.layout.item_color_hair_dye_camera;

                    return new LiveHairViewHolder.ColorHairViewHolder(inflater.inflate(layoutId, parent, false));
                }
            },

            TWO_COLORS {
                @Override
                public LiveHairViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    final int layoutId = isLarge ?
                        R.layout.item_two_colors_hair_dye_large :
                        R.layout.item_two_colors_hair_dye_camera;
                    return new LiveHairViewHolder.TwoColorsHairViewHolder(inflater.inflate(layoutId, parent, false));
                }
            }
        }

        static class LiveHairViewHolder extends ColorListAdapter.ColorViewHolder {
            public LiveHairViewHolder(final View itemView) {
                super(itemView);

                // Follows the current rotation of the palette.
                if (1 == Configurations.getLayoutOrientation()) {
                    itemView.setRotation(90);
                } else if (3 == Configurations.getLayoutOrientation()) {
                    itemView.setRotation(270);
                } else {
                    itemView.setRotation(0);
                }
            }

            /**
             * The hooks below are no-ops in the base holder. Each subclass overrides only the one
             * it needs, so bind can call them without knowing the exact holder class.
             */
            @SuppressWarnings("UnusedParameters")
            void bindTwoColors(
                final LiveHairPaletteAdapter adapter,
                final List<ColorValue> colorValueList) {}

            @SuppressWarnings("UnusedParameters")
            void bindColor(final CameraPaletteAdapter adapter, final ColorListAdapter.ColorItem item) {}

            void cancelTask() {}

            private static class NoneHairViewHolder extends LiveHairViewHolder {
                public NoneHairViewHolder(final View itemView) {
                    super(itemView);
                }
            }

            private static class ColorHairViewHolder extends LiveHairViewHolder {
                final ImageView colorTexture;

                public ColorHairViewHolder(final View itemView) {
                    super(itemView);
                    colorTexture = (ImageView) itemView.findViewById(R.id.colorItemColorTexture);
                }

                @Override
                void bindColor(
                    final CameraPaletteAdapter adapter,
                    final ColorListAdapter.ColorItem item) {
                    // The old image is cleared first so a recycled row never shows another
                    // colour's texture, even when this item has none.
                    colorTexture.setImageBitmap(null);

                    if (item.getSku().getColors().isEmpty()) {
                        return;
                    }

                    final ColorValue colorValue = (ColorValue) item.getSku().getColors().get(0);
                    // Only the first colour's texture is loaded, with a cross-fade.
                    // Glide.with(activity) ties the load to that activity's lifecycle.
                    Glide.with(adapter.getActivity()).load(ColorImageUrls.getImagePath(colorValue.getTextureId(), colorValue
                        .getTextureName())).transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade()).into(colorTexture);
                }
            }

            private static class TwoColorsHairViewHolder extends LiveHairViewHolder {

                /**
                 * One scheduler backed by one pool, shared by all two-colour holders of every
                 * adapter instance.
                 */
                private static final io.reactivex.Scheduler scheduler = io.reactivex.schedulers.Schedulers.from(createExecutor());

                private final View twoColorView;

                TwoColorsHairViewHolder(final View itemView) {
                    super(itemView);
                    twoColorView = findView(R.id.twoColorView);
                }

                @Override
                void bindTwoColors(
                    final LiveHairPaletteAdapter adapter,
                    final List<ColorValue> colorValueList) {
                    // Wrapping the decode in a FutureTask lets it be cancelled with an interrupt,
                    // which the callable checks between decodes.
                    final FutureTask<Optional<TwoBitmapDrawable>> task = new FutureTask<>(
                        new LiveHairViewHolder.TwoColorsHairViewHolder.DrawableTaskCallable(
                            colorValueList));
                    // Decodes the textures off the main thread and sets them as background.
                    final io.reactivex.disposables.Disposable disposable = io.reactivex.Observable
                        .fromCallable((Callable<Optional<TwoBitmapDrawable>>) () -> runTask(task))
                        .subscribeOn(scheduler)
                        .filter((io.reactivex.functions.Predicate<Optional<TwoBitmapDrawable>>) Optional::isPresent)
                        .map(Optional::get)
                        .doOnDispose(() -> {
                            cancelFutureTask(task);
                        })
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                            (io.reactivex.functions.Consumer<TwoBitmapDrawable>) twoColorView::setBackground,
                            (io.reactivex.functions.Consumer<Throwable>) e -> logError(task, e));

                    // The previous subscription was already disposed by cancelTask; delete only
                    // takes it out of the composite without disposing it again.
                    final Object previous = twoColorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
                    if (previous != null) {
                        adapter.disposables.delete((io.reactivex.disposables.Disposable) previous);
                    }
                    // The tag keeps the newest subscription so the next bind or cancelTask can
                    // find and dispose it.
                    twoColorView.setTag(R.id.LiveHairDyeSkuSetDrawableTask, disposable);
                    adapter.disposables.add(disposable);
                }

                private static Optional<TwoBitmapDrawable> runTask(
                    final FutureTask<Optional<TwoBitmapDrawable>> task) throws Exception {
                    // Runs the callable on the current pool thread. A task cancelled before it
                    // starts does nothing and yields absent; get rethrows a failure of the
                    // callable as an ExecutionException.
                    task.run();

                    if (task.isCancelled()) {
                        return Optional.absent();
                    }

                    return task.get();
                }

                private static void cancelFutureTask(final FutureTask<Optional<TwoBitmapDrawable>> task)
                    throws Exception {
                    // Passing true interrupts the pool thread if it is running, which
                    // checkInterrupted turns into an InterruptedException.
                    task.cancel(true);
                }

                private static void logError(
                    final FutureTask<Optional<TwoBitmapDrawable>> task,
                    final Throwable e) throws Exception {
                    // Failures after cancellation are expected and not logged; all other failures
                    // are.
                    if (!task.isCancelled()) {
                        Log.e("LiveHairPaletteAdapter", "Prepare drawable failed", e);
                    }
                }

                @Override
                void cancelTask() {
                    final Object lock = twoColorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
                    if (lock != null) {
                        ((io.reactivex.disposables.Disposable) lock).dispose();
                    }

                    // The background is cleared so the row stays blank until the new drawable
                    // arrives.
                    twoColorView.setBackground(null);
                }

                private static Executor createExecutor() {
                    // Twice the processor count minus one. Example: 4 processors give 7 threads,
                    // and 1 processor gives 1. The queue has no bound, and allowCoreThreadTimeOut
                    // lets even core threads exit after 10 idle seconds.
                    final int numberOfThreads = Runtime.getRuntime().availableProcessors() * 2 - 1;
                    final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                        numberOfThreads,
                        numberOfThreads,
                        10,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(),
                        new ThreadFactories() {
                            @Override
                            protected String getNamePrefix() {
                                return "LiveHairDyeSkuSetDrawableExecutor#";
                            }
                        });
                    executor.allowCoreThreadTimeOut(true);
                    return executor;
                }

                private static final class DrawableTaskCallable implements Callable<Optional<TwoBitmapDrawable>> {
                    private final List<ColorValue> colors;

                    DrawableTaskCallable(final List<ColorValue> colors) {
                        this.colors = colors;
                    }

                    /**
                     * Called before and between the decodes, so a cancelled task stops at the next
                     * checkpoint rather than decoding every file.
                     */
                    private static void checkInterrupted() throws InterruptedException {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("Task might be canceled.");
                        }
                    }

                    @Override
                    public Optional<TwoBitmapDrawable> call()
                        throws Exception {
                        checkInterrupted();
                        // Returns absent for a null or empty list, so nothing is set; otherwise
                        // colours 0 and 1 are read.
                        if (CollectionUtils.isEmpty(colors)) {
                            Log.d("LiveHairPaletteAdapter", "No color can be used.");
                            return Optional.absent();
                        }

                        // BitmapFactory.decodeFile returns null when a file cannot be decoded, and
                        // such a null is passed into the drawable unchanged.
                        Bitmap resource0 = BitmapFactory.decodeFile(
                            ColorImageUrls.getImagePath(colors.get(0).getTextureId(), colors.get(0).getTextureName()));
                        checkInterrupted();
                        Bitmap resource1 = BitmapFactory.decodeFile(
                            ColorImageUrls.getImagePath(colors.get(1).getTextureId(), colors.get(1).getTextureName()));
                        checkInterrupted();
                        return Optional.of(new TwoBitmapDrawable(resource0, resource1));
                    }
                }
            }
        }
    }

    /**
     * Adds lipstick textures and holographic colour info to the ex palette rows.
     */
    static class LiveLipstickPaletteAdapter extends LivePaletteExAdapter {
        /**
         * Both fields are set together by setTexture and applied to every row on the next bind.
         */
        BitmapDrawable texture;
        String currentSkuId = "";
        /**
         * Loads holographic lipstick info per colour id the first time it is asked for and keeps
         * it; refreshCache loads an entry again.
         */
        private final LoadingCache<String, LipstickColorInfo> lipstickCache = CacheBuilder.newBuilder()
            .build(CacheLoader.from(LiveLipstickPaletteAdapter::queryHolographic));

        private static LipstickColorInfo queryHolographic(final String colorId) {
            return PanelDataCenter.queryLipstickColorInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getValue(), colorId);
        }


        LiveLipstickPaletteAdapter(Activity activity, final boolean showArrow) {
            super(activity, showArrow);
        }

        @Override
        public void onBindViewHolder(final ColorListAdapter.ColorViewHolder holder, final int position) {
            // The current SKU id is written into the row's holder before the base binding runs, so
            // that binding and bindItem both see it.
            getItemAt(position).getSku().setSkuId(currentSkuId);
            super.onBindViewHolder(holder, position);
            holder.updateGradient(getItemAt(position).getSku());
            LipstickPaletteAdapter.bindItem(holder, getItemAt(position).getSku(), texture, lipstickCache);
        }

        public void setTexture(String path, String skuId) {
            // The drawable comes from the activity's image loader. The rebind then shows the new
            // texture and SKU id on every row.
            texture = ActivityImageLoader.getInstance(getActivity()).getDrawable(path);
            currentSkuId = skuId;
            notifyDataSetChanged();
        }

        void refreshCache(final String colorId) {
            // Guava's refresh loads the value again; while it loads, reads return the old value if
            // there is one.
            lipstickCache.refresh(colorId);
        }
    }

    /**
     * Two view types on the ex layouts: NONE for the default position and COLOR for all others.
     */
    static class LivePaletteExAdapter extends CameraPaletteAdapter {
        LivePaletteExAdapter(Activity activity, final boolean showArrow) {
            super(activity, Arrays.asList(LivePaletteExAdapter.ViewType.values()), showArrow);
        }

        @Override
        public int getItemViewType(final int position) {
            final LivePaletteExAdapter.ViewType viewType = isDefaultPosition(position) ?
                LivePaletteExAdapter.ViewType.NONE :
                LivePaletteExAdapter.ViewType.COLOR;
            return viewType.ordinal();
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    // Both layouts switch on the static video flag when a holder is created.
                    final int layoutId = isVideo ?
                        R.layout.item_color_none_ex_video :
                        R.layout.item_color_none_ex_camera;
                    return new ColorListAdapter.ColorViewHolder(inflater.inflate(layoutId, parent, false));
                }
            },

            COLOR {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    final int layoutId = isVideo ?
                        R.layout.item_color_ex_video :
                        R.layout.item_color_ex_camera;
                    return new ColorListAdapter.ColorViewHolder(inflater.inflate(layoutId, parent, false));
                }
            }
        }
    }

    /**
     * The plain colour palette: NONE for the default position, COLOR for all others, with camera
     * or video layouts.
     */
    protected static class LivePaletteAdapter extends CameraPaletteAdapter {
        public LivePaletteAdapter(Activity activity, final boolean showArrow) {
            super(activity, Arrays.asList(LivePaletteAdapter.ViewType.values()), showArrow);
        }

        @Override
        public int getItemViewType(final int position) {
            final LivePaletteAdapter.ViewType viewType = isDefaultPosition(position) ?
                LivePaletteAdapter.ViewType.NONE :
                LivePaletteAdapter.ViewType.COLOR;
            return viewType.ordinal();
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    // Uses the same none layouts as the SKU adapters, unlike the ex variant.
                    final int layoutId = isVideo ?
                        R.layout.item_color_none_video :
                        R.layout.item_color_none_camera;
                    return new ColorListAdapter.ColorViewHolder(inflater.inflate(layoutId, parent, false));
                }
            },

            COLOR {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(
                    final LayoutInflater inflater,
                    final ViewGroup parent) {
                    final int layoutId = isVideo ?
                        R.layout.item_color_video :
                        R.layout.item_color_camera;
                    return new ColorListAdapter.ColorViewHolder(inflater.inflate(layoutId, parent, false));
                }
            }
        }
    }

    /**
     * Builds the rows straight from toItems with no default row replacement, and does not run the
     * enter callback.
     */
    static class LiveColorPaletteAdapter extends LivePaletteAdapter {
        LiveColorPaletteAdapter(Activity activity, final boolean showArrow) {
            super(activity, showArrow);
        }

        @Override
        public void setItems(final Iterable<PaletteHolder> list) {
            replaceItems(toItems(list));
        }

        @Override
        public int getItemViewType(final int i) {
            // The same mapping as LivePaletteAdapter, repeated here.
            final LivePaletteAdapter.ViewType viewType = isDefaultPosition(i) ?
                LivePaletteAdapter.ViewType.NONE :
                LivePaletteAdapter.ViewType.COLOR;
            return viewType.ordinal();
        }
    }

    /**
     * A palette with no default row, where every position is a COLOR row.
     */
    protected static final class LiveColorOnlyPaletteAdapter extends LivePaletteAdapter {
        LiveColorOnlyPaletteAdapter(Activity activity, final boolean showArrow) {
            super(activity, showArrow);
        }

        @Override
        public int getItemViewType(final int i) {
            // Every position maps to COLOR with no default check, which holds because
            // setItemsWithoutDefault leaves no default row.
            return ViewType.COLOR.ordinal();
        }

        @Override
        public void setItems(final Iterable<PaletteHolder> list) {
            setItemsWithoutDefault(list);
            // The base setItems is skipped, so the enter callback is run here to keep the same
            // order: items first, then the callback.
            getEnterRunnable().run();
        }
    }
}
