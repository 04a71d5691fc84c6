/* Stand-in for the maker's billing library: the store's answer to a query or purchase. */
package com.perfectcorp.billing;

public enum BillingResponse {
    /** The store did the request. Given only for a purchase that a test set up. */
    OK,
    /** The store cannot be reached. The stand-in store answers this to everything else. */
    BILLING_UNAVAILABLE
}
