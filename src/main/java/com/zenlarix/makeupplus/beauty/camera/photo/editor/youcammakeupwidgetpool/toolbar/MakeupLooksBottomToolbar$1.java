package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import android.text.TextUtils;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LookApplyHelper;
import com.pf.common.guava.FutureUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.PermissionChecker;

/**
 * Slider for the looks panel. A change is applied only when the first boolean is true, and the
 * inverse of the second becomes the stylist flag.
 */
class MakeupLooksBottomToolbar$1 extends SeekBarUnit.LooksSeekBarUnit {
    final MakeupLooksBottomToolbar toolbar;

    MakeupLooksBottomToolbar$1(MakeupLooksBottomToolbar paramMakeupLooksBottomToolbar, View paramView) {
        super(paramView);
        this.toolbar = paramMakeupLooksBottomToolbar;
    }

    @Override
    protected void onProgressApplied(int paramInt, boolean paramBoolean1, boolean paramBoolean2) {
        if (paramBoolean1) {
            YMKApplyBaseEvent.markApplied();
            applyChange(paramInt, !paramBoolean2);
        }
    }

    @Override
    protected boolean isLocked() {
        return this.toolbar.isToolbarLocked();
    }

    private void applyChange(int paramInt, boolean paramBoolean) {
        ListenableFuture localListenableFuture;
        MakeupLooksBottomToolbar.access$4000(this.toolbar, true);
        String str = this.toolbar.currentTaskInfo.getLookGuid();
        // If the current task's look differs from the loaded center, that look's original settings
        // are prepared first. A pending GUID is used only when the center has no look at all.
        // Otherwise the existing center is reused as an already-completed future.
        if ((!TextUtils.isEmpty(str)) && (!str.equals(this.toolbar.dataEditCenter.getLookGuid()))) {
            localListenableFuture = LookApplyHelper.prepareOriginalLookSettingAsync(str);
        } else if ((!TextUtils.isEmpty(this.toolbar.pendingGuid)) && (TextUtils.isEmpty(this.toolbar.dataEditCenter.getLookGuid()))) {
            localListenableFuture = LookApplyHelper.prepareOriginalLookSettingAsync(this.toolbar.pendingGuid);
        } else {
            localListenableFuture = Futures.immediateFuture(this.toolbar.dataEditCenter);
        }
        // One effect task guards both the future callback and the later executor run, so it is
        // built once and passed down.
        ActivityUtils.EffectTask localEffectTask = PermissionChecker.wrap(PermissionChecker.wrap(this.toolbar), PermissionChecker.wrap(this.toolbar.getActivity()));
        FutureUtils.addCallback(localListenableFuture, PermissionChecker.wrap(localEffectTask, new MakeupLooksBottomToolbar$1$1(this, paramInt, paramBoolean, localEffectTask)));
    }
}
