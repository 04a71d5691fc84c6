/*
 * Adapter for rows that wrap SKU set panels; a row is found by the guid of its panel's SKU set. A
 * row built without a panel uses the empty panel, and SkuItem.DEFAULT is one shared row of that
 * kind.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuSetUnit;

import java.util.List;

public abstract class SkuListAdapter<ITEM extends SkuListAdapter.SkuItem, VH extends SkuListAdapter.SkuViewHolder> extends ListRecyclerViewAdapter<ITEM, VH> {
    public SkuListAdapter(@NonNull final Activity activity, @NonNull final List<? extends ViewHolderFactories.ViewTypeFactory<VH>> viewTypeFactories) {
        super(activity, viewTypeFactories);
    }

    public int indexOfSku(@NonNull SkuSetUnit.SkuSetPanel sku) {
        // Linear scan by guid equality that returns the first match, or -1 when no row matches.
        // Example: rows with guids a, b, b and a panel with guid b give 1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getGuid().equals(sku.getSkuSet().getGuid()))
                return i;
        }
        return -1;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Classes
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static class SkuViewHolder extends ViewHolderFactories.BaseViewHolder {
        public SkuViewHolder(@NonNull final View itemView) {
            super(itemView);
        }
    }

    public static class SkuItem implements ListRecyclerViewAdapter.Item {
        /**
         * Shared instance backed by the empty panel.
         */
        public static final SkuItem DEFAULT = new SkuItem();

        @NonNull
        private final SkuSetUnit.SkuSetPanel sku;

        public SkuItem() {
            // The empty panel keeps sku non-null, so getGuid can always read through it.
            this.sku = SkuSetUnit.SkuSetPanel.EMPTY;
        }

        public SkuItem(@NonNull final SkuSetUnit.SkuSetPanel sku) {
            this.sku = sku;
        }

        @NonNull
        public String getGuid() {
            // Read through the panel on each call rather than stored in the row.
            return sku.getSkuSet().getGuid();
        }

        @NonNull
        public SkuSetUnit.SkuSetPanel getSkuSetPanel() {
            return sku;
        }
    }
}
