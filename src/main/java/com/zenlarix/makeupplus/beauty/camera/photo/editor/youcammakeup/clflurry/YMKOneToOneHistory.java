package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import android.util.Log;

import java.util.Map;

import io.reactivex.functions.Consumer;

/**
 * "YMK_1to1_History": the call history page, seen from the customer or the beauty advisor side.
 */
public class YMKOneToOneHistory extends FlurryEvent {

    public enum Operation {
        SHOW("show"),
        CART("cart"),
        BA_PROFILE("ba_profile"),
        CALL("call"),
        MESSAGE("message"),
        ADD_TO_CART("add_to_cart"),
        TRY_IT("try_it");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private static String lastBackActivity;

    private YMKOneToOneHistory(OperationBuilder builder, Operation operation) {
        super("YMK_1to1_History", "2");
        final Map<String, String> params = createParams(operation.name);
        params.put("ba_id", builder.baId);
        params.put("store_id", builder.storeId);
        params.put("customer_id", builder.customerId);
        params.put("back_activity", builder.backActivity != null ? builder.backActivity : lastBackActivity);
        params.put("is_ba_side", yesNo(builder.isBaSide));
        params.put("item_guid", builder.itemGuid);
        setParams(params);
    }

    /**
     * The page the history was opened from, used when a builder leaves its own unset.
     */
    public static void setBackActivity(String backActivity) {
        lastBackActivity = backActivity;
    }

    public static final class OperationBuilder {
        public String baId;
        public String storeId;
        public String customerId;
        public String backActivity;
        public boolean isBaSide;
        public String itemGuid;

        /**
         * Lets the caller set the fields; a failing filler is logged and the fields set so far
         * are kept.
         */
        public OperationBuilder fill(Consumer<OperationBuilder> filler) {
            try {
                filler.accept(this);
            } catch (Exception e) {
                Log.e("YMKOneToOneHistory", "fill", e);
            }
            return this;
        }

        public void send(Operation operation) {
            new YMKOneToOneHistory(this, operation).send();
        }
    }
}
