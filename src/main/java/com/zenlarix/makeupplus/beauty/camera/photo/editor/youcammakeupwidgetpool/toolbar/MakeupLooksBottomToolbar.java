/*
 * Runs the looks strip of the editor's bottom bar. It builds its own views, loads the looks of the
 * current tab and turns a tap, a linked template or the intensity slider into stylist tasks. A
 * whole-look apply prepares the look's edit center (or takes one given), stores it as
 * dataEditCenter and currentTaskInfo, and runs the task on the single apply executor;
 * LookApplyCallback then hands the center to the status manager. A slider change starts from a
 * center picked in IntensitySeekBarUnit.applyChange, is scaled in IntensityCenterCallback and runs
 * through IntensityApplyTask and IntensityApplyCallback. Each apply locks the strip with
 * setBusy(true), and ApplyCallback's onApplied and onFailure release the lock and the busy
 * session.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyberlink.youcammakeup.jniproxy.VenusImage;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItemRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LookApplyHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Bottom toolbar of the looks mode in the editor: a strip of looks with an intensity slider above
 * it. A tap applies a look to the photo, the slider re-applies the active look at another
 * intensity, and a long press opens the favorite dialog (see the touch listener).
 */
public class MakeupLooksBottomToolbar extends BottomToolbarBase {

    private static final String TAG = "MakeupLooksBottomToolbar";
    /**
     * Guid under which the default original look is applied; its prepared setting is kept in
     * defaultLookSetting, so later calls of applyDefaultOriginalLook skip preparing it.
     */
    private static final String DEFAULT_LOOK_GUID = "default_original_looks";

    /**
     * Look applies are started one after another, never on the main thread.
     */
    private static final Executor APPLY_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * The setting of the default original look, once it has been prepared.
     */
    private static volatile DataEditCenter defaultLookSetting;

    /** The edit center of the look applied last. */
    DataEditCenter currentTaskInfo = new DataEditCenter();
    /** The edit center of the loaded look, the base for intensity changes. */
    DataEditCenter dataEditCenter = new DataEditCenter();
    /** The edit center handed to the status manager by the last whole-look apply. */
    DataEditCenter currentEditCenter;
    /** A look asked for before the toolbar had its look loaded. */
    String pendingGuid;
    /**
     * Created in onCreateView and null before that, which scrollToActive checks for.
     */
    RecyclerView looksView;
    /**
     * Every apply callback sets it inactive, on success and on failure alike; its flag is
     * volatile, so a write on one thread is seen by reads on another.
     */
    final LookEditState lookEditState = new LookEditState();

    /**
     * Holds every subscription the toolbar starts (the shop items, the look loads, the look data);
     * onDestroyView clears it, so a late result is disposed with the view.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Receives the makeup data of the last slider-driven apply, set in IntensityApplyCallback.
     */
    private final LastTask facade = new LastTask();
    private LooksImageAdapter<LooksImageAdapter.LookItem> looksAdapter;
    /**
     * Created in onViewCreated from the root view, which holds the seek bar ids set in
     * onCreateView; its changes run through IntensitySeekBarUnit.applyChange.
     */
    private SeekBarUnit seekBarUnit;
    private TextView lookInfoText;
    private LooksImageAdapter.Mode looksMode = LooksImageAdapter.Mode.NATURAL;
    /**
     * The busy session held while the stylist applies; only setApplying replaces it, on the UI
     * thread, and it closes the old one first.
     */
    private BusySession applySession = BusySession.EMPTY;
    /**
     * True from the start of an apply until its callback ends; meanwhile taps are turned away and
     * the slider reports itself locked.
     */
    private boolean toolbarLocked;
    private boolean favoriteState;

