/*
 * Keeps the ordered list of beauty categories shown on the category page. It seeds a bundled
 * default set into the database once per app version, then fills in-memory maps first from the
 * database and then from the network. A cached initialization Completable gates both loads, so
 * each waits for seeding to finish. refresh() starts both loads at once: database results are
 * applied on the main thread only until a network page has been applied, after which the network
 * data replaces everything. Each applied change is announced to registered listeners.
 * getCategoryItem builds a view for a position by binding either a bundled banner or a
 * Glide-loaded cover.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.CategoryMeta;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.CategoryDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.CategoryInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.CategoryRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryPageResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.rx.DefaultObservers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The manager for loading and displaying Beauty categories.
 */
public class BeautyCategoryManager {
    // control variables:
    public static float DEFAULT_SCALE = 1f;
    // management variables
    private final Activity activity;
    /**
     * Holds the pending database query; it is reassigned by each refresh and disposed by release.
     */
    private Disposable dbSubscription;
    private Disposable networkSubscription;
    /**
     * Set when a network page is applied and never reset, so any database result arriving later is
     * ignored for the life of this manager.
     */
    private boolean fromNetwork;
    private final View.OnClickListener clickListener;
    /**
     * Size of the network category list, stored by parseCategories and reused as the page size of
     * the category page request; getCategoryCount reports the record map size instead.
     */
    private int categoryCount;
    // internal content management variables
    private final Collection<Long> categoryIds = new ArrayList<>();
    /**
     * Category records by id. categoryIds keeps their display order and categoryItems the matching
     * display data, and every method that changes one of the three changes the others with it.
     */
    private final Map<Long, CategoryRecord> categoryRecords = new HashMap<>();
    /**
     * Maps a cover image URI to a drawable bundled with the app, so covers of the seeded
     * categories render without a download; lookup relies on URI equality.
     */
    private final Map<URI, Integer> bannerResources = new HashMap<>();
    private final Map<Long, CategoryItemData> categoryItems = new HashMap<>();

    /**
     * Plain ArrayList: a listener that adds or removes listeners from inside onCategoriesChanged
     * makes the iteration in notifyListeners throw ConcurrentModificationException.
     */
    private final Collection<OnCategoriesChangedListener> listeners = new ArrayList<>();
    /**
     * Shared by both loads through andThen, so neither reads the database or requests the network
     * before seeding completes.
     */
    private final Completable initCompletable;
    /**
     * Network category info by id, replaced as a whole by parseCategories and read by
     * findCategory; null until the first network list has been parsed.
     */
    private Map<Long, CategoryInfo> categoryInfos;

    /**
     * Registers the bundled banners and starts seeding immediately, so the database is usually
     * filled by the time refresh runs; the click listener is only handed to the error overlay.
     */
    public BeautyCategoryManager(final Activity activity, View.OnClickListener clickListener)
    {
        // Start with already-disposed handles so release can dispose them even if refresh was
        // never called.
        dbSubscription = Disposables.disposed();
        networkSubscription = Disposables.disposed();

        this.activity = activity;
        this.clickListener = clickListener;

        // Store the banner image URI against resourceID
        bannerResources.put(
                URI.create("https://static.beauty-assets.example/ymk/banner_hot.jpg"),
                R.drawable.banner_hot);
        bannerResources.put(
                URI.create("https://static.beauty-assets.example/ymk/banner_new.jpg"),
                R.drawable.banner_new);
        bannerResources.put(
                URI.create("https://static.beauty-assets.example/ymk/banner_summer.jpg"),
                R.drawable.banner_summer);
        bannerResources.put(
                URI.create("https://static.beauty-assets.example/ymk/banner_celebrity.jpg"),
                R.drawable.banner_celebrity);
        bannerResources.put(
                URI.create("https://static.beauty-assets.example/ymk/banner_work.jpg"),
                R.drawable.banner_work);
        bannerResources.put(
                URI.create("https://static.beauty-assets.example/ymk/banner_date.jpg"),
                R.drawable.banner_date);
        bannerResources.put(
                URI.create("https://static.beauty-assets.example/ymk/banner_party.jpg"),
                R.drawable.banner_party);

        // This subscription starts seeding now; because of cache(), the andThen calls in both
        // loads reuse this single run instead of seeding again.
        initCompletable = createInitCompletable();
        initCompletable.subscribe(DefaultObservers.completable());
    }

