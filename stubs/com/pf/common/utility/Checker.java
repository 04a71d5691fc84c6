/* Stand-in for the maker's common library: lifecycle checks, as Checker.Condition. */
package com.pf.common.utility;

public final class Checker {

    public interface Condition extends ActivityUtils.EffectTask {
    }

    private Checker() {
    }
}
