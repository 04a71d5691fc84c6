/*
 * Adapts a list of eye-shadow palettes to a RecyclerView, with one row per palette and a separate
 * "none" row for the empty palette. Each PaletteItem keeps its own EyeShadowPalette copy, a
 * favorite flag and a visibility value for the favorite button. When a parent adapter is given,
 * new items take over the state of the matching item in the parent. Palette row holders forward
 * cover taps, color taps and favorite taps to the EyeShadowController. Color taps count only while
 * their row is the selected one.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;

final class PerfectStylePaletteAdapter extends DefaultColorListAdapter<PerfectStylePaletteAdapter.PaletteItem, PerfectStylePaletteAdapter.ColorViewHolder> {

    private final EyeShadowController controller;

    PerfectStylePaletteAdapter(Activity activity, EyeShadowController ctrl, PerfectStylePaletteAdapter parent) {
        // The enum values are registered as view-type factories in declaration order, which is
        // what makes getItemViewType's ordinal a valid type id.
        super(activity, Arrays.asList(ViewType.values()));
        this.controller = ctrl;
        this.parent = parent;
    }

    private final PerfectStylePaletteAdapter parent;

    @Override
    public void onBindViewHolder(final ColorViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        final boolean selected = (position == getSelectedPosition());

        // The holder receives the adapter so its click listeners can reach the controller and
        // change the selected position.
        viewHolder.bind(this, getItemAt(position), selected);
    }

    protected PaletteItem createPaletteItem(SkuUnit2.PaletteHolder palette) {
        // Carry over the state of the matching item in the parent adapter, if any.
        PaletteItem previous = null;
        if (parent != null) {
            // The parent is searched by the items' own SKU ids; only an index greater than zero
            // copies state, so position 0 or no match starts the item from resetPalette().
            final int index = parent.findCurrentSkuIndex(palette.getId());
            if (index > 0) {
                previous = parent.getItemAt(index);
            }
        }
        // Only the shared EMPTY holder, compared by identity, becomes a NONE row.
        ViewType viewType = (palette != SkuUnit2.PaletteHolder.EMPTY) ? ViewType.PALETTE : ViewType.NONE;
        return new PaletteItem(palette, viewType, previous);
    }

    @Override
    protected PaletteItem createItem(SkuUnit2.PaletteHolder palette) {
        return createPaletteItem(palette);
    }

    @Override
    public int getItemViewType(int position) {
        return getItemAt(position).viewType.ordinal();
    }

    /**
     * Clears the color selection in every item's palette, then redraws all rows so no swatch stays
     * highlighted.
     */
    void reset() {
        for (PaletteItem item : items) {
            item.recycle();
        }
        notifyDataSetChanged();
    }

    /**
     * Matches against the palette stored inside each item's EyeShadowPalette, through a list view
     * over the adapter rather than a copied list.
     */
    public int findSkuIndex(final String guid) {
        return SkuUnit2.indexOfId(new AbstractList<SkuUnit2.PaletteHolder>() {
            @Override
            public SkuUnit2.PaletteHolder get(int index) {
                return getItemAt(index).palette.getPalette();
            }

            @Override
            public int size() {
                return getItemCount();
            }
        }, guid);
    }

    /**
     * Unlike findSkuIndex, this matches against each item's own SKU holder.
     */
    int findCurrentSkuIndex(final String guid) {
        return SkuUnit2.indexOfId(new AbstractList<SkuUnit2.PaletteHolder>() {
            @Override
            public SkuUnit2.PaletteHolder get(int index) {
                return getItemAt(index).getSku();
            }

            @Override
            public int size() {
                return getItemCount();
            }
        }, guid);
    }

    /**
     * Out-of-range indices are ignored; a valid one gets a fresh palette, the default favorite
     * visibility and a cleared favorite, and its row is redrawn.
     */
    void shouldShowConsultationMark(final int index) {
        if (0 <= index && index < getItemCount()) {
            PaletteItem item = getItemAt(index);
            item.resetPalette();
            notifyItemChanged(index);
        }
    }

    static final class PaletteItem extends ColorListAdapter.ColorItem {

        public PaletteItem(SkuUnit2.PaletteHolder color, ViewType viewType, PaletteItem previous) {
            super(color);
            this.viewType = viewType;

            if (previous != null) {
                // The palette is copied and its selection cleared, so the new item keeps the
                // parent's colors without showing a chosen swatch.
                palette = new EyeShadowController.EyeShadowPalette(previous.palette);
                palette.clearSelection();
                size = previous.size;
                favorite = previous.favorite;
            } else {
                resetPalette();
            }
        }

        private final ViewType viewType;

        private EyeShadowController.EyeShadowPalette palette;

        // Visibility of the favorite button.
        private int size = 8;
        private boolean favorite;

        void resetPalette() {
            palette = new EyeShadowController.EyeShadowPalette(getSku(), getSku());
            // 8 is the value of View.GONE, so the favorite button is hidden until setSize()
            // changes it.
            size = 8;
            favorite = false;
        }

        void setPalette(EyeShadowController.EyeShadowPalette p) {
            // A null palette becomes the shared EMPTY palette; any other palette is wrapped in a
            // new EyeShadowPalette.
            palette = (p != null) ? new EyeShadowController.EyeShadowPalette(p) : EyeShadowController.EyeShadowPalette.EMPTY;
        }

        EyeShadowController.EyeShadowPalette getEyeShadowPalette() {
            return palette;
        }

        EyeShadowController.EyeShadowPalette copyPalette() {
            return new EyeShadowController.EyeShadowPalette(palette);
        }

        void createItem(SkuUnit2.PaletteHolder palette) {
            // The new palette is built from the item's SKU, the given holder and the item's
            // current palette.
            this.palette = new EyeShadowController.EyeShadowPalette(getSku(), palette, this.palette);
        }

        void recycle() {
            palette.clearSelection();
        }

        int getSelectedIndex() {
            return palette.getSelectedIndex();
        }

        void setSize(int s) {
            size = s;
        }

        void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        /**
         * Palette rows are never customizable.
         */
        public boolean isCustomizable() {
            return false;
        }
    }

    /**
     * Declaration order fixes the ordinals, so NONE is view type 0 and PALETTE is view type 1.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorViewHolder> {
        NONE {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new ColorViewHolder.NoneViewHolder(view);
            }
        },
        PALETTE {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_chooser_perfect_style_with_favorite, parent, false);
                return new ColorViewHolder.PaletteViewHolder(view);
            }
        },
    }

    static abstract class ColorViewHolder extends ColorListAdapter.ColorViewHolder {
        public ColorViewHolder(View view) {
            super(view);
        }

        abstract void bind(PerfectStylePaletteAdapter adapter, PaletteItem item, boolean selected);

        static final class PaletteViewHolder extends ColorViewHolder {
            private PerfectStylePaletteAdapter adapter;
            private PaletteItem item;
            private ColorChooserPanel colorChooser;
            private boolean selected;
            private final View coverView;
            private final View favoriteView;

            public PaletteViewHolder(View view) {
                super(view);
                coverView = findView(R.id.colorChooserCover);

                coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A negative adapter position means the holder is not bound to a row yet,
                        // so the tap is dropped; the position is read before onItemClick runs.
                        if ((adapter != null) && (getAdapterPosition() >= 0)) {
                            int pos = getAdapterPosition();
                            onItemClick();
                            adapter.setSelectedPosition(pos);
                            adapter.controller.onPaletteClicked();
                        }
                    }
                });

                favoriteView = findView(R.id.favoriteButton);

                favoriteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activated state is toggled first, so the controller sees the new
                        // state on the view and the item stores it for later rebinds.
                        v.setActivated(!v.isActivated());
                        if (adapter != null) {
                            adapter.controller.onFavoriteClicked(
                                    v,
                                    item
                            );
                        }
                        if (item != null) {
                            item.setFavorite(v.isActivated());
                        }
                    }
                });
            }

            /**
             * Created once per holder on first bind; it reads the controller's drawables, so
             * bind() must set adapter before calling it.
             */
            private void ensureColorChooser() {
                if (colorChooser != null) {
                    return;
                }

                ColorChooserPanel.ColorSelectListener selectListener = new ColorChooserPanel.ColorSelectListener() {
                    @Override
                    public void onSelected(int view_idx, boolean selected) {
                        // Color taps are ignored unless this row is the selected one and the
                        // holder is bound to an item.
                        if (!PaletteViewHolder.this.selected
                                || (getAdapterPosition() < 0)
                                || (adapter == null) || (item == null)) {
                            return;
                        }

                        // A tap reporting an unselected swatch selects it and shows its arrow; a
                        // tap on the selected swatch is passed on with checked false.
                        boolean checked = !selected;
                        if (checked) {
                            colorChooser.select(view_idx);
                            colorChooser.showArrow(view_idx);
                        }
                        adapter.controller.onColorSelected(view_idx, checked);
                    }
                };

                colorChooser = new ColorChooserPanel.Builder(itemView)
                        .setListener(selectListener)
                        .setNormalDrawable(adapter.controller.normalDrawable)
                        .setActiveDrawable(adapter.controller.activeDrawable)
                        .setArrowIds(Collections.<Integer>emptyList())
                        .build();
            }

            @Override
            void bind(PerfectStylePaletteAdapter adapter, PaletteItem item, boolean selected) {
                this.adapter = adapter;
                this.item = item;

                // Selection is shown through the cover view, so the root view is always left
                // non-activated.
                itemView.setActivated(false);

                ensureColorChooser();

                updateSelection(selected);
                bindColors();
                bindFavorite(selected);
            }

            /**
             * The selected row's cover stops taking clicks so taps reach the swatches;
             * deselectAll() clears what a recycled holder last showed before bindColors() restores
             * the item's own choice.
             */
            private void updateSelection(boolean selected) {
                this.selected = selected;
                coverView.setActivated(selected);
                coverView.setClickable(!selected);
                colorChooser.deselectAll();
            }

            private void bindColors() {
                colorChooser.setColors(item.palette.getColors());
                // A negative selected index means no swatch is chosen, so nothing is highlighted.
                if (item.getSelectedIndex() >= 0) {
                    colorChooser.select(item.getSelectedIndex());
                }
            }

            private void bindFavorite(boolean selected) {
                // The item's size field is passed directly as a View visibility constant.
                favoriteView.setVisibility(item.size);
                favoriteView.setActivated(item.favorite);
                // The favorite button can be pressed only on the selected row.
                favoriteView.setEnabled(selected);
            }
        }

        static final class NoneViewHolder extends ColorViewHolder {
            public NoneViewHolder(View view) {
                super(view);
            }

            @Override
            void bind(PerfectStylePaletteAdapter adapter, PaletteItem item, boolean selected) {
                // A none row shows its selection only by its activated state.
                itemView.setActivated(selected);
            }
        }
    }
}
