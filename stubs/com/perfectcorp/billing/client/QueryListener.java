/* Stand-in for the maker's billing library: listener of a web-store product query. */
package com.perfectcorp.billing.client;

public interface QueryListener {
}
