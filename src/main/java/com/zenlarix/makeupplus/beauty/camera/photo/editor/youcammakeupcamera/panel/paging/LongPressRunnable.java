/*
 * Runs after a look item has been held long enough, checks that the look may be acted on, and
 * opens the camera's look-options view with an action mask chosen by look type and purchase state.
 * The options view calls back through CameraActionCallback, which uses addToFavorite and
 * removeFromFavorite here to persist the change through PanelDataCenter and then refresh the panel
 * on the main thread. All state is read from the shared TouchHandler: the touched position, the
 * last motion event and the owning panel.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite.FavoriteLookRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import io.reactivex.android.schedulers.AndroidSchedulers;

class LongPressRunnable implements Runnable {
    final TouchHandler handler;

    LongPressRunnable(final TouchHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (!isApplicable()) {
            return;
        }

        LookEffectItem.BaseLookItem lookItem = handler.panel.lookAdapter.getLookItem(handler.position);
        // The position and item are checked again, and the activity and fragment must still be
        // valid, because this runs later than the touch that scheduled it.
        if (handler.position != -1 && lookItem != null && ActivityUtils.isActivityValid(handler.panel.getActivity()) && ActivityUtils.isFragmentValid(handler.panel)) {
            Activity activity = handler.panel.getActivity();
            // Cancel current finger touch interaction
            activity.dispatchTouchEvent(MotionEvent.obtain(handler.lastEvent.getDownTime(), handler.lastEvent.getEventTime(), MotionEvent.ACTION_UP, handler.lastEvent.getX(), handler.lastEvent.getY(), handler.lastEvent.getMetaState()));
            // At most one branch opens the options. Downloaded looks first ask whether they were
            // bought (mask 64 if so, 96 if not), and a makeup collection with premium access gets
            // 64. Other looks that are not downloading get 32, unless they are premium or a
            // collection without access. For downloaded looks the check is async, so the synthetic
            // DOWN below is sent before the options appear.
            if (lookItem.isDownloadSource()) {
                handler.panel.addDisposable(
                        PanelDataCenter.isLookPurchased(lookItem)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(purchased -> onPurchaseResult(lookItem, purchased),
                                        RxSchedulers.ERROR_CONSUMER)
                );

            } else if (IAPInfo.getInstance().hasPremiumAccess() && lookItem.lookType == LookType.MAKEUP_COLLECTION) {
                applyLook(64, lookItem);

            } else if (!lookItem.isDownloading() && (lookItem.lookType != LookType.PREMIUM && lookItem.lookType != LookType.MAKEUP_COLLECTION || IAPInfo.getInstance().hasPremiumAccess())) {
                applyLook(32, lookItem);

            }
            // Resume the finger touch interaction
            activity.dispatchTouchEvent(MotionEvent.obtain(handler.lastEvent.getDownTime(), handler.lastEvent.getEventTime(), MotionEvent.ACTION_DOWN, handler.lastEvent.getX(), handler.lastEvent.getY(), handler.lastEvent.getMetaState()));
        }
    }

    private void onPurchaseResult(final LookEffectItem.BaseLookItem lookItem, final Boolean purchaseResult) throws Exception {
        applyLook(purchaseResult ? 64 : 96, lookItem);
    }

    /**
     * Rejects position -1 (nothing touched) and position 0, and premium looks without premium
     * access. A makeup collection with access passes even when its data is not loaded, while every
     * other look needs a non-null item with loaded data.
     */
    private boolean isApplicable() {
        boolean applicable = ((handler.position == -1 || handler.position == 0) ? false : true);
        if (!applicable) {
            return false;
        }
        LookEffectItem.BaseLookItem item = handler.panel.lookAdapter.getLookItem(handler.position);
        if (item != null && item.lookType == LookType.PREMIUM && !IAPInfo.getInstance().hasPremiumAccess()) {
            return false;
        }
        if (item != null && item.lookType == LookType.MAKEUP_COLLECTION && IAPInfo.getInstance().hasPremiumAccess()) {
            return true;
        }
        return (item == null || item.isDataLoaded() == false) ? false : applicable;
    }

    /**
     * Does nothing unless the camera UI is a CameraCtrl. The favorite flag read here is fixed in
     * the callback, so a later toggle acts on the state at show time. resetCamera is passed as the
     * second callback.
     */
    private void applyLook(final int actionMask, final LookEffectItem lookItem) {
        if (handler.panel.cameraUi instanceof CameraCtrl) {
            boolean favorite = lookItem.isFavorite();
            // add/remove callback
            ((CameraCtrl) handler.panel.cameraUi).showLookOptions(favorite, actionMask, new CameraActionCallback(this, favorite, lookItem),
                    () -> resetCamera()
            );
        }
    }

    private void resetCamera() {
        // The advisor tip is shown only when it is enabled on the panel and the activity's
        // permission check passes.
        if (handler.panel.advisorTipEnabled && PermissionChecker.check(handler.panel.getActivity()).pass()) {
            handler.panel.tipHelper.showTip(handler.panel.getActivity(), 2000, false);
        }
    }

    void addToFavorite(final LookEffectItem lookItem) {
        // The analytics event is sent even when the look has no id, in which case nothing is
        // stored.
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.LONG_PRESS_TO_FAVORITE,
                handler
                        .panel
                        .cameraUi
                        .getMode(),
                handler
                        .panel
                        .cameraUi
                        .getTabCategory()).send();
        String guid = lookItem.getLookId();
        if (!TextUtils.isEmpty(guid)) {
            handler.panel.addDisposable(PanelDataCenter.addFavoriteLook(guid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(favoriteLookRecord -> LongPressRunnable.this.onAddFavoriteSuccess(lookItem, favoriteLookRecord), e -> onAddFavoriteError(e)));
        }
    }

    /**
     * Runs on the main thread: it marks the item, shows the favorite view, tells the panel, and
     * records in preferences that a favorite was both added and used.
     */
    private void onAddFavoriteSuccess(final LookEffectItem lookItem, FavoriteLookRecord favoriteLookRecord) throws Exception {
        Log.info("LookEffectPanel", "addToFavorite succeed favoriteLookInfo: " + favoriteLookRecord.getGuid());
        lookItem.setFavorite(true);
        refreshFavoriteView(true);
        LookEffectPanel.onFavoriteChanged(handler.panel, lookItem);
        savePreferences();
    }

    private static void onAddFavoriteError(Throwable e) throws Exception {
        Log.e("LookEffectPanel", "addToFavorite error: ", e);
    }

    private void savePreferences() {
        PreferenceHelper.setFavoriteLookAdded(true);
        PreferenceHelper.setFavoriteLookUsed(true);
    }

    void removeFromFavorite(final LookEffectItem lookItem) {
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.REMOVE_FROM_FAVORITE,
                handler
                        .panel
                        .cameraUi
                        .getMode(),
                handler
                        .panel
                        .cameraUi
                        .getTabCategory()).send();
        String guid = lookItem.getLookId();
        if (!TextUtils.isEmpty(guid)) {
            // The removal result is paired with whether any favorites remain, so the success
            // handler gets (removed, anyLeft) in one emission.
            handler.panel.addDisposable(PanelDataCenter.removeFavoriteLook(guid).flatMap(removed -> PanelDataCenter.hasFavoriteLooks().map(anyLeft -> Pair.create(removed, anyLeft))).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(isRemoved -> this.onRemoveFavoriteSuccess(lookItem, isRemoved), e -> LongPressRunnable.onRemoveFavoriteError(e)));
        }
    }

    private void onRemoveFavoriteSuccess(final LookEffectItem lookItem, Pair<Boolean, Boolean> error) throws Exception {
        // A null in either pair slot counts as false; when nothing was removed, the item and view
        // are left as they were.
        boolean isRemoved = (error.first != null && error.first == true) ? true : false;
        boolean exists = (error.second != null && error.second == true) ? true : false;
        Log.info("LookEffectPanel", "removeFromFavorite succeed: " + isRemoved);
        if (isRemoved) {
            lookItem.setFavorite(false);
            // On the favorites tab the removed item is handled by onFavoriteRemoved. Elsewhere the
            // favorite view is hidden only when no favorites remain; otherwise the list is just
            // redrawn.
            if (handler.panel.isFavoriteTab()) {
                onFavoriteRemoved(handler.position);
            } else {
                if (!exists) {
                    refreshFavoriteView(false);
                } else {
                    handler.panel.lookAdapter.refreshDisplay();
                }
            }
            LookEffectPanel.onFavoriteChanged(handler.panel, lookItem);
        }
    }

    private static void onRemoveFavoriteError(Throwable e) throws Exception {
        Log.e("LookEffectPanel", "removeFromFavorite error: ", e);
    }

    private void refreshFavoriteView(final boolean isFavoriteEnabled) {
        handler.panel.updateFavoriteVisibility(isFavoriteEnabled);
        handler.panel.lookAdapter.refreshDisplay();
    }

    /**
     * Uses the touched position from the handler; if it equals the adapter's default position,
     * look 0 is selected instead. Any failure is logged at debug level and swallowed, and the
     * finally block collapses an expanded panel either way.
     */
    private void onFavoriteRemoved(final int position) {
        int mSelectedPosition = handler.panel.lookAdapter.getDefaultPosition();
        Log.info("LookEffectPanel", "Favorite remove position:" + position + ", selected position:" + mSelectedPosition);
        try {
            handler.panel.lookAdapter.clearNewFlag(position);
            clearCameraFlags();
            // favorite item removed
            if (mSelectedPosition == position) {
                LookEffectPanel.selectLook(handler.panel, 0, false, true);
            }
        } catch (Throwable e) {
            Log.d("LookEffectPanel", "onFavoriteRemoved error: ", e);
        } finally {
            if (handler.panel.lookAdapter.isExpanded()) {
                handler.panel.collapsePanel();
            }
        }
    }

    /**
     * Clears both the look-applied and effect-applied flags on the camera UI after a favorite is
     * dropped on the favorites tab.
     */
    private void clearCameraFlags() {
        handler.panel.cameraUi.setLookApplied(false);
        handler.panel.cameraUi.setEffectApplied(false);
    }
}
