/* Stand-in for the maker's social-network library: the cart as the shop page knows it. */
package com.cyberlink.beautycircle.utility.cart;

public class CartInfo {
    private final String cartId;
    private final int totalQuantity;

    public CartInfo(String cartId, int totalQuantity) {
        this.cartId = cartId;
        this.totalQuantity = totalQuantity;
    }

    /** The cart id. */
    public String a() {
        return cartId;
    }

    /** The number of items. */
    public int b() {
        return totalQuantity;
    }
}
