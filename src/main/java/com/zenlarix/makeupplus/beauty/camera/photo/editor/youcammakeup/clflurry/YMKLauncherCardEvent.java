/*
 * Makes a "YMK_Launcher_Card" event carrying only the show or click operation on top of what
 * createParams gives; sending is left to the caller.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

/**
 * "YMK_Launcher_Card": the launcher card was shown or clicked.
 */
public class YMKLauncherCardEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"), CLICK("click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKLauncherCardEvent(Operation operation) {
        super("YMK_Launcher_Card", "1");
        setParams(createParams(operation.name));
    }
}
