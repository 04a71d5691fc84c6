package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LookApplyHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.ymk.model.YMKPrimitiveData;
import io.reactivex.android.schedulers.AndroidSchedulers;

class MakeupLooksBottomToolbar$9 extends MakeupLooksBottomToolbar.ApplyCallback
{
    final MakeupLooksBottomToolbar toolbar;

    final DataEditCenter dataEditCenter;

    final String lookId;

    MakeupLooksBottomToolbar$9(final MakeupLooksBottomToolbar toolbar, final DataEditCenter dataEditCenter, final String lookId)
    {
        // The enclosing toolbar instance must be passed to the base ApplyCallback constructor
        // because that class is inner to the toolbar.
        toolbar.super();
        this.toolbar = toolbar;
        this.dataEditCenter = dataEditCenter;
        this.lookId = lookId;
    }

    @Override
    public void onSuccess(final Object taskInfo)
    {
        // A result that is not a BeautifierTaskInfo makes this cast throw ClassCastException.
        onApply((BeautifierTaskInfo) taskInfo);
    }

    @Override
    public void onApply(final BeautifierTaskInfo taskInfo)
    {
        // The trace covers only the synchronous steps; the look lookup started below finishes
        // after it closes.
        DebugTrace.TraceSection trace = DebugTrace.begin("MakeupLooksBottomToolbar", "applyLook(style)::onSuccess");
        // This only starts the lookup, so the look info appears after the rest of this method has
        // run.
        requestLook();
        LookApplyHelper.applyVenusLookSettings(dataEditCenter);
        Stylist.getInstance().resetState();
        // The status manager and the toolbar get the same edit center before the base callback
        // runs.
        StatusManager.getInstance().setDataEditCenter(dataEditCenter);
        this.toolbar.currentEditCenter = dataEditCenter;
        super.onApply(taskInfo);
        trace.close();
    }

    // Loads the look's data and keeps the subscription with the toolbar
    private void requestLook()
    {
        final MakeupLooksBottomToolbar$9 o = this;
        this.toolbar.addDisposable(PanelDataCenter.findLook(lookId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(lookData -> o.onLookLoaded(lookData), RxSchedulers.ERROR_CONSUMER)
        );
    }

    private void onLookLoaded(final YMKPrimitiveData.LookData lookData) throws Exception
    {
        // When no look is found for the id, no look info is shown.
        if (lookData == null) {
            return;
        }

        MakeupLooksBottomToolbar$9 o = this;
        Globals.runOnUiThread(() -> o.applyLookData(lookData));
    }

    private void applyLookData(final YMKPrimitiveData.LookData lookData)
    {
        this.toolbar.showLookInfo(PanelDataCenter.localize(lookData));
    }
}
