/*
 * Loads makeup item images into ImageViews through Glide once a permission check passes, and
 * fetches makeup data from the network. fetchMakeupItems chains two requests and updates the
 * new-badge state when they fail. fetchMakeupData returns a cached entry map when one exists, or
 * else requests a MakeupDataResponse and converts it into an entry map.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupDataResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TreeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.MoreMakeupActivity;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.concurrent.FluentFutures;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CancellationException;

public class MakeupImageUtils
{
    public static void loadMakeupImage(final MakeupItemMetadata item, final ImageView imageView, final PanelDataCenter.ImageType imageType, final int imagePixelSize)
    {
        // A null view, a null item or the EMPTY sentinel item makes this a no-op.
        if (imageView != null && item != null && item != MakeupItemMetadata.EMPTY) {
            final Context context = imageView.getContext();
            // The permission check only applies when the view's context is an Activity. Other
            // contexts go straight to loading.
            if (context instanceof Activity && !PermissionChecker.check((Activity)context).pass()) {
                return;
            }
            URI uri = null;
            switch (imageType) {
                // Every image type other than INPLACE and THUMBNAIL uses the item's main image
                // URI.
                default: {
                    uri = item.getImageUri();
                    break;
                }
                case INPLACE: {
                    // INPLACE prefers the in-place URL and falls back to the thumbnail when that
                    // URL is null or empty, since TextUtils.isEmpty accepts null.
                    if (!TextUtils.isEmpty(item.getInplaceUrl())) {
                        uri = URI.create(item.getInplaceUrl());
                        break;
                    }
                    uri = item.getThumbnailUri();
                    break;
                }
                case THUMBNAIL: {
                    uri = item.getThumbnailUri();
                    break;
                }
            }
            // The java.net.URI is turned into an android Uri through its string form, which is
            // what Glide's load accepts here.
            loadImage(Uri.parse(uri.toString()), imageView, imagePixelSize);
        }
    }

    public static void loadImage(final Uri uri, final ImageView imageView, final int placeholderResId) {
        if (imageView == null) {
            return;
        }
        final Context context = imageView.getContext();
        if (context instanceof Activity && !PermissionChecker.check((Activity)context).pass()) {
            return;
        }
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();
        // Only a positive placeholderResId changes the request options. Zero or a negative value
        // keeps the defaults.
        if (placeholderResId > 0) {
            options = options.placeholder(placeholderResId);
        }
        // Glide.with ties the request to the context's lifecycle. Loading into the same view
        // replaces any earlier request Glide had for it.
        com.bumptech.glide.Glide.with(context).load(uri).apply(options).into(imageView);
    }

    public static Single<TreeResponse> fetchMakeupItems(final MakeupItemTreeManager.DisplayMakeupType displayMakeupType) {
        // The MakeupListFetch result is not read. Its success only lets the second request run
        // with the stored tree query and the requested display type, and an error in the first
        // step skips the second.
        return new NetworkRequestFactory.MakeupListFetch().build().flatMap(new io.reactivex.functions.Function<CacheStatus, SingleSource<TreeResponse>>() {
            @Override
            public SingleSource<TreeResponse> apply(final CacheStatus cacheStatus) throws Exception {
                return fetchMakeupList(cacheStatus);
            }

            public SingleSource<TreeResponse> fetchMakeupList(final CacheStatus cacheStatus) throws Exception {
                return new NetworkRequestFactory.MakeupListFetchTask(QuickLaunchPreferenceHelper.TreeSettings.getQuery(), -1L, displayMakeupType).build();
            }
        }).doOnError(new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(final Throwable t) throws Exception {
                handleError(t);
            }

            public void handleError(final Throwable t) throws Exception {
                // Cancellations are ignored. Any other failure refreshes the new-badge state under
                // MoreMakeupActivity's key with the item versions currently held by
                // MakeupItemTreeManager. doOnError does not consume the error, so it still reaches
                // the subscriber.
                if (!(t instanceof CancellationException)) {
                    final Map<Long, Long> versions = MakeupItemTreeManager.INSTANCE.getItemVersions();
                    NetworkManager.getInstance().getNewBadgeState().update(MoreMakeupActivity.NEW_BADGE_KEY, versions);
                }
            }
        });
    }

    // Uses the locally cached data when available, otherwise requests it from the server.
    public static ListenableFuture<Map<String, MakeupDataResponse.MakeupDataEntry>> fetchMakeupData() {
        // When the feature flag reports invalid, the cached value is skipped and the data is
        // requested from the server.
        if (AppFlags.FeatureFlag.isInvalid()) {
            return FluentFutures.from(fetchMakeupDataResponse()).transform(
                new Function<MakeupDataResponse, Map<String, MakeupDataResponse.MakeupDataEntry>>() {
                    @Override
                    public Map<String, MakeupDataResponse.MakeupDataEntry> apply(final MakeupDataResponse makeupDataResponse) {
                        return MakeupDataResponse.toEntryMap(makeupDataResponse);
                    }
                });
        }
        final SettableFuture<Map<String, MakeupDataResponse.MakeupDataEntry>> create = SettableFuture.create();
        final Map<String, MakeupDataResponse.MakeupDataEntry> entries = MakeupDataResponse.toEntryMap(AppFlags.FeatureFlag.getValue());
        // An empty entry map from the cached value is treated like no cache and also falls back to
        // the network.
        if (entries.isEmpty()) {
            return FluentFutures.from(fetchMakeupDataResponse()).transform(
                new Function<MakeupDataResponse, Map<String, MakeupDataResponse.MakeupDataEntry>>() {
                    @Override
                    public Map<String, MakeupDataResponse.MakeupDataEntry> apply(final MakeupDataResponse makeupDataResponse) {
                        return MakeupDataResponse.toEntryMap(makeupDataResponse);
                    }
                });
        }
        // A non-empty cached map is returned in a future that is already complete.
        create.set(entries);
        return create;
    }

    private static ListenableFuture<MakeupDataResponse> fetchMakeupDataResponse() {
        final SettableFuture create = SettableFuture.create();
        // The request runs at HIGH priority with both schedulers passed to execute. Its success or
        // error is copied into the settable future, which bridges the Rx Single to a
        // ListenableFuture.
        RequestBuilderHelper.buildMakeupDataRequest().priority(NetworkTaskManager.TaskPriority.HIGH)
            .execute(NetworkSchedulers.get(), io.reactivex.schedulers.Schedulers.io())
            .subscribe((io.reactivex.functions.Consumer<MakeupDataResponse>)create::set,
                (io.reactivex.functions.Consumer<Throwable>)create::setException);
        return (ListenableFuture<MakeupDataResponse>)create;
    }
}
