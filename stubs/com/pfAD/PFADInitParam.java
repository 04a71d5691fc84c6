/* Stand-in for the maker's ad library: parameters of an ad view. No ad ever loads, so they
 * carry nothing. */
package com.pfAD;

public final class PFADInitParam {

    /** The ad placement; none, as no ad ever loads. */
    public String placementId;

    private PFADInitParam() {
    }

    public static PFADInitParam create() {
        return new PFADInitParam();
    }
}
