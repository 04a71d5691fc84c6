/*
 * Keeps one process-wide best-known device location, merging each reported fix with the platform's
 * cached fixes and storing a copy. updateLocation asks the LocationManager for a cached fix from
 * the GPS, network and passive providers in that order, and keeps whichever fix
 * GpsUtils.getBetterLocation prefers. getLastLocation hands out copies, so callers cannot change
 * the stored object.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.pf.common.android.location.GpsUtils;

public final class LastLocationManager {

    /**
     * Volatile, so a write in updateLocation is seen by getLastLocation on other threads; updates
     * are not locked, so concurrent calls race and the last write wins.
     */
    private volatile Location lastLocation = null;

    private LastLocationManager() {
    }

    public static LastLocationManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void updateLocation(Location newLocation) {

        // Read once, so every branch compares against the same snapshot. With no new fix, a null
        // stored value is replaced by the provider fix or stays null; otherwise the stored and
        // provider fixes are compared.
        final Location currentLocation = lastLocation;

        if (newLocation == null) {
            if (currentLocation == null) {
                newLocation = findLastKnownLocation(Globals.getContext());
                lastLocation = newLocation != null? new Location(newLocation) : null;
            } else {
                newLocation = findLastKnownLocation(Globals.getContext());
                lastLocation = new Location(GpsUtils.getBetterLocation(currentLocation, newLocation));
            }
        } else if (currentLocation == null) {
            Location lastKnownLocation = findLastKnownLocation(Globals.getContext());
            lastLocation = new Location(GpsUtils.getBetterLocation(newLocation, lastKnownLocation));
        } else {
            Location lastKnownLocation = findLastKnownLocation(Globals.getContext());
            lastKnownLocation = GpsUtils.getBetterLocation(currentLocation, lastKnownLocation);
            lastLocation = new Location(GpsUtils.getBetterLocation(newLocation, lastKnownLocation));
        }
    }

    public Location getLastLocation() {
        if (lastLocation == null) {
            return null;
        }
        return new Location(lastLocation);
    }

    private Location findLastKnownLocation(Context appContext) {
        final LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            // Without the system service, the stored location is returned instead, as a copy or
            // null.
            return getLastLocation();
        }

        final String[] PROVIDERS = new String[]{
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER,
        };

        for (String provider : PROVIDERS) {
            Location location = GpsUtils.getLastKnownLocation(manager, provider, lastLocation);
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    private static class InstanceHolder {
        private static final LastLocationManager INSTANCE = new LastLocationManager();
    }
}
