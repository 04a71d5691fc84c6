/* Stand-in for the maker's model library: a store look and its products, plain JSON data. */
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

import java.util.List;

public class QueryProductByLookResponse extends Model {
    public String lookGuid;
    public String productName;
    public String brandName;
    public String imageUrl;
    public String skuGuid;
    public String skuItemGuid;
    public String skuType;
    public String sourceType;
    /** Prices as the store sends them, e.g. "12.5". */
    public String originalPrice;
    public String sellingPrice;
    /** Prices with currency, ready to show. */
    public String formattedOriginalPrice;
    public String formattedSellingPrice;
    public boolean isSoldOut;
    /** The products of the look. */
    public List<QueryProductBySkuResponse> productRefs;
}
