/*
 * Feeds the looks panel's RecyclerView through FlexibleAdapter, keeping rows in three
 * copy-on-write sections (front, deletable, default) whose concatenation is the base list; an
 * expanded collection header adds its sub looks inline. setMode picks a Mode, whose Single sources
 * supply guids, and startLoadTask runs one of several AsyncTask loaders on a one-thread executor.
 * Each loader fills a LoadState in the background, then replaces the sections on the main thread;
 * the full loader does this in two phases. Binding reads each row's look through getItem, which
 * maps adapter positions back to sections, and sets image, shop, download, mask, how-to and
 * favorite state from adapter fields such as activePosition and selectedGuids. Download
 * subscriptions, look info from MakeupImageUtils and the activated look are kept on the adapter
 * and feed later bindings.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.lookspanel;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.TaskCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event.LookSetDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event.LookSetInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupDataResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.LookListPreference;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.LoadingOverlay;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItemRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LookDownloadHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.MakeupImageUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SoftInputUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInplaceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPListingHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPPromotionHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.MakeupCollectionDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.MoreMakeupActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLookHowToUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadTasks;
import com.pf.common.network.Downloads;
import com.pf.common.network.NetworkTask;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateName;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Positions run over three sections in order: frontLooks (the original look at 0, then any
 * collection headers, dividers and special looks), deletableLooks, then defaultLooks. An expanded
 * CollectionItem puts its sub items right after its own row, so once a collection is open, adapter
 * positions and list indexes differ. getItem, countItems and findSectionPosition translate between
 * the two.
 */
public class LooksImageAdapter<T extends LooksImageAdapter.LookItem> extends FlexibleAdapter {

    private static int sPendingPosition = -1;
    /**
     * One worker thread, so every load task and the ImageLoadTask it queues run strictly one after
     * another; a second setMode queues its load behind the current one rather than running beside
     * it.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(1);
    /**
     * Filled by fetchLookInfo; getLookVersion, getLookUri and hasLook read it with lowercased
     * guids, so they answer only after a fetch has succeeded and only for keys stored in lower
     * case.
     */
    private final Map<String, MakeupDataResponse.MakeupDataEntry> lookInfoMap = new HashMap<>();
    /**
     * Copy-on-write lists: iterating them while binding or counting walks a snapshot, even while a
     * load task or the download callback replaces their contents.
     */
    private final List<LookItem> frontLooks = new CopyOnWriteArrayList<>();
    private final List<LookItem> defaultLooks = new CopyOnWriteArrayList<>();
    private final List<LookItem> deletableLooks = new CopyOnWriteArrayList<>();
    protected Context context;
    private final ActivityImageLoader imageCache;
    private final RecyclerView recyclerView;
    private final OnItemClickListener clickListener;
    private final OnItemLongClickListener longClickListener;
    private final ClickListenerFactory clickThrottler;
    /**
     * Null until setMode is called; getLookType then answers NONE and loadLooks hands back the
     * current lists unchanged.
     */
    private Mode mode;
    /**
     * Adapter position of the activated row, -1 for none; bindViewHolder marks that row activated
     * and decides how-to visibility from it.
     */
    private int activePosition;
    /**
     * The guid of the look the user activated last; it outlives reloads and cleared positions.
     * Null when there is no selection.
     */
    private String selectedLookGuid;
    /**
     * Set by markLoaded at the end of the second load phase and never reset afterwards.
     */
    private boolean loaded;
    /**
     * True once LoadPremiumLooksTask has shown a per-language look; loadLooks then returns the
     * current lists instead of rebuilding them from the mode's guids.
     */
    private boolean usingPremiumSource;
    /**
     * User-made looks reported by lookDownloadCallback. Each load gets a copy in
     * LoadState.userLooks, and buildLooks puts them at the head of the deletable section.
     */
    private final List<LookItem> userLooks = new CopyOnWriteArrayList<>();
    /**
     * Guids of user looks, replaced wholesale by each load; outside quick launch a row whose guid
     * is listed here is masked.
     */
    private final List<String> selectedGuids = new CopyOnWriteArrayList<>();
    private LooksChangeListener changeListener;
    private ConsultationLookHowToUnit.ItemActivatedListener activatedListener;
    private OnItemClickListener quickClickListener;
    private boolean collectionOpen;
    /**
     * Collection headers, also present in frontLooks right after the original look;
     * findSectionPosition relies on them filling frontLooks indexes 1 through size.
     */
    private final List<LookItem> collectionItems = new CopyOnWriteArrayList<>();
    private boolean itemsSelectable = true;
    /**
     * Guids that already have a progress subscription, so rebinding a row that shows a running
     * download does not subscribe a second time.
     */
    private final Set<String> downloadingGuids = new HashSet<>();
    /**
     * The default listener consumes no touch events.
     */
    private LooksImageAdapter.OnItemTouchListener touchListener = OnItemTouchListener.DEFAULT;
    /**
     * Receives made-up look metadata after a download. Each user-made look not already among the
     * deletable looks is recorded in userLooks and placed at the head of deletableLooks.
     */
    private final TaskCallback<List<MakeupItemMetadata>, Object, Object> lookDownloadCallback = new TaskCallback<List<MakeupItemMetadata>, Object, Object>() {
        @Override
        public void onSuccess(List<MakeupItemMetadata> list) {
            if (list == null) {
                return;
            }
            for (MakeupItemMetadata metadata : list) {
                if (metadata.isUserMade() && !containsDeletable(metadata.getLookGuid())) {
                    YMKPrimitiveData.LookData lookData = TemplateUtils.createLook(metadata);
                    if (metadata.isUserMade()) {
                        userLooks.add(new LookItem(lookData));
                        int index = indexOfGuid(metadata.getGuid());
                        // A guid not found is inserted fresh at the front; a found one is moved to
                        // the front, keeping its existing item instance.
                        if (index == -1) {
                            deletableLooks.add(0, new LookItem(lookData));
                            continue;
                        }
                        LookItem look = deletableLooks.get(index);
                        deletableLooks.remove(index);
                        deletableLooks.add(0, look);
                    }
                }
            }
            // The refresh is posted to the main looper, so the notify runs on the UI thread
            // whichever thread delivers the callback.
            new Handler(Looper.getMainLooper()).post(() -> notifyLooksChanged());
        }

        private void notifyLooksChanged() {
            LooksImageAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onError(Object error) {
        }

        @Override
        public void onCancel(Object result) {
        }
    };

    /**
     * Carrier handed from startLoadTask to a task's background work and then to onPostExecute.
     * First-phase results fill the plain lists; moreDeletableGuids and moreDefaultGuids hold what
     * ImageLoadTask resolves in the second phase.
     */
    private static class LoadState {
        Mode mode;
        LookItem originalLook;
        LookItem liveLook;
        List<LookItem> shopLooks = new ArrayList<>();
        List<LookItem> userLooks = new ArrayList<>();
        List<LookItem> deletableLooks = new ArrayList<>();
        List<LookItem> moreDeletableLooks = new ArrayList<>();
        List<String> moreDeletableGuids = new ArrayList<>();
        List<LookItem> defaultLooks = new ArrayList<>();
        List<LookItem> moreDefaultLooks = new ArrayList<>();
        List<String> moreDefaultGuids = new ArrayList<>();
        List<String> selectedGuids = new ArrayList<>();
        List<LookItem> collectionItems = new ArrayList<>();
    }

    /**
     * Holds the adapter and image loader weakly, so a task that outlives its screen keeps neither
     * alive; each apply step reads the references and does nothing once they are cleared.
     */
    private abstract static class AdapterTask<Params, Progress, Result>
            extends AsyncTask<Params, Progress, Result> {

        final WeakReference<LooksImageAdapter> adapterRef;
        final WeakReference<ActivityImageLoader> imageLoaderRef;

        private AdapterTask(LooksImageAdapter adapter, ActivityImageLoader imageCache) {
            adapterRef = new WeakReference<>(adapter);
            imageLoaderRef = new WeakReference<>(imageCache);
        }
    }

    /**
     * First phase of the full load. It resolves the original and live looks, up to maxVisible
     * saved and default looks with their images warmed in the cache, plus shop looks and promoted
     * collections. It then shows them and queues ImageLoadTask for the rest.
     */
    private static class LoadLooksTask extends AdapterTask<LoadState, Void, LoadState> {

        /**
         * Cap on looks loaded with images in the first phase; the saved and default sections share
         * it, saved looks first.
         */
        final int maxVisible = 4;

        private LoadLooksTask(LooksImageAdapter adapter, ActivityImageLoader imageCache) {
            super(adapter, imageCache);
        }

        @Override
        protected LoadState doInBackground(LoadState... states) {
            LoadState state = states[0];
            state.originalLook = new LookItem(PanelDataCenter.getLook("default_original_looks"));
            state.liveLook = new LookItem(PanelDataCenter.getLook("thumb_live_1"));
            // Decoding here on the worker thread puts the bitmap in the memory cache before the
            // row is bound.
            cacheImage(state.liveLook.lookData.getImageUrl());

            loadLookGuids(state);

            // Defaults load outside quick launch; in quick launch the brand config decides.
            if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() || ConsultationModeUnit.getCurrentBrandConfig().isShowLookButton()) {
                List<String> defaultPanelGuids = new ArrayList<>();
                // Defaults only fill the slots left by saved looks. Example: with 1 deletable look
                // and 6 default guids, min(4 - 1, 6) = 3 guids are taken; the other 3 become
                // moreDefaultGuids for ImageLoadTask. With 4 or more deletable looks nothing loads
                // here, moreDefaultGuids stays empty, and ImageLoadTask fetches every default
                // itself.
                if (state.deletableLooks.size() < maxVisible) {
                    defaultPanelGuids = state.mode.loadDefaultGuids().blockingGet();
                    int defaultPanelGuidsSize = defaultPanelGuids.size();
                    for (int i = 0; i < Math.min(maxVisible - state.deletableLooks.size(), defaultPanelGuidsSize); i++) {
                        // Reads index 0 and removes it after use, draining the list from the front
                        // so that what remains is exactly the unloaded tail.
                        String defaultLooksGuid = defaultPanelGuids.get(0);
                        YMKPrimitiveData.LookData lookData = PanelDataCenter.getLook(defaultLooksGuid);
                        cacheImage(lookData.getImageUrl());
                        state.defaultLooks.add(new LookItem(lookData));
                        defaultPanelGuids.remove(0);
                    }
                }
                state.moreDefaultGuids = defaultPanelGuids;
            }

            if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                // Remove thumb_live_1 from its original position, it is added back to the front looks later.
                for (int i = 0; i < state.defaultLooks.size(); ++i) {
                    LookItem look = state.defaultLooks.get(i);
                    if (look.lookData.getGuid().equals("thumb_live_1")) {
                        state.defaultLooks.remove(i);
                        break;
                    }
                }

                // Dropped from the deferred guids as well, so the second phase does not bring the
                // live look back into the default section.
                for (int i = 0; i < state.moreDefaultGuids.size(); ++i) {
                    String guid = state.moreDefaultGuids.get(i);
                    if (guid.equals("thumb_live_1")) {
                        state.moreDefaultGuids.remove(i);
                        break;
                    }
                }
            }

            // Shop looks are built in every mode outside quick launch, but applyLoadState shows
            // them only for NATURAL.
            if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                state.shopLooks.addAll(buildDownloadedLooks(state));
            }

