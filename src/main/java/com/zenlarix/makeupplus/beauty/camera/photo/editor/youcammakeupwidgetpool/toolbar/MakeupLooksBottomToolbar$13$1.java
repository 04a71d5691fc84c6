package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite.FavoriteLookRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter.LookItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Long-press task posted by the touch listener. It checks the pressed look, ends the current
 * gesture with a synthetic up event, may show the apply dialog, then sends a synthetic down event
 * at the same point.
 */
class MakeupLooksBottomToolbar$13$1 implements Runnable {
    final LookItemTouchListener touch;

    MakeupLooksBottomToolbar$13$1(LookItemTouchListener paramMakeupLooksBottomToolbar$13) {
        this.touch = paramMakeupLooksBottomToolbar$13;
    }

    @Override
    public void run() {
        // Position -1 is the listener's initial value, so a task that fires before any item was
        // touched returns here.
        if (!shouldHandleLongPress()) {
            return;
        }
        LookItem localLookItem = LooksImageAdapter.findLookItem(this.touch.toolbar.looksView, this.touch.position);
        Activity localActivity = this.touch.toolbar.getActivity();
        // The item may have scrolled away, or the activity or fragment may have died, during the
        // delay; any of these ends the task without events.
        if ((localLookItem == null) || (!ActivityUtils.isAlive(localActivity)) || (!ActivityUtils.isFragmentAlive(this.touch.toolbar))) {
            return;
        }
        // Action 1 is ACTION_UP. Because more than the timeout has passed since the real down, the
        // listener does not count this as a tap.
        localActivity.dispatchTouchEvent(MotionEvent.obtain(this.touch.touchEvent.getDownTime(), this.touch.touchEvent.getEventTime(), 1, this.touch.touchEvent.getX(), this.touch.touchEvent.getY(), this.touch.touchEvent.getMetaState()));
        LooksImageAdapter.LookStatus localLookStatus = this.touch.toolbar.getLooksAdapter().getLookStatus(this.touch.position);
        if (this.touch.toolbar.getLooksAdapter().isLocalLook(this.touch.position)) {
            // Local looks get dialog mode 96, or 64 for the user's own looks. Purchased premium
            // looks get 64. Unfavorited looks that are unlocked and non-premium, or any
            // unfavorited look once purchased, get 32. Other looks get no dialog.
            applyWithDialog(!this.touch.toolbar.getLooksAdapter().isCustomLook(this.touch.position) ? 96 : 64);
        } else if (IAPInfo.getInstance().hasPremiumAccess() && (localLookStatus != null) && localLookStatus.isPremium()) {
            applyWithDialog(64);
        } else if (!localLookItem.getLookData().isFavorite() && (localLookStatus != null) && ((!localLookStatus.isLocked() && !localLookStatus.isPremium()) || IAPInfo.getInstance().hasPremiumAccess())) {
            applyWithDialog(32);
        }
        // Action 0 is ACTION_DOWN, sent with the original times and position.
        localActivity.dispatchTouchEvent(MotionEvent.obtain(this.touch.touchEvent.getDownTime(), this.touch.touchEvent.getEventTime(), 0, this.touch.touchEvent.getX(), this.touch.touchEvent.getY(), this.touch.touchEvent.getMetaState()));
    }

    private boolean shouldHandleLongPress() {
        // Position -1 and the first item are never long-pressable.
        if ((this.touch.position == -1) || (this.touch.position == 0)) {
            return false;
        }
        YMKPrimitiveData.LookData localLookData = this.touch.toolbar.getLooksAdapter().getLookData(this.touch.position);
        // Order matters: restricted-and-locked looks and IAP-locked looks are rejected before the
        // purchased-premium case can accept them.
        if ((localLookData.isRestricted()) && (!localLookData.isUnlocked())) {
            return false;
        }
        LooksImageAdapter.LookStatus localLookStatus = this.touch.toolbar.getLooksAdapter().getLookStatus(this.touch.position);
        if ((localLookStatus != null) && (localLookStatus.isLocked()) && (!IAPInfo.getInstance().hasPremiumAccess())) {
            return false;
        }
        if ((localLookStatus != null) && (localLookStatus.isPremium()) && (IAPInfo.getInstance().hasPremiumAccess())) {
            return true;
        }
        // The remaining looks are accepted unless they are paid and not unlocked.
        return !(localLookData.isPaid().booleanValue() && !localLookData.isUnlocked().booleanValue());
    }

    private void applyWithDialog(int paramInt) {
        // Only EditViewActivity can show the dialog. Elsewhere the long press produces only the
        // synthetic touch events.
        if ((this.touch.toolbar.getActivity() instanceof EditViewActivity)) {
            boolean bool = this.touch.toolbar.getLooksAdapter().isFavorite(this.touch.position);
            ((EditViewActivity) this.touch.toolbar.getActivity()).showApplyDialog(bool, paramInt, new MakeupLooksBottomToolbar$13$1$1(this, bool));
        }
    }

