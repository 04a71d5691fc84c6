/* Stand-in for the maker's heartbeat library: com.pf.heartbeat.location.LocationProvider, asks
 * android.location for one fix. The future fails when the permission is missing or no provider
 * is enabled. */
package com.pf.heartbeat.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public class LocationProvider {
    private final Context context;

    public LocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public ListenableFuture<Location> requestLocation() {
        final SettableFuture<Location> future = SettableFuture.create();
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            future.setException(new IllegalStateException("no LocationManager"));
            return future;
        }
        String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER
                : manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
        if (provider == null) {
            future.setException(new IllegalStateException("no location provider enabled"));
            return future;
        }
        try {
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    future.set(location);
                }

                @Override
                public void onStatusChanged(String p, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String p) {
                }

                @Override
                public void onProviderDisabled(String p) {
                    future.setException(new IllegalStateException(p + " disabled"));
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            future.setException(e);
        }
        return future;
    }
}
