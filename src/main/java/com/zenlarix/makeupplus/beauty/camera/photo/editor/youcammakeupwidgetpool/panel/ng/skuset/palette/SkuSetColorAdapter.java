/*
 * Backs a recycler list of colour sets for the live camera: row 0 is always NONE, and each further
 * row wraps a SkuSetUnit.PatternEntry with the colours of its pattern. setPatterns builds the rows
 * on an io thread through toItems and swaps them in on the main thread, clearing the selection;
 * nothing runs until the returned Completable is subscribed. The view type is chosen by comparing
 * a row with ColorItem.NONE by identity, and each type is inflated by its own factory. Selection
 * is kept by the base class; selectPosition and unselect are thin entry points to it, and
 * getSelectedItem and indexOf map between positions and entries.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.skuset.palette;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuSetUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The colour sets (the supported patterns of SKU sets) of a multi-colour hair dye in the live
 * camera: a NONE row first, then one row per pattern showing its colours.
 */
public final class SkuSetColorAdapter extends ViewHolderFactories<SkuSetColorAdapter.ViewHolder> {

    /**
     * These values match the order of the view types passed to super.
     */
    private static final int VIEW_TYPE_NONE = 0;
    private static final int VIEW_TYPE_COLOR = 1;

    /**
     * Until setPatterns has run, only the NONE row is shown.
     */
    private List<ColorItem> items = Collections.singletonList(ColorItem.NONE);

    public SkuSetColorAdapter(Activity activity, ViewTypes.NoneViewType noneViewType, ViewTypes.ColorViewType colorViewType) {
        super(activity, Arrays.<ViewHolderFactories.ViewTypeFactory<ViewHolder>>asList(noneViewType, colorViewType));
    }

    /**
     * Shows a row per colour set (a SkuSetUnit.PatternEntry); their colours are read off the main
     * thread and the rows are replaced on it. The selection is cleared.
     */
    public Completable setPatterns(final List<?> colorSelections) {
        // Lazy: entries are read and colours fetched only when the returned Completable is
        // subscribed.
        return Single.fromCallable(() -> toItems(colorSelections))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(newItems -> {
                    items = newItems;
                    // Positions from the old list no longer match, so the selection is dropped.
                    clearSelection();
                    notifyDataSetChanged();
                })
                .ignoreElement();
    }

    private static List<ColorItem> toItems(List<?> colorSelections) {
        final List<ColorItem> newItems = new ArrayList<>();
        // NONE always takes position 0, so the first entry appears at position 1.
        newItems.add(ColorItem.NONE);
        for (Object selection : colorSelections) {
            // Every element must be a PatternEntry; any other element throws ClassCastException on
            // the io thread, and the returned Completable ends with that error.
            final SkuSetUnit.PatternEntry entry = (SkuSetUnit.PatternEntry) selection;
            // Each row shows the colours of its own pattern.
            newItems.add(new ColorItem(entry, SkuSetUnit.getPaletteColors(entry.getPattern())));
        }
        return newItems;
    }

    public void setOnItemClickListener(ViewHolderFactories.ItemTriggerListener listener) {
        setTriggerListener(listener);
    }

    public void selectPosition(int position) {
        // Passes the position to the base class as given, without range checks here.
        setSelectedPosition(position);
    }

    public void unselect() {
        clearSelection();
    }

    /**
     * NONE when nothing is picked.
     */
    @NonNull
    public ColorItem getSelectedItem() {
        // Gives NONE rather than throwing when the base class reports no valid selected position.
        return isValidPosition(getSelectedPosition()) ? items.get(getSelectedPosition()) : ColorItem.NONE;
    }

    /**
     * -1 when the set is not listed. An entry built apart from the listed one (same pattern of the
     * same sku set) finds it too.
     */
    public int indexOf(SkuSetUnit.PatternEntry colorSelection) {
        for (int i = 0; i < items.size(); i++) {
            final SkuSetUnit.PatternEntry listed = items.get(i).colorSelection;
            // A null argument matches only by identity; otherwise the pattern must be the same
            // object and the sku guids must be equal.
            if (listed == colorSelection || (colorSelection != null && listed.getPattern() != null
                    && listed.getPattern() == colorSelection.getPattern()
                    && listed.getSkuItem().getGuid().equals(colorSelection.getSkuItem().getGuid()))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Identity with the shared NONE instance picks the NONE layout.
        return items.get(position) == ColorItem.NONE ? VIEW_TYPE_NONE : VIEW_TYPE_COLOR;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bind(items.get(position));
    }

    /**
     * A row: a colour set (a pattern of a sku set) and its colours.
     */
    public static final class ColorItem {
        /**
         * A shared sentinel compared by identity in getItemViewType, getSelectedItem and bind.
         */
        public static final ColorItem NONE = new ColorItem(SkuSetUnit.PatternEntry.NONE, Collections.<YMKPrimitiveData.ColorValue>emptyList());

        private final SkuSetUnit.PatternEntry colorSelection;
        private final List<YMKPrimitiveData.ColorValue> colors;

        ColorItem(SkuSetUnit.PatternEntry colorSelection, List<YMKPrimitiveData.ColorValue> colors) {
            this.colorSelection = colorSelection;
            // The colour list is kept as passed, without a copy.
            this.colors = colors;
        }

        public SkuSetUnit.PatternEntry getColorSelection() {
            return colorSelection;
        }
    }

    public static class ViewHolder extends ViewHolderFactories.BaseViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * A colour row shows its colours side by side; one colour fills the row.
         */
        void bind(ColorItem item) {
            if (item == ColorItem.NONE) {
                // The NONE row keeps the background of its own layout.
                return;
            }
            // Always at least two stops; for example, a single colour c becomes [c, c] and draws
            // as a solid fill.
            final int[] colors = new int[Math.max(2, item.colors.size())];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = item.colors.isEmpty()
                        ? Color.TRANSPARENT
                        : (0xFF000000 | item.colors.get(Math.min(i, item.colors.size() - 1)).getColor());
            }
            // A fresh drawable on each bind replaces whatever colours a recycled row showed
            // before.
            itemView.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
        }
    }

    public static final class ViewTypes {
        private ViewTypes() {
        }

        /**
         * Inflates the NONE row.
         */
        public static final class NoneViewType implements ViewHolderFactories.ViewTypeFactory<ViewHolder> {
            private final int layoutId;

            public NoneViewType(int layoutId) {
                this.layoutId = layoutId;
            }

            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflated against the parent for its layout params but not attached; the recycler
                // attaches it.
                return new ViewHolder(inflater.inflate(layoutId, parent, false));
            }
        }

        /**
         * Inflates a colour row.
         */
        public static final class ColorViewType implements ViewHolderFactories.ViewTypeFactory<ViewHolder> {
            private final int layoutId;

            public ColorViewType(int layoutId) {
                this.layoutId = layoutId;
            }

            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder(inflater.inflate(layoutId, parent, false));
            }
        }
    }
}