    /**
     * Null until the default original look has been prepared once; it is static, so all toolbars
     * share it.
     */
    public static DataEditCenter getDefaultLookSetting() {
        return defaultLookSetting;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Three rows from top to bottom: the look name, the intensity slider and the horizontal
        // look strip.
        final LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        lookInfoText = new TextView(inflater.getContext());
        lookInfoText.setGravity(Gravity.CENTER);
        lookInfoText.setVisibility(View.GONE);
        root.addView(lookInfoText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final LinearLayout seekBarUnitView = new LinearLayout(inflater.getContext());
        seekBarUnitView.setId(R.id.seek_bar_unit_looks);
        final SeekBar seekBar = new SeekBar(inflater.getContext());
        seekBar.setId(R.id.unitSeekBar);
        // The slider runs from 0 to 100, and its progress is the value handed to
        // VenusHelper.applyIntensity.
        seekBar.setMax(100);
        seekBarUnitView.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(seekBarUnitView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        looksView = new RecyclerView(inflater.getContext());
        looksView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        root.addView(looksView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        seekBarUnit = new IntensitySeekBarUnit(this, view);
        // Taps go to onLookClicked, which adds the guard and lock checks; the long-click lambda
        // handles nothing and returns false.
        looksAdapter = new LooksImageAdapter<>(getActivity(), looksView,
                (itemView, position) -> onLookClicked(itemView, position),
                (itemView, position) -> false,
                ((ClickListenerFactory.Provider) getActivity()).getClickListenerFactory());
        // The strip loads once the looks offered for try-on are in, as the camera's look panel fetches them.
        addDisposable(ShopItemRepository.fetchItemsSingle().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(items -> looksAdapter.setMode(looksMode), e -> looksAdapter.setMode(looksMode)));
        looksAdapter.setTouchListener(new LookItemTouchListener(this));
        looksAdapter.setChangeListener(new LooksImageAdapter.LooksChangeListener() {
            @Override
            public void onLooksLoaded() {
                // Each load of the strip gives the linked look another chance, until
                // applyLinkedLook finds its row and removes this listener.
                applyLinkedLook();
            }

            @Override
            public void onLooksChanged() {
            }
        });
        looksView.setAdapter(looksAdapter);
        // The first load does not force a download; the mode call after it hides the toolbar
        // unless the editor is in looks mode.
        refreshLooks(false);
        onMakeupModeChanged(StatusManager.getInstance().getMakeupMode());
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        // Closes any busy session left open by an apply that is still running when the view goes
        // away.
        setApplying(false);
        super.onDestroyView();
    }

    @Override
    protected int getLayoutId() {
        // The view is built in onCreateView.
        return 0;
    }

    @Override
    protected void onMakeupModeChanged(MakeupMode makeupMode) {
        // Hidden in every mode but LOOKS; onViewCreated calls it with the current mode.
        setHidden(makeupMode != MakeupMode.LOOKS);
    }

    boolean isToolbarLocked() {
        return toolbarLocked;
    }

    LooksImageAdapter<LooksImageAdapter.LookItem> getLooksAdapter() {
        return looksAdapter;
    }

    LooksImageAdapter.Mode getLooksMode() {
        return looksMode;
    }

    Executor getExecutor() {
        return APPLY_EXECUTOR;
    }

    LastTask getFacade() {
        return facade;
    }

    void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Shows the name of the applied look above the slider.
     */
    void showLookInfo(YMKPrimitiveData.LookData lookData) {
        // Null until onCreateView has run.
        if (lookInfoText == null) {
            return;
        }
        final String name = lookData.getName();
        lookInfoText.setText(name);
        // An empty or null name hides the text instead of leaving a blank row.
        lookInfoText.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
    }

    /**
     * Reloads the favorite looks when the favorite tab is the one shown.
     */
    void refreshFavoriteTab() {
        // USER is the favorite tab; its reload passes forceDownload as true.
        if (looksMode == LooksImageAdapter.Mode.USER) {
            refreshLooks(true);
        }
    }

    /**
     * Reloads the looks of the current tab into the strip.
     */
    void refreshLooks(boolean forceDownload) {
        if (looksAdapter == null) {
            return;
        }
        // Loading runs on the io scheduler and the adapter is filled on the main thread; a failure
        // is only logged, and the strip keeps its old rows.
        addDisposable(looksAdapter.loadLooks(forceDownload)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    looksAdapter.setData(data);
                    looksAdapter.notifyDataSetChanged();
                }, e -> Log.e(TAG, "refreshLooks", e)));
    }

    /** The look the editor was opened to try (a look link's template), applied once, when its row is in the strip. */
    private void applyLinkedLook() {
        final DownloadUseUtils.UseTemplate use = DownloadUseUtils.getUseTemplate(getActivity());
        // The index stays -1 unless there is a use template, it is for LOOKS mode and no look has
        // been asked for yet (pendingGuid is still null); indexOfGuid also gives -1 when the row
        // is not loaded, and the listener then waits for the next load.
        final int at = use != null && use.makeupMode == MakeupMode.LOOKS && pendingGuid == null ? looksAdapter.indexOfGuid(use.typeGUID) : -1;
        if (at >= 0) {
            // Once: a later reload (another tab, a refresh) leaves the user's own choice alone.
            looksAdapter.setChangeListener(null);
            applyLookAt(at);
        }
    }

    /**
     * True after a look was added to the favorites, false after one was removed.
     */
    void setFavoriteState(boolean favorite) {
        favoriteState = favorite;
    }

    /**
     * Marks the row active before the apply starts, and counts it as the user's pick for the apply
     * event.
     */
    void applyLookAt(int position) {
        if (looksAdapter == null) {
            return;
        }
        looksAdapter.activateItem(position);
        applyLook(looksAdapter.getGuid(position), null, true);
    }

    void clearSelection() {
        if (looksAdapter != null) {
            looksAdapter.setActivePosition(-1);
            looksAdapter.notifyDataSetChanged();
        }
    }

    void applyDefaultOriginalLook() {
        // The first call passes null because nothing was prepared, so the setting is prepared and
        // then stored; later calls reuse it. Row 0 is then marked active.
        applyLook(DEFAULT_LOOK_GUID, defaultLookSetting, false);
        if (looksAdapter != null) {
            looksAdapter.activateItem(0);
        }
    }

    private void onLookClicked(View view, int position) {
        // A tap is dropped while an apply runs or within 500 ms of the last accepted tap; markBusy
        // starts that window.
        if (toolbarLocked || !getTouchGuard().isIdle()) {
            return;
        }
        getTouchGuard().markBusy();
        applyLookAt(position);
    }

    /**
     * Applies the whole look of the guid to the photo. The look's original setting is prepared
     * unless one is given; a look picked by the user is recorded for the apply event.
     */
    private void applyLook(final String lookGuid, DataEditCenter preparedSetting, boolean fromUser) {
        if (TextUtils.isEmpty(lookGuid)) {
            return;
        }
        if (fromUser) {
            YMKApplyBaseEvent.markApplied();
            YMKApplyBaseEvent.setLookGuid(lookGuid);
        }
        // Set before the setting is ready, so applyChange can still find the look while
        // dataEditCenter has no guid, and so applyLinkedLook no longer applies its template.
        pendingGuid = lookGuid;
        // Locks the strip now; ApplyCallback or the failure branch below unlocks it.
        setBusy(true);
        final ListenableFuture<DataEditCenter> setting = preparedSetting != null
                ? Futures.immediateFuture(preparedSetting)
                : LookApplyHelper.prepareOriginalLookSettingAsync(lookGuid);
        FutureUtils.addCallback(setting, new AbstractFutureCallback<DataEditCenter>() {
            @Override
            public void onSuccess(final DataEditCenter center) {
                if (DEFAULT_LOOK_GUID.equals(lookGuid)) {
                    // Kept for applyDefaultOriginalLook; DEFAULT_LOOK_GUID is the only guid stored
                    // this way.
                    defaultLookSetting = center;
                }
                // Centers derived from this one (intensity changes, the photo's copy) keep
                // pointing at the look's own setting.
                center.setLookSetting(center);
                // Both centers point at the fresh setting, so the next slider change takes the
                // last, immediate branch of applyChange.
                dataEditCenter = center;
                currentTaskInfo = center;
                // Built with both reload and history set, while a slider change with uiTouch set
                // builds a history-only task.
                final Stylist.StylistTask task = new Stylist.StylistTask.Builder(center,
                        BeautifierTaskInfo.builder().reload().history().build()).build();
                // Handed to the single-thread executor, so applies start in order and off the main
                // thread; the busy session opens just before the stylist is asked.
                getExecutor().execute(() -> {
                    setApplying(true);
                    FutureUtils.addCallback(Stylist.getInstance().applyTask(task),
                            new LookApplyCallback(MakeupLooksBottomToolbar.this, center, lookGuid));
                });
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "applyLook " + lookGuid, t);
                // No session has been opened yet, so only the lock is released.
                setBusy(false);
            }
        });
    }

