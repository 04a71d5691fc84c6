package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.history;

import android.app.Activity;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The calling history's header of the looks saved during calls with this BA, with the looks as
 * its one child row. The looks are the given ids (a guest's looks of the last call), or else the
 * looks stored for the BA.
 */
public class SavedLookHeaderItem extends HistoryHeaderItem {
    private final Activity activity;
    private final long userId;
    private final List<String> lookIds;
    private final SavedLooksSection section = new SavedLooksSection();
    private SavedLooksSection.SavedLooksListener countListener;

    public SavedLookHeaderItem(Activity activity, long userId, List<String> lookIds) {
        super(activity.getString(R.string.makeup_mode_looks));
        this.activity = activity;
        this.userId = userId;
        this.lookIds = lookIds;
    }

    /** Told how many looks remain once the user deletes one. */
    public void setOnCountChangeListener(SavedLooksSection.SavedLooksListener listener) {
        countListener = listener;
    }

    /** Loads the looks; the adapter tells how many there are. */
    public Single<CallingHistorySavedLooksAdapter> initialize() {
        return load();
    }

    /** Loads the looks again, e.g. after a look was saved elsewhere. */
    public Single<CallingHistorySavedLooksAdapter> refresh() {
        return load();
    }

    /** Loads the looks and puts the looks row back under the header. */
    public Single<CallingHistorySavedLooksAdapter> addLookSection() {
        return load();
    }

    private Single<CallingHistorySavedLooksAdapter> load() {
        return Single.fromCallable(() -> new CallingHistorySavedLooksAdapter(activity, userId, lookIds))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(adapter -> {
                    adapter.setListener(countListener);
                    section.setAdapter(adapter);
                    clearChildren();
                    addChild(section);
                });
    }
}
