/*
 * Extends the color list with one default row, built from the empty palette holder, which setItems
 * places at index 0; every other row counts as custom. A row is the default only if it is that
 * very instance, and positions are classified by comparing their rows with it. queryTextures takes
 * the first custom row, looks up texture ids for its palette and item in the database, and falls
 * back to the SKU unit's own patterns.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.google.common.collect.ImmutableList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DefaultColorListAdapter<ITEM extends ColorListAdapter.ColorItem, VH extends ColorListAdapter.ColorViewHolder> extends ColorListAdapter<ITEM, VH> {
    /**
     * Built during field initialization, before any subclass's fields are set, so createItem must
     * not rely on them. The same instance is reused by every setItems call.
     */
    public final ITEM defaultItem = createItem(SkuUnit2.PaletteHolder.EMPTY);

    public DefaultColorListAdapter(final Activity activity, final List<? extends ViewHolderFactories.ViewTypeFactory<VH>> viewTypeFactories, final boolean ad) {
        super(activity, viewTypeFactories, ad);
    }

    public DefaultColorListAdapter(final Activity activity, final List<? extends ViewHolderFactories.ViewTypeFactory<VH>> viewTypeFactories) {
        this(activity, viewTypeFactories, true);
    }

    @Override
    @UiThread
    public void setItems(@NonNull final Iterable<SkuUnit2.PaletteHolder> items) {
        final List<ITEM> newList = toItems(items);
        // The default row always goes first, so after this call position 0 is the default and
        // custom rows start at 1.
        newList.add(0, defaultItem);

        replaceItems(newList);
    }

    @UiThread
    public void setItemsWithoutDefault(@NonNull final Iterable<SkuUnit2.PaletteHolder> items) {
        // No default row is added here, so isDefaultPosition is false at every position and
        // findFirstCustomPosition returns 0 for a non-empty list.
        replaceItems(toItems(items));
    }

    @UiThread
    public boolean isDefaultItem(@NonNull final ITEM item) {
        // Compares identity: another item built from the empty holder does not count as the
        // default.
        return defaultItem == item;
    }

    @UiThread
    public boolean isDefaultPosition(final int position) {
        // Expects -1 or an index; both -1 and any index at or past getItemCount give false without
        // reading a row.
        return position != -1
                && position < getItemCount()
                && isDefaultItem(getItemAt(position));
    }

    public boolean isSelectedCustom() {
        final int selectedPosition = getSelectedPosition();
        // True for any selection other than the default row; -1 means nothing is selected.
        return selectedPosition != -1
                && !isDefaultPosition(selectedPosition);
    }

    /**
     * @return -1 if no custom items
     */
    public int findFirstCustomPosition() {
        // Example: a default row followed by three palettes gives 1, and a default row alone gives
        // -1.
        for (int position = 0; position < getItemCount(); position++) {
            if (!isDefaultPosition(position)) {
                return position;
            }
        }
        return -1;
    }

    public boolean hasNoCustomItems() {
        return findFirstCustomPosition() < 0;
    }

    /**
     * True when the row at the position is one of the listed palettes rather than the default
     * item; false for -1 or a position past the end.
     */
    public boolean isCustomItem(final int position) {
        return isValidPosition(position) && !isDefaultPosition(position);
    }

    /**
     * Selects the row of the palette with this guid; an unknown guid clears the selection.
     */
    public void setSelectedGuid(final String guid) {
        setSelectedPosition(indexOf(guid));
    }

    @NonNull
    public List<SkuUnit2.PatternHolder> queryTextures(@NonNull final SkuUnit2 skuUnit) {
        final int position = findFirstCustomPosition();
        if (position == -1) {
            return Collections.emptyList();
        }

        final List<SkuUnit2.PatternHolder> retPatternHolders = new ArrayList<>();
        final SkuUnit2.PaletteHolder paletteHolder = getItemAt(position).getSku();
        final List<String> textureIds = YmkDatabase
                .ColorQueries
                .getPatternIds(
                        AppContext.getDatabase(),
                        paletteHolder.getPaletteGuid(),
                        paletteHolder.getItemGuid(),
                        null,
                        null,
                        skuUnit.isEditable() ? ImmutableList.of(YMKPrimitiveData.TextureSupportedMode.ALL, YMKPrimitiveData.TextureSupportedMode.THREE_D) : null);
        if (!CollectionUtils.isEmpty(textureIds)) {
            for (final String textureId : textureIds) {
                // Each id is paired with the unit's SKU to form a pattern holder.
                retPatternHolders.add(new SkuUnit2.PatternHolder(skuUnit.getSku(), textureId));
            }
        }
        return retPatternHolders.isEmpty() ? skuUnit.getPatterns() : retPatternHolders;
    }
}
