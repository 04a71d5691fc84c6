/*
 * An abstract live-camera panel with two linked lists, one of palettes (colors) and one of
 * patterns, that keeps the selection in skuUnit and applies the chosen makeup effect.
 * setupRecyclerView must run first because it creates both adapters. The palette list is then
 * filled synchronously, while patterns are read on AppSchedulers.BACKGROUND and bound on the
 * Android main thread. A tap on either list updates skuUnit, applies the effect, and refreshes the
 * product info and, where a shopping cart or shop camera exists, a price bar fed by a per-SKU
 * product cache and network queries. During a video consultation where this side lacks control, a
 * shared touch listener swallows taps and only shows an advisor hint.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMK1To1TryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKHairCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCapabilities;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.BaseCameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.Observers;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.YMKFeatures;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import w.dialogs.AlertDialog;

/**
 * Most members dereference the adapters, recycler views and skuUnit without null checks. They rely
 * on setupRecyclerView and the base panel having run first; only hasRequiredViews, resetToOriginal
 * and onPanelShown test for nulls.
 */
public abstract class CameraPatternPalettePanel extends CameraBasePanel implements SkuSelectablePanel {
    private static final String TAG = "CameraPatternPalettePanel";

    /**
     * The palette list, taken from getRecyclerView() in setupRecyclerView. onFling and
     * resetToOriginal scroll it directly.
     */
    public RecyclerView paletteRecyclerView;
    /**
     * The pattern list. It is null until setupRecyclerView runs, and getPanelHeight treats null as
     * the collapsed layout.
     */
    private RecyclerView subMenuRecyclerView;
    protected CameraPaletteAdapter paletteAdapter;
    protected CameraPatternAdapter patternAdapter;
    private View skuCloseView;
    private View purchaseBottomBar;
    private View soldOutView;
    private View addToCartButton;
    private TextView addToCartText;
    private TextView sellingPriceView;
    private TextView originalPriceView;
    /**
     * Product responses keyed by SKU guid. An entry is added only when a fetched product still
     * matches the selected item, and nothing in this class removes one. A SKU seen once is
     * therefore bound from here without another query, and the buy listener from doEnter reads
     * only from this map.
     */
    private final Map<String, QueryProductBySkuResponse> productCache = new ConcurrentHashMap<>();
    /**
     * Handed out by getSkuListener. It is package-visible, so panels in this package can read or
     * replace it.
     */
    SkuPanel.FeatureRoomListener skuPanelListener = new TryoutListener();
    /**
     * The live camera's state as this panel's taps and effects see it.
     */
    final SessionState sessionState = new SessionState();

