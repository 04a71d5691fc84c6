/* Stand-in for the maker's common library: com.pf.common.network.NetworkRequest, supplies the
 * URL (with its query parameters) of a request each time it is sent. */
package com.pf.common.network;

import com.pf.common.utility.UriBuilder;

public interface NetworkRequest {
    UriBuilder get();
}
