/* Stand-in for the maker's model library: the store's answer to a checkout, plain JSON data. */
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class CheckoutResponse extends Model {
    /** The page that finishes the checkout. */
    public String targetUrl;
}
