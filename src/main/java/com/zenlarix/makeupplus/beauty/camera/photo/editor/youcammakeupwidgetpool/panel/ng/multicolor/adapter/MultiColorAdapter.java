/*
 * Backs a recycler list of multi-colour sets: row 0 is always NONE, and each further row is a set
 * panel with the colours of its first pattern. setItems and refresh build the new rows on an io
 * thread through toItems and swap them in on the main thread; setItems clears the selection, while
 * refresh keeps it. setItems returns a Completable and does nothing until the caller subscribes;
 * refresh subscribes by itself. The view type is chosen by comparing a row with Item.NONE by
 * identity, and each type is inflated by its own factory. The selected position is held by the
 * base class and mapped back to an Item here.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.multicolor.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuSetUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.rx.CompletableObservers;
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
 * The multi-colour sets (SKU set panels) of a hair dye in the editor: a NONE row first, then one
 * row per set showing its colours.
 */
public final class MultiColorAdapter extends ViewHolderFactories<MultiColorAdapter.ViewHolder> {

    /**
     * These values match the order of the factories passed to super.
     */
    private static final int VIEW_TYPE_NONE = 0;
    private static final int VIEW_TYPE_COLOR = 1;

    /**
     * Before setItems has been run, the list shows just the NONE row.
     */
    private List<Item> items = Collections.singletonList(Item.NONE);

    public MultiColorAdapter(Activity activity, ViewFactories.NoneEditFactory noneFactory, ViewFactories.ColorEditFactory colorFactory) {
        // The NONE factory comes first and the colour factory second, matching VIEW_TYPE_NONE and
        // VIEW_TYPE_COLOR.
        super(activity, Arrays.<ViewHolderFactories.ViewTypeFactory<ViewHolder>>asList(noneFactory, colorFactory));
    }

    /**
     * Shows a row per set panel; their colours are read off the main thread and the rows are
     * replaced on it. The selection is cleared.
     */
    public Completable setItems(final List<SkuSetUnit.SkuSetPanel> panels) {
        // A lazy Single: panels are read and rows built only once the returned Completable is
        // subscribed.
        return Single.fromCallable(() -> toItems(panels))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(newItems -> {
                    items = newItems;
                    // Cleared because a position in the old list may now point at a different row.
                    clearSelection();
                    notifyDataSetChanged();
                })
                .ignoreElement();
    }

    /**
     * Reads the colours of the listed panels again (after their palettes were saved) and redraws
     * the rows; the selection is kept.
     */
    public void refresh() {
        // A snapshot, compared by identity when the new rows arrive.
        final List<Item> current = items;
        final List<SkuSetUnit.SkuSetPanel> panels = new ArrayList<>();
        for (Item item : current) {
            // NONE is skipped because toItems adds it again at index 0.
            if (item != Item.NONE) {
                panels.add(item.panel);
            }
        }
        // Subscribed here with an empty observer, so the caller gets no result or error back.
        Single.fromCallable(() -> toItems(panels))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(newItems -> {
                    // A setItems that ran meanwhile wins.
                    if (items == current) {
                        // The selection is not cleared, since the same panels come back in the
                        // same order and each position keeps its row.
                        items = newItems;
                        notifyDataSetChanged();
                    }
                })
                .ignoreElement()
                .subscribe(CompletableObservers.empty());
    }

    private static List<Item> toItems(List<SkuSetUnit.SkuSetPanel> panels) {
        final List<Item> newItems = new ArrayList<>();
        newItems.add(Item.NONE);
        for (SkuSetUnit.SkuSetPanel panel : panels) {
            // Only the colours of each panel's first pattern are shown.
            newItems.add(new Item(panel, SkuSetUnit.getPaletteColors(panel.getFirstPattern())));
        }
        return newItems;
    }

    public void setOnItemTriggerListener(ViewHolderFactories.ItemTriggerListener listener) {
        setTriggerListener(listener);
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    /**
     * NONE when nothing is picked.
     */
    @NonNull
    public Item getSelectedItem() {
        // A position the base class does not treat as valid (for example, nothing selected) gives
        // NONE instead of throwing.
        return isValidPosition(getSelectedPosition()) ? items.get(getSelectedPosition()) : Item.NONE;
    }

    /**
     * -1 when the panel is not listed; the EMPTY panel is the NONE row.
     */
    public int indexOf(SkuSetUnit.SkuSetPanel panel) {
        for (int i = 0; i < items.size(); i++) {
            // Compared by identity, so a distinct but equal panel object is not found.
            if (items.get(i).panel == panel) {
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
        // Compared by identity, so only the shared NONE instance gets the NONE layout.
        return items.get(position) == Item.NONE ? VIEW_TYPE_NONE : VIEW_TYPE_COLOR;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bind(items.get(position));
    }

    /**
     * A row: a set panel and its colours.
     */
    public static final class Item {
        /**
         * A shared sentinel; rows, view types and the selected item are compared against it by
         * identity.
         */
        public static final Item NONE = new Item(SkuSetUnit.SkuSetPanel.EMPTY, Collections.<YMKPrimitiveData.ColorValue>emptyList());

        private final SkuSetUnit.SkuSetPanel panel;
        private final List<YMKPrimitiveData.ColorValue> colors;

        Item(SkuSetUnit.SkuSetPanel panel, List<YMKPrimitiveData.ColorValue> colors) {
            this.panel = panel;
            // Stored as passed, without a copy.
            this.colors = colors;
        }

        public SkuSetUnit.SkuSetPanel getPanel() {
            return panel;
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
            if (item == Item.NONE) {
                // The NONE row keeps the background of its own layout; because it has its own view
                // type, its holder never carries a colour background from a colour row.
                return;
            }
            // At least two stops: one colour c gives [c, c], a solid fill, while three colours
            // give three stops.
            final int[] colors = new int[Math.max(2, item.colors.size())];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = item.colors.isEmpty()
                        ? Color.TRANSPARENT
                        : (0xFF000000 | item.colors.get(Math.min(i, item.colors.size() - 1)).getColor());
            }
            // A new drawable is set on every bind, so a recycled colour row never keeps the
            // previous row's colours.
            itemView.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
        }
    }

    public static final class ViewFactories {
        private ViewFactories() {
        }

        /**
         * Inflates the NONE row.
         */
        public static final class NoneEditFactory implements ViewHolderFactories.ViewTypeFactory<ViewHolder> {
            private final int layoutId;

            public NoneEditFactory(int layoutId) {
                this.layoutId = layoutId;
            }

            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Passing the parent without attaching gives the row the parent's layout params;
                // the recycler attaches it later.
                return new ViewHolder(inflater.inflate(layoutId, parent, false));
            }
        }

        /**
         * Inflates a colour row.
         */
        public static final class ColorEditFactory implements ViewHolderFactories.ViewTypeFactory<ViewHolder> {
            private final int layoutId;

            public ColorEditFactory(int layoutId) {
                this.layoutId = layoutId;
            }

            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder(inflater.inflate(layoutId, parent, false));
            }
        }
    }
}
