package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItemRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPListingHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.BaseCameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.BasePanelFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveSettingCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import w.paging.PagingUtils;

/**
 * The looks panel of the live camera in tab mode: a paged strip with the original look first, then
 * the promoted collections, shop looks, downloaded and built-in looks. It also holds the key lists
 * the adapter builds the strip from, and loads the rows of each page of keys.
 */
public class LookEffectPanel extends BaseMakeupPanel implements PagingUtils.Loader<String, LookEffectItem.BaseLookItem>, PagingUtils.Listener {
    private static final String TAG = "LookEffectPanel";

    /** Promoted collections, shown right after the original look. */
    final List<IAPListingHelper.ListingItem> collectionListings = new ArrayList<>();
    /** Guids of the shop looks. */
    final List<String> shopGuids = new ArrayList<>();
    /** Guids of the downloaded looks (shop looks left out). */
    final List<String> downloadedGuids = new ArrayList<>();
    /** Guids of the looks shipped with the app. */
    final List<String> defaultGuids = new ArrayList<>();
    /** The stored default and downloaded guids, to tell when they change. */
    final List<String> defaultListGuids = new ArrayList<>();
    /** Guids of the premium looks. */
    final List<String> premiumLookItems = new ArrayList<>();
    /** Guids of the favorite looks. */
    final List<String> favoriteLookItems = new ArrayList<>();
    /** Guids the user marked or unmarked as favorite in this panel. */
    final Set<String> favoriteGuids = new HashSet<>();

    /** State of the panel in a video consultation. */
    final ConsultationState consultation = new ConsultationState();
    final BasePanelFragment.TipHelper tipHelper = new BasePanelFragment.TipHelper();
    /** In consultation mode the advisor hint follows the look options. */
    boolean advisorTipEnabled;

    LookEffectAdapter<LookEffectItem.BaseLookItem> lookAdapter;
    /** The camera the panel works on. */
    BaseCameraCtrl cameraUi;

    /** The look to select once the list shows it. */
    protected LookSelection lookSelection;
    protected final Runnable lookSelectionRunnable = this::applyLookSelection;

    private RecyclerView recyclerView;
    /** A fling moves one look; the original look at 0 is part of the round. */
    private final FlingGestureListener.IndexCalculator flingHelper = FlingGestureListener.IndexCalculator.builder().setStartIndex(0).setStep(1).build();
    /** Taken by taps on premium looks the user has no access to. */
    private View.OnClickListener premiumClickListener;
    private boolean redDotVisible;

    /** A look to select, possibly inside a collection. */
    protected static final class LookSelection {
        final String lookGuid;
        final String collectionGuid;
        /** True when the look was not in the list yet, so the list is loaded again first. */
        final boolean reloadNeeded;

        public LookSelection(String lookGuid, String collectionGuid, boolean reloadNeeded) {
            this.lookGuid = lookGuid;
            this.collectionGuid = collectionGuid;
            this.reloadNeeded = reloadNeeded;
        }
    }

    /** Control of the panel in a video consultation. */
    static final class ConsultationState {
        private boolean enabled;
        private boolean blocked;

        /** True in a video consultation, where the advisor holds the panel. */
        boolean isEnabled() {
            return enabled;
        }

        /** True once the advisor has handed the panel to the user. */
        boolean isBlocked() {
            return blocked;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_selfiecam_color_effect, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cameraUi = cameraCtrl;
        advisorTipEnabled = QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationModeEnabled();
        consultation.enabled = VideoConsultationUtility.isVideoConsultationMode();
        initView();
    }