    // During a consultation without control, taps only show the advisor hint
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        // The detector only sees events that onTouch consumes. A confirmed single tap shows the
        // advisor hint. onDown returns true so the detector keeps tracking the gesture; without
        // that, onSingleTapConfirmed would never fire.
        GestureDetector gestureDetector = new GestureDetector(CameraPatternPalettePanel.this.getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The hint needs a call control, so nothing is shown while messageSink has none.
                if (CameraPatternPalettePanel.this.messageSink.getCallControl() != null) {
                    CameraPatternPalettePanel.this.messageSink.getCallControl().showMessage(R.string.ask_your_beauty_advisor_for_help);
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the list handle the touch normally. Otherwise the event is
            // consumed here, so no item trigger runs while the advisor drives the panel.
            if (!CameraPatternPalettePanel.this.messageSink.isTeachModeActive() || CameraPatternPalettePanel.this.messageSink.isControlAllowed()) {
                return false;
            }
            this.gestureDetector.onTouchEvent(event);
            return true;
        }
    };

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Log.b(TAG, "onActivityCreated");
        // Background colors are set as soon as the activity exists. The same method also applies
        // the consultation close-button style through isHangUpPassed.
        setupPanelTransparent();
    }

    /**
     * Two separate steps. A controlling participant in teach mode hands the consultation's product
     * map to the palette adapter. The second step runs only during an active consultation: it
     * binds the palette adapter to a fresh SkuUnit on the same panel, adding a buy action when a
     * shopping cart exists.
     */
    void doEnter() {
        if (this.messageSink.isControlAllowed() && this.messageSink.isTeachModeActive()) {
            Map<String, QueryProductBySkuResponse> productMap = VideoConsultationUtility.getInstance().getProductMap();
            this.paletteAdapter.setProductMap(productMap, this.effectCtrl);
        }
        if (!VideoConsultationUtility.getInstance().isConsultationActive()) {
            return;
        }
        SkuUnit paletteUnit = new SkuUnit(this.skuUnit.getPanel());
        // The guard rejects palette taps while cameraView reports busy.
        paletteUnit.setGuard(this::isPaletteNotLocked);
        if (isPurchaseEnabled()) {
            // With a cart, the palette items carry a buy action. The first hook sends the
            // add-to-cart analytics event, and onAction adds the product.
            paletteUnit.attachWidgetWithBuyListener(this.paletteAdapter, new SkuUnit.SkuItemTriggerListener(getActivity(), this.paletteAdapter, getItemSubType()) {
                @Override
                protected void onActionWithFeature(SkuUnit2.CachedItem<?> item, YMKFeatures.EventFeature eventFeature) {
                    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ADD_TO_CART_ON_BALL, CameraPatternPalettePanel.this.cameraView.getMode(), CameraPatternPalettePanel.this.cameraView.getTabCategory()).setProduct(CameraPatternPalettePanel.this.getBeautyMode().getEventFeature(), item.getSkuGuid(), item.getMetadata().getGuid()).send();
                }

                @Override
                protected void onAction(SkuUnit2.CachedItem<?> item) {
                    Long cartId = CameraPatternPalettePanel.this.cameraView.getShoppingCart().getCartId();
                    // Template modes sell the pattern's SKU and other modes the palette's.
                    // updatePurchaseBottomBar uses the same rule.
                    String sku = SkuTemplateUtils.isTemplateMode(CameraPatternPalettePanel.this.getBeautyMode()) ? CameraPatternPalettePanel.this.skuUnit.getPattern().getSkuGuid() : CameraPatternPalettePanel.this.skuUnit.getPalette().getSkuGuid();
                    // Only cached responses count here. If updatePurchaseBottomBar has not yet
                    // fetched this SKU, productId stays null and the toast is shown instead of
                    // adding to the cart.
                    QueryProductBySkuResponse productBySkuResponse = CameraPatternPalettePanel.this.productCache.get(sku);
                    String productId = productBySkuResponse != null ? productBySkuResponse.productId : null;
                    if (TextUtils.isEmpty(productId)) {
                        // The toast is posted to the UI thread.
                        AppContext.runOnUiThread(() -> ToastUtils.showToast(R.string.item_not_available));
                    } else {
                        CameraPatternPalettePanel.this.addProductToCart(productId, cartId);
                    }
                }
            });
        } else {
            // Without a cart, the palette is attached by item subtype only, with no buy action.
            paletteUnit.attachWidgetWithType(this.paletteAdapter, getItemSubType());
        }
    }

    private boolean isPaletteNotLocked() {
        return !this.cameraView.isBusy();
    }

    /**
     * The order matters. doEnter and clearSelection come first so old selections do not survive.
     * Items are set before the adapter is attached and triggers registered, and the activated
     * position is resolved last, once the list holds its items.
     */
    void setupPaletteSkuUnit() {
        DebugTrace.TraceSection trace = DebugTrace.begin(TAG, "initPaletteRecyclerView");
        doEnter();
        this.paletteAdapter.clearSelection();
        DebugTrace.TraceSection trace2 = DebugTrace.begin(TAG, "getPalettes");
        List<SkuUnit2.PaletteHolder> palettes = this.skuUnit.getPalettes();
        trace2.close();
        DebugTrace.TraceSection trace3 = DebugTrace.begin(TAG, "setPalettes");
        this.paletteAdapter.setItems(palettes);
        trace3.close();
        this.paletteRecyclerView.setAdapter(this.paletteAdapter);
        registerPaletteTriggers();
        initPaletteActivatedPosition();
        trace.close();
    }

    /**
     * The adapters must exist before the palette setup uses them, so setupRecyclerView runs first.
     * The palette work finishes inside this call. For the pattern Completable, its synchronous
     * preparation also runs now, but the loading starts only when the caller subscribes.
     */
    io.reactivex.Completable initRecyclerViews() {
        setupRecyclerView();
        setupPaletteSkuUnit();
        return initPatternRecyclerView();
    }

    /**
     * This runs on the main thread once the patterns are loaded. Visibility is decided from the
     * loaded item count before the adapter is attached. It closes the trace opened in
     * initPatternRecyclerView.
     */
    private io.reactivex.Completable onPatternsReady(DebugTrace.TraceSection trace) throws Exception {
        updatePatternVisibility();
        this.subMenuRecyclerView.setAdapter(this.patternAdapter);
        registerPatternTriggers();
        initPatternActivatedPosition();
        trace.close();
        return io.reactivex.Completable.complete();
    }

    void updatePatternVisibility() {
        // An empty pattern list hides the row and shows the top spacer instead (see
        // setPatternVisible).
        setPatternVisible(this.patternAdapter.getItemCount() != 0);
    }

    /**
     * The trace only measures the loadItems call itself. The returned Single is subscribed by the
     * flatMap in initPatternRecyclerView or reloadPatterns.
     */
    private io.reactivex.SingleSource setPatternHolders(List<SkuUnit2.PatternHolder> list) throws Exception {
        DebugTrace.TraceSection trace = DebugTrace.begin(TAG, "setHolders(List<SkuUnit2.PatternHolder>)");
        io.reactivex.Single<List<BasePatternAdapter.PatternItem>> items = this.patternAdapter.loadItems(list);
        trace.close();
        return items;
    }

    /**
     * This runs on AppSchedulers.BACKGROUND when called from initPatternRecyclerView's callable.
     */
    private List<SkuUnit2.PatternHolder> getPatterns() throws Exception {
        DebugTrace.TraceSection trace = DebugTrace.begin(TAG, "getPatterns");
        List<SkuUnit2.PatternHolder> patterns = createLocalSkuCompletable();
        trace.close();
        return patterns;
    }

    /**
     * For a builtin unit with a visible pattern list, the loaded patterns are kept and only the
     * default is picked, synchronously. Otherwise the list is reloaded for the new palette, and
     * the default is picked on the main thread after binding.
     */
    io.reactivex.Completable selectPattern() {
        if (this.skuUnit.isBuiltin() && !isPatternHidden()) {
            selectDefaultPattern();
            return io.reactivex.Completable.complete();
        }
        return initPatternRecyclerView().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnComplete(this::selectDefaultPattern);
    }

    void selectDefaultPattern() {
        // An existing selection is kept. Only an empty selection takes the default position.
        if (!this.patternAdapter.hasSelection()) {
            this.patternAdapter.setSelectedPosition(getDefaultPatternPosition());
        }
        // This is checked again because the default lookup may leave nothing selected. In that
        // case the list does not scroll.
        if (this.patternAdapter.hasSelection()) {
            RecyclerViewUtils.scrollWhenLaidOut(this.subMenuRecyclerView, this.patternAdapter.getSelectedPosition(), true);
        }
    }

    /**
     * The unit's pattern when the list holds it, else the pattern the unit takes for the selected
     * palette (its linked pattern, or the mode's default), which the unit is then set to.
     */
    private int getDefaultPatternPosition() {
        final int position = indexOfPatternItem();
        return position != -1 ? position : this.patternAdapter.indexOf(this.skuUnit.getPattern(true).getId());
    }

    /**
     * Hook for subclasses. Returning true makes selectPattern reload the pattern list even for
     * builtin units.
     */
    boolean isPatternHidden() {
        return false;
    }

    /**
     * Ready means a custom palette item and a pattern are both selected. updateExclusiveActionBtn
     * uses this to choose between applying the effect and resetting the SKU panel.
     */
    boolean isItemsReady() {
        return this.paletteAdapter.isSelectedCustom() && this.patternAdapter.hasSelection();
    }

    /**
     * A custom palette selection or a builtin unit uses the unit's own patterns. Otherwise the
     * palette adapter supplies textures through queryTextures for the unit. Called on a background
     * scheduler from getPatterns and selectNonePalette.
     */
    protected List<SkuUnit2.PatternHolder> createLocalSkuCompletable() {
        return (this.paletteAdapter.isSelectedCustom() || this.skuUnit.isBuiltin()) ? this.skuUnit.getPatterns() : this.paletteAdapter.queryTextures(this.skuUnit);
    }

    /**
     * Patterns are read and handed to the adapter on AppSchedulers.BACKGROUND. The chain then
     * moves to the scheduler from io.reactivex.android.schedulers.AndroidSchedulers.mainThread() before onPatternsReady touches the
     * views. The trace stays open until that point.
     */
    io.reactivex.Completable initPatternRecyclerView() {
        // This trace stays open across threads and is closed only in onPatternsReady.
        final DebugTrace.TraceSection trace = DebugTrace.begin(TAG, "initPatternRecyclerView");
        // These two steps run when the Completable is built, not when it is subscribed. The hook
        // runs, and the old pattern selection is cleared, before any loading starts.
        preparePatterns();
        this.patternAdapter.clearSelection();
        // fromCallable delays getPatterns until subscription. subscribeOn moves both reading the
        // patterns and loadItems off the main thread.
        return io.reactivex.Single.fromCallable(new Callable<List<SkuUnit2.PatternHolder>>() {
            @Override
            public List<SkuUnit2.PatternHolder> call() throws Exception {
                return CameraPatternPalettePanel.this.getPatterns();
            }
        }).subscribeOn(AppSchedulers.BACKGROUND)
                .flatMap((io.reactivex.functions.Function<List<SkuUnit2.PatternHolder>, io.reactivex.SingleSource<?>>) this::setPatternHolders)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).ignoreElement().andThen(io.reactivex.Completable.defer(new Callable<io.reactivex.Completable>() {
            @Override
            public io.reactivex.Completable call() throws Exception {
                return CameraPatternPalettePanel.this.onPatternsReady(trace);
            }
        }));
    }

    /**
     * Both adapters get the same touch listener, so consultation gating covers both lists. The
     * video-mode flag goes to both adapter factories.
     */
    void setupRecyclerView() {
        DebugTrace.TraceSection trace = DebugTrace.begin(TAG, "setupRecyclerView");
        logWithBeautyMode("setupRecyclerView");
        this.paletteRecyclerView = getRecyclerView();
        this.paletteAdapter = createPaletteAdapter(this.cameraView.isVideoMode());
        this.paletteAdapter.setTouchListener(this.touchListener);
        this.subMenuRecyclerView = (RecyclerView) findView(R.id.livePanelSubMenuRecyclerView);
        // createPatternAdapter uses this.subMenuRecyclerView rather than its argument (see its
        // body), so the field has to be assigned on the line before.
        this.patternAdapter = createPatternAdapter(this.subMenuRecyclerView, this.cameraView.isVideoMode());
        this.patternAdapter.setTouchListener(this.touchListener);
        trace.close();
    }

    protected void registerPatternTriggers() {
        // Triggers are registered per view type, keyed by the enum ordinal the adapter uses for
        // pattern rows.
        this.patternAdapter.setTriggerListener(CameraPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder baseViewHolder) {
                // Tapping the already selected pattern is consumed with no change, so the effect
                // is not reapplied.
                if (baseViewHolder.getItemPosition() == CameraPatternPalettePanel.this.patternAdapter.getSelectedPosition()) {
                    return true;
                }
                // Taps are also ignored while in teach mode without control. Returning true keeps
                // the adapter from acting on them.
                if ((CameraPatternPalettePanel.this.messageSink.isTeachModeActive() && !CameraPatternPalettePanel.this.messageSink.isControlAllowed())) {
                    return true;
                }
                // Each user-made selection in this panel calls this before selecting, in the
                // palette, none and pattern triggers alike.
                BaseMakeupPanel.markTryoutNoKiss();
                CameraPatternPalettePanel.this.onPatternSelected(baseViewHolder.getItemPosition());
                return true;
            }
        });
    }

    /**
     * Without permissions the method returns early, leaving every background and the close-button
     * style untouched.
     */
    void setupPanelTransparent() {
        Log.b(TAG, "setupPanelTransparent. isHairCategory " + this.hairCategory);
        if (!PermissionChecker.forFragment(this).pass()) {
            return;
        }
        int panelColor;
        // The half-transparent color is used only for a plain camera: not live, not in
        // consultation, not a shop camera and not the hair category. Any of those four makes
        // panelColor fully transparent.
        if (!this.liveCamera && !VideoConsultationUtility.isInVideoConsultation() && !CameraCtrl.isShopCamera(getActivity().getIntent()) && !this.hairCategory) {
            panelColor = DimensionUtils.getColor(R.color.camera_panel_background_half_transparent);
        } else {
            panelColor = DimensionUtils.getColor(R.color.camera_panel_background_full_transparent);
        }
        int color = DimensionUtils.getColor(R.color.camera_panel_background_transparent_video);
        int opaqueColor = DimensionUtils.getColor(R.color.camera_panel_background);
        int backgroundColor;
        // The opaque color applies only when not full screen and not live, consultation or shop.
        // For example, a live camera that is not full screen gets panelColor, which is fully
        // transparent because liveCamera is set.
        if (!this.cameraView.isFullScreen() && !this.liveCamera && !VideoConsultationUtility.isInVideoConsultation() && !CameraCtrl.isShopCamera(getActivity().getIntent())) {
            backgroundColor = opaqueColor;
        } else {
            backgroundColor = panelColor;
        }
        // On low-end devices in the hair category, three containers use panelColor even in video
        // mode. The series container is opaque unless in video mode.
        if (this.hairCategory && CameraCapabilities.getLowEnd()) {
            findView(R.id.liveColorContainerView).setBackgroundColor(panelColor);
            findView(R.id.liveColorContainerViewTopSpace).setBackgroundColor(panelColor);
            findView(R.id.camera_pattern_menu_container).setBackgroundColor(panelColor);
            findView(R.id.skuSeriesContainer).setBackgroundColor(!this.cameraView.isVideoMode() ? opaqueColor : color);
        } else {
            // Otherwise video mode gives all four containers the video color, and photo mode gives
            // them backgroundColor.
            findView(R.id.liveColorContainerView).setBackgroundColor(this.cameraView.isVideoMode() ? color : backgroundColor);
            findView(R.id.liveColorContainerViewTopSpace).setBackgroundColor(this.cameraView.isVideoMode() ? color : backgroundColor);
            findView(R.id.camera_pattern_menu_container).setBackgroundColor(this.cameraView.isVideoMode() ? color : backgroundColor);
            findView(R.id.skuSeriesContainer).setBackgroundColor(!this.cameraView.isVideoMode() ? backgroundColor : color);
        }
        // The close color starts from video or half-transparent. A non-full-screen, non-hair panel
        // then switches to opaque even in video mode; for example, video mode, not full screen,
        // not hair gives opaque.
        int closeColor = this.cameraView.isVideoMode() ? DimensionUtils.getColor(R.color.camera_panel_background_transparent_video) : DimensionUtils.getColor(R.color.camera_panel_close_button_haf_transparent);
        int opaqueCloseColor = DimensionUtils.getColor(R.color.camera_panel_close_button);
        if (!this.cameraView.isFullScreen() && !this.hairCategory) {
            closeColor = opaqueCloseColor;
        }
        this.closeButtonContainer.setBackgroundColor(closeColor);
        this.skuCloseView.setBackgroundColor(closeColor);
        // Video mode swaps both close icons for the video feature icon.
        if (this.cameraView.isVideoMode()) {
            ((ImageView) this.closeButtonContainer.findViewById(R.id.live_cam_close_button_icon_image)).setImageResource(R.drawable.image_selector_video_feature_icon);
            ((ImageView) this.skuCloseView.findViewById(R.id.sku_close_button_icon_image)).setImageResource(R.drawable.image_selector_video_feature_icon);
        }
        // Called last so the consultation colors and icons replace whatever was set above.
        isHangUpPassed();
    }

    @Override
    public String getDeepLinkType() {
        return getBeautyMode().getDeepLinkType();
    }

    /**
     * This only has an effect during a video consultation. It overrides both close containers'
     * background and icon set by setupPanelTransparent.
     */
    private void isHangUpPassed() {
        if (VideoConsultationUtility.isInVideoConsultation()) {
            int color = DimensionUtils.getColor(R.color.camera_panel_close_button_haf_transparent_video_consultation);
            this.closeButtonContainer.setBackgroundColor(color);
            ((ImageView) this.closeButtonContainer.findViewById(R.id.live_cam_close_button_icon_image)).setImageResource(R.drawable.image_selector_video_consultation_close_button);
            this.skuCloseView.setBackgroundColor(color);
            ((ImageView) this.skuCloseView.findViewById(R.id.sku_close_button_icon_image)).setImageResource(R.drawable.image_selector_video_consultation_close_button);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // setupPanelTransparent and isHangUpPassed use skuCloseView without a null check.
        this.skuCloseView = findView(R.id.skuCloseBtnContainer);
        bindPriceViews();
    }

    void bindPriceViews() {
        // The shop camera uses its own product_* views and leaves purchaseBottomBar, soldOutView
        // and addToCartText unassigned. That is why the purchase code checks each of them for
        // null.
        if (CameraCtrl.isShopCamera(getActivity().getIntent())) {
            this.sellingPriceView = (TextView) findView(R.id.product_selling_price);
            this.originalPriceView = (TextView) findView(R.id.product_original_price);
            if (this.originalPriceView != null) {
                // The existing flags are kept.
                this.originalPriceView.setPaintFlags(this.originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            this.addToCartButton = findView(R.id.add_to_cart_button);
            return;
        }
        // Other cameras bind the shopping_* bottom bar with its sold-out label, add-to-cart text
        // and two prices.
        this.purchaseBottomBar = findView(R.id.camera_purchase_bottom_bar);
        this.soldOutView = findView(R.id.shopping_sold_out);
        this.addToCartButton = findView(R.id.shopping_add_to_cart);
        this.addToCartText = (TextView) findView(R.id.shopping_add_to_cart_text);
        this.sellingPriceView = (TextView) findView(R.id.shopping_price);
        this.originalPriceView = (TextView) findView(R.id.shopping_price_strikethrough);
    }

    /**
     * Returns false without touching the views when this side may not show product info. Otherwise
     * the result of showProductNameAndColorNumber is returned.
     */
    protected boolean updateProductInfo() {
        if (!canShowProductInfo()) {
            return false;
        }
        String str;
        // The palette SKU counts only when a custom palette item is selected. An empty string
        // stands for no palette.
        if (this.paletteAdapter.isSelectedCustom()) {
            str = ((ColorListAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getSku().getSkuGuid();
        } else {
            str = "";
        }
        // The arguments are the pattern's SKU guid, or empty without a pattern selection, then the
        // palette guid, then the selected palette item's color number.
        return showProductNameAndColorNumber(this.patternAdapter.hasSelection() ? ((BasePatternAdapter.PatternItem) this.patternAdapter.getSelectedItem()).getData().getSkuGuid() : "", str, ((ColorListAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getSku().getColorNumber());
    }

    /**
     * During a consultation without control the advisor drives the panel, so this side does not
     * show product info of its own. Outside a consultation, or when holding control, it may.
     */
    boolean canShowProductInfo() {
        return !this.messageSink.isTeachModeActive() || this.messageSink.isControlAllowed();
    }

    /**
     * Shows the selected product in the panel's product info; its item name is the palette's color
     * number in color modes. Empty sku guids for both the pattern and the palette mean nothing is
     * selected: the info is hidden and false is returned.
     */
    protected boolean showProductNameAndColorNumber(String patternSkuGuid, String paletteSkuGuid, String colorNumber) {
        Log.b(TAG, "showProductNameAndColorNumber pattern: " + patternSkuGuid + ", palette: " + paletteSkuGuid + ", color number: " + colorNumber);
        // A missing skuUnit also resets the panel, since the series state below needs it.
        if ((TextUtils.isEmpty(patternSkuGuid) && TextUtils.isEmpty(paletteSkuGuid)) || this.skuUnit == null) {
            resetSkuPanel();
            return false;
        }
        // Only the series state is refreshed here. The guids and color number are used just for
        // the emptiness check and the log.
        updateSeriesState(this.skuUnit);
        return true;
    }

    /**
     * Hook for panels whose views depend on the subtype of the selected palette's SKU (such as
     * highlight or contour); the panels here have no such views.
     */
    protected void setSubTypeUi(String subType) {
    }

    /**
     * Two triggers share the same gating: a re-tap of the selected item, or teach mode without
     * control, is consumed with no change. A color row then goes to onPaletteSelected, and the
     * none row to selectNonePalette.
     */
    void registerPaletteTriggers() {
        this.paletteAdapter.setTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder baseViewHolder) {
                if (baseViewHolder.getItemPosition() == CameraPatternPalettePanel.this.paletteAdapter.getSelectedPosition()) {
                    return true;
                }
                if ((CameraPatternPalettePanel.this.messageSink.isTeachModeActive() && !CameraPatternPalettePanel.this.messageSink.isControlAllowed())) {
                    return true;
                }
                BaseMakeupPanel.markTryoutNoKiss();
                CameraPatternPalettePanel.this.onPaletteSelected(baseViewHolder.getItemPosition());
                return true;
            }
        });
        this.paletteAdapter.setTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder baseViewHolder) {
                if (baseViewHolder.getItemPosition() == CameraPatternPalettePanel.this.paletteAdapter.getSelectedPosition()) {
                    return true;
                }
                if ((CameraPatternPalettePanel.this.messageSink.isTeachModeActive() && !CameraPatternPalettePanel.this.messageSink.isControlAllowed())) {
                    return true;
                }
                BaseMakeupPanel.markTryoutNoKiss();
                CameraPatternPalettePanel.this.selectNonePalette(baseViewHolder.getItemPosition());
                // The effect future is rebuilt so the preview reflects having no palette.
                CameraPatternPalettePanel.this.createEffectFuture();
                // Empty guids take the reset path in showProductNameAndColorNumber, which hides
                // the product info.
                CameraPatternPalettePanel.this.showProductNameAndColorNumber("", "", "");
                return true;
            }
        });
    }

    /**
     * The product info and, in sponsored or shop cameras, the purchase bar follow the selection.
     */
    void refreshSkuViews() {
        // Unlike updatePreviewAfterSelection, this refresh does not reapply the effect.
        updateProductInfo();
        if (isPurchaseEnabled() || CameraCtrl.isShopCamera(getActivity().getIntent())) {
            updatePurchaseBottomBar();
        }
    }

    /**
     * Runs after selectPattern completes. It performs the same tail steps as onPatternSelected:
     * apply the effect, then refresh product info and the purchase bar.
     */
    private void updatePreviewAfterSelection() throws Exception {
        applyEffectAsync();
        updateProductInfo();
        if (isPurchaseEnabled() || CameraCtrl.isShopCamera(getActivity().getIntent())) {
            updatePurchaseBottomBar();
        }
    }

    /**
     * The palette is stored in skuUnit before selectPattern, because createLocalSkuCompletable
     * reads the new selection to fetch its textures. The effect is applied only after the pattern
     * list is ready.
     */
    public void onPaletteSelected(int position) {
        applyPaletteSelection(position);
        setPaletteLoading();
        refreshExclusiveViews();
        selectPattern().subscribe(RxUtils.completeObserver(this::updatePreviewAfterSelection));
    }

    public void onPatternSelected(int patternPos) {
        // Adapter selection comes first, because the next steps read getSelectedItem to update
        // skuUnit.
        this.patternAdapter.setSelectedPosition(patternPos);
        RecyclerViewUtils.scrollToPositionWithRetry(this.subMenuRecyclerView, patternPos);
        this.skuUnit.setPattern(((BasePatternAdapter.PatternItem) this.patternAdapter.getSelectedItem()).getData());
        // If no custom palette is selected, the palette moves to its default position before the
        // check below.
        syncPaletteSelection();
        // Only a custom palette item is written back to skuUnit. A default palette leaves the
        // unit's palette unchanged.
        if (this.paletteAdapter.isSelectedCustom()) {
            SkuUnit2.PaletteHolder palette = ((ColorListAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getSku();
            setSubTypeUi(palette.getSubType());
            this.skuUnit.setPalette(palette);
        }
        refreshExclusiveViews();
        applyEffectAsync();
        updateProductInfo();
        if (isPurchaseEnabled() || CameraCtrl.isShopCamera(getActivity().getIntent())) {
            updatePurchaseBottomBar();
        }
    }

    void applyPaletteSelection(int paletteIndex) {
        // getSelectedItem is read right after this, so the adapter's selection must be set first.
        this.paletteAdapter.setSelectedPosition(paletteIndex);
        RecyclerViewUtils.scrollToPositionWithRetry(this.paletteRecyclerView, paletteIndex);
        SkuUnit2.PaletteHolder palette = ((ColorListAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getSku();
        this.skuUnit.setPalette(palette);
        setSubTypeUi(palette.getSubType());
    }

    void syncPaletteSelection() {
        // A custom selection is kept; otherwise the adapter's default position is selected.
        if (!this.paletteAdapter.isSelectedCustom()) {
            CameraPaletteAdapter cameraPaletteAdapter = this.paletteAdapter;
            cameraPaletteAdapter.setSelectedPosition(cameraPaletteAdapter.getDefaultPosition());
        }
    }

    void setPaletteLoading() {
        this.skuUnit.resetSkuState();
    }

    /** Products can be bought from the panel when the camera has a shopping cart (a live show's). */
    private boolean isPurchaseEnabled() {
        return this.cameraView.getShoppingCart() != null;
    }

    /**
     * This clears both lists' selections, the SKU panel and the unit's selection, then the
     * consultation palette guid. A cart also gets the select-a-product prompt.
     */
    void selectNonePalette(int position) {
        this.paletteAdapter.setSelectedPosition(position);
        this.patternAdapter.clearSelection();
        refreshExclusiveViews();
        resetSkuPanel();
        this.skuUnit.resetSelection();
        if (isPurchaseEnabled()) {
            clearProductInfo(true);
        }
        onPaletteCleared();
        // When video consultation is enabled, the pattern list is refilled in the background for
        // the cleared selection. This path only feeds the adapter; it does not rebind the list,
        // change its visibility or re-register triggers.
        if (VideoConsultationUtility.isEnabled()) {
            io.reactivex.Single.fromCallable(new Callable<List<SkuUnit2.PatternHolder>>() {
                @Override
                public List<SkuUnit2.PatternHolder> call() {
                    return CameraPatternPalettePanel.this.createLocalSkuCompletable();
                }
            }).subscribeOn(AppSchedulers.BACKGROUND)
                    .flatMap((io.reactivex.functions.Function<List<SkuUnit2.PatternHolder>, io.reactivex.SingleSource<?>>) this::reloadPatterns)
                    .subscribe(Observers.ignore());
        }
    }

    /**
     * Nothing is selected any more, so the consultation state shows no palette item and the
     * panel's tryout events name none.
     */
    void onPaletteCleared() {
        // The empty string is what this panel stores when no palette item is selected.
        this.consultationState.setPaletteGuid("");
    }

    /**
     * Feeds a reload into the adapter without the view work done by onPatternsReady.
     */
    private io.reactivex.SingleSource reloadPatterns(List<SkuUnit2.PatternHolder> list) throws Exception {
        return this.patternAdapter.loadItems(list);
    }

    /**
     * This panel does nothing when the SKU changes.
     */
    @Override
    public void onSkuChanged() {
    }

    /**
     * Reset and other callers use this to skip work before setupRecyclerView has run.
     */
    boolean hasRequiredViews() {
        return (this.paletteAdapter == null || this.patternAdapter == null || this.paletteRecyclerView == null || this.subMenuRecyclerView == null) ? false : true;
    }

    @Override
    public void resetToOriginal() {
        // Without permissions, nothing is reset.
        if (!PermissionChecker.forFragment(this).pass()) {
            return;
        }
        if (hasRequiredViews() && this.skuUnit != null) {
            // Position 0 is taken through the same steps as a tap on the none item, then the list
            // scrolls back to it.
            selectNonePalette(0);
            RecyclerViewUtils.scrollToPosition(this.paletteRecyclerView, 0);
            resetSkuPanel();
            this.skuUnit.selectDefaultSku(false, SkuUnit2.ChangeCallback.NO_OP);
        }
    }

    @Override
    public final void onPanelShown() {
        // With a unit and a named beauty mode, the UI is rebuilt from the registry's template data
        // for this mode and subtype, and failures are only logged. Otherwise the palette falls
        // back to its default item.
        if (this.skuUnit != null && !TextUtils.isEmpty(BaseCameraCtrl.getModeName(getBeautyMode()))) {
            initUi(false, TemplateData.fromRegistry(BeautyEffectRegistry.getInstance(), getBeautyMode(), getItemSubType()))
                    .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), (io.reactivex.functions.Consumer<Throwable>) CameraPatternPalettePanel::afterSkuFailed);
            return;
        }
        CameraPaletteAdapter cameraPaletteAdapter = this.paletteAdapter;
        if (cameraPaletteAdapter != null) {
            // The adapter's default item is located by its SKU and selected.
            cameraPaletteAdapter.setSelectedPosition(cameraPaletteAdapter.indexOfSku(cameraPaletteAdapter.defaultItem.getSku()));
            // A controlling participant in teach mode gets the consultation product map. Everyone
            // else just refreshes the existing items.
            if (this.messageSink.isControlAllowed() && this.messageSink.isTeachModeActive()) {
                Map<String, QueryProductBySkuResponse> productMap = VideoConsultationUtility.getInstance().getProductMap();
                this.paletteAdapter.setProductMap(productMap, this.effectCtrl);
            } else {
                this.paletteAdapter.refreshItems();
            }
        }
        resetSkuPanel();
    }

    /**
     * Errors from initUi are logged and not rethrown, so the subscription ends quietly.
     */
    private static void afterSkuFailed(Throwable th) throws Exception {
        Log.e(TAG, "onEffectSettingChanged", th);
    }

    @Override
    protected final RecyclerView getPatternRecyclerView() {
        return this.subMenuRecyclerView;
    }

    @Override
    protected CameraPatternAdapter getPatternAdapter() {
        return this.patternAdapter;
    }

    @Override
    protected CameraPaletteAdapter getPaletteAdapter() {
        return this.paletteAdapter;
    }

    /**
     * The top spacer shows exactly when the pattern list is hidden.
     */
    void setPatternVisible(boolean isPatternVisible) {
        // This method switches the pattern list and the top spacer in opposite directions.
        getPatternRecyclerView().setVisibility(isPatternVisible ? View.VISIBLE : View.GONE);
        findView(R.id.liveColorContainerViewTopSpace).setVisibility(isPatternVisible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // Only horizontal flings change the palette. Any other direction is ignored.
        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }
        ColorListAdapter adapter = getPaletteAdapter();
        // Nothing happens for an empty list or while LiveMakeupCtrl reports active.
        if (adapter != null && adapter.getItemCount() != 0 && !LiveMakeupCtrl.isActive()) {
            // Multi-select adapters pass all their positions. A single-select adapter passes its
            // one selected position as a singleton.
            Collection<Integer> positions = adapter.isMultiSelect() ? adapter.getSelectedPositions() : Collections.singleton(Integer.valueOf(adapter.getSelectedPosition()));
            // With defaultSelect 1 a fling never lands on index 0: stepping below 1 wraps to the
            // last item, and stepping past the end goes back to 1. For a single-select adapter the
            // step is taken from the selected position.
            int flingTargetIndex = getFlingTargetIndex(direction, 1, adapter.getItemCount(), positions);
            // -1 means there is no valid target, for example when only one item exists.
            if (flingTargetIndex != -1) {
                RecyclerViewUtils.scrollToPosition(getRecyclerView(), flingTargetIndex);
                onPaletteSelected(flingTargetIndex);
            }
        }
    }

    // Steps one item from the selection; before the first selectable index it wraps to the last item
    public static int getFlingTargetIndex(FlingGestureListener.Direction direction, int defaultSelect, int itemCount, Collection<Integer> positions) {
        int current;
        int step;
        try {
            // An empty collection makes Collections.max throw. That failure, like any other here,
            // falls through to returning defaultSelect.
            int max = Collections.max(positions).intValue();
            current = Collections.min(positions).intValue();
            // A gap wider than one, or a LEFT fling, steps from the largest position; otherwise
            // from the smallest. For example, {2,5} RIGHT starts at 5 and gives 4, while {2,3}
            // RIGHT starts at 2 and gives 1.
            if (max - current > 1 || direction == FlingGestureListener.Direction.LEFT) {
                current = max;
            }
            // LEFT moves forward by one and every other direction moves back. For {3} with ten
            // items, LEFT gives 4 and RIGHT gives 2.
            step = direction != FlingGestureListener.Direction.LEFT ? -1 : 1;
        } catch (Throwable e) {
            return defaultSelect;
        }
        int target = current + step;
        // Wrapping below the first selectable index: RIGHT from 1 gives 0, which is below 1, so
        // the result is the last item, 9 of ten.
        if (target < defaultSelect) {
            target = itemCount - 1;
        }
        // Running past the end goes back to defaultSelect. LEFT from 9 of ten gives 10, then 1.
        // With a single item, 1 is not below 1, so the result is -1.
        if (target >= itemCount) {
            target = defaultSelect < itemCount ? defaultSelect : -1;
        }
        return target;
    }

    @Override
    protected void updateSelection(boolean needToApply) {
        // NotAnError attaches a stack trace to this log line only.
        Log.b(TAG, "updateMenu needToApply: " + needToApply, new NotAnError());
        DebugTrace.TraceSection trace = DebugTrace.begin(TAG, "updateMenu");
        DebugTrace.TraceSection initTrace = DebugTrace.begin(TAG, "initRecyclerView");
        // Both traces are closed in onRecyclerViewsReady, on the main thread, once the pattern
        // list has loaded.
        initRecyclerViews().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(RxUtils.completeObserver(() -> onRecyclerViewsReady(initTrace, needToApply, trace)));
    }

    private void onRecyclerViewsReady(DebugTrace.TraceSection initTrace, boolean needToApply, DebugTrace.TraceSection trace) throws Exception {
        initTrace.close();
        updateExclusiveActionBtn(needToApply);
        Log.b(TAG, "end of updateMenu");
        trace.close();
    }

    /**
     * Once both lists are built, this either applies the effect or refreshes series state when
     * items are ready. When not ready, it resets the panel and, if asked, creates an empty effect.
     * It then refreshes the purchase bar and hides the animation.
     */
    protected void updateExclusiveActionBtn(boolean needToApply) {
        DebugTrace.TraceSection trace = DebugTrace.begin(TAG, "updateExclusiveActionBtn");
        refreshExclusiveViews();
        trace.close();
        trace = DebugTrace.begin(TAG, "areItemsReady");
        boolean areItemsReady = isItemsReady();
        trace.close();
        if (areItemsReady) {
            if (needToApply) {
                trace = DebugTrace.begin(TAG, "updatePreview");
                applyEffectAsync();
                trace.close();
            } else {
                // A pending deep link forces the effect to be applied even without needToApply.
                // The handler is then replaced by initialDeeplink.
                if (this.deeplinkHandler.isPending()) {
                    applyEffectAsync();
                    this.deeplinkHandler = this.initialDeeplink;
                }
                trace = DebugTrace.begin(TAG, "showProductNameAndColorNumber");
                updateSeriesState(this.skuUnit);
                onPostPanelShow();
                trace.close();
            }
        } else {
            trace = DebugTrace.begin(TAG, "resetUiForNoEffect");
            resetSkuPanel();
            trace.close();
            if (needToApply) {
                trace = DebugTrace.begin(TAG, "needToApply");
                if (this.consultationState.isSyncEnabled()) {
                    // With sync enabled, the effect future is registered as pending with
                    // messageSink.
                    ListenableFuture<ApplyEffectCtrl.EffectConfig> future = createEffectFuture();
                    this.messageSink.setEffectFuture(future);
                } else {
                    // Without sync, the effect is still created, but messageSink is not told about
                    // it.
                    createEffectFuture();
                }
                trace.close();
            }
        }
        // The purchase bar is refreshed only when a cart or a shop camera exists.
        if (isPurchaseEnabled() || CameraCtrl.isShopCamera(getActivity().getIntent())) {
            trace = DebugTrace.begin(TAG, "updatePurchaseBottomBar");
            updatePurchaseBottomBar();
            trace.close();
        }
        trace = DebugTrace.begin(TAG, "triggerLayoutHeightChanged");
        hideAnimation();
        trace.close();
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean applyFirstPattern) {
        // The recyclerView argument is not used. The adapter is built on subMenuRecyclerView,
        // which setupRecyclerView assigns before calling this.
        return new CameraPatternAdapter.LivePatternAdapter(this, this.subMenuRecyclerView, applyFirstPattern);
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return this.skuPanelListener;
    }

    void logWithBeautyMode(String msg) {
        // The NotAnError carries the current beauty mode so the log line can be matched to it.
        Log.b(TAG, msg, new NotAnError("logFabricFor121223, beautyMode: " + getBeautyMode()));
    }

    /**
     * The panel's color picker was closed (its ColorPickerConfig.onClose). It also runs when the
     * picker's buttons are disabled, open or not. The live camera host changes none of the
     * panel's views while the picker is open, so there is nothing to restore here; the close is
     * only traced with the beauty mode.
     */
    protected void onColorPickerClosed() {
        logWithBeautyMode("onColorPickerClosed");
    }

    @Override
    public void onDestroyView() {
        logWithBeautyMode("onDestroyView");
        super.onDestroyView();
    }

    /**
     * Both index lookups delegate to the adapters' indexOf, so they need setupRecyclerView to have
     * run.
     */
    public int getPaletteIndex(String sku) {
        return this.paletteAdapter.indexOf(sku);
    }

    public int getPatternIndex(String sku) {
        return this.patternAdapter.indexOf(sku);
    }

    protected void updatePurchaseBottomBar() {
        // Builtin units sell nothing, so the bar, if present, is hidden and no query is made.
        if (this.skuUnit.isBuiltin()) {
            if (this.purchaseBottomBar != null) {
                this.purchaseBottomBar.setVisibility(View.GONE);
            }
            return;
        }
        // Old prices and the sold-out label are cleared first, with the button disabled, so a
        // stale product never shows while a new one loads.
        clearProductInfo(false);
        final String sku;
        if (SkuTemplateUtils.isTemplateMode(getBeautyMode())) {
            sku = this.skuUnit.getPattern().getSkuGuid();
        } else {
            sku = this.skuUnit.getPalette().getSkuGuid();
        }
        // An empty SKU only shows the unavailable toast. A cached SKU binds at once, and any other
        // SKU is queried from NetworkStore.
        if (TextUtils.isEmpty(sku)) {
            ToastUtils.showToast(R.string.item_not_available);
        } else if (this.productCache.containsKey(sku)) {
            bindProduct(this.productCache.get(sku));
        } else {
            FutureHelper.addCallback(NetworkStore.INSTANCE.queryProductsBySku(Collections.singletonList(sku)), new FutureCallback<List<QueryProductBySkuResponse>>() {
                @Override
                public void onSuccess(List<QueryProductBySkuResponse> queryProductBySkuResponses) {
                    // An empty response is handled as a failure, which clears the product info
                    // again.
                    if (CollectionUtils.isEmpty(queryProductBySkuResponses)) {
                        onFailure(new Throwable("QueryProductBySku returns null"));
                        return;
                    }
                    QueryProductBySkuResponse queryProductBySkuResponse = queryProductBySkuResponses.get(0);
                    // In template modes the reply is checked against the pattern selected now. A
                    // default pattern turns on the select-a-product prompt. A pattern that changed
                    // while waiting drops the reply without binding or caching.
                    if (SkuTemplateUtils.isTemplateMode(CameraPatternPalettePanel.this.getBeautyMode())) {
                        if (CameraPatternPalettePanel.this.patternAdapter == null || CameraPatternPalettePanel.this.patternAdapter.getSelectedItem() == null) {
                            onFailure(new IllegalStateException("Pattern adapter: " + CameraPatternPalettePanel.this.patternAdapter + (CameraPatternPalettePanel.this.patternAdapter != null ? " , active pattern: " + String.valueOf(CameraPatternPalettePanel.this.patternAdapter.getSelectedItem()) : "")));
                        } else if (CameraPatternPalettePanel.this.patternAdapter.isDefaultItem((BasePatternAdapter.PatternItem) CameraPatternPalettePanel.this.patternAdapter.getSelectedItem())) {
                            CameraPatternPalettePanel.this.clearProductInfo(true);
                        } else if (((BasePatternAdapter.PatternItem) CameraPatternPalettePanel.this.patternAdapter.getSelectedItem()).getData().getSkuGuid().equals(sku)) {
                            CameraPatternPalettePanel.this.bindProduct(queryProductBySkuResponse);
                            CameraPatternPalettePanel.this.productCache.put(sku, queryProductBySkuResponse);
                        }
                        return;
                    }
                    // The same staleness check applies to the palette in other modes. Only a reply
                    // for the still-selected SKU is bound and cached.
                    if (CameraPatternPalettePanel.this.paletteAdapter != null && CameraPatternPalettePanel.this.paletteAdapter.getSelectedItem() != null) {
                        if (CameraPatternPalettePanel.this.paletteAdapter.isDefaultItem((ColorListAdapter.ColorItem) CameraPatternPalettePanel.this.paletteAdapter.getSelectedItem())) {
                            CameraPatternPalettePanel.this.clearProductInfo(true);
                        } else if (((ColorListAdapter.ColorItem) CameraPatternPalettePanel.this.paletteAdapter.getSelectedItem()).getSku().getSkuGuid().equals(sku)) {
                            CameraPatternPalettePanel.this.bindProduct(queryProductBySkuResponse);
                            CameraPatternPalettePanel.this.productCache.put(sku, queryProductBySkuResponse);
                        }
                        return;
                    }
                    // Reached only when the palette adapter or its selection is missing.
                    onFailure(new IllegalStateException("Palette adapter: " + CameraPatternPalettePanel.this.paletteAdapter + (CameraPatternPalettePanel.this.paletteAdapter != null ? " , active palette: " + String.valueOf(CameraPatternPalettePanel.this.paletteAdapter.getSelectedItem()) : "")));
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.d(TAG, "", t);
                    // Failures leave the button disabled without the select-a-product prompt.
                    CameraPatternPalettePanel.this.clearProductInfo(false);
                }
            });
        }
    }

    private void bindProduct(final QueryProductBySkuResponse product) {
        // Nothing is bound once the activity is gone, because the reply can arrive after the panel
        // has closed.
        if (ActivityUtils.isActivityValid(getActivity())) {
            showPrices(product);
            if (this.soldOutView != null) {
                this.soldOutView.setVisibility(product.isSoldOut ? View.VISIBLE : View.GONE);
            }
            if (this.addToCartButton != null) {
                this.addToCartButton.setVisibility(!product.isSoldOut ? View.VISIBLE : View.GONE);
                this.addToCartButton.setEnabled(!product.isSoldOut);
                // Sold-out products get no click listener, and the button is also hidden and
                // disabled.
                this.addToCartButton.setOnClickListener(product.isSoldOut ? null : new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cart is looked up again at click time, so a cart that has since gone
                        // only skips adding.
                        if (CameraPatternPalettePanel.this.cameraView != null && CameraPatternPalettePanel.this.cameraView.getShoppingCart() != null) {
                            Long cartId = CameraPatternPalettePanel.this.cameraView.getShoppingCart().getCartId();
                            CameraPatternPalettePanel.this.addProductToCart(product.productId, cartId);
                        }
                        if (CameraPatternPalettePanel.this.getActivity() != null) {
                            // The add-to-cart analytics event is sent even when no cart was
                            // available; hair cameras report it through the hair event.
                            if (CameraCtrl.isHairCam(CameraPatternPalettePanel.this.getActivity().getIntent())) {
                                new YMKHairCamEvent(YMKHairCamEvent.Operation.ADD_TO_CART).setProduct(CameraPatternPalettePanel.this.getBeautyMode().getEventFeature(), product.skuGuid, product.skuItemGuid).send();
                            } else {
                                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ADD_TO_CART, CameraPatternPalettePanel.this.cameraView.getMode(), CameraPatternPalettePanel.this.cameraView.getTabCategory()).setProduct(CameraPatternPalettePanel.this.getBeautyMode().getEventFeature(), product.skuGuid, product.skuItemGuid).send();
                            }
                        }
                    }
                });
                // A repeat limit of -1 scrolls the marquee without end. setSelected(true) is what
                // lets an Android marquee start scrolling.
                if (this.addToCartText != null) {
                    this.addToCartText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    this.addToCartText.setSingleLine(true);
                    this.addToCartText.setMarqueeRepeatLimit(-1);
                    this.addToCartText.setSelected(true);
                }
            }
            if (this.purchaseBottomBar != null) {
                // The bar is shown and enabled only after a product is bound;
                // updatePurchaseBottomBar hides it for builtin units.
                this.purchaseBottomBar.setEnabled(true);
                this.purchaseBottomBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startSellingPriceAnimation(AlphaAnimation animation) {
        this.sellingPriceView.startAnimation(animation);
    }

    private void startOriginalPriceAnimation(AlphaAnimation animation) {
        this.originalPriceView.startAnimation(animation);
    }

    private void showPrices(QueryProductBySkuResponse response) {
        // One animation is shared by both price views: alpha from 0.1 to fully opaque over 300 ms,
        // speeding up as it goes.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        if (this.sellingPriceView != null) {
            this.sellingPriceView.setText(response.formattedSellingPrice);
            this.sellingPriceView.setVisibility(View.VISIBLE);
            // These Runnables are run in place on the calling thread, not posted.
            new Runnable() {
                @Override
                public void run() {
                    CameraPatternPalettePanel.this.startSellingPriceAnimation(alphaAnimation);
                }
            }.run();
        }
        if (this.originalPriceView != null) {
            this.originalPriceView.setText(response.formattedOriginalPrice);
            // Unparsable prices leave the strikethrough view's visibility as it was.
            // updatePurchaseBottomBar has already hidden it through clearProductInfo(false).
            try {
                // The strikethrough price only shows when it is higher than the selling price
                if (response.originalPrice != null && response.sellingPrice != null && Float.valueOf(response.originalPrice) > Float.valueOf(response.sellingPrice)) {
                    // For example, an original price of "20.00" against a selling price of "15.00"
                    // shows the struck-through price; equal prices leave it hidden.
                    this.originalPriceView.setVisibility(View.VISIBLE);
                    new Runnable() {
                        @Override
                        public void run() {
                            CameraPatternPalettePanel.this.startOriginalPriceAnimation(alphaAnimation);
                        }
                    }.run();
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Both prices are emptied and hidden, and the sold-out label is hidden. The add-to-cart button
     * stays visible in either mode.
     */
    void clearProductInfo(boolean promptToSelect) {
        if (this.sellingPriceView != null) {
            this.sellingPriceView.setText("");
            this.sellingPriceView.setVisibility(View.GONE);
        }
        if (this.originalPriceView != null) {
            this.originalPriceView.setText("");
            this.originalPriceView.setVisibility(View.GONE);
        }
        if (this.addToCartButton != null) {
            // With the prompt, the button stays enabled but only opens a dialog asking the user to
            // select a product. Without it, the button is disabled and has no listener.
            if (promptToSelect) {
                this.addToCartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ActivityUtils.isActivityValid(CameraPatternPalettePanel.this.getActivity())) {
                            new AlertDialog.Builder(CameraPatternPalettePanel.this.getActivity()).noTitle().setMessage(R.string.ycs_please_select_a_product).setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();
                        }
                    }
                });
                this.addToCartButton.setEnabled(true);
            } else {
                this.addToCartButton.setOnClickListener(null);
                this.addToCartButton.setEnabled(false);
            }
            this.addToCartButton.setVisibility(View.VISIBLE);
        }
        if (this.soldOutView != null) {
            this.soldOutView.setVisibility(View.GONE);
        }
    }

    /**
     * On success, the cart widget takes the returned cart id and total quantity, and a custom
     * toast confirms the add. This needs a response and passing permissions. Failures are only
     * logged.
     */
    private void addProductToCart(String productId, Long cartId) {
        FutureHelper.addCallback(NetworkStore.INSTANCE.addToCart(productId, cartId), new FutureCallback<AddProductResponse>() {
            @Override
            public void onSuccess(AddProductResponse addProductResponse) {
                if (addProductResponse != null && PermissionChecker.forActivity(CameraPatternPalettePanel.this.getActivity()).pass()) {
                    CameraPatternPalettePanel.this.cameraView.getShoppingCart().updateCart(addProductResponse.cartId, addProductResponse.totalQuantity);
                    ToastUtils.showCustomToast(CameraPatternPalettePanel.this.getActivity(), R.layout.add_to_cart);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "", t);
            }
        });
    }

    @Override
    protected void setupConsultationButton() {
        // The consultation button uses ProductCartClickListener to add the selected product.
        consultationButton.setup(new ProductCartClickListener());
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        // The add-to-cart button type applies only while in a video consultation; otherwise no
        // button type is used.
        return VideoConsultationUtility.isInVideoConsultation() ? VideoConsultationPanelButtonUnit.Type.ADD_TO_CART : VideoConsultationPanelButtonUnit.Type.NONE;
    }

    /**
     * An empty hook. initPatternRecyclerView calls it synchronously, before clearing the pattern
     * selection.
     */
    void preparePatterns() {
    }

    @Override
    protected float getPanelHeight() {
        // A hidden or missing pattern list gives the collapsed height, so the height follows
        // setPatternVisible.
        return (this.subMenuRecyclerView == null || this.subMenuRecyclerView.getVisibility() != View.VISIBLE) ? getCollapsedHeight() : getExpandedHeight();
    }

    /**
     * Both heights share the first two dimensions and the extra 1. They differ only in the last
     * term, t13dp here against t45dp in getExpandedHeight.
     */
    static float getCollapsedHeight() {
        return DimensionUtils.getDimenSum(new int[]{R.dimen.t32dp, R.dimen.t77dp, R.dimen.t13dp}) + 1.0f;
    }

    static float getExpandedHeight() {
        return DimensionUtils.getDimenSum(new int[]{R.dimen.t32dp, R.dimen.t77dp, R.dimen.t45dp}) + 1.0f;
    }

    @Override
    protected int getLayoutId() {
        // Video and photo modes inflate different two-list layouts.
        return this.cameraView.isVideoMode() ? R.layout.panel_unit_live_2gridview_video : R.layout.panel_unit_live_2gridview_camera;
    }

    /**
     * Taps wait while the camera is still applying effects; each effect carries the registry's
     * current effect state.
     */
    static final class SessionState {
        boolean isApplying() {
            return LiveMakeupCtrl.isApplying();
        }

        Object getEffectState() {
            return BeautyEffectRegistry.getInstance().getEffectState();
        }
    }

    /**
     * Handles the consultation add-to-cart button. The SKU comes from the selected pattern in
     * template modes and from the palette otherwise. Product data comes from
     * VideoConsultationUtility rather than productCache.
     */
    private class ProductCartClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String sku;
            ShoppingCartWidget shoppingCartWidget = CameraPatternPalettePanel.this.cameraView.getShoppingCart();
            if (SkuTemplateUtils.isTemplateMode(CameraPatternPalettePanel.this.getBeautyMode())) {
                BasePatternAdapter.PatternItem patternItem = (BasePatternAdapter.PatternItem) CameraPatternPalettePanel.this.patternAdapter.getSelectedItem();
                // In template modes, a missing pattern selection is only logged and the click
                // ends.
                if (patternItem == null) {
                    Log.e(TAG, "OnVideoConsultationPanelButtonClick no pattern selected");
                    return;
                }
                sku = patternItem.getData().getSkuGuid();
            } else {
                sku = ((ColorListAdapter.ColorItem) CameraPatternPalettePanel.this.paletteAdapter.getSelectedItem()).getSku().getSkuGuid();
            }
            QueryProductBySkuResponse productBySkuResponse = VideoConsultationUtility.getInstance().getProductBySku(sku);
            // A missing cart or a product without an id is only logged, and nothing is added.
            if (shoppingCartWidget == null) {
                Log.e(TAG, "OnVideoConsultationPanelButtonClick shoppingCartWidget is null");
            } else if (productBySkuResponse == null || TextUtils.isEmpty(productBySkuResponse.productId)) {
                Log.e(TAG, "OnVideoConsultationPanelButtonClick QueryProductBySkuResponse=" + productBySkuResponse);
            } else {
                // A sold-out product shows the sold-out toast and sends no tryout event.
                if (productBySkuResponse.isSoldOut) {
                    ToastUtils.showCustomToast(CameraPatternPalettePanel.this.getActivity(), R.layout.sold_out);
                } else {
                    // The tryout event is sent before the product is added to the cart widget.
                    CameraPatternPalettePanel.this.sendTryoutEvent(YMK1To1TryoutEvent.Operation.ADD_CART);
                    if (productBySkuResponse.productId != null) {
                        shoppingCartWidget.setProductId(productBySkuResponse.productId);
                        shoppingCartWidget.addProduct(productBySkuResponse.productId);
                    }
                }
            }
        }
    }
}