    /**
     * While busy the strip takes no taps.
     */
    private void setBusy(final boolean busy) {
        toolbarLocked = busy;
        if (looksAdapter != null) {
            // The adapter also stops taking selections, besides the check in onLookClicked.
            looksAdapter.setSelectable(!busy);
        }
    }

    /**
     * Keeps a busy session of the editor open while the stylist applies a look.
     */
    private void setApplying(final boolean applying) {
        com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals.runOnUiThread(() -> {
            try {
                // The previous session is closed before a new one is opened, so this toolbar holds
                // at most one; a failing close is logged and the swap still happens.
                applySession.close();
            } catch (Exception e) {
                Log.e(TAG, "setApplying", e);
            }
            // newBusySession gives BusySession.EMPTY once the toolbar is detached.
            applySession = applying ? newBusySession() : BusySession.EMPTY;
        });
    }

    /**
     * Scrolls the strip so the active look is in view.
     */
    private void scrollToActive(boolean smooth) {
        // There is nothing to scroll to while no row is active (-1).
        if (looksView == null || looksAdapter == null || looksAdapter.getActivePosition() < 0) {
            return;
        }
        if (smooth) {
            looksView.smoothScrollToPosition(looksAdapter.getActivePosition());
        } else {
            looksView.scrollToPosition(looksAdapter.getActivePosition());
        }
    }

