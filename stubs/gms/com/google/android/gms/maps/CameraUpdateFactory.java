// A plain stand-in for Google Play services' CameraUpdateFactory, with only what the app calls.
// The real library only talks to the Google Play services app and its map renderer on a
// device, which are not here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
