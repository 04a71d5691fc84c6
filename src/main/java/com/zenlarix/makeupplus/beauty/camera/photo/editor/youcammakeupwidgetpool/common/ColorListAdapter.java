/*
 * Binds makeup palette rows to color swatch cells in a RecyclerView. The adapter turns palette
 * holders into ColorItem rows through the subclass's createItem. On each bind it pushes the row's
 * colors, name, hot icon, consultation mark and text size into a ColorViewHolder. When the host is
 * a BaseFragmentActivity and a row has no colors yet, the colors are loaded on a background
 * scheduler. They are written back to both the row and the holder on the main thread, but only
 * while that holder still sits at the same position. ColorViewHolder draws one to four colors in a
 * single view and tolerates child views that a layout leaves out.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import widget.MultiColorView;
import widget.TintableImageView;
import widget.TwoColorGradientView;

/**
 * Generic over the row type and the holder type, so subclasses choose their own cells. Selection
 * is single, and the selected position is read from the base adapter through getSelectedPosition.
 */
public abstract class ColorListAdapter<ITEM extends ColorListAdapter.ColorItem, VH extends ColorListAdapter.ColorViewHolder> extends ProductItemAdapter<ITEM, VH> {

    /**
     * Shorthand that passes true for the ad flag, which is handed unchanged to ProductItemAdapter.
     */
    public ColorListAdapter(final Activity activity, final List<? extends ViewHolderFactories.ViewTypeFactory<VH>> viewTypeFactories) {
        this(activity, viewTypeFactories, true);
    }

    public ColorListAdapter(final Activity activity, final List<? extends ViewHolderFactories.ViewTypeFactory<VH>> viewTypeFactories, final boolean ad) {
        super(activity, viewTypeFactories, ad);
    }

    /**
     * Grid column count, 1 until setSpanCount changes it. It is read only in
     * onAttachedToRecyclerView, so a new value reaches the layout manager when the adapter is next
     * attached to a RecyclerView.
     */
    private int spanCount = 1;

    /** The columns of a grid the swatches are laid out in; refreshLayout applies it. */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    /** The swatches are bound again; a grid list takes spanCount when the adapter is set on it. */
    public void refreshLayout() {
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only a GridLayoutManager has columns; a linear or other layout manager is left
        // untouched.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spanCount);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // The base bind runs first, so the swatch, name and badges set below are applied on top of
        // whatever ProductItemAdapter sets.
        super.onBindViewHolder(holder, position);

        final ITEM item = getItemAt(position);

        final List<YMKPrimitiveData.ColorValue> colors = item.getItems();
        // Asynchronous loading needs a BaseFragmentActivity, which owns the subscription through
        // addDisposable. Any other host reads colors synchronously through getItemColors.
        final boolean isUpdateColorAsync = (getActivity() instanceof BaseFragmentActivity);
        if (isUpdateColorAsync) {

            // A null or empty list means this row's colors have not been loaded yet. Once
            // applyUpdatedColors stores them on the row, later binds take the else branch and skip
            // the query.
            if (CollectionUtils.isEmpty(colors)) {
                BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

                // The result is copied into a new ArrayList. The query runs on the background
                // scheduler and the callback runs on the main thread, where views may be touched.
                // Errors go to the shared error consumer, and the holder keeps whatever it last
                // drew.
                activity.addDisposable(item.getSku().getColorsAsync().map(ArrayList<YMKPrimitiveData.ColorValue>::new)
                        .subscribeOn(AppContext.BACKGROUND_SCHEDULER)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(colorList -> applyUpdatedColors(holder, position, colorList), RxSchedulers.ERROR_CONSUMER));
            } else {
                // Colors already stored on the row are drawn at once, with no query.
                holder.updateItems(item.getItems());
            }
        } else {
            holder.updateItems(getItemColors(item));
        }

        // Update Item
        holder.setSerialNumber(item.getSkuName());
        // The serial number is shown only when shouldShowConsultationMark allows it; otherwise
        // GONE removes it from the layout.
        holder.setSerialNumberVisibility(shouldShowConsultationMark(position) ? View.VISIBLE : View.GONE);
        holder.setHotIconVisible(item.getSku().isPromoted());
        // The text size comes from the color picker singleton, keyed by SKU guid and palette guid,
        // and setSerialTextSize applies it in pixels.
        holder.setSerialTextSize(ColorPickerBuilder.getInstance().getTextSize(getItemAt(position).getSku().getSkuGuid(), getItemAt(position).getPaletteGuid()));
    }

