/*
 * Plugs the fine-tune tool into DirtyWorkUnit. It reads the current image's local state and saves
 * a copy of a given state tagged as FINE_TUNE. It reports an UNDEFINED beauty mode and asks to
 * keep the current look.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import android.support.annotation.NonNull;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.DirtyWorkUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.pf.ymk.model.BeautyMode;

public final class FineTuneWorkUnit extends DirtyWorkUnit
{
    /**
     * Package-private, so only code in this toolbar package can build it, passing the fragment
     * that hosts the work.
     */
    FineTuneWorkUnit(@NonNull final EditViewActivity.EditFragment activityProvider)
    {
        super(activityProvider);
    }

    @Override
    protected ImageStateInfo getImageState()
    {
        // Looks up the local state of whichever image StatusManager holds as current at call time.
        return StatusManager.getInstance().getLocalImageStateInfo(StatusManager.getInstance().getImageId());
    }

    @Override
    protected boolean saveState(@NonNull final ImageHolder imageHolder, @NonNull final ImageStateInfo image)
    {
        // Copies every field of image into a new entry and changes only the type, to FINE_TUNE.
        // The entry keeps image.imageId, while the state object it is saved on is chosen by
        // StatusManager's current image id. The NONE tab type and sameStateChecker are passed
        // through, and the boolean from trySaveState is returned unchanged.
        return StatusManager.getInstance()
                .getOrCreateImageState(StatusManager.getInstance().getImageId())
                .trySaveState(
                        ImageStateInfo.newBuilder()
                                .setImageId(image.imageId)
                                .setImageWidth(image.imageWidth)
                                .setImageHeight(image.imageHeight)
                                .setOrientation(image.orientation)
                                .setUndoList(image.getUndoList())
                                .setRedoList(image.getRedoList())
                                .setVenusState(image.getVenusState())
                                .setVenusStateBackup(image.getVenusStateBackup())
                                .setCurrentIndex(image.currentIndex)
                                .setFilePath(image.getFilePath())
                                .setDataEditHolder(image.getDataEditHolder())
                                .setLabel(image.getLabel())
                                .setType(ImageStateInfo.Type.FINE_TUNE)
                                .setSessionOverride(image.isSessionOverride())
                                .build(),
                        imageHolder,
                        FineTuneToolBar.FineTuneTabType.NONE,
                        StatusManager.sameStateChecker
                );
    }

    @Override
    protected BeautyMode getBeautyMode()
    {
        return BeautyMode.UNDEFINED;
    }

    @Override
    protected boolean shouldKeepLook()
    {
        return true;
    }

}
