/*
 * Runs the live lipstick panel in the camera. It turns the selected pattern and palette into lip
 * colors, builds an effect and applies it through the effect controller, and keeps a color picker
 * in step with what is applied. A category button cycles through one-tone, ombre and two-color
 * styles. Each style's color count and lip style filter which palettes are listed, and the
 * category is worked out again from the current palette whenever the list is set up or the
 * selection is updated. The color picker calls back through a config object to apply picked
 * colors, restore stored colors, preview a stored edit while pressed, and save shimmer or pattern
 * changes. A two-circle animation hints at the category button until it has been clicked or shown
 * three times.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase.ColorQueries;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase.LipstickColors;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerAdjuster;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Works with the base panel's skuUnit, patternAdapter, effectCtrl and adapter hooks. It adds
 * lipstick categories, the color picker wiring and the palette texture that follows the selected
 * lipstick type.
 */
public final class CameraLipstickPanel extends CameraPatternPalettePanel {
    /**
     * Each category pairs a label string with the number of colors a palette must have and the lip
     * style. Both values are passed to skuUnit.getPalettes when the palette list is rebuilt.
     */
    private enum Category {
        ONE_COLOR(R.string.lipstick_makeupcam_category_one_tone,
                1,
                YMKPrimitiveData.LipstickStyle.Style.NONE),
        OMBRE(R.string.lipstick_makeupcam_category_ombre,
                2,
                YMKPrimitiveData.LipstickStyle.Style.OMBRE),
        TWO_COLORS(R.string.lipstick_makeupcam_category_two_colors,
                2,
                YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER);

        private final int stringId;
        /**
         * This is 1 for one-tone and 2 for both ombre and two colors, so only the style tells the
         * last two apart.
         */
        private final int colorCount;
        private final YMKPrimitiveData.LipstickStyle.Style style;

        Category(final int stringId,
                 final int colorCount,
                 final YMKPrimitiveData.LipstickStyle.Style style) {
            this.stringId = stringId;
            this.colorCount = colorCount;
            this.style = style;
        }
    }

    /**
     * Builds the hint animation for the category button. Both circle tracks start together after a
     * 500 ms delay. The top track lasts 167 + 167 + 668 + 668 = 1670 ms and the bottom one 334 + 4
     * × 167 = 1002 ms, so the bottom circle finishes first.
     */
    private static class CircleAnimator {
        static Animator create(final View top, final View bottom) {
            final AnimatorSet set = new AnimatorSet();
            set.setStartDelay(500);
            set.playTogether(topAnimator(top), bottomAnimator(bottom));
            return set;
        }

        private static Animator topAnimator(final View top) {
            final AnimatorSet set = new AnimatorSet();
            // The top circle fades in while shrinking to 0.65, grows back to 0.75, holds at 0.8
            // alpha for 668 ms, then fades out at the same scale.
            set.playSequentially(
                    together(167, alpha(top, 0.05f, 0.6f), scaleX(top, 1, 0.65f), scaleY(top, 1, 0.65f)),
                    together(167, alpha(top, 0.6f, 0.8f), scaleX(top, 0.65f, 0.75f), scaleY(top, 0.65f, 0.75f)),
                    together(668, alpha(top, 0.8f, 0.8f), scaleX(top, 0.75f, 0.75f), scaleY(top, 0.75f, 0.75f)),
                    together(668, alpha(top, 0.8f, 0)));
            return set;
        }

        private static Animator bottomAnimator(final View bottom) {
            final AnimatorSet set = new AnimatorSet();
            // The bottom circle grows from nothing to 0.95 while brightening, dims once, then
            // spreads to 1.25 while fading to nothing, like a ripple.
            set.playSequentially(
                    together(334, alpha(bottom, 0, 0.3f), scaleX(bottom, 0, 0.4f), scaleY(bottom, 0, 0.4f)),
                    together(167, alpha(bottom, 0.3f, 0.6f), scaleX(bottom, 0.4f, 0.95f), scaleY(bottom, 0.4f, 0.95f)),
                    together(167, alpha(bottom, 0.6f, 0.4f)),
                    together(167, alpha(bottom, 0.4f, 0.2f), scaleX(bottom, 0.95f, 1.25f), scaleY(bottom, 0.95f, 1.25f)),
                    together(167, alpha(bottom, 0.2f, 0)));
            return set;
        }

        /**
         * Setting a duration on an AnimatorSet applies it to each child, so every animator passed
         * here runs for exactly this step's length.
         */
        private static Animator together(final long duration,
                                         final Animator... animators) {
            final AnimatorSet set = new AnimatorSet();
            set.setDuration(duration);
            set.playTogether(animators);
            return set;
        }

        /**
         * Animates the view's alpha property between the two values. scaleX and scaleY below do
         * the same for the horizontal and vertical scale.
         */
        private static Animator alpha(final View view,
                                      final float from,
                                      final float to) {
            return ObjectAnimator.ofFloat(view,
                    View.ALPHA,
                    from,
                    to);
        }

