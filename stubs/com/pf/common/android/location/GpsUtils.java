/* Stand-in for the maker's common library: com.pf.common.android.location.GpsUtils, location
 * choice and last-known lookups on android.location. */
package com.pf.common.android.location;

import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

public final class GpsUtils {
    private static final long TWO_MINUTES = 2 * 60 * 1000L;

    private GpsUtils() {
    }

    /**
     * The better of two fixes: a much newer one wins, a much older one loses, otherwise the more
     * accurate one (a newer fix of the same provider that is not much less accurate also wins).
     */
    public static Location getBetterLocation(Location location, Location current) {
        if (current == null) {
            return location;
        }
        if (location == null) {
            return current;
        }
        long timeDelta = location.getTime() - current.getTime();
        if (timeDelta > TWO_MINUTES) {
            return location;
        }
        if (timeDelta < -TWO_MINUTES) {
            return current;
        }
        int accuracyDelta = (int) (location.getAccuracy() - current.getAccuracy());
        boolean newer = timeDelta > 0;
        boolean sameProvider = TextUtils.equals(location.getProvider(), current.getProvider());
        if (accuracyDelta < 0) {
            return location;
        }
        if (newer && accuracyDelta == 0) {
            return location;
        }
        if (newer && accuracyDelta <= 200 && sameProvider) {
            return location;
        }
        return current;
    }

    /** The provider's last fix; when the location permission is missing, fallback is returned. */
    public static Location getLastKnownLocation(LocationManager manager, String provider, Location fallback) {
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return fallback;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
