/* Stand-in for the maker's common library: com.pf.common.network.RequestBuilder, a NetworkRequest (the URL
 * of a request, built when it is sent). */
package com.pf.common.network;

public interface RequestBuilder extends NetworkRequest {
}
