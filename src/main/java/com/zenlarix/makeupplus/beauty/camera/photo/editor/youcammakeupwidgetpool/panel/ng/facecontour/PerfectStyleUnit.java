/*
 * Drives the face-contour palette strip: a horizontal row whose first slot is a fixed "none" entry
 * and whose later slots each hold one color chooser per palette holder, plus a color panel that
 * lists the default face-contour colors. setPalettes builds the row, and selectIndex and the click
 * listeners move the single selection. Each palette keeps its colors and its chosen color slot in
 * an IntensityState. setPattern fills intensityMap from the pattern's masks, and applyIntensities
 * and the color-adapter trigger look up each color's intensity there by the color's position in
 * the adapter. Changes go out through the listeners set on it, chiefly StateListener, which
 * receives a snapshot of the current palette's state.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;

import com.cyberlink.youcammakeup.jniproxy.ContourMaskInfo;
import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ViewAnimationUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.pf.common.AppContext;
import com.pf.common.checks.ObjectUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

final class PerfectStyleUnit
{

    private final EditViewActivity.PanelHost panelHost;
    private final View rootView;
    private HorizontalScrollView chooserScroll;

    /**
     * Child 0 of chooserScroll. It holds the none view at child 0 and one inflated palette view
     * per holder after it, so child i lines up with paletteItems index i and scrollToIndex can use
     * the same index.
     */
    private ViewGroup chooserContainer;
    private View colorPanel;
    private FaceContourColorAdapter colorAdapter;
    private RecyclerView colorRecycler;
    private final ItemSubType subType;
    /**
     * Set each time a chooser color slot is picked; getSubType reports it only while the color
     * panel is visible.
     */
    private ItemSubType selectedSubType;

    /**
     * Intensity per color-adapter position for each contour layer, filled by setPattern or
     * replaced by setIntensityMap; list index n is the intensity for adapter item n, which is how
     * every lookup below reads it.
     */
    private final Map<ContourColorType, List<Integer>> intensityMap = new EnumMap<>(ContourColorType.class);
    /**
     * Index 0 is always the none palette; indices 1..n follow the holders given to setPalettes, in
     * order.
     */
    private final List<PaletteItem> paletteItems = new ArrayList<>();

    /**
     * -1 means nothing is selected, 0 the none palette, and 1 or more a real palette; isActive,
     * isNoneSelected and hasSelection all read only this field.
     */
    private int selectedIndex = -1;

    private final Drawable shineDrawable;
    private final Drawable normalDrawable;

    /**
     * Tapping the none view selects palette 0, hides the color panel and tells the none listener
     * and the state listener, unless none is already selected.
     */
    private final View.OnClickListener noneClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (selectedIndex == 0) {
                // nothing to do when the none palette is already selected
                return;
            }
            selectIndex(0);
            setColorVisibility(View.INVISIBLE);
            noneListener.onNone();
            // true asks the StateListener to show; the snapshot is built from the none palette's
            // EMPTY state.
            notifyStateChanged(true);
        }
    };

    /**
     * Ordinals 0 and 1: the highlight and contour slots in a two-color palette's value list, and
     * the indices of their masks in loadDualIntensityMasks.
     */
    private static final int HIGHLIGHT_INDEX = ContourColorType.HIGHLIGHT.ordinal();
    private static final int CONTOUR_INDEX = ContourColorType.CONTOUR.ordinal();
    private ContourListener contourListener;
    private StateListener stateListener;
    private SelectionCallback selectionCallback;
    private VisibilityListener visibilityListener;
    private SelectionListener selectionListener;
    private NoneListener noneListener;

    public PerfectStyleUnit(EditViewActivity.PanelHost panelHost, View rootView, ItemSubType subType)
    {
        this.panelHost = panelHost;
        // Every view lookup below searches inside the perfectStyleWidgets subtree, not the whole
        // view passed in.
        this.rootView = rootView.findViewById(R.id.perfectStyleWidgets);
        Resources resources = rootView.getResources();
        shineDrawable = resources.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        normalDrawable = resources.getDrawable(R.drawable.colorbtn_eyeshadow_color);
        // The drawables are loaded first because the color adapter and every chooser use them;
        // initViews must run before initChooser, which reads the scroll view's first child.
        initViews();
        initChooser();
        initColorAdapter();
        initRecycler();
        // subType is first read inside listeners and later calls, none of which the init steps
        // run, so it can be assigned last.
        this.subType = subType;
    }

    private View getRoot()
    {
        Object root = rootView;
        return (View) root;
    }

    private void initViews()
    {
        chooserScroll = (HorizontalScrollView) getRoot().findViewById(R.id.chooserWidgets);
        colorPanel = getRoot().findViewById(R.id.colorWidgets);
        getRoot().findViewById(R.id.colorWidgetsCloseBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Re-selecting the current index runs deselectAllPalettes, which clears the active
                // chooser's color pick, then reactivates and re-centers the palette before the
                // color panel hides.
                selectIndex(selectedIndex);
                setColorVisibility(View.INVISIBLE);
            }
        });
    }

    private void initChooser()
    {
        chooserContainer = (ViewGroup) chooserScroll.getChildAt(0);
    }

    /**
     * Each chooser shows the first two color slots with labels and no arrows. Its
     * PaletteSelectListener is bound to paletteIndex, so picks go to that palette's state;
     * currentPalette passes -1 for its detached chooser.
     */
    private ColorChooserPanel createChooser(View panelRoot, int paletteIndex)
    {
        return new ColorChooserPanel.Builder(panelRoot)
                .setListener(new PaletteSelectListener(paletteIndex))
                .setColorIds(ColorChooserPanel.CHOOSER_IDS.subList(0, 2))
                .setArrowIds(Collections.<Integer>emptyList())
                .enableLabels()
                .setNormalDrawable(normalDrawable)
                .setActiveDrawable(shineDrawable)
                .build();
    }

    /**
     * Sets the intensity of each of the current palette's colors from intensityMap, using the
     * color's position in the color adapter as the list index.
     */
    public void applyIntensities()
    {
        List<YMKPrimitiveData.ColorValue> makeupColors = currentPalette().getState().getValues();
        if (CollectionUtils.isEmpty((Collection) makeupColors)) {
            return;
        }

        // One color means the palette covers only this unit's subType; two or more use the
        // highlight slot 0 and contour slot 1.
        if (makeupColors.size() < 2) {
            applySingleIntensity(makeupColors);
        } else {
            applyDualIntensities(makeupColors);
        }
        // getValues builds a new list of new ColorValue objects, so the edited list only reaches
        // the palette state when it is written back here.
        currentPalette().getState().setValues(makeupColors);
    }

    /**
     * Finds both colors in the adapter and gives each the intensity at its position in its own
     * layer list. Example: highlight color at position 2 and contour color at position 5 take
     * HIGHLIGHT list[2] and CONTOUR list[5].
     */
    private void applyDualIntensities(List<YMKPrimitiveData.ColorValue> makeupColors) {
        int highlightColorPosition = colorAdapter.findPosition(makeupColors.get(HIGHLIGHT_INDEX).getColor());
        int contourColorPosition = colorAdapter.findPosition(makeupColors.get(CONTOUR_INDEX).getColor());
        // If either color is not in the adapter, both intensities stay as they were.
        if (highlightColorPosition == RecyclerView.NO_POSITION
                || contourColorPosition == RecyclerView.NO_POSITION) {
            return;
        }

        boolean isValid = hasIntensity(ContourColorType.HIGHLIGHT, highlightColorPosition)
                && hasIntensity(ContourColorType.CONTOUR, contourColorPosition);
        // Only an error report is made here; a missing intensity still falls back to 0 below.
        if (!isValid) {
            Log.reportError("FaceContourPerfectStyleUnit",
                    "all palettes: " + paletteItems.size()
                            + "activate index:" + selectedIndex
                            + ", activate paletteId: " + paletteItems.get(selectedIndex)
                            + "makeup colors:" + makeupColors.size()
                            + ", colorAdapter size: " + colorAdapter.getItemCount(),
                    new Throwable("contour recommended intensity invalid!"));
        }
        int highlight = hasIntensity(ContourColorType.HIGHLIGHT, highlightColorPosition)
                ? ObjectUtils.requireNonNull(intensityMap.get(ContourColorType.HIGHLIGHT)).get(highlightColorPosition)
                : 0;
        int contour = hasIntensity(ContourColorType.CONTOUR, contourColorPosition)
                ? ObjectUtils.requireNonNull(intensityMap.get(ContourColorType.CONTOUR)).get(contourColorPosition)
                : 0;
        makeupColors.get(HIGHLIGHT_INDEX).setIntensity(highlight);
        makeupColors.get(CONTOUR_INDEX).setIntensity(contour);
    }

    private void applySingleIntensity(List<YMKPrimitiveData.ColorValue> makeupColors) {
        // A HIGHLIGHT subType reads the highlight list; any other subType reads the contour list.
        ContourColorType contourColorType = subType == ItemSubType.HIGHLIGHT
                ? ContourColorType.HIGHLIGHT
                : ContourColorType.CONTOUR;

        // A color missing from the adapter gives -1, which hasIntensity rejects, so the intensity
        // becomes 0 after the report.
        int colorPosition = colorAdapter.findPosition(makeupColors.get(0).getColor());
        boolean isValid = hasIntensity(contourColorType, colorPosition);
        if (!isValid) {
            Log.reportError("FaceContourPerfectStyleUnit",
                    "all palettes: " + paletteItems.size()
                            + "activate index:" + selectedIndex
                            + ", activate paletteId: " + paletteItems.get(selectedIndex)
                            + "makeup colors:" + makeupColors.size()
                            + ", colorAdapter size: " + colorAdapter.getItemCount(),
                    new Throwable("contour recommended intensity invalid!"));
        }
        int contour = hasIntensity(contourColorType, colorPosition)
                ? ObjectUtils.requireNonNull(intensityMap.get(contourColorType)).get(colorPosition)
                : 0;
        makeupColors.get(0).setIntensity(contour);
    }

    /**
     * True only when the map has entries, index is not -1 and the type's list is longer than
     * index. Example: with a list of size 3, index 2 passes and index 3 fails.
     */
    private boolean hasIntensity(ContourColorType type, int index) {
        return !intensityMap.isEmpty()
                && index != -1
                && intensityMap.get(type) != null
                && ObjectUtils.requireNonNull(intensityMap.get(type)).size() > index;
    }

    void scrollToSelection()
    {
        // Index 0, the none palette, is scrolled to as well; only -1 is skipped.
        if (selectedIndex > -1) {
            scrollToIndex(selectedIndex);
        }
    }

    /**
     * Every palette is deselected first, and index is stored even when it is -1 or the list is
     * empty, so selectedIndex can name nothing; only a real list entry is activated and centered.
     */
    private void selectIndex(int index)
    {
        deselectAllPalettes();
        selectedIndex = index;
        if (paletteItems.isEmpty() || index <= -1) {
            return;
        }
        paletteItems.get(index).setActivated(true);
        scrollToIndex(index);
    }

    /**
     * Centers child index in the scroll view. Example: a child at left 300 with width 100 has its
     * center at 350; with a scroll width of 400 the offset is 200, so it scrolls to 150.
     */
    private void scrollToIndex(int index)
    {
        final View view = chooserContainer.getChildAt(index);
        double left = 0.5 * view.getWidth() + view.getLeft();
        double offset = 0.5 * chooserScroll.getWidth();
        int dest = (int) (left - offset);
        chooserScroll.smoothScrollTo(dest, 0);
    }

    private void deselectAllPalettes()
    {
        for (PaletteItem item : paletteItems) {
            item.setActivated(false);
        }
    }

    private void initColorAdapter()
    {
        colorAdapter = new FaceContourColorAdapter(panelHost.getActivity(), normalDrawable, shineDrawable);
        // Tapping a color in the panel writes it into the current palette's chosen slot and resets
        // that slot's intensity to the pattern default for that position.
        colorAdapter.setTriggerListener(FaceContourColorAdapter.ViewType.COLOR.ordinal(), new ViewHolderFactories.ItemTriggerListener()
        {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder viewHolder)
            {
                final int pos = viewHolder.getItemPosition();
                // Tapping the color already selected changes nothing but still reports the tap as
                // handled.
                if (pos == colorAdapter.getSelectedPosition()) {
                    return true /* activated */;
                }

                colorAdapter.setSelectedPosition(pos);

                FaceContourColorAdapter.ColorItem item = (FaceContourColorAdapter.ColorItem) colorAdapter.getItemAt(pos);
                // store the picked color in the state
                currentPalette().getState().updateValue(item.getColor());

                List<Integer> intensities;

                // A single-color palette uses the list for this unit's subType; otherwise the
                // palette's chosen slot (0 or 1) is mapped through the ContourColorType ordinals
                // to the highlight or contour list.
                if(currentPalette().getState().getValues().size() < 2) {
                    intensities = intensityMap.get(subType == ItemSubType.HIGHLIGHT
                            ? ContourColorType.HIGHLIGHT : ContourColorType.CONTOUR);
                } else {
                    intensities = intensityMap.get(ContourColorType.values()[paletteItems.get(selectedIndex).getState().getSelectedIndex()]);
                }

                // A missing or empty list gives 0; otherwise the intensity at the tapped adapter
                // position becomes the new default.
                int defaultIntensity = CollectionUtils.isEmpty((Collection)intensities) ? 0 : intensities.get(pos);
                currentPalette().getState().setCurrentIntensity(defaultIntensity);
                pushColorsToPanel();
                // false: the state listener is told of the change without asking to show.
                notifyStateChanged(false);
                return true /* activated */;
            }
        });

        colorAdapter.setColors(defaultColorValues());
    }

    private static List<YMKPrimitiveData.ColorValue> defaultColorValues()
    {
        return PanelDataCenter.getDefaultColors(BeautyMode.FACE_CONTOUR);
    }

    private void initRecycler()
    {
        colorRecycler = (RecyclerView) getRoot().findViewById(R.id.colorRecyclerView);
        // The same adapter instance is shared with the triggers and lookups above, so its selected
        // position is the panel's selection.
        colorRecycler.setAdapter(colorAdapter);
    }

    public void setContourListener(ContourListener listener)
    {
        contourListener = listener;
    }

    public void setStateListener(StateListener listener)
    {
        stateListener = listener;
    }

    public void setSelectionCallback(SelectionCallback selectionCallback)
    {
        this.selectionCallback = selectionCallback;
    }

    void setVisibilityListener(final VisibilityListener visibilityListener)
    {
        this.visibilityListener = visibilityListener;
    }

    void setSelectionListener(final SelectionListener selectionListener)
    {
        this.selectionListener = selectionListener;
    }

    void setNoneListener(NoneListener listener)
    {
        noneListener = listener;
    }

    void selectFirstPalette()
    {
        // Index 1 is the first real palette; index 0 is none.
        selectIndex(1);
    }

    void showEmpty()
    {
        selectIndex(0);
    }

    void deselect()
    {
        // Leaves no palette active; later calls that use currentPalette then work on a new
        // detached palette.
        selectIndex(-1);
    }

    boolean isNoneSelected()
    {
        return selectedIndex == 0;
    }

    boolean hasSelection()
    {
        return selectedIndex != -1;
    }

    private void notifyStateChanged(boolean isVisible)
    {
        if (stateListener != null) {
            // The listener receives a new IntensityState with its own value list, so holding onto
            // it does not track later edits.
            stateListener.onStateChanged(new IntensityState(currentPalette().getState()), isVisible);
        }
    }

    /**
     * Shows the strip with the chooser row and hides the color panel; when a real palette is
     * selected its chooser is reset first.
     */
    public void show()
    {
        setRootVisibility(View.VISIBLE);
        setChooserVisibility(View.VISIBLE);
        if(selectedIndex <= -1 || selectedIndex == 0) {
            //do nothing
        } else {

            paletteItems.get(selectedIndex).getChooser().reset();
        }
        setColorVisibility(View.INVISIBLE);
    }

    public void hide()
    {
        setRootVisibility(View.INVISIBLE);
        setColorVisibility(View.INVISIBLE);
    }

    public boolean isVisible()
    {
        return getRoot().getVisibility() == View.VISIBLE;
    }

    /**
     * A category switch needs the strip on screen; selectCategory or reselectCategory then decide
     * which of its parts show.
     */
    void prepareCategoryChange()
    {
        setRootVisibility(View.VISIBLE);
    }

    /**
     * The PATTERN category hides the chooser row with a fade-out, and other categories fade it in.
     * The color panel shows only when a real palette is selected, the category is not PATTERN, and
     * the palette's chooser has a color slot picked.
     */
    public void selectCategory(FaceContourPanel.Category category)
    {
        boolean isPattern = category == FaceContourPanel.Category.PATTERN;
        Animation slideAnim = isPattern ? ViewAnimationUtils.fadeOutAnimation() : ViewAnimationUtils.fadeInAnimation();
        setChooserVisibility(isPattern ? View.INVISIBLE : View.VISIBLE);
        chooserScroll.startAnimation(slideAnim);
        setColorVisibility(isNoneSelected() || isPattern || currentPalette().getChooser().getSelectedIndex() < 0
                ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Same visibility rules as selectCategory, but with no animation, for a category that is
     * already current.
     */
    public void reselectCategory(FaceContourPanel.Category category)
    {
        boolean isPattern = category == FaceContourPanel.Category.PATTERN;
        setChooserVisibility(isPattern ? View.INVISIBLE : View.VISIBLE);
        setColorVisibility(!isNoneSelected() && !isPattern && currentPalette().getChooser().getSelectedIndex() >= 0
                ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Rebuilds the row from the holders: slot 0 keeps the existing none view, and each holder i
     * becomes palette i+1 with its own inflated chooser.
     */
    public void setPalettes(List<SkuUnit2.PaletteHolder> palettes)
    {
        paletteItems.clear();
        final int paletteCount = palettes.size();

        // for None palette
        PaletteItem.SimplePalette nonePalette = new PaletteItem.SimplePalette(chooserContainer.getChildAt(0));
        nonePalette.view.setOnClickListener(noneClickListener);
        paletteItems.add(0, nonePalette);

        // keep origin none view
        LayoutInflater inflater = (LayoutInflater) AppContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no inflater the method stops here, leaving paletteItems holding only the none
        // palette while the old palette views stay in the container.
        if (inflater == null) {
            return;
        }

        // Everything after child 0 is dropped, so the none view is reused and palette views are
        // rebuilt from scratch.
        chooserContainer.removeViews(1, chooserContainer.getChildCount() - 1);
        for (int i = 1; i < 1 + paletteCount; ++i) {
            View paletteView = inflater.inflate(R.layout.item_palette_color_chooser_face_contour, chooserContainer, false);
            chooserContainer.addView(paletteView);
            ColorChooserPanel chooser = createChooser(paletteView, i /* paletteIndex */);
            PaletteItem.ChooserPalette item = new PaletteItem.ChooserPalette(chooser);
            item.coverView.setOnClickListener(new PaletteClickListener(i /* paletteIndex */));
            paletteItems.add(item);
        }
        // The states are filled only after every chooser exists, because applyPaletteAt pushes
        // each state's colors into its chooser.
        for (int i = 1; i < 1 + paletteCount; ++i) {
            // count(paletteItems) = count(none_palette) + count(palettes)
            IntensityState state = paletteItems.get(i).getState();
            state.setHolder(palettes.get(i - 1));
            // -1 means no color slot is chosen yet in this palette.
            state.setSelectedIndex(-1);
            state.setValues(palettes.get(i - 1).getColors());
            applyPaletteAt(i);
        }
    }

    public void selectDefaultPalette()
    {
        // Picks the palette VenusHelper recommends for this subType, or 0 (none) when the
        // recommendation throws, then fills intensities from intensityMap.
        int paletteIndex = findPaletteIndex();
        selectIndex(paletteIndex);
        applyIntensities();
    }

    public void selectPaletteAt(int paletteIndex)
    {
        // Unlike selectPalette, this also applies the stored intensities to the newly selected
        // palette.
        selectIndex(paletteIndex);
        applyIntensities();
    }

    public void selectPalette(SkuUnit2.PaletteHolder palette, boolean anyIfAbsent)
    {
        // if palette not found, select the first one or nothing
        int paletteIndex = anyIfAbsent ? 1 : -1;
        String skuGuid = palette.getId();
        for (int i = 1; i < paletteItems.size(); ++i) {
            PaletteItem item = paletteItems.get(i);
            if (skuGuid.equals(item.getState().getHolder().getId())) {
                paletteIndex = i;
                break;
            }
        }
        selectIndex(paletteIndex);
    }

    public void applyPattern(SkuUnit2.PatternHolder intensityItem, List<Integer> intensities)
    {
        // Runs only when intensities is given and both layer lists are present, which
        // loadDualIntensityMasks or setIntensityMap provide.
        if (intensities == null || intensityMap.get(ContourColorType.HIGHLIGHT) == null
                || intensityMap.get(ContourColorType.CONTOUR) == null) {
            return;
        }
        currentPalette().getState().applyIntensities(intensities);
        pushColorsToPanel();
    }

    public void setSelectedColors(Iterable<YMKPrimitiveData.ColorValue> makeupColors)
    {
        // Replaces the current palette's values and refreshes its chooser; with nothing selected
        // the values go to a detached palette.
        currentPalette().getState().setValues(makeupColors);
        pushColorsToPanel();
    }

    public void updateColors(Iterable<YMKPrimitiveData.ColorValue> colors)
    {
        setSelectedColors(colors);

        // With no color selected in the adapter, only the palette values change.
        if (colorAdapter.getSelectedPosition() < 0) {
            return;
        }

        List<YMKPrimitiveData.ColorValue> defaultColors = Lists.newArrayList(colors);
        FaceContourColorAdapter.ColorItem item = (FaceContourColorAdapter.ColorItem) colorAdapter.getSelectedItem();
        // The selected adapter item takes the color at the palette's chosen slot. Example: colors
        // [A, B] with slot 1 chosen give the item B.
        item.setColor(defaultColors.get(currentPalette().getState().getSelectedIndex()));
        colorAdapter.refresh();
    }

    public void setSelectedColorIndex(int colorIndex)
    {
        currentPalette().getState().setSelectedIndex(colorIndex);
        // The adapter position is found by the chosen slot's color, so a color not in the list
        // clears the selection as whatever findPosition returns.
        int position = colorAdapter.findPosition(currentPalette().getState().getCurrentLevel());
        colorAdapter.setSelectedPosition(position);
    }

    /*package*/ void setPattern(SkuUnit2.PatternHolder pattern)
    {
        // Several masks load both layer lists, a single mask loads only this unit's subType list,
        // and no masks load nothing; the map is pushed to the status manager in every case.
        List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(((YMKPrimitiveData.PatternInfo) pattern.getData()).getGuid());
        List<YMKPrimitiveData.ColorValue> colorValues = defaultColorValues();
        if (masks.size() > 1) {
            loadDualIntensityMasks(masks, colorValues);
        } else if (!masks.isEmpty()) {
            loadSingleIntensityMask(masks, colorValues);
        }
        pushIntensityMap(intensityMap);
    }

    private void loadDualIntensityMasks(List<YMKPrimitiveData.Mask> masks, List<YMKPrimitiveData.ColorValue> makeupColorValues)
    {
        // Only when either layer list is missing or empty are both lists rebuilt, so a map that is
        // already filled stays as it is.
        if (CollectionUtils.isEmpty((Collection) intensityMap.get(ContourColorType.HIGHLIGHT))
                || CollectionUtils.isEmpty((Collection) intensityMap.get(ContourColorType.CONTOUR))) {
            ContourMaskInfo contourMaskMeta = new ContourMaskInfo();
            // Both start as one empty ContourMaskInfo and are replaced only when a mask exists at
            // their index; with more than one mask, both are replaced.
            ContourMaskInfo highlightMaskMeta = contourMaskMeta;
            if (masks.size() > HIGHLIGHT_INDEX) {
                highlightMaskMeta = VenusHelper.getInstance().getContourMaskInfo(masks.get(HIGHLIGHT_INDEX), makeupColorValues);
            }
            if (masks.size() > CONTOUR_INDEX) {
                contourMaskMeta = VenusHelper.getInstance().getContourMaskInfo(masks.get(CONTOUR_INDEX), makeupColorValues);
            }

            List<Integer> highlightIntensities = new ArrayList<>();
            // The intensities are copied into plain lists so the map does not hold the
            // ContourMaskInfo results.
            for (int i = 0; i < highlightMaskMeta.getIntensities().size(); ++i) {
                highlightIntensities.add(highlightMaskMeta.getIntensities().get(i));
            }
            List<Integer> contourIntensities = new ArrayList<>();
            for (int i = 0; i < contourMaskMeta.getIntensities().size(); ++i) {
                contourIntensities.add(contourMaskMeta.getIntensities().get(i));
            }
            intensityMap.put(ContourColorType.HIGHLIGHT, highlightIntensities);
            intensityMap.put(ContourColorType.CONTOUR, contourIntensities);
        }
    }

    private void loadSingleIntensityMask(List<YMKPrimitiveData.Mask> masks, List<YMKPrimitiveData.ColorValue> makeupColorValues)
    {
        ContourColorType type = subType == ItemSubType.HIGHLIGHT
                ? ContourColorType.HIGHLIGHT
                : ContourColorType.CONTOUR;

        // Fills only this subType's list, and only when it is missing or empty; the other layer's
        // list is left untouched.
        if (CollectionUtils.isEmpty((Collection) intensityMap.get(type))) {
            // just put contour significance mask at index 0
            ContourMaskInfo maskMeta = VenusHelper.getInstance().getContourMaskInfo(masks.get(0), makeupColorValues);
            List<Integer> intensities = intensityMap.get(type);

            // A present but empty list is reused and appended to, otherwise a new list is stored.
            if(intensities == null) {
                intensities = new ArrayList<>();
            }
            for (int i = 0; i < maskMeta.getIntensities().size(); ++i) {
                intensities.add(maskMeta.getIntensities().get(i));
            }
            intensityMap.put(type, intensities);
        }
    }

    public void setIntensityMap(Map<ContourColorType, List<Integer>> intensityMap)
    {
        ObjectUtils.checkNotNull(intensityMap, "Intensity map can not be null!!!");
        this.intensityMap.clear();
        // Stores the result of copyColors after clearing, so no entry from the previous map
        // survives.
        this.intensityMap.putAll(FaceContourPanel.ColorState.copyColors(intensityMap));
    }

    private void pushIntensityMap(Map<ContourColorType, List<Integer>> intensityMap)
    {
        // Publishes the map to the shared face-contour status so other parts of the editor read
        // the same intensities.
        StatusManager.getInstance().getFaceContourStatus().getColorState().setColors(intensityMap);
    }

    void refresh()
    {
        // Skipped for the none palette, which has no chooser; at -1 it resets and fills a detached
        // chooser.
        if (selectedIndex != 0) {
            currentPalette().getChooser().reset();
            pushColorsToPanel();
        }
        setColorVisibility(View.INVISIBLE);
    }

    private void applyPaletteAt(int index)
    {
        // Index 0 is the none palette and has no chooser to reset.
        if (index != 0) {
            paletteItems.get(index).getChooser().reset();
            pushPaletteColors(index);
        }
        setColorVisibility(View.INVISIBLE);
    }

    private void pushColorsToPanel()
    {
        // The none palette returns a null chooser, so its colors are never pushed.
        if (currentPalette().getChooser() == null) {
            return;
        }
        currentPalette().getChooser().setColors(currentPalette().getState().getValues());
    }

    private void pushPaletteColors(int paletteId)
    {
        if (paletteItems.get(paletteId).getChooser() == null) {
            return;
        }
        paletteItems.get(paletteId).getChooser().setColors(paletteItems.get(paletteId).getState().getValues());
    }

    private void setRootVisibility(int visibility)
    {
        getRoot().setVisibility(visibility);
    }

    private void setChooserVisibility(int visibility)
    {
        chooserScroll.setVisibility(visibility);
    }

    private void setColorVisibility(int visibility)
    {
        // Every visibility change of the color panel, shown or hidden, is reported to the
        // visibility listener when one is set.
        colorPanel.setVisibility(visibility);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visibility);
        }
    }

    public IntensityState getCurrentStyle()
    {
        // Returns a new snapshot, so callers cannot change the palette's stored values through it.
        return new IntensityState(currentPalette().getState());
    }

    interface ContourListener
    {
    }

    private int findPaletteIndex()
    {
        // A single layer ordinal, contour or highlight, is sent to the recommender based on this
        // unit's subType.
        final List<Integer> significances = new ArrayList<>();
        if (subType == ItemSubType.CONTOUR) {
            significances.add(YMKPrimitiveData.Mask.FaceContourLayerType.CONTOUR.ordinal());
        } else {
            significances.add(YMKPrimitiveData.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
        }

        final List<PaletteItem> validPalettes = new ArrayList<>();
        // validPalettes is filled in step with makeupColors, so a recommended index maps straight
        // back to a palette.
        List<YMKPrimitiveData.ColorValue> makeupColors = (List<YMKPrimitiveData.ColorValue>) collectPalettes(validPalettes, significances);
        List<Integer> recommendedPaletteIndices;
        try {
            recommendedPaletteIndices = VenusHelper.getInstance()
                    .recommendContourIndices(validPalettes.size(), significances.size(), makeupColors, significances);
        } catch (IllegalArgumentException e) {
            // Falls back to 0, the none palette, when the recommender rejects its input.
            return 0;
        }

        // Takes the top recommendation and converts its position among valid palettes back into a
        // paletteItems index.
        PaletteItem recommended = validPalettes.get(recommendedPaletteIndices.get(0));
        int paletteIndex = paletteItems.indexOf(recommended);
        return paletteIndex;
    }

    Collection<YMKPrimitiveData.ColorValue> collectPalettes(Collection<PaletteItem> validPalettes, List<Integer> significances)
    {
        // Adds to validPalettes as a side effect and returns one color per valid palette for a
        // single significance, or two colors for several.
        return collectColors(validPalettes, paletteItems, significances);
    }

    private static Collection<YMKPrimitiveData.ColorValue> collectColors(Collection<PaletteItem> validPalettes
            , List<PaletteItem> srcPalettes, List<Integer> significances)
    {
        ObjectUtils.checkNotNull(srcPalettes, "contour palettes is null");
        Collection<YMKPrimitiveData.ColorValue> makeupColors = new ArrayList<>();
        // Starts at 1 to skip the none palette; an empty palette throws instead of being skipped.
        for (int i = 1; i < srcPalettes.size(); ++i) {
            List<YMKPrimitiveData.ColorValue> colors = srcPalettes.get(i).getState().getValues();
            if (colors.isEmpty()) {
                throw new IllegalArgumentException("palette makeup color is empty");
            }
            // With one significance only single-color palettes count. Example: palettes with 1, 2
            // and 1 colors give valid palettes 1 and 3 and two colors; the two-color palette is
            // skipped because the second branch needs more than one significance.
            if (colors.size() == 1 && significances.size() == 1) {
                makeupColors.add(new YMKPrimitiveData.ColorValue(colors.get(0)));
                validPalettes.add(srcPalettes.get(i));
            } else if (significances.size() <= colors.size() && significances.size() > 1) {
                // Each valid multi-color palette adds its highlight color then its contour color,
                // so the colors come in pairs per palette.
                makeupColors.add(new YMKPrimitiveData.ColorValue(colors.get(ContourColorType.HIGHLIGHT.ordinal())));
                makeupColors.add(new YMKPrimitiveData.ColorValue(colors.get(ContourColorType.CONTOUR.ordinal())));
                validPalettes.add(srcPalettes.get(i));
            }
        }
        return makeupColors;
    }

    /**
     * Handles a tap on an inactive palette's cover: it selects that palette, hides the color panel
     * and may mark the selection as customized or reset.
     */
    private final class PaletteClickListener implements View.OnClickListener
    {

        private final int paletteIndex;

        PaletteClickListener(int paletteIndex)
        {
            this.paletteIndex = paletteIndex;
        }

        @Override
        public void onClick(View v)
        {
            selectIndex(paletteIndex);
            setColorVisibility(View.INVISIBLE);
            if (selectionListener != null) {
                // The first pick after a non-customized state marks it customized; once
                // customized, an empty intensity map triggers a reset instead.
                if (!selectionListener.isCustomized()) {
                    selectionListener.onCustomized();
                } else if (intensityMap.isEmpty()) {
                    selectionListener.onReset();
                }
            }
            notifyStateChanged(true);
        }
    }

    interface SelectionListener
    {
        boolean isCustomized();

        void onReset();

        void onCustomized();
    }

    interface StateListener
    {
        void onStateChanged(IntensityState state, boolean isVisible);
    }

    interface VisibilityListener
    {
        void onVisibilityChanged(int visibility);
    }

    interface NoneListener
    {
        void onNone();
    }

    interface SelectionCallback
    {
        void onSelected(int position);
    }

    /**
     * One slot of the row; getState and getChooser let the rest of the unit treat the none entry
     * and real palettes alike.
     */
    static abstract class PaletteItem
    {
        abstract void setActivated(boolean activated);

        abstract IntensityState getState();

        abstract ColorChooserPanel getChooser();

        static final class SimplePalette extends PaletteItem
        {
            /**
             * A SimplePalette keeps no state of its own: its state is the shared EMPTY instance
             * and it has no chooser.
             */
            private final View view;

            SimplePalette(View view)
            {
                this.view = view;
            }

            @Override
            void setActivated(boolean activated)
            {
                view.setActivated(activated);
            }

            @Override
            IntensityState getState()
            {
                return IntensityState.EMPTY;
            }

            @Override
            ColorChooserPanel getChooser()
            {
                // null tells pushColorsToPanel and pushPaletteColors to skip this slot.
                return null;
            }
        }

        static final class ChooserPalette extends PaletteItem
        {
            /**
             * Each palette starts from its own state, built from EMPTY, and setPalettes later
             * gives it a holder and colors.
             */
            private final IntensityState state = new IntensityState(IntensityState.EMPTY);

            private final View coverView;
            private final ColorChooserPanel chooser;

            ChooserPalette(ColorChooserPanel chooser)
            {
                this.chooser = chooser;
                this.coverView = chooser.getRootView().findViewById(R.id.colorChooserCover);
            }

            @Override
            void setActivated(boolean activated)
            {
                coverView.setActivated(activated);
                // An active palette's cover stops taking clicks, so PaletteClickListener fires
                // only for palettes that are not yet active.
                coverView.setClickable(!activated);
                // deselect the active color
                chooser.deselectAll();
            }

            @Override
            IntensityState getState()
            {
                return state;
            }

            @Override
            ColorChooserPanel getChooser()
            {
                return chooser;
            }
        }
    }

    /**
     * Holds a palette's holder, its color values and which color slot is chosen, with -1 meaning
     * none.
     */
    final static class IntensityState
    {
        /**
         * Shared by the none palette and used as the starting point for every ChooserPalette.
         */
        public static final IntensityState EMPTY = new IntensityState(SkuUnit2.PaletteHolder.EMPTY);
        private final List<YMKPrimitiveData.ColorValue> colorValues = new ArrayList<>();
        private SkuUnit2.PaletteHolder holder;
        private int selectedIndex = -1;

        private IntensityState(SkuUnit2.PaletteHolder holder)
        {
            this.holder = holder;
            this.selectedIndex = -1;
            setValues(holder.getColors());
        }

        private IntensityState(SkuUnit2.PaletteHolder holder, IntensityState state)
        {
            this.holder = holder;
            this.selectedIndex = state.getSelectedIndex();
            // Takes the other state's selected index and values through getValues, so the two
            // states do not share a list.
            this.setValues(state.getValues());
        }

        private void setHolder(SkuUnit2.PaletteHolder holder)
        {
            this.holder = holder;
        }

        private IntensityState(IntensityState state)
        {
            this(state.getHolder(), state);
        }

        private void setValues(Iterable<YMKPrimitiveData.ColorValue> makeupColors)
        {
            // Clears first, so the stored list matches the given colors exactly, including when it
            // is empty.
            colorValues.clear();
            for (YMKPrimitiveData.ColorValue color : makeupColors) {
                colorValues.add(new YMKPrimitiveData.ColorValue(color));
            }
        }

        public SkuUnit2.PaletteHolder getHolder()
        {
            return holder;
        }

        private void setSelectedIndex(int selectedIndex)
        {
            this.selectedIndex = selectedIndex;
        }

        private int getSelectedIndex()
        {
            return selectedIndex;
        }

        public List<YMKPrimitiveData.ColorValue> getValues()
        {
            // Builds a new list of new ColorValue objects each call; editing it leaves the state
            // unchanged until setValues.
            List<YMKPrimitiveData.ColorValue> result = new ArrayList<>();
            for (YMKPrimitiveData.ColorValue color : colorValues) {
                result.add(new YMKPrimitiveData.ColorValue(color));
            }
            return result;
        }

        private boolean isActive()
        {
            // Reads the chosen slot, so selectedIndex must already point into the values.
            return currentColorValue().isMixture();
        }

        /**
         * Rebuilds the list, replacing only the chosen slot with a ColorValue built from level.
         * Example: with three values and slot 1 chosen, only the second is rebuilt.
         */
        private void updateValue(int level)
        {
            Collection<YMKPrimitiveData.ColorValue> newValues = new ArrayList<>();
            for (int i = 0; i < colorValues.size(); ++i) {
                YMKPrimitiveData.ColorValue value = colorValues.get(i);
                if (selectedIndex == i) {
                    value = new YMKPrimitiveData.ColorValue(value, level);
                }
                newValues.add(new YMKPrimitiveData.ColorValue(value));
            }
            setValues(newValues);
        }

        private int getCurrentLevel()
        {
            // Returns the chosen slot's color, which the color adapter uses to find that color's
            // position.
            return currentColorValue().getColor();
        }

        /**
         * Requires selectedIndex to point into colorValues; -1 is outside the list.
         */
        private YMKPrimitiveData.ColorValue currentColorValue()
        {
            return colorValues.get(selectedIndex);
        }

        private void setCurrentIntensity(int intensity)
        {
            currentColorValue().setIntensity(intensity);
        }

        private void applyIntensities(List<Integer> intensities)
        {
            // Works on the stored list directly, unlike getValues, so the intensities land in the
            // state.
            FaceContourPanel.setIntensities(colorValues, intensities);
        }

        public List<Integer> getIntensities()
        {
            // One intensity per stored color, in the same order as the values.
            List<Integer> intensities = new ArrayList<>();
            for (YMKPrimitiveData.ColorValue color : colorValues) {
                intensities.add(color.getIntensity());
            }
            return intensities;
        }
    }

    /**
     * Handles a color-slot pick in one palette's chooser: it records the slot, syncs the color
     * panel's selection and reports the slot through the selection callback.
     */
    private final class PaletteSelectListener implements ColorChooserPanel.ColorSelectListener
    {
        private final int paletteIndex;

        PaletteSelectListener(int paletteIndex)
        {
            this.paletteIndex = paletteIndex;
        }

        @Override
        public void onSelected(int index, boolean cancelled)
        {
            final boolean selected = !cancelled;
            if (selected) {
                paletteItems.get(paletteIndex).getChooser().select(index);
            }
            // The panel shows only for a real pick; a cancelled pick hides it but still records
            // the index below.
            setColorVisibility(selected ? View.VISIBLE : View.INVISIBLE);

            IntensityState state = paletteItems.get(paletteIndex).getState();
            state.setSelectedIndex(index);
            // The adapter's active flag follows whether the chosen value is a mixture.
            colorAdapter.setActive(state.isActive());

            final int position = colorAdapter.findPosition(paletteItems.get(paletteIndex).getState().getCurrentLevel());
            colorAdapter.setSelectedPosition(position);

            if (position >= 0) {
                // The scroll is posted so it runs after the recycler has handled the new
                // selection.
                colorRecycler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        colorRecycler.scrollToPosition(position);
                    }
                });
            }

            // For a multi-color current palette, slot 0 is the highlight and any other slot the
            // contour; a single color keeps this unit's subType.
            if(currentPalette().getState().getValues().size() > 1) {
                selectedSubType = index == 0 ? ItemSubType.HIGHLIGHT : ItemSubType.CONTOUR;
            } else {
                selectedSubType = subType;
            }

            selectionCallback.onSelected(index);
        }
    }

    private PaletteItem currentPalette()
    {
        // With nothing selected, a new detached palette with its own chooser is returned, so the
        // callers above always receive a palette; nothing done to it is kept.
        if(selectedIndex == -1) {
            ColorChooserPanel chooserPanel = createChooser(LayoutInflater.from(getRoot().getContext()).inflate
                    (R.layout.item_palette_color_chooser_face_contour, null), selectedIndex);
            return new PaletteItem.ChooserPalette(chooserPanel);
        }
        return paletteItems.get(selectedIndex);
    }

    enum ContourColorType
    {
        HIGHLIGHT,
        CONTOUR
    }

    boolean isActive()
    {
        // True only for a real palette; the none palette at 0 and no selection at -1 both give
        // false.
        return selectedIndex > 0;
    }

    ItemSubType getSubType()
    {
        return colorPanel.getVisibility() == View.VISIBLE ? selectedSubType : null;
    }
}