    /**
     * Callback for the asynchronous color load. Besides the position check, the row of the none
     * palette is skipped, so it never takes colors from the query. When the result is accepted, it
     * is stored on the row first, so later binds reuse it, and is then drawn.
     */
    private void applyUpdatedColors(final VH holder, final int position, final List<YMKPrimitiveData.ColorValue> colors) throws Exception {
        // ignore results for a holder that has been rebound to another position
        if (holder.getAdapterPosition() == position && !getItemAt(position).getPaletteGuid().equals(YMKPrimitiveData.Palette.NONE.getGuid())) {
            getItemAt(position).setItems(colors);
            holder.updateItems(colors);
        }
    }

    @Deprecated
    protected List<YMKPrimitiveData.ColorValue> getItemColors(final ITEM item) {
        // Synchronous color source for hosts that are not a BaseFragmentActivity; subclasses may
        // override it to supply other colors.
        return item.getSku().getColors();
    }

    /**
     * True when this is the selected row and its cached SKU data offers a purchase, a free sample
     * or more info. With quick launch on, consultation preview mode must also be active.
     * shouldShowConsultationMark uses the result to hide the number on such a row.
     */
    private boolean isSelectedWithBadge(final int position) {
        final int selectedPosition = getSelectedPosition();
        final boolean itemSelected = (position == selectedPosition);
        final SkuUnit2.CachedItem<?> cachedItem = getItemAt(position).getCachedItem();

        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {

            //quick launch enabled
            return itemSelected &&
                    ConsultationModeUnit.getInstance().isPreviewMode() &&
                    (cachedItem.isPurchasable() || cachedItem.hasFreeSample() || cachedItem.hasMoreInfo());

        } else {

            //quick launch disabled
            return itemSelected && (cachedItem.isPurchasable() || cachedItem.hasFreeSample() || cachedItem.hasMoreInfo());

        }
    }

    /**
     * With quick launch off, the mark is never shown. With it on, the brand config must enable
     * color numbers and isSelectedWithBadge must be false for this row. Example: the selected row
     * whose SKU is purchasable, in preview mode, hides its number.
     */
    private boolean shouldShowConsultationMark(final int position) {
        final boolean isItemSelected = isSelectedWithBadge(position);

        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {

            //Open Quick Launch
            return ConsultationModeUnit.getCurrentBrandConfig().isShowColorNumber() &&
                    !isItemSelected;

        } else {

            //No Quick Launch
            return false;

        }
    }

    @Deprecated
    @UiThread
    public void setItems(@NonNull final Iterable<SkuUnit2.PaletteHolder> items) {
        // Replaces the whole list; each holder becomes one row through createItem, in input order.
        replaceItems(toItems(items));
    }

    /**
     * A swatch list keeps one selection at most.
     */
    public boolean isMultiSelect() {
        return false;
    }

    /**
     * The selected position as a collection: empty when nothing is selected.
     */
    public Collection<Integer> getSelectedPositions() {
        return hasSelection() ? Collections.singletonList(getSelectedPosition()) : Collections.<Integer>emptyList();
    }

    /**
     * Builds a new modifiable ArrayList, so a caller can insert extra rows, as
     * DefaultColorListAdapter does with its default row at index 0. An empty iterable gives an
     * empty list.
     */
    protected final List<ITEM> toItems(@NonNull final Iterable<SkuUnit2.PaletteHolder> items) {
        final List<ITEM> newList = new ArrayList();
        for (final SkuUnit2.PaletteHolder item : items) {
            newList.add(createItem(item));
        }
        return newList;
    }

    /**
     * Called once for each palette holder by toItems; must not return null.
     */
    @NonNull
    protected abstract ITEM createItem(@NonNull final SkuUnit2.PaletteHolder item);

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Classes
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static class ColorItem extends ProductItemAdapter.SkuItem {

        public ColorItem(@NonNull final SkuUnit2.PaletteHolder item) {
            super(item);
        }

        /**
         * The palette this row stands for: the holder the item was built from.
         */
        public SkuUnit2.PaletteHolder getPalette() {
            return getSku();
        }

        /**
         * The palette's colours, as its holder reads them.
         */
        public List<YMKPrimitiveData.ColorValue> getColors() {
            return getSku().getColors();
        }

        /**
         * The row's main colour: the first of the palette's colours, or null when it has none.
         */
        public YMKPrimitiveData.ColorValue getData() {
            final List<YMKPrimitiveData.ColorValue> colors = getColors();
            // Returns null both for a null list and for an empty one; with two or more colors,
            // only the first is returned.
            return colors == null || colors.isEmpty() ? null : colors.get(0);
        }
    }

