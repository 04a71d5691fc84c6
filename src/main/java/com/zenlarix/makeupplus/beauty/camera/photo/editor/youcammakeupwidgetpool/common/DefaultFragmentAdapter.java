/*
 * Pattern list adapter that keeps one default row, which the subclass builds from the empty
 * pattern holder during construction. Rows are classified as default or custom by identity with
 * that row. queryProducts finds the first row whose view type equals the item layout, reads that
 * row's pattern guid and asks the database for matching palette ids, falling back to the SKU
 * unit's own palettes. This class does not insert the default row into the list itself.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DefaultFragmentAdapter<ITEM extends BasePatternAdapter.PatternItem, VH extends BasePatternAdapter.PatternViewHolder> extends BasePatternAdapter<ITEM, VH> {
    @NonNull
    public final ITEM defaultItem;

    public DefaultFragmentAdapter(@NonNull final Fragment fragment, @NonNull final RecyclerView recyclerView, @NonNull final List<? extends ViewHolderFactories.ViewTypeFactory<VH>> viewTypeFactories) {
        super(fragment, recyclerView, viewTypeFactories);
        // Runs after the base constructor, but before any subclass's fields are set, so
        // createDefaultItem must not rely on them.
        defaultItem = createDefaultItem(SkuUnit2.PatternHolder.EMPTY);
    }

    @UiThread
    public boolean isDefaultItem(@NonNull final ITEM item) {
        return defaultItem == item;
    }

    public boolean isDefaultPosition(final int position) {
        return position != -1
                && position < getItemCount()
                && isDefaultItem(getItemAt(position));
    }

    public boolean isSelectedCustom() {
        final int selectedPosition = getSelectedPosition();
        return selectedPosition != -1
                && !isDefaultPosition(selectedPosition);
    }

    private int findFirstItemPosition() {
        for (int position = 0; position < getItemCount(); position++) {
            // Rows are matched by view type rather than by default identity, so a row is skipped
            // only when its type differs from getItemLayout.
            if (getItemViewType(position) == getItemLayout()) {
                return position;
            }
        }
        return -1;
    }

    @NonNull
    public List<SkuUnit2.PaletteHolder> queryProducts(@NonNull final SkuUnit2 skuUnit) {
        final int position = findFirstItemPosition();
        if (position == -1) {
            return Collections.emptyList();
        }

        final List<SkuUnit2.PaletteHolder> retPaletteHolders = new ArrayList<>();
        final List<String> colorIds = YmkDatabase
                .ColorQueries
                .getPaletteIds(AppContext.getDatabase(), ((YMKPrimitiveData.Pattern) getItemAt(position).getData().getData()).getGuid(), null);
        if (!CollectionUtils.isEmpty(colorIds)) {
            for (final String colorId : colorIds) {
                retPaletteHolders.add(new SkuUnit2.PaletteHolder(skuUnit.getSku(), colorId));
            }
        }
        // When no palette id is found, the unit's own palettes are returned instead of an empty
        // list.
        return retPaletteHolders.isEmpty() ? skuUnit.getPalettes() : retPaletteHolders;
    }

    @NonNull
    protected abstract ITEM createDefaultItem(@NonNull final SkuUnit2.PatternHolder item);
}
