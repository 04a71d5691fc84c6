package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.pf.common.utility.SessionIdProvider;

/**
 * The language SKU content is fetched in: the language code of the current content session
 * (e.g. "en_US"). Work started under another language is cancelled.
 */
public final class SkuLocaleUtility {

    private SkuLocaleUtility() {
    }

    public static String getSkuLocale() {
        return SessionIdProvider.get();
    }
}
