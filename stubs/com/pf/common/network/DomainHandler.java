/* Stand-in for the maker's common library: com.pf.common.network.DomainHandler, finds the server
 * domain requests go to. */
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;

public interface DomainHandler {
    ListenableFuture<String> requestDomain(NetworkTaskManager.RequestExecutor request);
}
