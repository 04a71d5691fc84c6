/*
 * Cycles through the cached banners of one ad unit type and returns the next item that has a
 * downloaded 16:9 image, advancing an index that persists across calls. nextCandidate also records
 * the item count, and randomizeIndex needs that count before it can move the index.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.banner.BannerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemListResponse;
import com.pf.common.utility.CollectionUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class RotatingBanner extends BannerPrototype{
    public final String typeKey;
    private final String controlDir;
    /**
     * A raw counter that grows with every item examined and is reduced modulo the count only when
     * it is read.
     */
    private int index;
    private int count;

    public RotatingBanner(@NonNull final BannerUtils.BannerAdUnitType bannerType, int initIndex) {
        super(bannerType);
        this.typeKey = bannerType.getType();
        this.controlDir = BannerUtils.getBannerControlDir();
        this.index = initIndex;
    }

    @Override
    public ItemListResponse getResponse() {
        return BannerPrefs.getResult(typeKey);
    }

    @Nullable
    public BannerCandidate nextCandidate() {
        try {
            final List<BannerConfig.BannerItem> bannerItems = getBanners();
            count = bannerItems.size();
            String[] dirList = null;
            BannerConfig.BannerItem next = null;
            //check if there is a valid banner image
            int i = 0;
            // Tries each item at most once, starting from index; index also advances past items
            // that have no image, so the next call resumes after the last item examined.
            while (i < count) {
                next = bannerItems.get(index % count);
                String fileDir = this.controlDir + next.getAdUnitItemID();
                dirList = new File(fileDir).list(RotatingBanner::isBanner16to9File);
                index++;
                if (!CollectionUtils.isEmpty(dirList)) {
                    break;
                }
                i++;
            }

            // i equals count only when no item had an image, which includes an empty list; a null
            // list throws inside the try and the catch returns null. Example: with 3 items and
            // index 4, item 4 % 3 = 1 is picked and index becomes 5, giving position 5 % 3 = 2;
            // when index reaches 6 the position is 3, not 0.
            if (i == count) {
                return null;//no valid banner
            }

            // 1-based position of the chosen banner
            return buildCandidate(next, index % count == 0 ? count :index % count, count);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isBanner16to9File(File dir, String name) {
        return "banner_16to9".equals(FilenameUtils.removeExtension(name));
    }

    public int getIndex() { return index; }

    public void setIndex(final int index) { this.index = index; }

    public void randomizeIndex() {
        // count is 0 until nextCandidate has run, so randomizing earlier leaves the index
        // unchanged; with 3 items, a clock of 1000 ms gives index 1.
        if (count == 0) {
            return;
        }

        index = (int) (System.currentTimeMillis() % count);
    }
}
