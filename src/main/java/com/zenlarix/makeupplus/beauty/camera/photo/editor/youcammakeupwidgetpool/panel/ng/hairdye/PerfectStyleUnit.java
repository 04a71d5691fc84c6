/*
 * Shows one row per palette inside a horizontal scroll view; each row holds a two-slot
 * ColorChooserPanel and a cover view laid over it. A tap on an unpicked row's cover goes to
 * selectRow, which activates that row, deactivates the others, stores a fresh Selection, scrolls
 * to the row and, with notify, fires the style listener. Taps on colours act only on the picked
 * row and fire the index listener, then the colour listener. The rows list, the selection and the
 * enabled flag are shared by every path. load must run before select or setColors can find a row,
 * and load resets the selection.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.functions.Action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The two-colour hair dye palettes of the hair dye panel, one row per palette. Tapping a row picks
 * the palette (a style change); tapping a colour of the picked row makes it the colour the picker
 * edits. The picked palette with its (possibly edited) colours is the selection.
 */
final class PerfectStyleUnit {
    /**
     * Used only to log a failure of the onLoaded action in load.
     */
    private static final String TAG = "HairDyePerfectStyleUnit";

    private final View rootView;
    private final ViewGroup rowContainer;
    private final HorizontalScrollView scrollView;
    private final Drawable normalDrawable;
    private final Drawable activeDrawable;
    /**
     * Kept in the same order as the child views of rowContainer, so an index from indexOf
     * addresses both.
     */
    private final List<Row> rows = new ArrayList<>();

    /**
     * A sentinel compared by identity; setColors does nothing while it is set.
     */
    private Selection selection = Selection.EMPTY;
    /**
     * Remembered so that load can apply it to new rows and the cover's click handler can check it
     * at tap time.
     */
    private boolean enabled = true;

    private OnColorChangeListener colorChangeListener;
    private OnColorIndexChangeListener colorIndexChangeListener;
    private OnStyleChangeListener styleChangeListener;

    PerfectStyleUnit(HairDyePanel panel, View panelView) {
        rootView = panelView.findViewById(R.id.perfectStyleWidgets);
        scrollView = rootView.findViewById(R.id.chooserWidgets);
        // The first child of the scroll view is taken as the row container, and every row view is
        // added to it.
        rowContainer = (ViewGroup) scrollView.getChildAt(0);
        final Resources resources = panelView.getResources();
        // One normal and one active drawable are shared by the choosers of all rows.
        normalDrawable = resources.getDrawable(R.drawable.colorbtn_eyeshadow_color);
        activeDrawable = resources.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
    }

    void hide() {
        rootView.setVisibility(View.GONE);
    }

    void setOnColorChangeListener(OnColorChangeListener listener) {
        colorChangeListener = listener;
    }

    void setOnColorIndexChangeListener(OnColorIndexChangeListener listener) {
        colorIndexChangeListener = listener;
    }

    void setOnStyleChangeListener(OnStyleChangeListener listener) {
        styleChangeListener = listener;
    }

    /**
     * The palette picked, with its colours as edited.
     */
    @NonNull
    Selection getSelection() {
        return selection;
    }

    /**
     * Shows one row per palette and runs onLoaded once they are shown. The previous selection is
     * dropped.
     */
    void load(List<SkuUnit2.PaletteHolder> palettes, Action onLoaded) {
        // Both lists are emptied together so that rows and child views stay in step.
        rows.clear();
        rowContainer.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        for (SkuUnit2.PaletteHolder palette : palettes) {
            // The view is inflated unattached, which still gives it the container's layout params,
            // and is then added explicitly.
            final View rowView = inflater.inflate(R.layout.item_palette_color_chooser_face_contour, rowContainer, false);
            rowContainer.addView(rowView);
            rows.add(new Row(rowView, palette));
        }
        // Reset even when the new palettes include the one picked before, so the caller has to
        // select it again.
        selection = Selection.EMPTY;
        rootView.setVisibility(View.VISIBLE);
        // Applies the remembered state to the new rows; for example, after setEnabled(false) the
        // new covers are not clickable and the rows are disabled.
        setEnabled(enabled);
        // A failing onLoaded is only logged, so the rows stay shown.
        try {
            onLoaded.run();
        } catch (Exception e) {
            Log.e(TAG, "load", e);
        }
    }

