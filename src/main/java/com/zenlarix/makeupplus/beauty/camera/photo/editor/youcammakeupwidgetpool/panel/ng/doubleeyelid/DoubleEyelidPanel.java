/*
 * Runs the double-eyelid editing panel: a pattern grid and an intensity seek bar both write into
 * the edit data held by the panel's edit center, and each change is sent to the Stylist as a
 * makeup task. onActivityCreated builds the seek bar and grid first, and the template, trigger and
 * image-state paths all rely on them. Pattern choices go through selectPattern, which updates the
 * data and reports whether anything changed. showPattern then mirrors a pattern ID back into the
 * grid selection and the seek bar's visibility.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.doubleeyelid;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.DirtyWorkUnitFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import w.dialogs.BusyIndicatorDialog;

public class DoubleEyelidPanel extends EditingSessionPanel {
    private RecyclerView patternGrid;
    private DoubleEyelidPatternAdapter patternAdapter;
    private SeekBarUnit intensitySeekBar;

    /**
     * True when the edit center had no edit data yet as the activity was created; syncFromData
     * then leaves the seek bar at its default 50 instead of the stored intensity.
     */
    private boolean isFirstOpen;
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.DOUBLE_EYELID;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_double_eyelid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must be read before setupViews, because syncFromData calls getEditData, which
        // creates default data and would make this check always false.
        isFirstOpen = getEditCenter().getEditData() == null;
        setupViews();
    }

    @Override
    protected io.reactivex.Completable prepareTemplate(@NonNull TemplateData template) {
        // The template is applied lazily, when the returned Completable is subscribed, not when
        // this method is called.
        return io.reactivex.Completable.fromRunnable((Runnable) () -> applyTemplateText(template));
    }

    private void applyTemplateText(@NonNull TemplateData template) {

        // A template without a pattern ID leaves the current selection and data untouched.
        if (!TextUtils.isEmpty(template.getPatternId())) {
            showPattern(template.getPatternId());
            // showPattern has just selected the template's pattern in the grid if it was found, so
            // the adapter's selected GUID is passed on, and a silent render only starts when that
            // ID differs from the stored one.
            if (selectPattern(patternAdapter.setupInplaceTrigger())) {
                startBeautifier(true, true);
            }
        }
    }

    private void setupViews() {
        setupSeekBar();
        setupGrid();
        syncFromData();
    }

    private void setupSeekBar() {
        intensitySeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean fromLastPatch) {
                Log.d("DoubleEyelidPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + fromLastPatch);
                // Programmatic setProgress calls arrive with fromUser false and so never write
                // intensity or start a task.
                if (fromUser) {
                    applyIntensity(progress);
                    // The task is never silent here, so a busy indicator is requested; when
                    // fromLastPatch is false the task also renders and records history, otherwise
                    // it only updates the makeup.
                    startBeautifier(false, !fromLastPatch);
                }
            }
        };
        intensitySeekBar.setListener(
                DirtyWorkUnitFactory.createForEditView(this)
                        .withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                        .apply());
        // Default intensity; syncFromData overwrites it from the data except on first open.
        intensitySeekBar.setProgress(50);
    }

    private void setupGrid() {
        patternGrid = (RecyclerView) findView(R.id.theGridView);
        patternAdapter = new DoubleEyelidPatternAdapter(this, patternGrid);

        ViewHolderFactories.ItemTriggerListener triggerListener = new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder holder) {
                // Only the move from an empty pattern ID to a real pattern resets the slider to
                // 50, so a switch between two patterns keeps the user's current intensity.
                if (DoubleEyelidPanel.isNewPatternSelected(patternAdapter.setupInplaceTrigger(), patternAdapter.getItemAt(holder.getItemPosition()).getGuid())) {
                    intensitySeekBar.setProgress(50);
                }
                patternAdapter.setSelectedPosition(holder.getItemPosition());
                // selectPattern reads the intensity from the seek bar, so the reset above must
                // come first; clicking the already selected pattern returns false and starts no
                // new task.
                if (DoubleEyelidPanel.this.selectPattern(patternAdapter.setupInplaceTrigger())) {
                    DoubleEyelidPanel.this.showPattern(patternAdapter.setupInplaceTrigger());
                    DoubleEyelidPanel.this.startBeautifier(true, true);
                }
                return true;
            }
        };
        // Both view types share one listener, so the "none" cell goes through the same
        // select-and-render path, where its empty ID gives zero intensity.
        patternAdapter.setTriggerListener(DoubleEyelidPatternAdapter.ViewType.NONE.ordinal(), triggerListener);
        patternAdapter.setTriggerListener(DoubleEyelidPatternAdapter.ViewType.PATTERN.ordinal(), triggerListener);

        patternGrid.setAdapter(patternAdapter);
    }

    private static boolean isNewPatternSelected(@NonNull String oldId, @NonNull String newId) {
        // For example, old "" and new "p1" gives true, while "p1" to "p2" or "p1" to "" gives
        // false; null compares as not empty.
        return isEmptyPattern(oldId) && !isEmptyPattern(newId);
    }

    private static boolean isEmptyPattern(@NonNull String patternId) {
        return "".equals(patternId);
    }

    private void syncFromData() {
        DataEditCenter.EditData data = getEditData();
        showPattern(data.getPatternId());
        // The cast truncates a float intensity such as 37.8 to 37.
        if (!isFirstOpen) {
            intensitySeekBar.setProgress((int) data.getIntensity());
        }
    }

    private DataEditCenter.EditData getEditData() {
        DataEditCenter dataEditCenter = getEditCenter();
        DataEditCenter.EditData data = dataEditCenter.getEditData();
        if (data == null) {
            // On first use the data holds no pattern, zero intensity and opaque black, and is
            // stored back so later calls share the same object.
            data = new DataEditCenter.EditData("", 0.0f, new YMKPrimitiveData.ColorValue(0xFF000000));
            dataEditCenter.setEditData(data);
        }
        return data;
    }

    private boolean selectPattern(@NonNull String patternId) {
        DataEditCenter.EditData data = getEditData();
        // Returning false lets callers skip rendering when the pattern ID is unchanged.
        if(patternId.equals(data.getPatternId())) {
            return false;
        }

        data.setPatternId(patternId);
        // The empty pattern forces intensity 0; any other pattern takes the slider value, for
        // example 50 after a reset.
        applyIntensity("".equals(patternId) ? 0 : intensitySeekBar.getProgress());
        return true;
    }

    private void applyIntensity(final int intensity) {
        DataEditCenter.EditData data = getEditData();
        // The intensity is written to both the color value and the data itself, so the two stay
        // equal.
        data.getColorValue().setIntensity(intensity);
        data.setIntensity(intensity);
    }

    private void startBeautifier(final boolean silent, final boolean isRendering) {
        // A rendering task also records history; a non-rendering one only updates the makeup.
        final BeautifierTaskInfo taskInfo = isRendering ?
                BeautifierTaskInfo.builder().render().makeup().history().build():
                BeautifierTaskInfo.builder().makeup().build();

        // prepareTask is called before every applyStyle so the Stylist is readied for the new
        // task.
        Stylist.getInstance().prepareTask();
        applyStyle(
                new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), taskInfo)
                        .setShowBusy(!silent)
                        .setCallback(Stylist.getInstance().taskCallback)
                        .build()
        );
    }

    private void showPattern(String patternId) {
        // INVISIBLE hides the slider for the empty pattern but keeps its space in the layout.
        int visibility = "".equals(patternId) ? View.INVISIBLE : View.VISIBLE;
        intensitySeekBar.setVisibility(visibility);

        int position = patternAdapter.indexOf(patternId);
        // An ID not found in the adapter, including one whose items are still loading, clears the
        // grid selection instead of keeping a stale one.
        if (position < 0) {
            patternAdapter.clearSelection();
        } else {
            patternAdapter.setSelectedPosition(position);
            RecyclerViewUtils.scrollToPosition(patternGrid, position);
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        // After an image change the views are reloaded from the data, and here the intensity is
        // always applied, unlike on first open.
        if (event.isImageChanged()) {
            DataEditCenter.EditData data = getEditData();
            showPattern(data.getPatternId());
            intensitySeekBar.setProgress((int)data.getIntensity());
        }
    }

    private final SkuPanel.FeatureRoomListener panelListener = new BasePanelListener() {
        @Override
        @Nullable
        public SkuUnit2 getSkuUnit() {
            // The panel has no SKU unit, so there is nothing for the feature room to track.
            return null;
        }

        @Override
        public void onPanelPause() {
            // No SKU unit, so no feature room event to report.
        }

        @Override
        public void sendFeatureEvent() {
            // Reports use of the double-eyelid feature when the feature room asks for it.
            new FeatureEventLogger(YMKFeatures.EventFeature.DoubleEyelid).send();
        }

        public void onRefresh() {
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
        return panelListener;
    }
}
