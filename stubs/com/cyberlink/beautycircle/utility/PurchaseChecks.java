/* Stand-in for the maker's social-network library: purchase conditions the app supplies. */
package com.cyberlink.beautycircle.utility;

public final class PurchaseChecks {
    private PurchaseChecks() {
    }

    public interface Condition {
        boolean check();
    }
}
