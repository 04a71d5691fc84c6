/* Stand-in for the maker's social-network library: product (SKU) data. */
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public final class Sku {
    private Sku() {
    }

    /** A product id (plain data). */
    public static class SkuId extends Model {
        public String skuGuid;
        /** The product's id outside the service (the key of a preview). */
        public String exSkuId;
        /** The product's id in the service. */
        public Long id;
    }
}
