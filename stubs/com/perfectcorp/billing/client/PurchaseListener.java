/* Stand-in for the maker's billing library: listener of a web-store purchase. */
package com.perfectcorp.billing.client;

public interface PurchaseListener {
}