    /**
     * Runs seeding on the AppContext.IO scheduler and caches the outcome. A failure is cached too,
     * so both later loads would end with the same error.
     */
    private Completable createInitCompletable() {
        return Completable
                .fromAction(this::seedDefaultCategories)
                .subscribeOn(AppContext.IO)
                .cache();
    }

    /**
     * Inserts the bundled default categories only when the saved version code differs from the
     * installed package's, for example when nothing was saved yet and the 0 default is returned.
     * The new version code is saved before the inserts. Each JSON entry becomes a CategoryRecord
     * inserted with a 1-based position, so the seven entries get positions 1 through 7.
     */
    private void seedDefaultCategories() throws Exception {
        int savedVersionCode = PreferenceHelper.getSavedVersionCode(0);
        int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;

        if (savedVersionCode == versionCode) {
            return;
        }

        PreferenceHelper.saveVersionCode(versionCode);

        String json = "{" +
                "\"status\":\"OK\"," +
                "\"categoryList\":[" +
                "{\"categoryId\":20003,\"name\":\"Hot Makeups\",\"longName\":\"Hot Makeups\",\"coverImgURL\":\"https://static.beauty-assets.example/ymk/banner_hot.jpg\",\"x\":37,\"y\":37,\"w\":1006,\"h\":540,\"textX\":62,\"textY\":62,\"textW\":955,\"textH\":93}," +
                "{\"categoryId\":20004,\"name\":\"New\",\"longName\":\"New Makeups\",\"coverImgURL\":\"https://static.beauty-assets.example/ymk/banner_new.jpg\",\"x\":37,\"y\":603,\"w\":488,\"h\":360,\"textX\":62,\"textY\":628,\"textW\":437,\"textH\":76}," +
                "{\"categoryId\":20005,\"name\":\"Summer\",\"longName\":\"Summer Makeups\",\"coverImgURL\":\"https://static.beauty-assets.example/ymk/banner_summer.jpg\",\"x\":555,\"y\":603,\"w\":488,\"h\":360,\"textX\":580,\"textY\":628,\"textW\":437,\"textH\":76}," +
                "{\"categoryId\":20006,\"name\":\"Celebrity\",\"longName\":\"Celebrity Makeups\",\"coverImgURL\":\"https://static.beauty-assets.example/ymk/banner_celebrity.jpg\",\"x\":37,\"y\":998,\"w\":488,\"h\":360,\"textX\":62,\"textY\":1023,\"textW\":437,\"textH\":76}," +
                "{\"categoryId\":20007,\"name\":\"Work\",\"longName\":\"Makeups for Work\",\"coverImgURL\":\"https://static.beauty-assets.example/ymk/banner_work.jpg\",\"x\":555,\"y\":998,\"w\":488,\"h\":360,\"textX\":580,\"textY\":1023,\"textW\":437,\"textH\":76}," +
                "{\"categoryId\":20008,\"name\":\"Dating\",\"longName\":\"Makeups for Dating\",\"coverImgURL\":\"https://static.beauty-assets.example/ymk/banner_date.jpg\",\"x\":37,\"y\":1391,\"w\":488,\"h\":360,\"textX\":62,\"textY\":1416,\"textW\":437,\"textH\":76}," +
                "{\"categoryId\":20009,\"name\":\"Party\",\"longName\":\"Makeups for Party\",\"coverImgURL\":\"https://static.beauty-assets.example/ymk/banner_party.jpg\",\"x\":555,\"y\":1391,\"w\":488,\"h\":360,\"textX\":580,\"textY\":1416,\"textW\":437,\"textH\":76}" +
                "]," +
                "\"totalCount\":7" +
                "}";

        JSONArray list = new JSONObject(json).getJSONArray("categoryList");
        int length = list.length();

        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = (JSONObject)list.get(i);
            CategoryRecord record = new CategoryRecord(jsonObject);
            CategoryDao.insertRecord(AppContext.getDatabase(), i + 1, record);
        }

    }

    /**
     * Drops the cached records and cancels both pending loads so their callbacks cannot repopulate
     * the cleared collections; categoryInfos and the listeners are kept.
     */
    public void release()
    {
        // release all records while categories are GCing.
        categoryRecords.clear();
        categoryIds.clear();
        categoryItems.clear();

        // cancel subscriptions
        dbSubscription.dispose();
        networkSubscription.dispose();
    }

    // Performs the refresh on all categories.
    public void refresh()
    {
        // first retrieve the categories from the database asynchronously
        queryCategoriesFromDatabase();

        // secondly retrieve the categories from the network asynchronously
        loadFromNetwork();
    }

    /**
     * Waits for seeding, loads every stored record on the IO scheduler, then applies them on the
     * main thread. Errors go to the shared RxSchedulers handler, not to the error overlay.
     */
    private void queryCategoriesFromDatabase()
    {
        dbSubscription = initCompletable.observeOn(AppContext.IO)
                .andThen(Single.fromCallable((Callable<Collection>) BeautyCategoryManager::loadAllCategories))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyDatabaseCategories, RxSchedulers.ERROR_HANDLER);
    }

    /**
     * Returns a raw Collection whose elements applyDatabaseCategories casts to CategoryRecord.
     */
    private static Collection loadAllCategories()
            throws Exception
    {

        return CategoryDao.loadAll(AppContext.getDatabase());
    }

    /**
     * Merges stored records into the maps, overwriting by id and appending ids not yet present, so
     * the database row order becomes the display order. Null elements are skipped. Listeners are
     * notified even when nothing was added, but only while no network page has been applied.
     */
    private void applyDatabaseCategories(final Collection records)
            throws Exception
    {
        // also do the same for entities if all the data from network was
        // not yet applied.
        if (!fromNetwork) {
            for (Object object : records) {
                CategoryRecord record = (CategoryRecord) object;
                if (record == null) {
                    continue;
                }

                categoryRecords.put(record.getCategoryId(), record);
                categoryItems.put(record.getCategoryId(), toItem(record));
                if (!categoryIds.contains(record.getCategoryId())) {
                    categoryIds.add(record.getCategoryId());
                }
            }

            // notify listeners that we have updated on changes.
            notifyListeners();
        }
    }

    /**
     * Does nothing when offline, which leaves the database view as it is. Otherwise the chain
     * waits for seeding, fetches the makeup list status, records the category count, requests that
     * many categories from index 1, is tied to the activity lifecycle through RxHangUpSingle, and
     * delivers the page or the error on the main thread.
     */
    @SuppressWarnings("WeakerAccess")
    private void loadFromNetwork()
    {
        if (!YMKNetworkAPI.isNetworkConnected()) {
            return;
        }

        // Shown before the request starts; doFinally hides it again on success, error or disposal.
        setLoadingVisible(true);
        // Finally retrieve the data and store in the database
        networkSubscription = initCompletable.andThen(new NetworkRequestFactory.MakeupListFetch()
                .build(activity)
                .fetch())
                // call retrieve on the initializer
                .map(this::parseCategories)
                .flatMap((Function<CacheStatus, SingleSource<CategoryPageResponse>>) this::fetchNetworkCategories)
                .compose(RxHangUpSingle.of(ActivityUtils.lifecycleOf(activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(BeautyCategoryManager::hideLoading)
                .subscribe((Consumer<CategoryPageResponse>) this::applyNetworkCategories,
                        this::handleError);
    }


    /**
     * Turns the status response's category infos into the categoryInfos map and the count, and
     * passes the response on unchanged for the page request. A null or empty list gives a count of
     * 0 and throws IllegalArgumentException, which ends the chain in handleError. With 7 infos,
     * categoryCount becomes 7 and the page request asks for 7 categories from index 1. Infos that
     * share an id collapse into one map entry, while the count still reflects the list size.
     */
    private CacheStatus parseCategories(final CacheStatus response)
            throws Exception
    {
        // retrieve all the categories and store the ids
        final Collection<CategoryInfo> categories = response.getCategoryInfos();

        // get the count
        final int categoryCount =
                CollectionUtils.isEmpty(categories) ? 0 : categories.size();
        if (categoryCount <= 0) {
            throw new IllegalArgumentException();
        }

        // store the categories as a map for easy retrieval
        categoryInfos = new ConcurrentHashMap<>(categoryCount);

        for (final CategoryInfo category : categories) {
            categoryInfos.put(category.getCategoryId(), category);
        }

        // store the category count
        this.categoryCount = categoryCount;

        return response;
    }

    /**
     * Static target for doFinally, which takes an Action with no arguments.
     */
    private static void hideLoading()
            throws Exception
    {
        setLoadingVisible(false);
    }

    /**
     * Marks the network as the source first, then rebuilds all three collections in the page's
     * order. A repeated id keeps its first position but the later record. An empty page clears
     * everything without notifying listeners.
     */
    @SuppressWarnings("WeakerAccess")
    private void applyNetworkCategories(CategoryPageResponse page)
            throws Exception
    {
        fromNetwork = true;

        // replace the current categories with the network ones
        categoryRecords.clear();
        categoryItems.clear();
        categoryIds.clear();
        for (CategoryRecord entity : page.getCategories()) {
            final Long categoryId = entity.getCategoryId();

            categoryRecords.put(categoryId, entity);
            categoryItems.put(categoryId, toItem(entity));

            if(!categoryIds.contains(categoryId)) {
                categoryIds.add(categoryId);
            }
        }

        // notify the listeners of the category changes
        if (!categoryRecords.isEmpty()) {
            notifyListeners();
        }
    }

    /**
     * Shows the error overlay with a message derived from the failure; the in-memory records,
     * items and ids are left as they were.
     */
    private void handleError(Throwable error)
            throws Exception
    {
        showError(YMKNetworkAPI.getNetworkErrorMessage(error));
    }

    /**
     * Reads the categoryCount that parseCategories set just before in the chain, so the whole list
     * is requested as one page starting at index 1.
     */
    private SingleSource<CategoryPageResponse> fetchNetworkCategories(
            final CacheStatus response)
    {

        // request all categories, starting at index 1
        return new NetworkRequestFactory.CategoryPageFetch(
                response,
                1,
                this.categoryCount).build(this.activity).fetch();
    }

    /**
     * Counts the records currently held, not the count reported by the network list.
     */
    @SuppressWarnings("unused")
    public int getCategoryCount() {
        return categoryRecords.size();
    }

    /**
     * Gets the category item data keyed by category id
     *
     * @return category map of the list
     */
    public Map<Long, CategoryItemData> getItems()
    {
        // Returns the live map, so callers see later refreshes and the clearing done by release.
        return this.categoryItems;
    }

    /**
     * Gets the category Ids collection
     *
     * @return The category Ids loaded
     */
    public Collection<Long> getCategoryIds() {
        // Returns the live collection, whose iteration order is the display order.
        return this.categoryIds;
    }


    /**
     * Builds a new view for the id at display position idx. It returns null when idx is past the
     * end or the id has no record. The cast to ArrayList holds because categoryIds is created as
     * one.
     */
    public BeautyCategoryItem getCategoryItem(int idx) {
        if (this.categoryIds.size() <= idx) {
            return null;
        }

        // we get the categoryId from the sequence
        final Long categoryId = ((ArrayList<Long>) this.categoryIds).get(idx);
        if (!this.categoryRecords.containsKey(categoryId)) {
            return null;
        }

        // A fresh item is created on every call; resetItem clears it before binding.
        BeautyCategoryItem item = new BeautyCategoryItem(this.activity);

        // get the record
        CategoryRecord record = this.categoryRecords.get(categoryId);

        // 1. Reset the item before binding.
        resetItem(item);

        if (record != null) {
            // link it to the entity directly
            item.setCategoryItemId(record.getCategoryId());

            // bind the category names
            bindCategoryItem(record, item);
        }
        return item;
    }

    /**
     * Resets the category item for display
     *
     * @param categoryItem Category item to reset
     */
    private static void resetItem(BeautyCategoryItem categoryItem)
    {
        // reset thumbnail and text
        categoryItem.reset();
        categoryItem.setCategoryName("");
    }


    /**
     * Binds the category item loaded onto the view
     *
     * @param categoryEntity category entity to draw
     * @param categoryItem category item view
     */
    @SuppressWarnings("WeakerAccess")
    private void bindCategoryItem(
            final CategoryRecord categoryEntity,
            final BeautyCategoryItem categoryItem)
    {
        // get the category item id, for checks
        final long itemId = categoryItem.getCategoryItemId();

        // get the URI
        final URI coverURI = categoryEntity.getCoverUri();

        // get the bundled banner resource id, null if not found
        final Integer bitmapId = this.bannerResources.get(coverURI);

        // A cover URI matching a bundled banner binds synchronously; any other cover is downloaded
        // with Glide. In both paths the name and shadow are set only together with the thumbnail,
        // so a downloaded item shows an empty name until its image arrives.
        if (bitmapId != null &&
                categoryItem.getCategoryItemId() == itemId) {
            categoryItem.setThumbnail(bitmapId);

            // set the category name
            categoryItem.setCategoryName(categoryEntity.getName());
            // Same shadow arguments as the Glide path, so bundled and downloaded covers look
            // alike.
            categoryItem.setShadow(
                    0x99000000, 1, 2, 5);
        } else {
            // use glide to load the image
            Glide.with(this.activity)
                    .asBitmap()
                    // load the category cover url
                    .load(coverURI.toString())

                    // set the resource listener
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                        {
                            // Drops the downloaded bitmap when the PermissionChecker check on the
                            // activity does not pass.
                            if (!PermissionChecker.check(activity).pass()) {
                                return;
                            }

                            if(categoryItem.getCategoryItemId() == itemId) {
                                // only apply if the item was not rebound while loading
                                categoryItem.setThumbnail(resource);

                                // set the category name
                                categoryItem.setCategoryName(categoryEntity.getName());
                                categoryItem.setShadow(
                                        0x99000000, 1, 2, 5);
                            }
                        }
                    });
        }
    }

    /**
     * Static so that hideLoading can call it from doFinally. Hiding is skipped when LoadingOverlay
     * reports the cursor is already hidden.
     */
    private static void setLoadingVisible(boolean visible) {
        if (visible) {
            LoadingOverlay.showWaitingCursor(Globals.ActivityType.BeautyTipCategory, R.id.beautyCategoryWaitingCursor);
        } else if (!LoadingOverlay.isWaitingCursorHidden(Globals.ActivityType.BeautyTipCategory)) {
            LoadingOverlay.hideWaitingCursor(Globals.ActivityType.BeautyTipCategory);
        }
    }

    /**
     * Passes the constructor's click listener to the error overlay for the category activity type.
     */
    private void showError(final String errMsg)
    {
        LoadingOverlay.showError(Globals.ActivityType.BeautyTipCategory, clickListener, errMsg);
    }

    /**
     * Looks for the the category using its category id
     *
     * @param categoryId category id to find
     * @return category information
     */
    public CategoryMeta findCategory(final long categoryId)
    {
        // Answers only from network category info. It returns null before any list has been
        // parsed, or for an id the network did not report, even when the database holds a record
        // for that id.
        if (categoryInfos != null && this.categoryInfos.containsKey(categoryId)) {
            return categoryInfos.get(categoryId);
        }
        return null;
    }

    /**
     * Display data comes from the record's long name, subtitle, short name and preview info, in
     * that argument order.
     */
    private static CategoryItemData toItem(CategoryRecord v)
    {
        return new CategoryItemData(v.getLongName(),
                v.getSubtitle(),
                v.getName(),
                v.getPreviewInfo());
    }

    /**
     * Adds a listener for category changes
     * @param listener listener to add
     */
    public void addListener(final OnCategoriesChangedListener listener)
    {
        // Duplicates are not rejected, so a listener added twice is called twice per change.
        this.listeners.add(listener);
    }

    /**
     * Removes a listener for category changes
     * @param listener listener to remove
     */
    public void removeListener(final OnCategoriesChangedListener listener)
    {
        // Removes a single occurrence, so a listener added twice stays registered once.
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Notifies all listeners that the category content has changed
     */
    public void notifyListeners()
    {
        // Calls listeners synchronously in the order they were added, on whichever thread calls
        // this; the loads here call it from main-thread subscribers.
        for (final OnCategoriesChangedListener listener : this.listeners) {
            listener.onCategoriesChanged();
        }
    }

    /**
     * The listener for any category content changes
     */
    @FunctionalInterface
    public interface OnCategoriesChangedListener
    {
        /**
         * This handles the categories change event
         */
        void onCategoriesChanged();
    }
}
