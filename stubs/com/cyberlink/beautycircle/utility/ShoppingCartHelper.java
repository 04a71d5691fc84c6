/* Stand-in for the maker's social-network library: the shopping cart's state (cart id, item
 * count and the shop's cookie). */
package com.cyberlink.beautycircle.utility;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;

public class ShoppingCartHelper {
    private String cartId;
    private int totalQuantity;
    private String cookie;
    private long baAccountId = -1;

    /** The cart's id and size. */
    public static class CartInfo {
        private final String cartId;
        private final int totalQuantity;

        CartInfo(String cartId, int totalQuantity) {
            this.cartId = cartId;
            this.totalQuantity = totalQuantity;
        }

        public int getTotalQuantity() {
            return totalQuantity;
        }
    }

    synchronized void update(String cartId, int totalQuantity) {
        this.cartId = cartId;
        this.totalQuantity = totalQuantity;
    }

    synchronized String getCartId() {
        return cartId;
    }

    /** The cart, or null while there is none. */
    public synchronized CartInfo getCartInfo() {
        return cartId != null ? new CartInfo(cartId, totalQuantity) : null;
    }

    /** The cart as the shop page's bridge takes it, or null while there is none. */
    public synchronized com.cyberlink.beautycircle.utility.cart.CartInfo b() {
        return cartId != null ? new com.cyberlink.beautycircle.utility.cart.CartInfo(cartId, totalQuantity) : null;
    }

    /** Keeps the shop's cookie. */
    public synchronized void b(String cookie) {
        this.cookie = cookie;
    }

    /** True while there is no cart or it holds nothing. */
    public synchronized boolean isEmpty() {
        return cartId == null || totalQuantity <= 0;
    }

    /**
     * Whether the cart went through checkout. Checkout needs the shop service, which the stand-in
     * does not have (ShoppingCartWidget's checkout fails), so no cart is ever checked out here.
     */
    public synchronized boolean isCheckedOut() {
        return false;
    }

    /** The advisor account the cart is shared with. */
    public synchronized void setBaAccountId(long baAccountId) {
        this.baAccountId = baAccountId;
    }

    /**
     * The cart's products as the consultation service takes them, or null while there is no cart.
     * The stand-in keeps no product lines, so a cart gives an empty list.
     */
    public synchronized DoNetworkCall.Products getProducts() {
        return cartId != null ? new DoNetworkCall.Products() : null;
    }
}
