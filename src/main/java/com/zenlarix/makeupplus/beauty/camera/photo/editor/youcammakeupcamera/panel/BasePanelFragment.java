package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.EventPreference;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.EventUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.LiveSettingCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks panel of the live camera: a strip of looks; a tap applies the look, a long press opens
 * the look options (favorite). In a video consultation the beauty advisor holds the panel until
 * it is unlocked, and taps then only ask the user to turn to the advisor.
 */
public class BasePanelFragment extends BaseMakeupPanel implements EffectPanelCallback {
    private static final String TAG = "BasePanelFragment";

    private static final ListeningExecutorService EFFECT_EXECUTOR = MoreExecutors.listeningDecorator(CameraExecutors.EXECUTOR);

    /** The looks adapter of the strip. */
    BaseLookLoader<LookEffectItem.BaseLookItem> watermarkView;
    /** Whether the beauty advisor holds the panel. */
    final GestureState gestureState = new GestureState();
    final TipHelper tipHelper = new TipHelper();
    /** In consultation mode the advisor hint follows the look options. */
    boolean beautyAdvisorEnabled;
    private RecyclerView recyclerView;
    private BaseLookLoader.TouchListener touchHandler;
    /** A fling moves one look; the original look at 0 is part of the round. */
    private final FlingGestureListener.IndexCalculator flingHelper = FlingGestureListener.IndexCalculator.builder().setStartIndex(0).setStep(1).build();

    /** Control of the panel in a video consultation. */
    static final class GestureState {
        private boolean active;
        private boolean released;

        /** True in a video consultation, where the advisor holds the panel. */
        boolean isActive() {
            return active;
        }

        /** True once the advisor has handed the panel to the user. */
        boolean isReleased() {
            return released;
        }
    }

    /** Shows the advisor hint over the activity for a while (the looks panel shows it too). */
    public static final class TipHelper {
        private TextView tipView;

        /**
         * @param durationMillis how long the hint stays
         * @param keepShowing    true to keep it until dismiss
         */
        public void showTip(Activity activity, int durationMillis, boolean keepShowing) {
            dismiss();
            final ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            final TextView tip = new TextView(activity);
            tip.setText(R.string.ask_your_beauty_advisor_for_help);
            tip.setTextColor(0xFFFFFFFF);
            tip.setBackgroundColor(0xB3000000);
            final int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
            tip.setPadding(padding, padding, padding, padding);
            content.addView(tip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            tipView = tip;
            if (!keepShowing) {
                tip.postDelayed(() -> {
                    if (tipView == tip) {
                        dismiss();
                    }
                }, durationMillis);
            }
        }

        public void dismiss() {
            if (tipView != null && tipView.getParent() instanceof ViewGroup) {
                ((ViewGroup) tipView.getParent()).removeView(tipView);
            }
            tipView = null;
        }
    }

    /**
     * The config that turns the effects of a look on; the original look turns them off. It is built
     * on the effect thread.
     */
    public static ListenableFuture<ApplyEffectCtrl.EffectConfig> buildLookEffect(final ApplyEffectCtrl effectCtrl, final YMKPrimitiveData.LookData look) {
        return EFFECT_EXECUTOR.submit(() -> {
            final boolean original = look == null || "default_original_looks".equals(look.getGuid());
            final List<ApplyEffectCtrl.EffectConfig> configs = new ArrayList<>();
            for (BeautyMode mode : ApplyEffectCtrl.LOOK_EFFECTS) {
                configs.add(effectCtrl.newEffectBuilder(mode).setEnabled(!original).build());
            }
            return (ApplyEffectCtrl.EffectConfig) new ApplyEffectCtrl.CompositeConfig(configs) {
                @Override
                public YMKPrimitiveData.LookData getPrimitiveData() {
                    return look;
                }
            };
        });
    }

    protected int getLayoutId() {
        return R.layout.panel_selfiecam_color_effect;
    }

