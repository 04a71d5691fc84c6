package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow.EyeShadowPanel.PaletteCategory;

/**
 * The unfolded list of every perfect-style palette of a category (or the user's own palettes),
 * shown over the eye shadow panel. Picking one hides the list and hands the palette on; the add
 * button leads to the store.
 */
final class PaletteBrowser {
    private static final int SPAN_COUNT = 2;

    private final View view;
    private final RecyclerView recyclerView;
    private final View addButton;
    private final PaletteBrowserAdapter adapter;

    private VisibilityListener visibilityListener;
    private OnPaletteSelectedListener paletteSelectedListener;

    private PaletteBrowser(Builder builder) {
        view = builder.view;
        final Resources resources = view.getResources();
        adapter = new PaletteBrowserAdapter(builder.panel.getActivity(),
                resources.getDrawable(R.drawable.colorbtn_eyeshadow_color),
                resources.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine),
                builder.skuUnit);

        recyclerView = view.findViewById(R.id.theGridView);
        final GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), SPAN_COUNT);
        layoutManager.setSpanSizeLookup(adapter.getSpanSizeLookup());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setTriggerListener(holder -> {
            final int position = holder.getItemPosition();
            if (!adapter.isValidPosition(position)) {
                return false;
            }
            adapter.setSelectedPosition(position);
            hide();
            notifyPaletteSelected(adapter.getItemAt(position).getSku(), false);
            return true;
        });

        addButton = view.findViewById(R.id.add);
    }

    void show() {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        scrollToSelection();
        if (visibilityListener != null) {
            visibilityListener.onShown(true);
        }
    }

    void hide() {
        final boolean wasShown = view.getVisibility() == View.VISIBLE;
        view.setVisibility(View.GONE);
        if (visibilityListener != null) {
            visibilityListener.onHidden(wasShown);
        }
    }

    void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    void setOnPaletteSelectedListener(OnPaletteSelectedListener listener) {
        paletteSelectedListener = listener;
    }

    void setOnAddClickListener(View.OnClickListener listener) {
        if (addButton != null) {
            addButton.setOnClickListener(listener);
        }
    }

    /**
     * Redraws the list, for example after palettes were changed elsewhere.
     */
    void refresh() {
        adapter.notifyDataSetChanged();
        scrollToSelection();
    }

    /**
     * Marks the palette as the one in use; a palette not in the list (such as NONE) clears the
     * mark.
     */
    void setPalette(@NonNull SkuUnit2.PaletteHolder palette) {
        final int position = adapter.indexOfSku(palette);
        if (position >= 0) {
            adapter.setSelectedPosition(position);
        } else {
            adapter.clearSelection();
        }
        scrollToSelection();
    }

    void scrollToPalette(@NonNull SkuUnit2.PaletteHolder palette) {
        final int position = adapter.indexOfSku(palette);
        if (position >= 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * Loads the palettes of the category into the list; asking again for the category being
     * loaded gives the same load.
     */
    ListenableFuture<Boolean> loadPalettes(PaletteCategory category) {
        return adapter.loadPalettes(category);
    }

    /**
     * Takes the palette out of the list. When it was the one in use, the palette that takes its
     * place is handed on as selected after a deletion.
     */
    void removePalette(String paletteGuid) {
        final int position = adapter.indexOf(paletteGuid);
        if (position < 0) {
            return;
        }
        final boolean wasSelected = position == adapter.getSelectedPosition();
        adapter.removeItem(position);
        if (wasSelected) {
            final int selected = adapter.getSelectedPosition();
            notifyPaletteSelected(adapter.isValidPosition(selected)
                    ? adapter.getItemAt(selected).getSku()
                    : SkuUnit2.PaletteHolder.EMPTY, true);
        }
    }

    private void notifyPaletteSelected(SkuUnit2.PaletteHolder palette, boolean deleted) {
        if (paletteSelectedListener != null) {
            paletteSelectedListener.onPaletteSelected(palette, deleted);
        }
    }

    private void scrollToSelection() {
        final int position = adapter.getSelectedPosition();
        if (adapter.isValidPosition(position)) {
            recyclerView.scrollToPosition(position);
        }
    }

    interface VisibilityListener {
        void onShown(boolean animate);

        void onHidden(boolean animate);
    }

    interface OnPaletteSelectedListener {
        /**
         * @param deleted whether the palette takes the place of one that was deleted
         */
        void onPaletteSelected(SkuUnit2.PaletteHolder palette, boolean deleted);
    }

    static final class Builder {
        private EyeShadowPanel panel;
        private View view;
        private SkuUnit2 skuUnit;

        Builder setPanel(EyeShadowPanel panel) {
            this.panel = panel;
            return this;
        }

        Builder setView(View view) {
            this.view = view;
            return this;
        }

        Builder setSkuUnit(SkuUnit2 skuUnit) {
            this.skuUnit = skuUnit;
            return this;
        }

        /**
         * The panel's SKU widget deletes palettes itself and tells the panel, which then refreshes
         * the browser; the browser keeps no reference to it.
         */
        Builder setSkuUnitWidget(@Nullable SkuUnit skuUnitWidget) {
            return this;
        }

        PaletteBrowser build() {
            return new PaletteBrowser(this);
        }
    }
}
