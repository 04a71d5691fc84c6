/*
 * Toggle panels keep one on/off flag per feature in the shared DataEditCenter and mirror it on a
 * ToggleSwitch. On creation the panel loads the stored flag, or resets it to off when none is
 * stored. Flipping the switch saves the flag and submits a stylist task for the subclass's effect.
 * A StatusManager flag observer makes the switch unclickable while editing is under way, and image
 * state changes reload or reset the flag.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.toggles;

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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ToggleSwitch;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;

import w.dialogs.BusyIndicatorDialog;

/**
 * Base panel for beautify features that are switched on or off.
 */
abstract class BaseToggleEffectPanel extends EditingSessionPanel {
    /**
     * Created in initViews, registered right after it, and removed in onDestroyView.
     */
    private EditingStatusObserver statusListener;
    private ToggleSwitch toggleUnit;

    private boolean toggled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_beautify_switch, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews must run first. It creates the observer that registerListener adds, and the
        // switch that loadState and resetState drive.
        initViews();
        registerListener();

        if (hasState(getEditCenter())) {
            loadState(getEditCenter());
        }
        else {
            resetState(getEditCenter());
        }
    }

    protected void setToggled(boolean value) {
        toggleUnit.setSwitchActivated(value);
    }

    abstract boolean hasState(DataEditCenter editCenter);

    abstract void loadState(DataEditCenter editCenter);
    abstract void resetState(DataEditCenter editCenter);

    /**
     * Subclasses write the flag into the given edit center. The switch callback calls this before
     * every stylist task it starts.
     */
    abstract void saveState(DataEditCenter editCenter, boolean toggled);

    private void initViews() {
        statusListener = new EditingStatusObserver();

        findView(R.id.editingManualButton).setVisibility(getVisibilityFlag());

        toggleUnit = new ToggleSwitch(findView(R.id.unit_switch_button_container)) {
            @Override
            public void onToggled(boolean isOn) {
                // Order matters here: the flag is saved to the edit center before runTask builds
                // its task from that edit center.
                logApplyEvent();
                BaseToggleEffectPanel.this.toggled = isOn;
                saveState(getEditCenter(), toggled);
                runTask();
            }
        };
    }

    private static void logApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    private void runTask() {
        // Builds the task from a new DataEditCenter constructed from the panel's current one. A
        // busy dialog with the processing text shows while the subclass's effect renders.
        applyStyle(new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), getTaskInfo())
                .setShowBusy(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .setEffect(getStylistItem())
                .build());
    }

    abstract Stylist.StylistEffect getStylistItem();

    @Override
    public ListenableFuture<BeautifierTaskInfo> getTask() {
        // Clears the dirty flag before delegating, so the edit center reads as clean once the task
        // is handed out.
        getEditCenter().setDirty(false);
        return super.getTask();
    }

    @Override
    public void onDestroyView() {
        // Removes the observer before the view is torn down, so StatusManager stops calling
        // setUnitState on this panel's switch.
        unregisterListener();
        super.onDestroyView();
    }

    abstract BeautifierTaskInfo getTaskInfo();

    // --------------------------------------------------------------------------------------
    // listener
    // --------------------------------------------------------------------------------------

    private class EditingStatusObserver implements StatusManager.FlagObserver {
        @Override
        public void onFlagChanged(boolean isEditing) {
            // A true flag means editing is under way, which makes the switch unclickable until the
            // flag clears again.
            setUnitState(!isEditing);
        }
    }

    private void registerListener() {
        StatusManager.getInstance().addFlagObserver(statusListener);
    }

    private void unregisterListener() {
        StatusManager.getInstance().removeFlagObserver(statusListener);
    }

    private void setUnitState(boolean isEnable) {
        toggleUnit.setSwitchClickable(isEnable);
    }

    abstract int getVisibilityFlag();

    /**
     * Reports the feature event through onSkuSelected each time the feature room opens.
     */
    private final SkuPanel.FeatureRoomListener skuListener = new SkuPanel.FeatureRoomReporter() {
        @Override
        public void onOpen() {
            onSkuSelected();
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
        return skuListener;
    }

    abstract void onSkuSelected();

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        SessionState sessionState = event.getSessionState();
        // Events that carry no state change leave the switch as it is.
        if (!event.hasStateChanged()) {
            return;
        }
        // The choice between load and reset is made from the new session's data edit state, but it
        // is applied to the panel's own edit center.
        if (!hasState(sessionState.getDataEditState())) {
            resetState(getEditCenter());
        }
        else {
            loadState(getEditCenter());
        }
    }
}
