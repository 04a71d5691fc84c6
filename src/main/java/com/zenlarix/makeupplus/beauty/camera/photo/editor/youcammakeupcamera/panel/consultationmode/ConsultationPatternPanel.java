/*
 * Drives a live makeup panel in which a palette list picks a product colour and a pattern
 * sub-menu, opened by a button, picks the pattern. A load runs through buildPatternLoadSingle: it
 * recreates both adapters, fills the palette list from skuUnit, reloads the patterns and then, on
 * the main thread, sets the button state and the pattern listener. setApplyEnabled then settles
 * both selections in refreshSelection. A palette tap goes through notifyPatternChanged, which
 * stores and applies the SKU, picks its default pattern and reloads the patterns; PanelAnimator
 * animates the sub-menu while barrierView is shown.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraPanelListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ItemBase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.common.rx.ViewWorkarounds;
import com.pf.common.utility.DimensionUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import widget.BarrierView;

/**
 * Live panel that pairs a palette list (mainRecyclerView) with a pattern sub-menu
 * (subMenuRecyclerView) opened and closed by patternButton. Visibility, selection and the button
 * view are reported to the host only when it implements CameraPanelListener.
 */
public abstract class ConsultationPatternPanel extends BaseLivePanel {
    /**
     * Made visible only while a sub-menu animation runs; its touch callback, onBarrierTouch,
     * returns true for every event.
     */
    private BarrierView barrierView;
    protected OneBrandPatternAdapter patternAdapter;
    protected ColorListAdapter<?, ?> paletteAdapter;
    RecyclerView mainRecyclerView;
    RecyclerView subMenuRecyclerView;
    View patternButton;
    @Nullable
    View productInfoView;
    @Nullable
    private ModeListener mListener;

