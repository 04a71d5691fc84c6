/* Stand-in for the maker's billing library: listener of a web-store product query. */
package com.perfectcorp.billing.client;

import com.perfectcorp.billing.BillingCallbacks;
import com.perfectcorp.billing.BillingData;
import com.perfectcorp.billing.BillingResponse;

import java.util.List;

public interface QueryListener extends BillingCallbacks.QueryListener {
    @Override
    default void onQueryFinished(BillingResponse status, List<BillingData.SkuDetails> skuDetailsList) {
    }
}
