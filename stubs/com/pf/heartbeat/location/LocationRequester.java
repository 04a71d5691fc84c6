/* Stand-in for the maker's heartbeat library: com.pf.heartbeat.location.LocationRequester, asks
 * android.location for one fix (see LocationProvider). */
package com.pf.heartbeat.location;

import android.content.Context;
import android.location.Location;

import com.google.common.util.concurrent.ListenableFuture;

public class LocationRequester {
    private final LocationProvider provider;

    public LocationRequester(Context context) {
        provider = new LocationProvider(context);
    }

    public ListenableFuture<Location> getLocation() {
        return provider.requestLocation();
    }
}
