// A plain stand-in for Google Play services' FusedLocationProviderClient, with only what the
// app calls: the last location is the one Android's own LocationManager holds (GPS, else
// network; null when none), so Robolectric's location shadows stand in for the device. The
// real library only talks to the Google Play services app on a device, which is not here.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Activity mActivity;

    FusedLocationProviderClient(Activity activity) {
        mActivity = activity;
    }

    /** Throws SecurityException when the app may not read the location, as the real one does. */
    public Task<Location> getLastLocation() {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return new Task<>(location);
    }
}
