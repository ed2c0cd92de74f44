/*
 * Shows a single map marker for a corner whose name, address and coordinates arrive as intent
 * extras. onCreate copies the extras into fields and then requests the map asynchronously.
 * onMapReady runs later, reads those fields, places the marker and centres the camera, so the
 * fields must be set before getMapAsync.
 */
package com.galdafen.android.hansoop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {
    public static final String EXTRA_CORNER_NAME_ID = "com.galdafen.android.hansoop.corner_name_id";
    public static final String EXTRA_CORNER_ADDRESS_ID = "com.galdafen.android.hansoop.corner_address_id";
    public static final String EXTRA_CORNER_LAT_ID = "com.galdafen.android.hansoop.corner_lat_id";
    public static final String EXTRA_CORNER_LON_ID = "com.galdafen.android.hansoop.corner_lon_id";

    private GoogleMap mMap;
    private String mCornerName;
    private String mCornerAddress;
    private double mCornerLatitude;
    private double mCornerLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        mCornerName = getIntent().getStringExtra(EXTRA_CORNER_NAME_ID);
        mCornerAddress = getIntent().getStringExtra(EXTRA_CORNER_ADDRESS_ID);
        // A missing name or address leaves the default title or subtitle in place.
        if (mCornerName != null) {
            getSupportActionBar().setTitle(mCornerName);
        }
        if (mCornerAddress != null) {
            getSupportActionBar().setSubtitle(mCornerAddress);
        }

        // Missing coordinates default to 0, which puts the marker at latitude 0, longitude 0.
        mCornerLatitude = getIntent().getDoubleExtra(EXTRA_CORNER_LAT_ID, 0);
        mCornerLongitude = getIntent().getDoubleExtra(EXTRA_CORNER_LON_ID, 0);


        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The activity is the callback, so onMapReady receives the map once it is ready.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Add a marker
        LatLng corner = new LatLng(mCornerLatitude, mCornerLongitude);
        // With no name extra the marker title is null.
        mMap.addMarker(new MarkerOptions().position(corner).title(mCornerName));
        // Moves the camera at once, with no animation, to zoom level 17 on the marker.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(corner, 17f));
    }
}
