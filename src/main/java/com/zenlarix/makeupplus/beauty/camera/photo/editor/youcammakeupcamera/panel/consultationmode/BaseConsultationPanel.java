/*
 * Base fragment for a live-camera consultation makeup panel. It inflates a shared layout, and once
 * the activity exists it sets up menus, builds the SKU controller and picks the SKU item
 * asynchronously, holding a busy session until that finishes. Subclasses supply the adapters, the
 * preview refresh and createLiveFilter. loadFilterAsync runs createLiveFilter on a background
 * executor and hands the result to applyFilterCallback on the main thread, which animates the
 * camera panel and reports a try-out through the SKU listener. Deep-link extras in the activity
 * intent can seed the cached SKU and the templates in BeautyEffectRegistry before the item is
 * picked.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.CLFlurryAgentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AccessibilityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraPanelListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupItem;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.Callable;

public abstract class BaseConsultationPanel extends BaseMakeupPanel implements SkuUnit2.IndexListener {

    private static final String LOG_TAG = "MultiBrandBasePanel";

    /**
     * Built in loadSkuItems, so it is null until initPanel has run from onActivityCreated; methods
     * below that use it assume that has happened.
     */
    protected SkuUnit2 skuUnit;

    /**
     * Per-panel state constructed with this panel as owner; it carries the palette GUID and the
     * control flag that applyCurrentEffect passes to buildEffectFuture.
     */
    final LiveMakeupItem consultationState = new LiveMakeupItem(this);

    protected View rootView;

    private RecyclerView mainMenuRecyclerView;

    protected abstract CLMakeupLiveFilter createLiveFilter();

    protected abstract void refreshPreview();

    /**
     * Inner, non-static listener, so every instance is bound to a panel and reaches that panel's
     * skuUnit and reportTryout.
     */
    public class SkuPanelListener extends SkuPanel.FeatureRoomReporter {

        @Override
        public void onPanelPause() {
            // Reached from this panel's onPause, so pausing the fragment makes the SKU unit show
            // its panel.
            skuUnit.showPanel();
        }

        @Override
        public void onPanelApplied() {
            // Called from onFilterReady once the filter is confirmed enabled; the try-out event is
            // then sent off the main thread.
            BaseConsultationPanel.this.reportTryout();
        }
    }

    /**
     * Receives the result of createFilterFuture on the main thread. A null filter also reaches
     * onSuccess: the outcome depends on whether the registry still has this beauty mode enabled,
     * not on the filter value.
     */
    private final FutureCallback<CLMakeupLiveFilter> applyFilterCallback = new FutureCallbackAdapter<CLMakeupLiveFilter>() {

        @Override
        public void onSuccess(final CLMakeupLiveFilter clMakeupLiveFilter) {
            onFilterReady(clMakeupLiveFilter);
        }

        public void onFilterReady(final CLMakeupLiveFilter clMakeupLiveFilter) {

            // Only report the effect as applied while it is still enabled.
            if (true == BeautyEffectRegistry.getInstance().isEnabled(getBeautyMode())) {

                // Marks the filter as applied for the camera panel animation, then notifies the
                // SKU listener, which for SkuPanelListener triggers reportTryout.
                updatePreviewState(true);

                getSkuListener().onPanelApplied();
            }
            else {
                // The exception is created only to log a stack trace at debug level; the preview
                // is then marked as not applied.
                Log.d(LOG_TAG, "applyFutureCallback", new IllegalArgumentException("CLMakeupLiveFilter is disabled!"));

                updatePreviewState(false);
            }
        }
    };

    protected abstract RecyclerView getPatternRecyclerView();

    protected RecyclerView getMainMenuRecyclerView() {
        return mainMenuRecyclerView;
    }

    protected abstract ColorListAdapter<?, ?> getMenuAdapter();

    protected abstract ColorListAdapter<?, ?> getPaletteAdapter();

    protected abstract MultiBrandPatternAdapter getPatternAdapter();

    protected abstract MultiBrandPatternAdapter createPatternAdapter(final RecyclerView recyclerView);

    protected abstract void onPatternChanged(final int selectedIndex);

    protected abstract void onPaletteChanged(final int selectedIndex);

    protected abstract boolean isAvailable();

    protected abstract DataEditCenter.EditCenterListener getEditCenter();

    /**
     * Returning false stops createSeriesController from enabling default picks in the SKU builder.
     */
    protected boolean shouldAllowDefaultPick() {
        return true;
    }

    /**
     * Shows or hides the camera's panel menu along with the SKU index.
     */
    protected void setMenuVisible(final boolean visible) {
        if (cameraView instanceof CameraPanelListener) {
            ((CameraPanelListener) cameraView).setPanelVisible(visible);
        }
    }

    /**
     * rootView must be set here because findView and everything in initPanel resolve views through
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_live_cam_base, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The reading order is set before initPanel, and again in refreshPanel after the panel is
        // reset.
        onAccessibilityReadingOrder(getActivity());
        initPanel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause are forwarded to the SKU listener after the superclass has handled
        // them.
        getSkuListener().onPanelResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        getSkuListener().onPanelPause();
    }

    @Override
    public View getContentView() {

        // When the vendor menu is on screen the whole root counts as content; otherwise only the
        // transition container does, and updatePreviewState reads its visibility.
        View view = findView(R.id.skuVendorMenu);

        if (null != view && view.isShown())
            return rootView;
        else
            return findView(R.id.container_for_transition);
    }

    protected float getPreviewOffset() {
        return 0.0f;
    }

    public String getPanelTitle() {
        return null;
    }

    /**
     * Order matters: menus and the main menu list come first, then loadSkuItems builds skuUnit and
     * starts the pick. onFlingReset also calls this, so it can run more than once, rebuilding
     * skuUnit and adding a new subscription each time.
     */
    private void initPanel() {

        setupMenus();

        bindRecyclerView();

        // The session is closed in doFinally, so it ends whether the pick succeeds or fails.
        // requireNonNull throws if the fragment has no activity, and the cast needs a
        // BaseFragmentActivity host.
        final BusySession busySession = ((BaseFragmentActivity) Objects.requireNonNull(getActivity())).createDefaultSession();

        addDisposable( loadSkuItems().doFinally(busySession::close).subscribe( this::onInitialized, BaseConsultationPanel::logError) );
    }

    /**
     * Shared error handler for the SKU pick and the try-out report; errors are only logged.
     */
    private static void logError(final Throwable throwable) throws Exception {

        Log.e(LOG_TAG, "initValue()", throwable);
    }

    /**
     * The success flag is ignored; completion alone triggers the refresh check.
     */
    private void onInitialized(final Boolean success) throws Exception {

        refreshIfReady();
    }

    private void refreshIfReady() {

        // After loading, the preview is refreshed only for a custom SKU.
        if (false == skuUnit.isCustomSku())
            return;

        refreshPreview();
    }

    protected void setupMenus() {

        // Hide the brand entry when it is not available.
        if (false == isAvailable()) {
            setViewsVisibility(View.GONE, R.id.live_brand);
        }

        // With brand setup enabled, the pattern button and the main menu bar get their
        // consultation styling; views that are missing are skipped.
        if (ConsultationModeUnit.isBrandSetupEnabled()) {

            final View showPatternButton = findView(R.id.liveCamShowPatternButton);

            if (showPatternButton instanceof ImageView) {
                ((ImageView) showPatternButton).setImageResource(R.drawable.btn_show_pattern);
            }

            final View viewMainMenuBar = findView(R.id.live_makeup_main_menu);

            if (null != viewMainMenuBar) {
                viewMainMenuBar.setBackgroundResource(R.color.accessibility_panel_background);
            }
        }
    }

    @Override
    protected String getDeepLinkType() {
        // Eye lashes take the deep-link type from the item subtype, so a lashes panel has to
        // override getItemSubType, which returns null here.
        return (getBeautyMode() == BeautyMode.EYE_LASHES)? getItemSubType().getDeepLinkType() : getBeautyMode().getDeepLinkType();
    }

    /**
     * Drives the camera's panel animation, which is enabled only when a filter is applied and the
     * current brand supports this panel's deep-link type. For example, filterApplied true with an
     * unsupported type still animates with enabled false. Nothing happens when the current brand
     * lists no pattern names or when the camera view is not a CameraPanelListener.
     */
    protected void updatePreviewState(final boolean filterApplied) {

        final Collection<?> brandTable = ConsultationModeUnit.getCurrentBrandConfig().getPatternNames();

        // Nothing to update when there is no brand data.
        if (CollectionUtils.isEmpty(brandTable))
            return;

        if (cameraView instanceof CameraPanelListener) {

            final boolean enabled = filterApplied && ConsultationModeUnit.isBrandSupported(getDeepLinkType());

            // Visibility is read from getContentView, whose result depends on whether the vendor
            // menu is shown.
            final boolean isPanelVisible = (null != getContentView() && getContentView().getVisibility() == View.VISIBLE);

            final float offset = getPreviewOffset();

            ((CameraPanelListener) cameraView).animatePanel(enabled, offset, isPanelVisible);
        }
    }

    /**
     * Resets the panel to nothing applied: it clears this mode's registry effect, rebuilds the
     * camera effect, empties palette and pattern in the SKU unit, tells the camera the panel is
     * hidden, and applies the reading order again.
     */
    protected void refreshPanel() {

        clearFilterState();

        // The returned future is not awaited; the panel state below is reset straight away.
        applyCurrentEffect();

        skuUnit.setPalette(SkuUnit2.PaletteHolder.EMPTY);

        skuUnit.setPattern(SkuUnit2.PatternHolder.ALT_EMPTY);

        consultationState.setPaletteGuid("");

        if (cameraView instanceof CameraPanelListener) {
            ((CameraPanelListener) cameraView).onPanelHidden();
        }

        updatePreviewState(false);

        onAccessibilityReadingOrder(getActivity());
    }

    /**
     * Clears the palette GUID, then asks CameraBasePanel to build the effect for this mode,
     * passing whether consultationState has control.
     */
    final ListenableFuture<ApplyEffectCtrl.EffectConfig> applyCurrentEffect() {

        consultationState.setPaletteGuid("");

        return CameraBasePanel.buildEffectFuture(cameraView, getBeautyMode(), consultationState.hasControl());
    }

    public ItemSubType getItemSubType() {
        return null;
    }

    /**
     * Builds the SKU controller configuration. A series change pushes the selection's validity to
     * the preview state and then refreshes the preview.
     */
    SkuUnit2.Builder createSeriesController() {

        final SkuUnit2.Builder builder = new SkuUnit2.Builder(this).setSeriesListener(new SkuUnit2.SeriesListener() {

            @Override public void onSeriesChange(final SkuUnit2 seriesController, final SkuMetadata dataItem, final boolean isSelectionValid) {

                // Validity is read from the controller, not from the isSelectionValid argument.
                updatePreviewState(seriesController.isSelectionValid());

                refreshPreview();
            }
        });

        if (null != getItemSubType()) {

            // Face contour also loads the highlight-contour subtype next to the panel's own
            // subtype; with a null subtype no subtypes are set.
            if(getBeautyMode() == BeautyMode.FACE_CONTOUR) {

                builder.setSubTypes(getItemSubType(), ItemSubType.HIGHLIGHT_CONTOUR);
            }
            else {
                builder.setSubTypes(getItemSubType());
            }
        }

        if (shouldAllowDefaultPick()) {
            builder.setAllowDefaultPick(true);
        }

        return builder;
    }

    /**
     * Builds skuUnit, seeds the registry from deep-link extras that target this panel, and wires
     * the back button. It then picks the item that matches the registry's templates for this mode
     * and subtype; the Single emits the pick result after onSkuLoaded has updated the preview
     * state.
     */
    private io.reactivex.Single<Boolean> loadSkuItems() {

        skuUnit = createSeriesController().build();

        BeautyMode activeBeautyMode = BeautyMode.UNDEFINED;

        final Bundle args = Objects.requireNonNull(getActivity()).getIntent().getExtras();

        if (null != args)
            activeBeautyMode = BeautyMode.valueOfDeepLinkType(args.getString("SkuType"));

        if (null != args && activeBeautyMode == getBeautyMode()) {

            // Load the deep-linked SKU when none is cached for this mode.
            if (null == LiveMakeupDataFactory.getSku(getBeautyMode())) {

                // Missing extras default to empty strings, which the emptiness checks below treat
                // as absent.
                final String skuType = args.getString("SkuType", "");
                final String skuGuid = args.getString("SkuGuid", "");
                final String itemGuid = args.getString("SkuItemGuid", "");
                final String subitemGuid = args.getString("SkuSubitemGuid", "");

                final String primaryTemplate = SkuTemplateUtils.getPrimaryTemplate(skuType, itemGuid, subitemGuid);
                final String secondaryTemplate = SkuTemplateUtils.getSecondaryTemplate(skuType, itemGuid, subitemGuid);

                // The SKU is looked up by GUID and stored for this mode even when every other
                // extra is empty.
                LiveMakeupDataFactory.setSku(activeBeautyMode, SkuManager2.getInstance().getSku(skuGuid, SkuUnit2.isSkuWhiteListed(skuGuid)));

                if (false == TextUtils.isEmpty(primaryTemplate)) {

                    BeautyEffectRegistry.getInstance().setPrimaryTemplate(activeBeautyMode, primaryTemplate);
                }

                if (false == TextUtils.isEmpty(secondaryTemplate)) {

                    BeautyEffectRegistry.getInstance().setSecondaryTemplate(activeBeautyMode, secondaryTemplate);
                }

                // Deep-link mode is flagged only if an item, a subitem or a template is present.
                // For example, extras holding just SkuType and SkuGuid cache the SKU but leave the
                // flag unset.
                final boolean deepLinkActive = false == TextUtils.isEmpty(itemGuid)
                        || false == TextUtils.isEmpty(subitemGuid)
                        || false == TextUtils.isEmpty(primaryTemplate)
                        || false == TextUtils.isEmpty(secondaryTemplate);

                if (deepLinkActive)
                    BeautyEffectRegistry.getInstance().setDeepLinkActive(activeBeautyMode);
            }
        }

        // The back button resets the SKU unit's panel; the listener is installed again on each
        // initPanel run.
        final View backBtn = findView(R.id.onebrand_back_button);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                skuUnit.refreshPanel();
            }
        });

        // TemplateData reads the registry after the deep-link writes above, so seeded templates
        // steer which item is picked.
        return skuUnit.pickItem(TemplateData.fromRegistry(BeautyEffectRegistry.getInstance(), getBeautyMode(), getItemSubType()))
                .doOnSuccess(this::onSkuLoaded);
    }

    private void onSkuLoaded(Boolean success) throws Exception {
        updatePreviewState(skuUnit.isSelectionValid());
    }

    private void bindRecyclerView() {

        mainMenuRecyclerView = rootView.findViewById(R.id.livePanelMainMenuRecyclerView);
    }

    /**
     * Looks up a view inside rootView; the caller's target type is not checked, so a wrong type
     * fails when the result is assigned.
     */
    public final <V extends View> V findView(@android.support.annotation.IdRes int id) {
        return rootView.findViewById(id);
    }

    final void clearFilterState() {

        BeautyEffectRegistry.getInstance().clearEffect(getBeautyMode());
    }

    /**
     * Subclasses return false to make onFling ignore gestures.
     */
    protected boolean isPatternFlingEnabled() {
        return true;
    }

    @Override
    public String getScreenName() {
        // The screen name is built from the mode, for example BLUSH gives Live_BLUSH.
        return "Live_" + getBeautyMode().name();
    }

    @Override
    public boolean isFlingEnabled() {
        return true;
    }

    @Override
    public void onFling(final FlingGestureListener.Direction direction) {

        // Gestures are ignored when pattern fling is disabled, when there is no pattern adapter or
        // fewer than two patterns, or while the preview is locked.
        if (!isPatternFlingEnabled())
            return;

        final MultiBrandPatternAdapter mPatternAdapter = getPatternAdapter();

        if (null == mPatternAdapter || mPatternAdapter.getItemCount() <= 1 || true == LiveMakeupCtrl.isPreviewLocked())
            return;

        // The next index comes from BaseLivePanel.computeFlingIndex, using the direction, the item
        // count and the current selection. The hint shows it 1-based, so index 2 displays as
        // pattern 3.
        final int nextIndex = BaseLivePanel.computeFlingIndex(direction, mPatternAdapter.getItemCount(), mPatternAdapter.getSelectedPosition());

        onPatternChanged(nextIndex);

        final Context context = Globals.getAppContext();
        final String PATTERN_HINT_FORMAT = context.getString(R.string.camera_live_preview_hint_pattern);

        cameraView.showMessage(String.format(PATTERN_HINT_FORMAT, nextIndex + 1));
    }

    @Override
    public void onFlingReset() {
        // A fling reset rebuilds the whole panel through initPanel, which reloads the SKU item.
        initPanel();
    }

    protected void applyTemplate(final SkuUnit2.PaletteHolder holder) {

        // Only records the palette GUID; the effect itself is applied elsewhere.
        consultationState.setPaletteGuid(holder.getId());
    }

    @Override
    public void onIndexChanged(final SkuUnit2 seriesController, final int selectedIndex) {

        // Index 0 hides the menu container (INVISIBLE keeps its layout space) and the camera panel
        // menu; any other index shows both.
        findView(R.id.liveCamMenuContainer).setVisibility((selectedIndex == 0) ? View.INVISIBLE : View.VISIBLE);

        setMenuVisible(selectedIndex != 0);
    }

    /**
     * Copies the SKU unit's selection into the adapters, menu first and pattern second, because
     * getPaletteIndex returns -1 while the menu has no selection. A -1 index clears that adapter's
     * selection, and the list is scrolled with the index either way.
     */
    protected void syncMenuSelection() {

        if (null == getMenuAdapter()) return;

        final int menuIndex = getPatternIndex();

        if (menuIndex > -1) {
            getMenuAdapter().setSelectedPosition(menuIndex);

        } else {
            getMenuAdapter().clearSelection();
        }
        RecyclerViewUtils.scrollToPosition(getMainMenuRecyclerView(), menuIndex);

        if (null == getPatternAdapter()) return;

        final int mIndex = getPaletteIndex();

        if (mIndex > -1) {

            getPatternAdapter().setSelectedPosition(mIndex);

        } else {
            getPatternAdapter().clearSelection();
        }

        RecyclerViewUtils.scrollToPosition(getPatternRecyclerView(), mIndex);
    }

    /**
     * Position of the current SKU's GUID in the menu adapter, or -1 when there is no menu adapter;
     * expects skuUnit to hold a SKU.
     */
    protected int getPatternIndex() {

        if (null == getMenuAdapter()) return -1;

        return getMenuAdapter().indexOf(skuUnit.getSku().getGuid());
    }

    /**
     * Position of the selected SKU item's id in the pattern adapter. Returns -1 when there is no
     * pattern adapter or no menu selection; the menu adapter has to exist whenever a pattern
     * adapter does.
     */
    protected int getPaletteIndex() {

        if (null == getPatternAdapter() || -1 == getMenuAdapter().getSelectedPosition())
            return -1;

        return getPatternAdapter().indexOf(skuUnit.getSelectedItem().getId());
    }

    protected boolean isMenuSelected() {

        // True only when a menu adapter exists and its selected position is valid; the blush
        // filter checks this before it builds an effect.
        return null != getMenuAdapter() && getMenuAdapter().isValidPosition(getMenuAdapter().getSelectedPosition());
    }

    /**
     * Wraps createLiveFilter in a future task and runs it on AsyncTask's default serial executor,
     * so the filter is built off the main thread and in turn with other AsyncTask.execute work. An
     * exception it throws fails the future.
     */
    private ListenableFuture<CLMakeupLiveFilter> createFilterFuture() {

        final ListenableFutureTask<CLMakeupLiveFilter> task = ListenableFutureTask.create(new Callable<CLMakeupLiveFilter>() {
            @Override
            public CLMakeupLiveFilter call() throws Exception {
                return createFilter();
            }

            public CLMakeupLiveFilter createFilter() throws Exception {

                return BaseConsultationPanel.this.createLiveFilter();
            }
        });

        AsyncTask.execute(task);

        return task;
    }

    protected final void loadFilterAsync() {

        // Callbacks run on the main thread, so applyFilterCallback can update views.
        FutureHelper.addCallback(createFilterFuture(), applyFilterCallback, CallingThread.MAIN);
    }

    public final void setViewsVisibility(final int visibility, int... idArray) {

        // Ids with no matching view are skipped.
        for (final int id : idArray) {
            final View view = findView(id);
            if (null != view) {
                view.setVisibility(visibility);
            }
        }
    }

    private void reportTryout() {

        // The event is built and sent on the helper's scheduler; the emitted event is discarded
        // and failures go to logError.
        addDisposable(io.reactivex.Single.fromCallable((Callable<YMKTryoutEvent>) this::buildTryoutEvent).subscribeOn(CLFlurryAgentHelper.SCHEDULER)
                .subscribe(event -> {}, BaseConsultationPanel::logError));
    }

    private YMKTryoutEvent buildTryoutEvent() throws Exception {

        final YMKTryoutEvent mEvent = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getPage());

        // Event data is filled from this panel's edit center before the event is prepared and
        // sent.
        YMKApplyBaseEvent.fillEventData(getBeautyMode().getEventFeature(), getEditCenter(), mEvent);

        mEvent.prepare().send();

        return mEvent;
    }

    YMKTryoutEvent.Page getPage(){
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    public static void adjustConsultationLayout(Activity activity)
    {
        // The order is set only when the permission check passes; it runs from the top bar to the
        // preview text, the watermark and then the vendor menu.
        if (PermissionChecker.check(activity).pass())
        {
            final View cameraTopBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
            final View watermarkContainer = activity.findViewById(R.id.brand_watermark_container);
            final View preview_text = activity.findViewById(R.id.consultation_mode_preview_text);
            // Chain the accessibility traversal order of the top bar, preview text and watermark.
            AccessibilityUtils.setTraversalBefore(cameraTopBarContainer, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(preview_text, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(watermarkContainer, R.id.skuVendorMenu);
        }
    }

    /**
     * Sets the accessibility reading order of the panel views; each feature panel should override it.
     */
    public void onAccessibilityReadingOrder(Activity activity) {
        Log.e(LOG_TAG, "Please override this function or accessibility reading order will be wrong!");
    }
}
