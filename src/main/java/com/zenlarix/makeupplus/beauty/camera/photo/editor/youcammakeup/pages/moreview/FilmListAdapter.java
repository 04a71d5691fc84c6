/*
 * A paged list adapter for the video entries of one category. loadFilms first runs a makeup list
 * fetch (createRequest), then fetchPage asks for the next 16 records after those already held.
 * Results are handled on the main thread and appended to the adapter and to items and itemsById,
 * which the click listener reads. getView starts the next loadFilms when the last row is bound,
 * and lastRequestedCount and hasMore stop repeat and useless requests. release drops the activity
 * and the id map and sets destroyed, so results that arrive later are ignored.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.content.Intent;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.MakeupTipsVideoEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.FilmRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.BeautyTipCategoryActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.VideoPlaybackActivity;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ToastUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FilmListAdapter extends ArrayAdapter<FilmRecord> {
    public static float defaultScale = 1.0f;

    /**
     * When true, each page request uses the ALWAYS_NETWORK cache strategy.
     */
    private final boolean alwaysNetwork;
    private BaseFragmentActivity activity;
    /**
     * Items in load order, handed whole to StatusManager for in-app playback. itemsById maps film
     * id to record for click lookup and becomes null after release.
     */
    private final List<FilmRecord> items;
    private LongSparseArray<FilmRecord> itemsById;
    /**
     * Cleared by the first empty page; nothing in this class sets it back to true.
     */
    private boolean hasMore = true;
    private final NetworkManager networkManager;
    private final long categoryId;
    /**
     * The adapter count at which the last page was requested, so one count triggers at most one
     * request from getView.
     */
    private int lastRequestedCount;
    private boolean destroyed;

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The film id was stored on the view by getView.
            Long filmId = ((FilmItemView) v).getFilmId();
            FilmRecord item = itemsById.get(filmId);
            // The lookup misses after trackFilter has cleared the map.
            if (item == null) {
                return;
            }
            // Starts the film request and ignores its result and any error.
            RequestBuilderHelper.buildFilmRequest(filmId)
                    .execute(NetworkSchedulers.get(), io.reactivex.schedulers.Schedulers.io())
                    .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());

            // Sources equal to "Youtube" play inside the app, with the full list and the current
            // item stored in StatusManager. Any other source opens its video Uri with ACTION_VIEW.
            if (item.getSource() != null && item.getSource().equals("Youtube")) {
                StatusManager.getInstance().setLegacyMakeups(items);
                StatusManager.getInstance().setCurrentMakeup(item);
                Intent intent = new Intent(activity, VideoPlaybackActivity.class);
                activity.startActivity(intent);
            } else {
                // Returning here also skips the analytics event and the viewed mark below.
                if (item.getVideoUri() == null || item.getVideoUri().getPath() == null) {
                    return;
                }
                String urlStr = item.getVideoUri().toString();
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                activity.startActivity(intent);
            }

            new MakeupTipsVideoEvent(Long.toString(categoryId), Long.toString(item.getId())).send();

            // Records this category in LoadingOverlay's last-viewed state.
            markCategoryViewed();
        }
    };


    private final View.OnClickListener externalClickListener;

    public FilmListAdapter(BaseFragmentActivity context, long categoryId, boolean alwaysNetwork, View.OnClickListener clickListener) {
        super(context, 0);
        activity = context;
        this.categoryId = categoryId;
        externalClickListener = clickListener;
        items = new ArrayList<>();
        this.networkManager = NetworkManager.getInstance();
        this.alwaysNetwork = alwaysNetwork;
        itemsById = new LongSparseArray<>();
        lastRequestedCount = 0;
        destroyed = false;
    }

    public void release() {
        activity = null;
        if (itemsById != null){
            itemsById.clear();
            itemsById = null;
        }
        destroyed = true;
    }

    public void markCategoryViewed() {
        LoadingOverlay.updateLastViewed(BeautyTipCategoryActivity.CATEGORY_TYPE, categoryId);
    }

    /**
     * Loads one page and returns a future that completes with the raw page, even when it is empty
     * or the adapter has been destroyed. On error the future fails with the throwable.
     */
    public ListenableFuture<Collection<FilmRecord>> loadFilms() {
        final SettableFuture<Collection<FilmRecord>> future = SettableFuture.create();
        Single<CacheStatus> request = createRequest();
        Disposable subscribe = request
                .flatMap(new Function<CacheStatus, SingleSource<Collection<FilmRecord>>>() {
                    @Override
                    public SingleSource<Collection<FilmRecord>> apply(CacheStatus cacheStatus) throws Exception {
                        return fetchPage(cacheStatus);
                    }
                })
                .compose(RxHangUpSingle.create(ActivityUtils.lifecycleOf(activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Collection<FilmRecord>>() {
                    @Override
                    public void accept(Collection<FilmRecord> filmRecords) throws Exception {
                        // A page that arrives after release is not applied, but the future still
                        // completes.
                        if (!destroyed) {
                            if (CollectionUtils.isEmpty(filmRecords)) {
                                hasMore = false;
                                // The "coming soon" toast appears only when the whole list is
                                // empty, not when a later page comes back empty.
                                if (getCount() == 0) {
                                    ToastUtils.show(R.string.more_coming_soon);
                                }
                            } else {
                                for (FilmRecord item : filmRecords) {
                                    Long itemId = item.getId();
                                    // The null check covers release clearing the map while a page
                                    // is being applied.
                                    if (itemsById != null){ itemsById.put(itemId, item); }
                                    items.add(item);
                                }
                                // The ArrayAdapter's own data drives getCount and getItem. items
                                // is a separate copy kept for playback.
                                addAll(filmRecords);
                            }
                        }
                        future.set(filmRecords);
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (!destroyed) {
                            // On error the error message is built from the throwable's cause, and
                            // trackFilter empties the list.
                            trackFilter(YMKNetworkAPI.getNetworkErrorMessage(throwable.getCause()));
                        }
                        future.setException(throwable);
                    }
                });
        // Registered with the activity's disposables.
        activity.addDisposable(subscribe);
        return future;
    }

    private Single<CacheStatus> createRequest() {
        NetworkRequestFactory.MakeupListFetch factory = new NetworkRequestFactory.MakeupListFetch();
        return factory.build(activity).fetch();
    }

    private SingleSource<Collection<FilmRecord>> fetchPage(CacheStatus cacheStatus) {
        // Records are numbered from 1. For example, with 32 rows loaded the request starts at 33
        // and asks for 16, which is records 33 to 48.
        int startRecord = getCount() + 1;
        int numRecords = 16;
        com.pf.common.network.CacheableTask<Collection<FilmRecord>> request = new NetworkRequestFactory.FilmListFetch(cacheStatus, categoryId, startRecord, numRecords).build(activity);
        if (alwaysNetwork) {
            request.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        return request.fetch();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilmItemView resultView;
        // A recycled view already has the click listener, so only new views get it.
        if (convertView != null) {
            resultView = (FilmItemView)convertView;
        } else {
            resultView = new FilmItemView(activity);
            resultView.setOnClickListener(itemClickListener);
        }
        long itemViewId = resultView.getFilmId();
        FilmRecord item = getItem(position);
        if (item != null) {
            long filmId = item.getId();
            // Rebinds only when the view last showed a different film, which avoids reloading the
            // thumbnail when the same row is bound again.
            if (itemViewId != filmId) {
                resultView.setFilmId(filmId);
                resetItemView(resultView);
                bindItem(item, resultView);
                updateNewFlag(filmId, resultView);
            }
        }
        // Request the next page when the last row becomes visible
        if (hasMore && position == getCount() - 1 && lastRequestedCount != getCount()) {
            // For example, with 16 rows, binding position 15 sets this to 16 and loads a page.
            // Further binds of row 15 request nothing until the count changes.
            lastRequestedCount = getCount();
            loadFilms();
        }
        return resultView;
    }

    public void updateNewFlag(Long filmId, FilmItemView view) {
        // A film shows the new badge when its id is greater than the last seen id for this
        // category. For example, last seen 100 and film 101 shows the badge.
        long lastViewed = networkManager.getNewBadgeState().getLastSeenId(BeautyTipCategoryActivity.CATEGORY_TYPE, categoryId);
        view.setNewIconVisible(filmId.longValue() > lastViewed);
    }

    private void resetItemView(FilmItemView view) {
        view.clearImage();
        view.clearText();
    }

    private void bindItem(FilmRecord item, FilmItemView view) {
        // Glide loads the thumbnail into the view with no animation and with the default thumbnail
        // as a placeholder.
        com.bumptech.glide.Glide.with(activity)
                .load(Uri.parse(item.getThumbnailUri().toString()))
                .apply(new com.bumptech.glide.request.RequestOptions().dontAnimate().placeholder(FilmItemView.getDefaultThumbnail()))
                .into(view.getThumbnailView());
        view.setDescription(item.getDescription());
    }

    /**
     * Empties the adapter, the items list and the id map, then shows the BeautyTipFilm error
     * overlay wired to the caller's click listener and the error code.
     */
    private void trackFilter(final String errorCode) {
        clear();
        items.clear();
        if (itemsById != null) {
            itemsById.clear();
        }
        LoadingOverlay.showError(Globals.ActivityType.BeautyTipFilm, externalClickListener, errorCode);
    }
}
