package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drives the perfect-style palette rows of the eye shadow panel: which row and which colour in it
 * are picked, the intensity seek bar of the picked colour, the favourite mark of the picked row,
 * and the palette (colours plus pattern intensities) that the panel applies.
 */
final class EyeShadowController {

    /**
     * Drawables of the colour slots in a palette row, read by the rows' colour choosers.
     */
    final Drawable normalDrawable;
    final Drawable activeDrawable;

    private final SeekBarUnit seekBarUnit;

    private PerfectStylePaletteAdapter adapter;
    private EyeShadowPanel.PaletteCategory adapterCategory;
    private EyeShadowPalette currentPalette = EyeShadowPalette.EMPTY;
    private SkuUnit2.PatternHolder pattern = SkuUnit2.PatternHolder.EMPTY;
    private boolean active;

    private VisibilityListener visibilityListener;
    private ActionListener actionListener;
    private ApplyListener applyListener;
    private FavoriteListener favoriteListener;
    private EyeShadowCallbacks callbacks;

    EyeShadowController(EyeShadowPanel panel, View rootView) {
        final Resources resources = rootView.getResources();
        normalDrawable = resources.getDrawable(R.drawable.colorbtn_eyeshadow_color);
        activeDrawable = resources.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(rootView) {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean uiTouch) {
                onIntensityChanged(progress, fromUser, uiTouch);
            }
        };
        seekBarUnit.setVisibility(View.GONE);
    }

    SeekBarUnit getSeekBarUnit() {
        return seekBarUnit;
    }

    boolean isActive() {
        return active;
    }

    /**
     * An inactive controller shows no colour controls.
     */
    void setActive(boolean active) {
        this.active = active;
        if (!active) {
            collapse();
        }
    }

    @NonNull
    EyeShadowPalette getCurrentPalette() {
        return currentPalette;
    }

    /**
     * Hides the colour controls of the picked row: no colour is picked, the seek bar and the
     * favourite mark are hidden.
     */
    void collapse() {
        currentPalette.clearSelection();
        seekBarUnit.setVisibility(View.GONE);
        final PerfectStylePaletteAdapter.PaletteItem item = selectedItem();
        if (item != null) {
            item.recycle();
            item.setSize(View.GONE);
            adapter.notifyItemChanged(adapter.getSelectedPosition());
        }
        notifyVisibility(View.GONE);
    }

    /**
     * A new adapter for the palettes of the category. Rows of the previous adapter of the same
     * category hand their state (edited colours, favourite) to the matching new rows.
     */
    PerfectStylePaletteAdapter createPaletteAdapter(Activity activity, EyeShadowPanel.PaletteCategory category) {
        final PerfectStylePaletteAdapter parent = category == adapterCategory ? adapter : null;
        adapter = new PerfectStylePaletteAdapter(activity, this, parent);
        adapterCategory = category;
        return adapter;
    }

    /**
     * Drops the pattern and its intensities.
     */
    void clearPatterns() {
        pattern = SkuUnit2.PatternHolder.EMPTY;
        currentPalette.setPatternIntensities(Collections.<Integer>emptyList());
    }

    /**
     * The palette becomes the current one, as listed (its own colours); pattern intensities stay.
     */
    void setPalette(@NonNull SkuUnit2.PaletteHolder palette) {
        final EyeShadowPalette newPalette = new EyeShadowPalette(palette, palette);
        newPalette.setPatternIntensities(currentPalette.getPatternIntensities());
        currentPalette = newPalette;
    }

    /**
     * The palette with colours edited earlier (restored from the saved state). No colours keeps
     * the palette's own.
     */
    void setPaletteColors(@NonNull SkuUnit2.PaletteHolder palette, @Nullable List<YMKPrimitiveData.ColorValue> colors) {
        setPalette(palette);
        if (colors != null && !colors.isEmpty()) {
            currentPalette.setPaletteColors(colors);
        }
    }

    /**
     * @param intensities the intensity of each colour under the pattern; null takes the
     *                    intensities stored for the pattern and the current palette
     */
    void setPattern(@NonNull SkuUnit2.PatternHolder pattern, @Nullable List<Integer> intensities) {
        this.pattern = pattern;
        if (intensities == null) {
            intensities = pattern == SkuUnit2.PatternHolder.EMPTY
                    ? Collections.<Integer>emptyList()
                    : PanelDataCenter.getIntensities(pattern.getId(), currentPalette.getOriginPalette().getId());
        }
        if (currentPalette == EyeShadowPalette.EMPTY) {
            currentPalette = new EyeShadowPalette(currentPalette);
        }
        currentPalette.setPatternIntensities(intensities);
        refreshSeekBar();
    }

    /**
     * Back to the intensities stored for the current pattern.
     */
    void resetPattern() {
        setPattern(pattern, null);
    }

    /**
     * Picks the row showing the palette, or none when it is not listed.
     */
    void selectPalette(@NonNull SkuUnit2.PaletteHolder palette) {
        if (adapter == null) {
            setPalette(palette);
            return;
        }
        final int position = adapter.findCurrentSkuIndex(palette.getId());
        if (position < 0) {
            adapter.clearSelection();
            setPalette(palette);
            return;
        }
        adapter.setSelectedPosition(position);
        final PerfectStylePaletteAdapter.PaletteItem item = adapter.getItemAt(position);
        item.createItem(palette);
        currentPalette = item.copyPalette();
        adapter.notifyItemChanged(position);
    }

    /**
     * Clears the picked colour of every row.
     */
    void resetSelection() {
        currentPalette.clearSelection();
        seekBarUnit.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.reset();
        }
    }

    /**
     * Forgets the current palette and pattern and every row's edits.
     */
    void reset() {
        currentPalette = EyeShadowPalette.EMPTY;
        pattern = SkuUnit2.PatternHolder.EMPTY;
        active = false;
        seekBarUnit.setVisibility(View.GONE);
        if (adapter != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                adapter.getItemAt(i).resetPalette();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows or hides the favourite button of the picked row, marked or not.
     */
    void showCustomToolbar(int visibility, boolean markFavorite) {
        final PerfectStylePaletteAdapter.PaletteItem item = selectedItem();
        if (item == null) {
            return;
        }
        item.setSize(visibility);
        item.setFavorite(markFavorite);
        adapter.notifyItemChanged(adapter.getSelectedPosition());
    }

    void unmarkFavorite() {
        final PerfectStylePaletteAdapter.PaletteItem item = selectedItem();
        if (item == null) {
            return;
        }
        item.setFavorite(false);
        adapter.notifyItemChanged(adapter.getSelectedPosition());
    }

    /**
     * The row now stands for the palette (for example the favourite saved from it); its origin
     * stays. The row's palette becomes the current one.
     */
    void bindPalette(@NonNull SkuUnit2.PaletteHolder palette, @NonNull PerfectStylePaletteAdapter.PaletteItem item) {
        item.createItem(palette);
        currentPalette = item.copyPalette();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    void setSelectedColorIndex(int index) {
        currentPalette.setSelectedIndex(index);
        storeInSelectedItem();
        refreshSeekBar();
    }

    /**
     * Colours edited in the colour picker replace the current palette's.
     */
    void setColors(@NonNull List<YMKPrimitiveData.ColorValue> colors) {
        currentPalette.setPaletteColors(colors);
        storeInSelectedItem();
        if (adapter != null && adapter.getSelectedPosition() >= 0) {
            adapter.notifyItemChanged(adapter.getSelectedPosition());
        }
    }

    void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    void setApplyListener(ApplyListener listener) {
        applyListener = listener;
    }

    void setFavoriteListener(FavoriteListener listener) {
        favoriteListener = listener;
    }

    void setCallbacks(EyeShadowCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * A row was picked: its palette becomes the current one and is applied.
     */
    void onPaletteClicked() {
        final PerfectStylePaletteAdapter.PaletteItem item = selectedItem();
        if (item == null) {
            return;
        }
        active = true;
        currentPalette = item.copyPalette();
        seekBarUnit.setVisibility(View.GONE);
        notifyVisibility(View.VISIBLE);
        if (applyListener != null) {
            applyListener.onPaletteApplied(currentPalette);
        }
    }

    void onFavoriteClicked(View view, PerfectStylePaletteAdapter.PaletteItem item) {
        if (favoriteListener != null) {
            favoriteListener.onFavoriteClick(view, item);
        }
    }

    /**
     * A colour of the picked row was checked (its intensity can be changed) or unchecked.
     */
    void onColorSelected(int index, boolean checked) {
        currentPalette.setSelectedIndex(checked ? index : -1);
        storeInSelectedItem();
        refreshSeekBar();
        if (checked && callbacks != null) {
            callbacks.onColorSelected(index);
        }
    }

    private void onIntensityChanged(int progress, boolean fromUser, boolean uiTouch) {
        final int index = currentPalette.getSelectedIndex();
        if (!fromUser || index < 0) {
            return;
        }
        currentPalette.setPatternIntensity(index, progress);
        storeInSelectedItem();
        if (actionListener != null) {
            // While the thumb is dragged only the effect is previewed; the colours are applied
            // when it is let go.
            actionListener.onPaletteChanged(currentPalette, true, uiTouch);
        }
    }

    private void refreshSeekBar() {
        final int index = currentPalette.getSelectedIndex();
        if (!active || index < 0) {
            seekBarUnit.setVisibility(View.GONE);
            return;
        }
        seekBarUnit.setProgress(currentPalette.getIntensity(index));
        seekBarUnit.setVisibility(View.VISIBLE);
    }

    private void storeInSelectedItem() {
        final PerfectStylePaletteAdapter.PaletteItem item = selectedItem();
        if (item != null) {
            item.setPalette(currentPalette);
        }
    }

    @Nullable
    private PerfectStylePaletteAdapter.PaletteItem selectedItem() {
        if (adapter == null) {
            return null;
        }
        final int position = adapter.getSelectedPosition();
        return position >= 0 && position < adapter.getItemCount() ? adapter.getItemAt(position) : null;
    }

    private void notifyVisibility(int visibility) {
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visibility);
        }
    }

    /**
     * The colours of an eye shadow palette as edited in the panel: the listed palette it started
     * from (origin), the palette it stands for now (the origin or a favourite saved from it), its
     * colours, the pattern's intensity for each colour and the picked colour.
     */
    static final class EyeShadowPalette {
        static final EyeShadowPalette EMPTY = new EyeShadowPalette(SkuUnit2.PaletteHolder.EMPTY, SkuUnit2.PaletteHolder.EMPTY);

        private final SkuUnit2.PaletteHolder originPalette;
        private final SkuUnit2.PaletteHolder palette;
        private final List<YMKPrimitiveData.ColorValue> paletteColors = new ArrayList<>();
        private final List<Integer> patternIntensities = new ArrayList<>();
        private int selectedIndex = -1;

        EyeShadowPalette(SkuUnit2.PaletteHolder originPalette, SkuUnit2.PaletteHolder palette) {
            this.originPalette = originPalette;
            this.palette = palette;
            for (YMKPrimitiveData.ColorValue color : palette.getColors()) {
                paletteColors.add(new YMKPrimitiveData.ColorValue(color));
            }
        }

        /**
         * The origin now stands for the palette; the pattern intensities and picked colour of the
         * previous state carry over.
         */
        EyeShadowPalette(SkuUnit2.PaletteHolder originPalette, SkuUnit2.PaletteHolder palette, EyeShadowPalette previous) {
            this(originPalette, palette);
            if (previous != null) {
                patternIntensities.addAll(previous.patternIntensities);
                selectedIndex = previous.selectedIndex;
            }
        }

        EyeShadowPalette(EyeShadowPalette other) {
            originPalette = other.originPalette;
            palette = other.palette;
            for (YMKPrimitiveData.ColorValue color : other.paletteColors) {
                paletteColors.add(new YMKPrimitiveData.ColorValue(color));
            }
            patternIntensities.addAll(other.patternIntensities);
            selectedIndex = other.selectedIndex;
        }

        SkuUnit2.PaletteHolder getOriginPalette() {
            return originPalette;
        }

        SkuUnit2.PaletteHolder getPalette() {
            return palette;
        }

        /**
         * The colours as applied: each colour takes the pattern's intensity for its position,
         * where the pattern has one.
         */
        List<YMKPrimitiveData.ColorValue> getColors() {
            final List<YMKPrimitiveData.ColorValue> colors = getPaletteColors();
            for (int i = 0; i < colors.size() && i < patternIntensities.size(); i++) {
                colors.get(i).setIntensity(patternIntensities.get(i));
            }
            return colors;
        }

        /**
         * Copies of the palette's colours, without the pattern's intensities.
         */
        List<YMKPrimitiveData.ColorValue> getPaletteColors() {
            final List<YMKPrimitiveData.ColorValue> colors = new ArrayList<>(paletteColors.size());
            for (YMKPrimitiveData.ColorValue color : paletteColors) {
                colors.add(new YMKPrimitiveData.ColorValue(color));
            }
            return colors;
        }

        List<Integer> getPatternIntensities() {
            return new ArrayList<>(patternIntensities);
        }

        int getSelectedIndex() {
            return selectedIndex;
        }

        void clearSelection() {
            selectedIndex = -1;
        }

        private void setSelectedIndex(int index) {
            selectedIndex = index;
        }

        private void setPaletteColors(List<YMKPrimitiveData.ColorValue> colors) {
            paletteColors.clear();
            for (YMKPrimitiveData.ColorValue color : colors) {
                paletteColors.add(new YMKPrimitiveData.ColorValue(color));
            }
        }

        private void setPatternIntensities(List<Integer> intensities) {
            patternIntensities.clear();
            patternIntensities.addAll(intensities);
        }

        private int getIntensity(int index) {
            if (index < patternIntensities.size()) {
                return patternIntensities.get(index);
            }
            return index < paletteColors.size() ? paletteColors.get(index).getIntensity() : 0;
        }

        /**
         * Sets the pattern's intensity at the colour's position; positions before it that had
         * none take their colour's own intensity.
         */
        private void setPatternIntensity(int index, int intensity) {
            while (patternIntensities.size() <= index) {
                final int position = patternIntensities.size();
                patternIntensities.add(position < paletteColors.size() ? paletteColors.get(position).getIntensity() : 0);
            }
            patternIntensities.set(index, intensity);
        }
    }

    interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    interface ActionListener {
        /**
         * @param apply     whether the change is to be applied now
         * @param skipColor whether only the effect is previewed, without applying the colours
         */
        void onPaletteChanged(EyeShadowPalette palette, boolean apply, boolean skipColor);
    }

    interface ApplyListener {
        void onPaletteApplied(EyeShadowPalette palette);
    }

    interface FavoriteListener {
        void onFavoriteClick(View v, PerfectStylePaletteAdapter.PaletteItem palette);
    }

    /**
     * What the colour picker of the panel hears from the controller.
     */
    interface EyeShadowCallbacks {
        void onColorSelected(int position);
    }
}
