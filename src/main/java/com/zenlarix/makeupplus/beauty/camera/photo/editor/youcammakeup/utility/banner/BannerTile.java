package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemListResponse;

import java.util.List;

/**
 * The banner of a launcher tile. Constructing it starts the background fetch of the type's
 * banners; each getBanner call shows the downloaded banner at the current priority and moves the
 * priority on, so the banners take turns.
 */
public class BannerTile extends BannerPrototype {
    private final BannerUtils.BannerAdUnitType type;
    private int priority;
    private volatile BannerDownloadListener downloadedListener;

    public BannerTile(@NonNull final BannerUtils.BannerAdUnitType type, final int priority) {
        super(type);
        this.type = type;
        this.priority = priority;
        // The fetch reports through the prototype's listener; it is handed on to whichever
        // listener is set when a download completes.
        setListener(() -> {
            final BannerDownloadListener listener = downloadedListener;
            if (listener != null) {
                listener.onBannerDownload();
            }
        });
    }

    @Override
    public ItemListResponse getResponse() {
        return BannerPrefs.getResult(type.getType());
    }

    /**
     * The next downloaded banner, or null when none has been downloaded yet.
     */
    @Nullable
    public BannerCache.BannerItem getBanner() {
        final List<BannerCache.BannerItem> banners = BannerCache.load(type);
        if (banners.isEmpty()) {
            return null;
        }
        final BannerCache.BannerItem banner = banners.get(Math.abs(priority % banners.size()));
        priority = (priority + 1) % banners.size();
        return banner;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(final int priority) {
        this.priority = priority;
    }

    /** Called once a banner of the type has been downloaded; null removes it. */
    public void setOnDownloadedListener(@Nullable final BannerDownloadListener listener) {
        downloadedListener = listener;
    }

    /** Starts the rotation again from the first banner and forgets the listener. */
    public void reset() {
        priority = 0;
        downloadedListener = null;
    }
}
