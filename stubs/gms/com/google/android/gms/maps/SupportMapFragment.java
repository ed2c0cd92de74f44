// A plain stand-in for Google Play services' SupportMapFragment, with only what the app calls:
// a support Fragment whose view is a TextView showing what its GoogleMap holds (each marker's
// title and position, the camera's target and zoom). getMapAsync's callback gets the map once
// the view exists. The real library only talks to the Google Play services app and its map
// renderer on a device, which are not here, so under Robolectric its map never becomes ready.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        mMap.setView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : mPendingCallbacks) {
            callback.onMapReady(mMap);
        }
        mPendingCallbacks.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            callback.onMapReady(mMap);
        } else {
            mPendingCallbacks.add(callback);
        }
    }
}
