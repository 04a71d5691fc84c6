/*
 * Slider panel for the face reshaper level, where levels at or below -1000 read as 0. Before the
 * apply, prepareTask renders the reshape on a separate edit center and hands the result to
 * VenusHelper, but only when the live edit center holds valid reshape info. Without that info, the
 * task info is empty.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import w.dialogs.BusyIndicatorDialog;

public class FaceReshaperPanel extends SliderEffectPanel {

    @Override
    void onSkuChanged() {
        final FeatureEventLogger eventLogger = new FeatureEventLogger(YMKFeatures.EventFeature.FaceReshaper);
        eventLogger.send();
    }

    @Override
    protected void writeValue(final DataEditCenter editCenter, final int progress) {
        editCenter.setFaceReshaperLevel(progress);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_RESHAPER;
    }

    @Override
    protected float readValue(final DataEditCenter editCenter) {
        // Only -1000 or lower reads as 0; other negatives pass through, so -30 stays -30.
        if (editCenter == null || editCenter.getFaceReshaperLevel() <= -1000) {
            return 0;
        } else {
            return editCenter.getFaceReshaperLevel();
        }
    }

    @Override
    Stylist.StylistEffect getStylistFeature() {
        return Stylist.getInstance().faceReshaperEffect;
    }

    @Override
    protected Single<BeautifierTaskInfo> prepareTask() {

        // Without valid reshape info the task is an empty BeautifierTaskInfo and no stylist run
        // happens.
        if (!hasFaceReshapeInfo()) {
            return Single.just(new BeautifierTaskInfo.Builder().build());
        }

        // Applies the current reshape value first, then passes the result to VenusHelper.
        final BeautifierTaskInfo initialInfo = BeautifierTaskInfo.builder()
                                                                 .makeup()
                                                                 .build();

        final DataEditCenter dataEditCenter;
        // A new edit center that receives only the reshaper level from the live one; the live edit
        // center is not passed to this run.
        dataEditCenter = new DataEditCenter();
        dataEditCenter.setFaceReshaperLevel(getEditCenter().getFaceReshaperLevel());

        // The makeup run's result feeds VenusHelper with the current image state, and the whole
        // chain subscribes on the IO scheduler, off the calling thread.
        return runStylistTaskAsync(
                new Stylist.StylistTask.Builder(dataEditCenter, initialInfo)
                .setRefresh(true)
                        .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build()
        )
                .flatMap(new io.reactivex.functions.Function<BeautifierTaskInfo, SingleSource<BeautifierTaskInfo>>() {
                    @Override
                    public SingleSource<BeautifierTaskInfo> apply(final BeautifierTaskInfo info) throws Exception {
                        return VenusHelper.getInstance().processTask(info, getImageSession());
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * The state of the image being edited, whose photo the reshape works on.
     */
    private static ImageStateProvider getImageSession() {
        return StatusManager.getInstance().getCurrentImageState();
    }

    private boolean hasFaceReshapeInfo() {
        // False when the reshape info is missing or reports itself invalid.
        if (getEditCenter().getFaceReshapeInfo() == null || !getEditCenter().getFaceReshapeInfo().isValid())
            return false;

        return true;
    }
}
