/*
 * Base for panels where one slider sets a single beautify level on the photo. Subclasses supply
 * the effect and how the level is read from and written to a DataEditCenter; this class connects
 * the slider to them. On creation it builds the slider from the stored level, registers a status
 * flag observer and renders once. Each drag while the panel is ready writes the level and renders
 * again. An image state change pulls the level from that state back into the slider and the edit
 * center, and the observer is removed when the view is destroyed.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.DirtyWorkUnitFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;

import w.dialogs.BusyIndicatorDialog;

public abstract class BeautifierSliderPanel extends EditingSessionPanel {
    /**
     * Reports the feature through onSkuChanged each time the feature room opens.
     */
    private final SkuPanel.FeatureRoomListener skuListener = new SkuPanel.FeatureRoomReporter() {
        @Override
        public void onOpen() {
            onSkuChanged();
        }
    };

    protected SeekBarUnit seekBar;

    protected ImageViewer imageViewer;

    private SessionListener sessionListener;

    @Override
    public ListenableFuture<BeautifierTaskInfo> getTask() {
        // The dirty flag is cleared before the base class hands out the task.
        getEditCenter().setDirty(false);

        return super.getTask();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_beautifier_slider, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: initViews creates the observer that registerListener adds, and
        // setupSeekBar writes the normalized level that the first render uses.
        initViews();
        registerListener();
        applyBeautifier(false, false);
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState currentState = event.getSessionState();

        // Events that change nothing return before the slider or the edit data is touched.
        if (!event.hasStateChanged()) {

            return;
        }

        // Sync the slider and the current edit data with the event's state.
        final float beforeValue = readValue(currentState.getDataEditState());
        // The value is truncated toward zero, for example 37.8 becomes 37, so the slider and the
        // stored level agree.
        final int beforeValueInt = (int) beforeValue;

        applySliderValue(beforeValueInt);
        writeValue(getEditCenter(), beforeValueInt);
    }

    private void initViews() {
        sessionListener = new SessionListener();

        setupSeekBar();

        imageViewer = getPanZoomViewer();
    }

    protected void applySliderValue(final int value) {
        seekBar.setProgress(value);
    }

    protected void setupSeekBar() {
        seekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(final int progress, final boolean isDragging, final boolean forPreview) {

                // Only drags made while the panel is ready reach the data; other progress changes
                // leave the edit center and the photo as they are.
                if (!isDragging || !BeautifierSliderPanel.this.isReady()) {

                    return;
                }

                sendApplyEvent();

                writeValue(getEditCenter(), progress);

                // forPreview selects the task with the preview flag.
                applyBeautifier(false, forPreview);
            }
        };
        seekBar.setListener(
                DirtyWorkUnitFactory.createForEditView(BeautifierSliderPanel.this)
                                    .withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                                    .apply()
        );

        // readValue maps unset levels to 0. Writing the truncated value back stores that
        // normalized level, so the edit center matches the slider before the first render.
        final float value = readValue(getEditCenter());
        seekBar.setProgress((int) value);

        final int per = (int) value;
        writeValue(getEditCenter(), per);
    }

    final void applyBeautifier(final boolean refreshType, final boolean doLightweightProcess) {
        final BeautifierTaskInfo info;

        if (doLightweightProcess) {
            // The preview flag is added on top of reload; refreshType reaches the task unchanged.
            info = BeautifierTaskInfo.builder()
                                     .reload()
                                     .preview()
                                     .build();
        } else {
            info = BeautifierTaskInfo.builder()
                                     .reload()
                                     .build();
        }

        // The task gets a new DataEditCenter built from the current one instead of the live
        // instance. Before the panel is ready (its opening render) it redraws the level stored,
        // which is on the photo already, so it is not saved as a new history step.
        this.applyRequest(
                new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), info)
                        .setRefresh(refreshType)
                        .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                        .setEffect(getStylistFeature())
                        .build(),
                isReady() ? defaultApplyCallback : redrawCallback
        );
    }

    @Override
    public void onDestroyView() {
        unregisterListener();
        super.onDestroyView();
    }

    private void registerListener() {
        StatusManager.getInstance().addFlagObserver(sessionListener);
    }

    private void unregisterListener() {
        StatusManager.getInstance().removeFlagObserver(sessionListener);
    }

    @Override
    public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
        return skuListener;
    }

    static void sendApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * The effect that the stylist task applies to the photo.
     */
    abstract Stylist.StylistEffect getStylistFeature();

    abstract void writeValue(final DataEditCenter editCenter, final int progress);

    abstract float readValue(final DataEditCenter editCenter);

    abstract void onSkuChanged();

    private class SessionListener implements StatusManager.FlagObserver {

        @Override
        public void onFlagChanged(final boolean isReady) {
            // The slider is disabled while the status flag is true and enabled again when the flag
            // clears.
            seekBar.setEnabled(!isReady);
        }
    }
}
