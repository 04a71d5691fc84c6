package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.app.Activity;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.FilmRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.BeautyTipCategoryActivity;
import com.pf.common.network.CacheableTask;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collection;

/**
 * List adapter that pages films of one category from the network, 16 at a time, and appends them
 * after any films passed in. Every row view it returns is a FilmThumbnailView, and getView relies
 * on that when it casts a recycled view.
 */
public class BeautyTipFilmAdapter
        extends ArrayAdapter<FilmRecord>
{
    private LongSparseArray<FilmRecord> filmsById;
    private NetworkManager taskManager;
    private int lastRequestedCount;
    private Activity activity;
    private final long categoryId;
    private boolean hasMore = true;
    private int itemCount = -1;
    private View.OnClickListener clickListener;
    private boolean showFavorites;

    public BeautyTipFilmAdapter(
            final Activity activity,
            final long tourtipCategoryId,
            final Collection<FilmRecord> films,
            final View.OnClickListener clickListener,
            final boolean showFavorites)
    {
        super(activity, 0);
        itemCount = 0;
        this.activity = activity;
        this.categoryId = tourtipCategoryId;
        this.clickListener = clickListener;
        this.showFavorites = showFavorites;

        // create the filmById map first
        this.filmsById = new LongSparseArray<>();

        // Load the items already loaded from the database
        if (films != null) {

            for (FilmRecord film : films) {
                final long filmId = film.getFilmId();

                this.filmsById.put(filmId, film);
            }
            // itemCount stays 0 when no films are passed in.
            this.itemCount = films.size() + 1;
            this.addAll(films);
        }

        this.taskManager = NetworkManager.getInstance();
        if (this.taskManager != null) {
            loadNextPage();
        }

        lastRequestedCount = this.getCount();
    }

    public void release()
    {
        activity = null;

        if (filmsById != null) {
            filmsById.clear();
            filmsById = null;
        }
        LoadingOverlay.updateLastViewed(BeautyTipCategoryActivity.BADGE_TYPE, categoryId);
    }

    private void loadNextPage()
    {
        // get all request needed to fetch the next set of film ids
        createRequest()
                .flatMap(BeautyTipFilmAdapter.this::fetchPage)
                .compose(RxHangUpSingle.of(ActivityUtils.lifecycleOf(this.activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(films -> {
                    // if nothing found, stop paging
                    if (CollectionUtils.isEmpty(films)) {
                        hasMore = false;

                        // if no films, try to show some toast
                        if (getCount() == 0) {
                            ToastUtils.show(R.string.more_coming_soon);
                        }
                    }
                    else { // otherwise add the film to the array
                        BeautyTipFilmAdapter.this.itemCount += 1; // +1 for loading/error cursor.

                        for (final FilmRecord film : films) {
                            final long filmId = film.getFilmId();
                            // release() sets this map to null, and a page can still arrive after
                            // that.
                            if (this.filmsById != null) {
                                this.filmsById.put(filmId, film);
                            }

                        }
                        // Together with the constructor, itemCount is the number of films plus one
                        // per loaded batch. For example, 10 initial films give 11, and a following
                        // page of 16 gives 28.
                        this.itemCount += films.size();

                        this.addAll(films);
                    }
                }, err -> BeautyTipFilmAdapter.this.showError(YMKNetworkAPI.getNetworkErrorMessage(err.getCause())));
    }

    private Single<CacheStatus> createRequest()
    {
        return new NetworkRequestFactory.MakeupListFetch()
                .build(this.activity)
                .fetch();
    }

    private SingleSource<Collection<FilmRecord>> fetchPage(final CacheStatus response)
    {
        // get the offset constant
        final int offset = 1;

        // get the start index
        final int startIndex = this.getCount() + offset;

        // page size
        final int count = 16;

        // get all request needed to fetch the next set of film ids
        final CacheableTask<Collection<FilmRecord>> pb =
                new NetworkRequestFactory.FilmListFetch(response, this.categoryId, startIndex, count)
                    .build(this.activity);

        // bypass the cache when requested
        if (showFavorites) {
            // Favorites are fetched from the network every time instead of from the cached list.
            pb.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }
        return pb.fetch();
    }


    private static void resetThumbnail(final FilmThumbnailView view)
    {
        view.reset();
    }

    /**
     * Binds film to the given view
     *
     * @param film film cursor to draw
     * @param thumbnailView The view to draw onto
     */
    private void bindFilm(final FilmRecord film,
                          final FilmThumbnailView thumbnailView)
    {
        final Activity activity = this.activity;
        // Glide refuses to start a load for a destroyed activity, so binding is skipped once the
        // activity is gone.
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        // load the thumbnail
        Glide.with(activity)
                .load(Uri.parse(film.getThumbnailUri().toString()))
                .apply(new RequestOptions().dontAnimate().placeholder(FilmThumbnailView.getDefaultThumbnail()))
                .into(thumbnailView.getThumbnailView());

        // get the description
        thumbnailView.setDescription(film.getDescription());
    }

    @Override
    public View getView(int position, View convertedView, ViewGroup parent)
    {
        // get the film id cursor
        final Long cursorFilmId;

        // 1. See if it's able to use the converted view.
        FilmThumbnailView view;
        if (convertedView != null) {
            view = (FilmThumbnailView) convertedView;
        }
        else {
            view = new FilmThumbnailView(this.activity);
        }
        // A recycled view keeps the id of the film it last showed until it is rebound below.
        cursorFilmId = Long.valueOf(view.getFilmId());

        // get the film id for the current version
        FilmRecord film = this.getItem(position);
        if (film != null) {
            final long filmId = film.getFilmId();

            // only do the binding process if we need to rebind
            // due to a actual content change. otherwise it'll flicker
            if (!cursorFilmId.equals(filmId)) { // update the positional cursor to match new filmRecord
                view.setFilmId(filmId);

                resetThumbnail(view);

                // bind the film information and set it into the view
                bindFilm(film, view);

                // set the favorite icon
                markFavoriteRequest(view);
            }
        }

        // handle loading the next page
        if (hasMore && position == getCount() -1 && lastRequestedCount != this.getCount()) {
            lastRequestedCount = this.getCount();
            loadNextPage();
        }

        return view;
    }


    /**
     * Marks the category as viewed and clears the favorite mark
     *
     * @param filmThumbnailView thumbnail with film id
     */
    private void markFavoriteRequest (final FilmThumbnailView filmThumbnailView)
    {
      // This runs on every rebind, so the whole category is marked viewed as soon as any of its
      // films is drawn.
      taskManager.getNewBadgeState().markViewed(BeautyTipCategoryActivity.BADGE_TYPE, categoryId);
        filmThumbnailView.setFavorite(false);
    }





    /**
     * Shows and error message
     *
     * @param errMsg message to show
     */
    private void showError(final String errMsg)
    {
        // we clear the array
        this.clear();

        // The items are already cleared at this point, so the list empties even when the error
        // overlay is not shown.
        if (!PermissionChecker.check(activity).pass()) {
            return;
        }

        View coverView = activity.findViewById(R.id.videoPlaybackRetryDialogContainer);

        if (coverView == null) {
            return;
        }

        coverView.setVisibility(View.VISIBLE);
        LoadingOverlay.showError(Globals.ActivityType.BeautyTipOneFilm, clickListener, errMsg);
    }



}
