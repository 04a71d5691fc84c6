/*
 * Base for the editor's editing panels, each of which names its own beauty mode. At construction
 * and on every image-state change, the panel copies the current session's edit state into a new
 * edit center and installs it in the status manager. On resume it checks purchases and prepares a
 * template, then runs the actions queued for that moment. Style requests pass through
 * applyRequest, whose default callback saves a global history step and restores the Stylist's
 * beauty mode. getTask ends the session by submitting the current image state. The nested
 * BasePanel adds kernel-listener tracking of one busy session and one pending task at a time.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.cyberlink.beautycircle.Intents;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.DisposableHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.FaceChangeController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.FineTunePageController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.StateEvents;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.PanZoomViewer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ProductItemInfoUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face.FaceDataUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.IntOptions;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IapStore;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye.TutorialHelper;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.network.download.DownloadResult;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.RxUtils;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.concurrent.Callable;

import w.TintableImageView;

/**
 * Subclasses must supply getBeautyMode, which drives templates, product info, tutorials, quick
 * launch and the Stylist mode that resetStylist restores.
 */
public abstract class EditingSessionPanel extends EditViewActivity.PanelBase implements DisposableHost, StateEvents.Listener, SkuUnit2.SecondaryIndexListener, BeautifierTaskProvider {
    /**
     * Collects the Rx subscriptions made in onActivityCreated and onResume; onDestroy disposes
     * them all at once, so none outlive the panel.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Copy of the session's edit state taken at construction; getTask sets it to null when the
     * session ends.
     */
    private DataEditCenter globalEditCenter;
    /**
     * Replaced by initEditCenter on construction and on each image-state change, so it always
     * mirrors the latest session state.
     */
    private DataEditCenter editCenter;

    private TintableImageView compareButton;
    /**
     * Created lazily by showProduct and released in onDestroy; every other use checks it for null
     * first.
     */
    ProductItemInfoUnit productUnit;
    private TemplateData templateData;
    /**
     * Set only on the main thread once prepareTemplate completes, and cleared by
     * clearTemplateReady; it decides whether onResume rebuilds the template or just reloads.
     */
    private boolean templateReady;
    /**
     * Actions from runWhenReady that are waiting for templateReady; runReadyActions drains them.
     */
    private final java.util.List<Runnable> readyActions = new java.util.ArrayList<>();

    /**
     * Called after getTask succeeds, to tear down the global editing state through resetEditing.
     */
    static void resetSession() {
        resetEditing();
    }

    /**
     * Needs the status manager to hold an image state for the current image id, since
     * currentSessionState dereferences it without a check.
     */
    public EditingSessionPanel() {
        final SessionState s = currentSessionState();
        final DataEditCenter center = s.getDataEditState();
        globalEditCenter = new DataEditCenter(center);
        // The second copy from the same session state becomes editCenter and is installed in the
        // status manager; globalEditCenter stays a separate object.
        initEditCenter(s);
    }

