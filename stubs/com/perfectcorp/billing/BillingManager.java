/* Stand-in for the maker's billing library: the store client. No store can be reached here, so
 * it answers unpaid: no product details, no purchase, no subscription. Only a test's own call to
 * setPurchaseForTest makes a purchase of one product succeed. */
package com.perfectcorp.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BillingManager {

    private static final String TAG = "BillingManager";

    private static final Set<String> testPurchases = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean disposed;

    /**
     * The key is the store's public key; the stand-in checks no signature, so it is not kept.
     */
    public BillingManager(Context context, String key) {
        if (IabConfig.debugMode) {
            Log.d(TAG, "created; no store is available");
        }
    }

    /**
     * Answers BILLING_UNAVAILABLE with an empty list on the main thread.
     */
    public void querySkuDetails(List<String> productIds, final BillingCallbacks.QueryListener listener) {
        if (IabConfig.debugMode) {
            Log.d(TAG, "querySkuDetails " + productIds + ": no store is available");
        }
        if (listener == null || disposed) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryFinished(BillingResponse.BILLING_UNAVAILABLE, Collections.<BillingData.SkuDetails>emptyList());
            }
        });
    }

    /**
     * Answers BILLING_UNAVAILABLE on the main thread, unless a test has set a purchase of this
     * sku with setPurchaseForTest.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, boolean subscription, final BillingCallbacks.PurchaseListener listener) {
        final boolean purchased = sku != null && testPurchases.contains(sku);
        if (IabConfig.debugMode) {
            Log.d(TAG, "launchPurchaseFlow " + sku + " subscription=" + subscription + " purchased=" + purchased);
        }
        if (listener == null || disposed) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchased) {
                    listener.onPurchaseFinished(BillingResponse.OK, sku);
                } else {
                    listener.onPurchaseFinished(BillingResponse.BILLING_UNAVAILABLE, "Billing service is not available");
                }
            }
        });
    }

    /**
     * No store activity is ever started, so no result belongs to this manager.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Later requests get no answer.
     */
    public void dispose() {
        disposed = true;
    }

    /**
     * For tests only: makes launchPurchaseFlow of this sku answer OK.
     */
    public static void setPurchaseForTest(String sku) {
        testPurchases.add(sku);
    }

    /**
     * For tests only: drops every purchase set with setPurchaseForTest.
     */
    public static void clearPurchasesForTest() {
        testPurchases.clear();
    }
}
