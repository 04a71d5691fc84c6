package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import android.util.Log;

import com.cyberlink.youcammakeup.jniproxy.VenusImage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.PermissionChecker;

/**
 * Receives the edit center prepared for a slider change. If it still belongs to the active look,
 * the center is re-applied at the new intensity.
 */
class MakeupLooksBottomToolbar$1$1 extends AbstractFutureCallback {
    final MakeupLooksBottomToolbar$1 listener;
    final int position;
    final boolean flag;
    final ActivityUtils.EffectTask task;

    MakeupLooksBottomToolbar$1$1(MakeupLooksBottomToolbar$1 paramMakeupLooksBottomToolbar$1, int paramInt, boolean paramBoolean, ActivityUtils.EffectTask paramEffectTask) {
        this.listener = paramMakeupLooksBottomToolbar$1;
        this.position = paramInt;
        this.flag = paramBoolean;
        this.task = paramEffectTask;
    }

    @Override
    public void onSuccess(Object paramObject) {
        onEditCenterReady((DataEditCenter) paramObject);
    }

    public void onEditCenterReady(DataEditCenter paramDataEditCenter) {
        this.listener.toolbar.dataEditCenter = paramDataEditCenter;
        DataEditCenter localDataEditCenter = this.listener.toolbar.dataEditCenter;
        // Continues only when the center's look GUID equals the active look's GUID, ignoring case.
        // A null GUID, no active look, or a different look drops the change without any callback.
        if ((localDataEditCenter.getLookGuid() != null) && (this.listener.toolbar.getLooksAdapter().getActiveLook() != null) && (localDataEditCenter.getLookGuid().equalsIgnoreCase(this.listener.toolbar.getLooksAdapter().getActiveLook().getGuid()))) {
            VenusImage localVenusImage = VenusHelper.toVenusImage(localDataEditCenter);
            DataEditCenter localAdjustedCenter = VenusHelper.applyResult(localDataEditCenter, VenusHelper.getInstance().applyIntensity(localVenusImage, this.position));
            // The slider position is stored on the adjusted center, so later reads of the look
            // position match the applied intensity.
            localAdjustedCenter.setLookPosition(this.position);
            // When flag is true the task runs the stylist as well as recording; otherwise it only
            // records.
            BeautifierTaskInfo localTaskInfo = this.flag
                    ? BeautifierTaskInfo.builder().reload().history().build()
                    : BeautifierTaskInfo.builder().history().build();
            Stylist.StylistTask localStylistTask = new Stylist.StylistTask.Builder(localAdjustedCenter, localTaskInfo).build();
            this.listener.toolbar.getExecutor().execute(PermissionChecker.wrap(this.task, new MakeupLooksBottomToolbar$1$1$1(this, localStylistTask, localAdjustedCenter)));
            return;
        }
    }

    @Override
    public void onFailure(Throwable paramThrowable) {
        // A failure to prepare the center is logged, the change is dropped and the toolbar is
        // released.
        Log.e("MakeupLooksBottomToolbar", "Preparing the edit center failed", paramThrowable);
        MakeupLooksBottomToolbar.access$4000(this.listener.toolbar, false);
    }
}
