/* Stand-in for the maker's billing library: billing settings. */
package com.perfectcorp.billing;

import android.util.Log;

public final class IabConfig {

    private static final String TAG = "IabConfig";

    /** Set by the app before any BillingManager is made; the stand-in store only logs more. */
    public static volatile boolean debugMode;

    private IabConfig() {
    }

    /**
     * Deletes the stored billing settings. The stand-in store keeps none, so there is nothing to
     * delete.
     */
    public static void deleteConfig() {
        Log.d(TAG, "deleteConfig: no stored billing settings");
    }
}