    /**
     * A locked edit shows the palettes without taking taps.
     */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // A disabled unit is drawn at half opacity.
        rootView.setAlpha(enabled ? 1f : 0.5f);
        for (Row row : rows) {
            // The same rule setSelected keeps: a cover takes taps only while the unit is enabled
            // and its row is not picked.
            row.coverView.setClickable(enabled && !row.isSelected());
            row.rowView.setEnabled(enabled);
        }
    }

    /**
     * No palette picked.
     */
    void clear() {
        // Listeners are not told; only the views and the stored selection change.
        selection = Selection.EMPTY;
        for (Row row : rows) {
            row.setSelected(false);
        }
    }

    /**
     * Picks the row of the palette, or none when it is not shown; with notify the style change is
     * handed on as if the row was tapped.
     */
    void select(SkuUnit2.PaletteHolder palette, boolean notify) {
        final int index = indexOf(palette);
        // An unknown palette clears the pick rather than keeping the old one.
        if (index < 0) {
            clear();
            return;
        }
        selectRow(index, notify);
    }

    /**
     * The edited colours of the picked palette (restored from the applied state).
     */
    void setColors(List<YMKPrimitiveData.ColorValue> colors) {
        // For example, setColors before any select is ignored.
        if (selection == Selection.EMPTY) {
            return;
        }
        // The Selection constructor copies the list, so later changes to the caller's list do not
        // reach it.
        selection = new Selection(selection.paletteHolder, colors);
        final int index = indexOf(selection.paletteHolder);
        if (index >= 0) {
            // Only the picked row's chooser shows the edited colours; the other rows keep their
            // palette colours.
            rows.get(index).chooser.setColors(selection.colors);
        }
    }

    private int indexOf(SkuUnit2.PaletteHolder palette) {
        for (int i = 0; i < rows.size(); i++) {
            // Identity is checked first; after that, a holder built separately with the same id
            // also matches.
            if (rows.get(i).palette == palette || rows.get(i).palette.getId().equals(palette.getId())) {
                return i;
            }
        }
        return -1;
    }

    private void selectRow(int index, boolean notify) {
        for (int i = 0; i < rows.size(); i++) {
            // Deselecting every other row also clears its chooser and makes its cover clickable
            // again.
            rows.get(i).setSelected(i == index);
        }
        final Row row = rows.get(index);
        // Starts from the palette's own colours, so edits made earlier with setColors are dropped
        // when a row is picked again.
        selection = new Selection(row.palette, row.palette.getColors());
        row.chooser.setColors(selection.colors);
        // Scrolls so the row's left edge sits at the start of the visible area.
        scrollView.smoothScrollTo(row.rowView.getLeft(), 0);
        // With notify false, only the views and the selection change.
        if (notify && styleChangeListener != null) {
            styleChangeListener.onStyleChanged(new ColorChangeEvent(row.palette));
        }
    }

    private void onColorPicked(Row row, int colorIndex) {
        // The cover of an unpicked row normally catches these taps, so this check mostly matters
        // when the cover is disabled.
        if (!row.isSelected()) {
            return;
        }
        row.chooser.select(colorIndex);
        if (colorIndexChangeListener != null) {
            // The index is reported before the colour event, so the index listener runs first.
            colorIndexChangeListener.onColorIndexChanged(colorIndex);
        }
        if (colorChangeListener != null) {
            // The event carries only the palette; the picked slot is known from the index
            // listener.
            colorChangeListener.onColorChanged(new ColorChangeEvent(row.palette));
        }
    }

    private final class Row {
        final View rowView;
        final View coverView;
        final ColorChooserPanel chooser;
        final SkuUnit2.PaletteHolder palette;

        Row(View rowView, SkuUnit2.PaletteHolder palette) {
            this.rowView = rowView;
            this.palette = palette;
            // Two colour slots and no arrows; the listener ignores the activated flag and passes
            // only the slot index.
            chooser = new ColorChooserPanel.Builder(rowView)
                    .setListener((index, activated) -> onColorPicked(this, index))
                    .setColorIds(ColorChooserPanel.CHOOSER_IDS.subList(0, 2))
                    .setArrowIds(Collections.<Integer>emptyList())
                    .setNormalDrawable(normalDrawable)
                    .setActiveDrawable(activeDrawable)
                    .build();
            chooser.setColors(palette.getColors());
            coverView = rowView.findViewById(R.id.colorChooserCover);
            coverView.setOnClickListener(v -> {
                if (enabled) {
                    // The position is looked up at tap time rather than stored, because rows is
                    // rebuilt by load.
                    selectRow(rows.indexOf(this), true);
                }
            });
        }

        boolean isSelected() {
            // The row view's activated state is the only record of which row is picked.
            return rowView.isActivated();
        }

        void setSelected(boolean selected) {
            rowView.setActivated(selected);
            // The cover takes taps only while the row is not picked; then taps reach its colours.
            coverView.setClickable(enabled && !selected);
            if (!selected) {
                // Clears the chooser's picked slot so a row that is no longer picked shows no
                // active colour.
                chooser.deselectAll();
            }
        }
    }

    /**
     * A picked palette and its colours.
     */
    static final class Selection {
        static final Selection EMPTY = new Selection(SkuUnit2.PaletteHolder.EMPTY, Collections.<YMKPrimitiveData.ColorValue>emptyList());

        private final SkuUnit2.PaletteHolder paletteHolder;
        private final List<YMKPrimitiveData.ColorValue> colors;

        Selection(SkuUnit2.PaletteHolder paletteHolder, List<YMKPrimitiveData.ColorValue> colors) {
            this.paletteHolder = paletteHolder;
            // Copied here, so the list getColors wraps cannot be changed through the list that was
            // passed in.
            this.colors = new ArrayList<>(colors);
        }

        SkuUnit2.PaletteHolder getPaletteHolder() {
            return paletteHolder;
        }

        List<YMKPrimitiveData.ColorValue> getColors() {
            return Collections.unmodifiableList(colors);
        }
    }

    /**
     * The palette a pick was made in.
     */
    static final class ColorChangeEvent {
        private final SkuUnit2.PaletteHolder paletteHolder;

        ColorChangeEvent(SkuUnit2.PaletteHolder paletteHolder) {
            this.paletteHolder = paletteHolder;
        }

        SkuUnit2.PaletteHolder getPaletteHolder() {
            return paletteHolder;
        }
    }

    interface OnColorChangeListener {
        void onColorChanged(ColorChangeEvent event);
    }

    interface OnColorIndexChangeListener {
        void onColorIndexChanged(int index);
    }

    interface OnStyleChangeListener {
        void onStyleChanged(ColorChangeEvent event);
    }
}
