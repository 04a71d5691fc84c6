/*
 * Shows the eye shadow palettes of one category in a grid, loading them off the UI thread.
 * loadPalettes starts an AsyncTask that reads either the user's own palettes or the palettes with
 * a given color count from the SkuUnit2 source. The task then replaces the items on the UI thread
 * and completes a future. Each item picks its view type from its color count and reports a span
 * size, which BrowserSpanSizeLookup feeds to GridLayoutManager with caching; refresh therefore
 * clears that cache before notifying. removeItem moves the selection to the next palette by id and
 * drops a "my palette" title row once no user palettes remain.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ProductItemAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow.EyeShadowPanel.PaletteCategory;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class PaletteBrowserAdapter extends ProductItemAdapter<PaletteBrowserAdapter.PaletteItem, PaletteBrowserAdapter.PaletteViewHolder> {
    /**
     * A single lookup instance is kept so its span index cache can be shared by the grid and
     * invalidated in refresh.
     */
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new BrowserSpanSizeLookup();
    private final Drawable titleDrawable;
    private final Drawable itemDrawable;
    private final SkuUnit2 skuSource;
    /**
     * Holds the future of the most recent load; it is null until the first load starts.
     */
    private ListenableFuture<Boolean> pendingFuture;
    /**
     * Starting at UNDEFINED means the first request for any real category triggers a load.
     */
    private PaletteCategory category = PaletteCategory.UNDEFINED;

    PaletteBrowserAdapter(Activity activity, Drawable titleDrawable, Drawable itemDrawable, SkuUnit2 skuSource) {
        super(activity, Arrays.asList(ViewType.values()));
        this.titleDrawable = titleDrawable;
        this.itemDrawable = itemDrawable;
        this.skuSource = skuSource;
    }

    ListenableFuture<Boolean> loadPalettes(PaletteCategory category) {
        // Asking again for the current category starts no new task and returns the existing
        // future, which may already be complete.
        if (category == this.category) {
            return pendingFuture;
        }
        this.category = category;
        pendingFuture = startLoad(category);
        return pendingFuture;
    }

    PaletteCategory getCategory() {
        return category;
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        PaletteItem item = getItemAt(position);
        // The drawables must be set before setItems, because for palette rows setDrawables builds
        // the ColorChooserPanel that setItems writes into.
        holder.setDrawables(titleDrawable, itemDrawable);
        holder.setTitle(item.getTitle());
        holder.setTitleColor(item.getTitleColor());
        holder.setItems(item.getPalette().getColors());
        holder.setName(item.getSourceName());
    }

    @Override
    public final void removeItem(int position) {
        // When the selected palette is removed, the selection moves to the following palette
        String text = "";
        // Example: if position 3 is selected and 4 is a palette, that palette's id is kept. If 4
        // is a title, describeItem returns "" and position 5 is tried instead.
        if (getSelectedPosition() == position) {
            text = describeItem(position + 1);
            if (TextUtils.isEmpty(text)) {
                text = describeItem(position + 2);
            }
        }
        // After the removal the following palette has moved down one position, and
        // removeMyPaletteTitle may shift the list again. This is why the selection is restored by
        // id rather than by index.
        items.remove(position);
        removeMyPaletteTitle();
        // The selection is only changed when a following palette id was found.
        if (!TextUtils.isEmpty(text)) {
            setSelectedPosition(indexOf(text));
        }
        refresh();
    }

    private String describeItem(int i) {
        // This returns the palette id for an in-range non-title row and "" otherwise, including
        // for positions past the end.
        if (i < getItemCount() && getItemAt(i).getViewType() != PaletteBrowserAdapter.ViewType.TITLE.ordinal()) {
            return getItemAt(i).getPalette().getId();
        }
        return "";
    }

    private boolean isMyPaletteEmpty() {
        return getMyPaletteItems().isEmpty();
    }

    private void removeMyPaletteTitle() {
        // The title row is removed only when it sits at index 0 and its text matches the "my
        // palette" title, ignoring case.
        if (isMyPaletteEmpty() && !items.isEmpty() && getItemAt(0).getViewType() == PaletteBrowserAdapter.ViewType.TITLE.ordinal() && getItemAt(0).getTitle().equalsIgnoreCase(getMyPaletteTitle())) {
            items.remove(0);
        }
    }

    @Override
    public int getItemViewType(int i) {
        return getItemAt(i).getViewType();
    }

    private ListenableFuture<Boolean> startLoad(PaletteCategory category) {
        LoadPaletteTask task = new LoadPaletteTask(this, category);
        task.execute();
        return task.future;
    }

    private static String getString(int resId) {
        return Globals.getInstance().getString(resId);
    }

    private static String getMyPaletteTitle() {
        // The title has the form "<my palette> (<maximum>: 100)", and the limit of 100 is part of
        // the text.
        return getString(R.string.beautifier_my_palette) + " (" + getString(R.string.common_maximum) + ": " + "100" + ")";
    }

    private List<PaletteItem> getMyPaletteItems() {
        // Each user palette is wrapped as a ColorPaletteItem; no title rows are produced here.
        List<SkuUnit2.PaletteHolder> configs = skuSource.getUserPalettes();
        List<PaletteItem> items = new ArrayList<>();
        for (SkuUnit2.PaletteHolder config : configs) {
            items.add(new PaletteItem.ColorPaletteItem(config));
        }
        return items;
    }

    private List<PaletteItem> getPaletteItems(int colorCount) {
        List<PaletteItem> items = new ArrayList<>();
        // Palettes are requested from SkuUnit2 with the PERFECT_METADATA key and the category's
        // color count.
        for (SkuUnit2.PaletteHolder config : skuSource.getPalettes(SkuManager2.PERFECT_METADATA, colorCount)) {
            items.add(new PaletteItem.ColorPaletteItem(config));
        }
        return items;
    }

    /**
     * Redraws every row after the items changed; the cached span indices are dropped first.
     */
    private void refresh() {
        // Span sizes depend on the items, so a stale span index cache would place rows in the
        // wrong grid columns after a change.
        spanSizeLookup.invalidateSpanIndexCache();
        notifyDataSetChanged();
    }

    GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    enum ViewType implements ViewHolderFactories.ViewTypeFactory<PaletteViewHolder> {
        TITLE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_browser_title, parent, false);
                return new PaletteViewHolder.TitleViewHolder(view);
            }
        },
        PALETTE_SINGLE_COLOR {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_previewer_single_color, parent, false);
                return new PaletteViewHolder.SingleColorViewHolder(view);
            }
        },
        PALETTE_MULTI_COLOR {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_previewer_multi_color, parent, false);
                return new PaletteViewHolder.MultiColorViewHolder(view);
            }
        },
    }

    static class PaletteViewHolder extends ColorListAdapter.ColorViewHolder {
        public PaletteViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The base holder's setters do nothing, so onBindViewHolder can call every setter on any
         * row type. Each subclass overrides only the setters it needs.
         */
        public void setDrawables(final Drawable normalDrawable, final Drawable activeDrawable) {
        }

        public void setTitle(String title) {
        }

        public void setTitleColor(int color) {
        }

        public void setName(String title) {
        }

        public void setItems(List<YMKPrimitiveData.ColorValue> list) {
        }

        static class TitleViewHolder extends PaletteViewHolder {
            private final TextView titleView = (TextView) findView(R.id.titleTextView);

            public TitleViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void setTitle(String title) {
                // An empty title hides the text but keeps its space in the layout.
                if (TextUtils.isEmpty(title)) {
                    titleView.setVisibility(View.INVISIBLE);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                }
            }

            @Override
            public void setTitleColor(int color) {
                titleView.setTextColor(color);
            }
        }

        static class SingleColorViewHolder extends PaletteNameViewHolder {
            SingleColorViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void setDrawables(Drawable normalDrawable, Drawable activeDrawable) {
                // The single-color layout uses one chooser view, colorChooser1, and no arrows.
                colorPreviewer = new ColorChooserPanel.Builder(itemView).setNormalDrawable(normalDrawable).setActiveDrawable(activeDrawable).setColorIds(ImmutableList.of(R.id.colorChooser1)).setArrowIds(Collections.<Integer>emptyList()).build();
            }
        }

        static class MultiColorViewHolder extends PaletteNameViewHolder {
            MultiColorViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void setDrawables(Drawable normalDrawable, Drawable activeDrawable) {
                // Unlike the single-color holder, this builder is given no color ids; only the
                // drawables and an empty arrow list are set.
                colorPreviewer = new ColorChooserPanel.Builder(itemView).setNormalDrawable(normalDrawable).setActiveDrawable(activeDrawable).setArrowIds(Collections.<Integer>emptyList()).build();
            }
        }

        static class PaletteNameViewHolder extends PaletteViewHolder {
            private final TextView nameView = (TextView) findView(R.id.colorPreviewerPaletteName);
            ColorChooserPanel colorPreviewer;

            public PaletteNameViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void setItems(List<YMKPrimitiveData.ColorValue> items) {
                // colorPreviewer only exists after setDrawables has run, which onBindViewHolder
                // ensures by calling it first.
                colorPreviewer.setColors(items);
            }

            @Override
            public void setName(String name) {
                nameView.setText(name);
            }
        }
    }

    private static final class LoadPaletteTask extends AsyncTask<Void, Void, List<PaletteItem>> {
        /**
         * The future is set to true only in onPostExecute while the adapter is still reachable;
         * otherwise it is never completed.
         */
        final SettableFuture<Boolean> future = SettableFuture.create();
        private final Reference<PaletteBrowserAdapter> adapterRef;
        private final PaletteCategory category;

        private LoadPaletteTask(PaletteBrowserAdapter adapter, PaletteCategory category) {
            // The adapter is held weakly so that a running task does not keep it alive.
            adapterRef = new WeakReference<>(adapter);
            this.category = category;
        }

        @Override
        protected List<PaletteItem> doInBackground(Void... voids) {
            // This runs on a background thread and reads palettes from the adapter's SkuUnit2.
            PaletteBrowserAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // A color count of zero stands for the user's own palettes
                if (category.colorCount == 0) {
                    return adapter.getMyPaletteItems();
                } else {
                    return adapter.getPaletteItems(category.colorCount);
                }
            } else {
                // A null result means the adapter is gone, so onPostExecute will find no adapter
                // either.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<PaletteItem> palettes) {
            PaletteBrowserAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // onPostExecute runs on the UI thread, where the item list behind the RecyclerView
                // is replaced.
                adapter.replaceItems(palettes);
                future.set(true);
            }
        }
    }

    static class PaletteItem extends ColorListAdapter.ColorItem {
        public PaletteItem(SkuUnit2.PaletteHolder p) {
            super(p);
        }

        public int getViewType() {
            // The base item returns placeholder values: view type -1, span 0, an empty title,
            // color 0 and an empty source name. ColorPaletteItem overrides the view type, span
            // size and source name.
            return -1;
        }

        public int getSpanSize() {
            return 0;
        }

        public String getTitle() {
            return "";
        }

        public int getTitleColor() {
            return 0;
        }

        String getSourceName() {
            return "";
        }

        static class ColorPaletteItem extends PaletteItem {
            ColorPaletteItem(SkuUnit2.PaletteHolder p) {
                super(p);
            }

            @Override
            public int getViewType() {
                // One color maps to PALETTE_SINGLE_COLOR and two to five colors to
                // PALETTE_MULTI_COLOR. Any other count, such as 0 or 6, falls through to TITLE.
                // For example, a 3-color palette yields ordinal 2.
                switch (getPalette().getColors().size()) {
                    case 1:
                        return PaletteBrowserAdapter.ViewType.PALETTE_SINGLE_COLOR.ordinal();
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        return PaletteBrowserAdapter.ViewType.PALETTE_MULTI_COLOR.ordinal();
                    default:
                        return PaletteBrowserAdapter.ViewType.TITLE.ordinal();
                }
            }

            @Override
            public int getSpanSize() {
                // Each palette occupies a single grid span.
                return 1;
            }

            @Override
            String getSourceName() {
                // The product data is cast to ProductDataItem, and a name is shown only for
                // palettes whose source type is DOWNLOAD.
                YMKPrimitiveData.ProductDataItem p = (YMKPrimitiveData.ProductDataItem) getPalette().getProductData();
                return p.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD ? p.getName() : "";
            }
        }
    }

    private class BrowserSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        BrowserSpanSizeLookup() {
            // Span indices are cached so GridLayoutManager need not recompute them, which is why
            // refresh must invalidate the cache whenever the items change.
            setSpanIndexCacheEnabled(true);
        }

        @Override
        public int getSpanSize(int position) {
            // An out-of-range position is reported rather than thrown, and it gets a fallback span
            // of 1.
            if (!isValidPosition(position)) {
                Log.reportThrowable("PaletteBrowserAdapter", "BrowserSpanSizeLookup#getSpanSize", new Throwable("position " + position + " is invalid, item count: " + getItemCount()));
                return 1;
            }
            return getItemAt(position).getSpanSize();
        }
    }
}
