package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.BeautifierTaskProvider;

/**
 * Controller of the editor's top bar (back, undo, redo, compare and save). It has no view of its
 * own: it sits in the top bar's slot, turns the bar's buttons on and off, and tells whether the
 * current feature panel still has a task running.
 */
public class TopToolBar extends EditViewActivity.EditFragment {

    /**
     * Which of the bar's parts a panel asks to show: back, title, cancel and apply.
     */
    public static class Options {
        public boolean showBack;
        public boolean showTitle;
        public boolean showCancel;
        public boolean showApply;
    }

    private boolean enabled = true;
    private boolean busy;

    /**
     * The feature panel shown now, or null outside feature panels.
     */
    public BeautifierTaskProvider getCurrentPanel() {
        final EditViewActivity activity = getEditViewActivity();
        return activity != null ? activity.getCurrentPanel() : null;
    }

    /**
     * The task of the current panel; done at once when no panel is shown.
     */
    public ListenableFuture<BeautifierTaskInfo> getTaskFuture() {
        final BeautifierTaskProvider panel = getCurrentPanel();
        final ListenableFuture<BeautifierTaskInfo> task = panel != null ? panel.getBeautifierTask() : null;
        return task != null ? task : Futures.immediateFuture(null);
    }

    /**
     * True while the bar is turned off, marked busy, or the current panel's task has not ended.
     */
    public boolean isBusy() {
        return busy || !enabled || !getTaskFuture().isDone();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        refresh();
    }

    /**
     * Marks the bar busy or not and refreshes its buttons from the current photo's history.
     */
    public void updateState(boolean busy) {
        this.busy = busy;
        refresh();
    }

    /**
     * Brings the bar back to its normal state: turned on, not busy, buttons following the history.
     */
    public void resetPanel() {
        enabled = true;
        busy = false;
        refresh();
    }

    private void refresh() {
        final EditViewActivity activity = getEditViewActivity();

        if (activity == null) {
            return;
        }

        final boolean on = enabled && !busy;
        final View bar = activity.findViewById(R.id.topToolBar);

        if (bar instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) bar;
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setEnabled(on);
            }
        }

        activity.setControlsEnabled(on);

        final StatusManager status = StatusManager.getInstance();
        if (on && status.hasImageState(status.getImageId())) {
            final ImageStateProvider state = status.getImageState(status.getImageId());
            activity.updateUndoRedo(state.canUndo(), state.canRedo());
        }
    }
}
