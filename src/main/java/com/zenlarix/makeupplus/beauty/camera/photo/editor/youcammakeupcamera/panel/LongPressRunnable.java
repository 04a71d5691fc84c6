/*
 * Runs as the delayed long-press action posted by TouchHandler. After checking that the touched
 * item is loaded and that the activity and fragment are valid, it records the position, sends a
 * synthetic up to the activity, opens the camera's look-options popup, and then sends a synthetic
 * down. The popup reports back through CameraCallbackAdapter, which calls addToFavorite or
 * removeFromFavorite. Each of these runs a PanelDataCenter request whose subscription is added to
 * the panel's disposables. The result is handled on the main thread, where it updates the item,
 * reloads the looks and refreshes the list.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite.FavoriteLookRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import io.reactivex.android.schedulers.AndroidSchedulers;

class LongPressRunnable implements Runnable {
    final TouchHandler touchHandler;
    /**
     * Position of the last accepted long press; it stays -1 until one happens. Asynchronous
     * removal results use it rather than the live touchedPosition.
     */
    private int longPressedPosition = -1;

    LongPressRunnable(TouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    @Override
    public void run() {
        // Rejects positions -1 and 0 before looking up the item; an item that is not loaded never
        // opens the options.
        if (!canApplyLook()) {
            return;
        }

        final LookEffectItem.BaseLookItem item = touchHandler.panel.watermarkView.getItem(touchHandler.touchedPosition);

        // The item is looked up again here, and the -1 and null checks are repeated together with
        // the activity and fragment validity checks.
        if (touchHandler.touchedPosition != -1 && item != null && ActivityUtils.isActivityValid(touchHandler.panel.getActivity()) && ActivityUtils.isFragmentValid(touchHandler.panel)) {
            final Activity activity = touchHandler.panel.getActivity();
            longPressedPosition = touchHandler.touchedPosition;

            // Send a synthetic up event to the activity before handling the long press
            activity.dispatchTouchEvent(MotionEvent.obtain(touchHandler.lastEvent.getDownTime(), touchHandler.lastEvent.getEventTime(), MotionEvent.ACTION_UP, touchHandler.lastEvent.getX(), touchHandler.lastEvent.getY(), touchHandler.lastEvent.getMetaState()));

            // User-sourced items are first checked by PanelDataCenter.checkLook, and its Boolean
            // picks the source code passed on. An error goes to the shared error consumer, and no
            // options open.
            if (item.isUserSourced()) {
                touchHandler.panel.addDisposable(PanelDataCenter.checkLook(item).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> applyLookEffect(item, result), RxSchedulers.errorConsumer));
            } else if (!item.isDownloading()) {
                // Other items open the options at once with 32, unless they are still downloading;
                // in that case nothing opens.
                applyEffectAt(32, item);
            }

            // Rebuilds a down event from the same last event's times, coordinates and meta state,
            // after the popup has been requested.
            activity.dispatchTouchEvent(MotionEvent.obtain(touchHandler.lastEvent.getDownTime(), touchHandler.lastEvent.getEventTime(), MotionEvent.ACTION_DOWN, touchHandler.lastEvent.getX(), touchHandler.lastEvent.getY(), touchHandler.lastEvent.getMetaState()));
        }
    }

    private void applyLookEffect(LookEffectItem.BaseLookItem item, Boolean result) throws Exception {
        // A true result gives 64 and a false result gives 96.
        applyEffectAt(result ? 64 : 96, item);
    }

    private boolean canApplyLook() {
        boolean isValidTouchedPosition = touchHandler.touchedPosition != -1 && touchHandler.touchedPosition != 0;
        if (!isValidTouchedPosition) {
            return false;
        }

        LookEffectItem.BaseLookItem lookEffectItem = touchHandler.panel.watermarkView.getItem(touchHandler.touchedPosition);
        boolean isItemLoaded = lookEffectItem != null && lookEffectItem.isLoaded();
        return isItemLoaded;
    }

    private void applyEffectAt(int fromSrc, LookEffectItem item) {
        // Only a CameraCtrl instance can show the options; with any other controller the long
        // press shows nothing.
        if (touchHandler.panel.cameraCtrl instanceof CameraCtrl) {
            // The flag read here goes both to the popup and to the adapter, which uses it to pick
            // add or remove.
            final boolean favorite = item.isFavorite();
            ((CameraCtrl) touchHandler.panel.cameraCtrl).showLookOptions(favorite, fromSrc, new CameraCallbackAdapter(this, favorite, item), () -> showBeautyAdvisorHint());
        }
    }

    void addToFavorite(final LookEffectItem item) {
        (new YMKLiveCamEvent(YMKLiveCamEvent.Operation.LONG_PRESS_TO_FAVORITE, touchHandler.panel.cameraCtrl.getMode(), touchHandler.panel.cameraCtrl.getTabCategory())).send();
        final String itemId = item.getLookId();
        // The analytics event above is sent even when the look id is null or empty; in that case
        // no request is made.
        if (!TextUtils.isEmpty(itemId)) {
            // On success the item is marked favorite and the looks are reloaded. An error is only
            // logged and leaves the item unchanged.
            touchHandler.panel.addDisposable(PanelDataCenter.addFavoriteLook(itemId).observeOn(AndroidSchedulers.mainThread()).subscribe(favoriteRecord -> onFavoriteAdded(item, favoriteRecord), (Throwable t) -> logAddError(t)));
        }
    }

    private void onFavoriteAdded(LookEffectItem item, FavoriteLookRecord favoriteRecord) throws Exception {
        Log.i("LookEffectPanel", "addToFavorite succeed favoriteLookInfo: " + favoriteRecord.getGuid());
        item.setFavorite(true);
        setFavoriteState(true);
        touchHandler.panel.updateItem(item);
        markFavoriteTipShown();
    }

    private static void logAddError(Throwable t) throws Exception {
        Log.e("LookEffectPanel", "addToFavorite error: ", t);
    }

    /**
     * Both the has-favorite flag and the badge flag are set on every successful add.
     */
    private void markFavoriteTipShown() {
        PreferenceHelper.setHasFavoriteLook(true);
        PreferenceHelper.setShowFavoriteBadge(true);
    }

    void removeFromFavorite(final LookEffectItem item) {
        (new YMKLiveCamEvent(YMKLiveCamEvent.Operation.REMOVE_FROM_FAVORITE, touchHandler.panel.cameraCtrl.getMode(), touchHandler.panel.cameraCtrl.getTabCategory())).send();
        final String itemId = item.getLookId();
        // Like addToFavorite, the event is sent first, and an empty id skips the request.
        if (!TextUtils.isEmpty(itemId)) {
            // After the removal, a second query asks whether any favorites remain. Both Booleans
            // arrive together as a Pair; for example, (true, false) means the last favorite was
            // removed.
            touchHandler.panel.addDisposable(PanelDataCenter.removeFavoriteLook(itemId).flatMap(removed -> PanelDataCenter.hasFavoriteLooks().map(anyLeft -> Pair.create(removed, anyLeft))).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> onFavoriteRemoved(item, result), (Throwable t) -> logRemoveError(t)));
        }
    }

    private void onFavoriteRemoved(LookEffectItem item, Pair result) throws Exception {
        // A null element counts as false, so nothing changes unless the removal reported true.
        final boolean xSuccess = result.first != null && (Boolean) result.first;
        final boolean pSuccess = result.second != null && (Boolean) result.second;
        Log.i("LookEffectPanel", "removeFromFavorite succeed: " + xSuccess);
        if (xSuccess) {
            item.setFavorite(false);
            // While favorites are being shown, the entry is removed from the list in place.
            if (touchHandler.panel.isShowingFavorites()) {
                // Uses the position recorded at the long press, not touchedPosition as it is when
                // the result arrives.
                onFavoriteRemovedAt(longPressedPosition);
            } else if (!pSuccess) {
                // Favorites are not shown and none remain, so the looks are reloaded with false
                // and the list is refreshed.
                setFavoriteState(false);
            } else {
                // Some favorites remain, so a refresh of the list is enough.
                touchHandler.panel.watermarkView.refresh();
            }
            touchHandler.panel.updateItem(item);
        }
    }

    private static void logRemoveError(Throwable t) throws Exception {
        Log.e("LookEffectPanel", "removeFromFavorite error: ", t);
    }

    /**
     * Shared by add and remove. It reloads the panel's looks with the given flag, then refreshes
     * the list so it shows them.
     */
    private void setFavoriteState(boolean isFavorite) {
        touchHandler.panel.reloadLooks(isFavorite);
        touchHandler.panel.watermarkView.refresh();
    }

    /**
     * Removes the list entry, clears the look-applied and effect-applied flags, and moves the
     * selection to position 0 if the removed entry was selected.
     */
    private void onFavoriteRemovedAt(int favoriteRemovedPosition) {
        // Read before removal so it can be compared with the removed position.
        int selectedPosition = touchHandler.panel.watermarkView.getSelectedPosition();
        Log.i("LookEffectPanel", "Favorite remove position:" + favoriteRemovedPosition + ", selected position:" + selectedPosition);

        // Any failure in the removal steps is logged at debug level and swallowed.
        try {
            this.touchHandler.panel.watermarkView.removeItem(favoriteRemovedPosition);
            this.resetEffectState();
            if (selectedPosition == favoriteRemovedPosition) {
                this.touchHandler.panel.selectItem(0, false, true);
            }
        } catch (Throwable e) {
            Log.d("LookEffectPanel", "onFavoriteRemoved error: ", e);
        } finally {
            // Runs whether or not removal failed, but the panel is told that favorites changed
            // only while the list is expanded.
            if (this.touchHandler.panel.watermarkView.isExpanded()) {
                this.touchHandler.panel.onFavoritesChanged();
            }
        }
    }

    private void resetEffectState() {
        this.touchHandler.panel.cameraCtrl.setLookApplied(false);
        this.touchHandler.panel.cameraCtrl.setEffectApplied(false);
    }

    /**
     * Passed to showLookOptions as its extra callback. It does nothing unless the panel's advisor
     * flag is set and the permission check on the activity passes.
     */
    private void showBeautyAdvisorHint() {
        if (touchHandler.panel.beautyAdvisorEnabled && PermissionChecker.check(touchHandler.panel.getActivity()).pass()) {
            touchHandler.panel.tipHelper.showTip(touchHandler.panel.getActivity(), 2000, false);
        }
    }
}
