// A plain stand-in for Google Play services' OnMapReadyCallback, with only what the app calls.
// The real library only talks to the Google Play services app and its map renderer on a
// device, which are not here, so under Robolectric its map never becomes ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
