/*
 * Builds a YMK_Tab_Launcher event for one launcher operation. The base parameters come from the
 * inherited buildBaseParams with version 3 and the operation's name; for example, YMK_CAMERA sends
 * "camera".
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

public class YMKTabLauncherEvent extends FlurryEvent {
    public YMKTabLauncherEvent(final Operation operation) {
        super("YMK_Tab_Launcher");
        final Map<String, String> params = buildBaseParams("3", operation.getName());
        setParams(params);
    }

    public static enum Operation {
        YMK_LAUNCHER_SHOW("ymk_launcher_show"),
        YMK_LAUNCHER("ymk_launcher"),
        YMK_CAMERA("camera");

        final String name;

        Operation(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
