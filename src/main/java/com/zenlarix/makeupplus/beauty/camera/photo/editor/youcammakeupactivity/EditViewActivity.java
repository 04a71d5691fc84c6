package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.FaceChangeController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.FineTunePageController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.StateEvents;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.PanZoomViewer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.DetailDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.IntOptions;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.MakeupLooksBottomToolbar;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.MakeupMenuBottomToolbar;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.viewer.ViewerHelper;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.SessionIdProvider;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import w.BarrierView;
import w.dialogs.AlertDialog;

/**
 * The photo makeup editor. It shows the photo in a pan-zoom viewer, hosts the makeup menu
 * (primary panel) and the feature panel the menu opens (secondary panel), and offers compare,
 * undo/redo, save and the result page with favourite and share.
 */
public class EditViewActivity extends BaseFragmentActivity {
    private static final String TAG = "EditViewActivity";

    /** Set when the user leaves for another app from the makeup menu. */
    public static boolean fromLobby;
    /** Set when a SKU panel button leaves for a web page. */
    public static boolean fromSkuPanel;
    /** Set when a panel's help button opened a tutorial post. */
    public static boolean helpLaunched;
    /** Set when the hair dye panel opened a tutorial. */
    public static boolean leavingForTutorial;

    /** The picture saved last; the result page and the favourite save read it. */
    private static volatile Bitmap resultBitmap;

    /** The viewer that shows the current look; null until a look is on the photo. */
    ImageViewer currentLook;

