/* Stand-in for the maker's model library: a store product, plain JSON data. */
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class QueryProductBySkuResponse extends Model {
    public String productId;
    public String productName;
    public String brandId;
    public String brandName;
    public String imageUrl;
    public String ycsUrl;
    public String skuGuid;
    public String skuItemGuid;
    public String skuType;
    /** Prices as the store sends them, e.g. "12.5". */
    public String originalPrice;
    public String sellingPrice;
    /** Prices with currency, ready to show. */
    public String formattedOriginalPrice;
    public String formattedSellingPrice;
    public boolean isSoldOut;
    public boolean isBuyable;
    public boolean isAbleToAddToCart;

    /**
     * True when both prices are numbers and the original one is the higher.
     */
    public boolean hasDiscount() {
        if (originalPrice == null || sellingPrice == null) {
            return false;
        }
        try {
            return Float.parseFloat(originalPrice) > Float.parseFloat(sellingPrice);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
