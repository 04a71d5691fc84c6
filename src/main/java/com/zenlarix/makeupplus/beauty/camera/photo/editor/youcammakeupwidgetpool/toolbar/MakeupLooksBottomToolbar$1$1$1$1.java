package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;

/**
 * Runs when the stylist task finishes. It stores the adjusted edit center on the toolbar before
 * the base handling runs.
 */
class MakeupLooksBottomToolbar$1$1$1$1 extends MakeupLooksBottomToolbar.ApplyCallback {
    final MakeupLooksBottomToolbar$1$1$1 runner;

    MakeupLooksBottomToolbar$1$1$1$1(MakeupLooksBottomToolbar$1$1$1 paramMakeupLooksBottomToolbar$1$1$1) {
        paramMakeupLooksBottomToolbar$1$1$1.callback.listener.toolbar.super();
        this.runner = paramMakeupLooksBottomToolbar$1$1$1;
    }

    @Override
    public void onSuccess(Object paramObject) {
        onApplied((BeautifierTaskInfo) paramObject);
    }

    @Override
    public void onApplied(BeautifierTaskInfo paramBeautifierTaskInfo) {
        // The runner's adjusted center becomes the current task info, not the callback argument.
        this.runner.callback.listener.toolbar.currentTaskInfo = this.runner.info;
        // The last task is replaced only when the new center carries a makeup state.
        if (this.runner.callback.listener.toolbar.currentTaskInfo.getData() != null) {
            this.runner.callback.listener.toolbar.getFacade().setLastTask(this.runner.callback.listener.toolbar.currentTaskInfo.getData());
        }
        EditorFacade.DefaultMakeupStateHolder.setCurrent(this.runner.callback.listener.toolbar.currentTaskInfo);
        // Base handling runs last, so it already sees the new toolbar and holder state.
        super.onApplied(paramBeautifierTaskInfo);
    }
}
