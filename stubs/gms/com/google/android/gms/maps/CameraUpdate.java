// A plain stand-in for Google Play services' CameraUpdate, with only what the app calls: it
// holds the camera's target and zoom. The real library only talks to the Google Play services
// app and its map renderer on a device, which are not here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng mTarget;
    final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
