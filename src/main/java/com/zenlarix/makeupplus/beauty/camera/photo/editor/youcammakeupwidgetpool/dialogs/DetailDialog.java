/*
 * Shows a modal details page for a makeup look. It has a face-cropped before/after comparison of
 * the current photo, a list of the look's edited features and products, and optional bottom
 * actions: share, buy all, camera and home. Builder copies its options into final fields. onCreate
 * binds the views and calls initViews, which starts the tutorial lookup and title binding and sets
 * up the list and the buttons; the image load waits for the show event. The before/after bitmaps
 * are built on a background pool and handed to the main-thread callback through fields, then
 * released in onStop. Static helpers report whether edit data holds any item with a SKU.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDetailPageEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupDataResponse.MakeupDataEntry;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.editview.savemylook.DetailAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.GenericItemAction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.ItemAction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SoftInputUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.MakeupImageUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LookSharingActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.WebViewerExActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.touchview.TouchImageView;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.objects.ObjectUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;
import io.reactivex.android.schedulers.AndroidSchedulers;
import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The constructor is private, so instances come only from Builder.build, and every option field
 * stays fixed after construction.
 */
public final class DetailDialog extends BaseDialog {
    /**
     * Edit data the page describes; when it is null, onCreate logs and dismisses before touching
     * any view.
     */
    private final DataEditCenter makeupState;
    private final BeautyModeCallback callback;
    /**
     * Gates the how-to button: it shows only when this is true and tutorial data has an entry for
     * the look.
     */
    private final boolean canShowTutorialFlag;
    private final boolean allowShare;
    private final boolean showMakeupCam;
    private final boolean showHome;
    private final boolean showSkuList;
    /**
     * When true, tapping a feature opens the camera with that feature's SKU instead of an editor
     * panel, and face art rows are ignored.
     */
    private final boolean launchCamera;
    /**
     * When false, the before/after area is hidden on show and no bitmaps are built.
     */
    private final boolean loadOnShow;
    private final boolean showTitle;
    private final boolean showCloseButton;

    private View rootView;
    private View backButton;
    /**
     * Written by the background task in loadBeforeAfterImages and read on the main thread after it
     * succeeds; recycled and nulled in onStop.
     */
    private Bitmap beforeBitmap;
    private Bitmap afterBitmap;
    private TouchImageView beforeImageView;
    private TouchImageView afterImageView;

    /**
     * Set when the makeup data fetch in loadHowToTutorial completes.
     */
    private boolean hasTutorial;
    /**
     * Computed in setupBottomButtons before the look-type callback runs, because
     * updateBottomButtons reads it to decide whether the button bar stays visible.
     */
    private boolean showPurchaseAll;
    private DetailAdapter adapter;

    /**
     * Returns false for null data. Otherwise it returns true at the first edit item that passes
     * DataEditCenter.hasSku, and false only when none does.
     */
    /**
     * Whether the card that shares the look to the community may be offered: not while the app
     * runs as a brand's consultation kiosk, whose share targets come from the brand.
     */
    public static boolean isBcCardEnabled() {
        return !com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit.isEnabled();
    }

    public static boolean hasAnyPurchasable(DataEditCenter makeupData) {
        if(makeupData==null)
            return false;
        for (BeautyMode mode : makeupData.getModes()) {
            if (DataEditCenter.hasSku(makeupData.getEditItem(mode)))
                return true;
        }
        return false;
    }

    /**
     * Reads the edit data from EditorFacade at call time, so the answer follows whatever edit
     * session is current; missing current data gives false.
     */
    public static boolean hasCurrentSku() {
        DataEditCenter makeupData = EditorFacade.getCurrentEditData();
        return hasAnyPurchasable(makeupData);
    }

    /**
     * Runs the same check as hasCurrentSku: true means the current edits hold at least one item
     * with a SKU, not only that a look id is set.
     */
    public static boolean hasCurrentLook() {
        DataEditCenter makeupData = EditorFacade.getCurrentEditData();
        return hasAnyPurchasable(makeupData);
    }

