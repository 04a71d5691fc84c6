package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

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

        final AdapterView<? super LiveMakeupAdapter> colorGrid = rootView.findViewById(R.id.liveColorGridView);
        if (colorGrid != null) {
            colorGrid.setAdapter(colorAdapter);
            colorGrid.setOnItemClickListener((parent, view, position, id) -> pickColor(position));
        }
        final AdapterView<? super LiveMakeupPanelAdapter> patternGrid = rootView.findViewById(R.id.patternGridView);
        if (patternGrid != null) {
            patternGrid.setAdapter(patternAdapter);
            patternGrid.setOnItemClickListener((parent, view, position, id) -> pickPattern(position));
        }
        return rootView;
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
            colorAdapter.setSelectedPosition(indexOfCurrentColor());
            patternAdapter.setSelectedPosition(indexOfCurrentPattern());
            colorAdapter.notifyDataSetChanged();
            patternAdapter.notifyDataSetChanged();
            onDefaultSelected();
        }
    }

    private int indexOfCurrentColor() {
        final YMKPrimitiveData.ColorValue current = BeautyEffectRegistry.getInstance().getCurrentColor(getBeautyMode());
        if (current != null) {
            for (int i = 0; i < colorAdapter.getCount(); i++) {
                if (current.equals(colorAdapter.getColor(i))) {
                    return i;
                }
            }
        }
        return 0;
    }

    private int indexOfCurrentPattern() {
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

    private void pickPattern(int position) {
        onPatternSelected(position, patternAdapter.getItemData(position));
        applyMakeup();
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
}
