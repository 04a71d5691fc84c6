/*
 * Turns the current editing state into a new image state and passes it to a subclass to store.
 * commit checks that an image holder exists and that an edit activity with an open panel exists.
 * It then updates the keep-look and save-to-look flags on the shared edit center. Finally it
 * copies undo and redo history, file path, label and the session flag from the subclass's current
 * state into a new ImageStateInfo. Subclasses supply that current state, the saving, the beauty
 * mode and the keep-look policy.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.pf.common.debug.NotAnError;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

/**
 * Builds the new image state from the current one and hands it to the subclass to save.
 */
public abstract class DirtyWorkUnit {
    final EditViewActivity.ActivityProvider activityProvider;

    public DirtyWorkUnit(EditViewActivity.ActivityProvider activityProvider) {
        // The provider is required, but the activity itself is looked up again at each commit and
        // may then be null.
        this.activityProvider = ObjectUtils.checkNotNull(activityProvider);
    }

    public final boolean commit() {
        final long imageId = StatusManager.getInstance().getImageId();
        // The holder is fetched at scale 1.0 with no extra options, and its width and height
        // become the new state's image size.
        ImageHolder imageHolder = ViewEngine.getInstance().getImageHolder(imageId, 1.0, null);
        final EditViewActivity activity = activityProvider.getEditViewActivity();
        // Returns false without touching the edit center when there is no activity, no image
        // holder or no open panel.
        if (activity == null || imageHolder == null)
        {
            return false;
        }
        if (activity.getCurrentPanel() == null) {
            return false;
        }

        ImageStateInfo curState = getImageState();

        DataEditHolder editHolder = Stylist.getInstance().getDataEditHolder();
        DataEditCenter editCenter = editHolder.getDataEditCenter();

        // Keep-look survives only when the subclass allows it: if it is true it stays true, and
        // otherwise it is forced to false.
        if (shouldKeepLook()) {
            editCenter.setKeepLook(editCenter.isKeepLook());
        } else {
            editCenter.setKeepLook(false);
        }

        // Save-to-look is sticky: once true it stays true, and a mode whose shouldBeSavedToLook is
        // true turns it on.
        editCenter.setSaveToLook(editCenter.isSaveToLook() || getBeautyMode().shouldBeSavedToLook());

        // The flags above are already written by the time this check runs, so they change even
        // when commit returns false here.
        if (curState == null)
        {
            Log.warn("BaseDirtyWorkUnit", "commit, curState is null", new NotAnError());
            return false;
        }

        // Only the id, the size and the edit holder are taken fresh. Orientation, history, index,
        // path, label and session override are carried over from curState unchanged.
        ImageStateInfo imageState = ImageStateInfo.newBuilder()
                //Identifier
                .setImageId(imageId)
                .setImageWidth(imageHolder.getWidth())
                .setImageHeight(imageHolder.getHeight())

                .setOrientation(curState.orientation)

                //Undo / Redo
                .setUndoList(curState.getUndoList())
                .setRedoList(curState.getRedoList())
                .setVenusState(curState.getVenusState())
                .setVenusStateBackup(curState.getVenusStateBackup())
                .setCurrentIndex(curState.currentIndex)

                //FilePath
                .setFilePath(curState.getFilePath())

                //DataEdit
                .setDataEditHolder(editHolder)

                //label
                .setLabel(curState.getLabel())

                .setSessionOverride(curState.isSessionOverride())
                .build();

        // The commit succeeds exactly when the subclass's save does.
        boolean result = saveState(imageHolder, imageState);

        return result;
    }

    protected abstract ImageStateInfo getImageState();

    protected abstract boolean saveState(ImageHolder imageHolder, ImageStateInfo curState);

    protected abstract BeautyMode getBeautyMode();

    protected abstract boolean shouldKeepLook();
}
