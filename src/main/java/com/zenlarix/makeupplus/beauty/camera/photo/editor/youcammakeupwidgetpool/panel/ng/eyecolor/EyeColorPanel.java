/*
 * Runs the eye-color editing panel: a pattern grid, a palette grid, size and intensity seek bars
 * and a color picker, all of which write into the edit center's eye-contact setting and re-render
 * through the Stylist. A click on either grid sets the selection on skuUnit and reaches
 * applyChanges. applyChanges saves pattern, palette, intensity and size into the setting, then
 * calls applyBeautifier, which builds a Stylist task from a copy of the edit center. Pattern and
 * palette lists load on an io thread through loadPalettesAndPatterns and are applied on the main
 * thread. The seek bars must exist before skuUnit and the color picker are built, because both
 * take them. Template loading and image changes reload the grids and reset the seek bars from the
 * stored setting.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyecolor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.DirtyWorkUnitFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.FeatureTabUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.rx.RxActions;
import com.pf.common.rx.RxSchedulers;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

/**
 * paletteAdapter and patternAdapter are created only in applyTemplateAsync, so the click, apply
 * and reload paths below expect prepareTemplate to have run first. They use skuUnit, the adapters
 * and colorPicker without null checks.
 */
public final class EyeColorPanel extends EditingSessionPanel {
    private ColorPickerUnit colorPicker;

    private CategoryTabUnit categoryTabUnit;
    private ViewFlipper categoryFlipper;

    private RecyclerView paletteGridView;
    private SeekBarUnit paletteSeekBar;
    private EyeColorPaletteAdapter paletteAdapter;

    private RecyclerView patternGridView;
    private EyeColorPatternAdapter patternAdapter;
    private SeekBarUnit patternSeekBar;

    private SkuUnit skuApplyUnit;
    /**
     * Built in initSkuPanel. It holds the current sku and the pattern and palette selection that
     * the two grids mirror, and it is package-private so the listener below can return it.
     */
    SkuUnit2 skuUnit;
    /**
     * Set from each template's use info. updatePreview clears it the first time it prefers
     * skuUnit's palette, so a template's palette choice is honoured only once per template.
     */
    private boolean usesTemplate;