    /**
     * Each layout change of patternButton sends the button to the host again as a non-transient
     * view; it is added in initViews and removed on detach.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            onPatternLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Starts at VISIBLE, so nothing is reported until the button first leaves VISIBLE; a
        // return to VISIBLE only updates this field and sends nothing.
        private int lastVisibility = View.VISIBLE;

        @Override
        public void onGlobalLayout() {
            if (patternButton.getVisibility() != lastVisibility) {
                lastVisibility = patternButton.getVisibility();

                // Any change away from VISIBLE is reported as transient.
                if (lastVisibility != View.VISIBLE) {
                    onPatternToggled(patternButton, true);
                }
            }
        }
    };

    public ConsultationPatternPanel() {
    }

    @Override
    protected boolean isPanelEnabled() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);

        // Ties host reports to the window lifecycle: attaching sends the button of the attached
        // view, detaching marks it transient and removes the listeners that initViews added.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // reset the previous state and send the (new) view
                View patternButton = v.findViewById(R.id.liveCamShowPatternButton);
                // The local lookup from the attached view shadows the field, so this works before
                // initViews has set patternButton.
                if (patternButton != null) {
                    onPatternToggled(patternButton, false);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // reset the state of the previous view
                if (patternButton != null) {
                    onPatternToggled(patternButton, true);

                    patternButton.removeOnLayoutChangeListener(layoutChangeListener);
                    patternButton.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }

                // The listener removes itself, so the detach cleanup runs at most once for this
                // root view.
                rootView.removeOnAttachStateChangeListener(this);
            }
        });

        return rootView;
    }

    @Override
    protected void initPatternViews() {
        super.initPatternViews();
        // initAdapters is called again by buildPatternLoadSingle, so each load replaces both
        // adapters with new instances from the create* factories.
        initViews();
        initAdapters();
    }

    protected io.reactivex.Completable buildPatternLoadSingle() {
        // Because the adapters are new, buildSelectionLoad and applyPatternData register their
        // trigger listeners again on these instances.
        initAdapters();

        buildSelectionLoad();

        return buildPatternLoad();
    }

    void buildSelectionLoad() {
        // The palette SkuUnit links the panel's widget to paletteAdapter; it is not stored in a
        // field.
        SkuUnit palette = new SkuUnit(skuUnit.getPanel());
        palette.attachWidget(paletteAdapter);

        // The list is emptied before setItems refills it from skuUnit.getPalettes().
        paletteAdapter.replaceItems(java.util.Collections.emptyList());
        paletteAdapter.setItems(skuUnit.getPalettes());

        mainRecyclerView.setAdapter(paletteAdapter);

        registerPaletteListeners();
    }

    io.reactivex.Completable buildPatternLoad() {
        patternAdapter.replaceItems(java.util.Collections.emptyList());
        // Only completion of updatePatterns matters; the follow-up step moves to the main thread
        // because applyPatternData changes views.
        return patternAdapter.updatePatterns(skuUnit.getPatterns())
                .observeOn(AndroidSchedulers.mainThread())
                .ignoreElement()
                .andThen(io.reactivex.Completable.fromCallable(() -> applyPatternData()));
    }

    private Object applyPatternData() throws Exception {
        // With 0 or 1 pattern the button becomes INVISIBLE and keeps its space; with 2 or more,
        // for example 3, it is VISIBLE.
        patternButton.setVisibility(patternAdapter.getItemCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
        // The activated state mirrors whether the sub-menu is open, and togglePatternPanel reads
        // it to choose between hiding and showing.
        patternButton.setActivated(subMenuRecyclerView.getVisibility() == View.VISIBLE);
        subMenuRecyclerView.setAdapter(patternAdapter);
        registerPatternListener();

        // Make sure pattern panel is hidden when there is only one pattern.
        if (patternButton.getVisibility() != View.VISIBLE) {
            hidePatternPanel();
        }

        return io.reactivex.Completable.complete();
    }

    void hidePatternPanel() {
        // Deactivated even when no animation follows, so the next tap on the button opens the
        // sub-menu.
        patternButton.setActivated(false);

        // Animates only when the sub-menu is open; both host calls pass false, the panel-visible
        // call at start and the panel-selected call at end.
        if (subMenuRecyclerView.getVisibility() == View.VISIBLE) {
            Animator animator = PanelAnimator.buildHideAnimator(subMenuRecyclerView, patternButton, productInfoView);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    notifyPanelEnd(false);
                    hideBarrier();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    showBarrier();
                    notifyPanelStart(false);
                }
            });
            animator.start();
        }
    }

    private void onPatternLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        onPatternToggled(view, false);
    }

    private void initViews() {
        barrierView = (BarrierView) findView(R.id.showAnimBarrierView);
        barrierView.setOnBarrierTouchListener(ConsultationPatternPanel::onBarrierTouch);

        productInfoView = findView(R.id.product_item_info);
        patternButton = findView(R.id.liveCamShowPatternButton);
        // The layout and global layout listeners added below are removed again in
        // onViewDetachedFromWindow.
        patternButton.setOnClickListener(this::togglePatternPanel);

        patternButton.addOnLayoutChangeListener(layoutChangeListener);

        patternButton.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    private static boolean onBarrierTouch(View barrierView, MotionEvent event, boolean isBarrierPressed) {
        return true;
    }

    private void togglePatternPanel(View view) {
        // Captured before the animation starts, so both callbacks report the target state
        // !wasVisible even though visibility changes during the animation.
        final boolean wasVisible = subMenuRecyclerView.getVisibility() == View.VISIBLE;

        // Hides only when the button is activated and the sub-menu is visible; any other case,
        // such as activated but hidden, runs the show animation.
        Animator animator = (view.isActivated() && wasVisible)
                ? PanelAnimator.buildHideAnimator(subMenuRecyclerView, patternButton, productInfoView)
                : PanelAnimator.buildShowAnimator(subMenuRecyclerView, patternButton, productInfoView);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                notifyPanelEnd(!wasVisible);
                hideBarrier();
                view.setEnabled(true);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                showBarrier();
                notifyPanelStart(!wasVisible);
                // The button stays disabled until onAnimationEnd, so taps during the animation
                // cannot start a second animator.
                view.setEnabled(false);
            }
        });
        animator.start();
        // Flipped right after start rather than in a callback, so isActivated already holds the
        // target state while the animation runs.
        view.setActivated(!view.isActivated());
    }

    private void showBarrier() {
        barrierView.setVisibility(View.VISIBLE);
    }

    protected void hideBarrier() {
        barrierView.setVisibility(View.GONE);
    }

    private void initAdapters() {
        mainRecyclerView = getRecyclerView();
        paletteAdapter = createPaletteAdapter();

        // The sub-menu list comes from findView each time, and createPatternAdapter binds the new
        // pattern adapter to it.
        subMenuRecyclerView = (RecyclerView) findView(R.id.livePanelSubMenuRecyclerView);
        patternAdapter = createPatternAdapter(subMenuRecyclerView);
    }

    /**
     * The palette adapter put on the main list by initAdapters.
     */
    protected abstract ColorListAdapter<?, ?> createPaletteAdapter();

