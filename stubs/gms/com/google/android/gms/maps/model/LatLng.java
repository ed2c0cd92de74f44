// A plain stand-in for Google Play services' LatLng, with only what the app calls. The real
// library only talks to the Google Play services app and its map renderer on a device, which
// are not here.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
