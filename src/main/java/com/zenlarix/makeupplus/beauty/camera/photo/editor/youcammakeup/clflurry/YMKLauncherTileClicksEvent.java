/*
 * Makes a "YMK_Launcher_Tile_Clicks" event naming the clicked tile; sending is left to the caller.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Launcher_Tile_Clicks": a launcher tile was clicked.
 */
public class YMKLauncherTileClicksEvent extends FlurryEvent {

    public enum LauncherTileName {
        LiveMakeup, NaturalMakeup, Templates, Setting
    }

    public YMKLauncherTileClicksEvent(LauncherTileName tileName) {
        super("YMK_Launcher_Tile_Clicks", "2");
        final Map<String, String> params = createBaseParams();
        // The constant's Java name is sent as written, such as "LiveMakeup", because this enum has
        // no lowercase value.
        params.put("TileName", tileName.name());
        setParams(params);
    }
}
