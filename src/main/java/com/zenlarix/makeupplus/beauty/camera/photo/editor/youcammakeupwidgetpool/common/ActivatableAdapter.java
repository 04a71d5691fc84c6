package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;

import java.util.List;

/**
 * Colour list adapter with one activated row: the row whose palette is tried on. The activated
 * row is the adapter's selected row, so it is drawn selected and clicks on it go to the retrigger
 * listener.
 */
public abstract class ActivatableAdapter<ITEM extends ColorListAdapter.ColorItem, VH extends ColorListAdapter.ColorViewHolder> extends ColorListAdapter<ITEM, VH> {

    public ActivatableAdapter(@NonNull final Activity activity, @NonNull final List<? extends ViewHolderFactories.ViewTypeFactory<VH>> viewTypeFactories) {
        super(activity, viewTypeFactories);
    }

    /**
     * @return the activated position, or -1 when no row is activated
     */
    public int getActivatedPosition() {
        return getSelectedPosition();
    }

    public void setActivatedPosition(final int position) {
        setSelectedPosition(position);
    }

    public void clearActivatedPosition() {
        setSelectedPosition(RecyclerView.NO_POSITION);
    }

    /**
     * The activated position goes straight to the list, so it must be valid.
     */
    public ITEM getActivatedItem() {
        return getItemAt(getActivatedPosition());
    }

    /**
     * @return the position of the first palette whose id is the given code, or -1
     */
    public int positionOfCode(@Nullable final String code) {
        if (code == null) {
            return -1;
        }
        for (int position = 0; position < getItemCount(); position++) {
            final SkuUnit2.PaletteHolder palette = getItemAt(position).getSku();
            if (palette != null && code.equals(palette.getId())) {
                return position;
            }
        }
        return -1;
    }

    /**
     * @return the position of the first palette of the same sku with the same id, or -1
     */
    public int positionOfPalette(@Nullable final SkuUnit2.PaletteHolder palette) {
        if (palette == null) {
            return -1;
        }
        for (int position = 0; position < getItemCount(); position++) {
            final SkuUnit2.PaletteHolder other = getItemAt(position).getSku();
            if (other != null && other.getId().equals(palette.getId()) && other.getSkuGuid().equals(palette.getSkuGuid())) {
                return position;
            }
        }
        return -1;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Classes
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * A row showing one palette of the sku.
     */
    public static class PaletteItem extends ColorListAdapter.ColorItem {

        public PaletteItem(@NonNull final SkuUnit2.PaletteHolder palette) {
            super(palette);
        }

        @NonNull
        public SkuUnit2.PaletteHolder getPalette() {
            return getSku();
        }
    }
}
