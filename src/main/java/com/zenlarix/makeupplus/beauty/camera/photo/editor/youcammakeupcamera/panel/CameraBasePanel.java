/*
 * Drives a live-camera makeup panel for one beauty mode, from inflation through animated entry to
 * exit. Each initUi rebinds views, builds a fresh SkuUnit2 and appends its pick to skuReadySignal,
 * so picks run one after another; it then sets the chrome for exclusive, intent-launched, meeting
 * or normal use. Startup waits for local SKU data through initLocalSku. Meanwhile DeeplinkHandler
 * turns SkuType extras into a SkuIntentStatus and then saves a selection, applies a stored SKU, or
 * downloads SKUs and SKU sets before afterSkuReady or afterSkuFailed rebuild the panel. Effects
 * are built on a camera executor, and selections feed tryout events and consultation control
 * messages.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.CLFlurryAgentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.EventHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMK1To1TryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKHairCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.Result;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuRequestConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuSetUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IapStore;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.MakeupMessage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.ServerMessage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.unit.PanelAnimationUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ItemBase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.AppContext;
import com.pf.common.checks.NullChecks;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.FutureCallbackBase;
import com.pf.common.futures.FutureCallbacks;
import com.pf.common.futures.FutureHelper;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.rx.RxUtils;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.IterableUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.SessionIdProvider;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ThrowableUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.template.ItemTemplate;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;
import w.dialogs.BackPressListener;

/**
 * Subclasses supply the adapters, panel height, updateSelection, createApplyTask and
 * getSelectedLook, while this class fixes the lifecycle order. onCreateView inflates a hidden
 * root, and onActivityCreated reads the intent and starts initUi. initPanelAnimationUnit shows the
 * root only after its next layout. The panel is also the SkuUnit2 index listener, so showing or
 * hiding the SKU panel toggles the camera chrome through onIndexChanged.
 */
abstract public class CameraBasePanel extends BaseMakeupPanel implements EffectPanelCallback, SkuUnit2.IndexListener, CloseablePanel {
    private static final String TAG = "CameraBasePanel";

    @Deprecated
    final ClickListenerFactory busyTracker = new ClickListenerFactory();

    /**
     * Holds the busy session that setupBackPressHandler installs while a deeplink loads. It is
     * closed when the rebuild from afterSkuReady or afterSkuFailed ends, on a fling, on the
     * session's own back press and before a FACE_CONTOUR redirect.
     */
    private final SessionSlot busySession = new SessionSlot();
    /**
     * Never null, because setEnterRunnable maps null to a no-op. It runs directly when
     * clickCloseButton finds no close listener, and is otherwise handed to animationUnit.exit.
     */
    private Runnable onEnterRunnable = Runnables.doNothing();
    /**
     * A bare Intent has no extras, so parseIntent gives it an invalid status. deeplinkHandler
     * points here until onActivityCreated replaces it with a handler built from the activity's
     * intent.
     */
    final DeeplinkHandler initialDeeplink = new DeeplinkHandler(new Intent(), BeautyMode.UNDEFINED);
    DeeplinkHandler deeplinkHandler = initialDeeplink;

    /**
     * Returns true to consume every touch. It is set on the color container so touches on that
     * container are not passed on as unhandled.
     */
    protected final View.OnTouchListener touchBlocker = (view, event) -> true;

    View closeButtonContainer;
    ImageView watermarkView;
    ViewUtils exclusiveBackIcon;
    ViewUtils normalBackIcon;

    private View rootView;
    private PanelAnimationUnit animationUnit;
    private RecyclerView colorGridView;

    /**
     * Only read by onResume, as the needToApplyFromIntent argument when the panel rebuilds after
     * exclusive mode ended.
     */
    private boolean needsResume;
    protected boolean skipInit;

    /**
     * False while local SKU data is awaited. initSkuUnit treats false as a reason to skip picking,
     * so an initUi that runs before markLocalSkuDone builds the unit but never calls initPicked.
     */
    private boolean localSkuReady;
    protected boolean fromIntent;
    protected boolean isExternalEntry;
    /**
     * Snapshot of ExclusiveModeUnit.isActive() from the last initUiAfterSkuReady. onResume
     * compares it with the current state to notice that exclusive mode ended while the panel was
     * paused.
     */
    private boolean isExclusiveMode;

    protected SkuUnit2 skuUnit;
    public final LiveMakeupItem consultationState = new LiveMakeupItem(this);
    /**
     * Both flags are read once in onActivityCreated from the intent. Either one forces the
     * exclusive chrome in initUiAfterSkuReady, and in onIndexChanged it limits hiding to the media
     * button container. restrictedStyle also locks the SkuUnit2 builder.
     */
    private boolean restrictedStyle;
    private boolean exclusiveStyle;
    /**
     * Tail of the chain that each initSkuUnit extends and caches. Starting from
     * Single.just(false), a later initUi's pick subscribes only after the earlier links emit, and
     * the cache keeps finished links from running again.
     */
    private Single<Boolean> skuReadySignal = Single.just(false);
    /**
     * Last index from onIndexChanged, compared against View.VISIBLE by handleBack. Because it
     * starts at GONE, a back press before any index event falls through to the exclusive-mode exit
     * or the close button.
     */
    private int visibilityFlag = View.GONE;

    /**
     * Passes only while no animation unit exists. loadLocalSku's success, afterSkuFailed and
     * applyUrl use it so a panel that already animated in is not set up again. applyIntentSku and
     * the downloaded-deeplink path pass ALWAYS_PASS instead.
     */
    private final ActivityUtils.EffectTask animationIdle = new ActivityUtils.EffectTask() {
        @Override
        public boolean pass() {
            return animationUnit == null;
        }
    };