        private static Animator scaleX(final View view,
                                       final float from,
                                       final float to) {
            return ObjectAnimator.ofFloat(view,
                    View.SCALE_X,
                    from,
                    to);
        }

        private static Animator scaleY(final View view,
                                       final float from,
                                       final float to) {
            return ObjectAnimator.ofFloat(view,
                    View.SCALE_Y,
                    from,
                    to);
        }
    }

    /**
     * Created in initColorPicker during onActivityCreated. The success callback in createApplyTask
     * and the panel show hooks use it without a null check.
     */
    private ColorPickerUnit colorPickerUnit;

    /**
     * Looked up again on each setCategoryVisible call. circleAnimator is built once on the first
     * intro and keeps the views found at that moment.
     */
    private View topCircle;
    private View bottomCircle;
    private Animator circleAnimator;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected int getLayoutId() {
        // The camera layout is used only when the camera is not in video mode and no video
        // consultation is running. Otherwise the video layout is used.
        return !cameraCtrl.isVideoMode() && !VideoConsultationUtility.isInVideoConsultation() ?
                R.layout.panel_unit_live_2gridview_camera_lipstick :
                R.layout.panel_unit_live_2gridview_video_lipstick;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfig> createApplyTask() {
        // The casts require that both the pattern and palette adapters have a selected item when
        // an apply task is created.
        final String patternName = ((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getName();
        final String paletteName = ((ColorListAdapter.ColorItem) paletteAdapter2.getSelectedItem()).getName();
        // While the color picker SKU download session is active, colors are resolved through the
        // WithoutRegistry variant. Otherwise resolveColors is used. Both take the same unit, mode
        // and adapter.
        final List<YMKPrimitiveData.ColorValue> colorValues = SkuDownloader.ColorPickerSkuDownloader.isSessionActive() ?
                resolveColorsWithoutRegistry(this.skuUnit, getBeautyMode(), paletteAdapter2) :
                resolveColors(this.skuUnit, getBeautyMode(), paletteAdapter2);
        // A null or empty color list applies nothing: the animation is hidden and a failed future
        // is returned at once.
        if (CollectionUtils.isEmpty((Collection<?>) colorValues)) {
            hideAnimation();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        // The pattern effect is built only to derive pattern params. The effect builder repeats
        // the mode, pattern and palette ids and adds the colors and the registry's intensity for
        // this mode.
        final ApplyEffectCtrl.PatternEffect patternEffect = new ApplyEffectCtrl.PatternEffect.PatternEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPaletteId(paletteName)
                .setPatternId(patternName)
                .build();
        final ApplyEffectCtrl.EffectBuilder effectBuilder = effectCtrl.newEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternId(patternName)
                .setPaletteId(paletteName)
                .setColors(colorValues)
                .setIntensity(BeautyEffectRegistry.getIntensity(getBeautyMode()))
                .setPatternParams(PanelDataCenter.toPatternParams(patternEffect));
        // The builder's first effect is stored in PanelDataCenter before the config is built and
        // applied.
        PanelDataCenter.putEffect(getBeautyMode(), effectBuilder.getEffectAt(0));

        final ApplyEffectCtrl.EffectConfig config = effectBuilder.build();

        final ListenableFuture<ApplyEffectCtrl.EffectConfig> future = effectCtrl.apply(config);
        // Runs on the main thread once the effect applies. The picker is refreshed only while it
        // is hidden, so an open picker keeps what the user is editing. Brightness comes from the
        // first color, for example 60 when the first color's intensity is 60.
        FutureHelper.addCallback(future, new FutureCallbackAdapter<ApplyEffectCtrl.EffectConfig>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.EffectConfig result) {
                if (!colorPickerUnit.isShowing()) {
                    updateColorPicker(patternName, paletteName, colorValues, colorValues.get(0).getIntensity());
                }
            }
        }, CallingThread.MAIN);
        return future;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The category button is wired before the color picker is created.
        setupCategoryButton();
        initColorPicker();
    }

    private void setupCategoryButton() {
        // The listener is wrapped by the activity permission guard and the click guard. A click
        // records that the button was used, which stops the intro hint. It then advances the cycle
        // (ONE_COLOR to OMBRE to TWO_COLORS and back), updates the label and rebuilds the palette
        // list for the new category.
        findView(R.id.makeupCamLipstickCategory).setOnClickListener(
                PermissionChecker.guard(
                        PermissionChecker.forActivity(getActivity()),
                        ClickGuard.wrap(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                PreferenceHelper.setLipstickCategoryClicked(true);
                                setCategory(categoryCycle.next());
                                setCategoryText(category.stringId);
                                setupPaletteSkuUnit();
                            }
                        })));
    }