    /** Shows the photo without makeup while pressed. */
    public final View.OnTouchListener compareTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    setCompareVisible(true);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setCompareVisible(false);
                    return true;
                default:
                    return false;
            }
        }
    };

    protected ViewerHelper viewerHelper;

    private PanZoomViewer panZoomViewer;
    private final Panels panels = new Panels();
    private final BusySessions busySessions = new BusySessions();
    private final List<FaceScanObserver> faceScanObservers = new CopyOnWriteArrayList<>();
    private final Map<BeautyMode, PanelSavedState> panelStates = new EnumMap<>(BeautyMode.class);
    /** Palette guids picked from a perfect style, each with whether it was applied with the style's makeup. */
    private final Map<String, Boolean> perfectStylePalettes = new HashMap<>();
    private final PublishSubject<FaceChangeController.Source> faceChanges = PublishSubject.create();
    private final PublishSubject<FineTunePageController.Source> fineTunes = PublishSubject.create();
    private final BehaviorSubject<Boolean> ready = BehaviorSubject.create();
    private BarrierView barrierView;
    private View undoButton;
    private View redoButton;
    private View compareButton;
    private View detailButton;
    private View saveToLookButton;
    private View quickLaunchView;
    private View resultPage;
    private boolean fineTuning;
    private EditingSessionPanel.CloseCallback manualModeCallback;
    private final ImageStateNotifier imageStateNotifier = new ImageStateNotifier();
    private final PanelRegistry panelRegistry = new PanelRegistry();
    private Uri savedUri;

    // ---- Nested types used by panels and toolbars

    /** Gives the edit activity to work units. */
    public interface ActivityProvider {
        EditViewActivity getEditViewActivity();
    }

    /** A panel that hosts units needing the hosting activity. */
    public interface PanelHost {
        FragmentActivity getActivity();
    }

    /** State a panel leaves behind when it closes, kept per beauty mode while the editor lives. */
    public interface PanelSavedState {
    }

    /** Told once the faces of the photo are scanned; scanned is null when the scan failed. */
    public interface FaceScanObserver {
        void onFaceScanned(ImageStateInfo scanned, boolean error);
    }

    /** The answer of the apply dialog of a long-pressed look. */
    public interface ApplyDialogListener {
        void onConfirm();

        void onAddFavorite();

        void onRemoveFavorite();
    }

    /**
     * The three sessions that keep the editor busy while it opens: loading the photo, scanning its
     * faces and entering the first panel.
     */
    public static final class BusySessions {
        public final Chain loadingSession = new Chain();
        public final Chain faceSession = new Chain();
        public final Chain panelSession = new Chain();

        /** A session that also closes the sessions chained to it. */
        public static final class Chain implements BusySession {
            private final List<BusySession> chained = new ArrayList<>();
            private boolean closed;

            public synchronized void chain(BusySession session) {
                if (closed) {
                    session.close();
                } else {
                    chained.add(session);
                }
            }

            @Override
            public void close() {
                final List<BusySession> toClose;
                synchronized (this) {
                    closed = true;
                    toClose = new ArrayList<>(chained);
                    chained.clear();
                }
                for (BusySession session : toClose) {
                    session.close();
                }
            }
        }
    }

    /** Tells the panels about changes of the current image's state. */
    public static final class ImageStateNotifier {
        private final List<StateEvents.Listener> listeners = new CopyOnWriteArrayList<>();

        public void addListener(StateEvents.Listener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        /** Sends the current state of the current image to the listeners after the delay. */
        public void update(int delayMillis) {
            Globals.postDelayed(() -> dispatch(ImageStateChangedEvent.ActionDirection.APPLY), delayMillis);
        }

        void dispatch(ImageStateChangedEvent.ActionDirection direction) {
            final StatusManager status = StatusManager.getInstance();
            final long imageId = status.getImageId();
            if (!status.hasImageState(imageId)) {
                return;
            }
            final ImageStateProvider state = status.getImageState(imageId);
            dispatch(new ImageStateChangedEvent(imageId, state.getSessionState(), state.getOriginalState(), direction));
        }

        void dispatch(ImageStateChangedEvent event) {
            for (StateEvents.Listener listener : listeners) {
                listener.onImageStateChanged(event);
            }
        }
    }

    /** The feature panels whose views exist; the newest is the current one. */
    public static final class PanelRegistry {
        private final List<EditingSessionPanel> panels = new CopyOnWriteArrayList<>();

        public void register(EditingSessionPanel panel) {
            panels.remove(panel);
            panels.add(panel);
        }

        public void unregister(EditingSessionPanel panel) {
            panels.remove(panel);
        }

        EditingSessionPanel current() {
            return panels.isEmpty() ? null : panels.get(panels.size() - 1);
        }
    }

    /** The primary (makeup menu) and secondary (feature panel) slots of the editor. */
    public final class Panels {
        public final PanelSlot primaryPanel = new PanelSlot(R.id.fragment_bottombar_panel);
        public final PanelSlot secondaryPanel = new PanelSlot(R.id.fragment_container);
    }

    /** A container of the layout that holds one fragment. */
    public final class PanelSlot {
        private final int containerId;

        PanelSlot(int containerId) {
            this.containerId = containerId;
        }

        Fragment get() {
            return getSupportFragmentManager().findFragmentById(containerId);
        }

        /** Removes the fragment the slot holds, if any. */
        public void close() {
            final Fragment fragment = get();
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    /** The base of the editor's feature panels. */
    public abstract static class PanelBase extends Fragment implements ActivityProvider, PanelHost {
        private final ClickListenerFactory clickHelper = new ClickListenerFactory();

        @Override
        public EditViewActivity getEditViewActivity() {
            return (EditViewActivity) getActivity();
        }

        protected final ImageStateNotifier getImageStateNotifier() {
            return getEditViewActivity().imageStateNotifier;
        }

        protected final PanelRegistry getPanelRegistry() {
            return getEditViewActivity().panelRegistry;
        }

        protected final ClickListenerFactory clickHelper() {
            return clickHelper;
        }

        /** A busy session with the default delay. */
        protected final BusySession beginBusy() {
            final EditViewActivity activity = getEditViewActivity();
            return activity != null ? activity.getEditSession() : BusySession.EMPTY;
        }

        protected final BusySession beginBusyDelayed(int delayMillis) {
            final EditViewActivity activity = getEditViewActivity();
            return activity != null ? activity.startBusySession(delayMillis, 0) : BusySession.EMPTY;
        }

        public BusySession getBusySession() {
            return beginBusy();
        }

        public PanZoomViewer getPanZoomViewer() {
            final EditViewActivity activity = getEditViewActivity();
            return activity != null ? activity.getPanZoomViewer() : null;
        }

        /** Called when the panel becomes the shown one. */
        public void onShow() {
        }

        /** Refreshes the panel's views from the current state; nothing by default. */
        protected void refreshPanel() {
        }

        /** Applies a style through the Stylist. */
        public ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistTask request) {
            return Stylist.getInstance().applyTask(request);
        }

        /** The task that ends the panel's session; done at once when there is nothing to finish. */
        public ListenableFuture<BeautifierTaskInfo> getTask() {
            return Futures.immediateFuture(null);
        }
    }

    /** The base of fragments of the editor that are not feature panels. */
    public abstract static class EditFragment extends Fragment implements ActivityProvider {
        @Override
        public EditViewActivity getEditViewActivity() {
            return (EditViewActivity) getActivity();
        }
    }

    // ---- Life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SkuManager2.getInstance().startInitLocalSkus(Collections.singleton(SessionIdProvider.getSessionId()));
        setContentLayout();
        panZoomViewer = findViewById(R.id.panZoomViewer);
        initViewer();
        initViews();
        initBarrier();
        if (savedInstanceState == null && findViewById(R.id.fragment_bottombar_panel) != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_bottombar_panel, new MakeupMenuBottomToolbar())
                    .add(R.id.fragment_looks_bottombar, new MakeupLooksBottomToolbar())
                    .add(R.id.topToolBar, new com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.TopToolBar())
                    .commit();
        }
        addDisposable(readyObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createFragmentSwitchConsumer(), e -> Log.e(TAG, "fragment switch", e)));
        loadImage();
    }

    /** A download page hands back an item to use: the makeup menu opens its panel. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        runOnReady(() -> {
            try {
                createFragmentSwitchConsumer().accept(intent);
            } catch (Exception e) {
                Log.e(TAG, "onNewIntent", e);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        fromLobby = false;
        fromSkuPanel = false;
        helpLaunched = false;
        leavingForTutorial = false;
        StatusManager.getInstance().applyCurrentImageToView();
    }

    @Override
    protected void onDestroy() {
        busySessions.loadingSession.close();
        busySessions.faceSession.close();
        busySessions.panelSession.close();
        faceScanObservers.clear();
        faceChanges.onComplete();
        fineTunes.onComplete();
        super.onDestroy();
    }

    protected void setContentLayout() {
        setContentView(R.layout.activity_edit_view);
    }

    protected void initViewer() {
        viewerHelper = new ViewerHelper(this, new ImageViewer.Config());
    }

    /** Finds the editor's buttons and wires them. */
    protected void initViews() {
        final ClickListenerFactory clicks = getClickListenerFactory();
        setClick(R.id.backButton, clicks.wrap(v -> handleBack()));
        setClick(R.id.saveButton, clicks.wrap(v -> save()));
        undoButton = setClick(R.id.undoButton, clicks.wrap(v -> undo()));
        redoButton = setClick(R.id.redoButton, clicks.wrap(v -> redo()));
        compareButton = findViewById(R.id.compareButton);
        if (compareButton != null) {
            compareButton.setOnTouchListener(compareTouchListener);
        }
        detailButton = setClick(R.id.EditViewDetailBtn, clicks.wrap(v -> showDetail()));
        saveToLookButton = setClick(R.id.saveCustomLookButton, new FavoriteLookClickListener(this));
        quickLaunchView = findViewById(R.id.quickLaunchHint);
        resultPage = findViewById(R.id.shareBottomPanel);
        setClick(R.id.favoriteButton, new FavoriteLookClickListener(this));
        setClick(R.id.shareButton, clicks.wrap(v -> shareResult()));
        setClick(R.id.back_home, clicks.wrap(v -> goBack()));
    }

    private View setClick(int id, View.OnClickListener listener) {
        final View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    private void initBarrier() {
        barrierView = findViewById(R.id.barrier);
        if (barrierView != null) {
            barrierView.setVisibility(View.GONE);
        }
    }

    // ---- Image loading

    /** The picture to open: a content or file Uri, a path or an address; null opens the current image. */
    protected Object getImageUrl() {
        final Intent intent = getIntent();
        return intent != null ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : null;
    }

    private void loadImage() {
        busySessions.loadingSession.chain(startBusySession());
        final Object url = getImageUrl();
        final long imageId = StatusManager.getInstance().getImageId();
        final Single<Boolean> prepared = url == null
                ? Single.just(true)
                : Single.fromCallable(() -> putImage(imageId, url)).subscribeOn(Schedulers.io());
        addDisposable(prepared
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> showImage(), e -> {
                    Log.e(TAG, "loadImage", e);
                    onImageLoadFailed();
                    busySessions.loadingSession.close();
                }));
    }

    private Boolean putImage(long imageId, Object url) throws Exception {
        final FutureTarget<Bitmap> target = Glide.with(this).asBitmap().load(url).submit();
        try {
            final Bitmap bitmap = target.get();
            ViewEngine.getInstance().putImageHolder(imageId, new ImageHolder(bitmap.copy(Bitmap.Config.ARGB_8888, false)));
        } finally {
            Glide.with(this).clear(target);
        }
        return true;
    }

    private void showImage() {
        if (panZoomViewer == null) {
            busySessions.loadingSession.close();
            onImageShown();
            return;
        }
        final ImageLoader.Options options = new ImageLoader.Options();
        options.forceReload = true;
        panZoomViewer.reload(ImageLoader.BufferName.curView, options);
        FutureHelper.addCallback(panZoomViewer.getLoadFuture(), PermissionChecker.wrap(PermissionChecker.forActivity(this),
                new FutureCallbackAdapter<Boolean>() {
                    @Override
                    public void onSuccess(Boolean loaded) {
                        busySessions.loadingSession.close();
                        if (Boolean.TRUE.equals(loaded)) {
                            onImageShown();
                        } else {
                            onImageLoadFailed();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        busySessions.loadingSession.close();
                        Log.e(TAG, "image load", t);
                        onImageLoadFailed();
                    }
                }), CallingThread.MAIN);
    }

    /** The photo is shown: scan its faces and switch to the editing fragments. */
    private void onImageShown() {
        currentLook = panZoomViewer;
        saveFirstState();
        scanFaces();
        ready.onNext(true);
        onImageReady();
    }

    /** A photo opened for the first time gets its first state, which the face scan and the panels build on. */
    private void saveFirstState() {
        final StatusManager status = StatusManager.getInstance();
        final long imageId = status.getImageId();
        final ImageHolder holder = status.hasImageState(imageId) ? null : ViewEngine.getInstance().getImageHolder(imageId, 1.0, null);
        if (holder != null) {
            status.saveImageState(ImageStateInfo.newBuilder().setImageId(imageId).setImageWidth(holder.getWidth())
                    .setImageHeight(holder.getHeight()).setDataEditHolder(new DataEditHolder()).build(), holder);
            status.setDataEditCenter(new DataEditCenter());
            holder.release();
        }
    }

    /** Called once the photo is shown. */
    protected void onImageReady() {
        updateDetailButton();
        StatusManager.getInstance().applyCurrentImageToView();
    }

    protected void onImageLoadFailed() {
        busySessions.faceSession.close();
        busySessions.panelSession.close();
        Toast.makeText(this, R.string.Message_Dialog_File_Not_Found, Toast.LENGTH_LONG).show();
        finish();
    }

    private void scanFaces() {
        busySessions.faceSession.chain(startBusySession());
        StatusManager.getInstance().detectFaces(new VenusHelper.FaceDetectListener() {
            @Override
            public void onComplete(List faces) {
                runOnUiThread(() -> onFacesScanned(false));
            }

            @Override
            public void onFailure() {
                runOnUiThread(() -> onFacesScanned(true));
            }
        });
    }

    private void onFacesScanned(boolean error) {
        busySessions.faceSession.close();
        final StatusManager status = StatusManager.getInstance();
        final ImageStateInfo info = error ? null : status.getImageStateInfo(status.getImageId());
        for (FaceScanObserver observer : faceScanObservers) {
            observer.onFaceScanned(info, error);
        }
    }

    public void addFaceScanObserver(FaceScanObserver observer) {
        faceScanObservers.add(observer);
    }

    public void removeFaceScanObserver(FaceScanObserver observer) {
        faceScanObservers.remove(observer);
    }

    /** Emits once the photo is shown (at once when it already is). */
    public Observable<Boolean> readyObservable() {
        return ready.take(1);
    }

    /** Runs the task on the main thread once the photo is shown. */
    public void runOnReady(Runnable task) {
        addDisposable(readyObservable().observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> task.run(), e -> Log.e(TAG, "runOnReady", e)));
    }

    public Observable<FaceChangeController.Source> faceChangeEvents() {
        return faceChanges;
    }

    public Observable<FineTunePageController.Source> fineTuneEvents() {
        return fineTunes;
    }

    protected void disableViewer() {
        if (panZoomViewer != null) {
            panZoomViewer.setEnabled(false);
        }
    }

    public PanZoomViewer getPanZoomViewer() {
        return panZoomViewer;
    }

    public Panels getPanels() {
        return panels;
    }

    // ---- Busy sessions

    public BusySessions getBusySessions() {
        return busySessions;
    }

    public BusySession startBusySession() {
        return createDefaultSession();
    }

    public BusySession startBusySession(long delayMillis, int textResId) {
        return createSession(delayMillis, textResId);
    }

    public BusySession showBusyIndicator(long delayMillis, int textResId) {
        return createSession(delayMillis, textResId);
    }

    /** A busy session for one edit step. */
    public BusySession getEditSession() {
        return createDefaultSession();
    }

    public void setProcessing(boolean processing) {
        StatusManager.getInstance().setProcessing(processing);
        StatusManager.getInstance().setAutoSave(!processing);
    }

    // ---- Panels

    public EditingSessionPanel getCurrentPanel() {
        return panelRegistry.current();
    }

    /** Puts the panel in the secondary slot; the caller commits the transaction. */
    public FragmentTransaction replacePanel(EditingSessionPanel panel) {
        return getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, panel);
    }

    /** Shows the panel just entered for the beauty mode. */
    public void enterFeature(BeautyMode beautyMode) {
        final View container = findViewById(R.id.fragment_container);
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
        setVisibility(findViewById(R.id.panelRoom), View.VISIBLE);
        setResultPageVisible(false);
        // The panel left behind may have raised the barrier for its lists; it no longer answers it.
        hideBarrier();
        updateDetailButton();
        Log.d(TAG, "enterFeature " + beautyMode);
    }

    /** Opens the feature panel of the modes through the makeup menu. */
    public void enterPanel(MakeupMode makeupMode, BeautyMode beautyMode, ItemSubType subType) {
        final Fragment menu = panels.primaryPanel.get();
        if (menu instanceof MakeupMenuBottomToolbar) {
            ((MakeupMenuBottomToolbar) menu).enterPanel(makeupMode, beautyMode, subType);
        }
    }

    /** Closes the feature panel so that whole looks are shown, with the toolbars the looks mode hid. */
    public void finishLooks() {
        panels.secondaryPanel.close();
        hideBarrier();
        currentLook = panZoomViewer;
        setPanelEnabled(true);
        setVisibility(findViewById(R.id.fragment_container), View.GONE);
        setVisibility(findViewById(R.id.panelRoom), View.GONE);
        showToolbar();
        updateDetailButton();
    }

    /** Leaves looks mode (false) before a feature is entered, or goes back to it (true). */
    public void setLooksMode(boolean looks) {
        if (looks) {
            StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true);
        } else if (StatusManager.getInstance().getMakeupMode() == MakeupMode.LOOKS) {
            StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, false);
        }
    }

    public void setPanelEnabled(boolean enabled) {
        final View container = findViewById(R.id.fragment_container);
        if (container != null) {
            container.setEnabled(enabled);
            container.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    public void savePanelState(BeautyMode beautyMode, PanelSavedState state) {
        panelStates.put(beautyMode, state);
    }

    public PanelSavedState getPanelState(BeautyMode beautyMode) {
        return panelStates.get(beautyMode);
    }

    // ---- Toolbar and buttons

    /**
     * Visibility of the five editor areas a feature panel or the looks mode covers: the result
     * page, compare, detail button, makeup menu and the quick-launch hint; -1 leaves an area as it
     * is. Back, undo, redo and save stay in the top bar.
     */
    public void applyIntOptions(IntOptions options) {
        setVisibility(resultPage, options.first);
        setVisibility(compareButton, options.second);
        setVisibility(detailButton, options.third);
        setVisibility(findViewById(R.id.fragment_bottombar_panel), options.fourth);
        setVisibility(quickLaunchView, options.fifth);
    }

    private static void setVisibility(View view, int visibility) {
        if (view != null && visibility != -1) {
            view.setVisibility(visibility);
        }
    }

    public void setToolbarVisibility(int visibility) {
        setVisibility(findViewById(R.id.topToolBar), visibility);
        setVisibility(findViewById(R.id.fragment_bottombar_panel), visibility);
    }

    public void showToolbar() {
        setToolbarVisibility(View.VISIBLE);
    }

    public void setBottomToolbarVisibility(int visibility) {
        setVisibility(findViewById(R.id.fragment_bottombar_panel), visibility);
    }

    public void setPerfectStylePalette(String paletteGuid, boolean applyMakeup) {
        perfectStylePalettes.put(paletteGuid, applyMakeup);
    }

    /** True when the palette was picked from a perfect style together with its makeup. */
    public boolean isPerfectStylePalette(String paletteGuid) {
        return Boolean.TRUE.equals(perfectStylePalettes.get(paletteGuid));
    }

    public void setControlsEnabled(boolean enabled) {
        for (View view : new View[]{undoButton, redoButton, compareButton, detailButton}) {
            if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }

    public void refreshBottomBar() {
        final View bar = findViewById(R.id.fragment_bottombar_panel);
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
        }
        StatusManager.getInstance().applyCurrentImageToView();
    }

    public void setDetailButtonVisibility(int visibility) {
        setVisibility(detailButton, visibility);
    }

    /** The detail button shows while the photo carries makeup. */
    public void updateDetailButton() {
        if (detailButton != null) {
            final ImageStateInfo info = StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId());
            detailButton.setVisibility(info != null && StatusManager.getInstance().getOrCreateImageState(info.imageId).canUndo() ? View.VISIBLE : View.GONE);
        }
    }

    public void setQuickLaunchVisible(boolean visible) {
        setVisibility(quickLaunchView, visible ? View.VISIBLE : View.GONE);
    }

    public void setSaveToLookVisible(boolean visible) {
        setVisibility(saveToLookButton, visible ? View.VISIBLE : View.GONE);
    }

    /**
     * While fine tuning only undo and redo follow the (local) history; otherwise, in a panel
     * or not, compare and save follow it too.
     */
    public boolean isSimpleUndoMode() {
        return fineTuning;
    }

    public void updateUndoRedo(boolean canUndo, boolean canRedo) {
        if (undoButton != null) {
            undoButton.setEnabled(canUndo);
        }
        if (redoButton != null) {
            redoButton.setEnabled(canRedo);
        }
    }

    public void updateEditButtons(Boolean canUndo, Boolean canCompare, Boolean canRedo, Boolean changed) {
        updateUndoRedo(canUndo, canRedo);
        if (compareButton != null) {
            compareButton.setEnabled(canCompare);
        }
        final View save = findViewById(R.id.saveButton);
        if (save != null) {
            save.setEnabled(changed);
        }
    }

    public boolean isFineTuning() {
        return fineTuning;
    }

    /**
     * Manual fine tuning: the toolbars hide and the photo takes the touches until back is
     * pressed, which closes the page and hands back to the panel through the callback.
     */
    public void enterManualMode(EditingSessionPanel.CloseCallback closeCallback) {
        fineTuning = true;
        manualModeCallback = closeCallback;
        setToolbarVisibility(View.GONE);
    }

    private void exitManualMode() {
        fineTuning = false;
        showToolbar();
        fineTunes.onNext(FineTunePageController.Source.CLOSE);
        final EditingSessionPanel.CloseCallback callback = manualModeCallback;
        manualModeCallback = null;
        if (callback != null) {
            callback.close();
        }
    }

    // ---- Compare

    /** Shows the original photo over the edited one while visible. */
    public void setCompareVisible(boolean visible) {
        final FrameLayout compareView = findViewById(R.id.compareView);
        if (compareView == null) {
            return;
        }
        compareView.removeAllViews();
        if (visible) {
            final SessionState original = StatusManager.getInstance().getCurrentImageState().getOriginalState();
            final ImageHolder holder = original == null ? null : original.getImage();
            if (holder != null && holder.getBitmap() != null) {
                final android.widget.ImageView image = new android.widget.ImageView(this);
                image.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                image.setImageBitmap(holder.getBitmap());
                compareView.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                holder.release();
            }
        }
        compareView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void updateCompareView(boolean visible, boolean refresh) {
        setCompareVisible(visible);
        if (refresh) {
            StatusManager.getInstance().applyCurrentImageToView();
        }
    }

    // ---- Barrier

    public boolean isBarrierShown() {
        return barrierView != null && barrierView.getVisibility() == View.VISIBLE;
    }

    /** Covers the editor except the view, which keeps its touches; touches elsewhere go to the listener. */
    public void showBarrier(View view, BarrierView.OnBarrierTouchListener listener) {
        if (barrierView == null) {
            return;
        }
        barrierView.setOnBarrierTouchListener(listener);
        barrierView.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    public void hideBarrier() {
        if (barrierView != null) {
            barrierView.setOnBarrierTouchListener(null);
            barrierView.setVisibility(View.GONE);
        }
    }

    // ---- Editing

    public ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistTask task) {
        return Stylist.getInstance().applyTask(task);
    }

    /** Called when a whole look is on the photo. */
    public void onLookApplied(BeautifierTaskInfo info) {
        currentLook = panZoomViewer;
        FutureHelper.addCallbackOn(saveImageState(false, ImageStateInfo.newBuilder().setType(ImageStateInfo.Type.GLOBAL).build()),
                new FutureCallbackAdapter<ImageStateInfo>() {
                    @Override
                    public void onSuccess(ImageStateInfo result) {
                        updateDetailButton();
                    }
                }, CallingThread.MAIN);
    }

    /** Another photo is about to be shown: the panels let go of the old one. */
    public void prepareForPhotoSwitch() {
        setCompareVisible(false);
        hideBarrier();
        setProcessing(true);
    }

    /**
     * Saves the current edit as a new state of the current image, with the type of the given
     * info; local states belong to the fine-tune session.
     */
    public ListenableFuture<ImageStateInfo> saveImageState(boolean local, ImageStateInfo info) {
        final long imageId = StatusManager.getInstance().getImageId();
        final ImageHolder holder = ViewEngine.getInstance().getImageHolder(imageId, 1.0, null);
        final ImageStateInfo current = local
                ? StatusManager.getInstance().getLocalImageStateInfo(imageId)
                : StatusManager.getInstance().getImageStateInfo(imageId);
        if (holder == null) {
            return Futures.immediateFailedFuture(new IllegalStateException("No image " + imageId));
        }
        final ImageStateInfo.ImageStateInfoBuilder builder = ImageStateInfo.newBuilder()
                .setImageId(imageId)
                .setImageWidth(holder.getWidth())
                .setImageHeight(holder.getHeight())
                .setType(info.type)
                .setDataEditHolder(editHolder());
        if (current != null) {
            builder.setOrientation(current.orientation)
                    .setUndoList(current.getUndoList())
                    .setRedoList(current.getRedoList())
                    .setVenusState(current.getVenusState())
                    .setVenusStateBackup(current.getVenusStateBackup())
                    .setCurrentIndex(current.currentIndex)
                    .setFilePath(current.getFilePath())
                    .setLabel(current.getLabel())
                    .setSessionOverride(current.isSessionOverride());
        }
        final ImageStateInfo state = builder.build();
        if (local) {
            final SettableFuture<ImageStateInfo> done = SettableFuture.create();
            StatusManager.getInstance().saveLocalImageState(state, holder, null);
            holder.release();
            done.set(state);
            return done;
        }
        final ListenableFuture<ImageStateInfo> saved = StatusManager.getInstance().saveImageStateAsync(state, holder, Globals.getThreadPool());
        saved.addListener(holder::release, MoreExecutors.directExecutor());
        return FutureHelper.addCallbackOn(saved, new FutureCallbackAdapter<ImageStateInfo>() {
            @Override
            public void onSuccess(ImageStateInfo result) {
                savedUri = null;
                StatusManager.getInstance().applyCurrentImageToView();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "saveImageState", t);
            }
        }, CallingThread.MAIN);
    }

    /** The working edit center of the panels (a copy), or the Stylist's when no panel set one. */
    private static DataEditHolder editHolder() {
        final DataEditHolder holder = Stylist.getInstance().getDataEditHolder();
        final DataEditCenter working = StatusManager.getInstance().getDataEditor();
        if (working != null) {
            holder.setDataEditCenter(new DataEditCenter(working));
        }
        return holder;
    }

    private void undo() {
        final StatusManager status = StatusManager.getInstance();
        if (status.getOrCreateImageState(status.getImageId()).canUndo()) {
            afterHistoryStep(status.getOrCreateImageState(status.getImageId()).undo());
        }
    }

    private void redo() {
        final StatusManager status = StatusManager.getInstance();
        if (status.getOrCreateImageState(status.getImageId()).canRedo()) {
            afterHistoryStep(status.getOrCreateImageState(status.getImageId()).redo());
        }
    }

    private void afterHistoryStep(ImageStateChangedEvent event) {
        savedUri = null;
        imageStateNotifier.dispatch(event);
        if (panZoomViewer != null) {
            final ImageLoader.Options options = new ImageLoader.Options();
            options.forceReload = true;
            panZoomViewer.reload(ImageLoader.BufferName.curView, options);
        }
        StatusManager.getInstance().applyCurrentImageToView();
        updateDetailButton();
    }

    /** The product list of the makeup on the photo. */
    private void showDetail() {
        new DetailDialog.Builder(this, EditorFacade.getCurrentEditData())
                .setOnDismissListener(dialog -> refreshLookState(StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId())))
                .setShowSkuList(true)
                .setCancelable(true)
                .setShowCloseButton(true)
                .build()
                .show();
    }

    /** Shows the looks state again, after the detail dialog closed. */
    public void refreshLookState(ImageStateInfo info) {
        currentLook = panZoomViewer;
        StatusManager.getInstance().applyCurrentImageToView();
        updateDetailButton();
    }

    /** The look was renamed in the detail dialog. */
    public void onLookRenamed(String lookGuid) {
        Log.d(TAG, "look renamed " + lookGuid);
        updateDetailButton();
    }

    /** Asks whether to add the long-pressed look to (or remove it from) the favourites. */
    public void showApplyDialog(boolean isFavorite, int position, ApplyDialogListener listener) {
        new AlertDialog.Builder(this)
                .setDefaultStyle()
                .setMessage(isFavorite ? R.string.dialog_Delete : R.string.action_SAVE)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> {
                    listener.onConfirm();
                    if (isFavorite) {
                        listener.onRemoveFavorite();
                    } else {
                        listener.onAddFavorite();
                    }
                })
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    /** Called by the favourite button once the current look is saved as a custom look. */
    void onCustomLookSaved() {
        Toast.makeText(this, R.string.save_my_look_saved_successfully, Toast.LENGTH_SHORT).show();
        setSaveToLookVisible(false);
    }

    // ---- Save and result page

    public static Bitmap getResultBitmap() {
        return resultBitmap;
    }

    /** Saves the edited photo to the pictures folder and shows the result page. */
    protected void save() {
        final long imageId = StatusManager.getInstance().getImageId();
        final ImageHolder holder = ViewEngine.getInstance().getImageHolder(imageId, 1.0, null);
        if (holder == null || holder.getBitmap() == null) {
            Toast.makeText(this, R.string.CAF_Message_Info_Save_Error, Toast.LENGTH_LONG).show();
            return;
        }
        final Bitmap bitmap = holder.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        holder.release();
        final BusySession session = startBusySession();
        FutureHelper.addCallbackOn(Exporter.exportBitmap(bitmap, Exporter.ExportPaths.DEFAULT),
                PermissionChecker.wrap(PermissionChecker.forActivity(this), new FutureCallbackAdapter<Exporter.ExportResult>() {
                    @Override
                    public void onSuccess(Exporter.ExportResult result) {
                        session.close();
                        resultBitmap = bitmap;
                        Globals.getInstance().recordSavedPhoto(result.getPhotoId());
                        Globals.getInstance().onImageExported(result.getUri());
                        onSaved(result.getUri());
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        session.close();
                        Log.e(TAG, "save", t);
                        Toast.makeText(EditViewActivity.this, R.string.CAF_Message_Info_Save_Error, Toast.LENGTH_LONG).show();
                    }
                }), CallingThread.MAIN);
    }

    /** The photo is saved: go to the result page. */
    protected void onSaved(Uri uri) {
        savedUri = uri;
        Toast.makeText(this, R.string.photo_saved, Toast.LENGTH_SHORT).show();
        setResultPageVisible(true);
    }

    private void setResultPageVisible(boolean visible) {
        setVisibility(resultPage, visible ? View.VISIBLE : View.GONE);
        final View favorite = findViewById(R.id.favoriteButton);
        setVisibility(favorite, visible ? View.VISIBLE : View.GONE);
    }

    private void shareResult() {
        if (savedUri == null) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, savedUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.common_Share)));
    }

    // ---- Back

    /**
     * Back closes, in this order: the barrier, manual mode, the result page; otherwise the editor
     * is left, after a confirmation when the photo has unsaved changes.
     */
    @Override
    protected boolean handleBack() {
        if (isBarrierShown()) {
            hideBarrier();
            return true;
        }
        if (fineTuning) {
            exitManualMode();
            return true;
        }
        if (resultPage != null && resultPage.getVisibility() == View.VISIBLE) {
            setResultPageVisible(false);
            return true;
        }
        final StatusManager status = StatusManager.getInstance();
        if (savedUri == null && status.getOrCreateImageState(status.getImageId()).canUndo()) {
            new AlertDialog.Builder(this)
                    .setDefaultStyle()
                    .setMessage(R.string.confirm_leave_page_description)
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> goBack())
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .show();
        } else {
            goBack();
        }
        return true;
    }

    /** Leaves the editor; the launcher opens when none is alive behind it. */
    protected void goBack() {
        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, false);
        StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
        if (Globals.shouldOpenLauncher(this)) {
            startActivity(new Intent(this, LauncherActivity.class));
        }
        finish();
    }

    /**
     * A frame over the editor's area, from the top bar down to the panel room under the photo
     * (panelRoom): a child that fills it (match_parent height) spans it all, any other child is
     * laid in the room. The panel slot is one, so that a panel's placing overlay (the accessory
     * and hairstyle panels') lies over the photo while the panels' controls stay under it.
     */
    public static class PanelRoomLayout extends FrameLayout {
        public PanelRoomLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        private static boolean fills(View child) {
            return child.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT;
        }

        /** Where the room starts in a frame of this height; the room ends at the frame's bottom. */
        private int roomTop(int height) {
            final View room = getRootView().findViewById(R.id.panelRoom);
            return room == null ? 0 : Math.max(0, height - room.getMeasuredHeight());
        }

        @Override
        protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
            final int above = fills(child) ? 0 : roomTop(MeasureSpec.getSize(heightSpec));
            super.measureChildWithMargins(child, widthSpec, widthUsed, heightSpec, heightUsed + above);
        }

        /** A finger on the photo's Details button, which the slot lies over, goes past the panel's placing overlay to it. */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            final View details = getRootView().findViewById(R.id.EditViewDetailBtn);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && details != null && details.isShown()) {
                final int[] slot = new int[2];
                final int[] button = new int[2];
                getLocationInWindow(slot);
                details.getLocationInWindow(button);
                final float x = slot[0] + event.getX() - button[0];
                final float y = slot[1] + event.getY() - button[1];
                if (x >= 0 && y >= 0 && x < details.getWidth() && y < details.getHeight()) {
                    return false;
                }
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            final int roomTop = roomTop(bottom - top);
            for (int i = 0; i < getChildCount(); i++) {
                if (!fills(getChildAt(i))) {
                    getChildAt(i).offsetTopAndBottom(roomTop);
                }
            }
        }
    }

    /** Run once the photo is shown: the makeup menu opens its first panel. */
    protected Consumer<Object> createFragmentSwitchConsumer() {
        return o -> {
            final Fragment menu = panels.primaryPanel.get();
            if (menu instanceof MakeupMenuBottomToolbar) {
                ((MakeupMenuBottomToolbar) menu).enterPanel();
            } else {
                busySessions.panelSession.close();
            }
        };
    }
}
