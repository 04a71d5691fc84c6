/*
 * Supplies the banner items of one ad unit type from a cached response and turns each item into a
 * candidate that points at a downloaded 16:9 image. The constructor refreshes history once while
 * the static BannerUtils flag is set and resets the cache on a locale change. It then starts a
 * background task that clears old images and calls requestBanners. requestBanners reads items
 * through getBanners, which depends on the subclass's getResponse, and may start a BannerUtils
 * fetch. Completion of that fetch goes to fetchListener and then to the listener given to
 * setListener.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.banner.BannerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemListResponse;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public abstract class BannerPrototype {
    private static final String TAG = "BannerPrototype";
    private BannerDownloadListener listener;
    private final BannerUtils.BannerAdUnitType adUnitType;
    private final boolean localeChanged;
    private final String saveFolder;
    /**
     * Completion is passed on to whatever listener is set at that moment, so setListener may be
     * called after construction and still receive the callback.
     */
    private final BannerDownloadListener fetchListener = () -> notifyListener();

    BannerPrototype(@NonNull BannerUtils.BannerAdUnitType adUnitType) {
        this.adUnitType = adUnitType;

        // BannerUtils.enabled is static, so only an instance built while it is true refreshes the
        // history and clears the flag; instances built after that skip the refresh.
        if (BannerUtils.enabled) {
            BannerUtils.enabled = false;
            BannerUtils.refreshHistory(adUnitType.getType());
        }

        saveFolder = BannerUtils.getBannerControlDir();
        localeChanged = BannerUtils.isLocaleChanged();
        // The locale check runs once and is kept, because it also decides later whether the save
        // folder is deleted and whether a pending download may be repeated.
        if (localeChanged) {
            BannerUtils.resetBannerCache();
        }

        Log.debug(TAG, "Default banner save folder : " + (saveFolder == null ? "Unknown" : saveFolder));
        // 非同步作業
        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(final Void unused) {
                BannerUtils.clearBannerImages();
                // The whole save folder is removed only after a locale change and only when its
                // path is known; otherwise only clearBannerImages runs.
                if (localeChanged && !TextUtils.isEmpty(saveFolder)) {
                    FileHelper.delete(new File(saveFolder));
                }

                // Runs after cleanup on the same background task, so the fetch starts only once
                // the old files are cleared.
                requestBanners(fetchListener);
                return null;
            }
        }.execute(null);
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onBannerDownload();
        }
    }

    /**
     * Maps both an invalid response and an empty item list to null, so callers need only a null
     * check.
     */
    @Nullable
    List<BannerConfig.BannerItem> getBanners() {
        final List<BannerConfig.BannerItem> banners = loadBanners();
        return CollectionUtils.isEmpty(banners) ? null : banners;
    }

    private List<BannerConfig.BannerItem> loadBanners() {
        // Only the first entry of the response result is read, and its banners are copied into a
        // new list, so callers can change the list without touching the response.
        final ItemListResponse response = getResponse();
        if (!hasValidResponse(response)) {
            return null;
        }

        List<BannerConfig.BannerItem> banners = new ArrayList<>();
        banners.addAll(response.getResult().get(0).getBanners());
        return banners;
    }

    private boolean hasValidResponse(final ItemListResponse response) {
        // Valid means a known save folder, a non-null response with a non-empty result, and a
        // first result entry whose ad unit is set; a missing save folder makes any response
        // invalid.
        return !(TextUtils.isEmpty(saveFolder) || response == null || CollectionUtils.isEmpty(response.getResult())) &&
                (response.getResult().get(0) != null && response.getResult().get(0).getAdUnit() != null);
    }

    private void requestBanners(@NonNull final BannerDownloadListener fetchListener) {
        final List<BannerConfig.BannerItem> banners = getBanners();
        // When BannerPrefs reports no request today and more than one banner is already cached, no
        // fetch is made; with zero or one banner, or after a request today, the method goes on.
        if (!BannerPrefs.wasRequestedToday(adUnitType.getType())) {
            if (!CollectionUtils.isEmpty(banners) && banners.size() > 1) {
                return;
            }
        }
        String platformKey = Value.getPlatformInfo();

        // A type already in pendingDownloads is skipped unless the locale changed; in that case
        // the entry is overwritten with the current platform key and the fetch is repeated.
        if (!localeChanged && BannerUtils.pendingDownloads.containsKey(adUnitType.getType())) {
            return;
        }
        BannerUtils.pendingDownloads.put(adUnitType.getType(), platformKey);
        BannerUtils.fetchBanners(adUnitType, platformKey, fetchListener);
    }

    @Nullable
    BannerCandidate buildCandidate(final BannerConfig.BannerItem next, final int index, final int count) {
        final String fileDir = saveFolder + next.getAdUnitItemID();
        // Only files whose name without extension is exactly banner_16to9 match, so
        // banner_16to9.jpg qualifies and banner_16to9_old.jpg does not; the first entry returned
        // by the listing is used.
        final String[] fileList = new File(fileDir).list(BannerPrototype::isBanner16to9File);
        if (CollectionUtils.isEmpty(fileList)) {
            return null;
        }

        final String filePath = fileDir + File.separator + fileList[0];
        return new BannerCandidate(filePath, Uri.parse(next.getActionURL()), next.getAdUnitItemID(), next.getRotationMS(), index, count, next.getBannerTitle());
    }

    private static boolean isBanner16to9File(File dir, String name) {
        return "banner_16to9".equals(FilenameUtils.removeExtension(name));
    }

    public abstract ItemListResponse getResponse();

    public void setListener(@NonNull final BannerDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null for a null path or when BitmapFactory cannot decode the file; sample size 2
     * decodes at half width and half height, so a 1920x1080 image becomes 960x540.
     */
    @Nullable
    static Drawable decodeDrawable(@Nullable final String imgPath, @IntRange(from = 1) final int inSampleSize) {
        if (imgPath == null) {
            return null;
        }

        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = inSampleSize;
        final Bitmap bitmap = BitmapFactory.decodeFile(imgPath, opts);
        if (bitmap == null) {
            return null;
        }

        return new BitmapDrawable(null, bitmap);
    }

    @FunctionalInterface
    public interface BannerDownloadListener {
        void onBannerDownload();
    }

    /**
     * Holds what is needed to show and act on one banner: image path, action URI, item ID,
     * rotation time, position and total count.
     */
    public static class BannerCandidate {
        @NonNull
        public String   filePath;
        @NonNull
        public Uri      actionUri;
        @NonNull
        public String   adUnitItemId;
        public long     rotationMs;
        public int      position;
        public int      count;
        public String   title;

        BannerCandidate(@NonNull String filePath, @NonNull Uri actionUri, @NonNull String adUnitItemId, long rotationMs, int position, int count, String title) {
            this.filePath = filePath;
            this.actionUri = actionUri;
            this.adUnitItemId = adUnitItemId;
            this.rotationMs = rotationMs;
            this.position = position;
            this.count = count;
            this.title = title;
        }

        /**
         * Always decodes at sample size 2 and turns any Exception thrown while decoding into a
         * null result after logging it.
         */
        public Drawable loadDrawable() {
            Drawable drawable = null;
            try {
                drawable = BannerPrototype.decodeDrawable(filePath, 2);
            } catch (Exception e) {
                Log.debug(TAG, "Catch a exception when call get Drawable", e);
            }
            return drawable;
        }
    }
}
