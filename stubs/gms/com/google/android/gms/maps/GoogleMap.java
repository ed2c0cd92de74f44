// A plain stand-in for Google Play services' GoogleMap, with only what the app calls: it keeps
// the markers and the camera it is given and shows them as text in its SupportMapFragment's
// view. The real library only talks to the Google Play services app and its map renderer on a
// device, which are not here, so under Robolectric its map never becomes ready.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private CameraUpdate mCamera;
    private TextView mView;

    GoogleMap() {
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
        show();
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
        show();
    }

    void setView(TextView view) {
        mView = view;
        show();
    }

    private void show() {
        if (mView == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (MarkerOptions marker : mMarkers) {
            text.append("Marker: ").append(marker.getTitle()).append(' ')
                    .append(toText(marker.getPosition())).append('\n');
        }
        if (mCamera != null) {
            text.append("Camera: ").append(toText(mCamera.mTarget))
                    .append(" zoom ").append(mCamera.mZoom).append('\n');
        }
        mView.setText(text);
    }

    private static String toText(LatLng latLng) {
        return latLng == null ? "(none)" : "(" + latLng.latitude + ", " + latLng.longitude + ")";
    }
}
