// Stand-in for the Google Maps SDK's SupportMapFragment: its view is a plain blank map, and getMapAsync hands
// each callback the fragment's one GoogleMap once that view has been laid out.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private MapView mapView;
    private GoogleMap map;

    private class MapView extends View {
        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            deliver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        map = new GoogleMap(mapView);
        return mapView;
    }

    /**
     * There is no main-thread check here, though the SDK's getMapAsync throws when it is called
     * off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliver();
    }

    private void deliver() {
        if (mapView == null || mapView.getWidth() == 0) {
            return;
        }
        for (final OnMapReadyCallback callback : pending) {
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }
        pending.clear();
    }
}
