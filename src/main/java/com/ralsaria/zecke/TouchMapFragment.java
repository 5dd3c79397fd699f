/*
 * Wraps the view that SupportMapFragment creates in a TouchFrameLayout and returns the wrapper as
 * the fragment's view, so touches reach the wrapper.
 */
package com.ralsaria.zecke;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map of activity_maps. Its view is wrapped in a TouchFrameLayout, so that MapsActivity hears of
 * each touch and hides the risk layer while a finger is on the map.
 */
public class TouchMapFragment extends SupportMapFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        // getActivity() supplies the context, so this runs only while the fragment is attached.
        TouchFrameLayout touchLayout = new TouchFrameLayout(getActivity());
        touchLayout.addView(mapView);
        return touchLayout;
    }
}
