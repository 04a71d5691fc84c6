package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Collection;
import java.util.Map;

/**
 * "YMK_Launcher": the launcher page shown or left, and the tiles clicked on it. The scroll state,
 * the farthest feed position seen and the new-badge flag are kept per launcher visit.
 */
public class YMKLauncherEvent extends FlurryEvent {

    public enum TileType {
        NONE(""),
        LAUNCHER("launcher"),
        CAM("cam"),
        NATURAL("natural"),
        LOOKS("looks"),
        SETTING("setting"),
        SKINCARE("skincare"),
        ONE_TO_ONE("1to1"),
        BRAND_WALL("brand_wall"),
        BEAUTY_ADVISER("beauty_adviser"),
        BACK("back");

        private final String name;

        TileType(String name) {
            this.name = name;
        }
    }

    public enum Operation {
        NONE(""), SHOW("show"), CLICK("click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * Whether the launcher list was scrolled during this visit.
     */
    public static boolean sessionScrolled;

    /**
     * Whether leaving the launcher also reports the end of the action.
     */
    public static boolean shouldSendActionEnd;

    private static boolean hasNewBadge;

    private static int maxPosition;

    private YMKLauncherEvent(Map<String, String> params) {
        super("YMK_Launcher", "9");
        final Map<String, String> all = createBaseParams();
        all.putAll(params);
        setParams(all);
    }

    public static void setHasNewBadge(boolean newBadge) {
        hasNewBadge = newBadge;
    }

    public static void setScrolled(boolean scrolled) {
        sessionScrolled = scrolled;
    }

    /**
     * Keeps the farthest 1-based feed position seen during this visit.
     */
    public static void trackPosition(int position) {
        maxPosition = Math.max(maxPosition, position);
    }

    /**
     * Starts a new launcher visit.
     */
    public static void resetSession() {
        sessionScrolled = false;
        hasNewBadge = false;
        maxPosition = 0;
    }

    public static final class Builder {
        private final Map<String, String> params = new java.util.HashMap<>();

        public Builder(TileType tileType, Operation operation) {
            if (tileType != TileType.NONE) {
                params.put("tile", tileType.name);
            }
            if (operation != Operation.NONE) {
                params.put("operation", operation.name);
            }
            params.put("new_badge", yesNo(hasNewBadge));
        }

        public Builder setFirstShow() {
            params.put("first_show", yesNo(true));
            return this;
        }

        public Builder setVisibleTiles(Collection<?> tiles) {
            params.put("visible_tiles", String.valueOf(tiles.size()));
            return this;
        }

        /**
         * A leave event carries the visit's scroll state and the farthest feed position.
         */
        public Builder setLeave() {
            params.put("operation", "leave");
            params.put("scroll", yesNo(sessionScrolled));
            params.put("max_position", String.valueOf(maxPosition));
            params.put("action_end", yesNo(shouldSendActionEnd));
            return this;
        }

        public void send() {
            new YMKLauncherEvent(params).send();
        }
    }
}