    /**
     * Child views are looked up once in the constructor. Every setter except setGradientColors and
     * setGradientVisible returns early when its view was not found, so layouts may leave those
     * views out.
     */
    public static class ColorViewHolder extends ProductItemAdapter.ItemViewHolder {

        /**
         * Protected so subclasses can draw on the swatch directly.
         */
        protected final MultiColorView colorView;
        private final TintableImageView maskView;
        private final View hotIcon;
        private final TextView serialNumberText;
        private final TwoColorGradientView gradientView;
        private final TintableImageView noneIconView;

        private final View glossView;
        private final View adjustMarkerView;

        public ColorViewHolder(@NonNull final View view) {
            this(view, true);
        }

        /**
         * setupRoundCorner is passed straight to the base holder.
         */
        public ColorViewHolder(@NonNull final View view, boolean setupRoundCorner) {
            super(view, setupRoundCorner);

            // rotate the view holder to match the UI layout
            if (1 == Configurations.getLayoutOrientation()) {
                view.setRotation(90.0f);
            } else if (3 == Configurations.getLayoutOrientation()) {
                view.setRotation(270.0f);
            } else {
                view.setRotation(0.0f);
            }

            // The setters below treat a null view as absent from the layout.
            colorView = (MultiColorView) findView(R.id.colorItemColor);
            maskView = (TintableImageView) findView(R.id.colorItemMask);
            hotIcon = findView(R.id.colorItemHotIcon);
            serialNumberText = (TextView) findView(R.id.colorItemSerialNumber);
            gradientView = (TwoColorGradientView) findView(R.id.colorItemGradientColor);
            noneIconView = (TintableImageView) findView(R.id.btn_livecam_none);

            glossView = findView(R.id.colorGlossMask);
            adjustMarkerView = findView(R.id.colorPickerAdjustMarker);
        }

        public final void setMaskBitmap(@NonNull final Bitmap bitmap) {
            if (maskView == null) {
                return;
            }
            // Wraps the bitmap with the mask view's resources, so the drawable uses the screen
            // density, then goes through setMaskDrawable.
            setMaskDrawable(new BitmapDrawable(maskView.getContext().getResources(), bitmap));
        }

        public final void setMaskDrawable(@NonNull final Drawable drawable) {
            if (maskView == null) {
                return;
            }

            maskView.setImageDrawable(drawable);
            maskView.refreshTint();
        }

        public final void setMaskBitmapTinted(@NonNull final Bitmap bitmap, @ColorInt final int tintColor) {
            if (maskView == null) {
                return;
            }
            maskView.setImageBitmap(bitmap);
            // Unlike setMaskDrawable, this tints with one explicit color instead of calling
            // refreshTint.
            maskView.setColorFilter(ColorStateList.valueOf(tintColor));
        }

        public final void setGlossBitmap(@NonNull final Bitmap bitmap) {
            if (glossView == null) {
                return;
            }
            // The gloss is drawn as the view's background and made visible; hideGloss removes it
            // from the layout again.
            glossView.setBackground(new BitmapDrawable(glossView.getContext().getResources(), bitmap));
            glossView.setVisibility(View.VISIBLE);
        }

        public final void hideGloss() {
            if (glossView == null) {
                return;
            }
            glossView.setVisibility(View.GONE);
        }

        /**
         * Shows one color, as updateItems does with a single color.
         */
        public void setColor(@ColorInt final int color) {
            updateItems(Collections.singletonList(new YMKPrimitiveData.ColorValue(color)));
        }

        /**
         * Draws one swatch from up to four colors. Only the single-color case recolors the serial
         * number; with two to four colors the multi-color view shares out the swatch and the text
         * keeps its previous color.
         */
        public void updateItems(@NonNull final List<YMKPrimitiveData.ColorValue> colorValues) {
            if (colorView == null) {
                return;
            }

            final int count = colorValues.size();

            switch (count) {
                case 1: {
                    YMKPrimitiveData.ColorValue color = colorValues.get(0);
                    // The text color follows this color, so the number stays readable on very
                    // light swatches.
                    updateSerialTextColor(color);
                    colorView.setBackgroundColor(color.getColor());
                    break;
                }

                case 2: {
                    YMKPrimitiveData.ColorValue color1 = colorValues.get(0);
                    YMKPrimitiveData.ColorValue color2 = colorValues.get(1);
                    colorView.setColors(color1.getColor(), color2.getColor());
                    break;
                }

                case 3: {
                    YMKPrimitiveData.ColorValue color1 = colorValues.get(0);
                    YMKPrimitiveData.ColorValue color2 = colorValues.get(1);
                    YMKPrimitiveData.ColorValue color3 = colorValues.get(2);
                    colorView.setColors(color1.getColor(), color2.getColor(), color3.getColor(), 0.8f);
                    break;
                }

                case 4: {
                    YMKPrimitiveData.ColorValue color1 = colorValues.get(0);
                    YMKPrimitiveData.ColorValue color2 = colorValues.get(1);
                    YMKPrimitiveData.ColorValue color3 = colorValues.get(2);
                    YMKPrimitiveData.ColorValue color4 = colorValues.get(3);
                    colorView.setColors(color1.getColor(), color2.getColor(), color3.getColor(), color4.getColor());
                    break;
                }

                default: {
                    // Covers both an empty list and five or more colors: the swatch becomes
                    // transparent.
                    colorView.setBackgroundColor(Color.TRANSPARENT);
                    break;
                }
            }
        }

