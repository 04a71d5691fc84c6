/* Stand-in for the maker's billing library: data the store returns. */
package com.perfectcorp.billing;

public final class BillingData {

    private BillingData() {
    }

    /**
     * Details of one store product. The stand-in store lists no products, so none is ever made.
     */
    public static final class SkuDetails {

        private SkuDetails() {
        }
    }
}