            if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                state.selectedGuids.addAll(loadUserLookGuids());
            }

            // Promoted collections depend on the look type. PREMIUM shows promotion listings
            // without premium access, and otherwise the panel listings sorted by the saved
            // collection order. COSTUME and NATURAL show in-place promotions for their own place,
            // and other types get none.
            if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                final LooksImageAdapter adapter = adapterRef.get();
                if (adapter != null) {
                    final PanelDataCenter.LookType lookType = adapter.getLookType();
                    List<IAPListingHelper.ListingItem> promotionItems = new ArrayList<>();
                    switch (lookType) {
                        case PREMIUM:
                            if (!IAPInfo.getInstance().hasPremiumAccess()) {
                                promotionItems.addAll(IAPPromotionHelper.getListingItems());
                            } else {
                                List<String> priority = PreferenceHelper.getCollectionOrder();
                                promotionItems.addAll(IAPListingHelper.loadPanelListings().blockingGet());
                                Collections.sort(promotionItems, (o1, o2) -> compareByCollectionOrder(priority, o1, o2));
                            }
                            state.collectionItems.addAll(buildCollectionItems(promotionItems));
                            break;
                        case COSTUME:
                            promotionItems.addAll(IAPInplaceHelper.getPromotedPayloads(ShopItem.PromotionPlace.PROMOTE_COSTUME));
                            state.collectionItems.addAll(buildCollectionItems(promotionItems));
                            break;
                        case NATURAL:
                            promotionItems.addAll(IAPInplaceHelper.getPromotedPayloads(ShopItem.PromotionPlace.PROMOTE_NATURAL));
                            state.collectionItems.addAll(buildCollectionItems(promotionItems));
                            break;
                        default:
                            break;
                    }
                }
            }

            return state;
        }

        /**
         * Orders listings by where their collection guid sits in priority. A guid missing from
         * priority has index -1 and sorts ahead of every listed one: with priority [x, y], items
         * z, y, x sort to z, x, y. Equal indexes return 0, and Collections.sort is stable, so
         * unlisted items keep their relative order.
         */
        private static int compareByCollectionOrder(List priority, IAPListingHelper.ListingItem o1, IAPListingHelper.ListingItem o2) {
            if (priority.indexOf(o1.getPayload().collectionGUID) < priority.indexOf(o2.getPayload().collectionGUID)) {
                return -1;
            } else if (priority.indexOf(o1.getPayload().collectionGUID) > priority.indexOf(o2.getPayload().collectionGUID)) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(LoadState loadState) {
            applyLoadState(loadState);
        }

        /**
         * Runs on the main thread via onPostExecute and needs both weak references alive.
         * frontLooks is rebuilt in a fixed order: the original look, then collection headers with
         * a divider, then for NATURAL the shop looks and the live look. The deletable and default
         * sections are then replaced, and the concatenation goes to FlexibleAdapter.
         */
        protected void applyLoadState(LoadState loadState) {
            final LooksImageAdapter adapter = adapterRef.get();
            final ActivityImageLoader imageLoader = imageLoaderRef.get();
            if (adapter != null && imageLoader != null) {
                adapter.frontLooks.clear();
                adapter.frontLooks.add(loadState.originalLook);     // Origin

                adapter.collectionItems.clear();
                if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() && !CollectionUtils.isEmpty(loadState.collectionItems)) {
                    // NATURAL and COSTUME show promotions only to users without premium access,
                    // always followed by a divider.
                    if (adapter.getLookType() == PanelDataCenter.LookType.NATURAL || adapter.getLookType() == PanelDataCenter.LookType.COSTUME) {
                        if (!IAPInfo.getInstance().hasPremiumAccess()) {
                            adapter.collectionItems.addAll(loadState.collectionItems);
                            adapter.frontLooks.addAll(loadState.collectionItems);
                            adapter.frontLooks.add(new DividerItem(YMKPrimitiveData.LookData.EMPTY));
                        }
                    } else if (adapter.getLookType() == PanelDataCenter.LookType.PREMIUM) {
                        adapter.collectionItems.addAll(loadState.collectionItems);
                        adapter.frontLooks.addAll(loadState.collectionItems);
                        if (!CollectionUtils.isEmpty(loadState.deletableLooks))
                            adapter.frontLooks.add(new DividerItem(YMKPrimitiveData.LookData.EMPTY));
                    }
                }

                // Compares type names, so only a NATURAL panel gets the shop looks and the live
                // look, placed after any collections.
                if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() && adapter.getLookType().getTypeName().equals(Mode.NATURAL.getLookType().getTypeName())) {
                    adapter.frontLooks.addAll(loadState.shopLooks);
                    adapter.frontLooks.add(loadState.liveLook);
                }
                if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                    adapter.selectedGuids.clear();
                    adapter.selectedGuids.addAll(loadState.selectedGuids);
                }
                adapter.deletableLooks.clear();
                adapter.deletableLooks.addAll(loadState.deletableLooks);
                adapter.defaultLooks.clear();
                adapter.defaultLooks.addAll(loadState.defaultLooks);
                adapter.updateDataSet(adapter.getAllLooks());

                if (adapter.changeListener != null) {
                    adapter.changeListener.onLooksChanged();
                }
                // The second phase reuses this LoadState and runs after this step on EXECUTOR, so
                // the lists shown now are extended later rather than replaced.
                new ImageLoadTask(adapter, imageLoader).executeOnExecutor(EXECUTOR, loadState);
            }
        }
        /**
         * Takes up to maxVisible guids from the tail of the mode's saved list into deletableLooks,
         * removing each one, so the guids left over become moreDeletableGuids. Example with saved
         * [a, b, c, d, e, f] and nothing skipped: deletable gets f, e, d, c and the leftover is
         * [a, b]. ImageLoadTask inserts those at index 0 in turn, giving b, a, so the section
         * finally reads f, e, d, c, b, a.
         */
        void loadLookGuids(LoadState loadState) {
            List<String> saveLooksGuids = loadState.mode.loadGuids().blockingGet();
            int size = saveLooksGuids.size();

            for (int i = 0; i < Math.min(maxVisible, size); i++) {
                String lookGuid = saveLooksGuids.get(saveLooksGuids.size() - 1);
                final YMKPrimitiveData.LookData lookData = PanelDataCenter.getLook(lookGuid);

                // In NATURAL mode, edit-shop guids leave the saved list here because the shop
                // looks already show them in frontLooks.
                if (getEditShopGuids().contains(lookGuid) && loadState.mode == Mode.NATURAL) {
                    saveLooksGuids.remove(lookGuid);
                } else {
                    if (containsLook(lookData, loadState.userLooks)) continue;
                    cacheImage(lookData.getImageUrl());
                    loadState.deletableLooks.add(new LookItem(lookData));
                    saveLooksGuids.remove(saveLooksGuids.size() - 1);
                }
            }
            loadState.moreDeletableGuids = saveLooksGuids;
        }

        /**
         * Matches by guid only; LoadLooksBasicTask overrides it to always answer false.
         */
        @SuppressWarnings("WeakerAccess")
        boolean containsLook(YMKPrimitiveData.LookData look, List<LookItem> looks) {
            for (int i = 0; i < looks.size(); i++) {
                if (looks.get(i).lookData.getGuid().equals(look.getGuid())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Loads and decodes the image synchronously, then stores it under the loader's cache key.
         * An empty URL or a cleared loader reference leaves the cache untouched, and a failed
         * decode stores nothing.
         */
        void cacheImage(String urlText) {
            ActivityImageLoader imageCache = imageLoaderRef.get();
            if (imageCache == null) return;

            if (!TextUtils.isEmpty(urlText)) {
                Bitmap bitmap = imageCache.processBitmap(urlText, false);
                if (bitmap != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(Globals.getInstance().getResources(), bitmap);
                    imageCache.getImageCache().addBitmapToCache(imageCache.getCacheKey(urlText), bitmapDrawable);
                }
            }
        }

        List<String> loadUserLookGuids() {
            return PanelDataCenter.loadUserLookGuids().blockingGet();
        }
    }

    /**
     * Second phase of the full load, queued by LoadLooksTask.applyLoadState on the same executor.
     * It resolves the deferred saved and default guids without prefetching images, appends them to
     * the sections on screen, marks the adapter loaded and fires onLooksLoaded.
     */
    private static final class ImageLoadTask extends AdapterTask<LoadState, Void, LoadState> {

        private ImageLoadTask(LooksImageAdapter adapter, ActivityImageLoader imageCache) {
            super(adapter, imageCache);
        }

        @Override
        protected LoadState doInBackground(LoadState... states) {
            LoadState loadState = states[0];
            // Inserting each one at index 0 reverses the leftover guids, continuing the tail-first
            // order of the first batch.
            for (String lookGuid : loadState.moreDeletableGuids) {
                loadState.moreDeletableLooks.add(0, new LookItem(PanelDataCenter.getLook(lookGuid)));
            }
            if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() || ConsultationModeUnit.getCurrentBrandConfig().isShowLookButton()) {
                // An empty first-phase default list means none were loaded there, so the whole
                // default list is fetched here; otherwise moreDefaultGuids already holds just the
                // remainder.
                if(loadState.defaultLooks.isEmpty()){
                    loadState.moreDefaultGuids = loadState.mode.loadDefaultGuids().blockingGet();
                }
                for (String defaultLookGuid : loadState.moreDefaultGuids) {
                    if (defaultLookGuid.equals("thumb_live_1") && !QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                        continue;
                    }
                    loadState.moreDefaultLooks.add(new LookItem(PanelDataCenter.getLook(defaultLookGuid)));
                }
            }

            return loadState;
        }

        @Override
        protected void onPostExecute(LoadState loadState) {
            applyLoadState(loadState);
        }

        protected void applyLoadState(LoadState loadState) {
            LooksImageAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // refreshIfMissing is handed to the worker thread, behind any load still queued
                // there.
                EXECUTOR.execute(() -> refreshAdapter(adapter));
                // Appended without clearing, so the first-phase items stay at the head of each
                // section.
                adapter.deletableLooks.addAll(loadState.moreDeletableLooks);
                adapter.defaultLooks.addAll(loadState.moreDefaultLooks);
                adapter.updateDataSet(adapter.getAllLooks());
                adapter.markLoaded();

                if (adapter.changeListener != null)
                    adapter.changeListener.onLooksLoaded();
            }
        }

        private static void refreshAdapter(LooksImageAdapter looksImageAdapter) {
            looksImageAdapter.refreshIfMissing();
        }
    }

    /**
     * One-phase load used while the look-list preference is on. Every saved guid becomes a
     * deletable look with its image cached, with no defaults, shop looks or collections, and both
     * listener callbacks fire together.
     */
    private static final class LoadLooksBasicTask extends LoadLooksTask {

        private LoadLooksBasicTask(LooksImageAdapter adapter, ActivityImageLoader imageCache) {
            super(adapter, imageCache);
        }

        @Override
        protected LoadState doInBackground(LoadState... states) {
            LoadState loadState = states[0];
            loadState.originalLook = new LookItem(PanelDataCenter.getLook("default_original_looks"));
            loadState.selectedGuids.addAll(loadUserLookGuids());
            loadLookGuids(loadState);

            return loadState;
        }

        @Override
        protected void onPostExecute(LoadState loadState) {
            applyLoadState(loadState);
        }

        @Override
        void loadLookGuids(LoadState loadState) {
            loadState.deletableLooks.clear();
            List<String> guids = loadState.mode.loadGuids().blockingGet();
            for (int i = 0; i < guids.size(); i++) {
                YMKPrimitiveData.LookData lookData = PanelDataCenter.getLook(guids.get(i));
                cacheImage(lookData.getImageUrl());
                // Inserting at index 0 shows the saved guids in reverse order: [a, b, c] becomes
                // c, b, a.
                loadState.deletableLooks.add(0, new LookItem(lookData));
            }
        }

        @Override
        protected void applyLoadState(LoadState loadState) {
            final LooksImageAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.frontLooks.clear();
                adapter.frontLooks.add(loadState.originalLook);     // Origin
                if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                    adapter.selectedGuids.clear();
                    adapter.selectedGuids.addAll(loadState.selectedGuids);
                }
                adapter.deletableLooks.addAll(loadState.deletableLooks);
                adapter.updateDataSet(adapter.getAllLooks());

                if (adapter.changeListener != null) {
                    adapter.changeListener.onLooksChanged();
                    adapter.changeListener.onLooksLoaded();
                }
            }
        }

        /**
         * User looks are therefore not filtered out of the saved guids in this mode.
         */
        @Override
        boolean containsLook(YMKPrimitiveData.LookData lookData, List<LookItem> looks) {
            return false;
        }
    }

    /**
     * Tries a per-language look first. When none exists for the current color-picker language, it
     * behaves exactly like LoadLooksTask, including the queued second phase.
     */
    private static final class LoadPremiumLooksTask extends LoadLooksTask {

        /**
         * Written by doInBackground on the worker thread and read by applyLoadState on the main
         * thread.
         */
        volatile boolean premiumSource = false;

        private LoadPremiumLooksTask(LooksImageAdapter adapter, ActivityImageLoader imageCache) {
            super(adapter, imageCache);
        }

        @Override
        protected LoadState doInBackground(LoadState... states) {
            final String lang = SkuDownloader.ColorPickerSkuDownloader.getCurrentLanguage();
            premiumSource = PanelDataCenter.isLookAvailable(lang);
            if (!premiumSource) return super.doInBackground(states);

            LoadState loadState = states[0];
            loadState.originalLook = new LookItem(PanelDataCenter.getLook("default_original_looks"));
            loadState.deletableLooks.add(new LookItem(PanelDataCenter.getLook(lang)));
            loadState.selectedGuids.addAll(loadUserLookGuids());
            return loadState;
        }

        @Override
        protected void applyLoadState(LoadState loadState) {
            if (!premiumSource) {
                super.applyLoadState(loadState);
                return;
            }
            final LooksImageAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.usingPremiumSource = premiumSource;
                adapter.frontLooks.clear();
                adapter.frontLooks.add(loadState.originalLook);     // Origin
                if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                    adapter.selectedGuids.clear();
                    adapter.selectedGuids.addAll(loadState.selectedGuids);
                }
                adapter.deletableLooks.clear();
                adapter.deletableLooks.addAll(loadState.deletableLooks);
                adapter.updateDataSet(adapter.getAllLooks());

                if (adapter.changeListener != null) {
                    adapter.changeListener.onLooksChanged();
                    adapter.changeListener.onLooksLoaded();
                }
            }
        }
    }

    /**
     * Builds shop looks from the edit-mode shop items that have metadata, skipping the rest. A
     * look whose guid is among the downloaded looks supporting EDIT or ALL is marked downloaded.
     */
    private static Collection<LookItem> buildDownloadedLooks(LoadState loadState) {
        final Collection<String> favorites = PanelDataCenter.getGuids(Collections.singletonList(YMKPrimitiveData.SourceType.DOWNLOAD), ImmutableList.of(PanelDataCenter.SupportMode.EDIT, PanelDataCenter.SupportMode.ALL));
        final Collection<LookItem> downloadedLooks = new ArrayList<>();
        for (String guid : getEditShopGuids()) {
            MakeupItemMetadata metadata = ShopItemRepository.getMetadata(guid, MakeupItemMetadata.EMPTY);
            if (metadata == MakeupItemMetadata.EMPTY) {
                continue;
            }

            YMKPrimitiveData.LookData lookData = TemplateUtils.createShopLook(metadata);
            if (favorites.contains(guid)) {
                lookData.setDownloaded(true);
            }
            downloadedLooks.add(new LookItem(lookData));
        }
        return downloadedLooks;
    }

    /**
     * Gathers the guid of every shop item supporting EDIT, querying the repository afresh on each
     * call.
     */
    private static Collection<String> getEditShopGuids() {
        final Collection<String> guids = new ArrayList<>();
        for(ShopItem item : ShopItemRepository.getItems(PanelDataCenter.SupportMode.EDIT)) {
            guids.add(item.getGuid());
        }
        return guids;
    }

    /**
     * Turns listings into expandable collection headers, each with one PremiumLookItem per sub
     * look and a trailing divider on every collection but the last; listings without sub items are
     * skipped. With premium access, a header reuses its first sub look's images when that look is
     * on the device, and otherwise cached listing metadata. Without access, metadata comes from
     * in-place items, falling back to promotion data. Several lookups block.
     */
    private static Collection<CollectionItem> buildCollectionItems(List<IAPListingHelper.ListingItem> promotionItems) {
        final Collection<CollectionItem> collectionItems = new ArrayList<>();
        for (IAPListingHelper.ListingItem item : promotionItems) {
            YMKPrimitiveData.LookData lookData = null;
            if (IAPInfo.getInstance().hasPremiumAccess()) {
                if (!CollectionUtils.isEmpty(item.getPayload().subItems)) {
                    YMKPrimitiveData.LookData firstLook = PanelDataCenter.findLook(item.getPayload().subItems.get(0).guid).blockingGet();
                    // When the first sub look is on the device, the header is assembled from it,
                    // and the downloaded flag records whether the whole collection is present.
                    if (!PanelDataCenter.needsDownload(firstLook.getGuid())) {
                        boolean selectCollection = MakeupCollectionDownloader.isCollectionDownloaded(item.getPayload().collectionGUID).blockingGet();
                        lookData = new YMKPrimitiveData.LookData(item.getPayload().collectionGUID,
                                        firstLook.getImageUrl(), firstLook.getPreviewUrl(), firstLook.getIconUrl(),
                                        firstLook.getExtraData(), new TemplateName(firstLook.getTemplateName()),
                                        YMKPrimitiveData.SourceType.MAKEUP_COLLECTION, !IAPInfo.getInstance().hasPremiumAccess());
                        lookData.setDownloaded(selectCollection);
                    } else {
                        lookData = TemplateUtils.createCollectionLook(item.getPayload(), IAPListingHelper.getCachedMetadata(item.getPayload().subItems.get(0).guid), !IAPInfo.getInstance().hasPremiumAccess());
                    }
                    CollectionItem collectionItem = new CollectionItem(lookData, item.getPayload());
                    for (IAPWebStoreHelper.SubItemInfo infoInner : item.getPayload().subItems) {
                        lookData = PanelDataCenter.findLook(infoInner.guid).blockingGet();
                        if (!PanelDataCenter.needsDownload(lookData.getGuid())) {
                            lookData.setDownloaded(true);
                        } else {
                            lookData = TemplateUtils.createPremiumLook(IAPListingHelper.getCachedMetadata(infoInner.guid), false);
                        }
                        collectionItem.addSubItem(new PremiumLookItem(lookData, item.getPayload().collectionGUID));
                    }
                    // indexOf compares listings, so only the last listing ends without a divider.
                    if (promotionItems.indexOf(item) != promotionItems.size() - 1) {
                        collectionItem.addSubItem(new DividerItem(YMKPrimitiveData.LookData.EMPTY));
                    }
                    collectionItems.add(collectionItem);
                }
            } else {
                if (!CollectionUtils.isEmpty(item.getPayload().subItems)) {
                    String firstSubItem = item.getPayload().subItems.get(0).guid;

                    // A listing whose first sub guid is empty stops the build: the collections
                    // made so far are returned, and later listings are dropped.
                    if (TextUtils.isEmpty(firstSubItem)) {
                        Log.e("LooksImageAdapter", "It's not expected. collectionGUID:" + item.getPayload().collectionGUID);
                        return collectionItems;
                    }

                    MakeupItemMetadata metadata = IAPInplaceHelper.getMetadata(firstSubItem);
                    if (metadata == MakeupItemMetadata.EMPTY) {
                        metadata = IAPPromotionHelper.getMetadata(item.getPayload().subItems.get(0).guid);
                    }

                    lookData = TemplateUtils.createCollectionLook(item.getPayload(), metadata, !IAPInfo.getInstance().hasPremiumAccess());
                    lookData.setDownloaded(true);

                    CollectionItem collectionItem = new CollectionItem(lookData, item.getPayload());

                    for (IAPWebStoreHelper.SubItemInfo infoInner : item.getPayload().subItems) {
                        MakeupItemMetadata metadataInner = IAPInplaceHelper.getMetadata(infoInner.guid);
                        if (metadataInner == MakeupItemMetadata.EMPTY) {
                            metadataInner = IAPPromotionHelper.getMetadata(infoInner.guid);
                        }
                        // Sub looks with metadata from neither source are left out of the
                        // collection.
                        if (metadataInner == MakeupItemMetadata.EMPTY) continue;
                        boolean selectCollection = MakeupCollectionDownloader.checkCollectionDownloaded(infoInner.guid).blockingGet();
                        lookData = TemplateUtils.createPremiumLook(metadataInner, false);
                        lookData.setDownloaded(selectCollection);
                        collectionItem.addSubItem(new PremiumLookItem(lookData, item.getPayload().collectionGUID));
                    }
                    if (promotionItems.indexOf(item) != promotionItems.size() - 1) {
                        collectionItem.addSubItem(new DividerItem(YMKPrimitiveData.LookData.EMPTY));
                    }
                    collectionItems.add(collectionItem);
                }

            }
        }
        return collectionItems;
    }

    /**
     * True when the guid belongs to one of the listings IAPListingHelper currently holds;
     * collapsed headers use it to decide on the shop button.
     */
    private static boolean isListedCollection(String collectionId) {
        for (IAPListingHelper.ListingItem item : IAPListingHelper.getListingItems()) {
            if (Objects.equals(item.getPayload().collectionGUID, collectionId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The context is cast to Activity for the image loader and, in binding and downloads, to
     * BaseFragmentActivity. The data set starts empty until setMode triggers the first load, while
     * the look-info fetch starts here.
     */
    public LooksImageAdapter(
            Context context,
            RecyclerView recyclerView,
            OnItemClickListener clickListener,
            OnItemLongClickListener longClickListener,
            ClickListenerFactory clickListenerFactory) {
        super(new ArrayList<>());
        this.context = context;
        this.activePosition = -1;
        this.imageCache = ActivityImageLoader.getInstance((Activity) context);
        this.recyclerView = recyclerView;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.clickThrottler = clickListenerFactory;
        fetchLookInfo();
    }

    /**
     * Includes the sub items of expanded collections, so it can exceed getBaseCount.
     */
    @Override
    public int getItemCount() {
        return countItems();
    }

    /**
     * Maps an adapter position to the index in the base list and, for an expanded collection,
     * the index of the sub item (-1 otherwise).
     */
    private Pair<Integer, Integer> findSectionPosition(int pos) {
        int totalCount = 0;

        for (int i = 0; i < getBaseCount(); ++i) {
            // Only base indexes 1 through collectionItems.size() can hold collection headers,
            // because loading puts them right after the original look.
            if (!CollectionUtils.isEmpty(collectionItems) && i > 0 && i <= collectionItems.size()) {
                LookItem look = frontLooks.get(i);
                if (look instanceof CollectionItem) {
                    CollectionItem collectionItem = (CollectionItem) look;
                    // A header row and its sub rows share one check. With a header at position 1,
                    // expanded with 3 sub items, totalCount is 1 here: pos 1 gives child -1 (the
                    // header), and pos 2 to 4 give children 0 to 2. Pos 5 falls through, and
                    // totalCount grows to 4 and then 5, matching the next base item.
                    if (collectionItem.getExpandedCount() + totalCount >= pos) {
                        return new Pair<>(i, pos - totalCount - 1);
                    }
                    totalCount += collectionItem.getExpandedCount();
                }
            }
            if (totalCount == pos) {
                return new Pair<>(i, -1);
            }
            ++totalCount;
        }

        // A position past the last row maps to (-1, -1).
        return new Pair<>(-1, -1);
    }

    /**
     * Negative or failing positions yield a fresh item holding the empty look. A group index
     * beyond frontLooks is offset first into deletableLooks, then into defaultLooks.
     */
    public LookItem getItem(int position) {
        LookItem droidLook = new LookItem(YMKPrimitiveData.LookData.EMPTY);
        if (position < 0) {
            return droidLook;
        }
        try {
            final Pair<Integer, Integer> sectionInfo = findSectionPosition(position);
            final int groupPosition = sectionInfo.first;
            final int childPosition = sectionInfo.second;
            // An unmapped position has group -1, which passes this test and throws in get; the
            // catch below turns that into the empty look.
            if (groupPosition < frontLooks.size()) {
                if (childPosition > -1) {
                    return ((CollectionItem) frontLooks.get(groupPosition)).getSubItems().get(childPosition);
                } else {
                    return frontLooks.get(groupPosition);
                }
            } // Front looks
            else if (groupPosition - frontLooks.size() < deletableLooks.size()) {
                return deletableLooks.get(groupPosition - frontLooks.size());
            } // Deletable looks
            else if (groupPosition - frontLooks.size() - deletableLooks.size() < defaultLooks.size()) {
                return defaultLooks.get(groupPosition - frontLooks.size() - deletableLooks.size());
            } // Default looks
        } catch (Throwable t) {
            Log.d("LooksImageAdapter", "", t);
            return droidLook;
        }
        return droidLook;
    }

    /**
     * Flat concatenation in section order, without expanded sub items; this is the list passed to
     * updateDataSet.
     */
    public List<LookItem> getAllLooks() {
        @SuppressWarnings("unchecked") List<LookItem> looks = new ArrayList<>();
        looks.addAll(frontLooks);
        looks.addAll(deletableLooks);
        looks.addAll(defaultLooks);
        return looks;
    }

    /**
     * Returns the adapter's own list, so changes made through it change the adapter.
     */
    public List<LookItem> getCollectionItems() {
        return collectionItems;
    }

    /**
     * Changing mode drops the active row and starts a full reload.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        this.activePosition = -1;
        startLoadTask();
    }

    public void setTouchListener(OnItemTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Adds the expanded count of each front look whose guid matches a collection item. Example: 1
     * original, 1 collection expanded with 3 looks, 2 deletable and 4 default looks give 8 base
     * rows plus 3, so 11.
     */
    public int countItems() {
        int count = frontLooks.size() + deletableLooks.size() + defaultLooks.size();
        for(int i = 0; i < frontLooks.size(); i ++) {
            for (LookItem collectionItem : collectionItems) {
                if ((Objects.equals(collectionItem.lookData.getGuid(), frontLooks.get(i).lookData.getGuid()))) {
                    count += ((CollectionItem) collectionItem).getExpandedCount();
                }
            }
        }
        return count;
    }

    /**
     * Base rows only, ignoring any expanded sub items.
     */
    public int getBaseCount() {
        return frontLooks.size() + deletableLooks.size() + defaultLooks.size();
    }

    /**
     * Deletable looks plus downloaded front looks; buildLooks compares this with its own count to
     * decide whether collections must be rebuilt.
     */
    private int countPremiumItems() {
        int count = deletableLooks.size();
        for (LookItem look : frontLooks) {
            if (look.getLookData().isDownloaded()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Every position reports -1, so rows carry no stable ids.
     */
    @Deprecated
    @Override
    public long getItemId(int position) {
        return -1;
    }

    public YMKPrimitiveData.LookData getLookData(int position) {
        LookItem item = getItem(position);
        return item != null ? item.lookData : YMKPrimitiveData.LookData.EMPTY;
    }

    public String getGuid(int position) {
        final LookItem item = getItem(position);
        return item == null ? null : item.lookData.getGuid();
    }

    /**
     * One row for one look. Rows are equal when their guids match, so list lookups such as indexOf
     * treat two items with the same guid as the same look.
     */
    public static class LookItem extends AbstractFlexibleItem<LookItemViewHolder> {

        private final YMKPrimitiveData.LookData lookData;

        private LookItem(YMKPrimitiveData.LookData lookData) {
            this.lookData = lookData;
        }

        public String getGuid() {
            return lookData.getGuid();
        }

        public YMKPrimitiveData.LookData getLookData() {
            return lookData;
        }

        /**
         * Guids are compared with TextUtils.equals, so two items whose guids are both null also
         * count as equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof LookItem) {
                LookItem otherItem = (LookItem) obj;
                return TextUtils.equals(lookData.getGuid(), otherItem.lookData.getGuid());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(lookData);
        }

        /**
         * Quick launch picks the consultation layout for plain looks; the subclasses below
         * override this with their own layouts.
         */
        @Override
        public int getLayoutRes() {
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                return R.layout.view_item_look_consultation;
            } else {
                return R.layout.view_item_look;
            }
        }

        /**
         * Builds the holder with the adapter's context; any adapter other than LooksImageAdapter
         * is rejected.
         */
        @Override
        public LookItemViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            if (!(adapter instanceof LooksImageAdapter)) {
                throw new IllegalArgumentException("Incompatible adapter! Need "
                        + LooksImageAdapter.class.getSimpleName()
                        + " but get "
                        + adapter.getClass().getSimpleName());
            }
            LooksImageAdapter looksImageAdapter = (LooksImageAdapter) adapter;
            return new LookItemViewHolder(looksImageAdapter.context, view, adapter);
        }

        /**
         * Resets and fills a recycled holder from the look at the position. Listeners capture the
         * position bound now, and subclasses call this first, then add their own state.
         */
        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, LookItemViewHolder holder, int position, List<Object> payloads) {
            if (!(adapter instanceof LooksImageAdapter)) {
                throw new IllegalArgumentException("Incompatible adapter! Need "
                        + LooksImageAdapter.class.getSimpleName()
                        + " but get "
                        + adapter.getClass().getSimpleName());
            }
            LooksImageAdapter looksImageAdapter = (LooksImageAdapter) adapter;

            // The quick-click button is wired only in quick launch.
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                holder.setOnQuickClickListener(view -> onQuickClick(looksImageAdapter, position, view));
            }

            // Clicks pass through the adapter's ClickListenerFactory before reaching the click
            // listener.
            holder.itemView.setOnClickListener(looksImageAdapter.clickThrottler.wrap(view -> onClick(looksImageAdapter, position, view)));
            holder.itemView.setOnLongClickListener(view -> onLongClick(looksImageAdapter, position, view));
            holder.itemView.setActivated(position == looksImageAdapter.activePosition);
            // Outside quick launch, the wrapped click listener set just above is replaced by a
            // no-op, so taps reach the adapter only through touchListener.
            if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                holder.itemView.setOnTouchListener((view, event) -> onTouch(looksImageAdapter, position, view, event));
                holder.itemView.setOnClickListener(view -> ignoreClick(view));
            }

            final YMKPrimitiveData.LookData look = looksImageAdapter.getLookData(position);
            Log.info("LooksImageAdapter", "LooksImageAdapter getView(...) information, position=" + position
                    + ", frontSpecialLooks.size() = " + looksImageAdapter.frontLooks.size()
                    + ", defaultLooks.size() = " + looksImageAdapter.defaultLooks.size()
                    + ", deletableLooks.size() = " + looksImageAdapter.deletableLooks.size());

            final String guid = look.getGuid();
            // The previous binding's state is cleared before the branches below set it, since
            // holders are recycled.
            holder.setMarked(false);
            holder.setRemovable(looksImageAdapter.isRemovable(position));
            holder.resetState();

            String imageUrl = looksImageAdapter.getLookData(position).getImageUrl();

            // Four image paths: the original look, thumbnail metadata, in-place metadata with shop
            // link and download progress, or a plain image URL loaded through the activity's
            // cache.
            if (looksImageAdapter.isOriginalPosition(position)) {
                holder.showOriginal();
                holder.setDownloadIconVisible(false);
            } else if (looksImageAdapter.getLookData(position).hasThumbnailMetadata()) {
                try {
                    final MakeupItemMetadata itemMetadata = new MakeupItemMetadata(looksImageAdapter.getLookData(position).getRawMetadata());
                    holder.loadMetadataImage(itemMetadata, PanelDataCenter.ImageType.THUMBNAIL);
                    // The status is visible unless the metadata is marked hidden, and shows
                    // whether the look is downloaded.
                    holder.setStatus(itemMetadata.isHidden() ? false : true, looksImageAdapter.getLookData(position).isDownloaded());
                } catch (JSONException | ParseException e) {
                    Log.e("LooksImageAdapter", "", e);
                }
            } else if (looksImageAdapter.getLookData(position).hasInplaceMetadata()) {
                try {
                    if (look.getRawMetadata() != null) {
                        final MakeupItemMetadata itemMetadata = new MakeupItemMetadata(look.getRawMetadata());
                        holder.setStatus(itemMetadata.isHidden() ? false : true, looksImageAdapter.getLookData(position).isDownloaded());
                        holder.loadMetadataImage(itemMetadata, PanelDataCenter.ImageType.INPLACE);
                        holder.setShopUri(ShopItemRepository.isShopItem(guid) ? ShopItemRepository.getLinkUri(guid) : null);
                        holder.setShopVisible(canShowShop(holder, guid));

                        // A running download for this look shows progress; downloadingGuids makes
                        // sure trackDownload subscribes only once per guid.
                        final NetworkTask task = DownloadTasks.find(DownloadKey.LookKey.create(guid));
                        if (task != null) {
                            holder.showProgress();
                            if (!looksImageAdapter.downloadingGuids.contains(guid)) {
                                looksImageAdapter.trackDownload(task, itemMetadata);
                            }
                        }
                    } else {
                        Log.warn("LooksImageAdapter", "getRawMetadata is null. "
                                + "Look name : " + look.getName() + " "
                                + "Look guid : " + guid + " "
                                + "index : " + position, new NotAnError());
                    }

                } catch (JSONException | ParseException e) {
                    Log.e("LooksImageAdapter", "", e);
                }
            } else {
                holder.loadUrlImage(looksImageAdapter.imageCache, imageUrl);
                holder.setDownloadIconVisible(false);
                holder.setShopUri(ShopItemRepository.isShopItem(guid) ? ShopItemRepository.getLinkUri(guid) : null);
                holder.setShopVisible(false);
            }

            // Selected user looks get a mask, outside quick launch only.
            holder.setMaskVisible(looksImageAdapter.shouldHide(guid));

            final String name = PanelDataCenter.getDisplayName(look);
            holder.setName(name);

            // Without premium access the badge is neither shown nor hidden here.
            if (IAPInfo.getInstance().hasPremiumAccess()) {
                if (looksImageAdapter.getLookType() == PanelDataCenter.LookType.PREMIUM) {
                    holder.showPremiumBadge();
                } else {
                    holder.hidePremiumBadge();
                }
            }

            final BaseFragmentActivity activity = (BaseFragmentActivity) looksImageAdapter.context;
            // The display name is read from the database on the io scheduler and delivered on the
            // main thread. The subscription is bound to the activity lifecycle and stored with its
            // disposables, and errors are ignored.
            final Single<String> displayNameHold = Single
                    .fromCallable((Callable<String>) () -> loadDisplayName(guid))
                    .subscribeOn(Schedulers.io())
                    .compose(RxHangUpSingle.bindTo(ActivityUtils.getLifecycleSource((Activity) looksImageAdapter.context)))
                    .observeOn(AndroidSchedulers.mainThread());
            activity.addDisposable(displayNameHold.subscribe((Consumer<String>) holder::setDisplayName, RxSchedulers.IGNORE_ERROR));

            // Looks with a how-to use the consultation rules in quick launch; every other case
            // uses the active-look rules.
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() && ConsultationLookHowToUnit.hasHowTo(guid)) {
                looksImageAdapter.bindConsultationState(holder, position);
            } else {
                looksImageAdapter.bindActiveState(holder, position);
            }

            holder.setFavorite(looksImageAdapter.isFavorite(position));
        }

        private static void onQuickClick(LooksImageAdapter adapter, int position, View view) {
            adapter.quickClickListener.onItemClick(view, position);
        }

        private static void onClick(LooksImageAdapter adapter, int position, View view) {
            adapter.clickListener.onItemClick(view, position);
        }

        private static boolean onLongClick(LooksImageAdapter adapter, int position, View view) {
            return adapter.longClickListener.onItemLongClick(view, position);
        }

        private static boolean onTouch(LooksImageAdapter adapter, int position, View view, MotionEvent event) {
            return adapter.touchListener.onTouch(view, event, position);
        }

        private static void ignoreClick(View view) {
            // ignore
        }

        /**
         * Finds the look set by guid and returns its makeup item's name; an empty string when
         * either record is missing.
         */
        private static String loadDisplayName(String lookGuid) throws Exception {
            String displayName = "";
            SQLiteDatabase db = AppContext.getDatabase();
            LookSetInfo lookSet = LookSetDao.findByGuid(db, lookGuid);
            if (lookSet != null) {
                MakeupItemMetadata metadata = MakeupItemDao.query(db, lookSet.getMakeupGuid());
                if (metadata != null) {
                    displayName = metadata.getName();
                }
            }
            return displayName;
        }

        /**
         * Overridden by CollectionItem; buildLooks uses it to drop old headers.
         */
        public boolean isCollection() {
            return false;
        }

        public boolean isPremiumLook() {
            return false;
        }

    }

    /**
     * Expandable header for a makeup collection; while it is expanded, its sub items take the
     * positions right after it.
     */
    public static class CollectionItem extends LookItem implements IExpandable<LookItemViewHolder, LookItem> {

        private boolean expanded;
        private final List<LookItem> subItems = new ArrayList<>();
        private final IAPWebStoreHelper.Payload payload;

        private CollectionItem(YMKPrimitiveData.LookData lookData, IAPWebStoreHelper.Payload payload) {
            super(lookData);
            this.payload = payload;
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }

        @Override
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        @Override
        public List<LookItem> getSubItems() {
            return subItems;
        }

        void addSubItem(LookItem lookItem) {
            subItems.add(lookItem);
        }

        /**
         * Sub items count toward positions only while the header is expanded.
         */
        int getExpandedCount() {
            return isExpanded() ? subItems.size() : 0;
        }

        @Override
        public int getExpansionLevel() {
            return 0;
        }

        @Override
        public boolean isCollection() {
            return true;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.view_item_collection;
        }

        /**
         * Runs the common binding first, then shows the back control and hides the indicator while
         * expanded, and draws the header image from metadata or its URL.
         */
        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, LookItemViewHolder holder, int position, List<Object> payloads) {
            super.bindViewHolder(adapter, holder, position, payloads);
            LooksImageAdapter looksImageAdapter = (LooksImageAdapter) adapter;
            final YMKPrimitiveData.LookData look = looksImageAdapter.getLookData(position);
            Log.info("LooksImageAdapter", "LooksImageAdapter getView(...) information, position=" + position
                    + ", frontSpecialLooks.size() = " + looksImageAdapter.frontLooks.size()
                    + ", defaultLooks.size() = " + looksImageAdapter.defaultLooks.size()
                    + ", deletableLooks.size() = " + looksImageAdapter.deletableLooks.size());

            holder.itemView.findViewById(R.id.backCollection).setVisibility(isExpanded() ? View.VISIBLE : View.GONE);
            holder.setIndicatorVisibility(isExpanded() ? View.GONE : View.VISIBLE);

            String lookGuid = look.getGuid();
            try {
                if (look.getRawMetadata() != null) {
                    final MakeupItemMetadata itemMetadata = new MakeupItemMetadata(look.getRawMetadata());
                    holder.loadMetadataImage(itemMetadata, PanelDataCenter.ImageType.INPLACE);
                } else {
                    String imageUrl = look.getImageUrl();
                    holder.loadUrlImage(looksImageAdapter.imageCache, imageUrl);
                }

                holder.setStatus(true, true);
                // Shop button only for users without premium access, on a collapsed header whose
                // collection is currently listed.
                holder.setShopVisible(!IAPInfo.getInstance().hasPremiumAccess() && !isExpanded() && isListedCollection(lookGuid));
            } catch (Throwable e) {
                Log.e("LooksImageAdapter", "error", e);
            }
        }

        public IAPWebStoreHelper.Payload getPayload() {
            return payload;
        }
    }

    /**
     * A look inside a collection, remembering the guid of the collection it came from.
     */
    public static class PremiumLookItem extends LookItem {

        private final String collectionGuid;

        private PremiumLookItem(YMKPrimitiveData.LookData lookData, String collectionGuid) {
            super(lookData);
            this.collectionGuid = collectionGuid;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.view_item_premium_look;
        }

        @Override
        public boolean isPremiumLook() {
            return true;
        }

        public String getCollectionGuid() {
            return collectionGuid;
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, LookItemViewHolder holder, int position, List<Object> payloads) {
            super.bindViewHolder(adapter, holder, position, payloads);
            LooksImageAdapter looksImageAdapter = (LooksImageAdapter) adapter;

            // The shop button shows only on the active row and only without premium access.
            holder.itemView.findViewById(R.id.shopButton).setVisibility(!IAPInfo.getInstance().hasPremiumAccess()
                    && position == looksImageAdapter.activePosition ? View.VISIBLE : View.GONE);
            final YMKPrimitiveData.LookData look = looksImageAdapter.getLookData(position);

            Log.info("LooksImageAdapter", "LooksImageAdapter getView(...) information, position=" + position
                    + ", frontSpecialLooks.size() = " + looksImageAdapter.frontLooks.size()
                    + ", defaultLooks.size() = " + looksImageAdapter.defaultLooks.size()
                    + ", deletableLooks.size() = " + looksImageAdapter.deletableLooks.size());

            try {
                if (look.getRawMetadata() != null) {
                    final MakeupItemMetadata itemMetadata = new MakeupItemMetadata(look.getRawMetadata());
                    holder.loadMetadataImage(itemMetadata, PanelDataCenter.ImageType.INPLACE);
                } else {
                    String imageUrl = look.getImageUrl();
                    holder.loadUrlImage(looksImageAdapter.imageCache, imageUrl);
                }

                holder.setStatus(true, look.isDownloaded());
                // While a collection download runs, the first payload is read as a fraction and
                // shown as a percentage: 0.375 becomes 37. With no payload, the read throws and
                // the catch below only logs it.
                if (MakeupCollectionDownloader.getDownloadTask(getGuid()) != null) {
                    holder.showProgress();
                    double progress = ((Double) payloads.get(0))*100;
                    holder.setProgress((int) progress);
                }
            } catch (Throwable e) {
                Log.e("LooksImageAdapter", "error", e);
            }
        }
    }

    /**
     * Separator row between collections, or between collections and saved looks; it carries the
     * empty look.
     */
    public static class DividerItem extends LookItem {


        private DividerItem(YMKPrimitiveData.LookData lookData) {
            super(lookData);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.view_item_divider;
        }
    }

    /**
     * The three lists that loadLooks produces and setData applies.
     */
    public static class LooksData {
        final List<LookItem> frontLooks;
        final List<LookItem> deletableLooks;
        final List<LookItem> collectionItems;

        LooksData(List<LookItem> frontLooks,
                  List<LookItem> deletableLooks,
                  List<LookItem> collectionItems) {
            this.frontLooks = frontLooks;
            this.deletableLooks = deletableLooks;
            this.collectionItems = collectionItems;
        }
    }

    /**
     * Replaces the front, deletable and collection lists; the default looks stay, and nothing is
     * notified here.
     */
    public void setData(LooksData data) {

        frontLooks.clear();
        frontLooks.addAll(data.frontLooks);
        deletableLooks.clear();
        deletableLooks.addAll(data.deletableLooks);
        collectionItems.clear();
        collectionItems.addAll(data.collectionItems);
    }

    /**
     * With no mode, or while a per-language look is shown, the current lists themselves are
     * wrapped as they are. Otherwise the mode's saved guids are rebuilt on whatever scheduler the
     * returned Single runs.
     */
    public Single<LooksData> loadLooks(boolean forceDownload) {
        if (mode == null || usingPremiumSource) {
            return Single.just(new LooksData(frontLooks, deletableLooks, collectionItems));
        }
        return mode.loadGuids().map(guids -> buildLooks(forceDownload, guids));
    }

    /**
     * Saved guids are prepended one by one, so [a, b, c] becomes c, b, a. Guids already in
     * userLooks are skipped, and so are edit-shop guids in NATURAL mode.
     */
    private LooksData buildLooks(boolean forceDownload, List<String> guids) throws Exception {
        List<LookItem> looksToAdd = new ArrayList<>();
        boolean containsSame;

        for (String lookGuid : guids) {
            YMKPrimitiveData.LookData look = PanelDataCenter.getLook(lookGuid);
            containsSame = false;
            for (int j = 0; j < userLooks.size(); j++) {
                if (userLooks.get(j).lookData.getGuid().equals(look.getGuid())) {
                    containsSame = true;
                    break;
                }
            }

            if (!containsSame) {
                if (!(getEditShopGuids().contains(lookGuid) && mode == Mode.NATURAL)) {
                    looksToAdd.add(0, new LookItem(look));
                }
            }
        }

        // Working copy, so the current collections stay as they are unless the premium branch
        // replaces them.
        List<LookItem> collectionItemsCopy = new ArrayList<>(collectionItems);

        // Prepending from the last user look to the first keeps userLooks' own order at the head:
        // [u1, u2] before c, b, a gives u1, u2, c, b, a.
        for (int i = 0; i < userLooks.size(); ++i) {
            looksToAdd.add(0, userLooks.get(userLooks.size() - i - 1));
        }

        // Premium panels rebuild their collections when forced, or when saved looks plus
        // downloaded collections no longer equal countPremiumItems. Example: 5 saved looks and 2
        // downloaded collections give 7, and if countPremiumItems also gives 7, the current
        // collections are reused.
        if (getLookType() == PanelDataCenter.LookType.PREMIUM) {
            List<String> priority = PreferenceHelper.getCollectionOrder();
            final List<IAPListingHelper.ListingItem> sortedListedItems = (List<IAPListingHelper.ListingItem>) mode.loadPurchasedItems().blockingGet();
            // Same order as compareByCollectionOrder: collections missing from the saved order
            // come first.
            Collections.sort(sortedListedItems, (o1, o2) -> {
                if (priority.indexOf(o1.getPayload().collectionGUID) < priority.indexOf(o2.getPayload().collectionGUID)) {
                    return -1;
                } else if (priority.indexOf(o1.getPayload().collectionGUID) > priority.indexOf(o2.getPayload().collectionGUID)) {
                    return 1;
                } else {
                    return 0;
                }
            });

            int realItemSize = looksToAdd.size();

            for (IAPListingHelper.ListingItem item : sortedListedItems) {
                if (MakeupCollectionDownloader.isCollectionDownloaded(item.getPayload().collectionGUID).blockingGet()) {
                    realItemSize++;
                }
            }

            if (realItemSize != countPremiumItems() || forceDownload) {
                Collection<CollectionItem> collectionItemsUpdate = buildCollectionItems(sortedListedItems);

                collectionItemsCopy.clear();
                collectionItemsCopy.addAll(collectionItemsUpdate);
            }
        }
        Iterable<LookItem> curFrontLooks = new ArrayList<>(frontLooks);
        boolean hasPutCollections = false;
        List<LookItem> newFrontLooks = new ArrayList<>();
        // In PREMIUM, the original look is followed by the collections and, when there are both
        // collections and saved looks, a divider; old headers after that point are dropped. Recent
        // shop items and old PREMIUM dividers are dropped too, and the remaining front looks keep
        // their order.
        for (LookItem frontItem : curFrontLooks) {
            if (hasPutCollections && frontItem.isCollection()) {
                continue;
            }

            if (Objects.equals(frontItem.getGuid(), "default_original_looks") && getLookType() == PanelDataCenter.LookType.PREMIUM) {
                newFrontLooks.add(frontItem);
                newFrontLooks.addAll(collectionItemsCopy);
                if (!CollectionUtils.isEmpty(collectionItemsCopy) && !CollectionUtils.isEmpty(looksToAdd))
                    newFrontLooks.add(new DividerItem(YMKPrimitiveData.LookData.EMPTY));
                hasPutCollections = true;
                continue;
            }
            if (!ShopItemRepository.isRecent(frontItem.lookData.getGuid()) && !isPremiumItem(frontItem)) {
                newFrontLooks.add(frontItem);
            }
        }

        return new LooksData(newFrontLooks, looksToAdd, collectionItemsCopy);
    }

    /**
     * True only for a divider while the panel shows PREMIUM looks, so buildLooks drops old
     * dividers there.
     */
    private boolean isPremiumItem(LookItem item) {
        return item instanceof DividerItem && getLookType() == PanelDataCenter.LookType.PREMIUM;
    }

    public boolean isSelectedAt(int position) {
        return isSelected(getLookData(position).getGuid());
    }

    private boolean isSelected(String lookGuid) {
        return selectedGuids.contains(lookGuid);
    }

    /**
     * Masks selected user looks only outside quick launch.
     */
    private boolean shouldHide(String lookGuid) {
        return !QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() && isSelected(lookGuid);
    }

    /**
     * Adds a guid once; repeated calls keep a single entry.
     */
    public void addSelected(String lookGuid) {
        if (!selectedGuids.contains(lookGuid)) selectedGuids.add(lookGuid);
    }

    public void removeSelected(String lookGuid) {
        selectedGuids.remove(lookGuid);
    }

    public boolean isFavorite(int position) {
        return getLookData(position).isFavorite();
    }

    /**
     * Only downloaded looks change; others are ignored. The flag is set on the in-memory look and
     * saved through PanelDataCenter.
     */
    public void setFavorite(int position, boolean isFavorite) {
        YMKPrimitiveData.LookData look = getLookData(position);
        if (look.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD) {
            look.setFavorite(isFavorite);
            PanelDataCenter.setFavorite(look, isFavorite);
        }
    }

    /**
     * Only collection headers change, and only when the flag differs. The change is synced through
     * IAPListingHelper, stored with the activity's disposables, with errors ignored.
     */
    public void setCollectionFavorite(int position, boolean isFavorite) {
        YMKPrimitiveData.LookData look = getLookData(position);
        if (look.getSourceType() == YMKPrimitiveData.SourceType.MAKEUP_COLLECTION) {
            if (look.isFavorite() != isFavorite) {
                look.setFavorite(isFavorite);
                ((BaseFragmentActivity) context).addDisposable(IAPListingHelper.syncFavorite(look.getGuid())
                        .subscribe(Functions.emptyConsumer(), RxSchedulers.IGNORE_ERROR));
            }
        }
    }

    /**
     * Removable only in quick launch, while the collection is open, for a purchasable look.
     */
    private boolean isRemovable(int position) {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() && isCollectionOpen() && isPurchasable(position);
    }

    private static boolean canShowShop(LookItemViewHolder holder, String guid) {
        return !holder.isShopHidden() && ShopItemRepository.isShopItem(guid);
    }

    public void setCollectionOpen(boolean isCollectionOpen) {
        this.collectionOpen = isCollectionOpen;
        notifyDataSetChanged();
    }

    public boolean isCollectionOpen() {
        return collectionOpen;
    }

    public boolean hasDeletable() {
        return deletableLooks.size() > 0;
    }

    /**
     * True for any built-in look (DEFAULT source), wherever it sits in the list.
     */
    public boolean isFirstPosition(int position) {
        return getLookData(position).getSourceType() == YMKPrimitiveData.SourceType.DEFAULT;
    }

    public boolean isCustomLook(int position) {
        return getLookData(position).getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
    }

    /**
     * In-place looks count once downloaded, collection headers never, and everything else unless
     * it is a built-in look.
     */
    public boolean isPurchasable(int position) {
        YMKPrimitiveData.LookData look = getLookData(position);
        if (look.hasInplaceMetadata()) {
            return look.isDownloaded();
        } else if (look.getSourceType() == YMKPrimitiveData.SourceType.MAKEUP_COLLECTION){
            return false;
        } else {
            return !isFirstPosition(position);
        }
    }

    /**
     * Unlike activateItem, it moves the position without redrawing, changing the remembered
     * selection or calling the listener.
     */
    public void setActivePosition(int position) {
        if (this.activePosition != position) {
            this.activePosition = position;
        }
    }

    /**
     * Remembers the guid (null for a negative position) and redraws only when the position
     * changes. It always reports the active look's guid; with no active row, that is the empty
     * look's guid.
     */
    public void activateItem(int position) {
        selectedLookGuid = position < 0 ? null : getGuid(position);
        if (this.activePosition != position) {
            this.activePosition = position;
            notifyDataSetChanged();
        }

        if (activatedListener != null)
            activatedListener.onItemActivated(getActiveLook().getGuid());
    }

    public int getActivePosition() {
        return activePosition;
    }

    /**
     * Whether a look activated by the user is still remembered as the selection.
     */
    public boolean hasSelection() {
        return !TextUtils.isEmpty(selectedLookGuid);
    }

    /**
     * False forgets the selection; true takes the active look as the selection.
     */
    public void setHasSelection(boolean hasSelection) {
        selectedLookGuid = hasSelection && activePosition >= 0 ? getGuid(activePosition) : null;
    }

    /**
     * Whether the selected look is in the list shown.
     */
    public boolean isSelectionVisible() {
        return hasSelection() && indexOfGuid(selectedLookGuid) != -1;
    }

    /**
     * Looks kept on the device rather than bought or downloaded: the built-in ones and the user's
     * own.
     */
    public boolean isLocalLook(int position) {
        final YMKPrimitiveData.SourceType source = getLookData(position).getSourceType();
        return source == YMKPrimitiveData.SourceType.DEFAULT || source == YMKPrimitiveData.SourceType.CUSTOM;
    }

    /**
     * The premium and lock state of the look at the position; null for a position outside the
     * list.
     */
    public LookStatus getLookStatus(int position) {
        // getItemCount includes expanded sub items, so positions inside an open collection are
        // accepted.
        if (position < 0 || position >= getItemCount()) {
            return null;
        }
        final LookItem item = getItem(position);
        final YMKPrimitiveData.LookData look = item.getLookData();
        final boolean premium = item.isPremiumLook()
                || look.getSourceType() == YMKPrimitiveData.SourceType.MAKEUP_PREMIUM
                || look.getSourceType() == YMKPrimitiveData.SourceType.MAKEUP_COLLECTION;
        // A premium look is locked while it is paid for and not unlocked.
        final boolean locked = premium && Boolean.TRUE.equals(look.isPaid()) && !Boolean.TRUE.equals(look.isUnlocked());
        return new LookStatus(premium, locked);
    }

    /**
     * Whether a look belongs to the premium looks, and whether it is still locked.
     */
    public static final class LookStatus {
        private final boolean premium;
        private final boolean locked;

        LookStatus(boolean premium, boolean locked) {
            this.premium = premium;
            this.locked = locked;
        }

        public boolean isPremium() {
            return premium;
        }

        public boolean isLocked() {
            return locked;
        }
    }

    /**
     * With no active row, the -1 position resolves to the empty look.
     */
    public YMKPrimitiveData.LookData getActiveLook() {
        return getLookData(activePosition);
    }

    /**
     * -1 when no info is stored for the guid.
     */
    public long getLookVersion(String lookGuid) {
        MakeupDataResponse.MakeupDataEntry entry = lookInfoMap.get(lookGuid.toLowerCase());
        return entry != null ? entry.version : -1;
    }

    /**
     * Uri.EMPTY when no info is stored or its URL is empty.
     */
    public Uri getLookUri(String lookGuid) {
        MakeupDataResponse.MakeupDataEntry entry = lookInfoMap.get(lookGuid.toLowerCase());
        return entry != null && !TextUtils.isEmpty(entry.url) ? Uri.parse(entry.url) : Uri.EMPTY;
    }

    public boolean hasLook(String lookGuid) {
        return lookInfoMap.containsKey(lookGuid.toLowerCase());
    }

    /**
     * Skipped in quick launch. When the future succeeds, the result is merged into lookInfoMap; a
     * failure leaves the map as it was.
     */
    private void fetchLookInfo() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) return;

        FutureHelper.addCallback(MakeupImageUtils.fetchMakeupData(), new FutureCallbackAdapter() {
            @Override
            public void onSuccess(Object result) {
                // noinspection unchecked
                cacheLookInfo((Map<String, MakeupDataResponse.MakeupDataEntry>) result);
            }

            @Override
            public void onFailure(Throwable t) {

            }

            public void cacheLookInfo(Map<String, MakeupDataResponse.MakeupDataEntry> lookInfo) {
                if (lookInfo != null) {
                    lookInfoMap.putAll(lookInfo);
                }
            }
        });
    }

    /**
     * Linear scan over every adapter position, including expanded sub items, calling getGuid for
     * each; -1 when the guid is absent.
     */
    public int indexOfGuid(String lookGuid) {
        for (int i = 0; i < countItems(); i++) {
            String curLookGuid = getGuid(i);
            if (curLookGuid.equals(lookGuid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans the flattened lists and calls fetchLookInfo at the first item that is null or whose
     * lowercased guid is already a key in lookInfoMap, at most once per call.
     */
    private void refreshIfMissing() {
        List<LookItem> looks = getAllLooks();
        for (int i = 0 ; i < looks.size(); i++) {
            if (looks.get(i) == null || lookInfoMap.containsKey(looks.get(i).getLookData().getGuid().toLowerCase())) {
                fetchLookInfo();
                break;
            }
        }
    }

    /**
     * The how-to shows only on the active row, outside lite mode, when look info knows the guid;
     * other rows hide it and reset its expanded and highlighted state.
     */
    private void bindActiveState(LookItemViewHolder holder, int position) {
        if (isActiveLookVisible(position)) {
            holder.setHowToVisible(true);
        } else {
            holder.setHowToVisible(false);
            holder.setHowToExpanded(false);
            holder.setHowToHighlighted(false);
        }
    }

    /**
     * Same reset as bindActiveState, but visibility comes from the consultation how-to for the
     * active row.
     */
    private void bindConsultationState(LookItemViewHolder holder, int position) {
        if (isConsultationVisible(position)) {
            holder.setHowToVisible(ConsultationLookHowToUnit.hasHowTo(getLookData(position).getGuid()));
        } else {
            holder.setHowToVisible(false);
            holder.setHowToExpanded(false);
            holder.setHowToHighlighted(false);
        }
    }
    private boolean isActiveLookVisible(int position) {
        return !Globals.getInstance().isLiteMode() &&
                position == getActivePosition() &&
                hasLook(getLookData(position).getGuid());

    }

    private boolean isConsultationVisible(int position) {
        return position == getActivePosition() && ConsultationLookHowToUnit.hasHowTo(getLookData(position).getGuid());
    }

    public static void setPendingPosition(int position) {
        sPendingPosition = position;
    }

    /**
     * The same answer for every position; setSelectable switches all rows at once.
     */
    @Override
    public boolean isSelectable(int position) {
        return itemsSelectable;
    }

    public void setSelectable(boolean selectable) {
        itemsSelectable = selectable;
    }

    @FunctionalInterface
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @FunctionalInterface
    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    /**
     * Position 0 is the original look, which every load places first.
     */
    public boolean isOriginalPosition(int position) {
        return position == 0;
    }

    /**
     * Per-panel data sources: each mode supplies its saved guids, built-in defaults, listings, an
     * emptiness check, its look type and whether its tab shows a red dot.
     */
    public enum Mode {
        NATURAL("natural") {
            @Override
            protected PanelDataCenter.LookType getLookType() {
                return PanelDataCenter.LookType.NATURAL;
            }

            @Override
            public Single<Boolean> checkEmpty() {
                // Empty only when both the default and the downloaded lists are empty.
                return loadDefaultGuids().zipWith(loadGuids(), (defaultGuids, panelGuids) -> bothEmpty(defaultGuids, panelGuids));
            }

            @Override
            protected Single<List<String>> loadDefaultGuids() {
                return PanelDataCenter.loadGuids(ImmutableList.of(getLookType().getTypeName()), supportedModes, YMKPrimitiveData.SourceType.DEFAULT);
            }

            // The look-list flag is read when the Single is subscribed. When enabled, its stored
            // guids are used; otherwise the downloaded looks of the natural and BC_DOWNLOAD types
            // that support ALL or EDIT.
            @Override
            public Single<List<String>> loadGuids() {
                return Single
                        .fromCallable((Callable<Boolean>) () -> loadEnabledFlag())
                        .flatMap((Function<Boolean, SingleSource<? extends List<String>>>) enabled -> resolveLooks(enabled));
            }

            // Premium users get no promotion listings here; others get the promotion listings.
            @Override
            public Single<Collection<IAPListingHelper.ListingItem>> loadPurchasedItems() {
                if (IAPInfo.getInstance().hasPremiumAccess()) {
                    return Single.fromCallable((Callable<Collection<IAPListingHelper.ListingItem>>) Collections::emptyList);
                }
                return Single.just(IAPPromotionHelper.getListingItems());
            }

            private SingleSource resolveLooks(Boolean enabled) throws Exception {
                if (enabled) {
                    return Single.just(!LookListPreference.getInstance().getGuids().isEmpty() ? LookListPreference.getInstance().getGuids() : Collections.emptyList());
                }
                return PanelDataCenter.loadGuids(ImmutableList.of(getLookType().getTypeName(), PanelDataCenter.LookType.BC_DOWNLOAD.getTypeName()), supportedModes, YMKPrimitiveData.SourceType.DOWNLOAD);
            }

            private Boolean loadEnabledFlag() throws Exception {
                return LookListPreference.getInstance().isEnabled();
            }

            private Boolean bothEmpty(List<String> systemWithGuids, List<String> downloadedWithGuids) throws Exception {
                return systemWithGuids.isEmpty() && downloadedWithGuids.isEmpty();
            }

            // Red dot until the seen flag is set, then only while the overlay reports new items
            // for the look category.
            @Override
            public boolean hasRedDot() {
                if (!PreferenceHelper.getBoolean("HAS_SET_SEEN_MAKEUP_LOOK_RED_ICON", false)) {
                    return true;
                }
                return LoadingOverlay.hasNewItems(MoreMakeupActivity.LOOK_CATEGORY, 1420059L);
            }
        },
        COSTUME("costume") {
            @Override
            protected PanelDataCenter.LookType getLookType() {
                return PanelDataCenter.LookType.COSTUME;
            }

            @Override
            public Single<Boolean> checkEmpty() {
                return loadDefaultGuids().zipWith(loadGuids(), (defaultGuids, panelGuids) -> bothEmpty(defaultGuids, panelGuids));
            }

            @Override
            protected Single<List<String>> loadDefaultGuids() {
                return PanelDataCenter.loadGuids(ImmutableList.of(getLookType().getTypeName()), supportedModes, YMKPrimitiveData.SourceType.DEFAULT);
            }

            @Override
            public Single<List<String>> loadGuids() {
                return PanelDataCenter.loadGuids(ImmutableList.of(getLookType().getTypeName()), supportedModes, YMKPrimitiveData.SourceType.DOWNLOAD);
            }

            @Override
            public Single<Collection<IAPListingHelper.ListingItem>> loadPurchasedItems() {
                if (IAPInfo.getInstance().hasPremiumAccess()) {
                    return Single.fromCallable((Callable<Collection<IAPListingHelper.ListingItem>>) Collections::emptyList);
                }
                return Single.just(IAPPromotionHelper.getListingItems());
            }

            @Override
            public boolean hasRedDot() {
                if (!PreferenceHelper.getBoolean("HAS_SET_SEEN_MAKEUP_LOOK_RED_ICON", false)) {
                    return true;
                }
                return LoadingOverlay.hasNewItems(MoreMakeupActivity.LOOK_CATEGORY, 1420060L);
            }

            private Boolean bothEmpty(List<String> systemWithGuids, List<String> downloadedWithGuids) throws Exception {
                return systemWithGuids.isEmpty() && downloadedWithGuids.isEmpty();
            }
        },
        PREMIUM("premium") {
            @Override
            protected PanelDataCenter.LookType getLookType() {
                return PanelDataCenter.LookType.PREMIUM;
            }

            @Override
            public Single<Boolean> checkEmpty() {
                // Depends only on loadGuids, which is empty without premium access, so the panel
                // reports empty for such users.
                return loadGuids().flatMap((Function<List<String>, SingleSource<? extends Boolean>>) list -> isEmptyResult(list));
            }

            @Override
            protected Single<List<String>> loadDefaultGuids() {
                return Single.fromCallable((Callable<List<String>>) Collections::emptyList);
            }

            // Guids come from the supported panels for ALL and EDIT, and only with premium access.
            @Override
            public Single<List<String>> loadGuids() {
                if (IAPInfo.getInstance().hasPremiumAccess()) {
                    return IAPListingHelper.loadSupportedPanels(Arrays.asList(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.EDIT))
                            .flatMap((Function<Collection<String>, SingleSource<? extends List<String>>>) collection -> toGuidList(collection));
                }
                return Single.fromCallable((Callable<List<String>>) Collections::emptyList);
            }

            // Premium users get the panel listings, others the promotion listings.
            @Override
            public Single<Collection<IAPListingHelper.ListingItem>> loadPurchasedItems() {
                if (IAPInfo.getInstance().hasPremiumAccess()) {
                    return IAPListingHelper.loadPanelListings();
                }
                return Single.just(IAPPromotionHelper.getListingItems());
            }

            @Override
            public boolean hasRedDot() {
                return false;
            }
            private SingleSource isEmptyResult(List guidResponse) throws Exception {
                return Single.just(guidResponse.isEmpty());
            }

            private SingleSource toGuidList(Collection listingItems) throws Exception {
                return Single.just(new ArrayList(listingItems));
            }
        },

        /**
         * The user's own looks: no defaults or listings, with a red dot until the user has seen
         * them.
         */
        USER("my_look") {
            @Override
            protected PanelDataCenter.LookType getLookType() {
                return PanelDataCenter.LookType.USERMADE;
            }

            @Override
            public Single<Boolean> checkEmpty() {
                return loadGuids().flatMap((Function<List<String>, SingleSource<? extends Boolean>>) list -> isEmptyResult(list));
            }

            @Override
            protected Single<List<String>> loadDefaultGuids() {
                return Single.fromCallable((Callable<List<String>>) Collections::emptyList);
            }

            @Override
            public Single<List<String>> loadGuids() {
                return PanelDataCenter.loadUserLookGuids();
            }

            @Override
            public Single<Collection<IAPListingHelper.ListingItem>> loadPurchasedItems() {
                return Single.fromCallable((Callable<Collection<IAPListingHelper.ListingItem>>) Collections::emptyList);
            }

            @Override
            public boolean hasRedDot() {
                return !PreferenceHelper.hasSeenMyLooks();
            }

            private SingleSource isEmptyResult(List guidResponse) throws Exception {
                return Single.just(guidResponse.isEmpty());
            }
        };

        /**
         * Support-mode names passed to every NATURAL and COSTUME guid query.
         */
        private static List<String> supportedModes = ImmutableList.of(PanelDataCenter.SupportMode.ALL.name(), PanelDataCenter.SupportMode.EDIT.name());

        private final String eventName;

        Mode(String eventName) {
            this.eventName = eventName;
        }

        public String getEventName() {
            return eventName;
        }

        protected abstract PanelDataCenter.LookType getLookType();

        public abstract Single<Boolean> checkEmpty();

        protected abstract Single<List<String>> loadDefaultGuids();

        public abstract Single<List<String>> loadGuids();

        public abstract Single<Collection<IAPListingHelper.ListingItem>> loadPurchasedItems();

        public abstract boolean hasRedDot();


    }

    public void setChangeListener(LooksChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setActivatedListener(ConsultationLookHowToUnit.ItemActivatedListener activatedListener) {
        this.activatedListener = activatedListener;
    }

    public void setQuickClickListener(OnItemClickListener quickClickListener) {
        this.quickClickListener = quickClickListener;
    }

    /**
     * onLooksChanged fires when a load puts looks on screen, and onLooksLoaded when its last phase
     * is done; one-phase loads fire both, in that order.
     */
    public interface LooksChangeListener {
        void onLooksLoaded();

        void onLooksChanged();
    }

    private boolean containsDeletable(String lookGuid) {
        for (LookItem look : deletableLooks) {
            if (look.lookData.getGuid().equals(lookGuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Input callback for renaming a custom look. Names of existing custom looks are captured once
     * at construction, so a name saved later is not seen as a conflict.
     */
    public static class SaveNameCallback implements SoftInputUtils.InputCallback {

        final YMKPrimitiveData.LookData look;
        final List<String> savedNames;

        protected SaveNameCallback(YMKPrimitiveData.LookData lookData) {
            look = lookData;
            savedNames = PanelDataCenter.getLookNames(YMKPrimitiveData.SourceType.CUSTOM);
        }

        @Override
        public void onInput(Object o) {
            saveName((String) o);
        }

        @Override
        public String getHint() {
            return null;
        }

        /**
         * An empty name is rejected first, then any exact match with the captured names; case and
         * surrounding spaces are compared as typed.
         */
        @Override
        public SoftInputUtils.CheckResult check(String name) {
            if (name.isEmpty()) {
                return SoftInputUtils.CheckResult.NAME_EMPTY;
            }
            if (savedNames.contains(name)) {
                return SoftInputUtils.CheckResult.NAME_CONFLICT;
            }

            return SoftInputUtils.CheckResult.NAME_VALID;
        }

        /**
         * Saves the new name and also updates the in-memory look, so the row shows it without a
         * reload.
         */
        public void saveName(String name) {
            PanelDataCenter.renameLook(look.getGuid(), name);

            final TemplateName displayName = new TemplateName();
            displayName.setName(name);
            look.setTemplateName(displayName);

        }

        @Override
        public String getSuccessMessage() {
            return Globals.getInstance().getString(R.string.save_my_look_saved_successfully);
        }

        @Override
        public String getConflictMessage() {
            return Globals.getInstance().getString(R.string.save_my_look_name_conflict);
        }

        @Override
        public void onCancel(SoftInputUtils.CancelType cancelType) {

        }
    }

    /**
     * DEFAULT returns false, so the event is not consumed and goes on to other handlers.
     */
    public interface OnItemTouchListener {
        OnItemTouchListener DEFAULT = (view, event, position) -> ignoreTouch(view, event, position);

        boolean onTouch(View view, MotionEvent event, int position);

        static boolean ignoreTouch(View view, MotionEvent event, int position) {
            return false;
        }

    }

    /**
     * NONE when no mode has been set.
     */
    public PanelDataCenter.LookType getLookType() {
        return mode != null ? mode.getLookType() : PanelDataCenter.LookType.NONE;
    }


    /**
     * Picks a load: the look-list preference gets the one-phase basic load, an available
     * color-picker language gets the per-language load, and anything else gets the two-phase full
     * load. userLooks is copied into the state, so the worker reads a snapshot.
     */
    private void startLoadTask() {
        final LoadState loadState = new LoadState();
        loadState.mode = mode;
        loadState.userLooks.addAll(userLooks);

        if (LookListPreference.getInstance().isEnabled()) {
            new LoadLooksBasicTask(this, imageCache).executeOnExecutor(EXECUTOR, loadState);
        } else if (SkuDownloader.ColorPickerSkuDownloader.hasLanguage()) {
            new LoadPremiumLooksTask(this, imageCache).executeOnExecutor(EXECUTOR, loadState);
        } else {
            new LoadLooksTask(this, imageCache).executeOnExecutor(EXECUTOR, loadState);
        }
    }

    /**
     * Set once; later calls return early.
     */
    private void markLoaded() {
        if (loaded) {
            return;
        }

        loaded = true;
    }


    /**
     * Progress arrives on the main thread and updates the row through the helper. Success
     * refreshes the item, and failure deletes the look and refreshes. The subscription is stored
     * with the activity's disposables, and the guid is recorded so rebinding does not track it
     * again.
     */
    private void trackDownload(NetworkTask task, MakeupItemMetadata metadata) {
        final LookDownloadHelper.LooksRecyclerHelper helper = new LookDownloadHelper.LooksRecyclerHelper(recyclerView);
        BaseFragmentActivity activity = (BaseFragmentActivity) context;
        activity.addDisposable(task.withProgress(progress -> reportProgress(helper, metadata, progress), AndroidSchedulers.mainThread())
                .subscribe((Consumer<Downloads.DownloadResult>) result -> onDownloaded(helper, metadata, result),
                    (Consumer<Throwable>) error -> onDownloadError(helper, metadata, error)));
        downloadingGuids.add(metadata.getGuid());
    }

    /**
     * Example: 0.42 shows 42. Rows off screen and unknown guids are left alone.
     */
    public void setDownloadProgress(String lookGuid, RecyclerView view, double progress) {
        LookItemViewHolder holder = findViewHolder(view, indexOfGuid(lookGuid));
        if (holder != null) {
            holder.setProgress((int) (progress * 100.0));
        }
    }

    /**
     * Only rows currently laid out have a holder; a negative position or another holder type
     * yields null.
     */
    public static LookItemViewHolder findViewHolder(RecyclerView view, int position) {
        if (position < 0) {
            return null;
        }
        RecyclerView.ViewHolder viewHolder = view.findViewHolderForAdapterPosition(position);
        if (viewHolder instanceof LookItemViewHolder) {
            return (LookItemViewHolder) viewHolder;
        }
        return null;
    }

    /**
     * The look item shown at the position; null when its row is not on screen or the list is not
     * a looks list.
     */
    public static LookItem findLookItem(RecyclerView view, int position) {
        if (findViewHolder(view, position) == null || !(view.getAdapter() instanceof LooksImageAdapter)) {
            return null;
        }
        return ((LooksImageAdapter<?>) view.getAdapter()).getItem(position);
    }

    /**
     * Marks a guid as tracked for downloads started elsewhere, so bindViewHolder does not
     * subscribe to it again.
     */
    public void addDownloading(String guid) {
        downloadingGuids.add(guid);
    }

    public void removeDownloading(String guid) {
        downloadingGuids.remove(guid);
    }

    /**
     * Forwards each progress value to the helper, which updates that look's row.
     */
    private static void reportProgress(LookDownloadHelper.LooksRecyclerHelper helper,
                                       MakeupItemMetadata lookGuid, Downloads.Progress progress) throws Exception {
        helper.updateDownloadProgress(lookGuid, progress.getProgress());
    }

    /**
     * A finished download refreshes the look's row through the helper.
     */
    private static void onDownloaded(LookDownloadHelper.LooksRecyclerHelper helper,
                                     MakeupItemMetadata metadata,
                                     Downloads.DownloadResult result) throws Exception {
        helper.refreshLookItem(metadata);
    }

    /**
     * A failed download removes the look through the helper and refreshes the list.
     */
    private static void onDownloadError(LookDownloadHelper.LooksRecyclerHelper helper,
                                        MakeupItemMetadata metadata,
                                        Throwable error) throws Exception {
        helper.deleteLookAndRefresh(metadata);
    }
}