    private void initColorPicker() {
        // The config holds all of the picker's callbacks into this panel. Picked colors go into
        // the selected palette item and PanelDataCenter, and stored colors come from
        // ColorPickerRepository.
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerConfig() {
            // Holds the item that was applied before pressDown showed the stored edit.
            // getAndSet(null) in pressUp makes sure each press restores it at most once.
            private AtomicReference<DataEditCenter.DataEditItem> savedItem =
                    new AtomicReference<>();

            @Override
            public void setColorList(final List<YMKPrimitiveData.ColorValue> colorValues) {
                // The list passed in is not used here. The panel simply reapplies its effect
                // asynchronously from the current selections.
                applyEffectAsync();
            }

            @Override
            public Completable loadColors() {
                // Marks the selected palette as adjusted, keyed by its SKU guid and id, before the
                // picked colors are written and saved.
                final SkuUnit2.PaletteHolder paletteHolder =
                        ((ColorListAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getSku();
                ColorPickerBuilder.getInstance()
                    .markAdjusted(paletteHolder.getSkuGuid(), paletteHolder.getId());
                return applyPickedColor();
            }

            @Override
            public void confirmUpload() {
                saveCustomColors();
            }

            @Override
            public void refreshDisplay() {
                // Clears the palette row selection and nothing else.
                paletteAdapter2.clearSelection();
            }

            @Override
            public void reset() {
                // The selected palette and pattern are read first. The chain below uses them after
                // the picker colors change.
                final SkuUnit2.PaletteHolder paletteHolder =
                        ((ColorListAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getSku();
                final SkuUnit2.PatternHolder patternHolder =
                        ((BasePatternAdapter.PatternItem) getPatternAdapter().getSelectedItem()).getData();
                final DataEditCenter.DataEditItem editCenter = buildEditCenter().getItem();
                // Returns quietly when no stored data gives an item with colors. In that case the
                // adjusted mark and the picker stay unchanged.
                if (editCenter == null || CollectionUtils.isEmpty((Collection<?>) editCenter.getColors())) {
                    return;
                }

                final List<YMKPrimitiveData.ColorValue> colorValues = editCenter.getColors();
                final LipstickColors.LipstickColorInfo colorInfo = editCenter.getColorInfo();
                // The picker is given the stored colors first, because applyPickedColor reads the
                // picker's colors back into the selected palette item.
                setPickerColors(colorValues, colorValues.get(0).getIntensity());
                // The busy session is taken before the chain starts. doFinally closes it on
                // completion, on error and on disposal.
                final BusySession busySession = getBusySession();

                ColorPickerBuilder.getInstance()
                    .clearAdjusted(paletteHolder.getSkuGuid(), paletteHolder.getId());
                // Order of steps: write the picker colors and update the custom color, save the
                // stored color info for the selected pattern and palette, then reapply the stored
                // pattern guid. Success is reported on the main thread through setColorList, which
                // reapplies the effect. An error is only logged.
                addDisposable(applyPickedColor().andThen(PanelDataCenter.saveColorInfo(
                        patternHolder.getId(),
                        paletteHolder.getId(),
                        colorInfo))
                    .andThen(applyPattern(editCenter.getPatternGuid()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(busySession::close)
                    .subscribe(() -> notifyColorsChanged(colorValues), e -> logResetError(e)));
            }

            private void logResetError(final Throwable e) throws Exception {
                Log.e("CameraLipstickPanel", "[onReset] failed.", e);
            }

            private void notifyColorsChanged(final List<YMKPrimitiveData.ColorValue> colorValues) throws Exception {
                setColorList(colorValues);
            }

            @Override
            public void pressDown() {
                // Pressing previews the stored edit. When buildEditCenter yields no item, nothing
                // is saved or applied, so the matching pressUp finds nothing to restore.
                final DataEditCenter.DataEditItem editItem = buildEditCenter().getItem();
                if (editItem != null) {
                    savedItem.set(LiveMakeupDataFactory.getCurrentItem());
                    applyEffectConfigAsync(applyEditItem(editItem));
                }
            }

            @Override
            public void pressUp() {
                // Puts back the item that was current before pressDown, if one was saved.
                final DataEditCenter.DataEditItem savedItem =
                        this.savedItem.getAndSet(null);
                if (savedItem != null) {
                    applyEffectConfigAsync(applyEditItem(savedItem));
                }
            }

            @Override
            public Completable applyPattern(final ColorPickerAdjuster.PatternInfo colorPattern) {
                return applyPattern(colorPattern.key);
            }

            // Completes at once when the current item lacks a pattern or palette guid. Otherwise
            // it updates the pattern key, reloads the local pattern holders when subscribed
            // (fromCallable defers the load), loads them into the adapter, and picks the matching
            // pattern on the main thread.
            private Completable applyPattern(final String colorPatternKey) {
                final DataEditCenter.DataEditItem previousEditCenter =
                        LiveMakeupDataFactory.getCurrentItem();

                if (TextUtils.isEmpty(previousEditCenter.getPatternGuid()) ||
                        TextUtils.isEmpty(previousEditCenter.getPaletteGuid())) {
                    return Completable.complete();
                }

                return PanelDataCenter.updatePatternKey(
                        previousEditCenter.getPatternGuid(),
                        previousEditCenter.getPaletteGuid(),
                        colorPatternKey)
                        .andThen(Single.fromCallable((Callable<List<SkuUnit2.PatternHolder>>) () -> loadPatterns())
                                .flatMap(list -> reloadPatterns(list)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMapCompletable(cb -> selectPattern(colorPatternKey, cb));
            }

            private Single<List<BasePatternAdapter.PatternItem>> reloadPatterns(final List<SkuUnit2.PatternHolder> patternHolders) throws Exception {
                return patternAdapter.loadItems(patternHolders);
            }

            private List<SkuUnit2.PatternHolder> loadPatterns() throws Exception {
                return createLocalSkuCompletable();
            }

            // Looks up the pattern by key after the reload. When the key is not found, skuUnit
            // keeps its pattern. It always completes.
            private CompletableSource selectPattern(final String beforeSkuId,
                                                    final List<BasePatternAdapter.PatternItem> patternItems) throws Exception {
                final int position = patternAdapter.indexOf(beforeSkuId);
                if (patternAdapter.isValidPosition(position)) {
                    final SkuUnit2.PatternHolder patternHolder =
                            ((BasePatternAdapter.PatternItem) patternAdapter.getItemAt(position)).getData();
                    skuUnit.setPattern(patternHolder);
                }
                return Completable.complete();
            }

            // The left and right values and the highlight adjustment are passed unchanged, in the
            // same order, to createColorInfo. The result is saved under the current item's pattern
            // and palette guids. Nothing is saved when either guid is empty.
            @Override
            public Completable applyShimmer(final int l_dot,
                                        final int l_l,
                                        final int l_p,
                                        final int r_dot,
                                        final int r_l,
                                        final int r_p,
                                        final int highlightIntensityAdjustValue) {
                final DataEditCenter.DataEditItem previousEditCenter =
                        LiveMakeupDataFactory.getCurrentItem();

                if (TextUtils.isEmpty(previousEditCenter.getPatternGuid()) ||
                        TextUtils.isEmpty(previousEditCenter.getPaletteGuid())) {
                    return Completable.complete();
                }

                return PanelDataCenter.saveColorInfo(
                        previousEditCenter.getPatternGuid(),
                        previousEditCenter.getPaletteGuid(),
                        toColorInfo(l_dot, l_l, l_p, r_dot, r_l, r_p, highlightIntensityAdjustValue))
                        .observeOn(AndroidSchedulers.mainThread())
                        .andThen(Completable.fromRunnable(() -> {
                            // This runs on the main thread because observeOn comes before andThen,
                            // so the next completable is subscribed where completion is delivered.
                            updateHolographicTexture(previousEditCenter);
                        }));
            }

            private void updateHolographicTexture(final DataEditCenter.DataEditItem editItem) {
                // Only the holographic lipstick type refreshes the palette cache, and only for
                // that item's palette.
                final YMKPrimitiveData.LipstickType type = YMKPrimitiveData.LipstickType.of(editItem.getPatternGuid());
                if (type == YMKPrimitiveData.LipstickType.HOLOGRAPHIC) {
                    paletteAdapter2.refreshCache(editItem.getPaletteGuid());
                }
            }

            @Override
            public void onClose() {
                onColorPickerClosed();
            }

            private LipstickColors.LipstickColorInfo toColorInfo(final int l_dot,
                                                                 final int l_l,
                                                                 final int l_p,
                                                                 final int r_dot,
                                                                 final int r_l,
                                                                 final int r_p,
                                                                 final int highlightIntensityAdjustValue) {
                return DataEditCenter.DataEditItem.createColorInfo(
                        l_dot,
                        l_l,
                        l_p,
                        r_dot,
                        r_l,
                        r_p,
                        highlightIntensityAdjustValue);
            }

            // Copies the picker's colors into the selected palette row and redraws it, if a row is
            // selected. The returned completable uses the selected palette and pattern data
            // together with the registry's current settings.
            Completable applyPickedColor() {
                if (paletteAdapter2.hasSelection()) {
                    ((ColorListAdapter.ColorItem) paletteAdapter2.getSelectedItem()).setItems(colorPickerUnit.getColors());

                    paletteAdapter2.notifyItemChanged(paletteAdapter2.getSelectedPosition());
                }
                return PanelDataCenter.updateCustomColor(
                    (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) getPaletteAdapter().getSelectedItem())
                            .getSku().getProductData(),
                    (YMKPrimitiveData.PatternDataItem) ((BasePatternAdapter.PatternItem) getPatternAdapter().getSelectedItem())
                            .getData().getData(),
                    BeautyEffectRegistry.getInstance().getCurrentSettings(),
                    getBeautyMode());
            }

            // Builds the edit state for the selected palette's product. Without stored picker data
            // for its guid, a fresh DataEditCenter is returned. Otherwise it starts from the
            // factory's edit center, filling in the current item when it has none.
            DataEditCenter buildEditCenter() {
                final YMKPrimitiveData.ProductDataItem product = (YMKPrimitiveData.ProductDataItem)
                        ((ColorListAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getSku().getProductData();
                final ColorPickerRepository.ColorPaletteData colorPaletteData =
                        ColorPickerRepository.getInstance().get(product.getGuid());
                if (colorPaletteData == null) {
                    return new DataEditCenter();
                }

                final DataEditCenter dataEditCenter = LiveMakeupDataFactory.getEditCenter();
                dataEditCenter.setItem(dataEditCenter.getItem() != null ? dataEditCenter.getItem() :
                        LiveMakeupDataFactory.getCurrentItem());
                final List<YMKPrimitiveData.ColorValue> colorValues = colorPaletteData.getColors();
                // Only non-empty stored colors overwrite the item. With an empty list, the item
                // keeps its existing colors and style.
                if (!CollectionUtils.isEmpty((Collection<?>) colorValues)) {
                    final LipstickColors.LipstickColorInfo colorInfo = colorPaletteData.getColorInfo();
                    final DataEditCenter.DataEditItem editItem = dataEditCenter.getItem();
                    editItem.setColors(colorValues);
                    // Brightness is taken from the first stored color. For example, stored
                    // intensities [70, 40] give brightness 70, and the overall intensity comes
                    // from the stored color info.
                    editItem.setLevelOfBrightness(colorValues.get(0).getIntensity());
                    editItem.setIntensity(colorInfo.getIntensity());

                    editItem.setColorStyle(new DataEditCenter.ColorStyle(
                            colorInfo.getStyleType(),
                            colorInfo.getUpperLevel(),
                            colorInfo.getLowerLevel(),
                            colorInfo.getHighlightLevel()));
                    dataEditCenter.setItem(editItem);
                }
                return dataEditCenter;
            }

            // Stores the current item's colors in the repository unless an entry already exists
            // for its palette and pattern guids.
            void saveCustomColors() {
                final DataEditCenter.DataEditItem previousDataEditItem =
                        LiveMakeupDataFactory.getCurrentItem();

                if (ColorPickerRepository.getInstance().contains(
                        previousDataEditItem.getPaletteGuid(),
                        previousDataEditItem.getPatternGuid())) {
                    return;
                }

                final List<YMKPrimitiveData.ColorValue> colorValues =
                        previousDataEditItem.getColors();
                // Each color gets the item's intensity. The int cast drops any fraction.
                for (final YMKPrimitiveData.ColorValue colorValue : colorValues) {
                    colorValue.setIntensity((int) previousDataEditItem.getIntensity());
                }
                final ColorPickerRepository.ColorPaletteData data =
                        new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(previousDataEditItem.getPaletteGuid())
                        .setPatternGuid(previousDataEditItem.getPatternGuid())
                        .setColors(colorValues)
                        .setColorInfo(colorInfoOfCurrentSku())
                        .build();

                // The entry is filed under the palette guid and the EMPTY pattern holder's id.
                ColorPickerRepository.getInstance().save(
                        previousDataEditItem.getPaletteGuid(),
                        SkuUnit2.PatternHolder.EMPTY.getId(),
                        data);
            }

            // Mirrors createApplyTask, but the ids and colors come from the given item and the
            // picker is updated before applying. No callback runs after success.
            private ListenableFuture<ApplyEffectCtrl.EffectConfig> applyEditItem(
                    final DataEditCenter.EditCenterListener editCenter) {
                final List<YMKPrimitiveData.ColorValue> colorValues = editCenter.getColors();
                // A null or empty list is rejected here; the picker is updated from the first color
                // before the effect is applied.
                if (CollectionUtils.isEmpty((Collection<?>) colorValues)) {
                    hideAnimation();
                    return Futures.immediateFailedFuture(
                            new IllegalArgumentException("makeupColor == null"));
                }
                updateColorPicker(
                        editCenter.getPatternGuid(),
                        editCenter.getPaletteGuid(),
                        colorValues,
                        colorValues.get(0).getIntensity());

                final ApplyEffectCtrl.PatternEffect patternEffect =
                        new ApplyEffectCtrl.PatternEffect.PatternEffectBuilder()
                                .setBeautyMode(getBeautyMode())
                                .setPaletteId(editCenter.getPaletteGuid())
                                .setPatternId(editCenter.getPatternGuid())
                                .build();
                final ApplyEffectCtrl.EffectBuilder effectBuilder = effectCtrl.newEffectBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternId(editCenter.getPatternGuid())
                        .setPaletteId(editCenter.getPaletteGuid())
                        .setColors(colorValues)
                        .setIntensity(BeautyEffectRegistry.getIntensity(getBeautyMode()))
                        .setPatternParams(PanelDataCenter.toPatternParams(patternEffect));
                PanelDataCenter.putEffect(getBeautyMode(), effectBuilder.getEffectAt(0));

                final ApplyEffectCtrl.EffectConfig config = effectBuilder.build();
                final ListenableFuture<ApplyEffectCtrl.EffectConfig> future = effectCtrl.apply(config);

                return future;
            }
        });
        // Called after the config is attached, so the unit is fully set up by the end of
        // onActivityCreated.
        colorPickerUnit.init();
    }

    /**
     * Looks up the database color info for skuUnit's current pattern id and palette id.
     */
    private LipstickColors.LipstickColorInfo colorInfoOfCurrentSku() {
        return currentColorInfo(skuUnit.getPattern().getId(),
                skuUnit.getPalette().getId());
    }

    private static LipstickColors.LipstickColorInfo currentColorInfo(final String colorPatternKey,
                                                                     final String colorPaletteKey) {
        return ColorQueries.queryColorInfo(AppContext.getDatabase(),
                colorPatternKey,
                colorPaletteKey);
    }

    /**
     * Updates the picker in three steps: colors with their brightness, the lipstick type list
     * keyed by the pattern id, then the stored color info for that pattern and palette.
     */
    private void updateColorPicker(final String beforeSkuId,
                                   final String makeupColorId,
                                   final List<YMKPrimitiveData.ColorValue> colorValues,
                                   final int levelOfBrightness) {
        setPickerColors(colorValues, levelOfBrightness);
        setPickerPatterns(beforeSkuId);
        setPickerColorInfo(beforeSkuId, makeupColorId);
    }

    /**
     * Writes the brightness into each color in place before handing the list over. A null or empty
     * list only disables the picker buttons and leaves its colors unchanged.
     */
    private void setPickerColors(final List<YMKPrimitiveData.ColorValue> colorValues,
                                 final int levelOfBrightness) {
        if (!CollectionUtils.isEmpty((Collection<?>) colorValues)) {
            for (final YMKPrimitiveData.ColorValue colorValue : colorValues) {
                colorValue.setIntensity(levelOfBrightness);
            }
            colorPickerUnit.setColors(colorValues);
            colorPickerUnit.setButtonsEnabled(true);
        } else {
            colorPickerUnit.setButtonsEnabled(false);
        }
    }

    /**
     * Lists every lipstick type except NONE, in enum order, and selects the one whose key matches.
     * For example, a match on the third listed type gives index 2.
     */
    private void setPickerPatterns(final String beforeSkuId) {
        final List<ColorPickerAdjuster.PatternInfo> colorPatterns =
                new LinkedList<>();
        int initialIndex = -1;
        for (final YMKPrimitiveData.LipstickType type : YMKPrimitiveData.LipstickType.values()) {
            if (YMKPrimitiveData.LipstickType.NONE == type) {
                continue;
            }
            if (type.getKey().equals(beforeSkuId)) {
                initialIndex = colorPatterns.size();
            }
            colorPatterns.add(new ColorPickerAdjuster.PatternInfo(type.getKey(),
                    type.getLabel(),
                    type.isAdjustable(),
                    type.hasHighlight(),
                    type.hasReflection()));
        }

        // With no match, an "undefined" entry is appended and selected. For example, with five
        // listed types it gets index 5.
        if (initialIndex == -1) {
            initialIndex = colorPatterns.size();
            colorPatterns.add(new ColorPickerAdjuster.PatternInfo(
                    "undefined",
                    "undefined",
                    false,
                    false,
                    false));
        }
        colorPickerUnit.setPatterns(colorPatterns, initialIndex);
    }

    private void setPickerColorInfo(final String colorPatternId,
                                    final String colorPaletteId) {
        final LipstickColors.LipstickColorInfo colorInfo = currentColorInfo(colorPatternId, colorPaletteId);
        colorPickerUnit.setLipstickColor(colorInfo);
    }

    /**
     * Passes the chosen series guid to the picker.
     */
    @Override
    void onSeriesSelected(final SkuMetadata metadata) {
        colorPickerUnit.setSkuId(metadata.getGuid());
    }

    /**
     * An endless iterator over the three categories. category's initializer calls next on it, so
     * this field must stay declared first. The first category is ONE_COLOR and the first click
     * yields OMBRE.
     */
    final Iterator<Category> categoryCycle =
            Iterables.cycle(Category.ONE_COLOR, Category.OMBRE, Category.TWO_COLORS).iterator();
    Category category = categoryCycle.next();

    @Override
    void updatePatternVisibility() {
        setPatternVisible(skuUnit.isBuiltin());
        setCategoryVisible(skuUnit.isBuiltin());
    }

    /**
     * The circles are looked up here. The intro plays only when the button is shown and
     * shouldShowIntro allows it.
     */
    private void setCategoryVisible(final boolean visible) {
        findView(R.id.makeupCamLipstickCategory).setVisibility(visible ? View.VISIBLE : View.GONE);
        topCircle = findView(R.id.topCircle);
        bottomCircle = findView(R.id.bottomCircle);
        if (visible && shouldShowIntro()) {
            startIntroAnimation();
        }
    }

    /**
     * Example: with the button never clicked and a hint count of 2, the intro plays and the count
     * becomes 3, after which it never plays again.
     */
    private static boolean shouldShowIntro() {
        return !PreferenceHelper.isLipstickCategoryClicked() &&
                PreferenceHelper.getLipstickCategoryHintCount() < 3;
    }

    private void setCategoryText(final int stringId) {
        ((TextView) findView(R.id.makeupCamLipstickCategoryText)).setText(Globals.getInstance().getString(stringId));
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(final RecyclerView recyclerView, final boolean waitEnable) {
        return new CameraPatternAdapter.LipstickPatternAdapter(this, recyclerView, waitEnable);
    }

    /**
     * Typed handle to the adapter made in createPaletteAdapter. It is null until that runs.
     */
    CameraPaletteAdapter.LiveLipstickPaletteAdapter paletteAdapter2;
    @Override
    protected CameraPaletteAdapter createPaletteAdapter(final boolean waitEnable) {
        paletteAdapter2 = new CameraPaletteAdapter.LiveLipstickPaletteAdapter(
                this.getActivity(),
                waitEnable);
        return paletteAdapter2;
    }

    @Override
    void setupRecyclerView() {
        super.setupRecyclerView();
        syncCategoryFromPalette();
    }

    @Override
    void setupPaletteSkuUnit() {
        final DebugTrace.TraceSection trace = DebugTrace.begin("CameraLipstickPanel", "initPaletteRecyclerView");
        doEnter();

        paletteAdapter2.clearSelection();
        final DebugTrace.TraceSection tgp = DebugTrace.begin("CameraLipstickPanel", "getPalettes");
        final List<SkuUnit2.PaletteHolder> paletteHolders = skuUnit.getPalettes(getCategoryColorCount(),
                category.style);
        tgp.close();
        final DebugTrace.TraceSection tsp = DebugTrace.begin("CameraLipstickPanel", "setPalettes");
        paletteAdapter2.setItems(paletteHolders);
        tsp.close();
        getRecyclerView().setAdapter(paletteAdapter2);

        registerPaletteTriggers();
        initPaletteActivatedPosition();

        trace.close();
    }

    @Override
    protected int indexOfPaletteItem() {
        int i;
        final CameraPaletteAdapter adapter = getPaletteAdapter();
        if (useTeachingModeDefaultRule()) {
            final DebugTrace.TraceSection trace = DebugTrace.begin("CameraLipstickPanel", "indexOf::useTeachingModeBaDefaultItemRule()");
            i = adapter.indexOf(BeautyEffectRegistry.getInstance().getTeachingModeDefault(getBeautyMode()));
            trace.close();

        } else if (((YMKPrimitiveData.ProductDataItem) skuUnit.getPalette().getProductData()).getColorCount() < 2) {
            final DebugTrace.TraceSection trace = DebugTrace.begin("CameraLipstickPanel", "indexOf::ColorCount() < 2");
            i = adapter.indexOfSku(skuUnit.getPalette());
            trace.close();
        } else {
            final DebugTrace.TraceSection trace = DebugTrace.begin("CameraLipstickPanel", "indexOf");
            i = adapter.indexOf(skuUnit.getPalette().getId());
            trace.close();
        }

        return i;
    }

    /**
     * Sets the category from the palette, moves the cycle so the next click goes to the following
     * category, then updates the label.
     */
    private void syncCategoryFromPalette() {
        setCategory(categoryOf(skuUnit.getPalette()));
        syncCategoryCycle();
        setCategoryText(category.stringId);
    }

    /**
     * One color or fewer means ONE_COLOR. A stored UPPER_LOWER style means TWO_COLORS. Any other
     * style, including none stored, means OMBRE.
     */
    private Category categoryOf(final SkuUnit2.PaletteHolder palette) {
        if (((YMKPrimitiveData.ProductDataItem) palette.getProductData()).getColorCount() <= 1) {
            return Category.ONE_COLOR;
        }
        final YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(palette.getId());
        return style != null && style.getStyle() == YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER ? Category.TWO_COLORS : Category.OMBRE;
    }

    private void setCategory(final Category category) {
        this.category = category;
    }

    // Advances the endless category iterator so that its next item follows the current category.
    private void syncCategoryCycle() {
        // Stops within three calls, since each round of the cycle contains every category. For
        // example, when the category is OMBRE and the cycle would next give TWO_COLORS, it reads
        // TWO_COLORS, ONE_COLOR, OMBRE.
        while (category != categoryCycle.next()) {
        }
    }

    private int getCategoryColorCount() {
        return category.colorCount;
    }

    /**
     * The animator is built once and reused. The circles are made visible but transparent first,
     * so they stay hidden during the 500 ms start delay. Each start adds one to the hint count.
     */
    private void startIntroAnimation() {
        if (circleAnimator == null) {
            circleAnimator = CircleAnimator.create(
                    topCircle, bottomCircle);
        }

        showCircles();
        setCircleAlpha(0);
        circleAnimator.start();

        PreferenceHelper.increaseLipstickCategoryHintCount();
    }

    private void setCircleAlpha(final float alpha) {
        topCircle.setAlpha(alpha);
        bottomCircle.setAlpha(alpha);
    }

    private void showCircles() {
        topCircle.setVisibility(View.VISIBLE);
        bottomCircle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void updateSelection(final boolean isMakeupPastebored) {
        if (skuUnit.isBuiltin()) {
            final DebugTrace.TraceSection trace = DebugTrace.begin("CameraLipstickPanel", "setCategoryByPalette");
            syncCategoryFromPalette();
            trace.close();
        }
        super.updateSelection(isMakeupPastebored);
    }

    @Override
    protected void updateExclusiveActionBtn(final boolean updatePatterns) {
        super.updateExclusiveActionBtn(updatePatterns);
        final DebugTrace.TraceSection trace = DebugTrace.begin("CameraLipstickPanel", "updatePaletteTexture");
        updatePaletteTexture();
        trace.close();
    }

    @Override
    public void onPatternSelected(final int position) {
        logWithBeautyMode("onPatternClick position: " + position);
        super.onPatternSelected(position);
        updatePaletteTexture();
    }

    @Override
    public void onPaletteSelected(final int position) {
        logWithBeautyMode("onPaletteClick position: " + position);
        super.onPaletteSelected(position);
        updatePaletteTexture();
    }

    @Override
    void selectDefaultPattern() {
        final SkuUnit2.PaletteHolder palette = skuUnit.getPalette();
        if (skuUnit.isBuiltin() || CollectionUtils.isEmpty((Collection<?>) ColorQueries.getPatternIds(AppContext.getDatabase(),
                ((YMKPrimitiveData.ProductDataItem) palette.getProductData()).getGuid(), (YMKPrimitiveData.SourceType) null))) {
            final int lipstickIndex = patternAdapter.indexOf(lipstickType.getKey());
            final SkuUnit2.PatternHolder pattern =
                    lipstickIndex != -1 ?
                            ((BasePatternAdapter.PatternItem) patternAdapter.getItemAt(lipstickIndex)).getData() :
                            SkuUnit2.PatternHolder.EMPTY;
            skuUnit.setPattern(pattern);
            patternAdapter.setSelectedPosition(lipstickIndex);
        } else {
            super.selectDefaultPattern();
        }
    }

    /**
     * GLOSS is the lipstick type used when no pattern is selected and after a reset.
     */
    private final YMKPrimitiveData.LipstickType DEFAULT_LIPSTICK_TYPE = YMKPrimitiveData.LipstickType.GLOSS;
    YMKPrimitiveData.LipstickType lipstickType = DEFAULT_LIPSTICK_TYPE;

    /**
     * Takes the lipstick type from the selected pattern's name, falling back to GLOSS. The palette
     * adapter gets that type's image path and the pattern name, or an empty name when nothing is
     * selected.
     */
    void updatePaletteTexture() {
        lipstickType = patternAdapter.hasSelection() ?
                YMKPrimitiveData.LipstickType.of(((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getName()) :
                DEFAULT_LIPSTICK_TYPE;
        paletteAdapter2.setTexture(lipstickType.getImagePath(),
                patternAdapter.hasSelection() ? ((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getName() : "");
    }

    @Override
    DataEditCenter.EditCenterListener getSelectedLook() {
        return LiveMakeupDataFactory.getCurrentItem();
    }

    @Override
    public void resetToOriginal() {
        super.resetToOriginal();
        lipstickType = DEFAULT_LIPSTICK_TYPE;
        updatePaletteTexture();
    }

    /**
     * Sends the lip color feature event when the try-out listener asks for one.
     */
    SkuPanel.FeatureRoomListener panelListener = new TryoutListener() {
        @Override
        public void sendFeatureEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.LipColor)
                    .send();
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return panelListener;
    }

    @Override
    protected void onPrePanelShow() {
        colorPickerUnit.setButtonsEnabled(false);
    }

    @Override
    protected void onPostPanelShow() {
        // Resolves colors the same way createApplyTask does. An empty result uses brightness 0,
        // and setPickerColors then leaves the buttons disabled.
        final List<YMKPrimitiveData.ColorValue> colorValues =
                SkuDownloader.ColorPickerSkuDownloader.isSessionActive() ? resolveColorsWithoutRegistry(skuUnit, getBeautyMode(), paletteAdapter2) :
                resolveColors(skuUnit, getBeautyMode(), paletteAdapter2);
        setPickerColors(colorValues, CollectionUtils.isEmpty((Collection<?>) colorValues) ?
                0 : colorValues.get(0).getIntensity());
    }
}
