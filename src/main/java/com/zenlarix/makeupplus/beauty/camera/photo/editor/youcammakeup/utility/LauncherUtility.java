package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cyberlink.beautycircle.model.network.LauncherBrandList;
import com.cyberlink.beautycircle.view.widgetpool.common.ObservableRelativeLayout;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.BrandWallActivity;
import com.pf.common.utility.PreferenceStore;

/**
 * Helpers of the launcher tiles: the two promote tiles (skin care and brand wall), the brand wall
 * address and the "new" badges of the tiles.
 */
public final class LauncherUtility {
    /** The first promote tile: the skin care camera. */
    public static final int PROMOTE_TILE_1 = 1;
    /** The second promote tile: the brand wall. */
    public static final int PROMOTE_TILE_2 = 2;

    private LauncherUtility() {
    }

    /** What a tile opens. */
    public interface Target {
        void launch(Activity activity);
    }

    /**
     * The click handler of a promote tile; setupPromoteTile tells it what the tile opens, and the
     * launcher decides in onClick whether to open it.
     */
    public abstract static class TileAction implements View.OnClickListener {
        private Target target = activity -> {
        };

        public Target getTarget() {
            return target;
        }

        void setTarget(final Target target) {
            this.target = target;
        }
    }

    /** The action address of the brand wall: ActionUrlHelper opens the brand wall with its page. */
    public static String getBrandWallUrl() {
        return ActionUrlHelper.SCHEME + "://action/" + ActionUrlHelper.SEGMENT_BRAND_WALL;
    }

    /** The brand wall page on the app's web host. */
    public static String getBrandWallPage() {
        return YMKNetworkAPI.getApiDomain() + "/" + ActionUrlHelper.SEGMENT_BRAND_WALL;
    }

    /** True when the launcher brand list came back; the brand wall tile is shown then. */
    public static boolean hasBrands(final LauncherBrandList brandList) {
        return brandList != null;
    }

    /**
     * Binds a promote tile: PROMOTE_TILE_1 opens the skin care camera, PROMOTE_TILE_2 the brand
     * wall. The tile is shown and clicks go to the action.
     */
    public static void setupPromoteTile(final Activity activity, final ObservableRelativeLayout tile, final TileAction action, final int tileId) {
        if (tile == null || action == null) {
            return;
        }
        switch (tileId) {
            case PROMOTE_TILE_1:
                action.setTarget(IntentHelper::startSkinCare);
                break;
            case PROMOTE_TILE_2:
                action.setTarget(target -> target.startActivity(new Intent(target, BrandWallActivity.class).putExtra("RedirectUrl", getBrandWallPage())));
                break;
            default:
                tile.setVisibility(View.GONE);
                return;
        }
        tile.setOnClickListener(action);
        tile.setVisibility(View.VISIBLE);
    }

    /** True until markNewBadgeSeen is called for the badge key. */
    public static boolean shouldShowNewBadge(final String badgeKey) {
        return !BadgePrefs.prefs.getBoolean(badgeKey, false);
    }

    /** The badge of the key is not shown again. */
    public static void markNewBadgeSeen(final String badgeKey) {
        BadgePrefs.prefs.putBoolean(badgeKey, true);
    }

    /** Opened on first use. */
    private static final class BadgePrefs {
        static final PreferenceStore prefs = new PreferenceStore("LAUNCHER_TILE_NEW_BADGES");
    }
}
