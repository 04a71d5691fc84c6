/*
 * Handles the favourite icon in the editor. A click logs an event, shows a busy session and waits
 * for the current look to finish loading, then saves the rendered result bitmap as a new custom
 * look. The save runs on an IO thread: a fresh GUID names the look, and the current edit data is
 * copied into a DataEditCenter. When the save succeeds, that center is marked as a saved custom
 * look and installed in the status manager. The result then comes back on the main thread, where
 * the activity is notified and a preference flag is set. Each of the two stages has its own busy
 * session, which is closed on both success and failure.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.graphics.Bitmap;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.CustomLookTemplates;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

class FavoriteLookClickListener implements View.OnClickListener {
    final EditViewActivity activity;

    FavoriteLookClickListener(EditViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // With no current look, nothing is saved and no event is sent.
        if (activity.currentLook == null) {
            return;
        }
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.FAVORITE_ICON_CLICK).send();
        final BusySession busySession = activity.startBusySession();
        // The loaded callback is wrapped with a permission checker built for this activity before
        // it is attached to the look's load future.
        FutureHelper.addCallback(activity.currentLook.getLoadFuture(), PermissionChecker.wrap(PermissionChecker.forActivity(activity), new LookLoadedCallback(this, busySession)));
    }

    final void addToFavorite() {
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.ADD_TO_FAVORITE).send();
        final BusySession busySession = activity.startBusySession(0L, 0);
        // Single.just takes the bitmap eagerly on the calling thread; only the flatMap save is
        // moved to IO. doFinally closes the busy session after either outcome, and the activity
        // holds the disposable.
        activity.addDisposable(Single.just(EditViewActivity.getResultBitmap()).flatMap((Function) ((Function<Bitmap, SingleSource>) bitmap -> saveLookFromBitmap(bitmap))).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close).subscribe((Consumer<String>) lookId -> {
            onSaveCustomLookSuccess(lookId);
        }, (Consumer<Throwable>) throwable -> {
            onSaveCustomLookFailure(throwable);
        }));
    }

    private static SingleSource saveLookFromBitmap(Bitmap bitmap) throws Exception {
        // One GUID fills both of addCustomLook's first two arguments.
        final String lookGuid = TemplateUtils.generateGuid();
        // Wraps the edit data as it is at save time, so later edits do not change what gets
        // registered.
        final DataEditCenter editCenter = new DataEditCenter(EditorFacade.getCurrentEditData());
        // doOnSuccess runs inside the IO chain, so the registration finishes before the look id
        // reaches the main-thread subscriber.
        return PanelDataCenter.addCustomLook(lookGuid, lookGuid, bitmap, PanelDataCenter.SupportMode.EDIT, editCenter.getLookSettings(), true).doOnSuccess((Consumer<String>) (lookId) -> {
            registerCustomLook(editCenter, lookId);
        });

    }

     private static void registerCustomLook(DataEditCenter editCenter, String lookId) throws Exception {
        Log.debug("EDIT_SAVE_CUSTOM_LOOK_TAG", "PanelDataCenter.addCustomLook onSuccess lookID: " + lookId);
        CustomLookTemplates.register(lookId);
        // Marks the copy as a clean custom look under the returned id before it replaces the
        // status manager's edit center.
        editCenter.setCustomLook(true);
        editCenter.setDirty(false);
        editCenter.setLookGuid(lookId);
        EditorFacade.statusManager.setDataEditCenter(editCenter);
        // Records the saved look as the current favourite look for later apply events.
        YMKApplyBaseEvent.setLookGuid(lookId);
        YMKApplyBaseEvent.setFavoriteUse(YMKApplyBaseEvent.FavoriteUse.MY_LOOK);
    }

    private void onSaveCustomLookSuccess(String lookId) throws Exception {
        Log.debug("EDIT_SAVE_CUSTOM_LOOK_TAG", "saveCustomLook onSuccess lookID: " + lookId);
        activity.onCustomLookSaved();
        // The saved flag is set only after the activity has handled the save.
        PreferenceHelper.setCustomLookSaved(true);
    }

    /**
     * A failed save is only logged, and the busy session is still closed by doFinally.
     */
    private static void onSaveCustomLookFailure(Throwable throwable) throws Exception {
        Log.e("EDIT_SAVE_CUSTOM_LOOK_TAG", "saveCustomLook onFailure: ", throwable);
    }

    /**
     * Runs when the current look has finished loading: the busy session of the favourite click ends
     * and the look is saved as a favourite.
     */
    static class LookLoadedCallback implements FutureCallback<Boolean> {
        final FavoriteLookClickListener owner;
        final BusySession busySession;

        LookLoadedCallback(FavoriteLookClickListener owner, BusySession busySession) {
            this.owner = owner;
            this.busySession = busySession;
        }

        @Override
        public void onSuccess(Boolean loaded) {
            // This session is closed first; addToFavorite then opens its own.
            busySession.close();
            // The Boolean is not checked, so any successful load, including false, leads to a
            // save.
            owner.addToFavorite();
        }

        @Override
        public void onFailure(Throwable t) {
            busySession.close();
            Log.e("EditViewActivity", "current look not loaded", t);
        }
    }
}