    /**
     * Returned by getFeatureRoomListener. getSkuUnit reads the field when called, so it returns
     * whatever skuUnit holds at that moment rather than the value at construction.
     */
    private final SkuPanel.FeatureRoomListener skuPanelListener = new BasePanelListener() {
        @Override
        public void sendFeatureEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.EyeColor).send();
        }

        @Override
        public SkuUnit2 getSkuUnit() {
            return skuUnit;
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    /**
     * loadSkuUnit emits a Boolean that is passed on as the newSku flag. It decides whether
     * applyPatternResult re-applies the selected pattern or only refreshes the palette list.
     */
    @Override
    protected Completable prepareTemplate(TemplateData templateData) {
        return loadSkuUnit(skuUnit).flatMapCompletable(newSku -> applyTemplateAsync(templateData, newSku));
    }

    /**
     * Rebuilds the seek bars and both grids against the current view before loading. The pattern
     * grid must be built after skuApplyUnit exists, because initPatternGrid attaches the adapter
     * through it.
     */
    private CompletableSource applyTemplateAsync(TemplateData data, Boolean newSku) throws Exception {
        Object useInfo = data.getUseInfo();
        usesTemplate = useInfo instanceof DownloadUseUtils.UseTemplate;
        colorPicker.setSkuId(skuUnit.getSku().getGuid());

        initSeekBars();
        initPatternGrid();
        initPaletteGrid();

        // The returned Completable completes at once. List loading runs on its own subscription,
        // and finishTemplateApply runs only after that loading finishes, so callers of
        // prepareTemplate see completion before the grids are filled.
        loadPalettesAndPatterns(newSku)
                .subscribe(RxActions.asObserver(this::finishTemplateApply));
        return Completable.complete();
    }

    private void finishTemplateApply() throws Exception {
        syncSeekBarsToState();
        syncSkuUnit(skuUnit);
        updateTabVisibility();
    }

    /**
     * Casting truncates the stored floats: an intensity of 40.7 puts the bar at 40, and a size of
     * 0.0 puts it at 0.
     */
    private void syncSeekBarsToState() {
        DataEditCenter.EyeContactEditor state = getOrCreateSetting();
        final int intensity = (int) state.getIntensity();
        final int size = (int) state.getSize();
        patternSeekBar.setProgress(size);
        paletteSeekBar.setProgress(intensity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyecolor, container, /* attachToRoot */false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initPanelUnits();
        initColorPicker();
    }

    /**
     * Order matters. initSkuPanel hands both seek bars to the SkuUnit2 builder, so initSeekBars
     * must come first. skuApplyUnit reads skuUnit.getPanel(), so it must come after initSkuPanel.
     */
    private void initPanelUnits() {
        initSeekBars();
        initSkuPanel();
        initTabs();
        // When deleting an item changes the sku, the current pattern selection is applied again so
        // the palette list and the render follow the new sku.
        skuApplyUnit = new SkuUnit(skuUnit.getPanel()) {
            @Override
            protected void onItemDeleted(boolean skuChanged, String skuGuid) {
                if (skuChanged) {
                    applyPatternItem((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem())
                            .subscribe(RxActions.asObserver());
                }
            }
        };
    }

    /**
     * Both bars follow the same flow: changes with fromUser false return early, and user changes
     * mark the event, save the value into the setting and re-render.
     */
    private void initSeekBars() {
        patternSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean isTracking) {
                Log.d("EyeColorPanel", "[onProgressChanged] pattern progress:" + progress + " fromUser:" + fromUser + " isTracking:" +isTracking);
                if (!fromUser) {
                    return;
                }
                YMKApplyBaseEvent.markApplied();
                saveSize(progress);
                // isUpdate is !isTracking. While the thumb is dragged only a preview task runs,
                // and on release the task also carries history.
                applyBeautifier(false, !isTracking);
            }
        };
        patternSeekBar.setListener(DirtyWorkUnitFactory
                .createForEditView(this)
                .withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .apply());
        // The pattern bar edits the setting's size; the palette bar below edits its intensity.
        patternSeekBar.setTitle(R.string.beautifier_size);

        paletteSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean isTracking) {
                Log.d("EyeColorPanel", "[onProgressChanged] palette progress:" + progress + " fromUser:" + fromUser + " isTracking:" +isTracking);
                if (!fromUser) {
                    return;
                }
                YMKApplyBaseEvent.markApplied();
                saveIntensity(progress);
                applyBeautifier(false, !isTracking);
            }
        };
        paletteSeekBar.setListener(DirtyWorkUnitFactory
                .createForEditView(this)
                .withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .apply());
        paletteSeekBar.setTitle(R.string.beautifier_color);
    }

    /**
     * Each tab callback switches the flipper to the child whose index equals the tab id, then
     * scrolls that tab's grid to its selected position. The null checks cover tabs selected before
     * the grids are created.
     */
    private void initTabs() {
        categoryFlipper = findView(R.id.categoryFlipper);

        categoryTabUnit = new CategoryTabUnit(getView()) {
            @Override
            void onColorTabSelected(View view, int tabId, boolean fromUser) {

                categoryFlipper.setDisplayedChild(tabId);

                if (paletteGridView != null) {
                    RecyclerViewUtils.scrollToPosition(paletteGridView, ((ViewHolderFactories) paletteGridView.getAdapter()).getSelectedPosition());
                }
            }

            @Override
            void onPatternTabSelected(View view, int tabId, boolean fromUser) {

                categoryFlipper.setDisplayedChild(tabId);

                if (patternGridView != null) {
                    RecyclerViewUtils.scrollToPosition(patternGridView, ((ViewHolderFactories) patternGridView.getAdapter()).getSelectedPosition());
                }
            }
        };
        categoryTabUnit.bindTabClicks();
        // Starts on tabSelectListener, which is the PatternTab instance and calls
        // onPatternTabSelected.
        categoryTabUnit.selectTab(categoryTabUnit.tabSelectListener);
    }

    /**
     * The tab row is shown only for builtin skus. When it is shown, the pattern tab is selected
     * again so the flipper matches the row.
     */
    private void updateTabVisibility() {
        categoryTabUnit.setContainerVisibility(skuUnit.isBuiltin() ? View.VISIBLE : View.GONE);
        if (skuUnit.isBuiltin()) {
            categoryTabUnit.selectTab(categoryTabUnit.tabSelectListener);
        }
    }

    /**
     * Seek bar slot 0 is the palette (intensity) bar and slot 1 is the pattern (size) bar. The
     * enabled condition is checked through isSkuSelected.
     */
    private void initSkuPanel() {
        skuUnit = new SkuUnit2.Builder(this)
                .setSeriesListener(this::onSkuChanged)
                .setSeekBar(0, paletteSeekBar)
                .setSeekBar(1, patternSeekBar)
                .setEnabledCondition(this::isSkuSelected)
                .build();
    }

    /**
     * Resets the tabs and puts the flipper on its first child, points the color picker at the new
     * sku, then reloads both lists with newSku true so the selected pattern is applied through
     * applyPatternItem.
     */
    private void onSkuChanged(SkuUnit2 skuUnit, SkuMetadata metadata, boolean isNoneSelected) {

        showDefaultProduct(skuUnit);

        categoryTabUnit.selectTab(categoryTabUnit.tabSelectListener);
        updateTabVisibility();
        categoryFlipper.setDisplayedChild(0);

        colorPicker.setSkuId(metadata.getGuid());
        loadPalettesAndPatterns(true).subscribe(RxActions.asObserver());
    }

    private boolean isSkuSelected() {
        // Editing is allowed only while skuUnit holds a pattern other than PatternHolder.EMPTY; the
        // unit's panel first asks while the unit is being built, before skuUnit is assigned.
        return skuUnit != null && skuUnit.getPattern() != SkuUnit2.PatternHolder.EMPTY;
    }

    /**
     * Removing the item animator makes the notifyItemChanged calls from applyColors redraw cells
     * without change animations.
     */
    private void initPaletteGrid() {
        paletteGridView = findView(R.id.colorGridView);
        paletteGridView.setItemAnimator(null);
        paletteAdapter = new EyeColorPaletteAdapter(getActivity());
        paletteGridView.setAdapter(paletteAdapter);
        registerPaletteListener();
    }

    /**
     * setAdapter is called twice: first with the adapter wrapped by attachWidget, then, after the
     * listener is registered, with the adapter wrapped by attachTouchListener. The interceptor
     * blocks touches while the activity's barrier is shown and shows or hides that barrier over
     * this grid.
     */
    private void initPatternGrid() {
        patternGridView = findView(R.id.patternGridView);
        patternAdapter = new EyeColorPatternAdapter(this, patternGridView);
        patternGridView.setAdapter(skuApplyUnit.attachWidget(patternAdapter));
        registerPatternListener();
        patternGridView.setAdapter(skuApplyUnit.attachTouchListener(patternAdapter,
                new SkuUnit.TouchInterceptor() {

                    @Override
                    public boolean isBlocking() {
                        return getEditViewActivity().isBarrierShown();
                    }

                    @Override
                    public void setListener(final BarrierView.OnBarrierTouchListener listener) {
                        getEditViewActivity().showBarrier(patternGridView, listener);
                    }

                    @Override
                    public void onBlocked() {
                        getEditViewActivity().hideBarrier();
                    }
                }));
    }

    private void registerPaletteListener() {
        ViewHolderFactories.ItemTriggerListener onItemClickListener = this::onColorItemClicked;
        paletteAdapter.setTriggerListener(EyeColorPaletteAdapter.ViewType.COLOR.ordinal(), onItemClickListener);
    }

    /**
     * Clicking the cell that is already selected returns true without re-rendering.
     */
    private boolean onColorItemClicked(ViewHolderFactories.BaseViewHolder holder) {
        final int position = holder.getItemPosition();
        if (position == paletteAdapter.getSelectedPosition()) {
            return true;
        }

        YMKApplyBaseEvent.markApplied();
        paletteAdapter.setSelectedPosition(position);
        final EyeColorPaletteAdapter.ColorItem selectedItem = paletteAdapter.getSelectedItem();
        skuUnit.setPalette(selectedItem.getSku());

        // A palette needs a pattern to render on. If no pattern guid is selected, the first
        // pattern position is chosen, set on skuUnit and its seek bars refreshed before
        // applyChanges.
        if (isEmptyString(patternAdapter.getSelectedPatternGuid())) {
            patternAdapter.setSelectedPosition(patternAdapter.getFirstPatternPosition());
            skuUnit.setPattern(patternAdapter.getSelectedItem().getData());
            skuUnit.refreshSeekBars();
        }
        applyChanges();
        return true;
    }

    private void registerPatternListener() {
        ViewHolderFactories.ItemTriggerListener onItemClickListener = this::onPatternItemClicked;
        patternAdapter.setTriggerListener(onItemClickListener);
    }

    /**
     * Re-clicking the selected pattern is ignored. Otherwise the new item goes through
     * applyPatternItem, which reloads the palettes for that pattern and then calls applyChanges.
     */
    private boolean onPatternItemClicked(ViewHolderFactories.BaseViewHolder holder) {
        int position = holder.getItemPosition();
        if (position == patternAdapter.getSelectedPosition()) {
            return true;
        }

        YMKApplyBaseEvent.markApplied();
        patternAdapter.setSelectedPosition(position);
        applyPatternItem((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem())
                .subscribe(RxActions.asObserver());
        return true;
    }

    /**
     * The config object is the color picker's only link to this panel. Its callbacks read the
     * selected palette and pattern items, so most of them assume both adapters hold a selection.
     */
    private void initColorPicker() {

        ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);

        colorPicker = ColorPickerUnit.create(this, new ColorPickerConfig() {
            // The list argument is not read. Instead it re-renders with the palette bar usable and
            // history recorded, and applyBeautifier takes the picker's pending colors into the
            // setting.
            @Override
            public void setColorList(List<YMKPrimitiveData.ColorValue> colors) {
                applyBeautifier(true, true);
            }

            // Records the current sku and pattern pair as adjusted in ColorPickerBuilder before
            // saving the picker's colors through applyColors.
            @Override
            public Completable loadColors() {
                ColorPickerBuilder.getInstance().markAdjusted(getOrCreateSetting().getSkuMetadata().getGuid(), getOrCreateSetting().getPatternGuid());
                return applyColors();
            }

            @Override
            public void confirmUpload() {
                resetState();
            }

            @Override
            public void refreshDisplay() {
                patternAdapter.notifyDataSetChanged();
            }

            // Restores colors from buildState, which holds stored preview colors when present.
            // Returns early if there are none. Otherwise it writes them into the selected
            // palette's data and the setting, replaces the eye-contact state, clears the adjusted
            // mark, and saves the palette. The busy session is closed in doFinally on success or
            // error, and on success the colors are rendered again.
            @Override
            public void reset() {
                final DataEditCenter.EyeContactEditor originState = buildState().getEyeContact();
                final List<YMKPrimitiveData.ColorValue> list = originState.getColors();
                if (CollectionUtils.isEmpty(list)) {
                    return;
                }

                ((YMKPrimitiveData.Palette) paletteAdapter.getSelectedItem().getSku().getData()).setColors(list);
                getOrCreateSetting().setColors(list);
                getEditCenter().setEyeContact(originState);
                updateColorPicker(originState);

                final BusySession session = getBusySession();
                ColorPickerBuilder.getInstance().clearAdjusted(originState.getSkuMetadata().getGuid(), originState.getPatternGuid());
                addDisposable(applyColors()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> applyList(list), e -> logResetError(e)));
            }

            private void logResetError(Throwable e) throws Exception {
                Log.e("EyeColorPanel", "[onReset] failed.", e);
            }

            private void applyList(List<YMKPrimitiveData.ColorValue> list) throws Exception {
                setColorList(list);
            }

            // Both SkuItemGuid and PatternGuid carry the selected pattern's guid; PaletteGuid
            // carries the selected palette's guid.
            @Override
            public void openCamera() {
                final YMKPrimitiveData.Palette palette = (YMKPrimitiveData.Palette) paletteAdapter.getSelectedItem().getSku().getData();
                final YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) patternAdapter.getSelectedItem().getData().getData();

                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuUnit.getSku().getGuid())
                        .putExtra("SkuItemGuid", pattern.getGuid())
                        .putExtra("PatternGuid", pattern.getGuid())
                        .putExtra("PaletteGuid", palette.getGuid()));
            }

            // While the button is held, the compare handler shows the state from buildState, and
            // releasing it hides it again.
            @Override
            public void pressDown() {
                compareHandler.show(colorPicker, buildState());
            }

            @Override
            public void pressUp() {
                compareHandler.hide(colorPicker);
            }

            // The palette bar takes its value from the first color's intensity, so the picker must
            // hold at least one color or get(0) throws. The palette is saved under the key of the
            // setting's pattern guid.
            Completable applyColors() {

                paletteSeekBar.setProgress(colorPicker.getColors().get(0).getIntensity());

                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getSelectedItem().setItems(colorPicker.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                if (patternAdapter.hasSelection()) {
                    patternAdapter.notifyItemChanged(patternAdapter.getSelectedPosition());
                }

                return PanelDataCenter.savePalette((YMKPrimitiveData.Palette) paletteAdapter.getSelectedItem().getSku().getData(),
                        PanelDataCenter.toPatternKey(getOrCreateSetting().getPatternGuid()),
                        getEditCenter().getSkuSet(), getBeautyMode());
            }

            // Works on a copy of the edit center, so the live state is left untouched. If the
            // repository has colors for this palette and pattern pair, they and the first color's
            // intensity replace the copy's eye-contact colors.
            DataEditCenter buildState() {

                final YMKPrimitiveData.Palette palette = (YMKPrimitiveData.Palette) paletteAdapter.getSelectedItem().getSku().getData();
                final YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) patternAdapter.getSelectedItem().getData().getData();

                DataEditCenter stateSet = new DataEditCenter(getEditCenter());

                List<YMKPrimitiveData.ColorValue> previews = ColorPickerRepository.getInstance().getColors(palette.getGuid(), pattern.getGuid());
                if (!CollectionUtils.isEmpty(previews)) {
                    DataEditCenter.EyeContactEditor state = stateSet.getEyeContact();
                    state.setColors(previews);
                    state.setIntensity(previews.get(0).getIntensity());
                    stateSet.setEyeContact(state);
                }

                return stateSet;
            }

            // Seeds the repository only once per palette and pattern pair: an existing entry, or
            // no eye-contact state at all, returns early. Before saving, each color is stamped
            // with the setting's intensity, truncated to int.
            void resetState() {
                DataEditCenter.EyeContactEditor s = getEditCenter().getEyeContact();
                if (s == null) {
                    return;
                }

                if (ColorPickerRepository.getInstance().contains(s.getPaletteGuid(), s.getPatternGuid())) {
                    return;
                }

                final List<YMKPrimitiveData.ColorValue> list = s.getColors();
                for (YMKPrimitiveData.ColorValue color : list) {
                    color.setIntensity((int) s.getIntensity());
                }

                ColorPickerRepository.ColorPaletteData data = new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(s.getPaletteGuid())
                        .setPatternGuid(s.getPatternGuid())
                        .setColors(list)
                        .build();
                ColorPickerRepository.getInstance().save(data);
            }
        });
        colorPicker.setSeekBarUnits(paletteSeekBar, patternSeekBar);

        // The picker is seeded only when an eye-contact setting already exists. Creating one here
        // would require skuUnit's sku.
        if (getEditCenter().getEyeContact() != null) {
            updateColorPicker(getEditCenter().getEyeContact());
        }
    }

    /**
     * With no colors in the given state, the picker buttons are disabled and nothing else changes.
     * Otherwise the setting's colors, skipping null entries, take the setting's intensity, and the
     * state's colors go to the picker.
     */
    private void updateColorPicker(final DataEditCenter.EyeContactEditor state) {
        if (CollectionUtils.isEmpty(state.getColors())) {
            colorPicker.setButtonsEnabled(false);
            return;
        }

        // Keep every color at the current intensity
        for (YMKPrimitiveData.ColorValue color : getOrCreateSetting().getColors()) {
            if (color == null) {
                continue;
            }

            color.setIntensity((int) getOrCreateSetting().getIntensity());
        }

        colorPicker.setColors(state.getColors());
        colorPicker.setButtonsEnabled(true);
    }

    /**
     * Holds exactly two tabs, the PatternTab and the ColorTab. Each forwards its selection to the
     * matching abstract callback that the panel implements.
     */
    private abstract static class CategoryTabUnit extends FeatureTabUnit {

        private final List<TabItem> tabListeners;
        private final PatternTab tabSelectListener;
        private final ColorTab tabClickListener;

        private final View tabContainer;

        CategoryTabUnit(View view) {
            super(view);

            tabContainer = view.findViewById(R.id.tabContainerView);

            tabSelectListener = new PatternTab() {
                @Override
                public void onTabSelected(View view, int tabId, boolean fromUser) {
                    onPatternTabSelected(view, tabId, fromUser);
                }
            };

            tabClickListener = new ColorTab() {
                @Override
                public void onTabSelected(View view, int tabId, boolean fromUser) {
                    onColorTabSelected(view, tabId, fromUser);
                }
            };

            // The list order, pattern tab first and color tab second, is what getTabs returns to
            // FeatureTabUnit.
            tabListeners = Arrays.asList(tabSelectListener, tabClickListener);
        }

        @Override
        protected List<TabItem> getTabs() {
            return tabListeners;
        }

        final void setContainerVisibility(int visibility) {
            tabContainer.setVisibility(visibility);
        }

        abstract void onColorTabSelected(View view, int tabId, boolean fromUser);

        abstract void onPatternTabSelected(View view, int tabId, boolean fromUser);
    }

    /**
     * Runs after reloadForImage completes, bringing skuUnit and the tab row in line with the
     * reloaded image.
     */
    private void onImageReloaded() throws Exception {
        syncSkuUnit(skuUnit);
        updateTabVisibility();
    }

    /**
     * Same sku as before the image change: only reselect the stored pattern, then clear the
     * palette for an empty pattern guid or refresh the palette list otherwise. Different sku:
     * reload both lists with newSku false, then refresh the palettes from skuUnit.
     */
    private CompletableSource reloadForImage(String prevSkuGuid, Boolean skuChanged) throws Exception {
        final String skuGuid = skuUnit.getSku().getGuid();
        syncSeekBarsToState();
        final YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) skuUnit.getPattern().getData();
        Completable result = Completable.complete();
        if (skuGuid.equals(prevSkuGuid)) {
            selectPatternItem(pattern);
            if (isEmptyString(pattern.getGuid())) {
                paletteAdapter.clearSelection();
            } else {
                result = updatePreviewFromSku();
            }
        } else {
            result = loadPalettesAndPatterns(false).andThen(updatePreviewFromSku());
        }
        return result;
    }

    /**
     * Only image changes are handled; other state events stop after the superclass call.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState sessionState = event.getSessionState();
        if (!event.isImageChanged()) {
            return;
        }

        // Read before pickSession runs so reloadForImage can tell whether the session switched
        // skus. toSingleDefault turns pickSession's completion into a value so the reload can be
        // chained.
        final String prevSkuGuid = skuUnit.getSku().getGuid();
        addDisposable(skuUnit.pickSession(sessionState)
                .toSingleDefault(Boolean.valueOf(true)).flatMapCompletable(skuChanged -> reloadForImage(prevSkuGuid, skuChanged))
                .subscribe(this::onImageReloaded, RxSchedulers.ERROR_HANDLER));
    }

    /**
     * UNCHANGED and MODIFIED both report isSuccess true. ERROR_OCCURRED is the only value with
     * false.
     */
    private enum SavingResult {
        UNCHANGED(/* Success */true),
        MODIFIED(true),
        ERROR_OCCURRED(/* Fail */ false);

        public final boolean isSuccess;

        SavingResult(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }
    }

    /**
     * If the picker has a pending edit, its colors and the first color's intensity are written
     * into the setting. Otherwise the setting is pushed into the picker. isUpdate adds history to
     * the preview task. The task gets a copy of the edit center, so later edits do not change a
     * queued task.
     */
    private void applyBeautifier(boolean paletteSeekbarUsable, boolean isUpdate) {
        showDefaultProduct(skuUnit);
        if (colorPicker.consumePending()) {
            final DataEditCenter.EyeContactEditor s = getOrCreateSetting();
            s.setColors(colorPicker.getColors());
            s.setIntensity(colorPicker.getColors().get(0).getIntensity());
        } else {
            updateColorPicker(getOrCreateSetting());
        }

        final BeautifierTaskInfo taskInfo;
        if (isUpdate) {
            taskInfo = BeautifierTaskInfo.builder().history().preview().build();
        } else {
            taskInfo = BeautifierTaskInfo.builder().preview().build();
        }
        applyStyle(new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), taskInfo)
                .setCallback(Stylist.getInstance().taskCallback)
                .setPaletteSeekbarUsable(paletteSeekbarUsable)
                .build());
    }

    /**
     * An equal pattern id returns UNCHANGED. Otherwise a new eye-contact editor replaces the
     * stored one, carrying the new pattern id and keeping palette guid, colors, intensity and
     * size.
     */
    private SavingResult savePatternSelection(SkuUnit2.PatternHolder pattern) {
        DataEditCenter.EyeContactEditor state = getOrCreateSetting();

        final String selected = state.getPatternGuid();
        final String newSelection = pattern.getId();
        if (newSelection.equals(selected)) {
            return SavingResult.UNCHANGED;
        }

        state = new DataEditCenter.EyeContactEditor(isPatternEnabled() ?
                SkuManager2.NO_SKU_METADATA : pattern.getMetadata(),
                pattern.getId(),
                state.getPaletteGuid(),
                state.getColors(),
                state.getIntensity(),
                state.getSize());
        getEditCenter().setEyeContact(state);
        return SavingResult.MODIFIED;
    }

    /**
     * Unlike savePatternSelection, this changes the existing editor in place. A new palette id
     * also replaces the colors with those converted from the palette's data.
     */
    private SavingResult savePaletteSelection(SkuUnit2.PaletteHolder palette) {
        DataEditCenter.EyeContactEditor state = getOrCreateSetting();

        final String selected = state.getPaletteGuid();
        final String newSelection = palette.getId();
        if (newSelection.equals(selected)) {
            return SavingResult.UNCHANGED;
        }

        state.setPaletteGuid(palette.getId());
        state.setColors(PanelDataCenter.toColorValues((YMKPrimitiveData.Palette) palette.getData()));
        return SavingResult.MODIFIED;
    }

    /**
     * Pending Stylist tasks are cancelled first, so queued renders of the old selection do not run
     * after this one. Both seek bars are then reset from skuUnit before their values are saved.
     */
    private void applyChanges() {
        Stylist.getInstance().cancelPendingTasks();
        syncPatternSeekBar();
        syncPaletteSeekBar();

        final SkuUnit2.PatternHolder pattern;
        boolean patternChanged;
        if (patternAdapter.hasSelection()) {
            pattern = patternAdapter.getSelectedItem().getData();
            SavingResult result = savePatternSelection(pattern);
            patternChanged = result.isSuccess;

            Log.i("EyeColorPanel", "applyWhenPatternOrPaletteChanged::ConfigErrorCode=" + result.name());
        } else {
            pattern = null;
            patternChanged = false;
        }

        final SkuUnit2.PaletteHolder palette;
        // Choosing the palette: the selected cell if any. With items but no selection, skuUnit's
        // current palette. With an empty list, it logs and returns without saving or rendering.
        if (paletteAdapter.hasSelection()) {
            palette = paletteAdapter.getSelectedItem().getSku();
        } else if (paletteAdapter.getItemCount() > 0) {
            Log.i("EyeColorPanel", "applyWhenPatternOrPaletteChanged::None pattern with fake palette");
            palette = skuUnit.getPalette();
        } else {
            Log.e("EyeColorPanel", "applyWhenPatternOrPaletteChanged::palette list couldn't be empty");
            return;
        }

        final SavingResult result = savePaletteSelection(palette);
        patternChanged |= result.isSuccess;

        Log.i("EyeColorPanel", "applyWhenPatternOrPaletteChanged::ConfigErrorCode=" + result.name());

        // The non-short-circuit | makes both saveIntensity and saveSize run even when an earlier
        // operand is true. Rendering is skipped when no pattern was selected.
        if (saveIntensity(paletteSeekBar.getProgress()).isSuccess | patternChanged
                | saveSize(patternSeekBar.getProgress()).isSuccess) { // trigger since a change that affects beautifier task
            if (pattern != null) {
                applyBeautifier(true, true);
            }
        }
    }

    /**
     * Compares the int progress as a float: progress 40 against a stored 40.0F returns UNCHANGED,
     * and 41 stores 41.0F and returns MODIFIED.
     */
    private SavingResult saveIntensity(int progress) {
        final DataEditCenter.EyeContactEditor state = getOrCreateSetting();
        final float value = progress;
        if (value == state.getIntensity()) {
            return SavingResult.UNCHANGED;
        }

        state.setIntensity(value);
        return SavingResult.MODIFIED;
    }

    private SavingResult saveSize(int progress) {
        final DataEditCenter.EyeContactEditor state = getOrCreateSetting();
        final float value = progress;
        if (value == state.getSize()) {
            return SavingResult.UNCHANGED;
        }

        state.setSize(value);
        return SavingResult.MODIFIED;
    }

    /**
     * The default is the setting's intensity for builtin skus and 40 otherwise, matching the 40.0F
     * that getOrCreateSetting stores. skuUnit.getColorIndices returns the color value that the bar
     * then shows.
     */
    private void syncPaletteSeekBar() {
        final int defaultValue = skuUnit.isBuiltin() ?
                ((int) getOrCreateSetting().getIntensity()) : 40;
        final SkuUnit2.ColorIndices spec = new SkuUnit2.ColorIndices.Builder()
                .setColorValue(defaultValue)
                .build();
        final int selection = skuUnit.getColorIndices(spec).getColorValue();
        paletteSeekBar.setProgress(selection);
    }

    /**
     * Same as the palette bar but for size: the default is the setting's size for builtin skus and
     * 0 otherwise, matching the 0.0F default size.
     */
    private void syncPatternSeekBar() {
        final int defaultValue = skuUnit.isBuiltin() ?
                ((int) getOrCreateSetting().getSize()) : 0;
        final SkuUnit2.ColorIndices spec = new SkuUnit2.ColorIndices.Builder()
                .setShapeValue(defaultValue)
                .build();
        final int selection = skuUnit.getColorIndices(spec).getShapeValue();
        patternSeekBar.setProgress(selection);
    }

    // Creates a default eye contact setting on first use
    private DataEditCenter.EyeContactEditor getOrCreateSetting() {
        // A new setting uses skuUnit's sku, empty pattern and palette guids, no colors, intensity
        // 40 and size 0, so skuUnit must already be built.
        final DataEditCenter settings = getEditCenter();
        DataEditCenter.EyeContactEditor setting = settings.getEyeContact();
        if (setting == null) {
            settings.setEyeContact(new DataEditCenter.EyeContactEditor(skuUnit.getSku(),
                    "", "", Collections.emptyList(), 40.0F, 0.0F));
            setting = settings.getEyeContact();
        }
        return setting;
    }

    /**
     * Reports whether the pattern adapter's selected item is custom. That choice picks the palette
     * source in getAvailableSkuItems and the metadata in savePatternSelection.
     */
    private boolean isPatternEnabled() {
        return patternAdapter.isSelectedCustom();
    }

    /**
     * The palette list is queried on an io thread. updatePreview then runs on the main thread
     * because it changes the adapters and calls applyChanges.
     */
    private Completable applyPatternItem(BasePatternAdapter.PatternItem item) {
        skuUnit.setPattern(item.getData());
        skuUnit.refreshSeekBars();
        final SkuUnit2.PatternHolder pattern = item.getData();
        return Observable.fromCallable(this::getAvailableSkuItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(any -> updatePreview(pattern, any));
    }

    /**
     * An empty pattern id clears the palette selection and sets PaletteHolder.EMPTY on skuUnit.
     * Otherwise a palette index is chosen, the cell is selected and set on skuUnit, and
     * applyChanges runs in both cases.
     */
    private CompletableSource updatePreview(SkuUnit2.PatternHolder pattern, List<SkuUnit2.PaletteHolder> paletteList) throws Exception {
        paletteAdapter.setItems(paletteList);
        if (isEmptyString(pattern.getId())) {
            paletteAdapter.clearSelection();
            skuUnit.setPalette(SkuUnit2.PaletteHolder.EMPTY);
            paletteAdapter.clearSelection();
        } else {
            final int index;
            // Index search: no palette id for the pattern gives -1. While usesTemplate is set and
            // skuUnit's palette is in the sku's list, that palette is used. Otherwise the palette
            // keyed by the pattern is used. Any -1 then falls back to skuUnit's palette.
            if (PanelDataCenter.getPaletteIdForPattern(pattern.getId()).isEmpty()) {
                index = -1;
            } else if (usesTemplate && containsSkuItem(skuUnit.getPalette().getId())) {
                usesTemplate = false;
                index = paletteAdapter.indexOf(skuUnit.getPalette().getId());
            } else {
                index = paletteAdapter.indexOf(PanelDataCenter.toPaletteKey(pattern.getId()));
            }

            int paletteItemIndex = index;
            if (paletteItemIndex == -1) {
                paletteItemIndex = paletteAdapter.indexOf(skuUnit.getPalette().getId());
            }

            // Last fallback: the first COLOR cell. If there is none, the method completes without
            // calling applyChanges.
            if (paletteItemIndex < 0) { // Invalid index
                paletteAdapter.clearSelection();
                Log.e("EyeColorPanel", "updatePreviewForPalettesAndPattern::index couldn't be invalid");
                paletteItemIndex = findColorPaletteIndex();
                if (paletteItemIndex == -1) {
                    Log.w("EyeColorPanel", "is there no palette in adapter?", new NotAnError());
                    return Completable.complete();
                }
            }

            paletteAdapter.setSelectedPosition(paletteItemIndex);
            SkuUnit2.PaletteHolder palette = paletteAdapter.getSelectedItem().getSku();
            skuUnit.setPalette(palette);
            selectPaletteItem(palette);
        }

        applyChanges();
        return Completable.complete();
    }

    /**
     * Sets no schedulers, so it runs on whatever thread subscribes. In loadPalettesAndPatterns
     * that is the main thread, after observeOn.
     */
    private Completable updatePreviewFromSku() {
        return Observable.fromCallable(this::getAvailableSkuItems)
                .flatMapCompletable(this::updatePreviewForList);
    }

    private CompletableSource updatePreviewForList(List<SkuUnit2.PaletteHolder> items) throws Exception {
        return Completable.fromRunnable(() -> applyPaletteItems(items));
    }

    /**
     * Replaces the palette items and selects skuUnit's palette, without saving or rendering.
     */
    private void applyPaletteItems(List<SkuUnit2.PaletteHolder> items) {
        paletteAdapter.setItems(items);
        selectPaletteItem(skuUnit.getPalette());
    }

    /**
     * Returns the first position whose view type is COLOR: types [other, COLOR, COLOR] give 1, and
     * a list with no COLOR cell gives -1.
     */
    private int findColorPaletteIndex() {
        for (int i = 0; i < paletteAdapter.getItemCount(); i++) {
            if (paletteAdapter.getItemViewType(i) ==
                    EyeColorPaletteAdapter.ViewType.COLOR.ordinal()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear scan of skuUnit's palettes by id. guid must be non-null because equals is called on
     * it.
     */
    private boolean containsSkuItem(String guid) {
        for (SkuUnit2.PaletteHolder palette : skuUnit.getPalettes()) {
            if (guid.equals(palette.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A custom pattern selection takes products from the pattern adapter's query; any other
     * selection takes skuUnit's own palettes.
     */
    private List<SkuUnit2.PaletteHolder> getAvailableSkuItems() {
        return isPatternEnabled() ?
                patternAdapter.queryProducts(skuUnit) : skuUnit.getPalettes();
    }

    /**
     * Reads the patterns and loads them into the pattern adapter on an io thread, then applies the
     * result on the main thread.
     */
    private Completable loadPalettesAndPatterns(boolean newSku) {
        return Observable.fromCallable(this::getSkuList)
                .flatMapSingle(this::buildPatternSource)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(any -> applyPatternResult(newSku, any));
    }

    private List getSkuList() throws Exception {
        return skuUnit.getPatterns();
    }

    private SingleSource<List> buildPatternSource(List any) throws Exception {
        return patternAdapter.loadItems(any);
    }

    /**
     * Selects skuUnit's pattern in the grid. With newSku and a selection, the full
     * applyPatternItem path runs. Otherwise only the palette list is refreshed.
     */
    private CompletableSource applyPatternResult(boolean newSku, List ignore) throws Exception {
        final SkuUnit2.PatternHolder pattern = skuUnit.getPattern();
        selectPatternItem((YMKPrimitiveData.Pattern) pattern.getData());
        return newSku && patternAdapter.hasSelection() ?
                applyPatternItem((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()) : updatePreviewFromSku();
    }

    /**
     * An unknown guid falls back to position 0, and an empty grid leaves the selection unchanged.
     */
    private void selectPatternItem(YMKPrimitiveData.Pattern pattern) {
        int index = patternAdapter.indexOf(pattern.getGuid());
        if (index == -1) {
            if (patternAdapter.getItemCount() == 0) {
                return;
            }
            index = 0;
        }
        patternAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToPosition(patternGridView, index);
    }

    /**
     * A selected pattern with an empty guid means no pattern, so the palette selection is cleared.
     * A palette missing from the adapter is cleared too.
     */
    private void selectPaletteItem(SkuUnit2.PaletteHolder palette) {
        if (patternAdapter.hasSelection() && isEmptyString(patternAdapter.getSelectedPatternGuid())) {
            paletteAdapter.clearSelection();
            return;
        }

        int index = paletteAdapter.indexOfSku(palette);
        if (index == -1) {
            paletteAdapter.clearSelection();
            return;
        }
        paletteAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToPosition(paletteGridView, index);
    }

    // Compares only the RGB bits, ignoring alpha
    public static boolean equalsRgb(int rgb, int target) {
        // XOR leaves set bits only where the colors differ, and the mask drops the top byte:
        // 0xFF112233 against 0x00112233 gives 0xFF000000, masked to 0, so true.
        return ((rgb ^ target) & 0x00ffFFFF) == 0;
    }

    private static boolean isEmptyString(String str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * Returns the single listener instance built with the panel.
     */
    @Override
    public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
        return skuPanelListener;
    }
}
