package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.lookspanel;

import android.net.Uri;
import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItemRepository;

import java.util.HashMap;
import java.util.Map;

/**
 * Where a look can be bought as a whole in the makeup store: the shop link of the look's store
 * item. Links are looked up once per look and kept until the cache is cleared.
 */
public final class MakeupStoreShoppingHelper {
    private static final Map<String, String> shoppingUrls = new HashMap<>();

    private MakeupStoreShoppingHelper() {
    }

    /**
     * Whether the store has a purchase link for the look.
     */
    public static boolean hasShoppingUrl(String lookGuid) {
        return !TextUtils.isEmpty(getShoppingUrl(lookGuid));
    }

    /**
     * The store's purchase link for the look, "" when it has none.
     */
    public static synchronized String getShoppingUrl(String lookGuid) {
        if (TextUtils.isEmpty(lookGuid)) {
            return "";
        }
        String url = shoppingUrls.get(lookGuid);
        if (url == null) {
            final Uri link = ShopItemRepository.getLinkUri(lookGuid);
            url = link != null ? link.toString() : "";
            shoppingUrls.put(lookGuid, url);
        }
        return url;
    }

    /**
     * Forgets the links looked up so far, for example after the store items were refreshed.
     */
    public static synchronized void clearMap() {
        shoppingUrls.clear();
    }
}