    final void addFavorite() {
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.LONG_PRESS_TO_FAVORITE).send();
        // The saving-page event is logged even when the GUID is empty and nothing else happens.
        String str = this.touch.toolbar.getLooksAdapter().getLookData(this.touch.position).getGuid();
        if (!TextUtils.isEmpty(str)) {
            // Results are observed on the main thread because the handlers change the adapter and
            // views.
            MakeupLooksBottomToolbar.access$3600(this.touch.toolbar,
                    PanelDataCenter.findFavorite(str).observeOn(AndroidSchedulers.mainThread())
                            .subscribe((FavoriteLookRecord record) -> onAddFavoriteSuccess(str, record),
                                    (Throwable e) -> onAddFavoriteError(e)));
        }
    }

    private void onAddFavoriteSuccess(String paramString, FavoriteLookRecord paramFavoriteLookRecord)
            throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "addToFavorite succeed favoriteLookInfo: " + paramFavoriteLookRecord.getGuid());
        this.touch.toolbar.getLooksAdapter().addSelected(paramFavoriteLookRecord.getGuid());
        this.touch.toolbar.refreshFavoriteTab();
        finishFavoriteChange(true);
        // The favorite-use label depends on whether the item at the touched position is a user
        // look when the result arrives.
        MakeupLooksBottomToolbar.access$4100(paramString,
                this.touch.toolbar.getLooksAdapter().isCustomLook(this.touch.position) ? YMKApplyBaseEvent.FavoriteUse.MY_LOOK
                        : YMKApplyBaseEvent.FavoriteUse.PF_LOOK);
        // The live-look red dot is always set; the single-look dot is set only when the GUID is
        // reported as a live look.
        updateRedDot(paramString);
    }

    private static void onAddFavoriteError(Throwable paramThrowable)
            throws Exception {
        Log.e("MakeupLooksBottomToolbar", "addToFavorite error: ", paramThrowable);
    }

    private void updateRedDot(String paramString) {
        PreferenceHelper.setLiveLookRedDot(true);
        MakeupLooksBottomToolbar.access$3600(this.touch.toolbar,
                PanelDataCenter.isLiveLookSingle(paramString).observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Boolean isLiveLook) -> onRedDotUpdated(isLiveLook),
                                (Throwable e) -> onRedDotError(e)));
    }

    private static void onRedDotUpdated(Boolean paramBoolean)
            throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle succeed isLiveLook: " + paramBoolean);
        if (paramBoolean.booleanValue()) {
            PreferenceHelper.setLiveLookSingleRedDot(true);
        }
    }

    private static void onRedDotError(Throwable paramThrowable)
            throws Exception {
        Log.e("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle error: ", paramThrowable);
    }

    final void removeFavorite() {
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.REMOVE_FROM_FAVORITE).send();
        String str = this.touch.toolbar.getLooksAdapter().getLookData(this.touch.position).getGuid();
        if (!TextUtils.isEmpty(str)) {
            MakeupLooksBottomToolbar.access$3600(this.touch.toolbar,
                    PanelDataCenter.removeFavoriteRecord(str).observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Pair<Boolean, Boolean> pair) -> onRemoveFavoriteSuccess(str, pair),
                                    (Throwable e) -> onRemoveFavoriteError(e)));
        }
    }

    private void onRemoveFavoriteSuccess(String paramString, Pair paramPair)
            throws Exception {
        // A null pair element counts as false. The first element gates the whole update. The
        // second is used only outside user mode, where it decides whether the favorite state is
        // reset.
        boolean bool1 = (paramPair.first != null) && ((Boolean) paramPair.first).booleanValue();
        boolean bool2 = (paramPair.second != null) && ((Boolean) paramPair.second).booleanValue();
        Log.debug("MakeupLooksBottomToolbar", "removeFromFavorite succeed: " + bool1);
        if (bool1) {
            // Read before removeSelected changes the adapter, then passed on to decide how the
            // reload adjusts the selection.
            boolean isMyLook = this.touch.toolbar.getLooksAdapter().isCustomLook(this.touch.position);
            this.touch.toolbar.getLooksAdapter().removeSelected(paramString);
            if (isUserMode()) {
                removeLookAt(this.touch.position, isMyLook);
            } else if (bool2) {
                finishFavoriteChange(false);
            } else {
                this.touch.toolbar.getLooksAdapter().notifyDataSetChanged();
                this.touch.toolbar.refreshLooks(true);
                MakeupLooksBottomToolbar.access$4800(this.touch.toolbar, true);
            }
            MakeupLooksBottomToolbar.access$4100(paramString, YMKApplyBaseEvent.FavoriteUse.NO);
        }
    }

    private static void onRemoveFavoriteError(Throwable paramThrowable)
            throws Exception {
        Log.e("MakeupLooksBottomToolbar", "removeFromFavorite error: ", paramThrowable);
    }

    private boolean isUserMode() {
        return this.touch.toolbar.getLooksMode() == LooksImageAdapter.Mode.USER;
    }

    private void removeLookAt(int paramInt, boolean paramBoolean) {
        // The selection is captured before the reload so the handler can shift it relative to the
        // removed index.
        int i = this.touch.toolbar.getLooksAdapter().getActivePosition();
        Log.debug("MakeupLooksBottomToolbar", "Favorite remove position:" + paramInt + ", selected position:" + i);
        // Looks load on the io scheduler and are handled on the main thread.
        MakeupLooksBottomToolbar.access$3600(this.touch.toolbar,
                this.touch.toolbar.getLooksAdapter().loadLooks(false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new MakeupLooksBottomToolbar$13$1$2(this, paramInt, i, paramBoolean), new MakeupLooksBottomToolbar$13$1$3(this, paramInt)));
    }

    /**
     * Passes true after adding a favorite and false after removing one.
     */
    private void finishFavoriteChange(boolean paramBoolean) {
        this.touch.toolbar.setFavoriteState(paramBoolean);
        this.touch.toolbar.getLooksAdapter().notifyDataSetChanged();
        this.touch.toolbar.refreshLooks(true);
        MakeupLooksBottomToolbar.access$4800(this.touch.toolbar, true);
    }
}
