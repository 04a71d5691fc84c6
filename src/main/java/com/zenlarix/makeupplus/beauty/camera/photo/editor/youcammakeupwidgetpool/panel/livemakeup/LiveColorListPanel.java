package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.common.util.concurrent.FutureCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;

/**
 * Live camera panel with a row of colours (liveColorGridView) and, where the layout has one, a
 * grid of items such as lipstick styles (patternGridView): the lipstick and hair dye panels. It
 * starts from what the live camera already shows, applies the effect again after every pick or
 * fling, and reports a tryout when an effect was applied.
 */
abstract class LiveColorListPanel extends BaseMakeupPanel {
    private static final String TAG = "LiveColorListPanel";
    private static final String STATE_COLOR_POSITION = "LiveColorListPanel.colorPosition";

    private static final FlingGestureListener.IndexCalculator FLING_INDEX =
            FlingGestureListener.IndexCalculator.builder().build();

    View rootView;
    LiveMakeupAdapter adapter;
    LiveMakeupPanelAdapter itemAdapter;
    LiveColorListView recyclerView;

    /**
     * The colour position the panel showed before it was recreated, -1 when there is none.
     */
    private int presetPosition = -1;
    private boolean defaultsSelected;

    /**
     * Hears how applying the panel's effect to the live camera ended.
     */
    final FutureCallback<ApplyEffectCtrl.EffectConfig> effectCallback = new FutureCallback<ApplyEffectCtrl.EffectConfig>() {
        @Override
        public void onSuccess(ApplyEffectCtrl.EffectConfig result) {
            new YMKTryoutEvent(getBeautyMode().getEventFeature(), getTryoutPage()).prepare().send();
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(TAG, "apply effect failed: " + getBeautyMode(), t);
        }
    };

    abstract int getLayoutId();

    /**
     * Builds the effect from the selected colour (and item) and applies it to the live camera.
     */
    abstract void applyEffect();

    /**
     * The panel's edit data for editing the live makeup on a photo.
     */
    abstract DataEditCenter.Item getDataEditCenter();

    /**
     * Called after the item at position was picked, before the effect is applied again.
     */
    abstract void onPositionSelected(int position);

    /**
     * The colours of the panel.
     */
    LiveMakeupAdapter createAdapter() {
        return new SimpleLiveMakeupAdapter(getActivity(), getBeautyMode());
    }

    /**
     * The page the panel's tryout events are reported for.
     */
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    /**
     * The item selected when the panel opens.
     */
    int getDefaultSelectionIndex() {
        return 0;
    }

    /**
     * The colour selected when the panel opens: the one shown before the panel was recreated,
     * else a colour picked for the panel to start from.
     */
    int getCurrentSelectionIndex() {
        return hasPresetPosition() ? getPresetPosition() : getInitialPosition();
    }

    /**
     * Called when the colour at position is picked, before it is marked selected.
     */
    void onIntensityChanged(int position) {
    }

    /**
     * Called once the panel's views exist, to set up its tabs.
     */
    void onTabsReset() {
    }

    /**
     * A SKU of the panel was tapped: its product info is shown.
     */
    public void onSkuTapped() {
        if (productInfoUnit != null) {
            productInfoUnit.showInfo();
        }
    }

    boolean isEffectApplied() {
        return BeautyEffectRegistry.getInstance().isApplied(getBeautyMode());
    }

    /**
     * A colour other than NONE, picked at random, for a panel with no effect applied yet.
     */
    int getInitialPosition() {
        return pickRandomIndex(adapter.getCount(), -1);
    }

    boolean hasPresetPosition() {
        return presetPosition >= 0 && presetPosition < adapter.getCount();
    }

    int getPresetPosition() {
        return presetPosition;
    }

    /**
     * No colour is selected: the panel's effect is taken off the live camera.
     */
    void onNothingSelected() {
        final ApplyEffectCtrl.EffectConfig config = effectCtrl.newBuilder(getBeautyMode()).buildEmpty();
        FutureHelper.addCallback(getCameraCtrl().getEffectManager().apply(config), effectCallback, CallingThread.ANY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        adapter = createAdapter();
        recyclerView = rootView.findViewById(R.id.liveColorGridView);
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
            recyclerView.setOnItemClickListener(this::pickColor);
        }
        itemAdapter = new LiveMakeupPanelAdapter(getActivity(), getBeautyMode());
        final AdapterView<? super LiveMakeupPanelAdapter> itemGrid = rootView.findViewById(R.id.patternGridView);
        if (itemGrid != null) {
            itemGrid.setAdapter(itemAdapter);
            itemGrid.setOnItemClickListener((parent, view, position, id) -> pickItem(position));
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            presetPosition = savedInstanceState.getInt(STATE_COLOR_POSITION, -1);
        }
    }

    /**
     * Tabs and the first selection are set up once the panel, including whatever its subclass
     * sets up in onActivityCreated, is ready.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!defaultsSelected) {
            defaultsSelected = true;
            onTabsReset();
            selectDefaults();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            outState.putInt(STATE_COLOR_POSITION, adapter.getSelectedPosition());
        }
    }

    /**
     * The item first, since picking an item may move the colour selection; then the colour.
     */
    private void selectDefaults() {
        final int item = getDefaultSelectionIndex();
        if (item >= 0 && item < itemAdapter.getCount()) {
            itemAdapter.setSelectedPosition(item);
            itemAdapter.notifyDataSetChanged();
            onPositionSelected(item);
        }
        final int color = getCurrentSelectionIndex();
        onIntensityChanged(color);
        adapter.setSelectedPosition(color);
        adapter.notifyDataSetChanged();
        if (recyclerView != null) {
            recyclerView.setSelection(color);
            recyclerView.scrollToCenter(color, false);
        }
    }

    private void pickColor(int position) {
        onIntensityChanged(position);
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
        if (recyclerView != null) {
            recyclerView.setSelection(position);
            recyclerView.scrollToCenter(position, true);
        }
        applyEffect();
    }

    private void pickItem(int position) {
        itemAdapter.setSelectedPosition(position);
        itemAdapter.notifyDataSetChanged();
        onPositionSelected(position);
        applyEffect();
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
    public boolean isFlingEnabled() {
        return true;
    }

    /**
     * A LEFT fling picks the next colour, a RIGHT fling the previous one, wrapping round.
     */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        final int count = adapter.getCount();
        final int current = adapter.getSelectedPosition();
        final int next = current < 0
                ? FLING_INDEX.initialIndex(direction, count)
                : FLING_INDEX.nextIndex(direction, count, current);
        if (next >= 0) {
            pickColor(next);
        }
    }

    @Override
    public void onFlingReset() {
    }
}
