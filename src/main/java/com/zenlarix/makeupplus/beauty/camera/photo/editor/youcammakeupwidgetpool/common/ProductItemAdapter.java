/*
 * Base adapter for lists whose items each wrap a SKU palette, adding SKU lookup, accessibility
 * labels and per-item color data on top of ItemBase. Lookups by palette present the adapter's
 * items as a list of PaletteHolder and let SkuUnit2 find the index. When accessibility is on, each
 * bind builds a label off the main thread. It applies the label only if the view holder still
 * shows the same SKU. SkuItem carries the palette, a local copy of its color values and access to
 * the panel colors held by PanelDataCenter.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateData;

import io.reactivex.Single;

import java.util.AbstractList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class ProductItemAdapter<ITEM extends ProductItemAdapter.SkuItem, VH extends ProductItemAdapter.ItemViewHolder> extends ItemBase<ITEM, VH> {
    /**
     * Fixed at construction; when false, onBindViewHolder does no label work.
     */
    private final boolean accessibilityEnabled;

    public ProductItemAdapter(final Activity activity, final List<? extends ViewHolderFactories.ViewTypeFactory<VH>> viewFactories) {
        // Accessibility labels are on by default.
        this(activity, viewFactories, true);
    }

    public ProductItemAdapter(final Activity activity, final List<? extends ViewHolderFactories.ViewTypeFactory<VH>> viewFactories, boolean showAccessibility) {
        super(activity, viewFactories);
        accessibilityEnabled = showAccessibility;
    }

    @Override
    public int indexOfSku(final SkuUnit2.CachedItem<?> palette) {
        // Callers must pass a PaletteHolder; any other CachedItem fails the cast.
        return indexOfSku((SkuUnit2.PaletteHolder) palette);
    }

    public final int indexOfSku(final SkuUnit2.PaletteHolder palette) {
        // The AbstractList reads through to the adapter on each call, so no items are copied, and
        // every item's cached item must be a PaletteHolder.
        return SkuUnit2.indexOfPaletteItem(new AbstractList<SkuUnit2.PaletteHolder>() {
            @Override
            public SkuUnit2.PaletteHolder get(int index) {
                return (SkuUnit2.PaletteHolder) getItemAt(index).getCachedItem();
            }

            @Override
            public int size() {
                return ProductItemAdapter.this.getItemCount();
            }
        }, palette);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        super.onBindViewHolder(holder, position);
        if (accessibilityEnabled) {
            // Captured before the async work so the result can be checked against the item that is
            // bound when it arrives.
            final SkuUnit2.PaletteHolder sku = this.getItemAt(position).getSku();
            // The label is built on the background scheduler and applied on the Android main
            // thread.
            Single.fromCallable(() -> {
                return describeItem(sku);
            }).subscribeOn(AppContext.BACKGROUND_SCHEDULER).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(RxUtils.<String>observer((t) -> {
                // A recycled holder or a changed item fails one of these checks, so a late label
                // is dropped instead of landing on the wrong row; the SKU is compared by
                // reference.
                if (holder.getAdapterPosition() == position && getItemAt(position).getSku() == sku) {
                    announceItem(holder, t);
                }
            }));
        }
    }

    private String describeItem(SkuUnit2.PaletteHolder sku) throws Exception {
        // Maps the SKU type to a BeautyMode and asks ConsultationModeUnit for that mode's label of
        // this SKU.
        return ConsultationModeUnit.getModeLabel(BeautyMode.valueOfSkuType(sku.getMetadata().getType()), sku);
    }

    private static void announceItem(ItemViewHolder holder, String text) throws Exception {
        // A null or empty label leaves the existing description unchanged; otherwise the
        // accessibility_button string is appended with no separator.
        if (!TextUtils.isEmpty(text)) {
            holder.setContentDescription(text + Globals.getAppContext().getString(R.string.accessibility_button));
        }

    }

    public void selectItem(String productId) {
        // -1 means no item has this product id, and nothing happens.
        int pos = indexOf(productId);
        if (pos != -1) {
            getItemAt(pos).refresh();
        }
    }

    public static class ItemViewHolder extends ItemBase.ItemViewHolder {
        public ItemViewHolder(View itemView) {
            this(itemView, true);
        }

        public ItemViewHolder(View itemView, boolean showBackground) {
            super(itemView, showBackground);
        }
    }

    public static class SkuItem extends ItemBase.BaseItem {
        private final SkuUnit2.PaletteHolder sku;
        /**
         * Local copy of the color values; null until setItems is first called.
         */
        private List<YMKPrimitiveData.ColorValue> extraItems;

        public SkuItem(final SkuUnit2.PaletteHolder sku) {
            // Copies display fields from the palette data into the base item; a missing template
            // becomes an empty TemplateData.
            super(sku.getData().getGuid(),
                    sku.getData().getTemplate() == null ? new TemplateData() : sku.getData().getTemplate(),
                    sku.getData().getThumbnail(),
                    sku.getData().getDisplayName(),
                    sku.getData().isNew(),
                    sku.getData().getTag()
            );

            this.sku = sku;
        }

        public SkuItem() {
            super();
            // Uses the EMPTY palette so getSku still returns a palette for an item built without
            // one.
            this.sku = SkuUnit2.PaletteHolder.EMPTY;
        }

        public final int getTypeId() {
            return sku.getData().getCategory();
        }

        public final String getSkuName() {
            return sku.getData().getName();
        }

        public final List<YMKPrimitiveData.ColorValue> getItems() {
            return extraItems;
        }

        public final void setItems(final List<YMKPrimitiveData.ColorValue> items) {
            // Copies into a new list, so later changes to the caller's list don't reach this item;
            // a null argument fails in addAll.
            extraItems = new LinkedList<>();
            extraItems.addAll(items);
        }

        public List<YMKPrimitiveData.ColorValue> getPanelItems() {
            // Read-only view of the panel colors for this SKU's data.
            return Collections.unmodifiableList(PanelDataCenter.getColorValues(sku.getData()));
        }

        public Single<List<YMKPrimitiveData.ColorValue>> observePanelItems() {
            return PanelDataCenter.observeColorValues(sku.getData());
        }

        /**
         * Stores the new items on the SKU; the local items follow only when they matched the stored ones.
         */
        public final void updateItems(final List<YMKPrimitiveData.ColorValue> items) {
            // Read before setColorValues, or the comparison below would test against the new
            // items.
            final List<YMKPrimitiveData.ColorValue> oldItems = sku.getData().getColorValues();
            final List<YMKPrimitiveData.ColorValue> currentItems = getItems();

            sku.getData().setColorValues(items);
            // Stored [A, B] and local [A, B] with new [C] leave both as [C]; if local was [A] or
            // never set, only the stored values change.
            if (!CollectionUtils.isEmpty(oldItems) && !CollectionUtils.isEmpty(currentItems) && oldItems.equals(currentItems)) {
                setItems(items);
            }
        }

        public final SkuUnit2.PaletteHolder getSku() {
            return sku;
        }

        public final String getPaletteGuid() {
            return sku.getPaletteGuid();
        }

        public final String getItemGuid() {
            return sku.getItemGuid();
        }

        @Override
        public SkuUnit2.CachedItem<?> getCachedItem() {
            return getSku();
        }

        @Override
        public final void refresh() {
            super.refresh();
            // After the base refresh, clears this item's panel new flag in PanelDataCenter.
            PanelDataCenter.setNewFlag(this.getPanel(), false);
        }
    }
}