    /**
     * Runs at the start of every initUi, so it must tolerate repeats. If it throws, initUi returns
     * that error as a failed Single and opens no busy session.
     */
    protected void initViews() {
        closeButtonContainer = findView(R.id.livePanelCloseBtnContainer);
        findView(R.id.liveColorContainerView).setOnTouchListener(touchBlocker);
        watermarkView = (ImageView) findView(R.id.exclusive_mode_watermark);
        exclusiveBackIcon = ViewUtils.a(getActivity(), watermarkView, R.id.exclusiveModeCameraBackIcon);
        normalBackIcon = ViewUtils.a(getActivity(), R.id.cameraMediaButtons, closeButtonContainer, R.id.cameraBackIcon);
        initNewColorPicker();
        initColorPickerStub();
    }
    /**
     * Shows the new color picker controls only during an active color picker SKU session. Making
     * the ViewStub visible inflates it, so the close button and back view looked up afterwards
     * exist only from then on. On a later initUi the stub has already been replaced in the
     * hierarchy, findView returns null and the method returns before rebinding. The close button
     * container is shrunk to 0 by 0 rather than hidden.
     */
    private void initNewColorPicker() {
        if (!SkuDownloader.ColorPickerSkuDownloader.isSessionActive()) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final ViewStub stub = (ViewStub) findView(R.id.editingNewColorPickerButtonContainerStub);

        if (activity == null || stub == null) {
            return;
        }

        stub.setVisibility(View.VISIBLE);

        findView(R.id.editingNewColorPickerCloseButton)
                .setOnClickListener(v -> CameraBasePanel.onColorPickerClose(activity, v));

        final View backView = findView(R.id.color_picker_camera_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this::onCameraBackClick);

        for (View view : ViewUtils.a(getView(), R.id.livePanelCloseBtnContainer)) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = 0;
            layoutParams.width = 0;
            view.setLayoutParams(layoutParams);
        }
    }

    private static void onColorPickerClose(final BaseFragmentActivity activity, final View view) {
        ColorPickerUnit.showLeaveConfirmation(activity);
    }

    private void onCameraBackClick(final View view) {
        openEditActivity();
    }

    /**
     * The older picker stub is shown only for a color picker quick launch with no active session.
     * initNewColorPicker needs an active session, so the two picker entries are never both
     * inflated by one initUi.
     */
    private void initColorPickerStub() {
        if (QuickLaunchPreferenceHelper.isColorPickerQuickLaunch()
                && !SkuDownloader.ColorPickerSkuDownloader.isSessionActive()) {
            final ViewStub stub = (ViewStub) findView(R.id.editingColorPickerButtonStub);
            if (stub != null) {
                stub.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With filter SKUs, the edit screen gets only the feature type and the selected look's SKU set
     * guid. Otherwise it gets the exact SKU guid, SKU type, palette and pattern from
     * getSelectedLook(). The returned listener is used without a null check, so a look must be
     * available whenever this runs.
     */
    protected void openEditActivity() {
        final DataEditCenter.EditCenterListener listener = getSelectedLook();
        Intent intent;

        if (ColorPickerUnit.hasFilterSkus()) {
            intent = new Intent(getContext(), EditViewActivity.class)
                    .putExtra("COLOR_PICKER_SKU_TYPE", getBeautyMode().getFeatureType().toString())
                    .putExtra("COLOR_PICKER_SKU_SET_ID", listener.getSkuSetGuid());
        } else {
            intent = new Intent(getContext(), EditViewActivity.class)
                    .putExtra("COLOR_PICKER_SKU_ID", listener.getSkuMetadata().getGuid())
                    .putExtra("COLOR_PICKER_SKU_TYPE", listener.getSkuMetadata().getType())
                    .putExtra("COLOR_PICKER_PALETTE_ID", listener.getPaletteGuid())
                    .putExtra("COLOR_PICKER_PATTERN_ID", listener.getPatternGuid());
        }

        startActivity(intent);
    }

    /**
     * Fills the exclusive-mode action bar with one item copied from the selected palette, or from
     * the selected pattern in template mode. It returns without changes when the adapter is null,
     * its selection is -1, or ActivityUtils.b(getActivity()) is false. Outside exclusive mode the
     * container is only hidden.
     */
    protected void initActionButtons() {
        ItemBase brandItem;

        if (SkuTemplateUtils.isTemplateMode(getBeautyMode())) {
            brandItem = getPatternAdapter();
        } else {
            brandItem = getPaletteAdapter();
        }

        if (brandItem == null || brandItem.getSelectedPosition() == -1) {
            return;
        }

        if (!ActivityUtils.b(getActivity())) {
            return;
        }

        final RecyclerView actionButtonContainer = (RecyclerView) findView(R.id.exclusive_mode_action_button_container);

        if (!ExclusiveModeUnit.isActive()) {
            actionButtonContainer.setVisibility(View.GONE);
            return;
        }

        actionButtonContainer.setVisibility(View.VISIBLE);

        final ViewHolderFactories.ViewTypeFactory<ItemBase.ItemViewHolder> typeFactory = new ViewHolderFactories.ViewTypeFactory<ItemBase.ItemViewHolder>() {
            @Override
            public ItemBase.ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Barcode mode swaps the whole row layout. The mode is read when each holder is
                // created, not when the adapter is built.
                int layoutId = ExclusiveModeUnit.isBarcodeMode() ? R.layout.unit_barcode_exclusive_mode_action_button : R.layout.unit_exclusive_mode_action_button;
                return new ItemBase.ItemViewHolder(inflater.inflate(layoutId, parent, false));
            }
        };

        final ItemBase.BaseItem item = (ItemBase.BaseItem) brandItem.getItemAt(brandItem.getSelectedPosition());
        ItemBase<ItemBase.BaseItem, ItemBase.ItemViewHolder> adapter = new ItemBase<ItemBase.BaseItem, ItemBase.ItemViewHolder>(getActivity(), Collections.singletonList(typeFactory)) {
            @Override
            public void onBindViewHolder(ItemBase.ItemViewHolder viewHolder, int position) {
                super.onBindViewHolder(viewHolder, position);

                // In barcode mode the row and its scan button are forced visible. Otherwise the
                // container takes the item button container's visibility as it stands after
                // super.onBindViewHolder.
                if (ExclusiveModeUnit.isBarcodeMode()) {
                    actionButtonContainer.setVisibility(View.VISIBLE);
                    viewHolder.itemView.findViewById(R.id.item_button_container).setVisibility(View.VISIBLE);
                    viewHolder.itemView.findViewById(R.id.item_scan_new_product_button).setOnClickListener(this::onScanProductClick);
                } else {
                    actionButtonContainer.setVisibility(viewHolder.itemView.findViewById(R.id.item_button_container).getVisibility());
                }
            }

            private void onScanProductClick(final View view) {
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.SCAN_PRODUCT, cameraView.getMode(), cameraView.getTabCategory()).send();
                startBarcodeActivity();
            }

            // Only the six listed extras of the launching intent are copied, each only when
            // non-empty. With SourceType "x" and StoreID "y", the URI from ExclusiveModeUnit.getBarcodeActionUri()
            // gets SourceType=x and StoreID=y added as query parameters.
            private void startBarcodeActivity() {
                final Activity activity = getActivity();

                // When PermissionChecker.a(activity).pass() is false, nothing is launched.
                if (!PermissionChecker.a(activity).pass()) {
                    return;
                }

                try {
                    final Intent intent = activity.getIntent();
                    final Uri.Builder uriBuilder = ExclusiveModeUnit.getBarcodeActionUri().buildUpon();
                    if (!TextUtils.isEmpty(intent.getStringExtra("SourceType"))) {
                        uriBuilder.appendQueryParameter("SourceType", intent.getStringExtra("SourceType"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("SourceId"))) {
                        uriBuilder.appendQueryParameter("SourceId", intent.getStringExtra("SourceId"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("format"))) {
                        uriBuilder.appendQueryParameter("format", intent.getStringExtra("format"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("CampaignID"))) {
                        uriBuilder.appendQueryParameter("CampaignID", intent.getStringExtra("CampaignID"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("StoreID"))) {
                        uriBuilder.appendQueryParameter("StoreID", intent.getStringExtra("StoreID"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("CustomerID"))) {
                        uriBuilder.appendQueryParameter("CustomerID", intent.getStringExtra("CustomerID"));
                    }

                    Uri uri = uriBuilder.build();
                    Log.b(TAG, "startBarcodeActivity(): barcode uri = " + uri);

                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // When no activity handles the URI, a toast names the barcode URI and the
                    // exception goes no further.
                    ToastUtils.a(("Can not direct to ") + ExclusiveModeUnit.getBarcodeActionUri());
                }
            }
        };

        // The copy gets a fresh ItemTemplate and false for the flag argument. getCachedItem still
        // delegates to the selected item, so the buy-now widget works on the original cached SKU
        // data.
        adapter.replaceItems(Collections.singletonList(new ItemBase.BaseItem(item.getGuid(), new ItemTemplate(), item.getThumbnail(), item.getName(), false, item.getTag()) {
            @Override
            public SkuUnit2.CachedItem<?> getCachedItem() {
                return item.getCachedItem();
            }
        }));

        // Only sends analytics. Hair cam sources report YMKHairCamEvent BUY_NOW, and other sources
        // report a live cam event with the camera's mode and tab. Nothing is sent once the
        // fragment has no activity.
        final Runnable buyNowRunnable = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (CameraCtrl.isHairCamSource(getActivity().getIntent())) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.BUY_NOW).send();
                    } else {
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.BUY_NOW, cameraView.getMode(), cameraView.getTabCategory()).send();
                    }
                }
            }
        };
        // A plain SkuUnit over the panel of skuUnit attaches the buy-now widget, so skuUnit must
        // already be built by initSkuUnit. Selecting position 0 after setting the adapter marks
        // the only row selected.
        SkuUnit baseUnit = new SkuUnit(skuUnit.getPanel());
        baseUnit.attachWidgetFull(adapter, buyNowRunnable, null, getItemSubType());
        actionButtonContainer.setAdapter(adapter);
        adapter.setSelectedPosition(0);
    }

    /**
     * Valid only after initSkuUnit has assigned skuUnit and the unit holds a SKU.
     */
    public final String getSkuGuid() {
        return skuUnit.getSku().getGuid();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        DebugTrace.TraceSection section = DebugTrace.begin(TAG, "inflate");
        Log.b(TAG, "onCreateView");
        rootView = inflater.inflate(getLayoutId(), container, false);
        section.close();
        // The root starts invisible. The layout callback in initPanelAnimationUnit makes it
        // visible right before doEnter, so the panel is not seen before its entry animation
        // starts.
        rootView.setVisibility(View.INVISIBLE);
        return rootView;
    }

    /**
     * Whether onResume re-initializes the panel with the intent's selection applied.
     */
    public void setNeedsResume(boolean needsResume) {
        this.needsResume = needsResume;
    }

    @Override
    public void onResume() {
        DebugTrace.TraceSection section = DebugTrace.begin(TAG, "onResume");
        Log.b(TAG, "onResume");
        super.onResume();
        // Lets the SKU listener follow the panel's resume; onPause makes the matching onPanelPause
        // call.
        getSkuListener().onPanelResume();

        // Exclusive mode was active at the last build but has since ended. The mode's registry
        // entry is reset and the panel is rebuilt from the registry, with needsResume deciding
        // whether the intent selection is applied. Errors are only logged.
        if (isExclusiveMode && !ExclusiveModeUnit.isActive()) {
            BeautyEffectRegistry.b().resetMode(getBeautyMode());
            initUi(this.needsResume, TemplateData.fromRegistry(BeautyEffectRegistry.b(), getBeautyMode(), getItemSubType()))
                    .subscribe(Functions.emptyConsumer(), e -> Log.e(TAG, "onResume() to leave Exclusive mode", e));
        }
        section.close();
    }

    @Override
    public void onPause() {
        super.onPause();

        getSkuListener().onPanelPause();
    }

    /**
     * Creates the animation unit and plays the entry once. The task and activity checks come
     * first, then the close listener is wired and prepareEnter runs with getPanelHeight(). The
     * enter is posted only after the next layout of contentView. The layout listener removes
     * itself, so a single layout pass yields a single entry, and the posted runnable is wrapped
     * with resumeFilter().
     */
    private void initPanelAnimationUnit(final View contentView, final ActivityUtils.EffectTask task) {
        DebugTrace.TraceSection section1 = DebugTrace.begin(TAG, "initPanelAnimationUnit");
        Log.b(TAG, "initPanelAnimationUnit");
        if (!task.pass()) {
            return;
        }

        if (!ActivityUtils.b(getActivity())) {
            return;
        }

        productInfoUnit.hideInfo();

        animationUnit = new PanelAnimationUnit(getActivity(), contentView);
        closeButtonContainer.setOnClickListener(PermissionChecker.a(
                PermissionChecker.a(
                        PermissionChecker.a(getActivity()),
                        PermissionChecker.a(this)),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener clears itself so a second tap cannot start another exit.
                        // The WITHOUT_BOTTOM_CONTAINER extra picks the exit style, and the style
                        // is treated as false when extras are null.
                        view.setOnClickListener(null);
                        if (getActivity() != null) {
                            Bundle extras = getActivity().getIntent().getExtras();
                            animationUnit.exit(getPanelHeight(), onEnterRunnable, extras != null && extras.getBoolean("WITHOUT_BOTTOM_CONTAINER", false));
                        }
                        productInfoUnit.hideInfo();
                        consultationState.onPanelClosed();
                    }
                }));
        animationUnit.prepareEnter(getPanelHeight());

        Log.b(TAG, "initPanelAnimationUnit register OnLayoutChangeListener");
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.b(TAG, "initPanelAnimationUnit onLayoutChange");
                view.removeOnLayoutChangeListener(this);
                Globals.post(PermissionChecker.a(resumeFilter(), new Runnable() {
                    @Override
                    public void run() {
                        Log.b(TAG, "initPanelAnimationUnit triggerAnimationDoEnter");
                        rootView.setVisibility(View.VISIBLE);
                        doEnter();
                    }
                }));
            }
        });
        section1.close();
    }

    /**
     * Combines the PermissionChecker.a results for the activity and this fragment. Both the
     * delayed enter and its completion runnable are wrapped with it.
     */
    private ActivityUtils.EffectTask resumeFilter() {
        return PermissionChecker.a(
                PermissionChecker.a(getActivity()),
                PermissionChecker.a(this));
    }

    /**
     * Returns at once after onDestroy has cleared animationUnit. The
     * WITHOUT_BOTTOM_CONTAINER_ENTER extra is read through null checks on activity, intent and
     * extras, and counts as false when any of them is missing. When the entry finishes, the series
     * state and consultation state are updated before onPanelAnimated runs.
     */
    private void doEnter() {
        if (animationUnit == null) {
            return;
        }

        final boolean enterWithoutContainer = getActivity() != null && getActivity().getIntent() != null &&
                getActivity().getIntent().getExtras() != null &&
                getActivity().getIntent().getExtras().getBoolean("WITHOUT_BOTTOM_CONTAINER_ENTER", false);

        DebugTrace.TraceSection section = DebugTrace.begin(TAG, "doEnter");
        animationUnit.enter(getPanelHeight(), PermissionChecker.a(resumeFilter(), new Runnable() {
            @Override
            public void run() {
                DebugTrace.TraceSection section = DebugTrace.begin(TAG, "onEnterRunnable");
                updateSeriesState(skuUnit);
                consultationState.onPanelEntered();
                onPanelAnimated();
                section.close();
            }
        }), enterWithoutContainer);
        section.close();
    }

    @Override
    protected void onPanelAnimated() {
        super.onPanelAnimated();
        // The SKU panel is refreshed only when isHangUpPassed() holds and skuUnit has been built.
        if (isHangUpPassed() && skuUnit != null) {
            skuUnit.updatePanel();
        }
    }

    /**
     * Passes a panel height change on to the animation unit. This does nothing before
     * initPanelAnimationUnit or after onDestroy.
     */
    final void hideAnimation() {
        if (animationUnit != null) {
            animationUnit.triggerLayoutHeightChanged(getPanelHeight());
        }
    }

    /**
     * Stored for onActivityCreated, where it becomes the needToApplyFromIntent argument of the
     * first initUi, so it must be set before the activity is created.
     */
    public void setSkipInit(final boolean skipInit) {
        this.skipInit = skipInit;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        DebugTrace.TraceSection section = DebugTrace.begin(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        fromIntent = CameraCtrl.isLivePreview(NullChecks.b(getActivity()).getIntent());
        isExternalEntry = CameraCtrl.isFromDeepLink(NullChecks.b(getActivity()).getIntent());
        restrictedStyle = CameraCtrl.isRestrictedMode(getActivity().getIntent());
        exclusiveStyle = CameraCtrl.isSponsoredMode(getActivity().getIntent());
        // The new handler replaces initialDeeplink. A valid deeplink that needs no apply skips
        // initLocalSku, because handleIntent then starts its own local wait or download. Otherwise
        // initLocalSku runs with isReady() as its apply flag, which is true only for a valid
        // Perfect-id deeplink.
        deeplinkHandler = new DeeplinkHandler(getActivity().getIntent(), getBeautyMode());
        if (!deeplinkHandler.shouldReturnEarly()) {
            initLocalSku(deeplinkHandler.isReady());
        }
        // This first build does not wait for local SKUs. If localSkuReady is false, initSkuUnit
        // skips picking and applyIntentSku receives false, which leaves the entry to loadLocalSku.
        initUi(skipInit, TemplateData.fromRegistry(BeautyEffectRegistry.b(), getBeautyMode(), getItemSubType()))
                .subscribe(this::applyIntentSku, e -> Log.e(TAG, "onActivityCreated()", e));
        section.close();
    }

    /**
     * ready is true only when initAfterSkuUnit ran initPicked. Only then is the entry set up,
     * using ALWAYS_PASS as the task.
     */
    private void applyIntentSku(final Boolean ready) throws Exception {
        if (ready) {
            initPanelAnimationUnit(rootView, ActivityUtils.EffectTask.ALWAYS_PASS);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the unit turns doEnter and hideAnimation into no-ops and lets animationIdle
        // pass again.
        animationUnit = null;
        super.onDestroy();
    }

    /**
     * During a color picker quick launch, a fling opens the edit screen instead. Otherwise the
     * deeplink busy session is closed, and the fling is allowed unless leaveExclusiveMode() has
     * just left exclusive mode.
     */
    @Override
    public boolean isFlingEnabled() {
        if (QuickLaunchPreferenceHelper.isColorPickerQuickLaunch()) {
            openEditActivity();
            return true;
        }

        busySession.session.close();

        return !leaveExclusiveMode();
    }

    /**
     * Returns true when the back press is consumed. Checks run in order: a quick launch swallows
     * it, a visible SKU panel is hidden, exclusive mode is left, and otherwise the close button is
     * clicked. The last two cases return false.
     */
    public final boolean handleBack() {
        if (QuickLaunchPreferenceHelper.isColorPickerQuickLaunch()) {
            return true;
        }

        if (visibilityFlag == View.VISIBLE) {
            skuUnit.hidePanel();
            return true;
        }

        if (leaveExclusiveMode()) {
            return false;
        }

        clickCloseButton();
        return false;
    }

    /**
     * Returns true whenever exclusive mode is on and the activity is usable, even when nothing
     * handles the URI and only a toast is shown. ExclusiveModeUnit.reset() runs only after a
     * successful start.
     */
    private boolean leaveExclusiveMode() {
        if (!ExclusiveModeUnit.isActive()) {
            return false;
        }

        final Activity activity = getActivity();

        if (!ActivityUtils.b(activity)) {
            return false;
        }

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, ExclusiveModeUnit.getBackUri()));
            ExclusiveModeUnit.reset();
        } catch (ActivityNotFoundException e) {
            ToastUtils.a(("Can not direct to ") + ExclusiveModeUnit.getBackUri());
        }

        return true;
    }

    public final void setEnterRunnable(Runnable runnable) {
        onEnterRunnable = (runnable == null) ? Runnables.doNothing() : runnable;
    }

    /**
     * The close listener from initPanelAnimationUnit clears itself when used. A second call
     * therefore finds no listener and runs onEnterRunnable directly instead of replaying the exit
     * animation.
     */
    public final void clickCloseButton() {
        if (closeButtonContainer != null && closeButtonContainer.hasOnClickListeners()) {
            closeButtonContainer.callOnClick();
        } else {
            onEnterRunnable.run();
        }
    }

    void applySkuMetadata(final SkuMetadata metadata) {
        skuUnit.setSku(metadata);
    }

    /**
     * Rebuilds the panel and returns a Single that emits true only when this run initialized the
     * picked item. The busy session opens before the SKU work and closes in doFinally on success,
     * error or disposal. skuUnit is replaced on each call, and if initViews throws, nothing after
     * it runs.
     */
    Single<Boolean> initUi(final boolean needToApplyFromIntent, TemplateData templateData) {
        Log.b(TAG, "init needToApplyFromIntent: " + needToApplyFromIntent, new NotAnError());

        DebugTrace.TraceSection section1 = DebugTrace.begin(TAG, "initUI");
        try {
            initViews();
        } catch (Throwable e) {
            return Single.error(e);
        }
        section1.close();

        DebugTrace.TraceSection section2 = DebugTrace.begin(TAG, "initRecyclerView");
        initColorGridView();
        section2.close();

        DebugTrace.TraceSection section3 = DebugTrace.begin(TAG, "showBusyIndicator");
        final BusySession busy = getBusySession();
        section3.close();

        return initSkuUnit(templateData)
                .map(skuInitDone -> this.initAfterSkuUnit(needToApplyFromIntent, skuInitDone))
                .doFinally(() -> CameraBasePanel.closeBusySession(busy));
    }

    /**
     * skuInitDone actually carries finishSkuInit's skipInit, so the result is inverted: true means
     * picking was deferred and false is returned, while false runs initPicked and returns true.
     * For example, with localSkuReady false, skipInit is true, initPicked is skipped, and
     * applyIntentSku does not animate.
     */
    private Boolean initAfterSkuUnit(boolean needToApplyFromIntent, Boolean skuInitDone) throws Exception {
        DebugTrace.TraceSection section = DebugTrace.begin(TAG, "initUIAfterSkuUnitReady");
        initUiAfterSkuReady();
        section.close();

        if (skuInitDone) {
            return false;
        }

        DebugTrace.TraceSection trace2 = DebugTrace.begin(TAG, "initPicked");
        Log.b(TAG, "begin initPicked");
        initPicked(needToApplyFromIntent);
        Log.b(TAG, "finish initPicked");
        trace2.close();
        return true;
    }

    private static void closeBusySession(BusySession busy) throws Exception {
        DebugTrace.TraceSection section4 = DebugTrace.begin(TAG, "busySession.close");
        busy.close();
        section4.close();
    }



    /**
     * When local SKUs are already loaded, only the flag is set. Otherwise a busy session stays
     * open until the wait ends. Wait errors are logged and then swallowed by onErrorComplete, so
     * loadLocalSku still rebuilds the panel after a failure.
     */
    private void initLocalSku(boolean needToApplyFromIntent) {
        Log.b(TAG, "initLocalSku()");
        localSkuReady = false;

        if (SkuManager2.getInstance().isLocalSkuReady()) {
            Log.b(TAG, "initLocalSku already finish, don't wait for sku");
            localSkuReady = true;
        } else {
            final BusySession busy = getBusySession();
            createLocalSkuCompletable()
                    .doOnError(CameraBasePanel::logLocalSkuError)
                    .onErrorComplete()
                    .andThen(Completable.fromAction(() -> loadLocalSku(needToApplyFromIntent)))
                    .doFinally(busy::close)
                    .subscribe(Functions.EMPTY_ACTION, CameraBasePanel::logLocalSkuError);
        }
    }

    private void loadLocalSku(boolean needToApplyFromIntent) throws Exception {
        // The rebuild is skipped when PermissionChecker.a(this).pass() is false. On success the
        // entry uses animationIdle, so a panel that already has an animation unit is not set up
        // again.
        if (PermissionChecker.a(this).pass()) {
            initUi(needToApplyFromIntent, TemplateData.fromRegistry(BeautyEffectRegistry.b(), getBeautyMode(), getItemSubType()))
                    .subscribe(this::onLocalSkuLoaded, CameraBasePanel::logLocalSkuError);
        }
    }

    private void onLocalSkuLoaded(Boolean skuInitCompleted) throws Exception {
        initPanelAnimationUnit(rootView, animationIdle);
    }

    private static void logLocalSkuError(Throwable e) throws Exception {
        Log.e(TAG, "createInitLocalSkuCompletable", e);
    }

    /**
     * Resets localSkuReady to false as soon as it is built, even when SKUs are already loaded. The
     * flag is set back only in doOnComplete, which observeOn delivers on the main thread, so any
     * initSkuUnit between those two points skips picking. The wait is keyed by the mode's feature
     * type and SessionIdProvider.a().
     */
    private Completable createLocalSkuCompletable() {
        Log.b(TAG, "begin initLocalSkuOnce");
        Completable task = Completable.complete();
        localSkuReady = false;

        if (!SkuManager2.getInstance().isLocalSkuReady()) {
            task = SkuManager2.getInstance().waitForLocalSku(getBeautyMode().getFeatureType().toString(), SessionIdProvider.a());
        }

        return task.observeOn(AndroidSchedulers.mainThread()).doOnComplete(this::markLocalSkuDone);
    }

    private void markLocalSkuDone() throws Exception {
        localSkuReady = true;
        Log.b(TAG, "initLocalSkuOnce complete");
    }

    /**
     * Rebuilds from the registry without applying the intent, and ignores both the result and any
     * error.
     */
    @Override
    public void refreshUi() {
        initUi(false, TemplateData.fromRegistry(BeautyEffectRegistry.b(), getBeautyMode(), getItemSubType())).subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
    }

    /**
     * Refreshes the SKU panel, hides the product text, then rebuilds the action bar from the
     * current selection. skuUnit must already exist.
     */
    protected void refreshExclusiveViews() {
        skuUnit.refreshPanel();
        productInfoUnit.hideTextInfo();
        initActionButtons();
    }

    /**
     * Chrome priority runs from exclusive mode or the sponsored and restricted intent styles, to
     * an intent-launched preview, to a meeting, to normal. The series listener also calls this, so
     * the chrome follows each series change.
     */
    protected void initUiAfterSkuReady() {
        Log.b(TAG, "begin initUIAfterSkuUnitReady");
        isExclusiveMode = ExclusiveModeUnit.isActive();
        if (isExclusiveMode || exclusiveStyle || restrictedStyle) {
            showExclusiveUi();
        } else if (fromIntent) {
            showMediaButtons();
        } else if (hasMeetingInfo) {
            hideCloseButton();
        } else {
            showNormalUi();
        }
        Log.b(TAG, "finish initUIAfterSkuUnitReady");
    }

    protected void showExclusiveUi() {
        exclusiveBackIcon.a(View.VISIBLE);
        normalBackIcon.a(View.GONE);

        // The watermark depends on the current SKU guid, so this reads skuUnit and must run after
        // the unit is built.
        watermarkView.setImageURI(ExclusiveModeUnit.getWaterMarkUri(skuUnit.getSku().getGuid()));
    }

    protected void showMediaButtons() {
        ViewUtils.a(getActivity(), R.id.cameraMediaButtons, closeButtonContainer).a(View.GONE);
    }

    protected void hideCloseButton() {
        closeButtonContainer.setVisibility(View.GONE);
    }

    protected void showNormalUi() {
        normalBackIcon.a(View.VISIBLE);
        exclusiveBackIcon.a(View.GONE);
        watermarkView.setImageURI(null);
    }

    abstract public void onSkuChanged();

    /**
     * Hook that receives the new series metadata from the series listener and from finishSkuInit;
     * it does nothing here.
     */
    void onSeriesSelected(SkuMetadata metadata) {

    }

    /**
     * Runs once the sku unit is built and its item picked, before the series is reported;
     * subclasses bind their own views to skuUnit here.
     */
    protected void initSkuUnit() {
    }

    /**
     * On a series change the selection is re-applied, applying from the intent only when
     * consultationState.hasControl() is false, and the chrome is refreshed for the new series.
     */
    SkuUnit2.Builder createSkuUnitBuilder(TemplateData templateData) {
        SkuUnit2.Builder builder = new SkuUnit2.Builder(this)
                .setVisibilityCondition(cameraView::isReady)
                .disableForceShow()
                .setLocked(restrictedStyle)
                .setAllowDefaultPick(!VideoConsultationUtility.isEnabled())
                .setSeriesListener(new SkuUnit2.SeriesListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 skuUnit, SkuMetadata metadata, boolean applied) {
                        onSeriesSelected(metadata);
                        updateSeriesState(skuUnit);
                        updateSelection(!consultationState.hasControl());
                        initUiAfterSkuReady();
                    }
                });

        // A subclass with a fixed subtype limits the unit to that single subtype; null keeps every
        // subtype.
        if (getItemSubType() != null) {
            builder.setSubTypes(new ItemSubType[]{getItemSubType()});
        }

        // During video consultation, a Perfect-id template also disables first-item picking, and
        // every template disables default picking.
        boolean init = SkuManager2.isPerfectId(templateData.getSkuId());

        if (VideoConsultationUtility.isEnabled()) {
            if (init) {
                builder.disablePickFirst().disableForceShow();
            }

            builder.disableShouldPickDefault();
        }

        // The template is applied to the activity while the builder is created, before initSkuUnit
        // calls build().
        SkuTemplateUtils.applyTemplate(getActivity(), templateData);

        return builder;
    }

    protected abstract CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean applyFirstPattern);
    protected abstract RecyclerView getPatternRecyclerView();


    private Single<Boolean> initSkuUnit(TemplateData templateData)  {
        DebugTrace.TraceSection trace = DebugTrace.begin(TAG, "initSkuUnit");
        Log.b(TAG, "begin initSkuUnit");
        SkuUnit2.Builder builder = createSkuUnitBuilder(templateData);
        skuUnit = builder.build();

        // While a deeplink sku is being handled or local skus are still loading, the picked item
        // is not initialized now. The initUi runs started from afterSkuReady and loadLocalSku
        // happen after that work finishes. handleDeeplink runs here on every initUi, and this is
        // where deeplinks get dispatched.
        final boolean futureSeries = handleDeeplink() || !localSkuReady;
        final boolean skipInit = futureSeries;

        // The values passed along the chain are placeholders. loadIap waits for IapStore and emits
        // false, loadSkuTemplate returns pickItem's result, and finishSkuInit discards that and
        // emits the skipInit captured above. Subscribers therefore receive the skip decision,
        // delivered only after the IAP data and the pick are done.
        skuReadySignal = skuReadySignal
                .flatMap((Function<Boolean, SingleSource<Boolean>>) CameraBasePanel::loadIap)
                .flatMap((Function<Boolean, SingleSource<Boolean>>) skuInitDone -> CameraBasePanel.this.loadSkuTemplate(templateData, skuInitDone))
                .compose(RxHangUpSingle.a(PermissionChecker.a(this)))
                .map(skuInitDone -> CameraBasePanel.this.finishSkuInit(skipInit, skuInitDone))
                .cache();

        trace.close();
        return skuReadySignal;
    }

    private static SingleSource<Boolean> loadIap(Boolean skuInitDone) throws Exception {
        return IapStore.INSTANCE.getCompletable().toSingleDefault(false);
    }

    private SingleSource<Boolean> loadSkuTemplate(TemplateData templateData, Boolean skuInitDone) throws Exception {
        return skuUnit.pickItem(templateData);
    }

    private Boolean finishSkuInit(boolean skipInit, Boolean skuInitDone) throws Exception {
        initSkuUnit();
        onSeriesSelected(skuUnit.getSku());
        updateSeriesState(skuUnit);
        Log.b(TAG, "finish initSkuUnit skipInit=" + skipInit);
        return skipInit;
    }

    /**
     * Applying is needed unless the URL is apply-none, hasSubPalette() is false, and
     * CollectionUtils.a holds for its SKU set guids. For example, an apply-none URL whose
     * hasSubPalette() is true still applies.
     */
    private static boolean shouldApplyUrl(SkuTemplateUtils.SkuTryItUrl skuTryItUrl) {
        return !skuTryItUrl.isApplyNone() || skuTryItUrl.hasSubPalette() || !CollectionUtils.a((Collection<?>) skuTryItUrl.getSkuSetGuids());
    }

    /**
     * Builds a new handler from the activity's current intent rather than using deeplinkHandler.
     * consumeDeeplink strips SkuType from that intent, so later calls return false. In the
     * download path, the extra stays until the download callback consumes it.
     */
    private boolean handleDeeplink() {
        if (getActivity() != null) {
            DeeplinkHandler deeplinkHandler = new DeeplinkHandler(getActivity().getIntent(), getBeautyMode());
            return deeplinkHandler.handleIntent();
        }
        return false;
    }

    /**
     * Called from initPicked and from the series listener. On series changes, applyFromIntent is
     * false while consultation has control.
     */
    abstract protected void updateSelection(boolean applyFromIntent);

    /**
     * Runs on CameraExecutors.c through createApplyEffectFuture. The future it returns is rejected
     * unless it is non-null and its config passes the a() check.
     */
    protected abstract ListenableFuture<ApplyEffectCtrl.EffectConfig> createApplyTask();

    protected abstract CameraPaletteAdapter getPaletteAdapter();

    protected abstract CameraPatternAdapter getPatternAdapter();

    /**
     * Saves a selection only when at least one guid is given, and fills in only the side the mode
     * uses. For example, template mode with palette "p", an empty pattern and default "d" saves
     * ("p", "d"). A non-template mode with the same input saves ("p", "").
     */
    private void applyGuidFallback(final String paletteGuid, final String patternGuid, final String defaultGuid) {
        if (!TextUtils.isEmpty(paletteGuid) || !TextUtils.isEmpty(patternGuid)) {
            String pattern = patternGuid;
            String palette = paletteGuid;

            if (SkuTemplateUtils.isTemplateMode(getBeautyMode())) {
                if (TextUtils.isEmpty(patternGuid)) {
                    pattern = defaultGuid;
                }
            } else {
                if (TextUtils.isEmpty(paletteGuid)) {
                    palette = defaultGuid;
                }
            }

            saveSelection(palette, pattern);
        }
    }

    /**
     * Used as the distance for prepareEnter, enter, exit and the layout height changes of the
     * animation unit.
     */
    protected abstract float getPanelHeight();

    /**
     * True when the intent carries a BACK_TARGET_INTENT parcel whose extras hold a non-empty c_id.
     * startDownloadSku passes this result as the background flag.
     */
    public boolean hasBackTarget() {
        if (!ActivityUtils.b(getActivity())) {
            return false;
        }

        final Intent backTarget = (Intent) getActivity().getIntent().getParcelableExtra(AppContext.c().getString(R.string.BACK_TARGET_INTENT));

        return backTarget != null && backTarget.getExtras() != null && !TextUtils.isEmpty(backTarget.getExtras().getString("c_id"));
    }

    /**
     * Resolves a deeplink's SKU sets into SKU guids. When CollectionUtils.a holds for the set
     * list, the single skuGuid is returned as is. Otherwise the sets are fetched in batches of 30,
     * one batch at a time; for example, 65 ids become requests of 30, 30 and 5. All responses are
     * saved, the stored SKU guids of those sets are read back, and each guid is white-listed.
     * Outside exclusive mode the sets are first hidden through SkuSetUnit.
     */
    private static Single<List<String>> loadSkuSetIds(SkuTemplateUtils.SkuTryItUrl skuTryItUrl) {
        if (CollectionUtils.a((Collection<?>) skuTryItUrl.getSkuSetGuids())) {
            return Single.just(Collections.singletonList(skuTryItUrl.skuGuid));
        }

        if (!ExclusiveModeUnit.isActive()) {
            SkuSetUnit.hideSkuSets(skuTryItUrl.getSkuSetGuids());
        }

        Single<List<String>> source = io.reactivex.Observable.fromIterable(Lists.partition(skuTryItUrl.getSkuSetGuids(), 30))
                .concatMapSingle(CameraBasePanel::querySkuSetBatch)
                .flatMapIterable(SkuSetListResponse::getSkuSets)
                .toList()
                .flatMapCompletable(CameraBasePanel::logAndLoadSkuSets)
                .andThen(PanelDataCenter.SkuSetHelper.getSkuGuids(skuTryItUrl.getSkuSetGuids()))
                .flattenAsObservable(Functions.identity())
                .map(CameraBasePanel::whiteListSkuId)
                .toList();

        return source;
    }

    /**
     * Hidden sets are requested too, and exclusive mode switches the request to EXCLUSIVE.
     */
    private static SingleSource<SkuSetListResponse> querySkuSetBatch(List<String> skuSetIdBatch) throws Exception {
        final NetworkRequestFactory.SkuSetListRequest builder = new NetworkRequestFactory.SkuSetListRequest(skuSetIdBatch).enableHidden();
        if (ExclusiveModeUnit.isActive()) {
            builder.setMode(GetSkuSetList.Mode.EXCLUSIVE);
        }
        return builder.buildRequest();
    }

    private static CompletableSource logAndLoadSkuSets(List<SkuSetListResponse.SkuSet2> skuSets) throws Exception {
        for (SkuSetListResponse.SkuSet2 skuSet : skuSets) {
            Log.b(TAG, "getSkuSetList, skuSetId: " + skuSet.skuSetId);
        }

        return PanelDataCenter.SkuSetHelper.saveSkuSets(skuSets, true);
    }

    /**
     * Adds each set's SKU guid to SkuUnit2's white list, which loadSkuMetadata and the readiness
     * checks consult through isSkuWhiteListed.
     */
    private static String whiteListSkuId(String guid) throws Exception {
        SkuUnit2.addSkuIdToWhiteList(guid);
        return guid;
    }

    /**
     * Drops the merged results. The download only has to finish, and the guid chosen up front is
     * what gets loaded.
     */
    private static String passThroughString(String s, List l) throws Exception {
        return s;
    }

    /**
     * Completes the returned future with the metadata of the deeplink's SKU. The SKU or set
     * download and the local SKU wait run together, and mergeDelayError with toList waits for
     * both, reporting an error only after both end. When sets are given the guid loaded is
     * focusSkuSetGuid, otherwise skuGuid. Results arrive on the main thread. Disposal through
     * addDisposable cancels the future and runs afterSkuFailed.
     */
    private ListenableFuture<SkuMetadata> startDownloadSku(final SkuTemplateUtils.SkuTryItUrl skuTryItUrl) {
        final SettableFuture<SkuMetadata> future = SettableFuture.create();
        Log.b(TAG, "startDownloadSku");
        final boolean background = hasBackTarget();
        final String skuGuid = CollectionUtils.a((Collection<?>) skuTryItUrl.getSkuSetGuids()) ? skuTryItUrl.skuGuid : skuTryItUrl.getFocusSkuSetGuid();
        addDisposable(Single
                .<Object>mergeDelayError(
                        loadSkuSetIds(skuTryItUrl).flatMap((Function<List<String>, SingleSource<List<String>>>) skuSetIds -> CameraBasePanel.fetchSkuItems(background, skuSetIds)),
                        createLocalSkuCompletable().toSingle(() -> CameraBasePanel.passThroughGuid(skuGuid))
                )
                .toList()
                .map(list -> CameraBasePanel.passThroughString(skuGuid, list))
                .map(CameraBasePanel::loadSkuMetadata)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(() -> onSkuDownloadDisposed(future))
                .subscribe(metadata -> onSkuDownloaded(skuTryItUrl, future, metadata),
                        e -> onSkuDownloadError(future, e)));
        return future;
    }

    /**
     * Items are requested at high priority. background follows hasBackTarget, and a refresh is
     * forced in exclusive mode or when VideoConsultationUtility.isEnabled() is true.
     */
    private static SingleSource<List<String>> fetchSkuItems(boolean background, List<String> list) throws Exception {
        return SkuManager2.getInstance()
                .downloadSkuByGuids(
                        list,
                        new SkuRequestConfig.SkuRequestConfigBuilder()
                                .withPriority(NetworkTaskManager.TaskPriority.HIGH)
                                .withBackground(background)
                                .withForceRefresh(ExclusiveModeUnit.isActive() || VideoConsultationUtility.isEnabled())
                                .build()
                )
                .map(CameraBasePanel::unwrapSkuResult)
                .toList();
    }

    /**
     * A failed result throws its error, which fails toList and with it the whole download. A
     * success yields the SKU id.
     */
    private static String unwrapSkuResult(Result result) throws Exception {
        final String skuId;

        if (result.isPresent()) {
            skuId = (String) result.getValue();
        } else {
            throw ThrowableUtils.a(result.getError());
        }

        return skuId;
    }

    /**
     * Reads stored metadata. isSkuWhiteListed supplies the second argument, so guids white-listed
     * by loadSkuSetIds are looked up with that flag set.
     */
    private static SkuMetadata loadSkuMetadata(String skuGuid) throws Exception {
        return SkuManager2.getInstance().getSku(skuGuid, SkuUnit2.isSkuWhiteListed(skuGuid));
    }

    private static String passThroughGuid(String guid) throws Exception {
        return guid;
    }

    /**
     * Disposal is treated as a failure: the panel is rebuilt through afterSkuFailed, and the
     * future is cancelled without interrupting.
     */
    private void onSkuDownloadDisposed(SettableFuture<SkuMetadata> future) throws Exception {
        Log.b(TAG, "Download sku disposed");
        afterSkuFailed(new Throwable("Download sku is disposed"));
        future.cancel(false);
    }

    /**
     * The readiness log uses the URL's skuGuid, which differs from the loaded guid when sets were
     * given.
     */
    private static void onSkuDownloaded(SkuTemplateUtils.SkuTryItUrl tryItUrl, SettableFuture<SkuMetadata> future, SkuMetadata skuMetadata) throws Exception {
        Log.b(TAG, "sku " + skuMetadata.getGuid() + " is downloaded");
        Log.b(TAG, "skuUrlContent isReady: " + SkuManager2.getInstance().isSkuReady(tryItUrl.skuGuid, SkuUnit2.isSkuWhiteListed(tryItUrl.skuGuid)));
        future.set(skuMetadata);
    }

    /**
     * In consultation, the other side is told the download failed before the future fails.
     */
    private void onSkuDownloadError(SettableFuture<SkuMetadata> future, Throwable error) throws Exception {
        afterSkuFailed(error);
        if (consultationState.isConsulting()) {
            messageSink.sendAckError(MessageHelper.Error.DOWNLOAD_SKU_FAIL);
        }
        future.setException(error);
    }

    /**
     * Writes a deeplink selection straight into the registry for this mode and sets the mode's
     * data-factory SKU to PERFECT_METADATA, which initUi then reads back through
     * TemplateData.fromRegistry.
     */
    private void saveSelection(final String paletteGuid, final String patternGuid) {
        BeautyEffectRegistry.b().a(getBeautyMode());
        BeautyEffectRegistry.b().setPaletteGuid(getBeautyMode(), paletteGuid);
        BeautyEffectRegistry.b().setPatternGuid(getBeautyMode(), patternGuid);
        LiveMakeupDataFactory.setSku(getBeautyMode(), SkuManager2.PERFECT_METADATA);
    }

    /**
     * Shows a busy dialog tied to the camera back button while a deeplink loads. Its back press
     * closes the stored session, forwards a synthetic KEYCODE_BACK key-up to the activity and
     * returns false. Any earlier session in the slot is closed before the new one is stored. The
     * cast requires getBusySession() to return a UiSession.
     */
    private void setupBackPressHandler() {
        final UiSession ui = (UiSession) getBusySession();
        ui.attachView(ViewUtils.findView(getActivity(), R.id.cameraBackButton));
        ui.setEnabled(true);
        ui.showDialog(new BackPressListener() {
            @Override
            public boolean onBackPressed() {
                busySession.session.close();
                KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 512);
                if (ActivityUtils.b(getActivity())) {
                    getActivity().onKeyUp(KeyEvent.KEYCODE_BACK, event);
                }

                return false;
            }
        });
        if (busySession.session.hasSession()) {
            busySession.session.close();
        }
        busySession.session.setSession(ui);
    }

    private void initColorGridView() {
        colorGridView = (RecyclerView) findView(R.id.liveColorGridView);
    }

    /**
     * Does nothing until the unit is prepared. The SKU panel is hidden before updateSelection
     * runs.
     */
    private void initPicked(boolean needToApplyFromIntent) {
        if (!skuUnit.isPrepared()) {
            return;
        }

        skuUnit.hidePanel();

        updateSelection(needToApplyFromIntent);
    }

    /**
     * A new intent re-adds this mode to the registry if it is not applied, then rebuilds without
     * applying from the intent. Any deeplink in the new intent is dispatched by handleDeeplink
     * inside initUi.
     */
    @Override
    public void onNewIntentReceived() {
        if (!BeautyEffectRegistry.b().isApplied(getBeautyMode())) {
            BeautyEffectRegistry.b().addMode(getBeautyMode());
        }

        initUi(false, TemplateData.fromRegistry(BeautyEffectRegistry.b(), getBeautyMode(), getItemSubType())).subscribe(Functions.emptyConsumer(), e -> Log.e(TAG, "onNewIntent", e));
    }

    public View getOverlayView() {
        return null;
    }

    /**
     * index is a View visibility constant for the SKU panel and is stored for handleBack. While
     * the panel is VISIBLE the camera chrome is INVISIBLE, and it is shown again for any other
     * index. The exclusive and restricted styles only hide the media button container. Nothing
     * happens when ActivityUtils.b(getActivity()) or ActivityUtils.c(this) is false.
     */
    @Override
    public void onIndexChanged(SkuUnit2 skuUnit2, int index) {
        if (!ActivityUtils.b(getActivity()) || !ActivityUtils.c(CameraBasePanel.this)) {
            return;
        }

        visibilityFlag = index;

        ViewUtils viewUtilsToHide;

        if (exclusiveStyle || restrictedStyle) {
            viewUtilsToHide = ViewUtils.a(getActivity(), R.id.cameraMediaButtonContainer);
            viewUtilsToHide.a(View.INVISIBLE);
        } else {
            // Hair cam also toggles the bottom bar and the category container.
            if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                viewUtilsToHide = ViewUtils.a(getActivity(), R.id.liveCamMenuContainer, R.id.cameraMediaButtonContainer, R.id.cameraTopBarContainer, R.id.cameraBottomBarContainer, R.id.liveCameraCategoryContainer);
            } else {
                viewUtilsToHide = ViewUtils.a(getActivity(), R.id.liveCamMenuContainer, R.id.cameraMediaButtonContainer, R.id.cameraTopBarContainer);
            }

            if (cameraView instanceof CameraCtrl) {
                CameraCtrl ctrl = (CameraCtrl) cameraView;

                if (!ExclusiveModeUnit.isActive()) {
                    // Outside exclusive mode, the CameraCtrl media views are added to the toggled
                    // set.
                    viewUtilsToHide = ViewUtils.a(IterableUtils.a(viewUtilsToHide, ctrl.getMediaViews()));
                }
                // Hidden in exclusive mode, while cameraView is recording, or while the sku panel is
                // shown.
                ctrl.getResetEffectIcon().setVisibility(ExclusiveModeUnit.isActive() || cameraView.isRecording() || (index == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
            }

            viewUtilsToHide.a((index == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
        }
        // The camera applies the SKU for each accepted index change, whichever chrome branch ran.
        cameraView.applySku(skuUnit2, index);
    }

    /**
     * Loads and shows product info and records the palette guid for consultation. Template modes
     * record the pattern id in place of a palette. The palette or pattern comes from the field
     * skuUnit, while the SKU guid comes from the argument.
     */
    protected void updateSeriesState(final SkuUnit2 skuUnit) {
        final String paletteGuid;

        if (SkuTemplateUtils.isTemplateMode(getBeautyMode())) {
            paletteGuid = this.skuUnit.getPattern().getId();
        } else {
            paletteGuid = this.skuUnit.getPalette().getId();
        }

        productInfoUnit.loadProduct(skuUnit.getSku().getGuid(), paletteGuid);
        productInfoUnit.showInfo();
        consultationState.setPaletteGuid(paletteGuid);
    }

    protected void resetSkuPanel() {
        productInfoUnit.hideInfo();
    }

    protected int getLayoutId() {
        return R.layout.panel_live_cam_base_multi_brand;
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public String getScreenName() {
        return "Live_" + getBeautyMode().name();
    }

    @Override
    public void onFlingReset() {
    }

    public ItemSubType getItemSubType() {
        return null;
    }


    /**
     * Analytics and purchase hooks for the panel. In a meeting, purchase, free sample and
     * more-info clicks are reported as one-to-one events, and the inherited behavior is not run.
     */
    public class TryoutListener extends PanelEventListener {
        @Override
        public void sendFeatureEvent() {
            CameraBasePanel.this.sendTryoutEvent(YMK1To1TryoutEvent.Operation.TRYOUT);
        }

        @Override
        public void onClose() {
            // SKU memory is cleared on close only when the hang-up check passes and a unit exists.
            if (isHangUpPassed()) {
                if (skuUnit != null) {
                    skuUnit.clearSkuMemory();
                }
            }
        }

        @Override
        public void onPurchaseClick(SkuUnit2.CachedItem<?> item, YMKFeatures.EventFeature eventFeature) {
            if (hasMeetingInfo) {
                sendOneToOneEvent(YMK1To1TryoutEvent.Operation.SHOP_NOW);
            } else {
                super.onPurchaseClick(item, eventFeature);
            }
        }

        @Override
        public void onFreeSampleClick(SkuUnit2.CachedItem<?> item, YMKFeatures.EventFeature eventFeature) {
            if (hasMeetingInfo) {
                sendOneToOneEvent(YMK1To1TryoutEvent.Operation.FREE_GIFT);
            } else {
                super.onFreeSampleClick(item, eventFeature);
            }
        }

        @Override
        public void onMoreInfoClick(SkuUnit2.CachedItem<?> item, YMKFeatures.EventFeature eventFeature) {
            if (hasMeetingInfo) {
                sendOneToOneEvent(YMK1To1TryoutEvent.Operation.MORE_INFO);
            } else {
                super.onMoreInfoClick(item, eventFeature);
            }
        }

        /**
         * The event is built and sent on CLFlurryAgentHelper.SCHEDULER, and the look data is read
         * there through getSelectedLook().
         */
        private void sendOneToOneEvent(final YMK1To1TryoutEvent.Operation operation) {
            Single
                    .fromCallable((Callable<YMKTryoutEvent>) () -> buildOneToOneEvent(operation))
                    .subscribeOn(CLFlurryAgentHelper.SCHEDULER)
                    .subscribe(RxUtils.a());
        }

        private YMKTryoutEvent buildOneToOneEvent(final YMK1To1TryoutEvent.Operation operation) throws Exception {
            final YMKTryoutEvent event = new YMK1To1TryoutEvent(getBeautyMode().getEventFeature(), consultationState, operation);
            YMKApplyBaseEvent.fillEventData(getBeautyMode().getEventFeature(), getSelectedLook(), event);
            event.prepare().send();
            return event;
        }
    }

    /**
     * Supplies the selected SKU, palette, pattern and set; openEditActivity and the event builders
     * read it.
     */
    abstract DataEditCenter.EditCenterListener getSelectedLook();

    protected final RecyclerView getRecyclerView() {
        return colorGridView;
    }

    protected void onPrePanelShow() {}

    protected void onPostPanelShow() {
    }

    /**
     * A pos of -1 selects nothing; t() is called instead. In one-to-one mode with
     * consultationState.isTeachingLive() set, the list is positioned with RecyclerViewUtils.c instead of a.
     */
    final void initPaletteActivatedPosition() {
        DebugTrace.TraceSection tracer = DebugTrace.begin(TAG, "initPaletteActivatedPosition");
        int pos = indexOfPaletteItem();

        // For example, pos 3 selects row 3 and scrolls to it, while -1 clears the selection but
        // still passes -1 to the scroll helper.
        if (pos > -1) {
            getPaletteAdapter().setSelectedPosition(pos);
        } else {
            getPaletteAdapter().clearSelection();
        }

        if (hasMeetingInfo && consultationState.isTeachingLive()) {
            RecyclerViewUtils.scrollToPositionWithRetry(getRecyclerView(), pos);
        } else {
            RecyclerViewUtils.scrollToPosition(getRecyclerView(), pos);
        }

        tracer.close();
    }

    /**
     * Works like the palette variant on the pattern list, but only ever uses the plain scroll.
     */
    final void initPatternActivatedPosition() {
        DebugTrace.TraceSection tracer = DebugTrace.begin(TAG, "initPatternActivatedPosition");
        int pos = indexOfPatternItem();

        if (pos > -1) {
            getPatternAdapter().setSelectedPosition(pos);
        } else {
            getPatternAdapter().clearSelection();
        }

        RecyclerViewUtils.scrollToPosition(getPatternRecyclerView(), pos);

        tracer.close();
    }

    /**
     * Under the teaching-mode default rule, the registry's teaching default decides, and an empty
     * default maps to the index of the EMPTY palette holder. Otherwise the palette currently held
     * by skuUnit is looked up.
     */
    protected int indexOfPaletteItem() {
        CameraPaletteAdapter paletteAdapter = getPaletteAdapter();

        if (useTeachingModeDefaultRule()) {
            DebugTrace.TraceSection tracer = DebugTrace.begin(TAG, "indexOf::useTeachingModeBaDefaultItemRule()");

            String defaultGuid = BeautyEffectRegistry.b().getTeachingModeDefault(getBeautyMode());

            if (TextUtils.isEmpty(defaultGuid)) {
                return paletteAdapter.indexOfSku(SkuUnit2.PaletteHolder.EMPTY);
            }

            final int pos = paletteAdapter.indexOf(defaultGuid);

            tracer.close();

            return pos;
        }

        DebugTrace.TraceSection tracer = DebugTrace.begin(TAG, "indexOf");
        final int pos = paletteAdapter.indexOfSku(skuUnit.getPalette());
        tracer.close();

        return pos;
    }

    /**
     * Under the teaching-mode rule, the registry's pattern id decides, and an empty id maps to the
     * index of the ALT_EMPTY holder.
     */
    int indexOfPatternItem() {
        CameraPatternAdapter patternAdapter = getPatternAdapter();

        if (useTeachingModeDefaultRule()) {
            DebugTrace.TraceSection tracer = DebugTrace.begin(TAG, "indexOf::useTeachingModeBaDefaultItemRule()");

            String defaultGuid = BeautyEffectRegistry.b().getPatternId(getBeautyMode());

            final int pos;

            if (TextUtils.isEmpty(defaultGuid)) {
                pos = patternAdapter.indexOfSku(SkuUnit2.PatternHolder.ALT_EMPTY);
            } else {
                pos = patternAdapter.indexOf(defaultGuid);
            }

            tracer.close();

            return pos;
        }

        DebugTrace.TraceSection tracer = DebugTrace.begin(TAG, "indexOf");
        final int pos = patternAdapter.indexOfSku(skuUnit.getPattern());
        tracer.close();

        return pos;
    }

    /**
     * True only when consultationState.isTeachingMode() holds and the registry's d() is true for this mode.
     */
    protected final boolean useTeachingModeDefaultRule() {
        return (consultationState.isTeachingMode() && BeautyEffectRegistry.b().isApplied(getBeautyMode()));
    }

    /**
     * createApplyTask itself runs on CameraExecutors.c. The future it returns is unwrapped with
     * transformAsync, and get() waits for that inner future before checking it. An
     * IllegalArgumentException fails the result when the future is null or its config's a() is
     * false.
     */
    private ListenableFuture<ApplyEffectCtrl.EffectConfig> createApplyEffectFuture() {
        final ListenableFutureTask<ListenableFuture<ApplyEffectCtrl.EffectConfig>> applyEffectFutureTask = ListenableFutureTask.create(this::createApplyTask);
        CameraExecutors.c.execute(applyEffectFutureTask);
        return Futures.transformAsync(applyEffectFutureTask, CameraBasePanel::validateEffectConfig, CallingThread.ANY);
    }

    private static ListenableFuture<ApplyEffectCtrl.EffectConfig> validateEffectConfig(final ListenableFuture<ApplyEffectCtrl.EffectConfig> future) throws Exception {
        if (future == null || !future.get().a()) {
            throw new IllegalArgumentException("Configuration is invalid!");
        }

        return future;
    }

    void applyEffectConfigAsync(final ListenableFuture<ApplyEffectCtrl.EffectConfig> applyEffectConfigFuture) {
        ListenableFutureTask<ListenableFuture<ApplyEffectCtrl.EffectConfig>> futureTask = ListenableFutureTask.create(() -> CameraBasePanel.passThroughFuture(applyEffectConfigFuture));
        CameraExecutors.c.execute(futureTask);
    }

    /**
     * Clears the consultation palette guid before building. The effect is built with video
     * consultation enabled while consultation has control.
     */
    final ListenableFuture<ApplyEffectCtrl.EffectConfig> createEffectFuture() {
        consultationState.setPaletteGuid("");
        final BeautyMode mode = getBeautyMode();
        return buildEffectFuture(cameraView, mode, consultationState.hasControl());
    }

    private static ListenableFuture<ApplyEffectCtrl.EffectConfig> passThroughFuture(ListenableFuture<ApplyEffectCtrl.EffectConfig> o) throws Exception {
        return o;
    }

    /**
     * Takes the effect of the given mode off the live camera.
     */
    public static ListenableFuture<ApplyEffectCtrl.EffectConfig> resetEffect(final LiveCameraView liveCameraView, final BeautyMode mode) {
        final ApplyEffectCtrl effectCtrl = liveCameraView.getCamera().getApplyEffectCtrl();
        return effectCtrl.applyEffect(effectCtrl.newBuilder(mode).buildEmpty());
    }

    public static ListenableFuture<ApplyEffectCtrl.EffectConfig> buildEffectFuture(final LiveCameraView liveCameraView, final BeautyMode mode) {
        return buildEffectFuture(liveCameraView, mode, false);
    }

    /**
     * The built config is handed to the camera's b method, and the future from that call is
     * returned as is.
     */
    public static ListenableFuture<ApplyEffectCtrl.EffectConfig> buildEffectFuture(final LiveCameraView liveCameraView, final BeautyMode mode, final boolean is3DMode) {
        ApplyEffectCtrl.EffectBuilder builder = liveCameraView.getCamera().getApplyEffectCtrl().newBuilder(mode);
        if (is3DMode) {
            builder.enableVideoConsultation();
        }
        ApplyEffectCtrl.EffectConfig config = builder.build();

        return liveCameraView.getCamera().b(config);
    }

    /**
     * The sku info is updated before the effect is built. Failures are only logged. In
     * consultation (consultationState.isConsulting()) the same future is also passed to messageSink.
     */
    protected final void applyEffectAsync() {
        updateSeriesState(skuUnit);
        final ListenableFuture<ApplyEffectCtrl.EffectConfig> future = createApplyEffectFuture();
        FutureCallbacks.a(future).a(new FutureCallbackBase() {

            @Override
            public void onSuccess(Object result) {
                onApplied((ApplyEffectCtrl.EffectConfig) result);
            }

            public void onApplied(ApplyEffectCtrl.EffectConfig effectConfig) {
                getSkuListener().onPanelApplied();
            }

            @Override
            public void onFailure(Throwable error) {
                Log.d(TAG, "applyAsync#onFailure", error);
            }
        });

        if (consultationState.isConsulting()) {
            messageSink.setEffectFuture(future);
        }
    }

    /**
     * Returns false without sending when consultationState.hasControl() is false. Pattern modes send the
     * pattern guid as the item guid. A sub-palette for which StringUtils.f is true is sent as "".
     */
    protected final boolean sendPatternControl(String patternGuid, String itemGuid, String subPaletteGuid) {
        if (!consultationState.hasControl()) {
            return false;
        }

        MakeupMessage.PatternInfo patternInfo = new MakeupMessage.PatternInfo();
        patternInfo.patternGuid = patternGuid;
        patternInfo.type = getBeautyMode().getFeatureType().toString();
        patternInfo.subtype = skuUnit.getFeatureMode().getItemSubType().getName();
        patternInfo.skuGuid = skuUnit.getSku().getGuid();

        patternInfo.skuItemGuid = SkuTemplateUtils.isTemplateMode(getBeautyMode()) ? patternGuid : itemGuid;
        patternInfo.subPalette = StringUtils.f(subPaletteGuid) ? "" : subPaletteGuid;

        final ServerMessage msg = MessageHelper.newTrySkuMessage(MessageHelper.Action.CONTROL, patternInfo.type, Collections.singletonList(patternInfo));
        messageSink.sendMessage(msg);
        return true;
    }
    /**
     * The generic return is an unchecked cast of findViewById, and rootView is null before
     * onCreateView.
     */
    public final <V extends View> V findView(final int resId) {
        return rootView.findViewById(resId);
    }

    /**
     * Outside a meeting, or for any operation other than TRYOUT, the event is sent. For example,
     * in a meeting with teaching mode on and teaching live off, a TRYOUT is dropped; with both on,
     * it is sent.
     */
    protected void sendTryoutEvent(final YMK1To1TryoutEvent.Operation operation) {
        // In one-to-one mode a tryout is only reported when both consultation flags agree
        if (hasMeetingInfo && YMK1To1TryoutEvent.Operation.TRYOUT == operation
                && (consultationState.isTeachingMode() && !consultationState.isTeachingLive() || !consultationState.isTeachingMode() && consultationState.isTeachingLive())) {
            return;
        }

        Single
                .fromCallable((Callable<YMKTryoutEvent>) () -> buildTryoutEvent(operation))
                .subscribeOn(CLFlurryAgentHelper.SCHEDULER)
                .subscribe(RxUtils.a());
    }

    private YMKTryoutEvent buildTryoutEvent(final YMK1To1TryoutEvent.Operation operation) throws Exception {
        final YMKTryoutEvent event = EventHelper.createTryoutEvent(getBeautyMode().getEventFeature(), getTryoutPage(), consultationState, operation);
        YMKApplyBaseEvent.fillEventData(getBeautyMode().getEventFeature(), getSelectedLook(), event);
        event.prepare().send();
        return event;
    }

    /**
     * The page reported in tryout events; subclasses may return another page.
     */
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    /**
     * Evaluates, at call time, the same combined check that resumeFilter() builds.
     */
    private boolean isHangUpPassed() {
        return PermissionChecker.a(
                PermissionChecker.a(getActivity()),
                PermissionChecker.a(this)).pass();
    }

    /**
     * Wraps one intent and the status parsed from it once, at construction. Three states matter:
     * invalid; valid and needing apply, a Perfect-id SKU stored through applyGuidFallback; and
     * valid without apply, a real SKU or SKU sets that handleIntent applies or downloads.
     */
    final class DeeplinkHandler {
        private final Intent intent;
        private final BeautyMode mode;
        private final SkuIntentStatus status;

        private DeeplinkHandler(final Intent intent, final BeautyMode mode) {
            this.intent = intent;
            this.mode = mode;
            this.status = parseIntent(intent, mode);
        }

        /**
         * True for a deeplink that handleIntent resolves on its own, which is why
         * onActivityCreated then skips initLocalSku.
         */
        private boolean shouldReturnEarly() {
            return status.valid && !status.needsApply;
        }

        boolean isReady() {
            return status.valid && status.needsApply;
        }

        /**
         * handleIntent only stores the selections of a deeplink that needs apply; until the panel
         * previews them once, that deeplink is pending.
         */
        boolean isPending() {
            return isReady();
        }

        /**
         * Returns true only when a real SKU or SKU set deeplink was dispatched, which makes
         * initSkuUnit skip picking. Invalid and Perfect-id deeplinks are consumed and return
         * false.
         */
        private boolean handleIntent() {
            Log.b(TAG, "[handleIntent] skuIntentStatus.isValid: " + status.valid);

            if (!status.valid) {
                consumeDeeplink();
                return false;
            }

            boolean consumed = false;
            try {
                if (status.needsApply) {
                    applyGuidFallback(status.paletteGuid, status.patternGuid, status.skuItemGuid);
                    consumeDeeplink();
                    return false;
                }

                // Registers the mode, then either stores the single SKU in LiveMakeupDataFactory
                // or builds a set URL.
                BeautyEffectRegistry.b().a(mode);
                final SkuTemplateUtils.SkuTryItUrl url;

                if (CollectionUtils.a((Collection<?>) status.skuSetGuids)) {
                    LiveMakeupDataFactory.setSku(getBeautyMode(), SkuManager2.getInstance().getSku(status.skuGuid, SkuUnit2.isSkuWhiteListed(status.skuGuid)));
                    url = new SkuTemplateUtils.SkuTryItUrl(status.skuType, status.skuGuid, status.paletteGuid, status.patternGuid, status.applyNone, status.subPalette);
                } else {
                    url = new SkuTemplateUtils.SkuTryItUrl(status.skuType, status.skuSetGuids, status.focusSkuSetGuid);
                }

                if (CameraBasePanel.shouldApplyUrl(url)) {
                    BeautyEffectRegistry.b().addMode(getBeautyMode());
                }

                setupBackPressHandler();

                // A single SKU that is already stored waits for local SKUs and applies with
                // animationIdle. Sets, or a SKU not yet ready, are downloaded, and consuming the
                // deeplink moves into the callback.
                if (CollectionUtils.a((Collection<?>) status.skuSetGuids) && SkuManager2.getInstance().isSkuReady(url.skuGuid, SkuUnit2.isSkuWhiteListed(url.skuGuid))) {
                    CameraBasePanel.this.createLocalSkuCompletable().subscribe(CompletableObservers.a(() -> applyUrl(url)));
                } else {
                    consumed = true;
                    FutureHelper.a(CameraBasePanel.this.startDownloadSku(url), new FutureCallback<SkuMetadata>() {
                        @Override
                        public void onSuccess(SkuMetadata result) {
                            onResult(result);
                        }

                        protected void onResult(SkuMetadata metadata) {
                            final ItemSubType urlSubType = ItemSubType.a(getBeautyMode(), metadata.getSubType());
                            // A FACE_CONTOUR SKU of another subtype is routed to another panel:
                            // the busy session is closed, the SKU is stored for that subtype and
                            // the camera enters that panel. This branch does not consume the
                            // deeplink.
                            if (getBeautyMode() == BeautyMode.FACE_CONTOUR && getItemSubType() != urlSubType) {
                                busySession.session.close();
                                LiveMakeupDataFactory.setSkuForSubType(getBeautyMode(), SkuManager2.getInstance().getSku(url.skuGuid, SkuUnit2.isSkuWhiteListed(url.skuGuid)), urlSubType);
                                ((CameraCtrl) cameraView).enterPanel(getBeautyMode(), url.skuGuid, null);
                            } else {
                                // The item's palette and pattern are read from the SKU's templates, on the device only now.
                                final SkuIntentStatus ready = parseIntent(intent, mode);
                                // For example, a single-SKU URL parsed before download may have
                                // had no palette. If the intent reparses as valid, the URL is
                                // rebuilt with the reparsed palette and pattern. Set URLs, or an
                                // invalid reparse, keep the original URL.
                                CameraBasePanel.this.afterSkuReady(ActivityUtils.EffectTask.ALWAYS_PASS, ready.valid && url.getSkuSetGuids().isEmpty()
                                        ? new SkuTemplateUtils.SkuTryItUrl(url.type, url.skuGuid, ready.paletteGuid, ready.patternGuid, url.isApplyNone(), url.getSubPalette()) : url);
                                consumeDeeplink();
                            }
                        }
                        @Override
                        public void onFailure(Throwable error) {
                            Log.b(TAG, "startDownloadSku", error);
                            consumeDeeplink();
                        }
                    });
                }
            } catch (Throwable e) {
                // Consumes the deeplink on failure unless the download callback already owns that
                // step, then rethrows.
                if (!consumed) {
                    consumeDeeplink();
                }
                throw e;
            }

            if (!consumed) {
                consumeDeeplink();
            }

            return true;
        }

        private void applyUrl(final SkuTemplateUtils.SkuTryItUrl tryItUrl) throws Exception {
            CameraBasePanel.this.afterSkuReady(animationIdle, tryItUrl);
        }

        /**
         * Mutates the activity's intent. With SkuType gone, every later parseIntent of it returns
         * an invalid status, while other extras such as SkuGuid remain.
         */
        private void consumeDeeplink() {
            Log.b(TAG, "consumeDeeplink");
            intent.removeExtra("SkuType");
            intent.removeExtra("APPLY_NONE");
        }

        /**
         * No extras, an empty SkuType, or a SkuType that maps to another mode gives the default
         * invalid status. Any SKU set guids give a valid status without apply. Otherwise SkuGuid
         * defaults to "Perfect": a Perfect id is valid and needs apply. A non-Perfect SKU derives
         * its pattern id in template mode, or its palette id, from the item and sub-item guids,
         * and is invalid only when SKU guid, palette and pattern are all empty.
         */
        private SkuIntentStatus parseIntent(final Intent intent, BeautyMode mode) {
            final Bundle extras = intent.getExtras();
            final BeautyMode deepLinkSkuType;

            if (extras != null) {
                deepLinkSkuType = BeautyMode.valueOfDeepLinkType(extras.getString("SkuType"));
            } else {
                deepLinkSkuType = BeautyMode.UNDEFINED;
            }

            if (extras == null || TextUtils.isEmpty(extras.getString("SkuType", ""))
                    || deepLinkSkuType != mode) {
                return new SkuIntentStatus.Builder().build();
            }

            final SkuIntentStatus.Builder builder;
            final String skuType = extras.getString("SkuType", "");
            String skuGuid, skuItemGuid, skuSubItemGuid, paletteGuid, patternGuid;
            paletteGuid = extras.getString("PaletteGuid", "");
            patternGuid = extras.getString("PatternGuid", "");
            skuGuid = extras.getString("SkuGuid", "Perfect");
            skuItemGuid = extras.getString("SkuItemGuid", "");
            skuSubItemGuid = extras.getString("SkuSubitemGuid", "");
            final boolean applyNone = extras.getBoolean("APPLY_NONE", false);
            String subPalette = extras.getString("subPalette", "");
            // Splitting gives one entry per comma-separated part: "a,b" becomes [a, b], and the
            // empty default becomes a list holding one empty string.
            List<String> subPaletteList = Arrays.asList(subPalette.split(","));
            ArrayList<String> skuSetGuids = extras.getStringArrayList("SkuSetGuids");
            String focusSkuSetGuid = extras.getString("focusSkuSetGuid", "");

            Log.b(TAG, "[checkIntentSku] skuType: " + skuType + ", paletteGuid: " + paletteGuid + ", patternGuid: "
                    + patternGuid + ", skuGuid: " + skuGuid + ", skuItemGuid: " + skuItemGuid + ", skuSubItemGuid: "
                    + skuSubItemGuid + ", applyNone: " + applyNone + ", subPalette: " + subPalette + ", skuSetIds: "
                    + skuSetGuids + ", focusSkuSetId: " + focusSkuSetGuid);

            if (!CollectionUtils.a((Collection<?>) skuSetGuids)) {
                builder = new SkuIntentStatus.Builder()
                        .withSkuType(skuType)
                        .withSkuSetGuids(skuSetGuids)
                        .withFocusSkuSetGuid(focusSkuSetGuid)
                        .markValid();
            } else {
                builder = new SkuIntentStatus.Builder()
                        .withSkuType(skuType)
                        .withSkuGuid(skuGuid)
                        .withSkuItemGuid(skuItemGuid)
                        .withSkuSubItemGuid(skuSubItemGuid)
                        .withPaletteGuid(paletteGuid)
                        .withPatternGuid(patternGuid)
                        .withApplyNone(applyNone)
                        .withSubPalette(subPaletteList);

                if (SkuManager2.isPerfectId(skuGuid)) {
                    return builder
                            .markValid()
                            .markNeedsApply()
                            .build();
                } else if (SkuTemplateUtils.isTemplateMode(mode)) {
                    // The derived id replaces any PatternGuid or PaletteGuid extra on that side.
                    patternGuid = SkuTemplateUtils.getPatternId(skuType, skuItemGuid, skuSubItemGuid);
                    builder.withPatternGuid(patternGuid);
                } else {
                    paletteGuid = SkuTemplateUtils.getPaletteId(skuType, skuItemGuid, skuSubItemGuid);
                    builder.withPaletteGuid(paletteGuid);
                }

                if (TextUtils.isEmpty(skuGuid) && TextUtils.isEmpty(paletteGuid) && TextUtils.isEmpty(patternGuid)) {
                    return new SkuIntentStatus.Builder().build();
                }

                return builder
                        .markValid()
                        .build();
            }

            return builder.build();
        }
    }

    /**
     * Immutable result of parseIntent. A Builder with no calls yields valid, needsApply and
     * applyNone all false, and every reference field null.
     */
    private static final class SkuIntentStatus {
        private final boolean valid;
        private final boolean needsApply;
        private final String skuType;
        private final String paletteGuid;
        private final String patternGuid;
        private final String skuGuid;
        private final String skuItemGuid;
        private final String skuSubItemGuid;
        private final boolean applyNone;
        private final List<String> subPalette;
        private final List<String> skuSetGuids;
        private final String focusSkuSetGuid;

        private SkuIntentStatus(final Builder builder) {
            this.valid = builder.valid;
            this.needsApply = builder.needsApply;
            this.skuType = builder.skuType;
            this.paletteGuid = builder.paletteGuid;
            this.patternGuid = builder.patternGuid;
            this.skuGuid = builder.skuGuid;
            this.skuItemGuid = builder.skuItemGuid;
            this.skuSubItemGuid = builder.skuSubItemGuid;
            this.applyNone = builder.applyNone;
            this.subPalette = builder.subPalette;
            this.skuSetGuids = builder.skuSetGuids;
            this.focusSkuSetGuid = builder.focusSkuSetGuid;
        }

        private static final class Builder {
            private boolean valid;
            private boolean needsApply;
            private String skuType;
            private String paletteGuid;
            private String patternGuid;
            private String skuGuid;
            private String skuItemGuid;
            private String skuSubItemGuid;
            private boolean applyNone;
            private List<String> subPalette;
            private List<String> skuSetGuids;
            private String focusSkuSetGuid;

            private Builder markValid() {
                this.valid = true;
                return this;
            }

            private Builder markNeedsApply() {
                this.needsApply = true;
                return this;
            }

            private Builder withSkuType(final String skuType) {
                this.skuType = skuType;
                return this;
            }

            private Builder withSkuGuid(final String skuGuid) {
                this.skuGuid = skuGuid;
                return this;
            }

            private Builder withSkuItemGuid(final String skuItemGuid) {
                this.skuItemGuid = skuItemGuid;
                return this;
            }

            private Builder withSkuSubItemGuid(final String skuSubItemGuid) {
                this.skuSubItemGuid = skuSubItemGuid;
                return this;
            }

            private Builder withPaletteGuid(final String paletteGuid) {
                this.paletteGuid = paletteGuid;
                return this;
            }

            private Builder withPatternGuid(final String patternGuid) {
                this.patternGuid = patternGuid;
                return this;
            }

            private Builder withApplyNone(final boolean applyNone) {
                this.applyNone = applyNone;
                return this;
            }

            private Builder withSubPalette(final List<String> subPalette) {
                this.subPalette = subPalette;
                return this;
            }

            public Builder withSkuSetGuids(List<String> skuSetGuids) {
                this.skuSetGuids = skuSetGuids;
                return this;
            }

            public Builder withFocusSkuSetGuid(String focusSkuSetGuid) {
                this.focusSkuSetGuid = focusSkuSetGuid;
                return this;
            }

            private SkuIntentStatus build() {
                return new SkuIntentStatus(this);
            }
        }
    }

    /**
     * Wraps the holder so the panel keeps one final slot for the current busy session.
     */
    private static final class SessionSlot {
        final BusySession.SessionHolder session = new BusySession.SessionHolder();
    }

    protected abstract CameraPaletteAdapter createPaletteAdapter(boolean applyFirst);

    /**
     * Rebuilds the panel from a deeplink URL in a runnable posted through Globals and wrapped with
     * PermissionChecker.a(this). The intent selection is applied when shouldApplyUrl holds, the
     * busy session closes however the rebuild ends, and the entry is set up with the given task.
     */
    private void afterSkuReady(final ActivityUtils.EffectTask task, final SkuTemplateUtils.SkuTryItUrl tryItUrl) {
        Log.b(TAG, "afterSkuReady, HangUp.filter(this).pass(): " + PermissionChecker.a(this).pass() + ", this: " + this);
        Globals.post(PermissionChecker.a(PermissionChecker.a(this), new Runnable() {
            @Override
            public void run() {
                final boolean apply = shouldApplyUrl(tryItUrl);
                initUi(apply, TemplateData.fromTryItUrl(tryItUrl))
                        .doFinally(this::onDone)
                        .subscribe(skuInitDone -> onReady(task, skuInitDone), e -> this.logError(e));
            }

            private void onDone() throws Exception {
                busySession.session.close();
            }

            private void onReady(final ActivityUtils.EffectTask task, final Boolean skuInitDone) throws Exception {
                initPanelAnimationUnit(rootView, task);
            }

            private void logError(Throwable e) throws Exception {
                Log.e(TAG, "afterSkuReady", e);
            }
        }));
    }

    /**
     * Template errors (out of date, unsupported or not found) show a dialog with the matching
     * message. Other errors show a toast only when AppContext.a() holds and the activity is a
     * BaseFragmentActivity. In every case the panel is rebuilt from the registry, the busy session
     * is closed, and entry is attempted with animationIdle.
     */
    private void afterSkuFailed(final Throwable error) {
        Log.b(TAG, "afterSkuFailed");
        Globals.post(PermissionChecker.a(PermissionChecker.a(getActivity()), new Runnable() {
            @Override
            public void run() {
                if (error instanceof YMKNetworkAPI.TemplateOutOfDateException
                        || error instanceof YMKNetworkAPI.TemplateNotSupportException
                        || error instanceof YMKNetworkAPI.TemplateNotFoundException) {
                    if (ActivityUtils.b(getActivity())) {
                        new AlertDialog.AlertDialogBuilder(getActivity())
                                .setMessage(SkuDownloader.getErrorStringRes(error))
                                .setPositiveButton(R.string.dialog_Ok, null)
                                .show();
                    }
                } else if (AppContext.a() && ActivityUtils.b(getActivity()) && getActivity() instanceof BaseFragmentActivity) {
                    ToastUtils.show((CharSequence) "download sku failed");
                }

                initUi(false, TemplateData.fromRegistry(BeautyEffectRegistry.b(), getBeautyMode(), getItemSubType()))
                        .doFinally(this::onDone)
                        .subscribe(skuInitDone -> onReady(skuInitDone), e -> this.logError(e));
            }

            private void onDone() throws Exception {
                busySession.session.close();
            }

            private void onReady(final Boolean skuInitDone) throws Exception {
                initPanelAnimationUnit(rootView, animationIdle);
            }

            private void logError(Throwable e) throws Exception {
                Log.e(TAG, "afterSkuFailed", e);
            }
        }));
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        return hasMeetingInfo ?
                VideoConsultationPanelButtonUnit.Type.NO_BUTTON :
                VideoConsultationPanelButtonUnit.Type.NONE;
    }
}