    @Override
    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        disposables.remove(disposable);
    }

    /**
     * The product unit is released and the subscriptions are disposed before super.onDestroy runs.
     */
    @Override
    public void onDestroy() {
        if (productUnit != null) {
            productUnit.release();
        }
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Requires the panel's view to exist, so calling it before onCreateView or after the view is
     * destroyed fails; the result is cast to whatever view type the caller expects.
     */
    public final <V extends View> V findView(final int id) {
        return ObjectUtils.requireNonNull(getView()).findViewById(id);
    }

    public abstract BeautyMode getBeautyMode();

    /**
     * Used only by createTemplate, when the activity supplies no template.
     */
    public ItemSubType defaultSubType() {
        return ItemSubType.NONE;
    }

    public final DataEditCenter getEditCenter() {
        return editCenter;
    }

    private void initEditCenter(final SessionState s) {
        editCenter = new DataEditCenter(s.getDataEditState());
        EditorFacade.statusManager.setDataEditCenter(editCenter);
    }

    /**
     * The order matters: the panel becomes an image-state listener before any UI is wired, and the
     * Stylist mode is reset to UNDEFINED until a style request restores it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EditorFacade.editCenter.setModified(true);
        getImageStateNotifier().addListener(this);
        initToolbar();
        initHelpButton();
        initColorPickerButton();
        initColorPickerStub();
        initQuickLaunch();
        getPanelRegistry().register(this);
        registerBeautifier();
        Stylist.setBeautyMode(BeautyMode.UNDEFINED);
        YMKApplyBaseEvent.reset();
        // This subscription is not added to disposables, so it runs on its own after the panel is
        // gone.
        TutorialHelper.loadPostIds().subscribe(RxUtils.ignoreObserver());
        // All three streams are observed on the main thread, and their errors go to the shared
        // RxSchedulers.ON_ERROR handler instead of ending the panel.
        addDisposable(getEditViewActivity().faceChangeEvents().observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<FaceChangeController.Source>) this::onFaceChangeSource, RxSchedulers.ON_ERROR));
        addDisposable(DownloadMakeupHelper.completedDownloads().observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<DownloadResult>) this::onDownloadResult, RxSchedulers.ON_ERROR));
        addDisposable(getEditViewActivity().fineTuneEvents().observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<FineTunePageController.Source>) this::onFineTuneSource, RxSchedulers.ON_ERROR));
    }

    /**
     * Only the switch-face button produces a synthetic FACE_CHANGED event; it goes straight to
     * onImageStateChanged and rebuilds the edit center from the new face's session.
     */
    private void onFaceChangeSource(final FaceChangeController.Source s) throws Exception {
        if (s == FaceChangeController.Source.SWITCH_FACE_BUTTON) {
            dispatchStateChange(ImageStateChangedEvent.ActionDirection.FACE_CHANGED);
        }
    }

    /**
     * Any completed download triggers a reload, whatever its result.
     */
    private void onDownloadResult(final DownloadResult r) throws Exception {
        onReloadRequested();
    }

    private void onFineTuneSource(final FineTunePageController.Source s) throws Exception {
        if (s == FineTunePageController.Source.CLOSE) {
            onFineTuneClosed();
        }
    }

    /**
     * A busy session covers the whole chain and is closed in doFinally, whether it completes,
     * fails or is disposed.
     */
    @Override
    public void onResume() {
        super.onResume();
        final BusySession session = beginBusy();
        final EditingSessionPanel panel = this;
        // The general-setting check runs on the main thread because of the subscribeOn below.
        addDisposable(Single.fromCallable((Callable<Boolean>) () -> panel.checkGeneralSetting())
                .flatMap(
                        new Function<Boolean, SingleSource<Boolean>>() {
                            @Override
                            public SingleSource<Boolean> apply(Boolean checkOk) throws Exception {
                                // Example: a mode whose hasGeneralSetting is false yields
                                // just(true) here, so onPrepareComplete still runs, but
                                // markTemplateReady never does; templateReady stays false and
                                // queued runWhenReady actions wait.
                                if (!checkOk) {
                                    return Single.just(true);
                                }
                                // The purchase check must finish before templates load, and
                                // loading continues on the main thread.
                                return IapStore.INSTANCE.checkPurchase().observeOn(AndroidSchedulers.mainThread()).andThen(loadTemplates()).toSingleDefault(true);
                            }
                            private Completable loadTemplates() {
                                // A template that is already prepared is not rebuilt; the panel
                                // only reloads, for example when it resumes after a pause.
                                if (templateReady) {
                                    onReloadRequested();
                                    return Completable.complete();
                                } else {
                                    // templateData is assigned before preparation, so loadSkuUnit
                                    // and applyTemplate see the new template even while
                                    // prepareTemplate is still running.
                                    templateData = createTemplate();
                                    return prepareTemplate(templateData).observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> markTemplateReady());
                                }
                            }
                            // templateReady is set before the queue runs, so an action that calls
                            // runWhenReady itself runs at once instead of being queued again.
                            private void markTemplateReady() throws Exception {
                                templateReady = true;
                                runReadyActions();
                                DownloadUseUtils.setEnabled(true);
                                DownloadUseUtils.handlePending(getActivity());
                                SkuTemplateUtils.setTemplateLoaded(true);
                            }
                        }
                )
                .subscribeOn(AndroidSchedulers.mainThread()).ignoreElement()
                .compose(RxHangUpCompletable.of(PermissionChecker.forFragment(this)))
                .doFinally(() -> {
                    session.close();
                })
                .subscribe(() -> panel.onPrepareComplete(), e -> logResumeError(e))
        );
    }

    /**
     * Boxed so it can serve as the Callable for Single.fromCallable.
     */
    private Boolean checkGeneralSetting() throws Exception {
        return Boolean.valueOf(getBeautyMode().hasGeneralSetting());
    }

    /**
     * The listener is told about the resume first; the two event flushes then run off the main
     * thread.
     */
    private void onPrepareComplete() throws Exception {
        getFeatureRoomListener().onPanelResume();
        Globals.runInBackground(() -> reportFeatureRoomEvents());
    }

    private static void reportFeatureRoomEvents() {
        YMKFeatureRoomOperationEvent.flush();
        YMKSavingPageEvent.flush();
    }

    private static void logResumeError(final Throwable e) throws Exception {
        Log.e("EditingSessionPanel", "onResume()", e);
    }

    /**
     * The listener is notified before super.onPause; BasePanelListener sends the SKU units'
     * feature-room events at this point.
     */
    @Override
    public void onPause() {
        getFeatureRoomListener().onPanelPause();
        super.onPause();
    }

    protected void onReload() {
        // Called after downloads finish or when the template is already prepared; no-op by default.
    }

    /**
     * A template carried by the activity takes priority; otherwise one is built from the current
     * session state, beauty mode and defaultSubType.
     */
    private TemplateData createTemplate() {
        final TemplateData template = TemplateData.fromActivity(getActivity());
        if (template == null) {
            return TemplateData.create(currentSessionState(), getBeautyMode(), defaultSubType());
        } else {
            return template;
        }
    }

    /**
     * Requires templateData to be set by onResume first. A download error is turned into true, so
     * the unit still picks an item from the template instead of failing.
     */
    protected final Single<Boolean> loadSkuUnit(final SkuUnit2 skuUnit) {
        final EditingSessionPanel panel = this;
        return SkuTemplateUtils.downloadTemplateSkus(getActivity(), templateData, getBeautyMode()).onErrorReturnItem(true).flatMap(
                new Function<Boolean, SingleSource<? extends Boolean>>() {
                    @Override
                    public SingleSource<? extends Boolean> apply(final Boolean ok) throws Exception {
                        return panel.applyTemplate(skuUnit, ok);
                    }
                }
        );
    }

    /**
     * The ok flag is not consulted; the unit always picks from templateData.
     */
    private SingleSource applyTemplate(final SkuUnit2 skuUnit, final Boolean ok) throws Exception {
        return skuUnit.pickItem(templateData);
    }

    /**
     * Does nothing by default, so the template counts as ready as soon as the purchase check
     * completes; subclasses return their own preparation work.
     */
    protected Completable prepareTemplate(final TemplateData template) {
        return Completable.complete();
    }

    /**
     * After this, the next onResume builds a new template and runs prepareTemplate again instead
     * of calling onReload; actions already queued stay queued.
     */
    public final void clearTemplateReady() {
        templateReady = false;
    }

    /**
     * True once the panel's templates are prepared; edits made before then are not applied.
     */
    protected final boolean isReady() {
        return templateReady;
    }

    /**
     * Runs the action on the main thread once the panel's templates are prepared: at once when
     * they already are, else right after the preparation completes.
     */
    protected final void runWhenReady(final Runnable action) {
        if (templateReady) {
            action.run();
        } else {
            readyActions.add(action);
        }
    }

    /**
     * The queue is copied and cleared before running, so actions queued during the loop are not
     * iterated over, and each action runs only once.
     */
    private void runReadyActions() {
        final java.util.List<Runnable> actions = new java.util.ArrayList<>(readyActions);
        readyActions.clear();
        for (final Runnable action : actions) {
            action.run();
        }
    }

    /**
     * Ends the session: the Stylist is set to global mode with this panel's edit center, and a
     * busy session stays open until the callback's onFinished.
     */
    @Override
    public ListenableFuture<BeautifierTaskInfo> getTask() {
        // prepareSession must run before the submission, because the submitted task relies on the
        // Stylist's global-mode settings.
        prepareSession(getEditCenter(), FaceDataUnit.SessionType.GLOBAL);
        globalEditCenter = null;
        final BusySession s = beginBusy();
        final FutureCallback<BeautifierTaskInfo> callback = new FutureCallbackAdapter<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo t) {
                // Only after success does the panel report the apply, reset the editing state, and
                // then give subclasses their onTaskFinished hook.
                getFeatureRoomListener().onPanelApplied();
                resetSession();
                onTaskFinished();
            }
            @Override
            public void onFinished() {
                s.close();
            }
        }.toCallback();
        final ImageStateInfo info = currentImageState();
        if (info != null) {
            // The callback runs on the main thread, whatever thread completes the submitted task.
            return FutureHelper.addCallbackOn(EditorFacade.submitTask(info, BeautifierTaskInfo.builder().history().build()), callback, CallingThread.MAIN);
        } else {
            // With the default currentImageState of null, nothing is submitted: onSuccess is
            // called directly with null and an already completed null future is returned.
            callback.onSuccess(null);
            return Futures.immediateFuture(null);
        }
    }

    /**
     * Same as getTask; both names lead to the one session-ending path.
     */
    @Override
    public ListenableFuture<BeautifierTaskInfo> getBeautifierTask() {
        return getTask();
    }

    protected void onTaskFinished() {
        // Override by subclasses
    }

    /**
     * Image state that {@link #getTask()} submits when the session ends; null skips the submission.
     */
    protected ImageStateInfo currentImageState() {
        return null;
    }

    /**
     * The detail button and image-state notifier are refreshed before the viewer is reset and the
     * panel refreshed.
     */
    @Override
    public void onShow() {
        super.onShow();
        getEditViewActivity().updateDetailButton();
        getImageStateNotifier().update(0);
        resetViewer();
        refreshPanel();
    }

    /**
     * Does nothing while the fragment is detached. The cast assumes the panZoomViewer view is a
     * PanZoomViewer.
     */
    private void resetViewer() {
        if (getActivity() == null) {
            return;
        }
        // Ensure view to reload when show panel
        final ImageViewer viewer = getActivity().findViewById(R.id.panZoomViewer);
        ((PanZoomViewer) viewer).resetTransform();
        // forceReload makes the viewer reload the curView buffer even if it thinks it is current.
        final ImageLoader.Options options = new ImageLoader.Options();
        options.forceReload = true;
        viewer.reload(ImageLoader.BufferName.curView, options);
    }

    /**
     * onClosePanel runs while the panel is still registered and the view still exists;
     * unregistering follows.
     */
    @Override
    public void onDestroyView() {
        onClosePanel();
        getPanelRegistry().unregister(this);
        unregisterBeautifier();
        super.onDestroyView();
    }

    /**
     * No-op here; BasePanel overrides both methods to add or remove itself as a kernel listener.
     */
    @Deprecated
    void registerBeautifier() {
        // do nothing
    }

    @Deprecated
    void unregisterBeautifier() {
        // do nothing
    }

    private void initToolbar() {
        // Five slot visibilities for the editor's toolbar: only the second and third are shown.
        final IntOptions opt = new IntOptions.Builder()
                .setFirst(View.GONE)
                .setSecond(View.VISIBLE)
                .setThird(View.VISIBLE)
                .setFourth(View.GONE)
                .setFifth(View.GONE)
                .build();
        getEditViewActivity().applyIntOptions(opt);
        compareButton = (TintableImageView) findView(R.id.editingCompareButton);
        // The compare button uses the activity's touch listener, so pressing and releasing it is
        // handled there.
        compareButton.setOnTouchListener(getEditViewActivity().compareTouchListener);
        updateCompareButton();
        // Wrapped through clickHelper before it reaches onManualClicked.
        findView(R.id.editingManualButton).setOnClickListener(clickHelper().wrap(v -> onManualClicked(v)));
        updateBottomToolbar();
    }

    private void onManualClicked(View v) {
        // The close callback hides this panel while manual mode is active and restores it when
        // manual mode closes.
        getEditViewActivity().enterManualMode(createCloseCallback());
    }

    /**
     * The button stays visible but is enabled only when the current edit data has effects.
     */
    private void updateCompareButton() {
        if (compareButton != null) {
            compareButton.setVisibility(View.VISIBLE);
            compareButton.setEnabled(EditorFacade.getCurrentEditData().hasEffects());
        }
    }

    /**
     * Safe to call before initToolbar: without the button, nothing happens.
     */
    public void setCompareColor(int color) {
        if (compareButton != null) {
            compareButton.setColorFilter(ColorStateList.valueOf(color));
        }
    }

    public void setCompareColorStateList(ColorStateList color) {
        if (compareButton != null) {
            compareButton.setColorFilter(color);
        }
    }

    /**
     * The help button is shown and wired only if it exists and a tutorial post id is known for
     * this mode's button id; otherwise the layout's default is left as is.
     */
    protected void initHelpButton() {
        final View helpButton = findView(R.id.helpToBc);
        if (helpButton != null && TutorialHelper.hasPostId(getTutorialButtonId())) {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(clickHelper().wrap(v -> onHelpClicked(v)));
        }
    }

    /**
     * Marks that help was launched and sends the HELP event before opening the tutorial post's
     * URI.
     */
    private void onHelpClicked(View v) {
        EditViewActivity.helpLaunched = true;
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();
        final Uri uri = TutorialHelper.getPostUri(getTutorialButtonId());
        Intents.openUri(getActivity(), uri, null, null);
    }

    private void initColorPickerButton() {
        if (SkuDownloader.ColorPickerSkuDownloader.isSessionActive()) {
            // Inflating the stub adds the container that holds the close button found below.
            final ViewStub containerStub = findView(R.id.editingNewColorPickerButtonContainerStub);
            containerStub.setVisibility(View.VISIBLE);
            final View colorPickerCloseButton = findView(R.id.editingNewColorPickerCloseButton);
            colorPickerCloseButton.setOnClickListener(v -> onColorPickerClose(v));
            // The help button and button area are collapsed by zeroing their size rather than by
            // visibility. Later setVisibility calls, such as in onIndexChanged, therefore
            // do not bring them back.
            for (final View hideView : ViewUtils.findViews(getView(), R.id.helpToBc, R.id.editingButtonArea)) {
                final ViewGroup.LayoutParams p = hideView.getLayoutParams();
                p.height = 0;
                p.width = 0;
                hideView.setLayoutParams(p);
            }
        }
    }

    private void onColorPickerClose(View v) {
        ColorPickerUnit.showLeaveConfirmation(getEditViewActivity());
    }

    private void initColorPickerStub() {
        if (SkuDownloader.ColorPickerSkuDownloader.isSessionActive() && !SkuDownloader.ColorPickerSkuDownloader.isSessionActive()) {
            final ViewStub stub = findView(R.id.editingColorPickerButtonStub);
            stub.setVisibility(View.VISIBLE);
        }
    }

    private void initQuickLaunch() {
        final DataEditCenter center = EditorFacade.getCurrentEditData();
        // Save-to-look is offered only if quick launch was not dismissed and the edit data asks
        // for saving to a look.
        final boolean saveToLookVisible = !QuickLaunchPreferenceHelper.settings.isDismissed() && center.shouldSaveToLook();
        // Quick launch follows isQuickLaunchEnabled, which also requires the beauty mode to
        // support it.
        getEditViewActivity().setQuickLaunchVisible(isQuickLaunchEnabled());
        getEditViewActivity().setSaveToLookVisible(saveToLookVisible);
    }

    protected String getTutorialButtonId() {
        return TutorialHelper.getButtonIdForMode(this.getBeautyMode());
    }

    /**
     * Runs when manual mode starts: the panel stops listening to the beautifier and hides its view
     * right away, then returns the callback that undoes both.
     */
    private CloseCallback createCloseCallback() {
        unregisterBeautifier();
        ObjectUtils.requireNonNull(getView()).setVisibility(View.GONE);
        return new CloseCallback() {
            @Override
            public void close() {
                final ActivityUtils.EffectTask extraTask = PermissionChecker.all(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(EditingSessionPanel.this));
                // If the activity or fragment no longer passes the checks, close does nothing, and
                // the panel stays hidden and unregistered.
                if (!extraTask.pass()) {
                    return;
                }
                // The synthetic APPLY event is dispatched before re-registering, so the edit
                // center is rebuilt from what manual mode left before anything else runs.
                dispatchStateChange(ImageStateChangedEvent.ActionDirection.APPLY);
                registerBeautifier();
                final View view = getView();
                ObjectUtils.requireNonNull(view).setVisibility(View.VISIBLE);
                getImageStateNotifier().update(0);
            }
        };
    }

    /**
     * Every style request made through this method gets defaultApplyCallback.
     */
    @Override
    public final ListenableFuture<BeautifierTaskInfo> applyStyle(final Stylist.StylistTask request) {
        return applyRequest(request, defaultApplyCallback);
    }

    /**
     * Success saves a history step through onTaskApplied; success or failure, onFinished puts the
     * Stylist back into this panel's beauty mode.
     */
    protected final FutureCallback<BeautifierTaskInfo> defaultApplyCallback = new FutureCallbackAdapter<BeautifierTaskInfo>() {
        @Override
        public void onSuccess(BeautifierTaskInfo t) {
            onTaskApplied(t);
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e("EditingSessionPanel", "DEFAULT_APPLY_STYLE_HANDLER", t);
        }

        @Override
        public void onFinished() {
            resetStylist();
        }
    };

    /**
     * For a task that redraws a state already on the photo: onFinished restores the Stylist, and
     * nothing is saved as a history step.
     */
    protected final FutureCallback<BeautifierTaskInfo> redrawCallback = new FutureCallbackAdapter<BeautifierTaskInfo>() {
        @Override
        public void onFinished() {
            resetStylist();
        }
    };

    /**
     * Starts the task now, as applyStyle does, and emits its result (or failure) to the
     * subscriber; disposing cancels the task.
     */
    protected final Single<BeautifierTaskInfo> runStylistTaskAsync(final Stylist.StylistTask request) {
        // The task starts when this method is called, not when the Single is subscribed, and the
        // result is delivered on the thread that completes the future.
        return com.pf.common.rx.RxHelper.fromFuture(applyStyle(request),
                com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }

    /**
     * Starts the request through PanelBase and returns the future from FutureHelper.addCallback
     * with the given callback attached.
     */
    public final ListenableFuture<BeautifierTaskInfo> applyRequest(final Stylist.StylistTask request, final FutureCallback<BeautifierTaskInfo> actionCallback) {
        final FutureCallback<BeautifierTaskInfo> callback = actionCallback;
        return FutureHelper.addCallback(
                super.applyStyle(request),
                callback
        );
    }

    /**
     * Opens a busy session with no delay and closes it when the request finishes. The outer
     * callback's success and failure bodies are empty, so the caller's callback alone handles the
     * result; nothing is returned.
     */
    public final void applyRequestSilently(final Stylist.StylistTask request, final FutureCallback<BeautifierTaskInfo> actionCallback) {
        final BusySession s = beginBusyDelayed(0);
        FutureHelper.addCallback(
                applyRequest(request, actionCallback),
                new FutureCallbackAdapter<BeautifierTaskInfo>() {
                    @Override
                    public void onSuccess(final BeautifierTaskInfo task) {
                    }
                    @Override
                    public void onFailure(Throwable t) {
                    }
                    @Override
                    public void onFinished() {
                        s.close();
                    }
                }
        );
    }

    /**
     * Skipped if the activity or fragment fails the checks; otherwise compare is hidden before the
     * history is saved and the edit center marked modified.
     */
    protected final void onTaskApplied(final BeautifierTaskInfo task) {
        final ActivityUtils.EffectTask extraTask = PermissionChecker.all(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(EditingSessionPanel.this));
        if (!extraTask.pass()) {
            return;
        }

        hideCompare();
        saveGlobalHistory(task);
        EditorFacade.editCenter.setModified(true);
    }

    protected final void hideCompare() {
        // Hidden through the activity instead of compareButton, so it covers the activity's own
        // compare state.
        getEditViewActivity().setCompareVisible(false);
    }

    /**
     * Builds the event from the current image's session and original states and passes it straight
     * to this panel's own onImageStateChanged, not through the notifier.
     */
    private void dispatchStateChange(final ImageStateChangedEvent.ActionDirection direction) {
        final long imageId = EditorFacade.statusManager.getImageId();
        final ImageStateProvider p = EditorFacade.statusManager.getImageState(imageId);
        onImageStateChanged(new ImageStateChangedEvent(imageId, p.getSessionState(), p.getOriginalState(), direction));
    }

    /**
     * Example: secondary index 0 makes the button area, toolbars and detail button INVISIBLE, the
     * help button GONE and the product info hidden; any other index, such as 2, shows them again.
     */
    @Override
    public void onIndexChanged(final SkuUnit2 u, final int secondaryIndex) {
        final int visibility = (secondaryIndex == 0) ? View.INVISIBLE : View.VISIBLE;
        // A button area collapsed to zero size by initColorPickerButton stays collapsed, since
        // only its visibility changes here.
        ViewUtils.findViews(getView(), R.id.editingButtonArea).setVisibility(visibility);
        applyToolbarVisibility(visibility);
        final View helpButton = findView(R.id.helpToBc);
        if (helpButton != null && TutorialHelper.hasPostId(getTutorialButtonId())) {
            helpButton.setVisibility(visibility == View.INVISIBLE ? View.GONE : visibility);
        }
        if (visibility == View.INVISIBLE) {
            hideProduct();
        } else {
            showProductInfo();
        }
    }

    /**
     * When the detail button exists, hiding applies the given visibility directly, but showing
     * asks the activity to decide through updateDetailButton.
     */
    private void applyToolbarVisibility(final int visibility) {
        final EditViewActivity activity = getEditViewActivity();
        if (activity.findViewById(R.id.EditViewDetailBtn) != null) {
            if (visibility != View.VISIBLE) {
                activity.setDetailButtonVisibility(visibility);
            } else {
                activity.updateDetailButton();
            }
        }
        final View topToolBarLayout = activity.findViewById(R.id.topToolBar);
        if (topToolBarLayout != null) {
            topToolBarLayout.setVisibility(visibility);
        }
        // Quick launch appears only when the toolbars are visible and quick launch is enabled for
        // this mode.
        final boolean showQuickLaunch = visibility == View.VISIBLE && isQuickLaunchEnabled();
        activity.setQuickLaunchVisible(showQuickLaunch);
    }

    /**
     * True only when quick launch has not been dismissed and the beauty mode supports it.
     */
    private boolean isQuickLaunchEnabled() {
        return !(QuickLaunchPreferenceHelper.settings.isDismissed() || !DataEditCenter.supportsQuickLaunch(getBeautyMode()));
    }

    /**
     * The unit is bound to the panel's view on first use, so the view must exist; the info is
     * shown before the product loads.
     */
    protected void showProduct(final String styleName, final String productId) {
        if (productUnit == null) {
            productUnit = new ProductItemInfoUnit(getBeautyMode(), ObjectUtils.requireNonNull(getView()));
        }
        showProductInfo();
        productUnit.loadProduct(styleName, productId);
    }

    protected void showDefaultProduct(final SkuUnit2 u) {
        // The product id is the SKU's guid; showAltProduct uses the palette's SKU guid instead.
        showProduct(u.getItemInfo().getName(), u.getSku().getGuid());
    }

    /**
     * Brings the product info and the unit's seek bars in line with the unit's current SKU; panels
     * call it after the SKU, its palette or the session changed (and hide both again for "none").
     */
    protected final void syncSkuUnit(final SkuUnit2 u) {
        showDefaultProduct(u);
        u.refreshSeekBars();
    }

    protected void showAltProduct(final SkuUnit2 u) {
        showProduct(u.getItemInfo().getName(), u.getPalette().getSkuGuid());
    }

    protected void showProductItem(final String styleName, final SkuMetadata.ItemInfo productItem) {
        // A null item loads with an empty product id.
        showProduct(styleName, (productItem != null) ? productItem.getProductId() : "");
    }

    /**
     * showInfo is called only when the info or its text is hidden, so repeated calls add no work.
     */
    protected void showProductInfo() {
        if (productUnit != null && (!productUnit.isInfoVisible() || !productUnit.isTextInfoVisible())) {
            productUnit.showInfo();
        }
    }

    protected void hideProduct() {
        if (productUnit != null) {
            productUnit.hideInfo();
        }
    }

    protected void hideProductText() {
        if (productUnit != null) {
            productUnit.hideTextInfo();
        }
    }

    /**
     * The edit center must be rebuilt first, because updateCompareButton and later style requests
     * read the new session state.
     */
    @Override
    public void onImageStateChanged(final ImageStateChangedEvent e) {
        initEditCenter(e.getSessionState());
        updateStylistMode(e);
        updateCompareButton();
    }

    private void updateStylistMode(final ImageStateChangedEvent e) {
        // Multi-mode panels always clear the Stylist mode; other panels clear it only when the
        // change is global.
        if ((this instanceof MultiModePanel) || e.isGlobalChange()) {
            Stylist.setBeautyMode(BeautyMode.UNDEFINED);
        }
    }

    /**
     * Called when style tasks finish and in endTask, so the Stylist ends up in this panel's mode
     * after any global reset.
     */
    protected final void resetStylist() {
        Stylist.setBeautyMode(getBeautyMode());
    }

    protected void onFineTuneClosed() {
        // Override by subclasses
    }

    /**
     * Runs when the panel closes (its view goes away); subclasses calling super keep this.
     */
    public void onClosePanel() {
        // Override by subclasses
    }

    /**
     * Shows the editor's bottom toolbar again; a subclass may keep it hidden while its own dialog is open.
     */
    protected void updateBottomToolbar() {
        getEditViewActivity().refreshBottomBar();
    }

    /**
     * Installs a copy, not editCenter itself. The save-to-look flag can only become true: for
     * example a copy with false and a mode that should be saved gives true, and a copy with true
     * stays true.
     */
    private void saveFineTuneState() {
        final DataEditCenter editCenterCopy = new DataEditCenter(getEditCenter());
        editCenterCopy.setEditing(false);
        editCenterCopy.setShouldSaveToLook(editCenterCopy.shouldSaveToLook() || getBeautyMode().shouldBeSavedToLook());
        EditorFacade.statusManager.setDataEditCenter(editCenterCopy);
    }

    protected void refreshEditor() {
        getEditViewActivity().updateDetailButton();
    }

    /**
     * Skipped if the activity or fragment fails the checks or the task did not succeed; the
     * fine-tune state must be installed before saveImageState records a GLOBAL step.
     */
    protected final void saveGlobalHistory(final BeautifierTaskInfo info) {
        final ActivityUtils.EffectTask extraTask = PermissionChecker.all(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(EditingSessionPanel.this));
        if (!extraTask.pass()) {
            return;
        }
        if (!info.isSuccessful()) {
            return;
        }
        saveFineTuneState();
        final FutureCallback<ImageStateInfo> callback = new FutureCallbackAdapter<ImageStateInfo>() {
            @Override
            public void onSuccess(final ImageStateInfo df) {
                refreshEditor();
                updateCompareButton();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("SaveGlobalHistory", "save global history failed", t);
            }
        };
        // The callback is guarded by the same checks and runs on the main thread; on success the
        // detail button and compare button are refreshed.
        FutureHelper.addCallbackOn(
                getEditViewActivity().saveImageState(false, ImageStateInfo.newBuilder().setType(ImageStateInfo.Type.GLOBAL).build()),
                PermissionChecker.guard(extraTask, callback),
                CallingThread.MAIN
        );
    }

    @Override
    public String toString() {
        // Shows this panel's mode next to the status manager's mode, so a mismatch shows up in
        // logs.
        return "EditingSessionPanel [myBeautyMode=" + getBeautyMode() + ", SMBeautyMode="
                + EditorFacade.statusManager.getBeautyMode() + "]";
    }

    public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
        // The default listener; subclasses return their own, such as a BasePanelListener.
        return SkuPanel.FeatureRoomListener.DEFAULT;
    }

    /**
     * The single entry for reloads, from completed downloads and from a resume after the template
     * is already prepared.
     */
    private void onReloadRequested() {
        onReload();
    }

    /* Legacy APIs */

    @Deprecated
    private static void configureStatus() {
        final com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.TopToolBar.Options options = new com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.TopToolBar.Options();
        options.showBack = true;
        options.showTitle = true;
        options.showCancel = false;
        options.showApply = true;
        // The same five slot visibilities as initToolbar, applied statically through
        // StatusManager.
        final IntOptions opt = new IntOptions.Builder()
                .setFirst(View.GONE)
                .setSecond(View.VISIBLE)
                .setThird(View.VISIBLE)
                .setFourth(View.GONE)
                .setFifth(View.GONE)
                .build();
        StatusManager.applyIntOptions(opt);
    }

    /**
     * Puts the Stylist into a clean, global, full-refresh state with applying enabled and the
     * given edit center, after setting the engine's session type.
     */
    private static void prepareSession(final DataEditCenter centerCopy, final FaceDataUnit.SessionType type) {
        VenusHelper.setSessionType(type);

        final Stylist stylist = Stylist.getInstance();
        Stylist.setApplyEnabled(true);
        stylist.clearPending();
        stylist.setGlobalMode(true);
        stylist.setFullRefresh(true);
        Stylist.setEditCenter(centerCopy);
    }

    @Deprecated
    private static void resetEditing() {
        EditorFacade.editCenter.reset();
        Stylist.getInstance().cancelPendingTasks();
        Stylist.getInstance().resetState();
        Stylist.releaseResources();
        EditorFacade.editCenter.setModified(true);
        VenusHelper.resetEngine();
        configureStatus();
    }

    @Deprecated
    public final long currentImageId() {
        return EditorFacade.statusManager.getImageId();
    }

    @Deprecated
    public final SessionState currentSessionState() {
        return EditorFacade.statusManager.getImageState(currentImageId()).getSessionState();
    }

    /**
     * Puts the session's image holder back into the ViewEngine under the current image id,
     * skipping a null holder; any Throwable is logged and swallowed.
     */
    protected static void restoreViewEngineBuffer() {
        try {
            final SessionState session = EditorFacade.statusManager.getCurrentImageState().getSessionState();
            final ImageHolder holder = session.getImage();
            if (holder != null) {
                ViewEngine.getInstance().putImageHolder(EditorFacade.statusManager.getImageId(), holder);
            }
        } catch (Throwable e) {
            Log.e("EditingSessionPanel", "restoreViewEngineBufferFromSession exception", e);
        }
    }

    /**
     * False when the activity fails its check; otherwise true if the intent sets either the
     * HairCamMode or the HairCamTab extra to true.
     */
    protected boolean isHairCamMode() {
        final Activity activity = getActivity();
        if (!PermissionChecker.forActivity(activity).pass()) {
            return false;
        }
        final Intent intent = activity != null ? activity.getIntent() : null;
        return intent != null && (intent.getBooleanExtra("HairCamMode", false) || intent.getBooleanExtra("HairCamTab", false));
    }

    /**
     * Listens to the kernel's beautified events while registered, and tracks at most one busy
     * session and one pending task.
     */
    @Deprecated
    public abstract static class BasePanel extends EditingSessionPanel implements BeautifierManager.BeautifierListener {
        @Deprecated
        private BusySession busySession;
        @Deprecated
        private BeautifierTaskInfo pendingTask;

        /**
         * With a pending task set, only that same object (compared by identity) ends the task, and
         * others are ignored; with no pending task, any event is accepted.
         */
        @Override
        @Deprecated
        public void onBeautified(BeautifierTaskInfo t) {
            if (pendingTask != null && (t != pendingTask)) {
                return;
            }
            pendingTask = null;
            onTaskApplied(t);
            endTask();
        }

        @Override
        void registerBeautifier() {
            EditorFacade.kernel.addListener(this);
        }

        @Override
        void unregisterBeautifier() {
            EditorFacade.kernel.removeListener(this);
        }

        /**
         * Tracks no specific task, so the next beautified event of any kind ends it.
         */
        @Deprecated
        public final void startBeautifierTask(BusySession s) {
            startTrackedTask(s, null);
        }

        /**
         * @param s the busy session; it is always closed by this class, immediately if a previous task is still pending
         */
        @Deprecated
        public final void startTrackedTask(BusySession s, BeautifierTaskInfo task) {
            // A second start while a session is held closes the new session and reports a bug; the
            // first session and pending task stay in place.
            if (busySession != null) {
                s.close();
                Log.reportBug("EditingSessionPanel#LegacyV50", "onBeautifierTaskStart : BUG! The previous tasks has not been done yet!", new IllegalStateException());
                return;
            }

            busySession = s;
            pendingTask = task;

            Log.debugTrace("BusyDebug", "", new NotAnError("onBeautifierTaskStart"));
        }

        /**
         * Restores the Stylist mode every time; the busy session is closed only once, and later
         * calls just reset the Stylist.
         */
        @Deprecated
        public final void endTask() {
            resetStylist();
            if (busySession != null) {
                busySession.close();
                busySession = null;
            }
        }

        /** The session this panel holds for a piece of work, from setSession until endSession. */
        private final BusySession.SessionHolder heldSession = new BusySession.SessionHolder();

        /** A busy session of the editor screen, shown after the delay; an empty one without the screen. */
        public BusySession createSession(long delayMillis, int mode) {
            // Without the editor activity, BusySession.EMPTY is returned.
            final EditViewActivity activity = getEditViewActivity();
            return activity != null ? activity.createSession(delayMillis, mode) : BusySession.EMPTY;
        }

        /**
         * Gives the session to heldSession until endSession.
         */
        public void setSession(BusySession session) {
            heldSession.setSession(session);
        }

        public void endSession() {
            heldSession.close();
        }
    }

    /**
     * NO_OP is a callback whose close does nothing, for callers that need no close behavior.
     */
    public interface CloseCallback {
        static void noOp() {

        }

        CloseCallback NO_OP = () -> {
            noOp();
        };

        void close();
    }

    /**
     * An inner class, so it can reach the panel. Subclasses supply the primary SKU unit, and the
     * secondary one is optional.
     */
    public abstract class BasePanelListener extends SkuPanel.FeatureRoomReporter {
        public abstract SkuUnit2 getSkuUnit();
        protected SkuUnit2 getSecondarySkuUnit() { return null; }

        /**
         * The feature room opening sends the panel's own feature event, which each panel overrides.
         */
        @Override
        public void onOpen() {
            sendFeatureEvent();
        }

        public void sendFeatureEvent() {
        }
        @Override
        public void onPanelPause() {
            getSkuUnit().sendFeatureRoomEvent();
            if (getSecondarySkuUnit() != null) {
                getSecondarySkuUnit().sendFeatureRoomEvent();
            }
        }

        @Override
        public void onPanelApplied() {

        }
    }
}
