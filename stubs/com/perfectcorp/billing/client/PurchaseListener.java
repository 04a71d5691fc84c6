/* Stand-in for the maker's billing library: listener of a web-store purchase. */
package com.perfectcorp.billing.client;

import com.perfectcorp.billing.BillingCallbacks;
import com.perfectcorp.billing.BillingResponse;

public interface PurchaseListener extends BillingCallbacks.PurchaseListener {
    @Override
    default void onPurchaseFinished(BillingResponse response, String message) {
    }
}
