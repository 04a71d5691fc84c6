/* Stand-in for the maker's billing library: the callbacks of BillingManager. */
package com.perfectcorp.billing;

import java.util.List;

public final class BillingCallbacks {

    private BillingCallbacks() {
    }

    public interface QueryListener {
        void onQueryFinished(BillingResponse status, List<BillingData.SkuDetails> skuDetailsList);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResponse response, String message);
    }
}
