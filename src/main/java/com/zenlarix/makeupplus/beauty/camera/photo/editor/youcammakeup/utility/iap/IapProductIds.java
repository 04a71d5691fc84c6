/*
 * Chooses which product id the billing flow uses and supplies the decoded billing key.
 * getProductId switches on the status stored in PurchasePreferences. getBillingKey reads a string
 * resource and passes it through BillingKeyDecoder with its default key.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.perfectcorp.billing.BillingKeyDecoder;

public class IapProductIds {

    private static final String PRODUCTION_SKU      = "ymk_pro_version";
    private static final String TEST_REFUNDED_SKU  = "android.test.refunded";
    private static final String TEST_CANCELED_SKU   = "android.test.cancel";

    public static String getProductId() {
        int status = PurchasePreferences.getIapIdStatus();
        // Status 1 gives the cancel test id and 2 gives the refunded test id; any other value
        // falls through to the production id.
        switch (status) {
            case 1:
                return TEST_CANCELED_SKU;
            case 2:
                return TEST_REFUNDED_SKU;
        }

        String productId = PRODUCTION_SKU;
        return productId;
    }

    public static String getBillingKey() {
        String key = Globals.getAppContext().getString(R.string.iap_key_generic);

        return BillingKeyDecoder.decode(key, BillingKeyDecoder.DEFAULT_KEY);
    }
}
