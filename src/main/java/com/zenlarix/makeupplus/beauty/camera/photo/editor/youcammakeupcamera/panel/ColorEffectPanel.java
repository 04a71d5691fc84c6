/*
 * Shows a horizontal list of color effects and applies the chosen one to the live camera preview.
 * A tap or a fling picks an item, and trySelectIndexScrolling stores its name and effect mode,
 * marks it selected in the adapter and optionally scrolls to it. applyEffectItem then sends a
 * ColorEffectCommand to the camera through a future. A built-in item turns the color effect off,
 * and any other item sets the item's mode. selectedEffectName and needsScroll persist across
 * onActivityCreated calls, so a recreated view restores the last choice, falling back to position
 * 12.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.IBeautyFilter2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.EventHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSelfieCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.common.AppContext;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

public final class ColorEffectPanel extends BaseMakeupPanel implements EffectPanelCallback {

    /**
     * Distance in pixels from the list start at which position 12 is placed when no effect has
     * been chosen yet.
     */
    private static final int offsetPx = DimensionUtils.getDimensionPixelSize(R.dimen.t18dp);
    /**
     * Set by trySelectIndexScrolling and read in onActivityCreated, where an empty name means the
     * default position 12 is used.
     */
    private String selectedEffectName = "";
    // Position used when no effect has been chosen or the chosen one is not found
    int selectedIndex = 12;
    private ColorEffectAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Written only by scrollWhenLaidOut and true when the index it last checked was outside the
     * visible range; onActivityCreated reads it to decide whether restoring the selection is
     * deferred.
     */
    private boolean needsScroll;
    /**
     * Starts at index 0 and moves one item per fling; onFling uses it to find the neighbouring
     * index.
     */
    private final FlingGestureListener.IndexCalculator flingHelper = FlingGestureListener.IndexCalculator.builder().setStartIndex(0).setStep(1).build();
    /**
     * Recompute whether the selected item is off-screen whenever the scroll state changes.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only refreshes needsScroll and never scrolls the list itself.
            scrollWhenLaidOut(selectedIndex);
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_selfiecam_color_effect, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ColorEffectAdapter(getActivity(), cameraView);
        adapter.setTriggerListener(new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                // Analytics fire only when the tapped item differs from the selected one, while
                // the title is set on every tap; selectIndex then ignores an already-selected
                // index.
                int index = holder.getPosition();
                if (adapter.getSelectedPosition() != index) {
                    EventHelper.setEffectName(ColorEffectPanel.this.effectNameOf(adapter.getItemAt(index)));
                    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT_CLICK, cameraView.getMode(), cameraView.getTabCategory()).send();
                }
                setTitleForEffect(adapter.getItemAt(index).getTitle());
                selectIndex(index);
                return true;
            }
        });
        // Initialize recyclerView
        recyclerView = (RecyclerView) ObjectUtils.checkNotNull(getView()).findViewById(R.id.stickerRecyclerView);
        recyclerView.setAdapter(adapter);
        // Clearing first keeps one scroll listener attached even if onActivityCreated runs again
        // on the same view.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);

        if (TextUtils.isEmpty(selectedEffectName)) {
            selectedIndex = 12;
            {
                // Deferred through Globals.post, then the list jumps to item 12 at offsetPx;
                // selectIndexScrolling is passed false so it applies the effect without a second,
                // smooth scroll.
                Globals.post(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(12, offsetPx);
                        selectIndexScrolling(selectedIndex, false);
                    }
                });
            }
        } else {
            // indexOfEffect returns -1 when the stored name is no longer in the list, and that
            // case falls back to 12.
            selectedIndex = adapter.indexOfEffect(selectedEffectName);
            if (selectedIndex == -1) {
                selectedIndex = 12;
            }

            // If the selection was visible at the last check, it is restored at once with no
            // animation; otherwise the restore is posted and selectIndex also scrolls smoothly to
            // the item.
            if (!needsScroll) {
                recyclerView.scrollToPosition(selectedIndex);
                selectIndexScrolling(selectedIndex, false);
            } else {
                Globals.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(selectedIndex);
                        selectIndex(selectedIndex);
                    }
                });
            }
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getContentView() {
        if (getView() == null) {
            return null;
        } else {
            return getView().findViewById(R.id.stickerRecyclerView);
        }
    }

    /**
     * Apply the selection to camera view
     */
    private void applyEffectItem(final ColorEffectAdapter.EffectItem item) {
        // Log effect item
        YMKSelfieCamEvent.reportEffect(item);

        CLMakeupLiveFilter filter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();
        if (item.isBuiltIn()) {
            // Apply command and notify the camera view
            FutureHelper.addCallback(
                    cameraView.getCamera().applyEffect(createDisableCommand(filter)),
                    new ApplyEffectCallback(cameraView, false)
            );
        } else {
            // The mode is captured here so the anonymous command applies this item's mode whenever
            // the camera executes it.
            final IBeautyFilter2.EffectMode mode = item.getEffectMode();

            // Apply command and notify the camera view
            FutureHelper.addCallback(
                    cameraView.getCamera().applyEffect(new ColorEffectCommand(filter, true) {
                        @Override
                        public void applyToFilter() {
                            filter.setColorEffect(true, mode, AppContext.getContext().getAssets());
                        }
                    }),
                    new ApplyEffectCallback(cameraView, true)
            );
        }
    }

    /**
     * Static and public, so a color effect can be switched off without a panel instance; execute
     * then disables the COLOR feature and removes COLOR_EFFECT from the registry.
     */
    public static ApplyEffectCtrl.EffectConfig createDisableCommand(final CLMakeupLiveFilter filter) {
        // Command that turns the color effect off
        return new ColorEffectCommand(filter, false) {
            @Override
            public void applyToFilter() {
                filter.setColorEffect(false, (IBeautyFilter2.EffectMode)null,
                        null
                );
            }
        };
    }

    /**
     * Select the default effect and clear the look selection
     */
    @Override
    public void resetToOriginal() {
        // Without permission the method returns before changing the selection, scroll or look.
        if (!PermissionChecker.check(this).pass()) {
            return;
        }

        // This changes the selection, saved preference and scroll, and applies the effect.
        // Nothing happens if item 12 is already selected.
        selectIndex(12);
        // selectIndex scrolls only when the selection changes, so this call still brings item 12
        // into view when it was already selected.
        RecyclerViewUtils.scrollToPosition(recyclerView,12);
        // The look is cleared even when item 12 was already selected.
        clearSelection();
    }

    /**
     * Selects with smooth scrolling and applies the effect only if the selection actually changed.
     */
    private void selectIndex(int index) {
        if (trySelectIndex(index)) {
            applyEffectItem(adapter.getItemAt(index));
        }
    }

    /**
     * Same as selectIndex, but the caller chooses whether to scroll; false is used where the list
     * has already been positioned.
     */
    private void selectIndexScrolling(int index, boolean smoothly) {
        if (trySelectIndexScrolling(index, smoothly)) {
            applyEffectItem(adapter.getItemAt(index));
        }
    }

    private void setTitleForEffect(String effectName) {
        cameraView.setTitle(effectName);
    }

    private boolean trySelectIndex(int index) {
        return trySelectIndexScrolling(index, true);
    }

    /**
     * Returns false with no side effects when index is already selected, so callers skip
     * reapplying the same effect. An index outside effectItems throws.
     */
    private boolean trySelectIndexScrolling(int index, boolean smoothly) {
        if (adapter.getSelectedPosition() == index) {
            return false;
        }

        // The name and preference are stored before the adapter changes, and the stored name is
        // what onActivityCreated uses to restore this item.
        final ColorEffectAdapter.EffectItem item = adapter.effectItems.get(index);
        selectedEffectName = item.getName();
        PreferenceHelper.setColorEffectMode(item.getEffectMode());
        adapter.setSelectedPosition(index);
        if (smoothly) {
            RecyclerViewUtils.scrollWhenLaidOut(recyclerView, index, true);
        }
        return true;
    }

    /**
     * Despite its name this never scrolls; it only records visibility, e.g. with items 3 to 7
     * visible, index 12 sets needsScroll to true and index 5 sets it to false.
     */
    private void scrollWhenLaidOut(int index) {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstIndex = manager.findFirstVisibleItemPosition();
        int lastIndex = manager.findLastVisibleItemPosition();

        if (index < firstIndex || index > lastIndex) {
            needsScroll = true;
        } else {
            needsScroll = false;
        }
    }

    @Override
    public boolean isFlingEnabled() {
        return true;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // Flings are ignored while LiveMakeupCtrl reports busy, with no change to selection or
        // title.
        if (LiveMakeupCtrl.isBusy()) {
            return;
        }

        if (adapter == null)
            return;

        if (adapter.getItemCount() <= 0)
            return;

        int oldIndex = adapter.getSelectedPosition();
        // With no selection (negative position) the start index comes from initialIndex, otherwise
        // from nextIndex; a negative result or the same index leaves everything unchanged.
        int newIndex = (oldIndex < 0) ? flingHelper.initialIndex(direction, adapter.getItemCount()) : flingHelper.nextIndex(direction, adapter.getItemCount(), oldIndex);

        if (newIndex < 0)
            return;

        if (newIndex == oldIndex)
            return;

        // An off-screen target is jumped to without animation first, and selectIndex then
        // smooth-scrolls the rest of the way.
        scrollWhenLaidOut(newIndex);
        if (needsScroll) {
            recyclerView.scrollToPosition(newIndex);
        }
        setTitleForEffect(adapter.getItemAt(newIndex).getTitle());
        selectIndex(newIndex);

        // Unlike a tap, a fling logs after the effect has been applied, and it always logs because
        // equal indexes returned earlier.
        EventHelper.setEffectName(effectNameOf(adapter.getItemAt(newIndex)));
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT_SLIP, cameraView.getMode(), cameraView.getTabCategory()).send();
    }

    /**
     * Null and built-in items are both reported as "original" for analytics.
     */
    private static String effectNameOf(ColorEffectAdapter.EffectItem item) {
        if (item == null) {
            return "original";
        }

        return item.isBuiltIn() ? "original" : item.getName();
    }

    @Override
    public void onFlingReset() {

    }

    @Override
    public void onPanelShown() {
        // Nothing to do
    }

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Clears the look both in the registry and on the camera; cameraView must be a CameraCtrl or
     * the cast throws.
     */
    private void clearSelection() {
        BeautyEffectRegistry.getInstance().setLookName((String) null);
        ((CameraCtrl) cameraView).selectLook((String) null);
    }

    /**
     * Passes enable to the camera view after a successful apply; a failed future leaves the view's
     * state untouched.
     */
    private static final class ApplyEffectCallback extends FutureCallbackAdapter {
        private final LiveCameraView target;
        private final boolean enable;

        private ApplyEffectCallback(LiveCameraView target, boolean enable) {
            this.target = target;
            this.enable = enable;
        }

        @Override
        public void onSuccess(Object result) {
            onEffectApplied((ApplyEffectCtrl.EffectConfig) result);
        }

        @Override
        public void onFailure(Throwable t) {
        }

        public void onEffectApplied(ApplyEffectCtrl.EffectConfig command) {
            target.setEffectApplied(enable);
        }
    }

    /**
     * execute calls applyToFilter first, so the filter is configured before the COLOR feature is
     * toggled and the registry's COLOR_EFFECT mode is added or removed to match enable.
     */
    private abstract static class ColorEffectCommand implements ApplyEffectCtrl.EffectConfig {
        private final CLMakeupLiveFilter filter;
        private final boolean enable;

        ColorEffectCommand(CLMakeupLiveFilter filter, boolean enable) {
            this.filter = filter;
            this.enable = enable;
        }

        abstract void applyToFilter();

        @Override
        public final void execute() {
            applyToFilter();

            if (enable) {
                filter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.COLOR, true);

                BeautyEffectRegistry.getInstance().addMode(BeautyMode.COLOR_EFFECT);
            } else {
                filter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.COLOR, false);

                BeautyEffectRegistry.getInstance().removeMode(BeautyMode.COLOR_EFFECT);
            }
        }

        @Override
        public final boolean isEnabled() {
            return enable;
        }

        @Override
        public final YMKPrimitiveData.LookData getPrimitiveData() {
            // A color effect carries no look data, so this is always null.
            return null;
        }
    }

    /**
     * Does nothing before onActivityCreated has created the adapter.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