    private static void sendFavoriteEvent(String lookGuid, YMKApplyBaseEvent.FavoriteUse use) {
        YMKApplyBaseEvent.setLookGuid(lookGuid);
        YMKApplyBaseEvent.setFavoriteUse(use);
    }

    /**
     * These static helpers let other classes of the package reach the private methods above.
     */
    static void clickLook(MakeupLooksBottomToolbar toolbar, View view, int position) {
        toolbar.onLookClicked(view, position);
    }

    static void applyLookGuid(MakeupLooksBottomToolbar toolbar, String lookGuid, DataEditCenter preparedSetting, boolean fromUser) {
        toolbar.applyLook(lookGuid, preparedSetting, fromUser);
    }

    static void sendFavoriteUse(String lookGuid, YMKApplyBaseEvent.FavoriteUse use) {
        sendFavoriteEvent(lookGuid, use);
    }

    static void scrollActiveIntoView(MakeupLooksBottomToolbar toolbar, boolean smooth) {
        toolbar.scrollToActive(smooth);
    }

    /**
     * Whether the look edit of a long-pressed item is under way.
     */
    static final class LookEditState {
        private volatile boolean active;

        boolean isActive() {
            return active;
        }

        void setActive(boolean active) {
            this.active = active;
        }
    }

    /**
     * The makeup state of the look applied last.
     */
    static final class LastTask {
        /**
         * Written by IntensityApplyCallback, and only when the applied center has data.
         */
        private volatile Object lastTask;

        void setLastTask(Object makeupState) {
            lastTask = makeupState;
        }
    }

    /**
     * Ends an apply of the stylist: the busy session is closed, the toolbar takes taps again and
     * the editor is told that the look is on the photo.
     */
    class ApplyCallback extends AbstractFutureCallback {
        @Override
        public void onSuccess(Object result) {
            // The stylist's result is taken as a BeautifierTaskInfo; onApply is the step that
            // subclasses extend before onApplied releases the toolbar.
            onApply((BeautifierTaskInfo) result);
        }

        public void onApply(BeautifierTaskInfo taskInfo) {
            onApplied(taskInfo);
        }

        public void onApplied(BeautifierTaskInfo taskInfo) {
            // The activity call is posted to the UI thread and skipped when the toolbar is no
            // longer attached.
            setApplying(false);
            setBusy(false);
            lookEditState.setActive(false);
            com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals.runOnUiThread(() -> {
                final EditViewActivity activity = getEditActivity();
                if (activity != null) {
                    activity.onLookApplied(taskInfo);
                }
            });
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(TAG, "apply", t);
            // A failed apply releases the same state as a success, but the activity is not told.
            setApplying(false);
            setBusy(false);
            lookEditState.setActive(false);
        }
    }

    static class IntensitySeekBarUnit extends SeekBarUnit.LooksSeekBarUnit {
        final MakeupLooksBottomToolbar toolbar;

        IntensitySeekBarUnit(MakeupLooksBottomToolbar toolbar, View view) {
            super(view);
            this.toolbar = toolbar;
        }

        @Override
        protected void onProgressApplied(int progress, boolean fromUser, boolean uiTouch) {
            if (fromUser) {
                YMKApplyBaseEvent.markApplied();
                // The reload flag is the inverse of uiTouch: a change with uiTouch true builds a
                // history-only task, and one with uiTouch false builds a reload task.
                applyChange(progress, !uiTouch);
            }
        }