        /**
         * Gray text is used only when all three channels are at least 230. Example: (240, 235,
         * 231) gives gray (138, 138, 138), while (240, 229, 255) or a null color gives
         * getDefaultSerialColor.
         */
        public void updateSerialTextColor(@Nullable YMKPrimitiveData.ColorValue color) {
            if (serialNumberText == null) {
                return;
            }

            final int serialTextColor;
            if (null == color
                    || (color.getRed() < 230)
                    || (color.getGreen() < 230)
                    || (color.getBlue() < 230)) {
                serialTextColor = getDefaultSerialColor();
            } else {
                serialTextColor = Color.rgb(138, 138, 138);
            }
            serialNumberText.setTextColor(serialTextColor);
        }

        /**
         * Subclasses override this to change the text color used on darker swatches and when no
         * color is known.
         */
        protected int getDefaultSerialColor() {
            return Color.WHITE;
        }


        protected final void setHotIconVisible(final boolean isVisible) {
            if (hotIcon == null) {
                return;
            }

            // GONE removes the icon from the layout rather than only hiding it.
            hotIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        final void setSerialNumber(@NonNull final String name) {
            if (serialNumberText == null) {
                return;
            }

            // A name equal to "null", in any letter case, leaves the text as it was instead of
            // showing that word.
            if (!"null".equalsIgnoreCase(name)) {
                serialNumberText.setText(name);
            }
        }

        public final void setSerialNumberVisibility(final int visibility) {
            if (serialNumberText == null) {
                return;
            }
            serialNumberText.setVisibility(visibility);
        }

        public final void setSerialTextSize(final int fontSize) {
            if (serialNumberText == null) {
                return;
            }
            // The size is taken in raw pixels, not scaled pixels, so callers must pass a pixel
            // value.
            serialNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }

        public final void setSerialTypeface(@NonNull final Typeface typeface) {
            if (serialNumberText == null) {
                return;
            }
            serialNumberText.setTypeface(typeface);
        }

        void setGradientColors(@ColorInt final int leftColor, @ColorInt final int rightColor) {
            gradientView.setColors(leftColor, rightColor);
        }

        void setGradientVisible(final boolean isOpaque) {
            // INVISIBLE rather than GONE keeps the gradient's space in the layout.
            gradientView.setVisibility(isOpaque ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Shows a gradient only for a palette with at least two colors whose lipstick style exists
         * and is not solid. It uses the first color on the left and the second on the right, and
         * hides the gradient in every other case.
         */
        public void updateGradient(@NonNull final SkuUnit2.PaletteHolder item) {
            if (item.getColors().size() < 2) {
                // the gradient needs at least two colors
                setGradientVisible(false);
                return;
            }

            final YMKPrimitiveData.LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyle(item.getPaletteGuid());
            if (lipstickStyle == null || lipstickStyle.getType().isSolid()) {
                setGradientVisible(false);
                return;
            }

            setGradientColors(item.getColors().get(0).getColor(), item.getColors().get(1).getColor());
            setGradientVisible(true);
        }

        public void setNoneIconTint(@ColorInt final int tintColor) {
            // The none icon is optional; without it the call does nothing.
            if (noneIconView != null) {
                final ColorStateList tintList = ColorStateList.valueOf(tintColor);
                noneIconView.setColorFilter(tintList);
            }
        }

        //region adjust indicator

        void setAdjustMarkerVisible(final boolean visible) {
            if (adjustMarkerView == null) {
                return;
            }
            // GONE removes the marker from the layout when it is hidden.
            adjustMarkerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        //endregion
    }
}
