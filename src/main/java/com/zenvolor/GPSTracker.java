package com.zenvolor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

/**
 * Reads the phone's position from the LocationManager's last fix, GPS first, then the network;
 * the coordinates stay 0 while no position is known.
 */
public class GPSTracker {
    /**
     * This turns true as soon as one provider is enabled, even when that provider has no last
     * position.
     */
    private boolean canGetLocation = false;
    private double latitude, longitude;

    public GPSTracker(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Without the permission or with every provider off there is no position to be had.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Both coordinates stay 0 and canGetLocation stays false.
            return;
        }
        // The network provider is only asked when GPS is off or has no last position.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                canGetLocation = true;
                // Only the cached last position is read and no update is requested, so it may be
                // null or old.
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    return;
                }
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
