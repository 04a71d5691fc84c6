/*
 * Live-camera eyebrow panel that merges the selected pattern, the selected palette color, two
 * sliders (color intensity and shape) and the eyebrow geometry into one effect config for the
 * camera's effect manager. onActivityCreated builds the sliders and loads stored slider values
 * into patternEffects and defaultEyebrowParams. Each user drag on a slider stores both slider
 * values under THREE_D and re-applies. Picking a pattern resets the sliders to ORIGINAL values and
 * copies that pattern's first mask geometry into defaultEyebrowParams, which applyMakeup then
 * reads for position, size and rotation.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.EyebrowPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.EyebrowEffectParams;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class EyebrowMakeupPanel extends LiveColorPatternPanel {

    /**
     * Slider values keyed by pattern mode; this class reads and writes only the THREE_D entry.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternEffects = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Geometry used by every apply, starting from the ORIGINAL preset values; it is mutated in
     * place by updateEyebrowParams and also filled by loadPatternSettings.
     */
    private final EyebrowPanel.EyebrowSettings defaultEyebrowParams = new EyebrowPanel.EyebrowSettings(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getSizeA(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getSizeB(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getRotationStart(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getRotationEnd()
    );
    /**
     * Handed out by getSkuListener; it logs an Eyebrows feature event when the SKU panel asks for
     * one.
     */
    SkuPanel.FeatureRoomListener skuListener = new BaseMakeupPanel.PanelEventListener() {
        @Override
        public void sendFeatureEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.Eyebrows).send();
        }
    };
    /**
     * Both sliders stay null until initSeekBars runs in onActivityCreated, so applyMakeup,
     * resetSliders and setSeekBarVisibility must not run before then.
     */
    private SeekBarUnit blendSeekBar;
    private SeekBarUnit shapeSeekBar;

    @Override
    LiveMakeupPanelAdapter createAdapter() {
        return new LiveEyebrowPatternAdapter(getActivity());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_brow;
    }

    @Override
    void applyMakeup() {
        // When the registry's current color equals the adapter's color, the registry's own
        // instance is used, so the intensity set below is written onto that object.
        int selectedIdx = colorAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorValue color = colorAdapter.getColor(selectedIdx);
        YMKPrimitiveData.ColorValue colorValue = BeautyEffectRegistry.getInstance().getCurrentColor(getBeautyMode());

        if (colorValue != null && colorValue.equals(color)) {
            color = colorValue;
        }

        // A null color, such as a position with no color value, removes the eyebrow effect instead
        // of applying one.
        if (color == null) {
            removeEffect();
            return;
        }

        // The blend slider drives color intensity, so a slider at 40 gives the color an intensity
        // of 40.
        color.setIntensity(blendSeekBar.getProgress());

        int photoId = patternAdapter.getSelectedPosition();
        LiveItemView.LiveItemData editInfo = patternAdapter.getItemData(photoId);
        String yuid = colorAdapter.getItemName(selectedIdx);

        // Position, size and rotation come from the stored geometry, but shape comes from the live
        // shape slider rather than defaultEyebrowParams.mode.
        EyebrowEffectParams geometry = new EyebrowEffectParams.Builder()
                .setPositionX(defaultEyebrowParams.positionX)
                .setPositionY(defaultEyebrowParams.positionY)
                .setSizeA(defaultEyebrowParams.sizeA)
                .setSizeB(defaultEyebrowParams.sizeB)
                .setShape(shapeSeekBar.getProgress())
                .setRotationStart(defaultEyebrowParams.rotationStart)
                .setRotationEnd(defaultEyebrowParams.rotationEnd)
                .build();

        // A pattern position with no item data sends a null pattern GUID.
        ApplyEffectCtrl.EffectBuilder builder = effectCtrl.newBuilder(getBeautyMode())
                .setPatternGuid(editInfo != null ? editInfo.name : null)
                .setPaletteGuid(yuid)
                .setColors(Collections.singletonList(color))
                .setEyebrowParams(geometry);

        // The setting is recorded in PanelDataCenter before the asynchronous apply starts, so it
        // is stored even if the apply later fails.
        PanelDataCenter.updateSetting(getBeautyMode(), builder.toSetting(0));
        ApplyEffectCtrl.EffectConfig config = builder.build();
        // applyCallback may run on whichever thread completes the future.
        FutureHelper.addCallback(getCameraCtrl().getEffectManager().apply(config), applyCallback, CallingThread.ANY);
    }

    /**
     * Selection changes need no extra handling in this panel.
     */
    @Override
    void onSelectionChanged(int position) {

    }

    @Override
    DataEditCenter.EyeBrowEditor getDataEditor() {
        return LiveMakeupDataFactory.getEyeBrowData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuListener;
    }

    /**
     * initSeekBars uses getView(), so it runs here after super, once the panel's view exists;
     * stored values are loaded afterwards.
     */
    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        initSeekBars();
        EyebrowPanel.loadPatternSettings(patternEffects, defaultEyebrowParams);
    }

    @Override
    void onPatternSelected(int position, LiveItemView.LiveItemData editInfo) {
        super.onPatternSelected(position, editInfo);
        // Passing true resets the sliders to ORIGINAL values and pulls the new pattern's mask
        // geometry.
        resetSliders(true);
        setSeekBarVisibility(View.VISIBLE);
    }

    @Override
    void onColorSelected(int position) {
        super.onColorSelected(position);
        // Position 0 hides both sliders but keeps their layout space (INVISIBLE); any other color
        // shows them.
        setSeekBarVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void initSeekBars() {
        blendSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int value, boolean fromUser, boolean committed) {
                // Only drags by the user are stored and re-applied; the setProgress calls in
                // resetSliders do not trigger an apply through this path.
                if (fromUser) {
                    // The shape slider's current value is stored alongside, so the THREE_D entry
                    // always holds a pair of values.
                    EyebrowPanel.putPatternSettings(
                            EyebrowMakeupPanel.this.patternEffects,
                            EyebrowsPanel.PatternMode.THREE_D,
                            value,
                            EyebrowMakeupPanel.this.shapeSeekBar.getProgress()
                    );
                    applyMakeup();
                }
            }
        };

        blendSeekBar.setTitle(R.string.beautifier_color);

        shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int value, boolean fromUser, boolean committed) {
                // Same as the blend slider, except this one stores the blend slider's current
                // value with the new shape value.
                if (fromUser) {
                    EyebrowPanel.putPatternSettings(
                            EyebrowMakeupPanel.this.patternEffects,
                            EyebrowsPanel.PatternMode.THREE_D,
                            EyebrowMakeupPanel.this.blendSeekBar.getProgress(),
                            value
                    );
                    applyMakeup();
                }
            }
        };

        shapeSeekBar.setTitle(R.string.beautifier_shape);
    }

    @Override
    protected void onDefaultSelected() {
        // The default item restores the stored THREE_D values instead of the ORIGINAL ones and
        // leaves the geometry unchanged.
        resetSliders(false);
    }

    /**
     * With resumePhoto true, the sliders go to ORIGINAL values and the geometry is reloaded from
     * the selected pattern's mask. With false, they take the stored THREE_D pair, or ORIGINAL
     * values when nothing is stored yet.
     */
    private void resetSliders(boolean resumePhoto) {

        EyebrowsPanel.PatternValues threeDMode = EyebrowPanel.getPatternSettings(
                patternEffects,
                EyebrowsPanel.PatternMode.THREE_D
        );

        // For example, with resumePhoto false and a stored pair of (60, 2), color becomes 60 and
        // shape becomes 2; with resumePhoto true the stored pair is ignored.
        SkuUnit2.ColorIndices colorIndices = new SkuUnit2.ColorIndices.Builder()
                .setColorValue(resumePhoto || threeDMode == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity() : threeDMode.first.intValue())
                .setShapeValue(resumePhoto || threeDMode == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode() : threeDMode.second.intValue())
                .build();

        // The chosen pair is written back, so a THREE_D entry exists after any reset.
        EyebrowPanel.putPatternSettings(
                patternEffects,
                EyebrowsPanel.PatternMode.THREE_D,
                colorIndices.getColorValue(),
                colorIndices.getShapeValue()
        );

        blendSeekBar.setProgress(colorIndices.getColorValue());
        shapeSeekBar.setProgress(colorIndices.getShapeValue());

        if (resumePhoto) {
            int selectedIdx = patternAdapter.getSelectedPosition();
            LiveItemView.LiveItemData editInfo = patternAdapter.getItemData(selectedIdx);

            // Only the first mask is used; a null or empty mask list leaves the previous geometry
            // in place.
            List<YMKPrimitiveData.Mask> eyebrows = PanelDataCenter.getMasks(editInfo != null ? editInfo.name : null);
            YMKPrimitiveData.Mask eyebrow = CollectionUtils.isEmpty((Collection<?>) eyebrows) ? null : eyebrows.get(0);

            if (eyebrow != null) {
                updateEyebrowParams(
                        eyebrow.getEyebrowMode().getMode(),
                        eyebrow.getEyebrowPositionX(),
                        eyebrow.getEyebrowPositionY(),
                        eyebrow.getEyebrowSizeA(),
                        eyebrow.getEyebrowSizeB(),
                        eyebrow.getEyebrowRotationStart(),
                        eyebrow.getEyebrowRotationEnd()
                );
            }
        }
    }

    /**
     * Both sliders always share one visibility.
     */
    private void setSeekBarVisibility(final int visibility) {
        blendSeekBar.setVisibility(visibility);
        shapeSeekBar.setVisibility(visibility);
    }

    /**
     * -1 for mode and -1000 for every other field mean the value is unset and are replaced by the
     * ORIGINAL preset. For example, a positionX of -1000 becomes ORIGINAL.getPositionX(), while 5
     * stays 5.
     */
    private void updateEyebrowParams(int mode, int positionX, int positionY, int sizeA, int sizeB, int rotationStart, int rotationEnd) {
        defaultEyebrowParams.mode = mode == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode() : mode;
        defaultEyebrowParams.positionX = positionX == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX() : positionX;
        defaultEyebrowParams.positionY = positionY == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY() : positionY;
        defaultEyebrowParams.sizeA = sizeA == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getSizeA() : sizeA;
        defaultEyebrowParams.sizeB = sizeB == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getSizeB() : sizeB;
        defaultEyebrowParams.rotationStart = rotationStart == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getRotationStart() : rotationStart;
        defaultEyebrowParams.rotationEnd = rotationEnd == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getRotationEnd() : rotationEnd;
    }
}
