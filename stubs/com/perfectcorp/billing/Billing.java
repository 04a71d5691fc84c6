/* Stand-in for the maker's billing library: holder of the billing listener type. */
package com.perfectcorp.billing;

public final class Billing {

    private Billing() {
    }

    /**
     * Handed to the community pages' navigator. The stand-in store never reports a purchase, so
     * nothing is ever delivered to it.
     */
    public interface Listener {
    }
}
