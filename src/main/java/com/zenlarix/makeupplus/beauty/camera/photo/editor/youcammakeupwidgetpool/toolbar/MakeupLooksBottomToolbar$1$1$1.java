package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.common.guava.FutureUtils;

/**
 * Runs on the toolbar executor, wrapped by the permission check, to start the stylist task for one
 * adjusted edit center.
 */
class MakeupLooksBottomToolbar$1$1$1 implements Runnable {
    final MakeupLooksBottomToolbar$1$1 callback;
    final Stylist.StylistTask stylistTask;
    final DataEditCenter info;

    MakeupLooksBottomToolbar$1$1$1(MakeupLooksBottomToolbar$1$1 paramMakeupLooksBottomToolbar$1$1, Stylist.StylistTask paramStylistTask, DataEditCenter paramDataEditCenter) {
        this.callback = paramMakeupLooksBottomToolbar$1$1;
        this.stylistTask = paramStylistTask;
        this.info = paramDataEditCenter;
    }

    @Override
    public void run() {
        MakeupLooksBottomToolbar.access$4600(this.callback.listener.toolbar, true);
        // The callback keeps this runner so it can reach the toolbar and the adjusted center once
        // the task completes.
        FutureUtils.addCallback(Stylist.getInstance().applyTask(this.stylistTask), new MakeupLooksBottomToolbar$1$1$1$1(this));
    }
}
