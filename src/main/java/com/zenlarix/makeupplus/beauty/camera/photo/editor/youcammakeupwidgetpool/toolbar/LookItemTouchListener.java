/*
 * Turns a long press on an item in a looks list into an apply dialog that adds the look to
 * favorites or removes it. onTouch copies each event and its item position into shared fields. It
 * posts LongPressTask on DOWN and cancels it on a quick UP or when the finger drifts past the
 * touch slop. LongPressTask checks whether the look may be long-pressed, picks a dialog mode from
 * the look's state, and dispatches a synthetic UP before the dialog and a synthetic DOWN after it.
 * FavoriteDialogListener routes the dialog's answers back to the task. The task's add and remove
 * paths run asynchronous lookups and update the adapter and toolbar on the main thread. A removal
 * in user mode reloads the list through ReloadedLooksConsumer and ReloadErrorConsumer.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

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
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

class LookItemTouchListener implements LooksImageAdapter.OnItemTouchListener {
    /**
     * The same Runnable instance is posted and removed, so removeCallbacks cancels exactly the
     * pending long press.
     */
    private final Runnable longPressTask;
    /**
     * Wall-clock time of the last DOWN, compared on UP against longPressTimeout.
     */
    private long downTime;
    /**
     * Milliseconds a finger must stay down before the long press fires, set to 250 in the
     * constructor.
     */
    private long longPressTimeout;
    /**
     * Copy of the latest event, replaced on every call; LongPressTask reads its times, coordinates
     * and meta state to build synthetic events.
     */
    MotionEvent touchEvent;
    /**
     * Item position of the latest event; it is -1 until the first touch, and shouldHandleLongPress
     * refuses both -1 and 0.
     */
    int position;
    /**
     * Owning toolbar, reached by the nested classes through their touch and owner references.
     */
    final MakeupLooksBottomToolbar toolbar;

    LookItemTouchListener(MakeupLooksBottomToolbar toolbar) {
        this.toolbar = toolbar;
        this.longPressTimeout = 250L;
        this.position = -1;
        // The task is built around this listener, so it reads touchEvent and position when it
        // runs, not when it is posted.
        this.longPressTask = new LongPressTask(this);
    }

    // A short tap opens the item; holding past the timeout runs the long-press task.
    @Override
    public boolean onTouch(View view, MotionEvent event, int itemPosition) {
        // The event is copied because the framework may recycle the one it passes in, while the
        // task reads this field up to the timeout later.
        this.touchEvent = MotionEvent.obtain(event);
        this.position = itemPosition;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.downTime = System.currentTimeMillis();
            // The task runs after the timeout unless a later quick UP or an out-of-bounds event
            // removes it first.
            view.postDelayed(this.longPressTask, this.longPressTimeout);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Example: DOWN at 1000 and UP at 1200 gives 200 < 250, so the pending task is removed
            // and the look is clicked. UP at 1300 gives 300, so the click is skipped.
            if (System.currentTimeMillis() - this.downTime < this.longPressTimeout) {
                view.removeCallbacks(this.longPressTask);
                MakeupLooksBottomToolbar.clickLook(this.toolbar, view, itemPosition);
            }
        } else if (!this.isInside(view, event.getX(), event.getY(), (float) ViewConfiguration.get(view.getContext()).getScaledTouchSlop())) {
            view.removeCallbacks(this.longPressTask);
        }

        // Always returns false, reporting every event as not consumed.
        return false;
    }

    /**
     * Coordinates are relative to the view, so its own width and height bound them. With slop 8
     * and width 100, x from -8 up to but not including 108 counts as inside.
     */
    private boolean isInside(View view, float x, float y, float slop) {
        float minimum = -slop;
        if (x >= minimum && y >= minimum && x < (float) (view.getRight() - view.getLeft()) + slop) {
            if (y < (float) (view.getBottom() - view.getTop()) + slop) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Runs on the view's thread after the timeout and reaches the latest touch state and the
     * toolbar through the listener it holds.
     */
    static class LongPressTask implements Runnable {
        final LookItemTouchListener touch;

        LongPressTask(LookItemTouchListener touch) {
            this.touch = touch;
        }

        @Override
        public void run() {
            if (!shouldHandleLongPress()) {
                return;
            }
            // The item is looked up at run time. A null item, a dead activity or a dead toolbar
            // fragment ends the task before any event is dispatched.
            LookItem localLookItem = LooksImageAdapter.findLookItem(this.touch.toolbar.looksView, this.touch.position);
            Activity localActivity = this.touch.toolbar.getActivity();
            if ((localLookItem == null) || (!ActivityUtils.isAlive(localActivity)) || (!ActivityUtils.isFragmentAlive(this.touch.toolbar))) {
                return;
            }
            // Because more than the timeout has passed since the real down, the listener does not
            // count this up as a tap.
            localActivity.dispatchTouchEvent(MotionEvent.obtain(this.touch.touchEvent.getDownTime(), this.touch.touchEvent.getEventTime(), MotionEvent.ACTION_UP, this.touch.touchEvent.getX(), this.touch.touchEvent.getY(), this.touch.touchEvent.getMetaState()));
            // Dialog mode: a local look gets 96, or 64 when it is custom. A premium look with
            // premium access gets 64. A non-favorite look gets 32 if its status is known and it is
            // either free and unlocked or the user has premium access. Otherwise no dialog is
            // shown, but both synthetic events are still dispatched.
            LooksImageAdapter.LookStatus localLookStatus = this.touch.toolbar.getLooksAdapter().getLookStatus(this.touch.position);
            if (this.touch.toolbar.getLooksAdapter().isLocalLook(this.touch.position)) {
                applyWithDialog(!this.touch.toolbar.getLooksAdapter().isCustomLook(this.touch.position) ? 96 : 64);
            } else if (IAPInfo.getInstance().hasPremiumAccess() && (localLookStatus != null) && localLookStatus.isPremium()) {
                applyWithDialog(64);
            } else if (!localLookItem.getLookData().isFavorite() && (localLookStatus != null) && ((!localLookStatus.isLocked() && !localLookStatus.isPremium()) || IAPInfo.getInstance().hasPremiumAccess())) {
                applyWithDialog(32);
            }
            // The down is sent with the original times and position.
            localActivity.dispatchTouchEvent(MotionEvent.obtain(this.touch.touchEvent.getDownTime(), this.touch.touchEvent.getEventTime(), MotionEvent.ACTION_DOWN, this.touch.touchEvent.getX(), this.touch.touchEvent.getY(), this.touch.touchEvent.getMetaState()));
        }

        /**
         * Checks run in order: positions -1 and 0 are refused, restricted looks not yet unlocked
         * are refused, and locked statuses need premium access. A premium status with access
         * passes at once; otherwise a paid look must be unlocked.
         */
        private boolean shouldHandleLongPress() {
            if ((this.touch.position == -1) || (this.touch.position == 0)) {
                return false;
            }
            YMKPrimitiveData.LookData localLookData = this.touch.toolbar.getLooksAdapter().getLookData(this.touch.position);
            if ((localLookData.isRestricted()) && (!localLookData.isUnlocked())) {
                return false;
            }
            LooksImageAdapter.LookStatus localLookStatus = this.touch.toolbar.getLooksAdapter().getLookStatus(this.touch.position);
            if ((localLookStatus != null) && (localLookStatus.isLocked()) && (!IAPInfo.getInstance().hasPremiumAccess())) {
                return false;
            }
            // Returning true here skips the paid-and-unlocked check below.
            if ((localLookStatus != null) && (localLookStatus.isPremium()) && (IAPInfo.getInstance().hasPremiumAccess())) {
                return true;
            }
            // Example: a paid look that is not unlocked gives false; a paid and unlocked look, or
            // one that is not paid, gives true.
            return !(localLookData.isPaid().booleanValue() && !localLookData.isUnlocked().booleanValue());
        }

        /**
         * The dialog is shown only when the host activity is an EditViewActivity; otherwise
         * nothing happens. The favorite flag read here is stored in the listener, so confirming
         * toggles the look from the state it had when the dialog opened.
         */
        private void applyWithDialog(int dialogMode) {
            if ((this.touch.toolbar.getActivity() instanceof EditViewActivity)) {
                boolean isFavorite = this.touch.toolbar.getLooksAdapter().isFavorite(this.touch.position);
                ((EditViewActivity) this.touch.toolbar.getActivity()).showApplyDialog(isFavorite, dialogMode, new FavoriteDialogListener(this, isFavorite));
            }
        }

        /**
         * The saving-page event is sent before the guid check, so it fires even when an empty guid
         * stops everything else. The subscription is handed to the toolbar through addDisposable,
         * and its results arrive on the main thread.
         */
        final void addFavorite() {
            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.LONG_PRESS_TO_FAVORITE).send();
            String lookGuid = this.touch.toolbar.getLooksAdapter().getLookData(this.touch.position).getGuid();
            if (!TextUtils.isEmpty(lookGuid)) {
                this.touch.toolbar.addDisposable(
                        PanelDataCenter.findFavorite(lookGuid).observeOn(AndroidSchedulers.mainThread())
                                .subscribe((FavoriteLookRecord record) -> onAddFavoriteSuccess(lookGuid, record),
                                        (Throwable e) -> onAddFavoriteError(e)));
            }
        }

        /**
         * The adapter marks the returned record's guid, then the favorite tab is refreshed and the
         * favorite state is set with a redraw. Only after that is the favorite use reported and
         * the red-dot preferences updated. The my-look or PF-look choice is read from the position
         * as it stands at that moment.
         */
        private void onAddFavoriteSuccess(String lookGuid, FavoriteLookRecord record)
                throws Exception {
            Log.debug("MakeupLooksBottomToolbar", "addToFavorite succeed favoriteLookInfo: " + record.getGuid());
            this.touch.toolbar.getLooksAdapter().addSelected(record.getGuid());
            this.touch.toolbar.refreshFavoriteTab();
            finishFavoriteChange(true);
            MakeupLooksBottomToolbar.sendFavoriteUse(lookGuid,
                    this.touch.toolbar.getLooksAdapter().isCustomLook(this.touch.position) ? YMKApplyBaseEvent.FavoriteUse.MY_LOOK
                            : YMKApplyBaseEvent.FavoriteUse.PF_LOOK);
            updateRedDot(lookGuid);
        }

        private static void onAddFavoriteError(Throwable throwable)
                throws Exception {
            Log.e("MakeupLooksBottomToolbar", "addToFavorite error: ", throwable);
        }

        /**
         * The general live-look red dot is set at once; the single red dot is set only if
         * isLiveLookSingle later reports true.
         */
        private void updateRedDot(String lookGuid) {
            PreferenceHelper.setLiveLookRedDot(true);
            this.touch.toolbar.addDisposable(
                    PanelDataCenter.isLiveLookSingle(lookGuid).observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Boolean isLiveLook) -> onRedDotUpdated(isLiveLook),
                                    (Throwable e) -> onRedDotError(e)));
        }

        private static void onRedDotUpdated(Boolean isLiveLook)
                throws Exception {
            Log.debug("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle succeed isLiveLook: " + isLiveLook);
            if (isLiveLook.booleanValue()) {
                PreferenceHelper.setLiveLookSingleRedDot(true);
            }
        }

        private static void onRedDotError(Throwable throwable)
                throws Exception {
            Log.e("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle error: ", throwable);
        }

        /**
         * Mirrors addFavorite: the event is sent first, and an empty guid skips the removal.
         */
        final void removeFavorite() {
            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.REMOVE_FROM_FAVORITE).send();
            String lookGuid = this.touch.toolbar.getLooksAdapter().getLookData(this.touch.position).getGuid();
            if (!TextUtils.isEmpty(lookGuid)) {
                this.touch.toolbar.addDisposable(
                        PanelDataCenter.removeFavoriteRecord(lookGuid).observeOn(AndroidSchedulers.mainThread())
                                .subscribe((Pair<Boolean, Boolean> pair) -> onRemoveFavoriteSuccess(lookGuid, pair),
                                        (Throwable e) -> onRemoveFavoriteError(e)));
            }
        }

        /**
         * A null in either half of the pair counts as false. Nothing on screen changes unless the
         * first value is true.
         */
        private void onRemoveFavoriteSuccess(String lookGuid, Pair result)
                throws Exception {
            boolean removed = (result.first != null) && ((Boolean) result.first).booleanValue();
            boolean noFavoritesLeft = (result.second != null) && ((Boolean) result.second).booleanValue();
            Log.debug("MakeupLooksBottomToolbar", "removeFromFavorite succeed: " + removed);
            if (removed) {
                // The my-look flag is read before removeSelected and any reload, so it describes
                // the look that was long-pressed.
                boolean isMyLook = this.touch.toolbar.getLooksAdapter().isCustomLook(this.touch.position);
                this.touch.toolbar.getLooksAdapter().removeSelected(lookGuid);
                // In user mode the list is reloaded and the active item adjusted. Otherwise, when
                // no favorites are left, the toolbar's favorite state is cleared; in the remaining
                // case the list is only redrawn and the active item scrolled into view.
                if (isUserMode()) {
                    removeLookAt(this.touch.position, isMyLook);
                } else if (noFavoritesLeft) {
                    finishFavoriteChange(false);
                } else {
                    this.touch.toolbar.getLooksAdapter().notifyDataSetChanged();
                    this.touch.toolbar.refreshLooks(true);
                    MakeupLooksBottomToolbar.scrollActiveIntoView(this.touch.toolbar, true);
                }
                MakeupLooksBottomToolbar.sendFavoriteUse(lookGuid, YMKApplyBaseEvent.FavoriteUse.NO);
            }
        }

        private static void onRemoveFavoriteError(Throwable throwable)
                throws Exception {
            Log.e("MakeupLooksBottomToolbar", "removeFromFavorite error: ", throwable);
        }

        private boolean isUserMode() {
            return this.touch.toolbar.getLooksMode() == LooksImageAdapter.Mode.USER;
        }

        /**
         * The active position is captured before the reload so ReloadedLooksConsumer can shift it.
         * Loading runs on the io scheduler, and its results are delivered on the main thread.
         */
        private void removeLookAt(int position, boolean isMyLook) {
            int selectedPosition = this.touch.toolbar.getLooksAdapter().getActivePosition();
            Log.debug("MakeupLooksBottomToolbar", "Favorite remove position:" + position + ", selected position:" + selectedPosition);
            this.touch.toolbar.addDisposable(
                    this.touch.toolbar.getLooksAdapter().loadLooks(false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ReloadedLooksConsumer(this, position, selectedPosition, isMyLook), new ReloadErrorConsumer(this, position)));
        }

        /**
         * Shared by the add path, with true, and by the removal that leaves no favorites, with
         * false.
         */
        private void finishFavoriteChange(boolean favorite) {
            this.touch.toolbar.setFavoriteState(favorite);
            this.touch.toolbar.getLooksAdapter().notifyDataSetChanged();
            this.touch.toolbar.refreshLooks(true);
            MakeupLooksBottomToolbar.scrollActiveIntoView(this.touch.toolbar, true);
        }
    }

    /**
     * Receives the apply dialog's callbacks. onConfirm chooses removal or addition from the
     * favorite flag captured when the dialog opened.
     */
    static class FavoriteDialogListener implements EditViewActivity.ApplyDialogListener {
        final LongPressTask owner;
        final boolean isFavorite;

        FavoriteDialogListener(LongPressTask owner, boolean isFavorite) {
            this.owner = owner;
            this.isFavorite = isFavorite;
        }

        @Override
        public void onConfirm() {
            if (this.isFavorite) {
                this.owner.removeFavorite();
            } else {
                this.owner.addFavorite();
            }
        }

        @Override
        public void onAddFavorite() {
            // If the look edit state is already active, the call returns without applying.
            // Otherwise the state is marked active before the look at the long-pressed position is
            // applied.
            if (this.owner.touch.toolbar.lookEditState.isActive()) {
                return;
            } else {
                this.owner.touch.toolbar.lookEditState.setActive(true);
                this.owner.touch.toolbar.applyLookAt(this.owner.touch.position);
                return;
            }
        }

        @Override
        public void onRemoveFavorite() {
            // Only clears an existing selection flag; with no selection the call does nothing.
            if (this.owner.touch.toolbar.getLooksAdapter().hasSelection()) {
                this.owner.touch.toolbar.getLooksAdapter().setHasSelection(false);
            } else {
                return;
            }
        }
    }

    /**
     * Implements the raw Consumer type, so accept casts to LooksData. It carries the removed
     * position, the active position captured before the reload, and the my-look flag.
     */
    static class ReloadedLooksConsumer implements Consumer {
        final LongPressTask owner;
        final int position;
        final int selectedPosition;
        final boolean isMyLook;

        ReloadedLooksConsumer(LongPressTask owner, int position, int selectedPosition, boolean isMyLook) {
            this.owner = owner;
            this.position = position;
            this.selectedPosition = selectedPosition;
            this.isMyLook = isMyLook;
        }

        @Override
        public void accept(Object o) throws Exception {
            this.onLooksReloaded((LooksImageAdapter.LooksData) o);
        }

        public void onLooksReloaded(LooksImageAdapter.LooksData looksData) throws Exception {
            Log.debug("MakeupLooksBottomToolbar", "onFavoriteRemoved succeed for position: " + this.position);
            // The new data goes into the adapter before positions are adjusted, so activateItem
            // indexes the reloaded list.
            this.owner.touch.toolbar.getLooksAdapter().setData(looksData);
            int i = this.selectedPosition;
            // isMyLook holds the my-look flag read before removal. When it is false, the selection
            // is cleared instead of shifted.
            if (!this.isMyLook) {
                this.owner.touch.toolbar.clearSelection();
                if ((this.owner.touch.toolbar.getLooksAdapter().hasSelection()) && (!this.owner.touch.toolbar.getLooksAdapter().isSelectionVisible())) {
                    this.owner.touch.toolbar.applyDefaultOriginalLook();
                }
                this.owner.touch.toolbar.refreshLooks(true);
                MakeupLooksBottomToolbar.scrollActiveIntoView(this.owner.touch.toolbar, true);
                return;
            }
            // Example: removing position 3 while 3 is active applies the original look and
            // activates 0. If 5 is active it becomes 4, because one earlier item is gone. If 2 is
            // active it is left as is.
            if (i == this.position) {
                MakeupLooksBottomToolbar.applyLookGuid(this.owner.touch.toolbar, "default_original_looks", null, false);
                this.owner.touch.toolbar.getLooksAdapter().activateItem(0);
            } else if (i > this.position) {
                i--;
                this.owner.touch.toolbar.getLooksAdapter().activateItem(i);
            }
            // After the shift, a selection that is not visible falls back to the default original
            // look.
            if ((this.owner.touch.toolbar.getLooksAdapter().hasSelection()) && (!this.owner.touch.toolbar.getLooksAdapter().isSelectionVisible())) {
                this.owner.touch.toolbar.applyDefaultOriginalLook();
            }
            this.owner.touch.toolbar.getLooksAdapter().notifyDataSetChanged();
            this.owner.touch.toolbar.refreshLooks(true);
            MakeupLooksBottomToolbar.scrollActiveIntoView(this.owner.touch.toolbar, true);
        }
    }

    /**
     * Only logs the error. The adapter keeps its previous data, while the guid already removed
     * from the selection stays removed.
     */
    static class ReloadErrorConsumer implements Consumer {
        final LongPressTask owner;
        final int position;

        ReloadErrorConsumer(LongPressTask owner, int position) {
            this.owner = owner;
            this.position = position;
        }

        @Override
        public void accept(Object o) throws Exception {
            this.onReloadError((Throwable) o);
        }

        public void onReloadError(Throwable throwable) throws Exception {
            Log.e("MakeupLooksBottomToolbar", "onFavoriteRemoved error for position: " + this.position + ", with error: ", throwable);
        }
    }
}
