/*
 * Base for slider panels whose effect needs an asynchronous preparation step before it is
 * rendered. A user-driven slider change sends the apply event, writes the converted value into the
 * edit center, runs the subclass's prepareTask, and then re-applies the beautifier. Values pass
 * through ProgressConverter in both directions between slider progress and stored value.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.DirtyWorkUnitFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ColorResourceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ProgressConverter;

import io.reactivex.functions.Action;
import io.reactivex.Single;

import w.dialogs.BusyIndicatorDialog;

public abstract class SliderEffectPanel extends BeautifierSliderPanel {
    /**
     * Supplies the work that must finish before the beautifier is re-applied. The emitted task
     * info goes to an empty consumer, so only completion matters.
     */
    protected abstract Single<BeautifierTaskInfo> prepareTask();

    @Override
    protected void setupSeekBar() {
        seekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void updateProgressText(final int progress) {
                super.updateProgressText(ProgressConverter.toValue(progress));
            }

            @Override
            protected void onProgressApplied(final int progress, boolean fromUser, boolean notify) {
                // Programmatic setProgress calls, and any change made before the panel is ready,
                // skip both the write and the render.
                if (fromUser && isReady()) {
                    sendApplyEvent();
                    writeValue(getEditCenter(), ProgressConverter.toValue(progress));
                    // doFinally re-applies the beautifier whether prepareTask succeeds or fails.
                    // The subscription is tracked through addDisposable.
                    addDisposable(prepareTask().doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            applyBeautifier(false, !notify);
                        }
                    }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), com.pf.common.rx.RxSchedulers.ERROR_HANDLER));
                }
            }
        };
        seekBar.setListener(DirtyWorkUnitFactory.createForEditView(this).withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId).apply());

        float currentValue = readValue(getEditCenter());

        seekBar.initZeroText(ColorResourceHelper.getColor(R.color.seek_bar_progress_bg_feature_room));
        // Progress runs from 0 to 200. The stored value is converted with ProgressConverter before
        // it is shown on the slider.
        seekBar.setMax(200);
        seekBar.setProgress(ProgressConverter.toProgress((int)currentValue));
        // Writes back the value just read, truncated to int. A negative or missing level that read
        // as 0 is therefore stored as 0.
        writeValue(getEditCenter(), (int)currentValue);
    }

    @Override
    protected void applySliderValue(int val) {
        seekBar.setProgress(ProgressConverter.toProgress(val));
    }
}