    private void initView() {
        final View view = getView();
        if (view == null) {
            return;
        }
        recyclerView = view.findViewById(R.id.stickerRecyclerView);
        if (recyclerView == null) {
            return;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        lookAdapter = createLookAdapter();
        lookAdapter.setCollectionsEnabled(isCollectionsEnabled());
        // The strip starts collapsed, where one look at a time is selected (as setExpanded(false) sets).
        lookAdapter.setMode(1);
        lookAdapter.setTouchListener(new TouchHandler(this));
        recyclerView.setAdapter(lookAdapter);

        premiumClickListener = createPremiumClickListener();
        reloadLooks();
    }

    /** The adapter of the strip. */
    protected LookEffectAdapter<LookEffectItem.BaseLookItem> createLookAdapter() {
        return new LookEffectAdapter<>(this, cameraUi);
    }

    private void reloadLooks() {
        addDisposable(notifyChanged().subscribe(() -> Log.d(TAG, "looks loaded"), e -> {
            Log.e(TAG, "reloadLooks", e);
            onLoadError();
        }));
    }

    /**
     * Loads the list again and then selects the pending look, if any.
     */
    public Completable notifyChanged() {
        if (lookAdapter == null) {
            return Completable.complete();
        }
        return lookAdapter.reloadLookList()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(this::onLooksReloaded);
    }

    private void onLooksReloaded() {
        if (lookSelection != null) {
            applyLookSelection();
        } else if (lookAdapter.getSelectedPosition() < 0) {
            final String usingLook = LiveSettingCtrl.getInstance().getUsingLook().getGuid();
            final int position = TextUtils.isEmpty(usingLook) ? 0 : lookAdapter.indexOfLook(usingLook);
            if (position >= 0) {
                lookAdapter.activateItem(position);
            }
        }
    }

    /** Selects the pending look; a look not listed yet has the list loaded again first, a look not on the device is downloaded first. */
    private void applyLookSelection() {
        final LookSelection selection = lookSelection;
        if (selection == null || lookAdapter == null) {
            return;
        }
        int position = lookAdapter.indexOfLook(selection.lookGuid);
        if (position < 0 && !TextUtils.isEmpty(selection.collectionGuid)) {
            position = lookAdapter.indexOfLook(selection.collectionGuid);
        }
        if (selection.reloadNeeded && PanelDataCenter.needsDownload(selection.lookGuid)) {
            lookSelection = new LookSelection(selection.lookGuid, selection.collectionGuid, false);
            downloadLook(selection.lookGuid);
            return;
        }
        if (position < 0) {
            if (selection.reloadNeeded) {
                lookSelection = new LookSelection(selection.lookGuid, selection.collectionGuid, false);
                reloadLooks();
            }
            return;
        }
        if (lookAdapter.getLookItem(position).lookType == LookType.PLACEHOLDER) {
            // Its page of rows is still loading; onItemsLoaded selects it.
            return;
        }
        lookSelection = null;
        selectLook(this, position, true, true);
    }

    /** A look the device does not hold yet is downloaded into the looks, then the list is loaded again. */
    private void downloadLook(String guid) {
        addDisposable(DownloadMakeupHelper.TaskBuilder.forGuids(Collections.singletonList(guid))
                .withCategory(CategoryType.toCategoryName(CategoryType.LOOKS)).build().download(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(downloaded -> reloadLooks(), e -> {
                    Log.e(TAG, "downloadLook", e);
                    onLoadError();
                }));
    }

    /** Selects and applies the named look once the strip lists it (a link or the camera's intent names it). */
    public void selectLook(String guid) {
        lookSelection = new LookSelection(guid, null, true);
        if (lookAdapter != null) {
            applyLookSelection();
        }
    }

    /** Called when the list could not be loaded. */
    protected void onLoadError() {
        showMessage(R.string.network_not_available);
    }

    /** The click listener of the "more premium" button, or null to hide the button. */
    protected View.OnClickListener createPremiumClickListener() {
        return null;
    }

    /** Whether the strip lists the promoted collections. */
    protected boolean isCollectionsEnabled() {
        return false;
    }

    /**
     * Whether every look of this panel is on the device already; panels that list collections
     * also list looks still to be downloaded.
     */
    boolean isDownloaded() {
        return !isCollectionsEnabled();
    }

    /** The display name of the look, or null when the look is unknown. */
    protected String getLookName(String guid) {
        final String name = TextUtils.isEmpty(guid) ? null : PanelDataCenter.getLookName(guid);
        return TextUtils.isEmpty(name) ? null : name;
    }

    /** Closes the look options first; true when the back press was used. */
    public boolean onBackPressed() {
        if (lookAdapter != null && lookAdapter.isExpanded()) {
            collapsePanel();
            return true;
        }
        return false;
    }

    /** Ends the look options mode of the strip. */
    void collapsePanel() {
        if (lookAdapter != null) {
            lookAdapter.setExpanded(false);
        }
    }

    /** Forgets the collections, premium and favorite looks before they are loaded again. */
    void clear() {
        collectionListings.clear();
        premiumLookItems.clear();
        favoriteLookItems.clear();
    }

    /** Whether removing a look may leave the collection divider out of place. */
    boolean shouldRevalidateDivider() {
        return !collectionListings.isEmpty();
    }

    void setRedDotVisible(boolean visible) {
        redDotVisible = visible;
        final View view = getView();
        final View redDot = view != null ? view.findViewById(R.id.redDot) : null;
        if (redDot != null) {
            redDot.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    boolean isRedDotVisible() {
        return redDotVisible;
    }

    /** Whether the strip shows only the favorite looks. */
    boolean isFavoriteTab() {
        return false;
    }

    /** A look became a favorite (true) or stopped being one (false). */
    void updateFavoriteVisibility(boolean isFavorite) {
        Log.d(TAG, "updateFavoriteVisibility: " + isFavorite);
        if (isFavoriteTab()) {
            reloadLooks();
        }
    }

    /** Binds the look's row again after its favorite mark changed. */
    static void onFavoriteChanged(LookEffectPanel panel, LookEffectItem item) {
        if (panel.lookAdapter == null || !(item instanceof LookEffectItem.BaseLookItem)) {
            return;
        }
        final int position = panel.lookAdapter.indexOfLook(item.getLookId());
        if (position >= 0) {
            panel.lookAdapter.notifyItemChanged(position);
        }
    }

    /**
     * @param scroll true to scroll the strip to the look
     * @param apply  true to apply the look to the camera
     */
    static void selectLook(LookEffectPanel panel, int position, boolean scroll, boolean apply) {
        if (panel.lookAdapter == null || !panel.lookAdapter.isValidPosition(position)) {
            return;
        }
        panel.lookAdapter.activateItem(position);
        if (scroll && panel.recyclerView != null) {
            panel.recyclerView.smoothScrollToPosition(position);
        }
        if (apply) {
            panel.applyLook(panel.lookAdapter.getLookItem(position));
        }
    }

    /** A tap on a row: applies the look, or opens and closes a collection. */
    void handleItemClick(View view, int position) {
        if (lookAdapter == null) {
            return;
        }
        final LookEffectItem.BaseLookItem item = lookAdapter.getLookItem(position);
        if (item instanceof LookEffectItem.CollectionLookItem) {
            final LookEffectItem.CollectionLookItem collection = (LookEffectItem.CollectionLookItem) item;
            collection.setExpanded(!collection.isExpanded());
            lookAdapter.notifyDataSetChanged();
            return;
        }
        if (item.lookType == LookType.DIVIDER || item.lookType == LookType.PLACEHOLDER) {
            return;
        }
        if (item.lookType == LookType.PREMIUM && !IAPInfo.getInstance().hasPremiumAccess()) {
            if (premiumClickListener != null) {
                premiumClickListener.onClick(view);
            }
            return;
        }
        selectLook(this, position, true, true);
    }

    /** Marks the long-pressed look as selected and applies it while its options show. */
    void handleLookSelection(int position) {
        selectLook(this, position, false, true);
    }

    private void applyLook(LookEffectItem.BaseLookItem item) {
        if (item == null || cameraUi == null || !item.isDataLoaded() && item.lookType == LookType.PLACEHOLDER) {
            return;
        }
        addDisposable(item.getDataObservable()
                .firstOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyLookData, e -> Log.e(TAG, "applyLook", e)));
    }

    private void applyLookData(YMKPrimitiveData.LookData look) {
        if (cameraUi == null) {
            return;
        }
        final ApplyEffectCtrl effectCtrl = cameraUi.getCamera().getApplyEffectCtrl();
        Futures.addCallback(BasePanelFragment.buildLookEffect(effectCtrl, look), new FutureCallback<ApplyEffectCtrl.EffectConfig>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.EffectConfig config) {
                cameraUi.getCamera().applyEffect(LookEffectPanel.class, config);
                cameraUi.setLookApplied(!"default_original_looks".equals(look.getGuid()));
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "buildLookEffect", t);
            }
        }, MoreExecutors.directExecutor());
    }

