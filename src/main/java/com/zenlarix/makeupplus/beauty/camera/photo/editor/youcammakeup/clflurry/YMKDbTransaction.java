/*
 * Reports one database transaction as a "YMK_DB_Transaction" event: the constructor fills the base
 * parameters with the calling code's Source and four timing values, and sending is left to the
 * caller.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_DB_Transaction": how long a database transaction took, and which code ran it. Times are in
 * milliseconds.
 */
public class YMKDbTransaction extends FlurryEvent {

    public enum Source {
        ON_CREATE("on_create"),
        ON_UPGRADE("on_upgrade"),
        CONSTRUCT_DATA("construct_data"),
        GET_MAKEUP_ITEM("get_makeup_item"),
        UPDATE_MAKEUP_ITEM("update_makeup_item"),
        GET_VALID_SKU_METADATA("get_valid_sku_metadata"),
        DELETE_ALL_SKU_METADATA("delete_all_sku_metadata"),
        UPDATE_ALL_SKU_METADATA("update_all_sku_metadata"),
        DELETE_ALL_SKU_METADATA_AND_TEMPLATE("delete_all_sku_metadata_and_template"),
        ADD_SKU_TEMPLATE("add_sku_template");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    /**
     * The four times arrive already formatted as strings, in milliseconds, and are stored
     * unchanged, so the caller decides how they are written, for example "1520" for a total of
     * 1.52 seconds.
     */
    public YMKDbTransaction(Source source, String startTime, String totalDuration, String transactionStartTime, String transactionDuration) {
        super("YMK_DB_Transaction", "1");
        final Map<String, String> params = createBaseParams();
        params.put("source", source.name);
        params.put("start_time", startTime);
        params.put("total_duration", totalDuration);
        params.put("transaction_start_time", transactionStartTime);
        params.put("transaction_duration", transactionDuration);
        setParams(params);
    }
}
