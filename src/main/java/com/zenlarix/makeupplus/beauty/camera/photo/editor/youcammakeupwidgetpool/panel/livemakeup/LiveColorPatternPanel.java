package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.google.common.util.concurrent.FutureCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.YMKPrimitiveData;

/**
 * Live camera panel with a list of colours and a list of patterns (the blush, foundation,
 * eyelashes, eyebrow, eye shadow and eyeliner panels). It inflates the panel's layout, fills the
 * colour grid (liveColorGridView) and the pattern grid (patternGridView) from the panel's
 * adapters, starts from the colour and pattern the live camera already has, and applies the
 * effect again after every pick or fling.
 */
abstract class LiveColorPatternPanel extends BaseMakeupPanel {
    private static final String TAG = "LiveColorPatternPanel";

    private static final FlingGestureListener.IndexCalculator FLING_INDEX =
            FlingGestureListener.IndexCalculator.builder().build();

    View rootView;
    LiveMakeupAdapter colorAdapter;
    LiveMakeupPanelAdapter patternAdapter;
    /**
     * Scroll the colour grid and the pattern grid; they do nothing when the layout lacks the grid.
     */
    final GridScroller colorScroller = new GridScroller();
    final GridScroller patternScroller = new GridScroller();
    private boolean defaultsSelected;

    /**
     * Hears how applying the panel's effect to the live camera ended.
     */
    final FutureCallback<ApplyEffectCtrl.EffectConfig> applyCallback = new FutureCallback<ApplyEffectCtrl.EffectConfig>() {
        @Override
        public void onSuccess(ApplyEffectCtrl.EffectConfig result) {
            Log.d(TAG, "effect applied: " + getBeautyMode());
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(TAG, "apply effect failed: " + getBeautyMode(), t);
        }
    };

    abstract int getLayoutId();

    /**
     * Builds the effect from the selected colour and pattern and applies it to the live camera.
     */
    abstract void applyMakeup();

    /**
     * Called after the user picked the colour at position, before the effect is applied again.
     */
    abstract void onSelectionChanged(int position);

    /**
     * The panel's edit data for editing the live makeup on a photo.
     */
    abstract DataEditCenter.Item getDataEditor();

    /**
     * The colours of the panel.
     */
    LiveMakeupAdapter createColorAdapter() {
        return new SimpleLiveMakeupAdapter(getActivity(), getBeautyMode());
    }

    /**
     * The patterns of the panel.
     */
    LiveMakeupPanelAdapter createAdapter() {
        return new LiveMakeupPanelAdapter(getActivity(), getBeautyMode());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        colorAdapter = createColorAdapter();
        patternAdapter = createAdapter();

        final AbsListView colorGrid = rootView.findViewById(R.id.liveColorGridView);
        if (colorGrid != null) {
            colorGrid.setAdapter(colorAdapter);
            colorGrid.setOnItemClickListener((parent, view, position, id) -> pickColor(position));
        }
        colorScroller.grid = colorGrid;
        final AbsListView patternGrid = rootView.findViewById(R.id.patternGridView);
        if (patternGrid != null) {
            patternGrid.setAdapter(patternAdapter);
            patternGrid.setOnItemClickListener((parent, view, position, id) -> pickPattern(position, view));
        }
        patternScroller.grid = patternGrid;
        final View seekBar = rootView.findViewById(R.id.seek_bar_unit_1);
        if (seekBar != null) {
            seekBar.setVisibility(isSeekBarEnabled() ? View.VISIBLE : View.GONE);
        }
        return rootView;
    }

    /**
     * Whether the panel shows its intensity seek bar.
     */
    protected boolean isSeekBarEnabled() {
        return true;
    }

    /**
     * The colour position selected when the camera shows no colour of the list.
     */
    protected int getDefaultIndex() {
        return 0;
    }

    /**
     * The colour position that stands for no colour (row 0 of the colour list); -1 when every
     * position is a real colour.
     */
    protected int getNoneIndex() {
        return 0;
    }