        @Override
        protected boolean isLocked() {
            // Passes the strip's lock on to the seek bar unit.
            return this.toolbar.isToolbarLocked();
        }

        private void applyChange(int progress, boolean reload) {
            ListenableFuture localListenableFuture;
            // Locks the strip until the apply callback or the failure callback releases it.
            this.toolbar.setBusy(true);
            String lookGuid = this.toolbar.currentTaskInfo.getLookGuid();
            // Picks the center to scale. When the last applied center names another look than
            // dataEditCenter (currentTaskInfo is B, dataEditCenter is A), B's setting is prepared
            // afresh. When dataEditCenter has no guid yet but a look was asked for, that look's
            // setting is prepared. Otherwise dataEditCenter is used as it is.
            if ((!TextUtils.isEmpty(lookGuid)) && (!lookGuid.equals(this.toolbar.dataEditCenter.getLookGuid()))) {
                localListenableFuture = LookApplyHelper.prepareOriginalLookSettingAsync(lookGuid);
            } else if ((!TextUtils.isEmpty(this.toolbar.pendingGuid)) && (TextUtils.isEmpty(this.toolbar.dataEditCenter.getLookGuid()))) {
                localListenableFuture = LookApplyHelper.prepareOriginalLookSettingAsync(this.toolbar.pendingGuid);
            } else {
                localListenableFuture = Futures.immediateFuture(this.toolbar.dataEditCenter);
            }
            // The effect task built from the toolbar and its activity wraps this callback now and
            // the apply runnable later.
            ActivityUtils.EffectTask localEffectTask = PermissionChecker.wrap(PermissionChecker.wrap(this.toolbar), PermissionChecker.wrap(this.toolbar.getActivity()));
            FutureUtils.addCallback(localListenableFuture, PermissionChecker.wrap(localEffectTask, new IntensityCenterCallback(this, progress, reload, localEffectTask)));
        }
    }

    static class IntensityCenterCallback extends AbstractFutureCallback {
        final IntensitySeekBarUnit listener;
        final int position;
        final boolean reload;
        final ActivityUtils.EffectTask task;

        IntensityCenterCallback(IntensitySeekBarUnit listener, int position, boolean reload, ActivityUtils.EffectTask task) {
            this.listener = listener;
            this.position = position;
            this.reload = reload;
            this.task = task;
        }

        @Override
        public void onSuccess(Object result) {
            onEditCenterReady((DataEditCenter) result);
        }

        public void onEditCenterReady(DataEditCenter center) {
            // The chosen center becomes the base for later changes even when the check below drops
            // this one.
            this.listener.toolbar.dataEditCenter = center;
            DataEditCenter localDataEditCenter = this.listener.toolbar.dataEditCenter;
            // The change goes on only when the center's guid matches the active row's guid,
            // ignoring case; a change for a look that is no longer active is dropped.
            if ((localDataEditCenter.getLookGuid() != null) && (this.listener.toolbar.getLooksAdapter().getActiveLook() != null) && (localDataEditCenter.getLookGuid().equalsIgnoreCase(this.listener.toolbar.getLooksAdapter().getActiveLook().getGuid()))) {
                VenusImage localVenusImage = VenusHelper.toVenusImage(localDataEditCenter);
                // The intensity is applied to an image of the center and the result is folded back
                // into a new center, which also records the slider value as its look position.
                DataEditCenter localAdjustedCenter = VenusHelper.applyResult(localDataEditCenter, VenusHelper.getInstance().applyIntensity(localVenusImage, this.position));
                localAdjustedCenter.setLookPosition(this.position);
                // When reload is true the task runs the stylist as well as recording; otherwise it only
                // records.
                BeautifierTaskInfo localTaskInfo = this.reload
                        ? BeautifierTaskInfo.builder().reload().history().build()
                        : BeautifierTaskInfo.builder().history().build();
                Stylist.StylistTask localStylistTask = new Stylist.StylistTask.Builder(localAdjustedCenter, localTaskInfo).build();
                // Runs on the same single-thread executor as whole-look applies, so it starts only
                // after any look apply queued before it has started.
                this.listener.toolbar.getExecutor().execute(PermissionChecker.wrap(this.task, new IntensityApplyTask(this, localStylistTask, localAdjustedCenter)));
                return;
            }
        }

        @Override
        public void onFailure(Throwable t) {
            // A failure to prepare the center is logged, the change is dropped and the toolbar is
            // released.
            android.util.Log.e("MakeupLooksBottomToolbar", "Preparing the edit center failed", t);
            this.listener.toolbar.setBusy(false);
        }
    }

