/*
 * Logs one action on the pre-download sign-up popup. The constructor passes only the chosen
 * Operation's lowercase string to createParams.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

/**
 * "YMK_Popup_Download": the sign-up popup shown before a download, and the button chosen.
 */
public class YMKPopupDownloadEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"),
        SIGN_UP("sign_up"),
        LOG_IN("log_in"),
        CONNECT_WITH_SOCIAL("connect_with_social"),
        OTHERS("others"),
        CANCEL("cancel");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKPopupDownloadEvent(Operation operation) {
        super("YMK_Popup_Download", "2");
        setParams(createParams(operation.name));
    }
}
