/* Stand-in for the maker's social-network library: the shop (cart) server. There is no
 * server, so every request fails. */
package com.cyberlink.beautycircle.model.network;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.perfectcorp.model.network.store.QueryShoppingCartResponse;

import java.io.IOException;
import java.util.List;

/**
 * Each call returns an already-failed future with an IOException naming it; nothing is sent,
 * whereas the library's client queries the shop server.
 */
public final class NetworkStore {
    public static final NetworkStore INSTANCE = new NetworkStore();

    private NetworkStore() {
    }

    private static <T> ListenableFuture<T> unavailable(String call) {
        return Futures.immediateFailedFuture(new IOException(call + ": shop service not available"));
    }

    public ListenableFuture<AddProductResponse> addProduct(String productId, Long cartId) {
        return unavailable("addProduct");
    }

    public ListenableFuture<AddProductResponse> addToCart(String productId, Long cartId) {
        return unavailable("addToCart");
    }

    public ListenableFuture<QueryShoppingCartResponse> queryShoppingCart(Long cartId, String cookie) {
        return unavailable("queryShoppingCart");
    }

    public ListenableFuture<List<QueryProductBySkuResponse>> queryProductsBySku(List<String> skus) {
        return unavailable("queryProductsBySku");
    }
}
