/* Stand-in for the maker's common library: lifecycle checks, as Checks.EffectTask. */
package com.pf.common.utility;

public final class Checks {

    public interface EffectTask extends ActivityUtils.EffectTask {
    }

    private Checks() {
    }
}
