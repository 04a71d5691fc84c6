/*
 * Builds "YMK_Launcher_Promote_Tile" events for banners in launcher promotion tiles. A Builder
 * holds the operation and the banner's id and name, and the public constructor copies them over
 * the base parameters, leaving the send to the caller. Two static maps keyed by ad unit remember
 * whether each tile is visible and which banner it showed last.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerCache;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_Launcher_Promote_Tile": a banner in a launcher promotion tile shown or clicked. Per ad unit
 * it keeps whether the tile is on screen and the id of the banner shown last.
 */
public class YMKLauncherPromoteTileEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"), CLICK("click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * Guarded by the class lock: every method that reads or writes either map is static
     * synchronized.
     */
    private static final Map<String, Boolean> tileVisible = new HashMap<>();

    private static final Map<String, Long> lastShownBannerIds = new HashMap<>();

    public YMKLauncherPromoteTileEvent(Builder builder) {
        super("YMK_Launcher_Promote_Tile", "2");
        final Map<String, String> params = createBaseParams();
        params.putAll(builder.params);
        setParams(params);
    }

    public static synchronized boolean wasTileVisible(String adUnit) {
        final Boolean visible = tileVisible.get(adUnit);
        // A unit that was never set counts as not visible.
        return visible != null && visible;
    }

    public static synchronized void setTileVisible(String adUnit, boolean visible) {
        tileVisible.put(adUnit, visible);
    }

    /**
     * -1 when no banner was shown for the unit yet.
     */
    public static synchronized long getLastShownBannerId(String adUnit) {
        final Long id = lastShownBannerIds.get(adUnit);
        return id != null ? id : -1;
    }

    public static synchronized void setLastShownBannerId(String adUnit, long bannerId) {
        lastShownBannerIds.put(adUnit, bannerId);
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(Operation operation) {
            params.put("operation", operation.name);
        }

        public Builder setBanner(BannerCache.BannerItem item) {
            // The numeric id is written as a decimal string, so 42 becomes "42".
            params.put("banner_id", String.valueOf(item.id));
            params.put("banner_name", item.name);
            return this;
        }
    }
}