    protected BaseLookLoader.TouchListener getTouchListener() {
        if (touchHandler == null) {
            touchHandler = new TouchHandler(this);
        }
        return touchHandler;
    }

    /** Keeps the loaded looks when the view goes, instead of loading them again. */
    protected boolean isDataCacheable() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        beautyAdvisorEnabled = QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationModeEnabled();
        gestureState.active = VideoConsultationUtility.isVideoConsultationMode();
        initView();
    }

    /** Sets up the strip; a kept adapter is shown again as it is. */
    protected void initView() {
        final View view = getView();
        if (view == null) {
            return;
        }
        recyclerView = view.findViewById(R.id.stickerRecyclerView);
        if (recyclerView == null) {
            return;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        if (watermarkView == null) {
            watermarkView = createLookLoader();
            watermarkView.stateListener = this::deleteLook;
            recyclerView.setAdapter(watermarkView);
            addDisposable(watermarkView.reload());
        } else if (recyclerView.getAdapter() != watermarkView) {
            recyclerView.setAdapter(watermarkView);
        }
    }

    private BaseLookLoader<LookEffectItem.BaseLookItem> createLookLoader() {
        if (this instanceof FavoriteLookEffectPanel) {
            return new FavoriteLookSource(this, cameraView);
        }
        return new BaseLookLoader<>(this, cameraView);
    }

    /** Selects the look the camera uses once the list is in. */
    void onLooksLoaded() {
        final String usingLook = LiveSettingCtrl.getInstance().getUsingLook().getGuid();
        final int position = TextUtils.isEmpty(usingLook) ? 0 : watermarkView.indexOfLook(usingLook);
        if (position >= 0) {
            watermarkView.select(position);
        }
    }

    @Override
    public void onDestroyView() {
        tipHelper.dismiss();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        if (!isDataCacheable()) {
            watermarkView = null;
        }
        super.onDestroyView();
    }

    @Override
    public View getContentView() {
        return getView();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public String getScreenName() {
        return "LiveLooks";
    }

    BaseLookLoader<LookEffectItem.BaseLookItem> getLookAdapter() {
        return watermarkView;
    }

    public boolean onItemClick(View view, int position) {
        return selectItem(view, position);
    }

    /** Applies the tapped look. */
    protected boolean selectItem(View view, int position) {
        return selectItem(position, true, true);
    }

    /**
     * @param scroll true to scroll the strip to the look
     * @param apply  true to apply the look to the camera
     * @return false when there is no look at the position
     */
    boolean selectItem(int position, boolean scroll, boolean apply) {
        if (watermarkView == null) {
            return false;
        }
        final LookEffectItem.BaseLookItem item = watermarkView.getItem(position);
        if (item == null) {
            return false;
        }
        watermarkView.select(position);
        if (scroll && recyclerView != null) {
            recyclerView.smoothScrollToPosition(position);
        }
        if (apply && cameraView != null) {
            addDisposable(item.observeLook()
                    .firstOrError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::applyLook, e -> Log.e(TAG, "selectItem", e)));
        }
        return true;
    }

    private void applyLook(YMKPrimitiveData.LookData look) {
        final ApplyEffectCtrl effectCtrl = cameraView.getCamera().getApplyEffectCtrl();
        com.google.common.util.concurrent.Futures.addCallback(buildLookEffect(effectCtrl, look), new com.google.common.util.concurrent.FutureCallback<ApplyEffectCtrl.EffectConfig>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.EffectConfig config) {
                cameraView.getCamera().applyEffect(BasePanelFragment.class, config);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "buildLookEffect", t);
            }
        }, MoreExecutors.directExecutor());
    }

    /** Marks the position as the selected look without applying it. */
    void highlightItem(int position) {
        if (watermarkView != null) {
            watermarkView.select(position);
        }
    }

    /** Binds the item again, e.g. after its favorite mark changed. */
    void updateItem(LookEffectItem item) {
        if (watermarkView != null && item instanceof LookEffectItem.BaseLookItem) {
            final int position = watermarkView.getGlobalPositionOf((LookEffectItem.BaseLookItem) item);
            if (position >= 0) {
                watermarkView.notifyItemChanged(position);
            }
        }
    }

    boolean isShowingFavorites() {
        return watermarkView != null && watermarkView.isFavoriteOnly();
    }

    /**
     * A look became a favorite (true) or stopped being one (false): the favorites list takes or
     * drops it.
     */
    void reloadLooks(boolean isFavorite) {
        Log.d(TAG, "reloadLooks favorite: " + isFavorite);
        if (isShowingFavorites()) {
            addDisposable(watermarkView.reload());
        }
    }

    void onFavoritesChanged() {
        if (watermarkView != null) {
            watermarkView.refresh();
        }
    }

    void showMessage(int resId) {
        if (cameraView != null && isAdded()) {
            cameraView.showMessage(getString(resId));
        }
    }

    /** Hides the advisor hint and ends the consultation selection. */
    void dismissTouchHint() {
        tipHelper.dismiss();
        if (watermarkView != null && watermarkView.isSelectionActive()) {
            watermarkView.updateSelection(false);
            if (cameraCtrl != null) {
                cameraCtrl.setTouchHandler(null, null);
            }
        }
    }

    /** The view of the selected look, or null. */
    View getSelectedLook() {
        if (recyclerView == null || watermarkView == null) {
            return null;
        }
        final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(watermarkView.getSelectedPosition());
        return holder != null ? holder.itemView : null;
    }

    /** Shows or hides the product info of the look. */
    protected void setPanelVisible(boolean visibility) {
        final View info = getProductInfoView();
        if (info != null && info != getView()) {
            info.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /** The advisor holds (true) or hands over (false) the panel. */
    public void setLocked(boolean locked) {
        gestureState.released = !locked;
    }

    /** Shows the slogan of the campaign the app was opened for. */
    public void showEvent() {
        final EventUnit.Event event = EventPreference.getInstance().getEvent();
        if (event != null && !TextUtils.isEmpty(event.getSlogan()) && cameraView != null) {
            cameraView.showMessage(event.getSlogan());
        }
    }

    /** Photo and video previews mark the selected look with their own check. */
    public void updateHint(boolean isPhoto) {
        if (watermarkView != null) {
            watermarkView.setPhotoMode(isPhoto);
        }
    }

    private void deleteLook(int position) {
        final LookEffectItem.BaseLookItem item = watermarkView.getItem(position);
        if (item == null) {
            return;
        }
        addDisposable(PanelDataCenter.deleteLook(item.getLookId(), item.isFavorite(), true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    if (watermarkView != null) {
                        watermarkView.removeItem(watermarkView.getGlobalPositionOf(item));
                    }
                }, e -> Log.e(TAG, "deleteLook", e)));
    }

    @Override
    public boolean isFlingEnabled() {
        // The advisor's hold stops flings as it stops taps.
        return !gestureState.isActive() || gestureState.isReleased();
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (LiveMakeupCtrl.isBusy() || watermarkView == null || watermarkView.getItemCount() <= 0) {
            return;
        }
        final int oldIndex = watermarkView.getSelectedPosition();
        final int newIndex = oldIndex < 0 ? flingHelper.initialIndex(direction, watermarkView.getItemCount())
                : flingHelper.nextIndex(direction, watermarkView.getItemCount(), oldIndex);
        if (newIndex < 0 || newIndex == oldIndex) {
            return;
        }
        selectItem(newIndex, true, true);
    }

    @Override
    public void onFlingReset() {
    }

    @Override
    public void resetToOriginal() {
        selectItem(0, true, true);
    }

    @Override
    public void onPanelShown() {
        if (watermarkView != null) {
            watermarkView.refresh();
        }
    }
}
