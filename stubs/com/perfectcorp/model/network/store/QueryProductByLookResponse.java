/* Stand-in for the maker's model library: a store look and its products, plain JSON data. */
package com.perfectcorp.model.network.store;

import java.util.List;

/** A look is shown like a product (name, brand, image, prices), plus its own guid and products. */
public class QueryProductByLookResponse extends QueryProductBySkuResponse {
    public String lookGuid;
    public String sourceType;
    /** The products of the look. */
    public List<QueryProductBySkuResponse> productRefs;
}
