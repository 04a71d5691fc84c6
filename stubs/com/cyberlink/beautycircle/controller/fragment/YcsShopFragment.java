/* Stand-in for the maker's social-network library: the shop page's contracts. */
package com.cyberlink.beautycircle.controller.fragment;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.ShoppingCartHelper;
import com.cyberlink.beautycircle.utility.js.JsUrlHandler;

public final class YcsShopFragment {
    private YcsShopFragment() {
    }

    /** The host of a shop page. */
    public interface ShopListener {
        /** Handles an app or community deep link; returns whether it was taken. */
        boolean handleDeepLink(Uri uri);

        /** Whether the link opens the camera panel. */
        boolean isCameraPanelLink(Uri uri);
    }

    /** Handles the shop's own "ycs" links of a page; the stand-in has no shop links to act on. */
    public static class ShopUrlHandler extends JsUrlHandler {
        private final String sourceType;
        private final ShoppingCartHelper cartHelper;

        public ShopUrlHandler(String sourceType, ShoppingCartHelper cartHelper) {
            this.sourceType = sourceType;
            this.cartHelper = cartHelper;
        }
    }
}
