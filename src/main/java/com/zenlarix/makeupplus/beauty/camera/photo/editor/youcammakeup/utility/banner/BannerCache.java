package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.banner.BannerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemListResponse;
import com.pf.common.utility.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * The banners of one ad unit type that can be shown now: the banners of the stored result whose
 * image has been downloaded and unzipped into the banner control folder, in the server's order.
 */
public final class BannerCache {
    private BannerCache() {
    }

    /**
     * Reads the stored result of the type; an empty list when there is none or no image is on disk.
     */
    @NonNull
    static List<BannerItem> load(@NonNull final BannerUtils.BannerAdUnitType type) {
        final ItemListResponse response = BannerPrefs.getResult(type.getType());
        final String controlDir = BannerUtils.getBannerControlDir();
        if (TextUtils.isEmpty(controlDir) || response == null || CollectionUtils.isEmpty(response.getResult())
                || response.getResult().get(0) == null) {
            return Collections.emptyList();
        }

        final List<BannerConfig.BannerItem> banners = response.getResult().get(0).getBanners();
        final List<BannerItem> items = new ArrayList<>();
        for (int i = 0; banners != null && i < banners.size(); i++) {
            final BannerConfig.BannerItem banner = banners.get(i);
            // controlDir ends with a separator, so the item id is appended directly.
            final String[] files = new File(controlDir + banner.getAdUnitItemID()).list(BannerCache::isBanner16to9File);
            if (files == null || files.length == 0) {
                continue;
            }
            final String imagePath = controlDir + banner.getAdUnitItemID() + File.separator + files[0];
            items.add(new BannerItem(i + 1, banner, imagePath));
        }
        return items;
    }

    private static boolean isBanner16to9File(File dir, String name) {
        return "banner_16to9".equals(FilenameUtils.removeExtension(name));
    }

    /**
     * One downloaded banner. id is its 1-based position in the ad unit's banner list, so id - 1 is
     * the index BannerUtils.getRotationPeriod takes.
     */
    public static final class BannerItem {
        public final int id;
        /** The ad unit item id. */
        public final String name;
        public final String title;
        /** The path of the downloaded image file. */
        public final String imageUrl;
        /** The banner's action, or null when it has none. */
        @Nullable
        public final Uri deeplink;

        BannerItem(final int id, final BannerConfig.BannerItem banner, final String imagePath) {
            this.id = id;
            this.name = banner.getAdUnitItemID();
            this.title = banner.getBannerTitle();
            this.imageUrl = imagePath;
            this.deeplink = TextUtils.isEmpty(banner.getActionURL()) ? null : Uri.parse(banner.getActionURL());
        }

        /** The image at full resolution; null when the file cannot be decoded. */
        @Nullable
        public Drawable getDrawable() {
            return BannerPrototype.decodeDrawable(imageUrl, 1);
        }
    }
}