    /**
     * In teaching mode the consultant picks the colours, so the panel does not choose one itself.
     */
    boolean isSelectionLocked() {
        return consultationButton.isTeachingMode();
    }

    /**
     * No pattern is selected any more.
     */
    void clearPatternSelection() {
        patternAdapter.setSelectedPosition(-1);
        patternAdapter.notifyDataSetChanged();
    }

    /**
     * Selects the colour and pattern the live camera shows once the panel (and whatever its
     * subclass sets up in onActivityCreated) is ready.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!defaultsSelected) {
            defaultsSelected = true;
            // The pattern first: the default colour may depend on the selected pattern.
            patternAdapter.setSelectedPosition(findSelectedIndex());
            colorAdapter.setSelectedPosition(findDefaultColorIndex());
            colorAdapter.notifyDataSetChanged();
            patternAdapter.notifyDataSetChanged();
            onDefaultSelected();
        }
    }

    /**
     * The position of the colour the live camera shows, else the default position.
     */
    int findDefaultColorIndex() {
        final YMKPrimitiveData.ColorValue current = BeautyEffectRegistry.getInstance().getCurrentColor(getBeautyMode());
        if (current != null) {
            for (int i = 0; i < colorAdapter.getCount(); i++) {
                if (current.equals(colorAdapter.getColor(i))) {
                    return i;
                }
            }
        }
        return getDefaultIndex();
    }

    /**
     * The position of the pattern the live camera shows, else 0.
     */
    int findSelectedIndex() {
        final String patternId = BeautyEffectRegistry.getInstance().getPatternId(getBeautyMode());
        if (patternId != null) {
            for (int i = 0; i < patternAdapter.getCount(); i++) {
                final LiveItemView.LiveItemData item = patternAdapter.getItemData(i);
                if (item != null && patternId.equals(item.id)) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void pickColor(int position) {
        onColorSelected(position);
        onSelectionChanged(position);
        applyMakeup();
    }

    private void pickPattern(int position, View view) {
        if (view instanceof LiveItemView) {
            selectItem(position, (LiveItemView) view);
        } else {
            onPatternSelected(position, patternAdapter.getItemData(position));
        }
        applyMakeup();
    }

    /**
     * The pattern row shown by itemView was picked.
     */
    void selectItem(int position, LiveItemView itemView) {
        onPatternSelected(position, patternAdapter.getItemData(position));
    }

    /**
     * Marks the colour at position as selected.
     */
    void onColorSelected(int position) {
        colorAdapter.setSelectedPosition(position);
        colorAdapter.notifyDataSetChanged();
    }

    /**
     * Marks the pattern at position as selected.
     */
    void onPatternSelected(int position, LiveItemView.LiveItemData item) {
        patternAdapter.setSelectedPosition(position);
        patternAdapter.notifyDataSetChanged();
    }

    /**
     * Called once the colour and pattern the live camera already shows are selected.
     */
    protected void onDefaultSelected() {
    }

    /**
     * Takes the panel's effect off the live camera.
     */
    void removeEffect() {
        final ApplyEffectCtrl.EffectConfig config = effectCtrl.newBuilder(getBeautyMode()).buildEmpty();
        FutureHelper.addCallback(getCameraCtrl().getEffectManager().apply(config), applyCallback, CallingThread.ANY);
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
        final int count = colorAdapter.getCount();
        final int current = colorAdapter.getSelectedPosition();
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

    /**
     * Scrolls one of the panel's grids to a row.
     */
    static final class GridScroller {
        AbsListView grid;

        void scrollTo(int position, boolean smooth) {
            if (grid == null || position < 0) {
                return;
            }
            if (smooth) {
                grid.smoothScrollToPosition(position);
            } else {
                grid.setSelection(position);
            }
        }

        /**
         * Brings the row to the middle of the grid.
         */
        void setCenterItem(int position) {
            if (grid == null || position < 0) {
                return;
            }
            grid.post(() -> {
                final View row = grid.getChildAt(0);
                grid.smoothScrollToPositionFromTop(position, (grid.getHeight() - (row != null ? row.getHeight() : 0)) / 2);
            });
        }
    }
}
