/*
 * Drives the brand picker beside a makeup try-on feature, made of a brand icon (a ViewFlipper
 * bound through BrandViewHolder and BrandUI), a vendor list and a series grid of skus. SkuPanel
 * holds the shared flow: setSkuUnit counts the show and runs onInit, and tapping the icon calls
 * show. The mask, the close button and a series tap call hide; a chosen sku reaches the SkuUnit2
 * through applySkuSelection, which then refreshes the icon. The four subclasses differ in which
 * lists they build, how they animate and lay out, and which analytics events they send from
 * per-vendor count maps that are cleared after each report. PulseAnimator plays the icon's
 * shimmer, and FeatureRoomReporter sends promotion-button events as the default
 * FeatureRoomListener.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.BannerClickEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.DownloadBrandEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureRoomBrandIconEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureRoomBrandListEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureRoomBrandPairEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureRoomBrandProductEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureRoomSelectEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureRoomViewEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.HairCamBrandIconEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.HairCamBrandListEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.LiveBrandListEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.LiveCamBrandIconEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.LiveCamBrandListEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.LiveCamBrandProductEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.LiveTagsEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.LiveViewEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.banner.BannerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceStore;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photozoompage.transform.ImageTransforms;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ViewabilityTracker;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AccessibilityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CustomerLogoFetcher;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerPrefs;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.BaseCameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.BaseConsultationPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.BaseLivePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.WatermarkToolbar;
import com.pf.common.AppContext;
import com.pf.common.base.ObjectUtils;
import com.pf.common.utility.ActivityUtils.EffectTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import widget.IndicatorView;

public abstract class SkuPanel {
    /**
     * Values of the static showCount at which BrandIconPanel.updateTryMore may show the try-more
     * hint. For example the first, fifth and tenth panel initialisation can show it, while the
     * third cannot.
     */
    private static final Set<Integer> EXTRA_MODE_IDS = ImmutableSet.of(1, 5, 10);

    /**
     * Analytics maps keyed by vendor name. vendorCounts and vendorValues are filled by countVendor
     * when a vendor row is tapped. The three maps up to vendorValues are sent and cleared together
     * by the subclass tracking methods.
     */
    protected final Map<Long, Integer> skuCounts = new HashMap<>();
    protected final Map<String, Integer> vendorCounts = new HashMap<>();
    protected final Map<String, String> vendorValues = new HashMap<>();
    /**
     * Series maps, reported and cleared as one group. seriesNameCounts and seriesNameValues are
     * filled by recordVendorSkus from the vendor rows that are visible on screen.
     */
    protected final Map<Long, Integer> seriesCounts = new HashMap<>();
    protected final Map<String, Integer> seriesNameCounts = new HashMap<>();
    protected final Map<String, String> seriesNameValues = new HashMap<>();

    /**
     * Created by the subclasses' vendor-list setup. While it is null, recordVendorSkus and
     * resetViewability do nothing.
     */
    protected ViewabilityTracker viewabilityTracker;
    /**
     * Built by setSeekBars. It must exist before setVendorVisibility or updateSeekBars runs,
     * because both call it without a null check.
     */
    private SkuVisibilityController visibilityController;
    /**
     * Passed to the size table in getItemSize, where it selects compact sizes.
     */
    private boolean styleFlag;

    private final Fragment fragment;
    private final View rootView;
    protected final BrandViewHolder brandHolder;

    /**
     * Every view lookup in the constructor may return null in layouts that lack that view, which
     * is why most methods check these fields before use.
     */
    private final View maskView;

    protected final View menuContainer;

    protected final View vendorContainer;
    protected final RecyclerView vendorMenu;
    protected final IndicatorView vendorIndicator;

    protected final View seriesContainer;
    protected final RecyclerView seriesGrid;

    private final View closeContainer;

    protected SkuUnit2 skuUnit;
    /**
     * The guid of the sku the panel last reported. refreshBrand and LivePanel.onHide compare it
     * with the current sku so that view events fire only when the sku has changed.
     */
    protected String lastSkuId = "";

    /**
     * Set by a series tap or by markSeriesReset. refreshSeriesAdapter reads it without clearing
     * it, while the onHide of OneBrandPanel and LivePanel consume it with getAndSet(false) to move
     * accessibility focus.
     */
    protected AtomicBoolean seriesReset = new AtomicBoolean(false);

    /**
     * When true, BrandIconPanel suppresses the try-more hint and LivePanel disables the close
     * button and mask. refreshBrand resets it to false.
     */
    protected boolean locked;
    protected String hint;
    private int selectedTab;
    /**
     * Static, so it counts initialisations across every panel instance in the process, not per
     * panel.
     */
    protected static int showCount;

    /**
     * Only finds views here. Listeners, adapters and sku data are attached later, in onInit, once
     * setSkuUnit has supplied the unit.
     */
    SkuPanel(Fragment fragment, View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;

        brandHolder = new BrandViewHolder(getActivity(), this.rootView);
        maskView = this.rootView.findViewById(R.id.skuMaskView);
        menuContainer = this.rootView.findViewById(R.id.sku_menu_container);
        vendorContainer = this.rootView.findViewById(R.id.skuVendorMenuContainer);
        vendorMenu = (RecyclerView) this.rootView.findViewById(R.id.skuVendorMenu);
        vendorIndicator = (IndicatorView) this.rootView.findViewById(R.id.skuVendorMenuIndicatorView);
        seriesContainer = this.rootView.findViewById(R.id.skuSeriesContainer);
        seriesGrid = (RecyclerView) this.rootView.findViewById(R.id.skuSeriesGridView);
        closeContainer = this.rootView.findViewById(R.id.skuCloseBtnContainer);

        if (maskView != null) {
            // The mask is a tap-to-dismiss overlay only, so screen readers skip it; the close
            // button carries the spoken description instead.
            maskView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        if (closeContainer != null) {
            closeContainer.setContentDescription(AppContext.get().getString(R.string.content_desc_app_camera_hide_brand_selector));
        }
    }

    /**
     * The flipper click goes to the subclass's onBrandClick. The mask and the close button share
     * one path: commit the highlighted series item, then hide.
     */
    protected void bindListeners() {
        brandHolder.setClickListener(this::onBrandClick);

        if (maskView != null) {
            maskView.setOnClickListener(v -> onMaskClick(v));
        }
        if (closeContainer != null) {
            closeContainer.setOnClickListener(v -> onCloseClick(v));
        }
    }

    /**
     * Commits first, so a highlighted but unapplied series item is applied before the panel
     * closes.
     */
    private void onMaskClick(View v) {
        commitSeriesSelection();
        hide();
    }

    private void onCloseClick(View v) {
        commitSeriesSelection();
        hide();
    }

    void setTouchListener(View.OnTouchListener listener) {
        brandHolder.setTouchListener(listener);
    }

    final Activity getActivity() {
        return fragment.getActivity();
    }

    final void startIntent(Intent intent) {
        fragment.startActivity(intent);
    }

    /**
     * This is the entry point that completes construction. Every subclass's onInit dereferences
     * skuUnit, so this must run before any show, hide or refresh call.
     */
    void setSkuUnit(SkuUnit2 skuUnit) {
        this.skuUnit = skuUnit;
        incrementShowCount();
        onInit();
    }

    /**
     * onShow runs right after the animator starts rather than when it ends, so views are made
     * visible while the slide is still playing.
     */
    public void show() {
        AnimatorSet showAnimator = createShowAnimator();
        if (showAnimator != null) {
            showAnimator.start();
        }
        onShow();
        skuUnit.onPanelOpened();
    }

    /**
     * With an animator, onHide is deferred to the animation end so the slide-out stays visible;
     * without one it runs at once. skuUnit.onPanelClosed is always called immediately, before the
     * deferred onHide.
     */
    public void hide() {
        AnimatorSet hideAnimator = createHideAnimator();
        if (hideAnimator != null) {
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onHide();
                }
            });
            hideAnimator.start();
        } else {
            onHide();
        }
        skuUnit.onPanelClosed();
    }

    /**
     * The base panel does not animate. Only LivePanel overrides both hooks, and a non-null hide
     * animator also makes a series tap delay hide by 100 ms.
     */
    protected AnimatorSet createShowAnimator() {
        return null;
    }

    protected AnimatorSet createHideAnimator() {
        return null;
    }

    /**
     * The mask stays GONE whenever brand setup is enabled, so in that mode a tap outside the panel
     * does not dismiss it.
     */
    protected void applyVisibility(int visibility) {
        setVendorVisibility(visibility);
        setSeriesVisibility(visibility);
        setCloseVisibility(visibility);
        setMaskVisibility(ConsultationModeUnit.isBrandSetupEnabled() ? View.GONE : visibility);
    }

    abstract void onInit();

    abstract BeautyMode getBeautyMode();

    abstract ItemSubType getSubType();

    abstract void onBrandClick(View view);

    abstract void onShow();

    abstract void onHide();

    abstract FeatureRoomListener getListener();

    abstract void onAfterShow();

    abstract void onAfterHide();

    abstract void reportSeriesEvent(String vendor);

    abstract boolean isPreferenceSet();

    protected final BrandViewHolder getBrandHolder() {
        return brandHolder;
    }

    /**
     * Binds the icon from the unit's current sku. The last argument picks the thumbnail image view
     * for static skus and the main image view otherwise.
     */
    void refreshBrand() {
        brandHolder.bind(skuUnit.getBrandUI(), skuUnit.getPaletteImageForSku(), skuUnit.getSkuDetail(skuUnit.getSku()), SkuUnit2.isStaticSku(skuUnit.getSku()));
        brandHolder.updateFlipperState();
    }

    /**
     * Does anything only in exclusive mode. A sku-set selection hides the whole icon. With one
     * vendor or none there is nothing else to browse, so the indicators are hidden and the icon
     * stops reacting to clicks.
     */
    void refreshExclusive() {
        if (!ExclusiveModeUnit.isActive())
            return;
        if ("SKU_SET_SKU_ID".equals(skuUnit.getSku().getSkuGuid())) {
            brandHolder.setFlipperVisibility(View.GONE);
            return;
        }
        if (getVendorCount() <= 1) {
            brandHolder.setBrandIndicatorVisibility(View.INVISIBLE);
            brandHolder.setTryMoreVisibility(View.INVISIBLE);
            brandHolder.setNumberVisibility(View.INVISIBLE);

            brandHolder.setFlipperClickable(false);
        }
    }

    void updateLastSku() {
        lastSkuId = skuUnit.getSku().getSkuGuid();
    }

    /**
     * Applies the grid's highlighted item if it differs from the unit's current sku, comparing
     * guids. selectSku forces a grid rebuild around the new sku. A missing adapter is logged with
     * a stack trace and the commit is skipped.
     */
    private void commitSeriesSelection() {
        if (seriesGrid != null) {
            if (seriesGrid.getAdapter() == null) {
                Log.e("SkuPanel", "Series Adapter shouldn't be null", new Throwable());
                return;
            }
            SkuSeriesAdapter adapter = (SkuSeriesAdapter) seriesGrid.getAdapter();
            if (adapter.hasSelection()) {
                SkuMetadata lastSku = ((SeriesItem) adapter.getSelectedItem()).metadata;
                if (!skuUnit.getSku().getSkuGuid().equals(lastSku.getSkuGuid())) {
                    selectSku(((SeriesItem) adapter.getSelectedItem()).metadata);
                }
            }
        }
    }

    /**
     * Does nothing unless the fragment passes PermissionChecker. Opening the list records the
     * vendor rows already visible and hides both seek bars. Closing it resets the viewability
     * tracker and lets updateSeekBars decide whether the bars return. Either way the unit is told
     * of the change.
     */
    final void setVendorVisibility(int visibility) {
        if (vendorContainer != null && PermissionChecker.of(fragment).pass()) {
            vendorContainer.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                recordVendorSkus();
                visibilityController.setAllVisible(false);
            } else {
                resetViewability();
                updateSeekBars();
            }
            skuUnit.onVendorVisibilityChanged(visibility);
        }
    }

    final void setSeriesVisibility(int visibility) {
        if (seriesContainer != null && PermissionChecker.of(fragment).pass()) {
            seriesContainer.setVisibility(visibility);
            skuUnit.onSeriesVisibilityChanged(visibility);
        }
    }

    /**
     * Like setMaskVisibility, this tolerates layouts without the view.
     */
    public final void setCloseVisibility(int visibility) {
        if (closeContainer != null)
            closeContainer.setVisibility(visibility);
    }

    /**
     * Enables or disables both dismiss targets together, so neither can close the panel while the
     * other is disabled.
     */
    public final void setCloseEnabled(boolean enabled) {
        if (closeContainer != null)
            closeContainer.setEnabled(enabled);
        if (maskView != null)
            maskView.setEnabled(enabled);
    }

    public final void setMaskVisibility(int visibility) {
        if (maskView != null)
            maskView.setVisibility(visibility);
    }

    /**
     * Rebinds the grid only after a series tap or markSeriesReset has set the flag. It leaves the
     * flag set for the panels' onHide to consume.
     */
    protected final void refreshSeriesAdapter() {
        if (seriesGrid != null) {
            SkuSeriesAdapter adapter = (SkuSeriesAdapter) seriesGrid.getAdapter();
            if (seriesReset.get()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Moves the highlight to the sku's row and redraws only when setSelectedPosition reports a
     * change.
     */
    final void selectSeriesItem(SkuMetadata sku) {
        if (seriesGrid == null || seriesGrid.getAdapter() == null)
            return;
        SkuSeriesAdapter adapter = (SkuSeriesAdapter) seriesGrid.getAdapter();
        int position = adapter.indexOfSku(sku);
        if (adapter.setSelectedPosition(position)) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Assumes the vendor list already has an adapter. It highlights the row whose vendor name
     * matches the current sku.
     */
    void refreshVendorSelection() {
        if (vendorMenu == null)
            return;
        SkuVendorAdapter adapter = (SkuVendorAdapter) vendorMenu.getAdapter();
        int position = adapter.indexOfVendor(skuUnit.getSku().getVendorName());
        adapter.setSelectedPosition(position);
    }

    /**
     * Expects at least two units; the first two are handed to the controller, and any others are
     * ignored.
     */
    void setSeekBars(SeekBarUnit... units) {
        visibilityController = new SkuVisibilityController(units[0], units[1]);
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }

    View getBrandBar() {
        return brandHolder.flipper;
    }

    /**
     * True while the vendor list is on screen, or, with includeSeries, the series grid.
     */
    boolean isShowing(boolean includeSeries) {
        return (vendorContainer != null && vendorContainer.getVisibility() == View.VISIBLE)
                || (includeSeries && seriesContainer != null && seriesContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Zero when the layout has no menu container.
     */
    int getHeight() {
        return menuContainer != null ? menuContainer.getHeight() : 0;
    }

    /**
     * Follows a new sku, pattern or palette of the unit: highlights its series item and rebinds
     * the brand icon.
     */
    void refreshSelection() {
        selectSeriesItem(skuUnit.getSku());
        refreshBrand();
    }

    void onPickFinished() {
        refreshSelection();
    }

    /**
     * Text shown on the brand icon in place of the sku label, where a panel supports it.
     */
    void setHint(String text) {
        hint = text;
        refreshBrand();
    }

    /**
     * Jumps both lists back to their first item without animation.
     */
    void resetScroll() {
        if (vendorMenu != null) {
            vendorMenu.scrollToPosition(0);
        }
        if (seriesGrid != null) {
            seriesGrid.scrollToPosition(0);
        }
    }

    /**
     * Scrolls the grid so the highlighted item is in view. It does nothing until showSeries has
     * set an adapter.
     */
    void scrollToSelected() {
        if (seriesGrid != null && seriesGrid.getAdapter() != null) {
            RecyclerViewUtils.scrollToPosition(seriesGrid, ((SkuSeriesAdapter) seriesGrid.getAdapter()).getSelectedPosition());
        }
    }

    void selectTab(int tab) {
        selectedTab = tab;
    }

    int getSelectedTab() {
        return selectedTab;
    }

    /**
     * Overridden by BrandIconPanel to skip eyelash units, so those do not advance the shared
     * counter that try-more reads.
     */
    protected void incrementShowCount() {
        showCount ++;
    }

    /**
     * Records one tap on a vendor row. For example, tapping the same vendor twice leaves a count
     * of 2 and one stored value.
     */
    protected void countVendor(SkuInfo2 info) {
        incrementCount(vendorCounts, info);
        storeValue(vendorValues, info);
    }

    private void recordSeriesCount(SkuInfo2 vendor) {
        incrementCount(seriesNameCounts, vendor);
        storeValue(seriesNameValues, vendor);
    }

    /**
     * Skips entries with an empty vendor name. Otherwise it adds one to the name's count, starting
     * at 1 for a new name.
     */
    private static void incrementCount(Map<String, Integer> vendorCounts, SkuInfo2 vendor) {
        if (!vendor.getVendorName().isEmpty()) {
            Integer count = vendorCounts.get(vendor.getVendorName());
            if (count != null) {
                vendorCounts.put(vendor.getVendorName(), count + 1);
            } else {
                vendorCounts.put(vendor.getVendorName(), 1);
            }
        }
    }

    /**
     * Stores the vendor's code as text. A vendor that is not the default vendor but carries the
     * default's code is stored as "-2" instead, so it is not mixed up with the default vendor in
     * reports. Empty names are skipped.
     */
    private static void storeValue(Map<String, String> vendorValues, SkuInfo2 vendor) {
        if (!vendor.getVendorName().isEmpty()) {
            if (!SkuInfo2.DEFAULT.getVendorName().equals(vendor.getVendorName()) &&
                    vendor.getCode() == SkuInfo2.DEFAULT.getCode()) {
                vendorValues.put(vendor.getVendorName(), String.valueOf(-2L));
            } else {
                vendorValues.put(vendor.getVendorName(), String.valueOf(vendor.getCode()));
            }
        }
    }

    /**
     * Counts each vendor row the tracker reports as visible into the series maps. It runs on every
     * scroll step and when the list opens, so a row that stays on screen is counted again on each
     * call.
     */
    private void recordVendorSkus() {
        if (viewabilityTracker == null)
            return;
        for (Integer index : viewabilityTracker.collectVisiblePositions()) {
            SkuInfo2 skuInfo = ((SkuVendorAdapter) vendorMenu.getAdapter()).getItemAt(index).getVendor();
            recordSeriesCount(skuInfo);
        }
    }

    private void resetViewability() {
        if (viewabilityTracker != null)
            viewabilityTracker.reset();
    }

    /**
     * The event feature comes from the beauty mode, with two overrides: eyelash mode with the
     * EYELASHES subtype reports FakeEyelashes, and face contour with the HIGHLIGHT subtype reports
     * FaceHighlight.
     */
    protected YMKFeatures.EventFeature getFeatureType() {
        if (getBeautyMode() == BeautyMode.EYE_LASHES) {
            if (skuUnit.hasSubType(ItemSubType.EYELASHES)) {
                return YMKFeatures.EventFeature.FakeEyelashes;
            }
        } else if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
            if (skuUnit.hasSubType(ItemSubType.HIGHLIGHT)) {
                return YMKFeatures.EventFeature.FaceHighlight;
            }
        }
        return getBeautyMode().getEventFeature();
    }

    /**
     * This key is matched against the consultation brand names to decide whether the more-colours
     * layout applies. Eyelash features use their subtype's name and all other features use the
     * feature type's text.
     */
    private String getModeKey() {
        SkuBeautyMode.FeatureMode mode = skuUnit.getFeatureMode();
        if (mode.getFeatureType() == SkuBeautyMode.FeatureType.EYE_LASH) {
            return mode.getItemSubType().getName();
        }
        return mode.getFeatureType().toString();
    }

    /**
     * Re-records the visible vendor rows on every scroll step. LivePanel adds fling snapping on
     * top of this.
     */
    protected void addScrollListener() {
        vendorMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                recordVendorSkus();
            }
        });
    }

    /**
     * The seek bars return only when the unit can show the panel, the vendor list is not visible,
     * the current sku is not a sku set and try-on is enabled. In every other case both bars are
     * hidden.
     */
    void updateSeekBars() {
        if (skuUnit.canShowPanel() && (vendorContainer == null || vendorContainer.getVisibility() != View.VISIBLE)) {
            if (!("SKU_SET_SKU_ID").equals(skuUnit.getSku().getSkuGuid()) && skuUnit.isTryOnEnabled()) {
                visibilityController.updateAll(getSubType(), skuUnit.getPattern(), skuUnit.getPalette());
                return;
            }
        }
        visibilityController.setAllVisible(false);
    }

    /**
     * Builds the series grid for the vendor of the given sku. Sku-set entries from the palette
     * loader come first, labelled as two-colour items with a placeholder image. Plain skus of that
     * vendor follow, except while a colour-picker download session is active and sku-set entries
     * exist. The default vendor lists only the perfect sku.
     */
    List<SeriesItem> buildSeriesItems(SkuMetadata vendor) {
        List<SeriesItem> skuList = new ArrayList<>();
        List<SkuMetadata> colorPicker = skuUnit.isSkuSetEnabled() ? skuUnit.getPaletteLoader().getSkusOfVendor(vendor.getVendorName()) : Collections.<SkuMetadata>emptyList();
        if (!CollectionUtils.isEmpty(colorPicker)) {
            for (SkuMetadata sku : colorPicker) {
                skuList.add(new SeriesItem(sku, DimensionUtils.getString(R.string.hair_dye_multi_color_tab_two_colors), SkuSetUnit.placeholderImagePath, true));
            }
        }

        if (!SkuDownloader.ColorPickerSkuDownloader.isSessionActive() || CollectionUtils.isEmpty(colorPicker)) {
            for (SkuMetadata sku : SkuInfo2.DEFAULT.getVendorName().equals(vendor.getVendorName()) ? Collections.singletonList(SkuManager2.PERFECT_METADATA) : skuUnit.getSkuList()) {
                if (sku.getVendorName().equals(vendor.getVendorName())) {
                    skuList.add(new SeriesItem(sku, skuUnit.getSkuDetail(sku), skuUnit.getPaletteImage(sku), SkuUnit2.isStaticSku(sku)));
                }
            }
        }
        return skuList;
    }

    /**
     * Replaces the grid adapter with one built for the sku's vendor and highlights the sku itself.
     * A tap applies the sku without forcing a rebuild, marks seriesReset and hides the panel, 100
     * ms later when a hide animation exists. The grid then scrolls to the highlighted row.
     */
    void showSeries(SkuMetadata vendor) {
        Collection<String> brandNames = ConsultationModeUnit.getInstance().getBrandNames();
        boolean showMoreColors = false;

        // With no consultation brand names, the more-colours layout stays off.
        if (!CollectionUtils.isEmpty(brandNames)) {
            showMoreColors = brandNames.contains(getModeKey());
        }

        SkuSeriesAdapter seriesAdapter = new SkuSeriesAdapter(getActivity(), buildSeriesItems(vendor), getItemSize(SkuManager2.isPerfect(vendor)), showMoreColors);
        int seriesCount = seriesAdapter.indexOfSku(vendor);
        seriesAdapter.setSelectedPosition(seriesCount);

        seriesAdapter.setTriggerListener(0, new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                seriesAdapter.setSelectedPosition(holder.getItemPosition());
                applySkuSelection(((SeriesItem) seriesAdapter.getSelectedItem()).metadata, true, false, SkuUnit2.ChangeCallback.NO_OP);
                seriesReset.set(true);
                if (createHideAnimator() != null) {
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    }, 100L);
                } else {
                    hide();
                }
                return true;
            }
        });

        if (seriesGrid != null) {
            Log.d("SkuPanel", "seriesAdapter.getItemCount(): " + seriesAdapter.getItemCount());
            seriesGrid.setAdapter(seriesAdapter);
            RecyclerViewUtils.scrollToPosition(seriesGrid, seriesCount);
        }
    }

    /**
     * Base sizes come from the beauty mode's table, switched to compact by styleFlag. The perfect
     * vendor has its own item size.
     */
    protected int getItemSize(boolean perfect) {
        SkuResources.Sizes sizes = SkuResources.of(getBeautyMode()).getSizes();
        sizes.setCompact(styleFlag);
        return perfect ? sizes.getPerfectSize() : sizes.getSkuSize();
    }

    /**
     * Saves the choice and rebuilds the series grid around it.
     */
    protected void selectSku(SkuMetadata metadata) {
        applySkuSelection(metadata, true, true, SkuUnit2.ChangeCallback.NO_OP);
    }

    /**
     * Selects the guid first. If the unit's sku is then the very same object, only the callback
     * runs and nothing is redrawn. Otherwise it applies the sku and optionally rebuilds the grid.
     * The icon, vendor highlight, exclusive state and watermark are refreshed after the apply so
     * they read the new sku.
     */
    protected void applySkuSelection(SkuMetadata metadata, boolean canSave, boolean force, SkuUnit2.ChangeCallback callback) {
        skuUnit.selectSkuId(metadata.getSkuGuid());

        if (skuUnit.getSku() == metadata) {
            callback.onSuccess();
            return;
        }
        skuUnit.applySku(metadata, canSave, callback);
        if (force)
            showSeries(skuUnit.getSku());
        refreshVendorSelection();
        refreshBrand();
        refreshExclusive();
        updateWatermark(metadata);
    }

    /**
     * The customer logo appears only when the sku has a customer guid and a logo path resolves for
     * it. Quick-launch mode switches both the series type and the region code to the quick-launch
     * values.
     */
    private static void updateWatermark(SkuMetadata metadata) {
        if (TextUtils.isEmpty(metadata.getCustomerGuid())) {
            WatermarkToolbar.WatermarkState.setCustomerLogoVisible(false);
        } else {
            CustomerLogoFetcher.SkuSeriesType seriesType = QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() ? CustomerLogoFetcher.SkuSeriesType.CONSULTATION : CustomerLogoFetcher.SkuSeriesType.GENERAL;
            String regionCode = QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() ? QuickLaunchPreferenceHelper.QuickLaunchSettings.getCountryCode() : PreferenceHelper.getCountryCode();
            String logoLink = CustomerLogoFetcher.getSkuSeriesImagePath(seriesType, metadata.getCustomerGuid(), regionCode);

            WatermarkToolbar.WatermarkState.setCustomerLogoVisible(!TextUtils.isEmpty(logoLink));
        }
    }

    /**
     * Zero while the vendor list is absent or has no adapter, as it is in OneBrandPanel, which
     * never builds one.
     */
    int getVendorCount() {
        if (vendorMenu != null && vendorMenu.getAdapter() != null) {
            return vendorMenu.getAdapter().getItemCount();
        }
        return 0;
    }

    /**
     * Assumes the grid and its adapter exist.
     */
    int getSeriesCount() {
        return seriesGrid.getAdapter().getItemCount();
    }

    /**
     * Requires validate, items in the list and no quick launch. Then, since && binds tighter than
     * ||, either more than one vendor with the icon not yet clicked, or a consultation with more
     * than one sku. For example, three vendors in a mode whose icon was already clicked show the
     * menu only during a consultation with two or more skus.
     */
    final boolean shouldShowVendorMenu(boolean validate) {
        return validate && skuUnit.hasItems(skuUnit.getSkuList()) && !QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()
                && (getVendorCount() > 1 && !isPreferenceSet()
                    || VideoConsultationUtility.isInConsultation() && skuUnit.getSkuList().size() > 1 );
    }

    /**
     * Shows the vendor-count badge only when shouldShowVendorMenu allows it; passing false always
     * hides it.
     */
    final void setBrandMenuVisible(boolean valid) {
        getBrandHolder().setNumberVisibility(shouldShowVendorMenu(valid) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Camera-side panel. Its vertical vendor list and series grid open from the brand icon, and
     * its behaviour depends on launch flags read from the activity intent.
     */
    static class ConsultationPanel extends SkuPanel {
        private boolean isTutorial;
        private boolean isRestricted;
        private boolean isHidden;
        private boolean isVideoMeeting;

        final BaseMakeupPanel panel;

        ConsultationPanel(BaseMakeupPanel panel) {
            super(panel, panel.getView());
            this.panel = panel;

            // The flags are read once, when the panel is built, so a later change to the intent is
            // not seen.
            Activity activity = ObjectUtils.requireNonNull(this.panel.getActivity());
            this.isTutorial = CameraCtrl.isTutorialMode(activity.getIntent());
            this.isRestricted = CameraCtrl.isRestrictedMode(activity.getIntent());
            this.isHidden = CameraCtrl.isHiddenMode(activity.getIntent());
            MeetingInfo meetingInfo = (MeetingInfo) activity.getIntent().getParcelableExtra("MEETING_INFO");
            // A meeting counts only when the intent carries MEETING_INFO and that info is active.
            this.isVideoMeeting = meetingInfo != null && meetingInfo.isActive;
        }

        @Override
        BeautyMode getBeautyMode() {
            return panel.getBeautyMode();
        }

        @Override
        ItemSubType getSubType() {
            if (panel instanceof CameraBasePanel) {
                return ((CameraBasePanel) panel).getItemSubType();
            }
            return null;
        }

        @Override
        void onBrandClick(View view) {
            // Ignores the tap only when the camera is both not ready and busy.
            if (!panel.cameraCtrl.isReady() && panel.cameraCtrl.isBusy()) {
                return;
            }
            trackBrandIconClick();

            // Recording the click is what makes isPreferenceSet true, which stops
            // shouldShowVendorMenu from offering the menu again through the vendor-count rule.
            markBrandClicked();
            setBrandMenuVisible(false);
            show();
        }

        @Override
        protected void onInit() {
            // The vendor list is built before showSeries and refreshBrand, because refreshBrand
            // and refreshExclusive read its item count. The panel then starts hidden.
            bindListeners();
            initVendorList();
            showSeries(skuUnit.getSku());
            refreshBrand();
            refreshExclusive();
            hide();
        }

        @Override
        void onShow() {
            applyVisibility(View.VISIBLE);

            // Rebinds the vendor rows each time the panel opens, then smooth-scrolls to the
            // highlighted vendor if there is one.
            ViewHolderFactories adapter = (ViewHolderFactories) vendorMenu.getAdapter();
            adapter.notifyDataSetChanged();
            if (adapter.getSelectedPosition() == RecyclerView.NO_POSITION)
                return;
            vendorMenu.smoothScrollToPosition(adapter.getSelectedPosition());
        }

        @Override
        void onHide() {
            // Sends the view and banner events through onAfterHide, then restores the count badge.
            // During a consultation the badge depends on the video meeting; otherwise exclusive,
            // tutorial and hidden modes suppress it.
            applyVisibility(View.INVISIBLE);

            onAfterHide();
            if (VideoConsultationUtility.isInConsultation()) {
                setBrandMenuVisible(isVideoMeeting);
            } else {
                setBrandMenuVisible(!ExclusiveModeUnit.isActive() && !isTutorial && !isHidden);
            }
        }

        @Override
        List<SkuPanel.SeriesItem> buildSeriesItems(SkuMetadata vendor) {
            List<SkuPanel.SeriesItem> skuList = new ArrayList<>();
            List<SkuMetadata> colorPicker = skuUnit.isSkuSetEnabled() ? skuUnit.getPaletteLoader().getSkusOfVendor(vendor.getVendorName()) : Collections.<SkuMetadata>emptyList();
            if (!CollectionUtils.isEmpty(colorPicker)) {
                for (SkuMetadata sku : colorPicker) {
                    skuList.add(new SkuPanel.SeriesItem(sku, DimensionUtils.getString(R.string.hair_dye_multi_color_tab_two_colors), SkuSetUnit.placeholderImagePath, true));
                }
            }

            if (!SkuDownloader.ColorPickerSkuDownloader.isSessionActive() || CollectionUtils.isEmpty(colorPicker)) {
                for (SkuMetadata sku : SkuInfo2.DEFAULT.getVendorName().equals(vendor.getVendorName()) ? Collections.singletonList(SkuManager2.PERFECT_METADATA) : skuUnit.getSkuList()) {
                    if (sku.getVendorName().equals(vendor.getVendorName())) {
                        skuList.add(new SkuPanel.SeriesItem(sku, skuUnit.getSkuDetail(sku), skuUnit.getPaletteImage(sku), SkuUnit2.isStaticSku(sku)));
                    }
                }
            }
            return skuList;
        }

        @Override
        FeatureRoomListener getListener() {
            return panel.getSkuListener();
        }

        /**
         * Reports the vendor and series maps gathered while the panel was open; both helpers clear
         * their maps afterwards.
         */
        @Override
        void onAfterShow() {
            trackVendorSelection();
            trackSeriesSelection();
        }

        /**
         * Events fire only while the icon is on screen, so a hidden or restricted icon reports no
         * view.
         */
        @Override
        void onAfterHide() {
            if (getBrandHolder().isFlipperShown()) {
                trackSelect();
                trackBannerIfAny();
            }
        }

        /**
         * Hair-cam launches send FeatureRoomSelectEvent; every other launch sends LiveViewEvent
         * with the feature type.
         */
        private void trackSelect() {
            if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                new FeatureRoomSelectEvent(skuUnit.getSku().getSkuGuid()).send();
            } else {
                new LiveViewEvent(skuUnit.getSku().getSkuGuid(), getFeatureType()).send();
            }
        }

        /**
         * Sends one banner click for the first banner whose sku guid matches the current sku. The
         * source is "haircam" for hair dye and "livecam" for every other mode.
         */
        private void trackBannerIfAny() {
            Map<String, List<BannerConfig.BannerItem>> deafultBanners = BannerPrefs.getDefaultLandingBrandMap();
            if (CollectionUtils.isEmpty(deafultBanners)) {
                return;
            }

            List<BannerConfig.BannerItem> banners = skuUnit.getBannerPatterns(deafultBanners);
            if (CollectionUtils.isEmpty(banners)) {
                return;
            }
            for (BannerConfig.BannerItem item : banners) {
                if (item != null && item.getSKUGUID().equals(skuUnit.getSku().getSkuGuid())) {
                    switch (getBeautyMode()) {
                        case HAIR_DYE:
                            new BannerClickEvent(item.getAdUnitItemID(), "haircam").send();
                            break;
                        default:
                            new BannerClickEvent(item.getAdUnitItemID(), "livecam").send();
                            break;
                    }
                    break;
                }
            }
        }

        /**
         * After the base binding, the consultation panel hides try-more, shows the vendor count
         * and sets the indicator. The indicator needs more than one vendor and either no
         * consultation and no tutorial, or a consultation with a video meeting. A changed sku
         * fires onAfterHide before lastSkuId is updated, and restricted mode then hides the icon.
         */
        @Override
        void refreshBrand() {
            super.refreshBrand();

            getBrandHolder().setTryMoreVisibility(View.INVISIBLE);
            getBrandHolder().setNumberText(String.valueOf(getVendorCount()));

            setBrandMenuVisible(!VideoConsultationUtility.isInConsultation() || isVideoMeeting);
            getBrandHolder().setBrandIndicatorVisibility((getVendorCount() > 1) &&
                    ((!VideoConsultationUtility.isInConsultation() && !isTutorial) || (VideoConsultationUtility.isInConsultation() && isVideoMeeting)) ? View.VISIBLE : View.INVISIBLE);

            updateMediaButtons();

            if (!lastSkuId.equalsIgnoreCase(skuUnit.getSku().getSkuGuid())) {
                onAfterHide();
            }

            updateLastSku();
            setLocked(false);

            hideFlipperIfRestricted();
        }

        /**
         * The icon can be tapped only outside tutorial and hidden modes.
         */
        void updateMediaButtons() {
            getBrandHolder().setFlipperClickable(!isTutorial && !isHidden);
        }

        /**
         * Creates the viewability tracker before addScrollListener so scroll recording has
         * something to read. It installs a vertical list of vendor rows with the highlight set to
         * the current sku's vendor.
         */
        void initVendorList() {
            if (vendorMenu == null) {
                return;
            }

            viewabilityTracker = new ViewabilityTracker(vendorMenu);
            SkuVendorAdapter.Edit adapter = new SkuVendorAdapter.Edit(getActivity(), skuUnit.queryVendorSkus());
            vendorMenu.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            vendorMenu.setAdapter(adapter);
            refreshVendorSelection();

            bindTriggers(adapter);
            addScrollListener();
        }

        /**
         * The perfect, luxury and vendor row types all route to the same handler, and each trigger
         * reports the tap as handled.
         */
        private void bindTriggers(SkuVendorAdapter adapter) {
            adapter.setTriggerListener(SkuVendorAdapter.Edit.ViewType.PERFECT.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
                @Override
                public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                    handleVendorTrigger(adapter, holder);
                    return true;
                }
            });

            adapter.setTriggerListener(SkuVendorAdapter.Edit.ViewType.LUXURY.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
                @Override
                public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                    handleVendorTrigger(adapter, holder);
                    return true;
                }
            });

            adapter.setTriggerListener(SkuVendorAdapter.Edit.ViewType.VENDOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
                @Override
                public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                    handleVendorTrigger(adapter, holder);
                    return true;
                }
            });
        }

        /**
         * Finds the first sku of the tapped vendor; the default vendor only has the perfect sku.
         * If none is found it logs and falls back to the perfect sku. The grid is rebuilt around
         * that sku. The default vendor is applied and closes the panel at once; without a grid the
         * found sku is applied directly; otherwise the user picks from the grid.
         */
        private void handleVendorTrigger(SkuVendorAdapter adapter, ViewHolderFactories.BaseViewHolder holder) {
            adapter.setSelectedPosition(holder.getItemPosition());
            SkuInfo2 vendor = adapter.getSelectedItem().getVendor();
            countVendor(vendor);
            Collection<SkuMetadata> skus = vendor == SkuInfo2.DEFAULT ? Collections.singletonList(SkuManager2.PERFECT_METADATA) : skuUnit.getSkuList();
            SkuMetadata activatedSku = null;
            for (SkuMetadata sku : skus) {
                if (sku.getVendorName().equals(vendor.getVendorName())) {
                    activatedSku = sku;
                    break;
                }
            }
            if (activatedSku == null) {
                Log.e("SkuPanel", "activatedSku == null, vendor is " + vendor.getVendorName() + ", skus.size(): " + skus.size(), new Throwable());
                activatedSku = SkuManager2.PERFECT_METADATA;
            }
            if (seriesGrid != null)
                showSeries(activatedSku);
            if (vendor == SkuInfo2.DEFAULT) {
                selectSku(SkuManager2.PERFECT_METADATA);
                hide();
            } else if (seriesGrid == null) {
                selectSku(activatedSku);
            }
            skuUnit.notifySkuChanged(activatedSku);
        }

        /**
         * Hair-cam launches send the hair-cam icon event; all others send the live-cam one with
         * the feature type.
         */
        void trackBrandIconClick() {
            if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                new HairCamBrandIconEvent(skuUnit.getSku().getSkuGuid()).send();
            } else {
                new LiveCamBrandIconEvent(skuUnit.getSku().getSkuGuid(), getFeatureType()).send();
            }
        }

        /**
         * Sends one brand-list event when any vendor map holds data, then clears all three maps
         * regardless. The next report therefore covers only taps made after this one.
         */
        private void trackVendorSelection() {
            if (!skuCounts.isEmpty() || !vendorCounts.isEmpty() || !vendorValues.isEmpty()) {
                if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                    new HairCamBrandListEvent(vendorCounts, vendorValues).send();
                } else {
                    new LiveCamBrandListEvent(vendorCounts, vendorValues, getFeatureType()).send();
                }
            }
            skuCounts.clear();
            vendorCounts.clear();
            vendorValues.clear();
        }

        /**
         * Sends one series event when any series map holds data, then clears all three so each
         * opening is reported separately.
         */
        private void trackSeriesSelection() {
            if (!seriesCounts.isEmpty() || !seriesNameCounts.isEmpty() || !seriesNameValues.isEmpty()) {
                if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                    new LiveTagsEvent(seriesNameCounts, seriesNameValues).send();
                } else {
                    new LiveBrandListEvent(seriesNameCounts, seriesNameValues, getFeatureType()).send();
                }
            }
            seriesCounts.clear();
            seriesNameCounts.clear();
            seriesNameValues.clear();
        }

        /**
         * Sets both the global live flag and the per-mode flag that isPreferenceSet reads.
         */
        private void markBrandClicked() {
            PreferenceHelper.setLiveBrandClicked(true);
            PreferenceHelper.setBrandClicked(getBeautyMode(), true);
        }

        @Override
        boolean isPreferenceSet() {
            return PreferenceHelper.isBrandClicked(getBeautyMode());
        }

        /**
         * Sends nothing when either series map is empty. "Perfect" never sends. "SKU_SET_SKU_ID"
         * sends the two-colour variant. Any other value is sent as a sku guid.
         */
        @Override
        void reportSeriesEvent(String vendor) {
            if (CollectionUtils.isEmpty(seriesNameCounts) || CollectionUtils.isEmpty(seriesNameValues)) return;

            LiveCamBrandProductEvent.Builder builder = new LiveCamBrandProductEvent.Builder(getFeatureType()).setVendorCustomer(seriesNameCounts, seriesNameValues);

            switch (vendor) {
                case "Perfect":
                    break;
                case "SKU_SET_SKU_ID":
                    builder.setTwoColors().send();
                    break;
                default:
                    builder.setSkuGuid(vendor).send();
                    break;
            }
        }

        /**
         * Restricted launches never show the icon, so this runs at the end of every refresh to
         * undo the base binding.
         */
        void hideFlipperIfRestricted() {
            if (isRestricted) {
                getBrandHolder().setFlipperVisibility(View.GONE);
            }
        }
    }

    /**
     * Single-brand variant. It has no vendor list, opens its series grid right away and shows the
     * icon as activated but not enabled.
     */
    static class OneBrandPanel extends ConsultationPanel {
        OneBrandPanel(BaseLivePanel panel) {
            super(panel);
            brandHolder.flipper.setActivated(true);
            brandHolder.flipper.setEnabled(false);
        }

        @Override
        ItemSubType getSubType() {
            if (panel instanceof BaseLivePanel) {
                return ((BaseLivePanel) panel).getItemSubType();
            }
            return null;
        }

        @Override
        void onBrandClick(View view) {
            show();
        }

        @Override
        protected void onInit() {
            bindListeners();
            showSeries(skuUnit.getSku());
            refreshBrand();
            refreshExclusive();

            show();
        }

        @Override
        void onShow() {
            applyVisibility(View.VISIBLE);
            // Moves accessibility focus to the first series item as the grid appears.
            AccessibilityUtils.sendFocusEvent(seriesGrid.getChildAt(0));
        }

        @Override
        void onHide() {
            applyVisibility(View.INVISIBLE);
            // Consumes the flag a series tap set, so focus moves to the back button only after a
            // pick and not after a plain dismiss.
            if (seriesReset.getAndSet(false))
                AccessibilityUtils.focusViewById(getActivity(), R.id.onebrand_back_button);
        }

        /**
         * Re-lays out the surrounding views after the base show or hide so they match the grid's
         * state.
         */
        @Override
        public void show() {
            super.show();
            BaseLivePanel.layoutConsultationViews(getActivity());
        }

        @Override
        public void hide() {
            super.hide();
            BaseLivePanel.layoutBrandViews(getActivity());
        }

        @Override
        protected int getItemSize(boolean perfect) {
            return SkuResources.of(getBeautyMode()).getSizes().getSeriesItemSize(ConsultationModeUnit.isBrandSetupEnabled());
        }

        @Override
        protected void applyVisibility(int visibility) {
            setSeriesVisibility(visibility);
        }

        @Override
        void refreshBrand() {
            getBrandHolder().bind(skuUnit.getBrandUI(), skuUnit.getPaletteImageForSku(), skuUnit.getSkuDetail(skuUnit.getSku()), false);

            if (skuUnit.getFeatureMode() == SkuBeautyMode.FeatureMode.EYE_SHADOW || skuUnit.getFeatureMode() == SkuBeautyMode.FeatureMode.EYE_LASHES) {
                getBrandHolder().setFlipperVisibility(View.GONE);
            } else {
                getBrandHolder().setFlipperVisibility(View.VISIBLE);
            }

            getBrandHolder().setBrandIndicatorVisibility(View.GONE);
            getBrandHolder().updateFlipperState();

            if (ConsultationModeUnit.isBrandSetupEnabled()) {
                getBrandHolder().applyAccessibilityStyle();
            } else if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() && SkuUnit2.isLuxurySku(skuUnit.getSku())) {
                getBrandHolder().applyLuxuryStyle();
                getBrandHolder().setTextWhite();
            } else {
                getBrandHolder().restoreTextColor();
                getBrandHolder().resetStyle();
            }
        }

        @Override
        void onAfterShow() {

        }

        @Override
        void onAfterHide() {

        }

        @Override
        List<SkuPanel.SeriesItem> buildSeriesItems(SkuMetadata vendor) {
            List<SkuPanel.SeriesItem> skuList = new ArrayList<>();
            for (SkuMetadata sku : skuUnit.getSkuList()) {
                skuList.add(new SkuPanel.SeriesItem(sku, SkuManager.getInstance().getSkuLabel(sku.getSkuGuid(), SkuUnit2.isPaletteWhiteListed(sku.getSkuGuid())), skuUnit.getPaletteImage(sku),
                        SkuManager.getInstance().isPurchasable(sku.getSkuGuid(), SkuUnit2.isPaletteWhiteListed(sku.getSkuGuid()))));
            }
            return skuList;
        }
    }

    /**
     * Editing-session variant. The brand icon opens a vertical vendor list, and clicks are
     * remembered per beauty mode in preferences to drive the count badge and the try-more hint.
     */
    static class BrandIconPanel extends SkuPanel {
        final EditingSessionPanel panel;

        BrandIconPanel(EditingSessionPanel panel, View rootView) {
            super(panel, rootView);
            this.panel = panel;
        }

        @Override
        BeautyMode getBeautyMode() {
            return panel.getBeautyMode();
        }

        @Override
        ItemSubType getSubType() {
            return panel.defaultSubType();
        }

        @Override
        public void onBrandClick(View view) {
            trackBrandIconEvent();

            markBrandIconClicked();
            setBrandMenuVisible(false);
            updateTryMore(false);
            show();
        }

        @Override
        protected void onInit() {
            bindListeners();
            initEditList();
            showSeries(skuUnit.getSku());
            refreshBrand();
            refreshExclusive();
            hide();
        }

        @Override
        public void onShow() {
            applyVisibility(View.VISIBLE);
            ViewHolderFactories adapter = (ViewHolderFactories) vendorMenu.getAdapter();
            adapter.notifyDataSetChanged();
            if (adapter.getSelectedPosition() == RecyclerView.NO_POSITION)
                return;
            vendorMenu.smoothScrollToPosition(adapter.getSelectedPosition());
        }

        @Override
        public void onHide() {
            applyVisibility(View.INVISIBLE);
            setBrandMenuVisible(!ExclusiveModeUnit.isActive());
        }

        @Override
        protected void incrementShowCount() {
            if (skuUnit.hasSubType(ItemSubType.EYELASHES))
                return;
            super.incrementShowCount();
        }

        @Override
        public FeatureRoomListener getListener() {
            return panel.getFeatureRoomListener();
        }

        @Override
        void onAfterShow() {
            trackBrandListEvent();
            trackProductEvents();
        }

        @Override
        void refreshBrand() {
            super.refreshBrand();

            getBrandHolder().setNumberText(String.valueOf(getVendorCount()));

            setBrandMenuVisible(true);
            updateVendorCountVisibility();
            if (!lastSkuId.equalsIgnoreCase(skuUnit.getSku().getSkuGuid())) {
                updateTryMore(skuUnit.isBuiltin());
                onAfterHide();
            }
            updateLastSku();
            setLocked(false);
        }

        /**
         * Builds the same vertical list of vendor rows as ConsultationPanel.initVendorList, wired
         * to this panel's own trigger handling.
         */
        void initEditList() {
            if (vendorMenu == null) {
                return;
            }
            viewabilityTracker = new ViewabilityTracker(vendorMenu);
            SkuVendorAdapter.Edit adapter = new SkuVendorAdapter.Edit(getActivity(), skuUnit.queryVendorSkus());
            vendorMenu.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            vendorMenu.setAdapter(adapter);
            refreshVendorSelection();

            bindTriggers(adapter);
            addScrollListener();
        }

        private void bindTriggers(SkuVendorAdapter adapter) {
            adapter.setTriggerListener(SkuVendorAdapter.Edit.ViewType.PERFECT.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
                @Override
                public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                    handleVendorTrigger(adapter, holder);
                    return true;
                }
            });

            adapter.setTriggerListener(SkuVendorAdapter.Edit.ViewType.LUXURY.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
                @Override
                public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                    handleVendorTrigger(adapter, holder);
                    return true;
                }
            });

            adapter.setTriggerListener(SkuVendorAdapter.Edit.ViewType.VENDOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
                @Override
                public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                    handleVendorTrigger(adapter, holder);
                    return true;
                }
            });
        }

        /**
         * Same lookup as the consultation handler, with two differences: the default vendor goes
         * through skuUnit.selectDefaultSku instead of selecting the perfect sku, and the panel
         * closes only when there is no series grid.
         */
        private void handleVendorTrigger(SkuVendorAdapter adapter, ViewHolderFactories.BaseViewHolder holder) {
            adapter.setSelectedPosition(holder.getItemPosition());
            SkuInfo2 vendor = adapter.getSelectedItem().getVendor();
            countVendor(vendor);
            Collection<SkuMetadata> skus = vendor == SkuInfo2.DEFAULT ? Collections.singletonList(SkuManager2.PERFECT_METADATA) : skuUnit.getSkuList();
            SkuMetadata activatedSku = null;
            for (SkuMetadata sku : skus) {
                if (sku.getVendorName().equals(vendor.getVendorName())) {
                    activatedSku = sku;
                    break;
                }
            }
            if (activatedSku == null) {
                Log.e("SkuPanel", "activatedSku == null, vendor is " + vendor.getVendorName() + ", skus.size(): " + skus.size(), new Throwable());
                activatedSku = SkuManager2.PERFECT_METADATA;
            }
            if (seriesGrid != null)
                showSeries(activatedSku);
            if (vendor == SkuInfo2.DEFAULT) {
                skuUnit.selectDefaultSku(true, SkuUnit2.ChangeCallback.NO_OP);
            } else if (seriesGrid == null) {
                selectSku(activatedSku);
                hide();
            }
            skuUnit.notifySkuChanged(activatedSku);
        }

        /**
         * The global key feeds isFirstBrandClick and the per-mode key feeds isPreferenceSet. For
         * example, for a mode whose text is EYE_LINER the second key is
         * "IS_BRAND_ICON_CLICK_EYE_LINER".
         */
        protected void markBrandIconClicked() {
            PreferenceHelper.putBoolean("IS_BRAND_ICON_CLICK", true);
            PreferenceHelper.putBoolean(brandClickKey(getBeautyMode()), true);
        }

        private static String brandClickKey(BeautyMode beautyMode) {
            return "IS_BRAND_ICON_CLICK_" + beautyMode;
        }

        private static boolean isFirstBrandClick() {
            return !PreferenceHelper.getBoolean("IS_BRAND_ICON_CLICK", false);
        }

        @Override
        boolean isPreferenceSet() {
            return PreferenceHelper.getBoolean(brandClickKey(getBeautyMode()), false);
        }

        @Override
        void reportSeriesEvent(String vendor) {
            if (CollectionUtils.isEmpty(seriesNameCounts) || CollectionUtils.isEmpty(seriesNameValues)) return;

            FeatureRoomBrandProductEvent.Builder builder = new FeatureRoomBrandProductEvent.Builder(getFeatureType()).setVendorCustomer(seriesNameCounts, seriesNameValues);

            switch (vendor) {
                case "Perfect":
                    break;
                case "SKU_SET_SKU_ID":
                    builder.setTwoColors().send();
                    break;
                default:
                    builder.setSkuGuid(vendor).send();
                    break;
            }
        }

        /**
         * Shows the animated hint only when every condition holds. For example, with sync true,
         * skus present, no icon click yet, showCount 5, unlocked and no quick launch, it becomes
         * VISIBLE; the same state with showCount 4 hides it.
         */
        void updateTryMore(boolean sync) {
            boolean hasMore = sync && skuUnit.hasItems(skuUnit.getSkuList()) && isFirstBrandClick() && EXTRA_MODE_IDS.contains(showCount) && !locked
                    && !QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled();
            getBrandHolder().setTryMoreVisibility(hasMore ? View.VISIBLE : View.INVISIBLE);
        }

        void updateVendorCountVisibility() {
            getBrandHolder().setBrandIndicatorVisibility(getVendorCount() > 1 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        void onAfterHide() {
            if (getBrandHolder().isFlipperShown() && !skuUnit.getSkuList().isEmpty()) {
                new FeatureRoomViewEvent(skuUnit.getSku().getSkuGuid(), getFeatureType()).send();
            }
            Map<String, List<BannerConfig.BannerItem>> deafultBanners = BannerPrefs.getDefaultLandingBrandMap();
            if (deafultBanners == null) {
                return;
            }

            List<BannerConfig.BannerItem> banners = skuUnit.getBannerPatterns(deafultBanners);
            if (CollectionUtils.isEmpty(banners)) {
                return;
            }
            for (BannerConfig.BannerItem item : banners) {
                if (item != null && item.getSKUGUID().equals(skuUnit.getSku().getSkuGuid())) {
                    new BannerClickEvent(item.getAdUnitItemID(), "featureroom").send();
                    break;
                }
            }
        }

        /**
         * Sends one pair event when any vendor map holds data, then clears all three regardless.
         */
        private void trackProductEvents() {
            if (!skuCounts.isEmpty() || !vendorCounts.isEmpty() || !vendorValues.isEmpty()) {
                new FeatureRoomBrandPairEvent(skuCounts, vendorCounts, vendorValues, getFeatureType())
                        .send();
            }
            skuCounts.clear();
            vendorCounts.clear();
            vendorValues.clear();
        }

        private void trackBrandListEvent() {
            if (!seriesCounts.isEmpty() || !seriesNameCounts.isEmpty() || !seriesNameValues.isEmpty()) {
                new FeatureRoomBrandListEvent(seriesCounts, seriesNameCounts, seriesNameValues, getFeatureType())
                        .send();
            }
            seriesCounts.clear();
            seriesNameCounts.clear();
            seriesNameValues.clear();
        }

        /**
         * Sends the icon event on every click. The download event fires once per install: the
         * store flag starts true and is cleared only after sending. The count sent is the number
         * of vendor rows minus one, so 6 rows report 5. Without an adapter the flag stays set for
         * a later try.
         */
        private void trackBrandIconEvent() {
            new FeatureRoomBrandIconEvent(skuUnit.getSku().getSkuGuid(), getFeatureType()).send();
            if (!PreferenceStore.getInstance().getBoolean("FIRST_CLICK_BRAND_ICON", true))
                return;
            if (vendorMenu == null || vendorMenu.getAdapter() == null)
                return;
            new DownloadBrandEvent.Builder(getFeatureType(), vendorMenu.getAdapter().getItemCount() - 1).send();
            PreferenceStore.getInstance().putBoolean("FIRST_CLICK_BRAND_ICON", false);
        }
    }

    /**
     * Live consultation variant. A paged horizontal vendor grid with a dot indicator slides up
     * from the bottom, and the surrounding camera controls are hidden from accessibility while it
     * is open.
     */
    static class LivePanel extends ConsultationPanel {
        private final BaseConsultationPanel baseConsultation;
        private final ViewUtils viewUtils;

        LivePanel(BaseConsultationPanel panel) {
            super(panel);
            baseConsultation = panel;
            brandHolder.flipper.setActivated(true);
            brandHolder.flipper.setEnabled(false);
            // These four containers are hidden from screen readers on show and restored on hide.
            viewUtils = ViewUtils.of(
                    getActivity(),
                    R.id.liveCameraCategoryContainer,
                    R.id.cameraMediaButtonContainer,
                    R.id.cameraBottomBarContainer,
                    R.id.consultationCameraButtonContainer
            );
        }

        @Override
        void onBrandClick(View view) {
            trackBrandIconClick();
            show();
        }

        @Override
        ItemSubType getSubType() {
            if (panel instanceof BaseConsultationPanel) {
                return ((BaseConsultationPanel) panel).getItemSubType();
            }
            return null;
        }

        @Override
        void onShow() {
            applyVisibility(View.VISIBLE);
            setVendorVisibility(skuUnit.queryNonVendorSkus().size() <= 1 && !ConsultationModeUnit.isGuideEnabled() ? View.GONE : View.VISIBLE);
            setCloseEnabled(!locked);
            showPanelFromIcon(SkuVendorAdapter.Live.getPageIndex(((ViewHolderFactories) vendorMenu.getAdapter()).getSelectedPosition()));
        }

        @Override
        void onHide() {
            applyVisibility(View.INVISIBLE);
            if (!lastSkuId.equalsIgnoreCase(skuUnit.getSku().getSkuGuid())) {
                onAfterHide();
            }
            updateLastSku();
            if (seriesReset.getAndSet(false)) {
                AccessibilityUtils.focusViewById(getActivity(), R.id.onebrand_back_button);
            } else {
                BaseCameraCtrl cameraCtrl = panel.getCameraCtrl();
                if (cameraCtrl != null)
                    cameraCtrl.onFaceDetected();
            }
        }

        @Override
        protected void onInit() {
            bindListeners();
            initVendorList();
            showSeries(skuUnit.getSku());
            refreshBrand();
            refreshExclusive();
            show();
        }

        @Override
        public void show() {
            super.show();
            viewUtils.forEach(new ViewUtils.ViewAction[]{view -> disableAccessibility(view)});
            BaseConsultationPanel.adjustConsultationLayout(getActivity());
        }

        private static void disableAccessibility(View view) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

        @Override
        public void hide() {
            super.hide();
            viewUtils.forEach(new ViewUtils.ViewAction[]{view -> enableAccessibility(view)});
            baseConsultation.onAccessibilityReadingOrder(getActivity());
        }

        private static void enableAccessibility(View view) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        List<SkuPanel.SeriesItem> buildSeriesItems(SkuMetadata vendor) {
            List<SkuPanel.SeriesItem> skuList = new ArrayList<>();

            String vendorGuid = SkuInfo2.DEFAULT.getVendorName().equals(vendor.getVendorName()) ? ((SkuVendorAdapter) vendorMenu.getAdapter()).getItem(0).getVendor().getCustomerGuid() : vendor.getCustomerGuid();
            long vendorId = SkuInfo2.DEFAULT.getVendorName().equals(vendor.getVendorName()) ? ((SkuVendorAdapter) vendorMenu.getAdapter()).getItem(0).getVendor().getCode() : vendor.getCustomerId();

            for (SkuMetadata sku : skuUnit.getSkuList()) {
                if (!TextUtils.isEmpty(vendorGuid) && sku.getCustomerGuid().equals(vendorGuid)) {
                    skuList.add(new SkuPanel.SeriesItem(sku, skuUnit.getSkuDetail(sku), skuUnit.getPaletteImage(sku), SkuUnit2.isStaticSku(sku)));
                }
            }
            if (!CollectionUtils.isEmpty(skuList))
                return skuList;
            for (SkuMetadata sku : skuUnit.getSkuList()) {
                if (TextUtils.isEmpty(vendorGuid) && vendorId != 0L && sku.getCustomerId().longValue() == vendorId) {
                    skuList.add(new SkuPanel.SeriesItem(sku, skuUnit.getSkuDetail(sku), skuUnit.getPaletteImage(sku), SkuUnit2.isStaticSku(sku)));
                }
            }
            return skuList;
        }

        @Override
        protected AnimatorSet createShowAnimator() {
            final AnimatorSet animator = new AnimatorSet().setDuration(200L);

            animator.playTogether(
                    ObjectAnimator.ofPropertyValuesHolder(menuContainer,
                        PropertyValuesHolder.ofFloat("TranslationY", menuContainer.getHeight(), 0.0f))
            );

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    AccessibilityUtils.performAction(vendorMenu.getChildAt(0), AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                }
            });

            return animator;
        }

        @Override
        protected AnimatorSet createHideAnimator() {
            final AnimatorSet animator = new AnimatorSet().setDuration(200L);

            animator.playTogether(
                    ObjectAnimator.ofPropertyValuesHolder(menuContainer,
                        PropertyValuesHolder.ofFloat("TranslationY", 0.0f, menuContainer.getHeight()))
            );
            return animator;
        }

        @Override
        protected int getItemSize(boolean perfect) {
            return SkuResources.of(getBeautyMode()).getSizes().getLiveItemSize(ConsultationModeUnit.isBrandSetupEnabled());
        }

        @Override
        void refreshBrand() {
            String custom_label = TextUtils.isEmpty(hint) && skuUnit.beautyMode != BeautyMode.EYE_SHADOW ?
                    skuUnit.getSkuDetail(skuUnit.getSku()) : hint;
            getBrandHolder().bind(skuUnit.getBrandUI(), skuUnit.getPaletteImageForSku(), custom_label, false);
            getBrandHolder().setNumberVisibility(View.GONE);
            getBrandHolder().setBrandIndicatorVisibility(View.GONE);
            getBrandHolder().updateFlipperState();

            if (ConsultationModeUnit.isBrandSetupEnabled()) {
                getBrandHolder().applyAccessibilityStyle();
            } else if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() && SkuUnit2.isLuxurySku(skuUnit.getSku())) {
                getBrandHolder().applyLuxuryStyle();
                getBrandHolder().setTextWhite();
            } else {
                getBrandHolder().restoreTextColor();
                getBrandHolder().resetStyle();
            }
        }

        @Override
        void initVendorList() {
            viewabilityTracker = new ViewabilityTracker(vendorMenu);
            SkuVendorAdapter.Live adapter = new SkuVendorAdapter.Live(getActivity(), getSortedVendors());
            vendorMenu.setLayoutManager(new GridLayoutManager(getActivity(), adapter.getRowsPerPage(), GridLayoutManager.HORIZONTAL, false));
            vendorMenu.setAdapter(adapter);

            addScrollListener();
            refreshVendorSelection();
            Resources res = vendorIndicator.getResources();
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, res.getDisplayMetrics());
            vendorIndicator.setNormalIndicator(res.getDrawable(R.drawable.shape_indicator_dot_n_vendor_menu), size, size, 0);
            vendorIndicator.setSelectedIndicator(res.getDrawable(R.drawable.shape_indicator_dot_p_vendor_menu), size, size, 0);
            vendorIndicator.setIndicatorMargin(size * 2, 0);
            vendorIndicator.setCount(Math.max(adapter.getPageCount(), 1));
            vendorIndicator.setVisibility(adapter.getPageCount() <= 1 ? View.GONE : View.VISIBLE);

            adapter.setTriggerListener(SkuVendorAdapter.Live.ViewType.VENDOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
                // A vendor tap enables close and applies that vendor's first sku by name, then
                // rebuilds the grid and notifies the unit.
                @Override
                public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                    adapter.setSelectedPosition(holder.getItemPosition());
                    SkuInfo2 vendor = adapter.getItemAt(adapter.getSelectedPosition()).getVendor();
                    countVendor(vendor);
                    setCloseEnabled(true);

                    SkuMetadata activatedSku = null;
                    for (SkuMetadata sku : skuUnit.getSkuList()) {
                        if (sku.getVendorName().equals(vendor.getVendorName())) {
                            activatedSku = sku;
                            break;
                        }
                    }

                    if (seriesGrid != null)
                        showSeries(activatedSku);

                    selectSku(activatedSku);
                    skuUnit.notifySkuChanged(activatedSku);
                    return true;
                }
            });
        }

        /**
         * The order comes from the brand wall CMS ids, or from the customer list ids when those
         * are empty, or is empty. Codes missing from it rank -1 and sort first; the sort is
         * stable, so they keep their relative order. For example, order [7, 3] with codes 3, 9, 7
         * gives 9, 7, 3.
         */
        List<SkuInfo2> getSortedVendors() {
            final List<Long> ordered_ = ConsultationModeUnit.getCurrentBrandConfig().getBrandWallCmsIds();
            List<SkuRecord> skuRecord = ConsultationModeUnit.getCurrentBrandConfig().getCustomerList();

            final List<Long> ordered = !CollectionUtils.isEmpty(ordered_) ? ordered_ :
                    !CollectionUtils.isEmpty(skuRecord) ? Lists.transform(skuRecord, i -> toId(i)) : Collections.emptyList();

            List<SkuInfo2> skuInfo = skuUnit.queryNonVendorSkus();
            Collections.sort(skuInfo, new Comparator<SkuInfo2>() {
                @Override
                public int compare(SkuInfo2 l1, SkuInfo2 l2) {
                    return indexOf(l1) - indexOf(l2);
                }

                int indexOf(SkuInfo2 l) {
                    for (int i = 0; i < ordered.size(); i++) {
                        if (l.getCode() == ordered.get(i).longValue())
                            return i;
                    }
                    return -1;
                }
            });

            return skuInfo;
        }

        private static Long toId(SkuRecord input) {
            return ObjectUtils.requireNonNull(input).id;
        }

        View findSelectedView() {
            // The cast works because GridLayoutManager extends LinearLayoutManager. The result is
            // the first laid-out child whose adapter position starts a page, or null when none
            // does.
            LinearLayoutManager manager = (LinearLayoutManager) vendorMenu.getLayoutManager();
            for (int i = 0; i < manager.getChildCount(); ++i) {
                View view = manager.getChildAt(i);
                if (SkuVendorAdapter.Live.isPageStart(manager.getPosition(view)))
                    return view;
            }
            return null;
        }

        /**
         * Same search as findSelectedView, but returns the child index, or -1.
         */
        int findSelectedIndex() {
            LinearLayoutManager manager = (LinearLayoutManager) vendorMenu.getLayoutManager();
            for (int i = 0; i < manager.getChildCount(); ++i) {
                if (SkuVendorAdapter.Live.isPageStart(manager.getPosition(manager.getChildAt(i))))
                    return i;
            }
            return -1;
        }

        /**
         * Page index of the first page-start child; -1 is passed to getPageIndex when the grid has
         * no children.
         */
        int getSelectedGridIndex() {
            return SkuVendorAdapter.Live.getPageIndex(vendorMenu.getChildCount() > 0 ? vendorMenu.getChildAdapterPosition(vendorMenu.getChildAt(findSelectedIndex())) : -1);
        }

        /**
         * Takes the current page before moving the indicator. The scroll is posted so it runs
         * after pending layout, moving whole widths: from page 0 to page 2 with width 1080 it
         * scrolls 2160 px.
         */
        void showPanelFromIcon(int index) {
            final int current = getSelectedGridIndex();
            vendorIndicator.setIndex(index);
            vendorMenu.post(new Runnable() {
                @Override
                public void run() {
                    vendorMenu.smoothScrollBy((index - current) * vendorMenu.getWidth(), 0);
                }
            });
        }

        @Override
        protected void addScrollListener() {
            super.addScrollListener();

            vendorMenu.setOnTouchListener(new View.OnTouchListener() {
                GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        View selected = findSelectedView();

                        // A leftward fling, with negative velocity, targets the next page and a
                        // rightward one the previous page. The offset is then pulled back within
                        // one width. For example, width 1000 and left -300 give 700 leftward;
                        // rightward, -1300 becomes -300.
                        int offset = velocityX < 0.0f ?
                                selected.getLeft() + vendorMenu.getWidth() :
                                selected.getLeft() - vendorMenu.getWidth();

                        if (offset > vendorMenu.getWidth())
                            offset -= vendorMenu.getWidth();

                        if (offset < -vendorMenu.getWidth())
                            offset += vendorMenu.getWidth();

                        vendorMenu.smoothScrollBy(offset, 0);
                        return true;
                    }
                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            vendorMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // When scrolling stops off a page boundary, it snaps by the page start's left
                    // offset. That snap ends in another idle state, which then updates the
                    // indicator.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        View selected = findSelectedView();
                        if (selected.getLeft() != 0 && selected.getLeft() != 2) {
                            vendorMenu.smoothScrollBy(selected.getLeft(), 0);
                        } else {
                            vendorIndicator.setIndex(getSelectedGridIndex());
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs a shimmer pulse a given number of times on a view. It holds the view weakly and skips
     * scheduling once the view is gone or the effect task fails.
     */
    public static final class PulseAnimator {
        private final WeakReference<View> viewRef;
        private final EffectTask effectTask;
        private int count;

        public PulseAnimator(View view, EffectTask effectTask) {
            this.viewRef = new WeakReference<>(view);
            this.effectTask = effectTask;
        }

        public void start() {
            start(1);
        }

        public void start(int count) {
            schedule(count);
        }

        /**
         * Stores the remaining count and posts one pulse 100 ms later. start(2) gives two pulses,
         * each scheduled after the previous one ends.
         */
        private void schedule(int count) {
            this.count = count;
            View view = viewRef.get();
            if (effectTask.pass() && view != null) {
                view.postDelayed(resetRunnable, 100L);
            }
        }

        /**
         * Builds and starts one pulse. When it ends, the count drops by one and another pulse is
         * scheduled while some remain.
         */
        private final Runnable resetRunnable = new Runnable() {
            @Override
            public void run() {
                Animator animator = buildAnimator();
                if (animator == null) {
                    return;
                }

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        --count;
                        if (count > 0) {
                            schedule(count);
                        }
                    }
                });
            }
        };

        /**
         * Pivots at the centre and sweeps the view from -half to +half of its size while scaling 0
         * to 3 to 0 and fading 0.8 to 0.7 over 720 ms. A second 600 ms step sets no property. It
         * needs a laid-out view, since the offsets come from its width and height.
         */
        private Animator buildAnimator() {
            View view = viewRef.get();
            if (view == null) {
                return null;
            }

            float halfWidth = view.getWidth() / 2.0f;
            float halfHeight = view.getHeight() / 2.0f;
            view.setPivotX(halfWidth);
            view.setPivotY(halfHeight);

            AnimatorSet animator = new AnimatorSet();
            animator.playSequentially(
                    ObjectAnimator.ofPropertyValuesHolder(view,
                            PropertyValuesHolder.ofFloat("Alpha", 0.8f, 0.75f, 0.7f),
                            PropertyValuesHolder.ofFloat("TranslationX", -halfWidth, halfWidth),
                            PropertyValuesHolder.ofFloat("TranslationY", -halfHeight, halfHeight),
                            PropertyValuesHolder.ofFloat("ScaleX", 0.0f, 3.0f, 0.0f),
                            PropertyValuesHolder.ofFloat("ScaleY", 0.0f, 3.0f, 0.0f)
                    ).setDuration(720L),
                    ObjectAnimator.ofPropertyValuesHolder(view).setDuration(600L)
            );
            animator.start();
            return animator;
        }
    }

    /**
     * Makes the next refreshSeriesAdapter rebind, and the next OneBrandPanel or LivePanel hide
     * move focus to the back button.
     */
    public void markSeriesReset() {
        seriesReset.set(true);
    }

    void setStyleFlag(boolean flag) {
        this.styleFlag = flag;
    }

    /** The consultation panel's mode is the layout type of the series grid. */
    public void updateMode(int mode) {
        resetSeriesAdapter(mode);
    }

    /**
     * Detaching and reattaching the same adapter forces the grid to rebuild every holder, so the
     * new layout type takes effect on cells already shown.
     */
    public void resetSeriesAdapter(int layoutType) {
        if (seriesGrid != null && seriesGrid.getAdapter() != null) {
            if (seriesGrid.getAdapter() instanceof SkuSeriesAdapter) {
                SkuSeriesAdapter adapter = (SkuSeriesAdapter) seriesGrid.getAdapter();
                seriesGrid.setAdapter(null);
                adapter.setLayoutType(layoutType);
                seriesGrid.setAdapter(adapter);
            }
        }
    }

    /**
     * Inner class, so it reads the panel's fragment and getModeKey. bind therefore needs skuUnit
     * to be set.
     */
    class BrandViewHolder {
        private final ViewFlipper flipper;
        private final ImageView imageView;
        private final ImageView thumbnailView;
        private final TextView textView;
        private final View brandIndicator;
        private final View numberIndicator;
        private final TextView numberText;
        private final View tryMoreView;
        /**
         * When this animation ends the try-more view hides itself.
         */
        private final Animation tryMoreAnim;

        private final View shimmerView;
        private final View backgroundView;

        private final ActivityImageLoader imageLoader;
        /**
         * Captured at construction so restoreTextColor and resetStyle can undo the luxury and
         * accessibility styles.
         */
        private final int defaultTextColor;

        private final Drawable defaultTextBg;
        private final Drawable defaultBgDrawable;

        /**
         * A copy of the consultation brand names made at construction. Later changes to that
         * source are not seen by bind.
         */
        private final List<String> brandNames;

        private BrandViewHolder(Activity activity, View view) {
            flipper = (ViewFlipper) view.findViewById(R.id.toolView);
            imageView = (ImageView) view.findViewById(R.id.toolViewImage);
            thumbnailView = (ImageView) view.findViewById(R.id.toolViewThumbnailImage);
            textView = (TextView) view.findViewById(R.id.toolViewText);
            brandIndicator = view.findViewById(R.id.brandIndicator);
            numberIndicator = view.findViewById(R.id.brandNumberIndicator);
            numberText = (TextView) view.findViewById(R.id.brandNumberIndicatorText);
            tryMoreView = view.findViewById(R.id.skuBrandTryMore);
            tryMoreAnim = AnimationUtils.loadAnimation(Globals.getAppContext(), R.anim.brand_try_more);

            shimmerView = view.findViewById(R.id.shimmer_animation);
            backgroundView = view.findViewById(R.id.brandBackground);

            imageLoader = ActivityImageLoader.getInstance(activity);
            defaultTextColor = textView.getCurrentTextColor();
            defaultTextBg = textView.getBackground();
            defaultBgDrawable = backgroundView.getBackground();
            brandNames = new ArrayList<>(ConsultationModeUnit.getInstance().getBrandNames());

            tryMoreAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setTryMoreVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        public final void setClickListener(View.OnClickListener listener) {
            flipper.setOnClickListener(listener);
        }

        public final void setTouchListener(View.OnTouchListener listener) {
            flipper.setOnTouchListener(listener);
        }

        public final void setFlipperClickable(boolean clickable) {
            flipper.setClickable(clickable);
        }

        public final void setFlipperVisibility(int visibility) {
            flipper.setVisibility(visibility);
        }

        public final void setBrandIndicatorVisibility(int visibility) {
            brandIndicator.setVisibility(visibility);
        }

        public final void setNumberText(CharSequence text) {
            numberText.setText(text);
        }

        public final void setNumberVisibility(int visibility) {
            numberText.setVisibility(visibility);
            numberIndicator.setVisibility(visibility);
        }

        /**
         * Showing restarts the animation, which hides the view when it ends; hiding cancels it
         * first.
         */
        public final void setTryMoreVisibility(int visibility) {
            if (visibility == View.VISIBLE) {
                tryMoreView.startAnimation(tryMoreAnim);
            } else {
                tryMoreView.clearAnimation();
            }
            tryMoreView.setVisibility(visibility);
        }

        /**
         * Shows either the thumbnail or the main image view, then lets the BrandUI pick the
         * flipper page, load the image into the shown view and set the text. The more-colours text
         * layout applies when the mode key is among the brand names.
         */
        public final void bind(BrandUI ui, String imagePath, String imageText, boolean isThumbnail) {
            thumbnailView.setVisibility(isThumbnail ? View.VISIBLE : View.INVISIBLE);
            imageView.setVisibility(isThumbnail ? View.INVISIBLE : View.VISIBLE);

            boolean showMoreColor = false;
            if (!CollectionUtils.isEmpty(brandNames)) {
                showMoreColor = brandNames.contains(getModeKey());
            }

            ui.showFlipper(flipper);
            ui.bindImage(imageLoader, isThumbnail ? thumbnailView : imageView, imagePath);
            ui.bindText(textView, imageText, showMoreColor);
        }

        public final void setTextWhite() {
            textView.setTextColor(Color.WHITE);
        }

        public final void restoreTextColor() {
            textView.setTextColor(defaultTextColor);
        }

        final void applyLuxuryStyle() {
            textView.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
            backgroundView.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
        }

        final void applyAccessibilityStyle() {
            textView.setBackgroundResource(R.drawable.bg_item_accessibility_template_text);
            backgroundView.setBackgroundResource(R.drawable.image_selector_item_sku_live_brand_accessibility);
        }

        final void resetStyle() {
            textView.setBackground(defaultTextBg);
            backgroundView.setBackground(defaultBgDrawable);
        }

        public final boolean isFlipperShown() {
            return flipper.isShown();
        }

        /**
         * The pulse uses the shimmer view's size, so before the first layout the pulse waits for
         * one layout change, through a listener that removes itself. In quick-launch mode the
         * shimmer is hidden instead of pulsed.
         */
        void updateFlipperState() {
            if (shimmerView.isLaidOut()) {
                if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                    (new PulseAnimator(shimmerView, PermissionChecker.of(fragment))).start(2);
                } else {
                    shimmerView.setVisibility(View.GONE);
                }
            } else {
                shimmerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);
                        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                            (new PulseAnimator(shimmerView, PermissionChecker.of(fragment))).start(2);
                        } else {
                            shimmerView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Each constant shows its own flipper page (0, 1 or 2). Only NORMAL binds the image and text;
     * MORE and CUSTOM leave them as they are.
     */
    enum BrandUI {
        NORMAL {
            @Override
            void showFlipper(ViewFlipper flipper) {
                flipper.setDisplayedChild(0);
            }

            @Override
            void bindImage(ActivityImageLoader imageLoader, ImageView imageView, String imagePath) {
                // The image is loaded through ActivityImageLoader with the crop transform.
                imageLoader.display(imagePath, imageView, CROP_BRAND_IMAGE);
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            void bindText(TextView textView, String imageText, boolean showMoreTab) {
                if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                    if (showMoreTab) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionUtils.getDimension(R.dimen.t6dp));
                        textView.setLines(2);
                    } else {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionUtils.getDimension(R.dimen.t9dp));
                        textView.setLines(1);
                    }
                }
                textView.setVisibility(TextUtils.isEmpty(imageText) ? View.INVISIBLE : View.VISIBLE);
                textView.setText(imageText);
            }

            private final ImageTransforms.Transform CROP_BRAND_IMAGE = new ImageTransforms.Crop(9);
        },
        MORE {
            @Override
            void showFlipper(ViewFlipper flipper) {
                flipper.setDisplayedChild(1);
            }

            @Override
            void bindImage(ActivityImageLoader imageLoader, ImageView imageView, String imagePath) {}

            @Override
            void bindText(TextView textView, String imageText, boolean showMoreTab) {}
        },
        CUSTOM {
            @Override
            void showFlipper(ViewFlipper flipper) {
                flipper.setDisplayedChild(2);
            }

            @Override
            void bindImage(ActivityImageLoader imageLoader, ImageView imageView, String imagePath) {}

            @Override
            void bindText(TextView textView, String imageText, boolean showMoreTab) {}
        };

        abstract void showFlipper(ViewFlipper flipper);
        abstract void bindImage(ActivityImageLoader imageLoader, ImageView imageView, String imagePath);
        abstract void bindText(TextView textView, String imageText, boolean showMoreTab);
    }

    /**
     * One grid cell. The constructor stores label as name, desc as imagePath and isStatic as
     * useThumbnail.
     */
    static class SeriesItem implements ListRecyclerViewAdapter.Item {
        SkuMetadata metadata;
        String name;
        String imagePath;
        boolean useThumbnail;

        public SeriesItem(SkuMetadata metadata, String label, String desc, boolean isStatic) {
            this.metadata = metadata;
            this.name = label;
            this.imagePath = desc;
            this.useThumbnail = isStatic;
        }
    }

    /**
     * Default listener. It sends a promotion-button event for each product link click, plus an
     * operation event on download; open, close and reset report nothing.
     */
    public static class FeatureRoomReporter implements FeatureRoomListener {
        @Override
        public void onPurchaseClick(SkuUnit2.CachedItem<?> item, YMKFeatures.EventFeature feature) {
            if (item.getPurchaseInfo() != null && !TextUtils.isEmpty(item.getPurchaseInfo().getItemGuid())) {
                new YMKClickFeatureRoomPromotionButtonEvent.Builder(item.getSkuGuid(), item.getPurchaseInfo().getItemGuid(), "purchase")
                        .setLinkAvailable(SkuUnit.isValidUri(item.getShoppingUri())).build().setFeature(feature).send();
                return;
            }
            SkuMetadata.ItemInfo record = item.getPurchaseInfo();
            new YMKClickFeatureRoomPromotionButtonEvent.Builder(item.getSkuGuid(), record.getGuid(), "purchase")
                    .setLinkAvailable(SkuUnit.isValidUri(item.getShoppingUri())).build().setFeature(feature).send();
        }

        @Override
        public void onFreeSampleClick(SkuUnit2.CachedItem<?> item, YMKFeatures.EventFeature feature) {
            SkuMetadata.ItemInfo record = item.getPurchaseInfo();
            new YMKClickFeatureRoomPromotionButtonEvent.Builder(item.getSkuGuid(), record.getGuid(), "free_sample")
                    .setLinkAvailable(SkuUnit.isValidUri(item.getFreeSampleUri())).build().setFeature(feature).send();
        }

        @Override
        public void onMoreInfoClick(SkuUnit2.CachedItem<?> item, YMKFeatures.EventFeature feature) {
            SkuMetadata.ItemInfo record = item.getPurchaseInfo();
            new YMKClickFeatureRoomPromotionButtonEvent.Builder(item.getSkuGuid(), record.getGuid(), "more_info")
                    .setLinkAvailable(SkuUnit.isValidUri(item.getMoreInfoUri())).build().setFeature(feature).send();
        }

        @Override
        public void onProductReviewClick(SkuUnit2.CachedItem<?> item, YMKFeatures.EventFeature feature) {
            SkuMetadata.ItemInfo record = item.getPurchaseInfo();
            new YMKClickFeatureRoomPromotionButtonEvent.Builder(item.getSkuGuid(), record.getGuid(), "product_review")
                    .setLinkAvailable(true).build().setFeature(feature).send();
        }

        @Override
        public void onOpen() {

        }

        @Override
        public void onClose() {

        }

        @Override
        public void onReset() {

        }

        @Override
        public void onDownload() {
            new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.DOWNLOAD).send();
        }
    }

    public interface FeatureRoomListener {
        /**
         * One reporter instance shared by every user of DEFAULT.
         */
        FeatureRoomListener DEFAULT = new FeatureRoomReporter();

        void onPurchaseClick(SkuUnit2.CachedItem<?> item, YMKFeatures.EventFeature feature);

        void onFreeSampleClick(SkuUnit2.CachedItem<?> item, YMKFeatures.EventFeature feature);

        void onMoreInfoClick(SkuUnit2.CachedItem<?> item, YMKFeatures.EventFeature feature);

        void onProductReviewClick(SkuUnit2.CachedItem<?> item, YMKFeatures.EventFeature feature);

        void onOpen();

        void onClose();

        void onReset();

        void onDownload();

        // Called by the editing panel as it resumes, pauses and applies; listeners that report
        // nothing at those points keep these no-ops.
        default void onPanelResume() {
        }

        default void onPanelPause() {
        }

        default void onPanelApplied() {
        }
    }
}