    void showMessage(int resId) {
        if (cameraUi != null && isAdded()) {
            cameraUi.showMessage(getString(resId));
        }
    }

    /** The advisor holds (true) or hands over (false) the panel. */
    public void setLocked(boolean locked) {
        consultation.blocked = !locked;
    }

    /**
     * Builds the rows of one page of keys. Runs on an I/O thread.
     */
    @Override
    public List<LookEffectItem.BaseLookItem> load(List<String> keys) {
        final List<LookEffectItem.BaseLookItem> items = new ArrayList<>(keys.size());
        for (String key : keys) {
            items.add(createLookItem(key));
        }
        return items;
    }

    private LookEffectItem.BaseLookItem createLookItem(String key) {
        if ("default_original_looks".equals(key)) {
            return new LookEffectItem.OriginalLookItem();
        }
        if ("collection_divider".equals(key)) {
            return new LookEffectItem.DividerLookItem();
        }
        for (IAPListingHelper.ListingItem listing : collectionListings) {
            if (TextUtils.equals(listing.getPayload().collectionGUID, key)) {
                return new LookEffectItem.CollectionLookItem(listing.getPayload());
            }
        }
        if (shopGuids.contains(key) && ShopItemRepository.hasMetadata(key)) {
            final MakeupItemMetadata metadata = ShopItemRepository.getMetadata(key, MakeupItemMetadata.EMPTY);
            return new LookEffectItem.ShopLookItem(metadata);
        }
        if (premiumLookItems.contains(key)) {
            return PanelDataCenter.isLookDownloaded(key) ? new LookEffectItem.PremiumDownloadedLookItem(key)
                    : new LookEffectItem.PremiumLookItem(key, key);
        }
        return new LookEffectItem.DownloadedLookItem(key);
    }

    /** A page of rows arrived: the strip binds them. */
    @Override
    public void onItemsLoaded(int fromPosition, int count) {
        if (lookAdapter != null) {
            lookAdapter.notifyDataSetChanged();
        }
        if (lookSelection != null) {
            applyLookSelection();
        }
    }

    @Override
    public void onDestroyView() {
        tipHelper.dismiss();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public boolean isFlingEnabled() {
        // The advisor's hold stops flings as it stops taps.
        return !consultation.isEnabled() || consultation.isBlocked();
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (lookAdapter == null || lookAdapter.getItemCount() <= 0) {
            return;
        }
        final int oldIndex = lookAdapter.getSelectedPosition();
        final int newIndex = oldIndex < 0 ? flingHelper.initialIndex(direction, lookAdapter.getItemCount())
                : flingHelper.nextIndex(direction, lookAdapter.getItemCount(), oldIndex);
        if (newIndex >= 0 && newIndex != oldIndex) {
            selectLook(this, newIndex, true, true);
        }
    }

    @Override
    public void onFlingReset() {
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
}
