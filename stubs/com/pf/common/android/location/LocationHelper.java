/* Stand-in for the maker's common library: com.pf.common.android.location.LocationHelper, keeps
 * the latest fix from the GPS and network providers while enabled (needs the location
 * permission; without it nothing is requested). */
package com.pf.common.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class LocationHelper {
    private final LocationManager manager;
    private final LocationListener listener;
    private volatile Location location;
    private boolean enabled;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            location = GpsUtils.getBetterLocation(newLocation, location);
            if (listener != null) {
                listener.onLocationChanged(newLocation);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationHelper(Context context, LocationListener listener) {
        this.manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    public synchronized void setEnabled(boolean enable) {
        if (manager == null || enable == enabled) {
            return;
        }
        enabled = enable;
        if (enable) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    if (manager.isProviderEnabled(provider)) {
                        location = GpsUtils.getBetterLocation(manager.getLastKnownLocation(provider), location);
                        manager.requestLocationUpdates(provider, 60000L, 0f, updates, Looper.getMainLooper());
                    }
                } catch (SecurityException | IllegalArgumentException ignored) {
                    // no permission or no such provider
                }
            }
        } else {
            manager.removeUpdates(updates);
        }
    }

    public void a(boolean enable) {
        setEnabled(enable);
    }

    public Location getLocation() {
        return location;
    }
}
