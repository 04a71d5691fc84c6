/* Stand-in for the maker's social-network library: the shopping cart's state (cart id, item
 * count and the shop's cookie). */
package com.cyberlink.beautycircle.utility;

public class ShoppingCartHelper {
    private String cartId;
    private int totalQuantity;
    private String cookie;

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
}
