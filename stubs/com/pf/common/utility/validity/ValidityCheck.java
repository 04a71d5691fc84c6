/* Stand-in for the maker's common library: a check that tells whether some work may still go on. */
package com.pf.common.utility.validity;

import com.pf.common.utility.ActivityUtils;

public interface ValidityCheck extends ActivityUtils.EffectTask {
}
