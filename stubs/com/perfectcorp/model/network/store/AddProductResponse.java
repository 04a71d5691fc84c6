/* Stand-in for the maker's model library: the store's answer to adding a product to the cart,
 * plain JSON data. */
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class AddProductResponse extends Model {
    /** The cart's id as a decimal text. */
    public String cartId;
    public int totalQuantity;
}
