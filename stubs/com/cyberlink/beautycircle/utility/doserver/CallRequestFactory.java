/* Stand-in for the maker's social-network library: call set-up of the one-on-one consultation
 * service. There is no such service, so every request fails. */
package com.cyberlink.beautycircle.utility.doserver;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;

public final class CallRequestFactory {
    private CallRequestFactory() {
    }

    /** The request that starts a call with the advisor; the future fails. */
    public static ListenableFuture<Object> createCallRequest(DoNetworkUser.BAInfo baInfo, String previousPage) {
        return Futures.immediateFailedFuture(new IOException("createCallRequest: consultation service not available"));
    }
}
