/*
 * Call start once after construction. The list request and every item download go into one
 * CompositeDisposable, which is handed to the activity when it is a DisposableHost, so disposing
 * that host cancels the fetch and all downloads still running. The list is fetched on the io
 * scheduler and delivered on the main thread, where downloadAll starts one download per item;
 * callback calls are skipped once isAlive turns false.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.app.Activity;

import com.pf.common.network.DownloadKey;
import com.pf.common.utility.Log;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.DisposableHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Downloads the newest makeup items of one category: the first page of the category's item list
 * is asked for, then every item on it is downloaded. Each item's progress, completion or error
 * goes to the callback on the main thread while the activity is alive.
 */
public final class MakeupDownloadTask {
    private static final String TAG = "MakeupDownloadTask";
    /**
     * Only page 1 is requested, so one start downloads at most 30 items.
     */
    private static final int PAGE_SIZE = 30;

    private final Activity activity;
    private final CategoryType type;
    private final DownloadItemUtility.DownloadItemCallback callback;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public MakeupDownloadTask(Activity activity, CategoryType type, DownloadItemUtility.DownloadItemCallback callback) {
        this.activity = activity;
        this.type = type;
        this.callback = callback;
    }

    public void start() {
        // Registered before any request is added; a CompositeDisposable that is already disposed
        // disposes whatever is added to it later, so downloads started after the host disposed it
        // are cancelled at once.
        if (activity instanceof DisposableHost) {
            ((DisposableHost) activity).addDisposable(disposables);
        }
        // A failed list fetch is only logged; the callback hears nothing, as there is no item
        // metadata to report.
        disposables.add(new NetworkRequestFactory.MakeupItemListFetch(CategoryType.toCategoryId(type), 1, PAGE_SIZE, GetMakeupItemList.Order.NEW)
                .buildRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::downloadAll, e -> Log.e(TAG, "list " + type, e)));
    }

    private void downloadAll(MakeupItemResponse response) {
        // An empty list starts no download and leaves the callback uncalled.
        for (final MakeupItemMetadata metadata : response.getItems()) {
            disposables.add(DownloadMakeupHelper.MetadataTaskBuilder.from(metadata)
                    .withCategory(CategoryType.toCategoryName(type))
                    .withKey(DownloadKey.Factory.create(metadata.getGuid()))
                    .build()
                    .observe(progress -> {
                        // Checked on every event because the activity may start finishing while
                        // downloads still run.
                        if (isAlive()) {
                            callback.onProgress(metadata, progress.getProgress());
                        }
                    }, AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        if (isAlive()) {
                            callback.onComplete(metadata);
                        }
                    }, e -> {
                        if (isAlive()) {
                            callback.onError(metadata, e);
                        }
                    }));
        }
    }

    /**
     * A null activity means no callback is ever made.
     */
    private boolean isAlive() {
        return activity != null && !activity.isFinishing();
    }
}
