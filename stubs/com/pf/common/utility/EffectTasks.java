/* Stand-in for the maker's common library: lifecycle checks, as EffectTasks.EffectTask. */
package com.pf.common.utility;

public final class EffectTasks {

    public interface EffectTask extends ActivityUtils.EffectTask {
    }

    private EffectTasks() {
    }
}
