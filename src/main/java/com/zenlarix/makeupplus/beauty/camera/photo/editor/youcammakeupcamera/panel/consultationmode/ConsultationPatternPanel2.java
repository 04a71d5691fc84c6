/*
 * Runs a camera consultation panel with a palette list in the main recycler and a collapsible
 * pattern list in a sub-menu recycler, and applies the chosen palette and pattern to the preview.
 * refreshPreview subscribes to reportTryout, which refills the palette adapter from skuUnit and
 * then loads patterns off the main thread. Back on the main thread it sets the sub-menu adapter
 * and the pattern button state. A palette tap goes through onPaletteChanged, which stores the
 * palette in skuUnit, reloads patterns, picks a default pattern and then loads the filter.
 * Sub-menu animations, button layout and visibility changes, and root attach/detach are reported
 * to cameraView only when it implements CameraPanelListener.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AccessibilityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraPanelListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.utility.ActivityChecker;

import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import widget.BarrierView;

public abstract class ConsultationPatternPanel2 extends BaseConsultationPanel
{
    /**
     * Main palette list; initViews reassigns it from getMainMenuRecyclerView on every call.
     */
    RecyclerView paletteRecycler;
    View productInfoView;
    View patternButton;

    RecyclerView subMenuRecycler;
    /**
     * Recreated by each initViews call, so tap listeners must be registered again on the new
     * instance, which loadSubMenuData does through refreshIfReady.
     */
    protected MultiBrandPatternAdapter patternAdapter;

    protected ColorListAdapter<?, ?> paletteAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with attach false; the caller adds the returned view to the hierarchy.
        rootView= inflater.inflate(getLayoutResId(), container, false);
        // One-shot attach/detach pair: the button is reported with false when the root attaches
        // and with true when it detaches, and then the listener unregisters itself.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v)
            {
                // Looks the button up on the attached view itself, so this does not depend on
                // bindViews having already set the field.
                final View patternButton = v.findViewById(R.id.liveCamShowPatternButton);

                if (patternButton != null) {
                    notifyPatternToggled(patternButton, false);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                if (ConsultationPatternPanel2.this.patternButton != null) {
                    notifyPatternToggled(ConsultationPatternPanel2.this.patternButton, true);

                    // Removes the exact listener instances added in bindViews, so the button and
                    // its tree observer stop calling into this panel after detach.
                    ConsultationPatternPanel2.this.patternButton.removeOnLayoutChangeListener(layoutChangeListener);
                    ConsultationPatternPanel2.this.patternButton.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }

                // After this, a later re-attach of the same root view triggers neither callback.
                rootView.removeOnAttachStateChangeListener(this);
            }
        });

        return rootView;
    }

    /**
     * Subclasses may override this to inflate a different layout.
     */
    protected int getLayoutResId() {
        return R.layout.panel_unit_live_2gridview;
    }

    @Override
    protected void setupMenus() {
        // bindViews needs the inflated views, and initViews must follow it so the adapters exist
        // before anything loads.
        super.setupMenus();
        bindViews();
        initViews();
    }

    /**
     * Rebuilds both adapters and fills the palette list synchronously. Pattern loading only starts
     * when the returned Completable is subscribed.
     */
    protected Completable reportTryout() {
        initViews();

        loadSkuItems();
        return bindRecyclerView();
    }

    void loadSkuItems() {
        // A fresh SkuUnit wraps the same panel and is attached to the palette adapter before the
        // list is cleared and refilled with skuUnit's palettes.
        new SkuUnit(skuUnit.getPanel()).attachWidget(paletteAdapter);
        paletteAdapter.replaceItems(Collections.emptyList());
        paletteAdapter.setItems(skuUnit.getPalettes());
        paletteRecycler.setAdapter(paletteAdapter);
        // Installs the palette tap handlers on the adapter that was just bound.
        initPanel();
    }

    /**
     * Clears old patterns first, so an empty list shows while the new ones load. The pattern
     * result itself is discarded. andThen subscribes to the callable after completion is signalled
     * on the main thread, so loadSubMenuData touches views on that thread.
     */
    Completable bindRecyclerView() {
        patternAdapter.replaceItems(Collections.emptyList());

        return patternAdapter.loadPatterns(skuUnit.getPatterns()).observeOn(AndroidSchedulers.mainThread())
                .ignoreElement().andThen(Completable.fromCallable(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        return loadSubMenuData();
                    }
                }));
    }

    /**
     * Returns a Completable only to satisfy Callable. Completable.fromCallable discards the value
     * and completes once the method returns.
     */
    private Object loadSubMenuData() throws Exception {
        // With one pattern or none, the button becomes INVISIBLE and keeps its layout space; for
        // example, 1 pattern gives INVISIBLE and 3 give VISIBLE.
        patternButton.setVisibility(patternAdapter.getItemCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
        // The activated state mirrors whether the sub-menu is currently showing, so the next
        // toggle picks the right direction.
        patternButton.setActivated(subMenuRecycler.getVisibility() == View.VISIBLE);
        subMenuRecycler.setAdapter(patternAdapter);
        refreshIfReady();

        // Collapses an open sub-menu when there is no visible button left to close it.
        if (patternButton.getVisibility() != View.VISIBLE) {
            hidePatternSubMenu();
        }

        return Completable.complete();
    }

    void hidePatternSubMenu() {
        // Deactivation always happens. The animation runs only when the list is visible, so extra
        // calls do nothing more.
        patternButton.setActivated(false);

        if (subMenuRecycler.getVisibility() == View.VISIBLE) {
            final Animator animator = ConsultationPatternPanel.PanelAnimator.buildHideAnimator(subMenuRecycler, patternButton, productInfoView);
            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // The barrier swallows touches until the hide animation ends.
                    showBarrier();
                    notifyAnimStart(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    notifyAnimEnd(false);
                    hideBarrier();
                }
            });

            animator.start();
        }
    }

    /**
     * Kept as a single field so the same instance can be removed on detach; a new lambda would not
     * match the registered one.
     */
    private final View.OnLayoutChangeListener layoutChangeListener;

    {
        layoutChangeListener =
          (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    }

    // Reports the pattern button as hidden whenever its visibility changes away from visible
    private final class OnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Starts at VISIBLE, so the first layout pass reports only if the button is already not
         * visible.
         */
        private int lastVisibility = View.VISIBLE;

        @Override
        public void onGlobalLayout() {
            // Reports only transitions into a non-visible state. VISIBLE to INVISIBLE reports,
            // INVISIBLE to GONE also reports, and GONE to VISIBLE just updates the stored value.
            if (patternButton.getVisibility() != lastVisibility) {
                lastVisibility = patternButton.getVisibility();

                if (lastVisibility != View.VISIBLE) {
                    notifyPatternToggled(patternButton, true);
                }
            }
        }
    }

    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new OnGlobalLayoutListener();

    /**
     * Any layout pass of the button reports it again with false, whether or not its bounds
     * changed.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    	notifyPatternToggled(v, false);
    }

    private BarrierView showAnimBarrier;

    private void bindViews() {
        showAnimBarrier = (BarrierView)findView(R.id.showAnimBarrierView);
        // onBarrierTouch always returns true, so while the barrier is VISIBLE it consumes every
        // touch that reaches it.
        showAnimBarrier.setOnBarrierTouchListener((v, event, x) -> ConsultationPatternPanel2.onBarrierTouch(v, event, x));

        productInfoView = findView(R.id.product_item_info);
        patternButton = findView(R.id.liveCamShowPatternButton);
        patternButton.setOnClickListener(v -> togglePatternSubMenu(v));
        patternButton.addOnLayoutChangeListener(layoutChangeListener);
        // These listeners are removed only in the root view's detach callback.
        patternButton.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Hides only when the button is activated and the list is visible. Any other combination, such
     * as activated but hidden, animates to shown.
     */
    private void togglePatternSubMenu(final View view) {
        boolean isVisible = subMenuRecycler.getVisibility() == View.VISIBLE;
        final Animator animator;

        if (view.isActivated() && isVisible) {
            animator = ConsultationPatternPanel.PanelAnimator.buildHideAnimator(subMenuRecycler, patternButton, productInfoView);
        } else {
            animator = ConsultationPatternPanel.PanelAnimator.buildShowAnimator(subMenuRecycler, patternButton, productInfoView);
        }

        // Captured before the activation flip, so both animation callbacks see the pre-toggle
        // state.
        final boolean visibleBefore = isVisible;
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                showBarrier();
                notifyAnimStart(!visibleBefore);
                // Disabling the button during the animation blocks a second toggle until the
                // current one ends.
                view.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                notifyAnimEnd(!visibleBefore);
                hideBarrier();
                view.setEnabled(true);
                // After a show, moves accessibility focus to the first child of the pattern list.
                if (!visibleBefore) AccessibilityUtils.sendFocusEvent(subMenuRecycler.getChildAt(0));
                onAccessibilityReadingOrder(ConsultationPatternPanel2.this.getActivity());
            }
        });

        animator.start();
        // Activation flips as soon as the animation starts, not when it ends.
        view.setActivated(!view.isActivated());
        // If the list was visible it is now hiding, so the label offers "show" for the next tap,
        // and the reverse.
        String contentDesc = visibleBefore ? getResources().getString(R.string.content_desc_app_camera_show_pattern)
                : getResources().getString(R.string.content_desc_app_camera_hide_pattern);
        patternButton.setContentDescription(contentDesc);
    }

    private void showBarrier() {
        showAnimBarrier.setVisibility(View.VISIBLE);
    }

    private void hideBarrier() {
        showAnimBarrier.setVisibility(View.GONE);
    }

    private static boolean onBarrierTouch(View v, MotionEvent event, boolean x) {
        return true;
    }

    /**
     * Called from both setupMenus and reportTryout; every call creates a new pattern adapter for
     * the sub-menu recycler.
     */
    private void initViews() {
        paletteRecycler = getMainMenuRecyclerView();
        paletteAdapter = getPaletteAdapter();
        subMenuRecycler = (RecyclerView)findView(R.id.livePanelSubMenuRecyclerView);
        patternAdapter = createPatternAdapter(subMenuRecycler);
    }

    /**
     * Each notify method does nothing unless cameraView implements CameraPanelListener.
     */
    protected void notifyAnimStart(boolean toShow) {
        if (cameraView instanceof CameraPanelListener) {
            ((CameraPanelListener)cameraView).setPanelVisible(toShow);
        }
    }

    protected void notifyAnimEnd(boolean isVisible) {
        if (cameraView instanceof CameraPanelListener) {
            ((CameraPanelListener)cameraView).setPanelSelected(isVisible);
        }
    }

    protected void notifyPatternToggled(View v, boolean isVisible) {
        if (cameraView instanceof CameraPanelListener) {
            ((CameraPanelListener)cameraView).setPanelView(v, isVisible);
        }
    }

    /**
     * Binds pattern taps to onPatternChanged. It must run after each initViews because the adapter
     * is replaced.
     */
    protected void refreshIfReady() {
        patternAdapter.setTriggerListener(MultiBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new ViewHolderFactories.ItemTriggerListener() {

            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder viewHolder) {
                BaseMakeupPanel.markTryoutNoKiss();
                ConsultationPatternPanel2.this.onPatternChanged(viewHolder.getItemPosition());
                return true;
            }
        });
    }

    void initPanel() {
        // COLOR taps go through onPaletteChanged, which reloads patterns for the chosen palette.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {

            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder viewHolder) {
                BaseMakeupPanel.markTryoutNoKiss();
                ConsultationPatternPanel2.this.onPaletteChanged(viewHolder.getItemPosition());
                return true;
            }

        });

        // NONE taps select the item without applying a palette. They remove the button (GONE, so
        // no space is kept), collapse the sub-menu and empty the pattern list.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener() {

            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder viewHolder) {
                BaseMakeupPanel.markTryoutNoKiss();
                ConsultationPatternPanel2.this.paletteAdapter.setSelectedPosition(viewHolder.getItemPosition());
                // Notifies the position just stored, which is the same value as the tapped item.
                paletteAdapter.notifyItemChanged(ConsultationPatternPanel2.this.paletteAdapter.getSelectedPosition());

                refreshPanel();
                patternButton.setVisibility(View.GONE);
                hidePatternSubMenu();

                patternAdapter.replaceItems(Collections.emptyList());
                return true;
            }
        });
    }

    @Override
    protected void onPatternChanged(int position) {
        patternAdapter.setSelectedPosition(position);
        patternAdapter.notifyItemChanged(position);

        // Without a palette selection (-1), a pattern tap selects palette 0 so the pattern has a
        // colour to pair with.
        if (paletteAdapter.getSelectedPosition() == -1) {
            paletteAdapter.setSelectedPosition(0);
        }

        // Assumes the selected item is a PatternItem. skuUnit holds the pattern data that
        // loadFilterAsync then uses.
        skuUnit.setPattern(((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData());
        RecyclerViewUtils.scrollToPositionWithRetry(subMenuRecycler, position);
        loadFilterAsync();
    }

    @Override
    protected void onPaletteChanged(int index) {
        paletteAdapter.setSelectedPosition(index);
        paletteAdapter.notifyItemChanged(index);
        RecyclerViewUtils.scrollToPositionWithRetry(paletteRecycler, index);

        // The template is applied at once with the palette's SKU, before the pattern list reloads.
        applyTemplate(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
                
        onAccessibilityReadingOrder(this.getActivity());

        // The filter loads only after patterns have been rebound and a default pattern selected.
        loadPatternsAndRefresh().subscribe(RxCallbacks.callback(() -> loadFilterAsync()));
    }

    protected Completable loadPatternsAndRefresh() {
        // skuUnit must hold the new palette before bindRecyclerView reads skuUnit.getPatterns().
        skuUnit.setPalette(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
        skuUnit.setApplied(true);

        return bindRecyclerView().andThen(Completable.fromCallable(new Callable() {
            @Override
            public Object call() throws Exception {
                return selectDefaultPattern();
            }
        }));
    }

    /**
     * Reuses the palette index as the pattern position: an index of 2 selects pattern 2, and -1
     * falls back to pattern 0.
     */
    private Object selectDefaultPattern() throws Exception {
        int paletteIndex = getPaletteIndex();

        // update pattern index
        if (paletteIndex > -1) {
            Objects.requireNonNull(getPatternAdapter()).setSelectedPosition(paletteIndex);
        } else {
            patternAdapter.setSelectedPosition(0);
        }

        return Completable.complete();
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    @Override
    protected RecyclerView getPatternRecyclerView() {
        return subMenuRecycler;
    }

    @Override
    protected ColorListAdapter<?, ?> getMenuAdapter() {
        return paletteAdapter;
    }

    @Override
    protected void refreshPreview() {
        // The session closes through doAfterTerminate, so it closes whether the chain succeeds or
        // fails.
        final BusySession session = getBusySession();

        reportTryout()
          .observeOn(AndroidSchedulers.mainThread())
          .doAfterTerminate(() -> session.close())
          .subscribe(RxCallbacks.callback(() -> { onPatternLoaded(); }));
    }

    /**
     * Runs on the main thread once patterns are bound, and always starts with the sub-menu
     * collapsed.
     */
    private void onPatternLoaded() throws Exception {
        hidePatternSubMenu();
        syncMenuSelection();

        if (paletteAdapter.getSelectedPosition() != -1) {
            applyTemplate(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
            loadFilterAsync();
        } else {
            // With no palette selected, nothing is applied and the preview is marked not ready.
            updatePreviewState(false);
        }
    }

    @Override
    protected boolean isMenuSelected() {
        // Besides the base check, a pattern must be selected at a position the adapter reports as
        // valid.
        boolean isPattern = getPatternAdapter() != null && getPatternAdapter().isValidPosition(getPatternAdapter().getSelectedPosition());
        return super.isMenuSelected() && isPattern;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
    	return new MultiBrandPatternAdapter.LivePatternAdapter(this, recyclerView);
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }

    /**
     * Does nothing until skuUnit is prepared or while the palette list is empty. Otherwise it
     * jumps to an index from pickRandomIndex, seeded with the current selection.
     */
    public void selectNextPalette() {
        if (!skuUnit.isPrepared()) return;

        int count = paletteAdapter.getItemCount();
        if (count == 0) return;

        markTryoutNoKiss();
        int nextPosition = pickRandomIndex(count, paletteAdapter.getSelectedPosition());
        onPaletteChanged(nextPosition);
    }

    @Override
    public void onAccessibilityReadingOrder(final Activity activity) {
        // Builds an accessibility traversal chain. It runs top bar, preview text, watermark, then
        // brand name or back button; the pattern list, pattern button, main menu, categories,
        // media buttons and mode selector form a second chain. It runs only when the activity
        // passes ActivityChecker.
        if (ActivityChecker.of(activity).pass()) {
            final View cameraTopBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
            final View brandWatermarkContainer = activity.findViewById(R.id.brand_watermark_container);
            final View consultationModePreviewText = activity.findViewById(R.id.consultation_mode_preview_text);
            final View live_makeup_main_menu = activity.findViewById(R.id.live_makeup_main_menu);
            final View liveCameraCategoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            final View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
            final View liveCamShowPatternButton = activity.findViewById(R.id.liveCamShowPatternButton);
            final View livePanelSubMenuRecyclerView = activity.findViewById(R.id.livePanelSubMenuRecyclerView);

            AccessibilityUtils.setTraversalBefore(cameraTopBarContainer, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(consultationModePreviewText, R.id.brand_watermark_container);
            // The watermark leads to the brand name only when hasValidMakeupName holds; otherwise
            // it leads to the back button.
            AccessibilityUtils.setTraversalBefore(brandWatermarkContainer, hasValidMakeupName() ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalBefore(livePanelSubMenuRecyclerView, R.id.onebrand_back_button); //pattern recycler view
            AccessibilityUtils.setTraversalBefore(liveCamShowPatternButton, R.id.live_makeup_main_menu);
            AccessibilityUtils.setTraversalBefore(live_makeup_main_menu, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(liveCameraCategoryContainer, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(cameraMediaButtonContainer, R.id.cameraModeContainer);
        }
    }

    /**
     * False when the palette adapter is null or has no selection (-1). With a selection, the brand
     * name must be neither "Perfect" nor empty, and the selected colour's SKU name must not be
     * empty.
     */
    boolean hasValidMakeupName() {
        final int paletteIndex = paletteAdapter != null ? paletteAdapter.getSelectedPosition() : -1;

        if (paletteIndex != -1) {
            final String modeName = skuUnit.getSku().getBrandName();
            final String colorName = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSkuName();

            return !("Perfect".equals(modeName) || TextUtils.isEmpty(modeName) || TextUtils.isEmpty(colorName));
        }

        return false;
    }
}
