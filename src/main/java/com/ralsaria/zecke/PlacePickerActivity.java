/*
 * Shows a map centred on a given place, or on Switzerland when none is given, and on OK answers
 * with the camera target as the place. The radius is derived from the ring view's width as a share
 * of the map view's width, times the visible width in metres. googleMap is set only once the map
 * is ready, and OK does nothing before that. The zoom comes in as the int extra "zoom" and goes
 * back as the float "zoomLevel".
 */
package com.ralsaria.zecke;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Lets the user move the map until the place of a bite or sighting lies inside the ring. OK answers
 * result code 1 with the place (latitude, longitude), the ring's radius in metres and the zoom level.
 */
public class PlacePickerActivity extends AppCompatActivity {

    private GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_picker);
        final Intent intent = getIntent();
        getSupportActionBar().setTitle(intent.getBooleanExtra("sichtung", false)
                ? R.string.pick_place_sichtung : R.string.pick_place_bite);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F24066")));

        final SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.placePickerMap);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                // Float extra; 0, the default, stands for no place given.
                float latitude = intent.getFloatExtra("latitude", 0);
                if (latitude == 0) {
                    // No place yet: over Switzerland, as the risk map opens
                    LatLngBounds swiss = new LatLngBounds(
                            new LatLng(45.820000, 5.970000), new LatLng(47.800000, 10.490000));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(swiss.getCenter(), 8.0F));
                } else {
                    LatLng place = new LatLng(latitude, intent.getFloatExtra("longitude", 0));
                    // The zoom extra is read as an int, 0 when missing.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, intent.getIntExtra("zoom", 0)));
                }
            }
        });

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (googleMap == null) {
                    return;
                }
                LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                float[] spanMeters = {0};
                // The visible width in metres, measured along the northern edge from the west to
                // the east corner.
                Location.distanceBetween(bounds.northeast.latitude, bounds.southwest.longitude,
                        bounds.northeast.latitude, bounds.northeast.longitude, spanMeters);
                // Half the ring's width over the map view's width: a 300 px ring on a 1000 px map
                // gives 0.15, and with 2000 m visible the radius is 300 m.
                float ringShare = findViewById(R.id.ring).getWidth() / 2f / mapFragment.getView().getWidth();

                Intent result = new Intent();
                // The place is the camera target, the centre of the map.
                result.putExtra("latitude", googleMap.getCameraPosition().target.latitude);
                result.putExtra("longitude", googleMap.getCameraPosition().target.longitude);
                result.putExtra("radius", ringShare * spanMeters[0]);
                result.putExtra("zoomLevel", googleMap.getCameraPosition().zoom);
                // Result code 1, not RESULT_OK, so the caller must check for 1.
                setResult(1, result);
                finish();
            }
        });
    }
}
