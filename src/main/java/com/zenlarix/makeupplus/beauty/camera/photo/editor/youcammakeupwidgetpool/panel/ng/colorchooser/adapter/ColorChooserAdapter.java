/*
 * Lists a NONE row followed by one row per pattern. The NONE row stays at position 0 in the
 * initial list and in every list built by toItems. setItems reads each pattern's colours on an io
 * thread, then on the main thread swaps in the new list, clears the selection and redraws. Which
 * row is activated is kept by the base class's selected position, and onBindViewHolder paints that
 * state onto each row. The two layout factories go to the base class in the order none, colour,
 * which is the order the VIEW_TYPE constants index. ViewHolder.bind paints each colour row as a
 * left-to-right gradient of its colours.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorchooser.adapter;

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
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The multi-colour patterns of a hair dye SKU set in the hair camera: a NONE row first, then one
 * row per supported pattern showing its colours. The activated row is the pattern in use.
 */
public final class ColorChooserAdapter extends ViewHolderFactories<ColorChooserAdapter.ViewHolder> {

    /**
     * Indexes into the factory list passed to super: the none layout is 0 and the colour layout is
     * 1.
     */
    private static final int VIEW_TYPE_NONE = 0;
    private static final int VIEW_TYPE_COLOR = 1;

    /**
     * Starts as a single NONE row and is replaced as a whole rather than changed in place, since
     * the singleton list cannot be changed.
     */
    private List<Item> items = Collections.singletonList(Item.NONE);

    public ColorChooserAdapter(Activity activity, LayoutConfig.NoneLayout noneLayout, LayoutConfig.ColorLayout colorLayout) {
        super(activity, Arrays.<ViewHolderFactories.ViewTypeFactory<ViewHolder>>asList(noneLayout, colorLayout));
    }

    /**
     * Shows a row per pattern; their colours are read off the main thread and the rows are replaced
     * on it. Nothing is activated afterwards.
     */
    public Completable setItems(final List<?> patterns) {
        // Nothing runs until the Completable is subscribed. If any element is not a PatternEntry,
        // the cast in toItems throws, the Completable ends with that error and the shown rows stay
        // as they were.
        return Single.fromCallable(() -> toItems(patterns))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(newItems -> {
                    // The list is swapped before the selection is cleared, so an old index never
                    // points into the new rows; notifying comes last so the redraw sees both
                    // changes.
                    items = newItems;
                    clearSelection();
                    notifyDataSetChanged();
                })
                .ignoreElement();
    }

    private static List<Item> toItems(List<?> patterns) {
        final List<Item> newItems = new ArrayList<>();
        // NONE goes first, so it is always row 0 and the patterns start at row 1.
        newItems.add(Item.NONE);
        for (Object pattern : patterns) {
            final SkuSetUnit.PatternEntry entry = (SkuSetUnit.PatternEntry) pattern;
            newItems.add(new Item(entry, SkuSetUnit.getPaletteColors(entry.getPattern())));
        }
        return newItems;
    }

    public void setActivatedPosition(int position) {
        setSelectedPosition(position);
    }

    /**
     * The NONE row when nothing is activated.
     */
    @NonNull
    public Item getActivatedItem() {
        // Falls back to NONE whenever the base class reports the selected position as not valid.
        return isValidPosition(getSelectedPosition()) ? items.get(getSelectedPosition()) : Item.NONE;
    }

    public Item getItem(int position) {
        // Has no bounds check, so a position outside the list throws.
        return items.get(position);
    }

    /**
     * -1 when the pattern is not listed.
     */
    public int indexOf(SkuSetUnit.PatternEntry pattern) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity rather than equals, so the same PatternEntry object held by a
            // row must be passed in. For example, passing the entry of the second pattern returns
            // 2.
            if (items.get(i).patternEntry == pattern) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The colours of the pattern at position, read off the main thread; none for a position out
     * of the list.
     */
    public Observable<List<YMKPrimitiveData.ColorValue>> loadItem(final int position) {
        if (!isValidPosition(position)) {
            // An empty Observable completes without emitting anything.
            return Observable.empty();
        }
        // The row is taken before the work moves to another thread, so a later setItems does not
        // change which pattern gets read.
        final Item item = items.get(position);
        return Observable.fromCallable(() -> SkuSetUnit.getPaletteColors(item.patternEntry.getPattern()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Compares against the shared NONE instance, so only that row gets the none layout.
        return items.get(position) == Item.NONE ? VIEW_TYPE_NONE : VIEW_TYPE_COLOR;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Set on every bind, so a recycled row does not keep the activated state of the row it
        // showed before.
        holder.itemView.setActivated(position == getSelectedPosition());
        holder.bind(items.get(position));
    }

    /**
     * A row: a supported pattern and its colours.
     */
    public static final class Item {
        /**
         * One shared instance with no colours; identity checks against it pick the none layout and
         * skip painting.
         */
        static final Item NONE = new Item(SkuSetUnit.PatternEntry.NONE, Collections.<YMKPrimitiveData.ColorValue>emptyList());

        private final SkuSetUnit.PatternEntry patternEntry;
        private final List<YMKPrimitiveData.ColorValue> colors;

        Item(SkuSetUnit.PatternEntry patternEntry, List<YMKPrimitiveData.ColorValue> colors) {
            this.patternEntry = patternEntry;
            this.colors = colors;
        }

        public SkuSetUnit.PatternEntry getPatternEntry() {
            return patternEntry;
        }
    }

    public static class ViewHolder extends ViewHolderFactories.BaseViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * A colour row shows its colours side by side; one colour fills the row.
         */
        void bind(Item item) {
            // The NONE row keeps the background of its own layout.
            if (item == Item.NONE) {
                return;
            }
            // The gradient always gets at least two colours: one colour c becomes [c, c], a solid
            // fill, three colours give three stops, and no colours give two transparent stops.
            final int[] colors = new int[Math.max(2, item.colors.size())];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = item.colors.isEmpty()
                        ? Color.TRANSPARENT
                        : (0xFF000000 | item.colors.get(Math.min(i, item.colors.size() - 1)).getColor());
            }
            itemView.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
        }
    }

    /**
     * The layouts of the two kinds of row.
     */
    public static final class LayoutConfig {
        private LayoutConfig() {
        }

        public static final class NoneLayout implements ViewHolderFactories.ViewTypeFactory<ViewHolder> {
            private final int layoutId;

            public NoneLayout(int layoutId) {
                this.layoutId = layoutId;
            }

            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // attachToRoot is false because the RecyclerView attaches the row itself.
                return new ViewHolder(inflater.inflate(layoutId, parent, false));
            }
        }

        public static final class ColorLayout implements ViewHolderFactories.ViewTypeFactory<ViewHolder> {
            private final int layoutId;

            public ColorLayout(int layoutId) {
                this.layoutId = layoutId;
            }

            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Same inflation as NoneLayout, but with the colour row's layout id.
                return new ViewHolder(inflater.inflate(layoutId, parent, false));
            }
        }
    }
}
