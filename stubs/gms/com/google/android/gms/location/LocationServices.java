// A plain stand-in for Google Play services' LocationServices, with only what the app calls.
// The real library only talks to the Google Play services app on a device, which is not here,
// so under Robolectric no location would ever come.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