    /**
     * Defaults: loadOnShow, cancelable and showCloseButton start true, every other flag starts
     * false, and the callback and dismiss listener start null.
     */
    public static final class Builder {
        private final Activity activity;
        private final DataEditCenter makeupState;
        private DialogInterface.OnDismissListener dismissListener;
        private BeautyModeCallback callback;
        private boolean canShowTutorialFlag;
        private boolean allowShare;
        private boolean showMakeupCam;
        private boolean showHome;
        private boolean showSkuList;
        private boolean launchCamera;
        private boolean loadOnShow = true;
        private boolean showTitle;
        private boolean cancelable = true;
        private boolean showCloseButton = true;

        /**
         * makeupState is not checked here; a null value is handled only once the dialog is
         * created.
         */
        public Builder(Activity activity, DataEditCenter makeupState) {
            this.activity = activity;
            this.makeupState = makeupState;
        }

        public Builder setDismissListener(DialogInterface.OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public Builder setCallback(BeautyModeCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setCanShowTutorialFlag(boolean canShowTutorialFlag) {
            this.canShowTutorialFlag = canShowTutorialFlag;
            return this;
        }

        public Builder setAllowShare(boolean allowShare) {
            this.allowShare = allowShare;
            return this;
        }

        public Builder setShowMakeupCam(boolean showMakeupCam) {
            this.showMakeupCam = showMakeupCam;
            return this;
        }

        public Builder setShowHome(boolean showHome) {
            this.showHome = showHome;
            return this;
        }

        public Builder setShowSkuList(boolean showSkuList) {
            this.showSkuList = showSkuList;
            return this;
        }

        public Builder setLaunchCamera(boolean launchCamera) {
            this.launchCamera = launchCamera;
            return this;
        }

        public Builder setLoadOnShow(boolean loadOnShow) {
            this.loadOnShow = loadOnShow;
            return this;
        }

        /**
         * Same as setDismissListener; whichever of the two is called last wins.
         */
        public Builder setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
            return setDismissListener(dismissListener);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Whether the back (close) button of the dialog is shown.
         */
        public Builder setShowCloseButton(boolean showCloseButton) {
            this.showCloseButton = showCloseButton;
            return this;
        }

        public Builder setShowTitle(boolean showTitle) {
            this.showTitle = showTitle;
            return this;
        }

        /**
         * Each call builds a new dialog from the builder's current values, so one builder can
         * produce several dialogs.
         */
        public DetailDialog build() {
            return new DetailDialog(this);
        }
    }

    /**
     * Copies every builder value; the layout resource goes to the base class, which supplies the
     * content view used in onCreate.
     */
    private DetailDialog(Builder builder) {
        super(builder.activity, R.layout.detail_dialog);

        setOnDismissListener(builder.dismissListener);
        callback = builder.callback;
        this.makeupState = builder.makeupState;
        this.canShowTutorialFlag = builder.canShowTutorialFlag;
        this.allowShare = builder.allowShare;
        this.showMakeupCam = builder.showMakeupCam;
        this.showHome = builder.showHome;
        this.showSkuList = builder.showSkuList;
        this.launchCamera = builder.launchCamera;
        this.loadOnShow = builder.loadOnShow;
        this.showTitle = builder.showTitle;
        this.showCloseButton = builder.showCloseButton;
        // Cancelable only governs cancellation paths that the key listener does not consume; the
        // back key is routed through the close button instead.
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Dismissing before any lookup keeps initViews and its helpers from dereferencing a null
        // state.
        if (makeupState == null) {
            Log.a("DetailDialog", new NullPointerException("mMakeupState == null"));
            dismiss();
            return;
        }

        rootView = getContentView();

        backButton = rootView.findViewById(R.id.details_back_button);
        beforeImageView = rootView.findViewById(R.id.details_before_image);
        afterImageView = rootView.findViewById(R.id.details_after_image);
        // Even when the button is hidden, the key listener still calls performClick on it, so the
        // back key keeps running closeListener.
        backButton.setOnClickListener(closeListener);
        backButton.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);

        // The key listener must be set here so that back presses go through the back button's
        // enabled check and closeListener.
        setOnKeyListener(keyListener);
        // fix resize when soft keyboard is shown
        ObjectUtils.b(getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Must run after rootView and the two image views are bound, since every setup step looks
        // views up from rootView.
        initViews();

        logShow();
    }

    /**
     * Sends one SHOW event each time the dialog is created.
     */
    private static void logShow() {
        new YMKDetailPageEvent.EventBuilder(YMKDetailPageEvent.Operation.SHOW).send();
    }

    /**
     * Every dismissal sends a BACK event, including those caused by image load failures, feature
     * taps and the null-state guard in onCreate.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        new YMKDetailPageEvent.EventBuilder(YMKDetailPageEvent.Operation.BACK).send();
    }

    /**
     * Clears the views before recycling so they never draw a recycled bitmap; nulling the fields
     * lets the next show build fresh ones.
     */
    @Override
    protected void onStop() {
        beforeImageView.setImageBitmap(null);
        afterImageView.setImageBitmap(null);

        if(beforeBitmap!=null) {
            beforeBitmap.recycle();
            beforeBitmap=null;
        }
        if(afterBitmap!=null) {
            afterBitmap.recycle();
            afterBitmap=null;
        }
        super.onStop();
    }

    /**
     * The tutorial lookup and title binding finish asynchronously, while the list and buttons are
     * set up at once; image loading waits for the show event so it starts only once the window is
     * up.
     */
    private void initViews() {
        loadHowToTutorial();
        bindTitle();
        setupRecycler();
        setupBottomButtons();

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (loadOnShow) {
                    loadBeforeAfterImages();
                } else {
                    hideBeforeAfter();
                }
            }
        });
    }

    /**
     * Invalid look ids skip binding and leave the layout's default title; the query result is
     * observed on the main thread because updateTitle changes views.
     */
    private void bindTitle() {
        if (!PanelDataCenter.isLookIdValid(makeupState.getLookGuid())) {
            return;
        }
        View titleContainer = rootView.findViewById(R.id.details_title_container);
        final TextView tvTitle = rootView.findViewById(R.id.details_title);
        final View tvTitleEditPen = rootView.findViewById(R.id.details_title_edit_pen);
        final View tvTitleEditBaseline = rootView.findViewById(R.id.details_title_edit_baseline);

        PanelDataCenter.queryLook(makeupState.getLookGuid())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lookData -> updateTitle(tvTitle, tvTitleEditPen, tvTitleEditBaseline, titleContainer, lookData));
    }

    private void updateTitle(final TextView tvTitle, final View tvTitleEditPen, final View tvTitleEditBaseline, final View titleContainer, final YMKPrimitiveData.LookData lookData) throws Exception {
        // The title text is set only when makeupState.isLookEnabled() holds.
        if (makeupState.isLookEnabled()) {
            tvTitle.setText(PanelDataCenter.getDisplayName(lookData));
            // The look-type callback decides whether the title can be renamed; only user-made
            // looks get the pen and tap-to-edit.
            PanelDataCenter.withLookType(
                    makeupState.getLookGuid(),
                    type -> bindLookTypeUi(tvTitleEditPen, tvTitleEditBaseline, lookData, tvTitle, titleContainer, type));
        }
    }

    /**
     * For non-user-made looks nothing is changed, so the pen, baseline and container click keep
     * their layout defaults.
     */
    private void bindLookTypeUi(View tvTitleEditPen, View tvTitleEditBaseline, YMKPrimitiveData.LookData lookData, TextView tvTitle, View titleContainer, PanelDataCenter.LookType look) throws Exception {
        if (isUsermadeLook(look)) {
            tvTitleEditPen.setVisibility(View.VISIBLE);
            tvTitleEditBaseline.setVisibility(View.VISIBLE);

            // onInput casts the input dialog's value to String; saveName stores it through the
            // parent class, updates the title text, and tells an EditViewActivity host which look
            // guid was renamed.
            final LooksImageAdapter.SaveNameCallback saveNameCallback = new LooksImageAdapter.SaveNameCallback(lookData) {
                @Override
                public void onInput(Object o) {
                    saveName((String) o);
                }

                @Override
                public void saveName(String value) {
                    super.saveName(value);
                    tvTitle.setText(value);

                    if (getHostActivity() instanceof EditViewActivity) {
                        EditViewActivity editViewActivity = (EditViewActivity) getHostActivity();
                        editViewActivity.onLookRenamed(makeupState.getLookGuid());
                    }
                }
            };

            // The host activity must implement ClickListenerFactory.Provider or this cast throws;
            // tapping opens an input dialog prefilled with the current display name.
            titleContainer.setOnClickListener(
                    ((ClickListenerFactory.Provider) getHostActivity()).
                            getClickListenerFactory().a(v -> SoftInputUtils.showInputDialog(getHostActivity(), PanelDataCenter.getDisplayName(lookData), saveNameCallback)));
        }
    }

    /**
     * Runs on AsyncTask.THREAD_POOL_EXECUTOR and reads the current image id's original state as
     * the before image and its session state as the after image. Each becomes a face-cropped
     * bitmap. The results reach the main thread through fields, and the callback then shows the
     * pair or dismisses. A busy session is opened first and closed in onFinally on both success
     * and failure.
     */
    private void loadBeforeAfterImages() {
        Callable<Void> task = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ImageStateProvider imageStateProvider = StatusManager.getInstance().getOrCreateImageState(StatusManager.getInstance().getImageId());

                beforeBitmap = createBitmap(imageStateProvider.getOriginalState().getImage());
                afterBitmap = createBitmap(imageStateProvider.getSessionState().getImage());
                return null;
            }

            // Allocates an ARGB_8888 bitmap at the holder's size, with float sizes truncated to
            // int, copies the pixels in and crops to the face. The full-size copy is recycled
            // afterwards, so only the crop survives. Example: a 3000 by 4000 image needs
            // 48,000,000 bytes for that temporary copy at 4 bytes per pixel.
            Bitmap createBitmap(ImageHolder imageHolder) {
                Bitmap bitmap = Bitmaps.a(
                        (int) imageHolder.getWidth(),
                        (int) imageHolder.getHeight(),
                        Bitmap.Config.ARGB_8888);
                imageHolder.copyToBitmap(bitmap);
                Bitmap stylizedBitmap = Stylist.cropToFace(bitmap, true);
                bitmap.recycle();
                return stylizedBitmap;
            }
        };

        // Wrapping the callable in a ListenableFutureTask lets the callback be attached before the
        // task is queued at the end of this method, so no completion can be missed.
        final ListenableFutureTask<Void> listenableFutureTask = ListenableFutureTask.create(task);
        // The host must be a BaseFragmentActivity or this cast throws.
        final BusySession activityWorker = ((BaseFragmentActivity) getHostActivity()).createSession(0L, 0);

        FutureCallbackAdapter<Void> futureCallback = new FutureCallbackAdapter<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                onImagesLoaded(aVoid);
            }

            private void onImagesLoaded(Void aVoid) {
                // Either bitmap missing dismisses the page rather than showing only half of the
                // comparison.
                if (beforeBitmap == null || afterBitmap == null) {
                    dismiss();
                    return;
                }
                showBeforeAfter();
            }

            @Override
            public void onFailure(Throwable t) {
                // Any exception from building either bitmap ends up here; the page is dismissed
                // and the busy session is still closed in onFinally.
                Log.e("DetailDialog", "initImage()", t);
                dismiss();
            }

            @Override
            public void onFinally() {
                activityWorker.close();
            }
        };

        // The callback is registered with CallingThread.MAIN, since showBeforeAfter and dismiss
        // work on views.
        FutureHelper.a(listenableFutureTask, PermissionChecker.a(
                PermissionChecker.a(getHostActivity()),
                futureCallback), CallingThread.MAIN);

        // enqueue the task
        AsyncTask.THREAD_POOL_EXECUTOR.execute(listenableFutureTask);
    }

    /**
     * Hides the image area and also the event barrier, which otherwise goes away only in
     * showBeforeAfter.
     */
    private void hideBeforeAfter() {
        rootView.findViewById(R.id.before_after_image).setVisibility(View.GONE);
        rootView.findViewById(R.id.event_barrier).setVisibility(View.GONE);
    }

    /**
     * A null or empty guid leaves the how-to button as laid out. Lookups lower-case the guid, so a
     * guid "ABC-12" matches the key "abc-12".
     */
    private void loadHowToTutorial() {
        if (TextUtils.isEmpty(makeupState.getLookGuid())) {
            return;
        }

        final View howToButton = rootView.findViewById(R.id.details_how_to_btn);
        FutureHelper.a(MakeupImageUtils.fetchMakeupData(),
                new FutureCallbackAdapter<Map<String, MakeupDataEntry>>() {
                    @Override
                    public void onSuccess(Map<String, MakeupDataEntry> makeupDataEntries) {
                        onTutorialsLoaded(makeupDataEntries);
                    }

                    private void onTutorialsLoaded(final Map<String, MakeupDataEntry> makeupDataEntries) {
                        // Both conditions are needed: with the flag false, the button stays hidden
                        // even when an entry exists.
                        hasTutorial = canShowTutorialFlag && makeupDataEntries.containsKey(makeupState.getLookGuid().toLowerCase());
                        howToButton.setVisibility(hasTutorial ? View.VISIBLE : View.GONE);
                        howToButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new YMKDetailPageEvent.EventBuilder(YMKDetailPageEvent.Operation.TUTORIAL).send();
                                // The entry is looked up again at click time; if it is absent, the
                                // tap only logs the TUTORIAL event.
                                MakeupDataEntry entry = makeupDataEntries.get(makeupState.getLookGuid().toLowerCase());
                                if (entry != null) {
                                    IntentHelper.openLookHowTo(getHostActivity(), entry.url);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Listeners are keyed by view type ordinal: PRODUCT rows go to purchaseListener and every
     * feature view type goes to itemTriggerListener. showSkuList decides whether the items are
     * enabled.
     */
    private void setupRecycler() {
        RecyclerView recycler = rootView.findViewById(R.id.look_details);
        adapter = new DetailAdapter(getHostActivity(), makeupState, showTitle);
        adapter.setItemsEnabled(showSkuList);
        recycler.setAdapter(adapter);

        adapter.setTriggerListener(DetailAdapter.ViewType.PRODUCT.ordinal(), purchaseListener);
        for (DetailAdapter.ViewType type : DetailAdapter.FEATURE_VIEW_TYPES) {
            adapter.setTriggerListener(type.ordinal(), itemTriggerListener);
        }
    }

    /**
     * showPurchaseAll must be set before the look-type callback reads it. Buy-all appears only
     * when neither the camera nor the home button was requested, the look is enabled and a
     * shopping URL exists for its guid.
     */
    private void setupBottomButtons() {
        View bottomButtonContainer = rootView.findViewById(R.id.details_bottom_button);
        View shareButton = rootView.findViewById(R.id.details_share_btn);
        View purchaseAllButton = rootView.findViewById(R.id.details_purchase_all_btn);
        View showMakeupButton = rootView.findViewById(R.id.details_makeup_cam_btn);
        View homeButton = rootView.findViewById(R.id.details_home_btn);

        showPurchaseAll = !showMakeupCam && !showHome && makeupState.isLookEnabled() && MakeupStoreShoppingHelper.hasShoppingUrl(makeupState.getLookGuid());

        // The container and share button visibility are settled inside this callback, while the
        // other three buttons are set right below.
        PanelDataCenter.withLookType(
                makeupState.getLookGuid(),
                look -> updateBottomButtons(bottomButtonContainer, shareButton, look));

        purchaseAllButton.setVisibility(showPurchaseAll ? View.VISIBLE : View.GONE);
        purchaseAllButton.setOnClickListener(purchaseAllListener);

        showMakeupButton.setVisibility(showMakeupCam ? View.VISIBLE : View.GONE);
        showMakeupButton.setOnClickListener(makeupCamListener);

        homeButton.setVisibility(showHome ? View.VISIBLE : View.GONE);
        homeButton.setOnClickListener(homeListener);
    }

    /**
     * The container hides only when none of the four buttons shows. Example: allowShare true on a
     * user-made look with the other flags false keeps it visible with only the share button.
     */
    private void updateBottomButtons(View bottomButtonContainer, View shareButton, PanelDataCenter.LookType look) throws Exception {
        boolean showShareButton = allowShare && isUsermadeLook(look);
        bottomButtonContainer.setVisibility(
                !showPurchaseAll && !showShareButton && !showMakeupCam && !showHome ? View.GONE : View.VISIBLE);
        shareButton.setVisibility(showShareButton ? View.VISIBLE : View.GONE);
        shareButton.setOnClickListener(shareListener);
    }

    private boolean isUsermadeLook(PanelDataCenter.LookType look) {
        return look == PanelDataCenter.LookType.USERMADE;
    }

    /**
     * The back button's clickable flag doubles as a one-shot guard: once a feature tap has been
     * handled, further feature taps are ignored.
     */
    private void setBackClickable(boolean clickable) {
        backButton.setClickable(clickable);
    }

    private boolean isBackClickable() {
        return backButton.isClickable();
    }

    /**
     * Each listener returns true, so the touched view's own onTouchEvent does not run. When zoom
     * is enabled, the event is passed to the other view's handleTouch so both images move
     * together.
     */
    private void showBeforeAfter() {
        beforeImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (beforeImageView.isZoomEnabled()) {
                    afterImageView.handleTouch(event, false);
                }
                return true;
            }
        });

        afterImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (afterImageView.isZoomEnabled()) {
                    beforeImageView.handleTouch(event, false);
                }
                return true;
            }
        });

        // The barrier stays up until the bitmaps are ready, then is removed in the same
        // main-thread pass that sets them.
        rootView.findViewById(R.id.event_barrier).setVisibility(View.GONE);
        beforeImageView.setImageBitmap(beforeBitmap);
        afterImageView.setImageBitmap(afterBitmap);
    }

    /**
     * Ignores the tap when an earlier tap already cleared the guard, or for a face art row in
     * camera mode. Otherwise it reports the mode to the callback, dismisses and clears the guard.
     * It then opens the camera with the SKU type and guid, or, in an EditViewActivity host, leaves
     * looks mode and opens the feature's panel.
     */
    private final ViewHolderFactories.ItemTriggerListener itemTriggerListener = new ViewHolderFactories.ItemTriggerListener() {
        @Override
        public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
            if (!isBackClickable() || isFaceArt(holder)) {
                return true;
            }

            DetailAdapter.DetailData data = adapter.getItemAt(holder.getItemPosition()).detail;

            if (callback != null) {
                callback.onModeSelected(data.getBeautyMode());
            }

            dismiss();
            // Clearing the guard right after dismiss blocks a second tap from starting another
            // camera or panel.
            setBackClickable(false);

            if(launchCamera){
                Intent hairDye = new Intent(getHostActivity(), CameraActivity.class);
                hairDye.putExtra("SkuType",data.getSkuMetadata().getSkuType());
                hairDye.putExtra("SkuGuid",data.getSkuMetadata().getSkuGuid());
                // KEEP_CURRENT_SETTING is passed as true together with the SKU extras when the
                // camera is launched.
                hairDye.putExtra("KEEP_CURRENT_SETTING", true);
                getHostActivity().startActivity(hairDye);
            } else if (getHostActivity() instanceof EditViewActivity) {
                EditViewActivity editViewActivity = (EditViewActivity) getHostActivity();
                editViewActivity.getClickListenerFactory().a(1L, TimeUnit.SECONDS, (View) null);
                editViewActivity.setLooksMode(false);
                editViewActivity.enterPanel(data.getBeautyMode().getMakeupMode(), data.getBeautyMode(), data.getItemSubType());
            }
            return true;
        }
        // Only true in camera mode, so face art rows stay tappable in the editor.
        private boolean isFaceArt(ViewHolderFactories.BaseViewHolder holder) {
            DetailAdapter.DetailData data = adapter.getItemAt(holder.getItemPosition()).detail;
            return launchCamera && data.getBeautyMode() == BeautyMode.FACE_ART;
        }
    };

    /**
     * SHARE_LOOK is logged before the connectivity check, so offline taps are counted too.
     * Offline, an alert is shown and the page stays open. Online, the host's intent extras are
     * copied and "Guid" is added with the look guid.
     */
    private final View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKDetailPageEvent.EventBuilder(YMKDetailPageEvent.Operation.SHARE_LOOK).send();

            if (!YMKNetworkAPI.isNetworkConnected()) {
                new AlertDialog.Builder(getHostActivity())
                        .setDefaultStyle()
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.dialog_Ok, null)
                        .show();
                return;
            }

            Intent intent = new Intent(getHostActivity(), LookSharingActivity.class);
            intent.putExtras(getHostActivity().getIntent());
            intent.putExtra("Guid", makeupState.getLookGuid());
            getHostActivity().startActivity(intent);
        }
    };

    /**
     * Opens the web viewer with the look's shopping URL; the button is visible only when a URL
     * existed at setup.
     */
    private final View.OnClickListener purchaseAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new YMKDetailPageEvent.EventBuilder(YMKDetailPageEvent.Operation.PURCHASE_ALL).send();

            Intent intent = new Intent(getHostActivity(), WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", MakeupStoreShoppingHelper.getShoppingUrl(makeupState.getLookGuid()));
            getHostActivity().startActivity(intent);
        }
    };

    /**
     * After dismissing, an EditViewActivity host in LOOKS mode refreshes its look state with null
     * state info.
     */
    private final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();

            if (StatusManager.getInstance().getMakeupMode() == MakeupMode.LOOKS && getHostActivity() instanceof EditViewActivity) {
                ((EditViewActivity) getHostActivity()).refreshLookState((ImageStateInfo) null);
            }
        }
    };

    /**
     * Starts the camera and finishes the host activity.
     */
    private final View.OnClickListener makeupCamListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            IntentHelper.launchCamera((Context) getHostActivity());
            getHostActivity().finish();
        }
    };

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing launcher instance forward and removes the
     * activities above it in the task; the host is then finished.
     */
    private final View.OnClickListener homeListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Activity activity = getHostActivity();
            Intent intent = new Intent(activity, LauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }
    };

    /**
     * While the back button is disabled, every key is swallowed. isEnabled is checked here, which
     * is a separate flag from the clickable guard. Back on ACTION_UP clicks the button; back
     * ACTION_DOWN and other keys return false and keep default handling.
     */
    private final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (!backButton.isEnabled()) {
                return true;
            }

            if (keyCode == android.view.KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP) {
                backButton.performClick();
                return true;
            }

            return false;
        }
    };

    /**
     * The row's visible button picks the event: purchase is checked first, then more info, and a
     * row showing neither returns false. The action follows a fixed order: community, shopping
     * cart, more info, free sample. When none applies, the event is still logged and true is
     * returned.
     */
    private final ViewHolderFactories.ItemTriggerListener purchaseListener = new ViewHolderFactories.ItemTriggerListener() {
        @Override
        public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
            YMKDetailPageEvent.EventBuilder builder;

            if (isVisible(holder, R.id.details_purchase)) {
                builder = new YMKDetailPageEvent.EventBuilder(YMKDetailPageEvent.Operation.PURCHASE);
            } else if (isVisible(holder, R.id.details_more_info)) {
                builder = new YMKDetailPageEvent.EventBuilder(YMKDetailPageEvent.Operation.MORE_INFO);
            } else {
                return false;
            }

            DetailAdapter.DetailData data = adapter.getItemAt(holder.getItemPosition()).detail;
            SkuUnit2.CachedItem cachedItem = data.getSkuUnit();

            builder.setSkuId(cachedItem.getSkuGuid()).send();
            ItemAction action = new GenericItemAction();

            if (cachedItem.hasCommunity()) {
                action.openCommunity(getHostActivity(), cachedItem);
            } else if (cachedItem.isPurchasable()) {
                action.openShoppingCart(getHostActivity(), cachedItem);
            } else if (cachedItem.hasMoreInfo()) {
                action.openMoreInfo(getHostActivity(), cachedItem);
            } else if (cachedItem.hasFreeSample()) {
                action.openFreeSample(getHostActivity(), cachedItem);
            }

            return true;
        }

        // A missing view or any visibility other than VISIBLE counts as not visible.
        boolean isVisible(ViewHolderFactories.BaseViewHolder holder, int viewId) {
            View view = holder.itemView.findViewById(viewId);
            return view != null && view.getVisibility() == View.VISIBLE;
        }
    };

    /**
     * Receives the tapped feature's beauty mode just before the dialog dismisses itself.
     */
    @FunctionalInterface
    public interface BeautyModeCallback {
        void onModeSelected(BeautyMode mode);
    }
}
