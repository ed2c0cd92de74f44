// A plain stand-in for Google Play services' MarkerOptions, with only what the app calls: it
// holds a marker's position and title. The real library only talks to the Google Play services
// app and its map renderer on a device, which are not here.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng mPosition;
    private String mTitle;

    public MarkerOptions position(LatLng latLng) {
        mPosition = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