    static class IntensityApplyTask implements Runnable {
        final IntensityCenterCallback callback;
        final Stylist.StylistTask stylistTask;
        final DataEditCenter info;

        IntensityApplyTask(IntensityCenterCallback callback, Stylist.StylistTask stylistTask, DataEditCenter info) {
            this.callback = callback;
            this.stylistTask = stylistTask;
            this.info = info;
        }

        @Override
        public void run() {
            // Opens the busy session for the slider apply; setApplying posts the swap to the UI
            // thread.
            this.callback.listener.toolbar.setApplying(true);
            FutureUtils.addCallback(Stylist.getInstance().applyTask(this.stylistTask), new IntensityApplyCallback(this));
        }
    }

    static class IntensityApplyCallback extends MakeupLooksBottomToolbar.ApplyCallback {
        final IntensityApplyTask runner;

        IntensityApplyCallback(IntensityApplyTask runner) {
            // ApplyCallback is an inner class, so this static class supplies the toolbar as its
            // enclosing instance with a qualified super call.
            runner.callback.listener.toolbar.super();
            this.runner = runner;
        }

        @Override
        public void onSuccess(Object result) {
            // Goes straight to onApplied and skips onApply.
            onApplied((BeautifierTaskInfo) result);
        }

        @Override
        public void onApplied(BeautifierTaskInfo taskInfo) {
            // The scaled center becomes the last applied one, so the next applyChange compares its
            // guid with dataEditCenter's.
            this.runner.callback.listener.toolbar.currentTaskInfo = this.runner.info;
            if (this.runner.callback.listener.toolbar.currentTaskInfo.getData() != null) {
                this.runner.callback.listener.toolbar.getFacade().setLastTask(this.runner.callback.listener.toolbar.currentTaskInfo.getData());
            }
            // The editor's default makeup state follows the scaled center before the toolbar is
            // released.
            EditorFacade.DefaultMakeupStateHolder.setCurrent(this.runner.callback.listener.toolbar.currentTaskInfo);
            super.onApplied(taskInfo);
        }
    }

    static class LookApplyCallback extends MakeupLooksBottomToolbar.ApplyCallback
    {
        final MakeupLooksBottomToolbar toolbar;

        final DataEditCenter dataEditCenter;

        final String lookId;

        LookApplyCallback(final MakeupLooksBottomToolbar toolbar, final DataEditCenter dataEditCenter, final String lookId)
        {
            // The same qualified super call as in IntensityApplyCallback, with the toolbar given.
            toolbar.super();
            this.toolbar = toolbar;
            this.dataEditCenter = dataEditCenter;
            this.lookId = lookId;
        }

        @Override
        public void onSuccess(final Object taskInfo)
        {
            onApply((BeautifierTaskInfo) taskInfo);
        }

        @Override
        public void onApply(final BeautifierTaskInfo taskInfo)
        {
            DebugTrace.TraceSection trace = DebugTrace.begin("MakeupLooksBottomToolbar", "applyLook(style)::onSuccess");
            // The look's name is fetched alongside the steps below, and its subscription is kept
            // in the toolbar's disposables.
            requestLook();
            LookApplyHelper.applyVenusLookSettings(dataEditCenter);
            Stylist.getInstance().resetState();
            // The status manager gets the look's center only after the stylist reset, and
            // currentEditCenter records what it was given.
            StatusManager.getInstance().setDataEditCenter(dataEditCenter);
            this.toolbar.currentEditCenter = dataEditCenter;
            super.onApply(taskInfo);
            trace.close();
        }

        // Loads the look's data and keeps the subscription with the toolbar
        private void requestLook()
        {
            this.toolbar.addDisposable(PanelDataCenter.findLook(lookId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(lookData -> onLookLoaded(lookData), RxSchedulers.ERROR_CONSUMER)
            );
        }

        private void onLookLoaded(final YMKPrimitiveData.LookData lookData) throws Exception
        {
            if (lookData == null) {
                // A look that is not found leaves the name shown before.
                return;
            }

            Globals.runOnUiThread(() -> applyLookData(lookData));
        }

        private void applyLookData(final YMKPrimitiveData.LookData lookData)
        {
            // The name shown is taken from the localized look data.
            this.toolbar.showLookInfo(PanelDataCenter.localize(lookData));
        }
    }
}