    /**
     * setPanelVisible is sent when an animation starts and setPanelSelected when it ends. Both are
     * no-ops when the host is not a CameraPanelListener.
     */
    protected void notifyPanelStart(boolean visible) {
        if (cameraCtrl instanceof CameraPanelListener) {
            ((CameraPanelListener) cameraCtrl).setPanelVisible(visible);
        }
    }

    protected void notifyPanelEnd(boolean visible) {
        if (cameraCtrl instanceof CameraPanelListener) {
            ((CameraPanelListener) cameraCtrl).setPanelSelected(visible);
        }
    }

    /**
     * The flag is true when the button is detached or leaves VISIBLE, and false on attach and on
     * each layout change.
     */
    protected void onPatternToggled(View view, boolean isTransient) {
        if (cameraCtrl instanceof CameraPanelListener) {
            ((CameraPanelListener) cameraCtrl).setPanelView(view, isTransient);
        }
    }

    @Override
    protected void selectPattern(int position) {
        patternAdapter.setSelectedPosition(position);

        // With no palette selection (-1) the first palette item is selected, so a pattern is never
        // applied without a colour.
        if (paletteAdapter.getSelectedPosition() == -1) {
            paletteAdapter.setSelectedPosition(0);
        }

        RecyclerViewUtils.scrollToPosition(subMenuRecyclerView, position);

        loadFilter();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void registerPatternListener() {
        // Keyed by the PATTERN view type ordinal; a pattern tap marks the try-out and selects that
        // position.
        patternAdapter.setTriggerListener(OneBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(),
                new ViewHolderFactories.ItemTriggerListener() {
                    @Override
                    public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                        BaseMakeupPanel.markTryoutNoKiss();
                        selectPattern(holder.getItemPosition());
                        return true;
                    }
                });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void registerPaletteListeners() {
        // COLOR rows apply their colour through notifyPatternChanged; the NONE row below selects
        // itself and resets the panel.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(),
                new ViewHolderFactories.ItemTriggerListener() {
                    @Override
                    public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                        BaseMakeupPanel.markTryoutNoKiss();
                        notifyPatternChanged(holder.getItemPosition());
                        return true;
                    }
                });

        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(),
                new ViewHolderFactories.ItemTriggerListener() {
                    @Override
                    public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                        BaseMakeupPanel.markTryoutNoKiss();

                        // The NONE row is selected before resetPanel hides the button and the
                        // sub-menu and clears the pattern list.
                        paletteAdapter.setSelectedPosition(holder.getItemPosition());

                        resetPanel();

                        return true;
                    }
                });
    }

    @Override
    protected void notifyPatternChanged(int position) {
        // Selecting first matters: every step below reads paletteAdapter.getSelectedItem, which
        // must be the tapped row.
        paletteAdapter.setSelectedPosition(position);

        RecyclerViewUtils.scrollToPosition(mainRecyclerView, position);

        SkuUnit2.PaletteHolder sku = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku();
        // skuUnit gets the palette and the applied flag before syncSelection applies it; the
        // item's typeId is then used as the pattern position.
        skuUnit.setPalette(sku);
        skuUnit.setApplied(true);

        // trigger apply
        syncSelection(sku);

        // trigger default pattern
        selectPattern(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getTypeId());

        // Refresh pattern thumbnails
        buildSelectionLoadComplete().subscribe(ViewWorkarounds.onComplete(this::loadFilter));
    }

    protected io.reactivex.Completable buildSelectionLoadComplete() {
        // Stores the selected palette again so that buildPatternLoad reads the patterns belonging
        // to it.
        skuUnit.setPalette(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
        return buildPatternLoad().andThen(io.reactivex.Completable.fromCallable(() -> selectPatternAfterLoad()));
    }

    private Object selectPatternAfterLoad() throws Exception {
        // Uses getSubMenuIndex when it is 0 or more and falls back to the first pattern otherwise.
        int selectedPatternPos = getSubMenuIndex();
        if (selectedPatternPos > -1) {
            patternAdapter.setSelectedPosition(selectedPatternPos);
        } else {
            patternAdapter.setSelectedPosition(0);
        }
        return io.reactivex.Completable.complete();
    }

    protected int resolvePaletteSelection() {
        // Keeps the adapter's selection only when above 0; 0 or -1 falls back to getMainMenuIndex.
        // For example: adapter -1, main index 0, SKU item not found, so the result is 1.
        int rtnIndex = paletteAdapter.getSelectedPosition();
        if (rtnIndex <= 0) {
            rtnIndex = getMainMenuIndex();
        }
        // If color and pattern are both unsupported, select NONE as default.
        if (rtnIndex <= 0) {
            // The selected item of the current SKU counts as supported only when SkuManager
            // returns a non-null item.
            boolean supported = SkuManager.getInstance().findSkuItem(skuUnit.getSku().getGuid(), skuUnit.getSelectedItem().getId(), true, false) != null;
            if (!supported) {
                rtnIndex = 1;
            }
        }

        // Written back so that the adapter and the returned value agree.
        paletteAdapter.setSelectedPosition(rtnIndex);

        return rtnIndex;
    }

    protected int resolvePatternSelection() {
        // Same steps as resolvePaletteSelection, but here 0 is kept and only -1 or less falls
        // back; when the item is supported, -1 can remain and is written back.
        int rtnIndex = patternAdapter.getSelectedPosition();
        if (rtnIndex <= -1) {
            rtnIndex = getSubMenuIndex();
        }

        // If color and pattern are both unsupported, select NONE as default.
        if (rtnIndex <= -1) {
            boolean supported = SkuManager.getInstance().findSkuItem(skuUnit.getSku().getGuid(), skuUnit.getSelectedItem().getId(), true, false) != null;
            if (!supported) {
                rtnIndex = 0;
            }
        }

        patternAdapter.setSelectedPosition(rtnIndex);
        return rtnIndex;
    }

    protected void resetPanel() {
        resetState();

        // GONE, unlike the INVISIBLE set in applyPatternData; hidePatternPanel still animates the
        // sub-menu out if it is open.
        patternButton.setVisibility(View.GONE);
        hidePatternPanel();
        clearPatternAdapter();
    }

    protected void clearPatternAdapter() {
        patternAdapter.replaceItems(java.util.Collections.emptyList());
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    @Override
    protected RecyclerView getPatternRecyclerView() {
        return subMenuRecyclerView;
    }

    @Override
    protected ColorListAdapter<?, ?> getProductAdapter() {
        return paletteAdapter;
    }

    @Override
    protected void setApplyEnabled(boolean updateView) {
        BusySession bs = getBusySession();
        // The busy session closes after completion or an error; refreshSelection runs only on
        // completion and receives updateView.
        buildPatternLoadSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(bs::close)
                .subscribe(ViewWorkarounds.onComplete(() -> refreshSelection(updateView)));
    }

    private void refreshSelection(boolean updateView) throws Exception {
        // Order: close the sub-menu, refresh the main menu, then resolve the palette before the
        // pattern.
        hidePatternPanel();
        refreshMainMenu();
        //if selected palette is not supported by new pattern, switch to NONE.
        resolvePaletteSelection();
        resolvePatternSelection();

        // A palette selection of -1 means nothing to apply, so the host is only told the panel is
        // off.
        if (paletteAdapter.getSelectedPosition() != -1) {
            // Reapplies the cached mode so the span count and rotation match the adapters
            // recreated by the load.
            onCachedModeChanged(getCachedMode());

            syncSelection(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());

            if (updateView) {
                loadFilter();
            }
        } else {
            notifyPanelState(false);
        }
    }

    @Override
    protected boolean hasSelection() {
        // A null pattern adapter or an invalid selected position makes the result false even when
        // super.hasSelection is true.
        boolean isPatternSelectionValid = getPatternAdapter() != null &&
                getPatternAdapter().isValidPosition(getPatternAdapter().getSelectedPosition());

        return super.hasSelection() && isPatternSelectionValid;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView subMenuRecyclerView) {
        return new OneBrandPatternAdapter.LivePatternAdapter(this, subMenuRecyclerView);
    }

    /** Told of each mode change of the panel; null for none. */
    public void setModeListener(@Nullable ModeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCachedModeChanged(int mode) {
        if (mListener != null) {
            mListener.onModeChanged(mode);
        }

        ItemBase<?, ?> adapter = getPaletteAdapter();

        if (mainRecyclerView != null && adapter != null) {
            // The adapter is detached while the span count changes and then reattached, so the
            // list lays out its items again with the new count.
            mainRecyclerView.setAdapter(null);
            // The mode value doubles as the palette span count.
            paletteAdapter.setSpanCount(mode);
            paletteAdapter.refreshLayout();
            mainRecyclerView.setAdapter(adapter);
        }

        if (skuUnit != null && skuUnit.getPanel() != null) {
            skuUnit.getPanel().updateMode(mode);
        }

        //apply rotation
        View root = getView();
        if (root != null) {
            View arrow = findView(R.id.one_brand_back_button_icon);
            View toolView = findView(R.id.toolView);
            // mode 1 rotates by 90, mode 3 by 270, any other mode keeps 0
            float rotation = 0;
            if (mode == 1) {
                rotation = 90;
            } else if (mode == 3) {
                rotation = 270;
            }

            // Layouts without toolView skip the rotation.
            if (toolView != null) {
                toolView.setRotation(rotation);
            }
        }
    }

    protected ItemBase<?, ?> getPaletteAdapter() {
        return paletteAdapter;
    }

    @Override
    protected ColorListAdapter<?, ?> getSubMenuAdapter() {
        // Returns a freshly created adapter on each call, not paletteAdapter.
        return createPaletteAdapter();
    }


    public void onPaletteNext() {
        // Does nothing until skuUnit is prepared or while the palette is empty.
        if (!skuUnit.isPrepared()) {
            return;
        }

        int size = paletteAdapter.getItemCount();

        if (size == 0) {
            return;
        }

        markTryoutNoKiss();

        // The index comes from pickRandomIndex given the size and current selection, and is
        // applied as a COLOR tap would be.
        int index = pickRandomIndex(size, paletteAdapter.getSelectedPosition());

        notifyPatternChanged(index);
    }

    protected int getLayoutResId() {
        // Inflated by onCreateView; subclasses can override it to supply another layout.
        return R.layout.panel_unit_live_2gridview_onebrand;
    }

    static final class PanelAnimator {
        /**
         * Show: the button turns +90 degrees in 264 ms, then the sub-menu slides and fades in
         * while the button and the optional info view slide up.
         */
        static Animator buildShowAnimator(final View subMenuRecyclerView, View patternButton, @Nullable View infoView) {
            //when the fade in animation starts, make sure the view is visible
            final AnimatorSet fadeIn = new AnimatorSet();
            if (infoView == null) {
                fadeIn.playTogether(buildSlideInAnimation(subMenuRecyclerView),
                        buildSlideOutAnimation(patternButton));
            } else {
                fadeIn.playTogether(buildSlideInAnimation(subMenuRecyclerView),
                        buildSlideOutAnimation(patternButton), buildSlideOutAnimation(infoView));
            }
            fadeIn.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible at the start of the fade so the alpha animation from 0 is seen;
                    // the hide path sets GONE only at its end.
                    subMenuRecyclerView.setVisibility(View.VISIBLE);
                }
            });

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(buildRotationAnimation(patternButton, 90), fadeIn);
            return animatorSet;
        }

        static Animator buildHideAnimator(final View subMenuRecyclerView, View patternButton, @Nullable View infoView) {
            // Hide mirrors show: the button turns -90 degrees, then the sub-menu fades out while
            // the button and info view slide down.
            final AnimatorSet fadeOut = new AnimatorSet();
            if (infoView == null) {
                fadeOut.playTogether(buildFadeOutAnimation(subMenuRecyclerView),
                        buildSlideDownAnimation(patternButton));
            } else {
                fadeOut.playTogether(buildFadeOutAnimation(subMenuRecyclerView),
                        buildSlideDownAnimation(patternButton), buildSlideDownAnimation(infoView));
            }
            fadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    subMenuRecyclerView.setVisibility(View.GONE);
                }
            });

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(buildRotationAnimation(patternButton, -90), fadeOut);
            return animatorSet;
        }

        private static Animator buildSlideInAnimation(final View subMenuRecyclerView) {
            // Up by t3dp in 231 ms, then down by t3dp in 330 ms, for a net offset of 0; 231 + 330
            // = 561 ms, the same as the fade.
            final Animator slideInA1 = translateYAnimator(231,
                    subMenuRecyclerView, -DimensionUtils.dpToPx(R.dimen.t3dp));
            slideInA1.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Built and started from the end callback, outside the returned set, so it
                    // reads the translation at that moment.
                    Animator slideInA2 = translateYAnimator(330,
                            subMenuRecyclerView, DimensionUtils.dpToPx(R.dimen.t3dp));
                    slideInA2.start();
                }
            });

            final Animator fadeIn = alphaAnimator(561, subMenuRecyclerView, 0, 1);

            final AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(slideInA1, fadeIn);
            return animSet;
        }

        private static Animator buildFadeOutAnimation(final View subMenuRecyclerView) {
            //0.561
            return alphaAnimator(561, subMenuRecyclerView, 1, 0);
        }

        private static Animator buildRotationAnimation(View patternButton, float rotate) {
            return rotationAnimator(264, patternButton, rotate);
        }

        private static Animator buildSlideOutAnimation(final View patternButton) {
            // Three steps: up by the container height in 264 ms, up by t4dp more in 99 ms, back
            // down by t4dp in 132 ms. The net offset is minus the height, which
            // buildSlideDownAnimation adds back.
            final Animator slideOutA1 = translateYAnimator(264, patternButton,
                    -DimensionUtils.dpToPx(R.dimen.consultation_camera_pattern_container_height));
            slideOutA1.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The later steps start from end callbacks and are not part of the returned
                    // animator, so set listeners do not wait for them.
                    final Animator slideOutA2 = translateYAnimator(99, patternButton,
                            -DimensionUtils.dpToPx(R.dimen.t4dp));
                    slideOutA2.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            Animator bounceBack = translateYAnimator(132, patternButton,
                                    DimensionUtils.dpToPx(R.dimen.t4dp));
                            bounceBack.start();
                        }
                    });
                    slideOutA2.start();
                }
            });

            return slideOutA1;

        }

        private static Animator buildSlideDownAnimation(View view) {
            // Moves down by the container height in 561 ms, the same length as the sub-menu
            // fade-out.
            return translateYAnimator(561, view, DimensionUtils.dpToPx(R.dimen.consultation_camera_pattern_container_height));
        }

        private static Animator translateYAnimator(long duration, final View view, float translateYValue) {
            // The target is the current translation plus the offset, read when the animator is
            // built; for example at -10 px with +20 px it animates to +10 px.
            final ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, view.getTranslationY() + translateYValue);
            //assume getTranslationY() won't change during animation.
            translationYAnim.setDuration(duration);
            return translationYAnim;
        }

        private static Animator rotationAnimator(long duration, final View view, float translateYValue) {
            // Animates from the current rotation to current plus the given degrees; for example 0
            // with 90 gives 0 to 90, and the hide's -90 turns it back.
            final ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(view, View.ROTATION, view.getRotation(), view.getRotation() + translateYValue);
            translationYAnim.setDuration(duration);
            return translationYAnim;
        }

        private static Animator alphaAnimator(long duration, final View view, float from, float to) {
            // Unlike the two helpers above, the start and end values are given explicitly rather
            // than read from the view.
            final ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(view, View.ALPHA, from, to);
            translationYAnim.setDuration(duration);
            return translationYAnim;
        }
    }
}
