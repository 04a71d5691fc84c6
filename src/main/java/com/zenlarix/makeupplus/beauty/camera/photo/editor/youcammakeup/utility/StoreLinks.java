package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

/**
 * Web addresses of the app store; a store page is BASE_URL with the package name as "id".
 */
public final class StoreLinks {

    public static final String BASE_URL = "https://play.google.com/store/apps/details";

    static final String MARKET_URL = "market://details";

    private StoreLinks() {
    }
}
