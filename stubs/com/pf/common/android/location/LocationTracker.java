/* Stand-in for the maker's common library: com.pf.common.android.location.LocationTracker, keeps
 * the latest fix while enabled (same work as LocationHelper). */
package com.pf.common.android.location;

import android.content.Context;
import android.location.LocationListener;

public class LocationTracker extends LocationHelper {
    public LocationTracker(Context context, LocationListener listener) {
        super(context, listener);
    }
}
