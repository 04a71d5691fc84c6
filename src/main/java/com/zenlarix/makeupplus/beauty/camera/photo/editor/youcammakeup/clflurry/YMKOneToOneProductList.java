/*
 * Logs the in-call product list. Callers fill a Builder's public fields, directly or through
 * setup, and send(operation) reads them all into a new event at that moment. Fields left unset are
 * passed as null, and isBa as false.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import android.util.Log;

import java.util.Map;

import io.reactivex.functions.Consumer;

/**
 * "YMK_1to1_Product_List": the product list shown during a consultation call.
 */
public class YMKOneToOneProductList extends FlurryEvent {

    public enum Operation {
        SHOW("show"), PRODUCT_SHOW("product_show"), ADD_CART("add_cart");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * Every field is read here, so a builder can be refilled and sent again for another operation
     * or product.
     */
    private YMKOneToOneProductList(Builder builder, Operation operation) {
        super("YMK_1to1_Product_List", "2");
        final Map<String, String> params = createParams(operation.name);
        params.put("ba_account_id", builder.baAccountId);
        params.put("ba_id", builder.baId);
        params.put("call_id", builder.callId);
        params.put("account_id", builder.accountId);
        params.put("sku_guid", builder.skuGuid);
        params.put("is_ba", yesNo(builder.isBa));
        setParams(params);
    }

    public static final class Builder {
        public String baAccountId;
        public String baId;
        public String callId;
        public String accountId;
        public String skuGuid;
        public boolean isBa;

        /**
         * Lets the caller set the fields; a failing setup is logged and the fields set so far are
         * kept.
         */
        public Builder setup(Consumer<Builder> setup) {
            // Consumer.accept may throw any Exception, so it is caught here. The builder is
            // returned either way, so send can still follow.
            try {
                setup.accept(this);
            } catch (Exception e) {
                Log.e("YMKOneToOneProductList", "setup", e);
            }
            return this;
        }

        public void send(Operation operation) {
            new YMKOneToOneProductList(this, operation).send();
        }
    }
}
