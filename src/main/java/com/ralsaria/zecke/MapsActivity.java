/*
 * Shows a Google map with a custom OverlayView of sighting points drawn above it, plus controls
 * for location, marker type, map type and a legend link. The map arrives asynchronously: ensureMap
 * requests it once, and the ready callback stores it, attaches the overlay and calls setupMap,
 * which installs the camera and location listeners. Touch callbacks from TouchFrameLayout suspend
 * the overlay while a finger is down, and camera changes resume and reattach it only when no touch
 * is active. The bounds and span helpers read the current projection, so they need googleMap to be
 * set.
 */
package com.ralsaria.zecke;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

public class MapsActivity extends AppCompatActivity implements TouchFrameLayout.TouchListener {

    public Switch locationSwitch;
    public SegmentedGroup markerTypeGroup;
    public ProgressBar progressBar;

    private TickRiskMap dataStore;

    /**
     * Null until the map is ready; updateOverlay, the map-type listener and
     * onRequestPermissionsResult all check this before use.
     */
    public GoogleMap googleMap;

    /**
     * Shared fill colors for the risk levels: each uses alpha 140 of 255 (about 55% opacity) so
     * the map shows through, while colorTransparent has alpha 0.
     */
    public static final int colorTransparent = Color.argb(0, 255, 255, 255);
    public static final int colorRiskLow      = Color.argb(140, 255, 245, 27);
    public static final int colorRiskMedium   = Color.argb(140, 255, 209, 90);
    public static final int colorRiskHigh     = Color.argb(140, 235, 119, 50);
    public static final int colorRiskSevere   = Color.argb(140, 214, 21, 19);
    /**
     * True while a touch is down; the camera listener reads it so the overlay is not resumed
     * during a gesture.
     */
    boolean overlayHidden = false;

    /**
     * Null until onMapReady looks it up; callers that can run earlier check for null.
     */
    private OverlayView overlay;
    /**
     * Makes sure getMapAsync is called only once, although onCreate and onResume both call
     * ensureMap before the map is ready.
     */
    private boolean mapRequested = false;

    public void setOverlayItems(ArrayList<ZeckeServer.SightingPoint> points) {
        // Replaces the overlay's points and redraws; this requires overlay to be set, that is, the
        // map to be ready.
        overlay.sightings = points;
        overlay.invalidate();
    }

    public LatLng getNorthEastCorner() {
        LatLngBounds boundaries = googleMap.getProjection().getVisibleRegion().latLngBounds;
        return boundaries.northeast;
    }

    public LatLng getNorthWestCorner() {
        LatLngBounds boundaries = googleMap.getProjection().getVisibleRegion().latLngBounds;
        // Combines the northern edge's latitude with the western edge's longitude, since the
        // bounds carry only the NE and SW corners.
        return new LatLng(boundaries.northeast.latitude, boundaries.southwest.longitude);
    }

    public LatLng getSouthWestCorner() {
        LatLngBounds boundaries = googleMap.getProjection().getVisibleRegion().latLngBounds;
        return boundaries.southwest;
    }

    public double getLatitudeSpan() {
        LatLngBounds boundaries = googleMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng ne = boundaries.northeast;
        LatLng sw = boundaries.southwest;
        return ne.latitude - sw.latitude;
    }

    public float getHorizontalSpanMeters() {
        LatLngBounds boundaries = googleMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng ne = boundaries.northeast;
        LatLng sw = boundaries.southwest;
        float[] dist = {0};
        // Measures the width along the northern edge in meters; distanceBetween writes the result
        // into dist[0]. Meridians converge toward the pole, so in the northern hemisphere this is
        // the narrower edge of the view.
        Location.distanceBetween(ne.latitude, sw.longitude, ne.latitude, ne.longitude, dist);
        return dist[0];
    }

    public double getLongitudeSpan() {
        LatLngBounds boundaries = googleMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng ne = boundaries.northeast;
        LatLng sw = boundaries.southwest;
        return ne.longitude - sw.longitude;
    }

    public float getVerticalSpanMeters() {
        LatLngBounds boundaries = googleMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng ne = boundaries.northeast;
        LatLng sw = boundaries.southwest;
        float[] dist = {0};
        // Measures the height along the western edge, from the north-west to the south-west
        // corner.
        Location.distanceBetween(ne.latitude, sw.longitude, sw.latitude, sw.longitude, dist);
        return dist[0];
    }

    /**
     * Suspends drawing while a finger is down and records that fact for the camera listener.
     */
    @Override
    public void onTouchDown() {
        if (overlay != null) {
            overlay.suspend();
        }
        overlayHidden = true;
    }

    @Override
    public void onTouchUp() {
        if (overlay != null) {
            overlay.resume();
        }
        overlayHidden = false;
    }

    /**
     * Reattaches the overlay only at zoom 13 or closer, and only when the camera target has
     * non-negative latitude and longitude; e.g. zoom 12.5 returns early and leaves the overlay as
     * it was.
     */
    private void updateOverlay() {
        if (googleMap == null) return;
        if (googleMap.getCameraPosition().zoom<13) return;
        if (googleMap.getCameraPosition().target.latitude < 0) return;
        if (googleMap.getCameraPosition().target.longitude < 0) return;

        overlay.attach(this);


        overlay.invalidate();
    }

    private void setupMap() {
        // With rotation and tilt off the map stays north-up and flat, so the bounds corners used
        // by the span helpers match the screen edges.
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        try {
            // Throws without the location permission; the catch then asks for the permission.
            googleMap.setMyLocationEnabled(true);
        } catch (Exception e) {
            // Usually missing permission
            requestLocationPermission();
        }

        // Camera moves also fire during a touch gesture, so the overlay is only resumed and
        // refreshed once overlayHidden is false.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (!overlayHidden) {
                    overlay.resume();
                    updateOverlay();
                }
            }
        });

        // Zoom camera to swiss borders
        final LatLngBounds swiss = new LatLngBounds(
                new LatLng(45.820000, 5.970000), new LatLng(47.800000, 10.490000));
        // Starts at zoom 8, below the 13 that updateOverlay needs, so no overlay update happens
        // until the user zooms in or the first location fix moves the camera.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(swiss.getCenter(), 8.0F));

        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // Hack: Move camera to my location once upon first sighting of it
                overlay.suspend();
                LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(position)
                        .zoom(14.0F)
                        .build());
                googleMap.animateCamera(update);
                googleMap.setOnMyLocationChangeListener(null);
            }
        });

    }



    /**
     * Only the ready callback sets googleMap.
     */
    private void ensureMap() {
        // onCreate and onResume both get here before the map is ready: ask for it once
        if (googleMap == null && !mapRequested) {
            mapRequested = true;
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // The overlay is found and attached before setupMap, because setupMap's
                    // listeners call overlay methods.
                    googleMap = map;
                    overlay = findViewById(R.id.overlayView);
                    overlay.attach(MapsActivity.this);
                    setupMap();
                }
            });
            if (googleMap != null) {
                setupMap();
            }

        }
    }

    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Location permission has not been granted.
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION }, 1);

            // permission is automatically granted on sdk<23 upon installation
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ensureMap is called before the views are wired, so the listeners below must tolerate a
        // null map or overlay.
        requestLocationPermission();
        setContentView(R.layout.activity_maps);
        ensureMap();
        locationSwitch = findViewById(R.id.switch1);
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Returns at once if the map is not ready yet.
                updateOverlay();
            }
        });
        locationSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#EC9938"), PorterDuff.Mode.MULTIPLY);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);
        // The bar starts hidden; it is public so other code can show it.
        progressBar.setVisibility(View.INVISIBLE);

        markerTypeGroup = findViewById(R.id.segmented2);
        markerTypeGroup.setTintColor(Color.parseColor("#EC9938"));
        markerTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                if (overlay != null) {
                    overlay.invalidate();
                }
            }
        });

        SegmentedGroup mapTypeGroup = findViewById(R.id.segmented3);
        mapTypeGroup.setTintColor(Color.parseColor("#EC9938"));
        mapTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Map-type changes made before the map is ready are ignored.
                if (googleMap == null) return;
                switch (id) {
                    case R.id.showmapradio: {
                       googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    }
                    case R.id.showsateliteradio: {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;
                    }
                }
            }
        });
        dataStore = TickRiskMap.getInstance(this);

        TextView legende = findViewById(R.id.legendeTextView);
        legende.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens MainActivity on the legend document; its lowercase "gefahrenpotenzial"
                // prefix gives it the "map" page class there.
                Intent intent = new Intent(MapsActivity.this, MainActivity.class);
                intent.putExtra("com.ralsaria.zecke.docName", "gefahrenpotenzial_legende");
                startActivity(intent);
            }
        });

        // Set title and color of the action bar.
        getSupportActionBar().setTitle(getString(R.string.app_name));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EC9938")));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Restarts MainActivity in a new task and clears the existing one, which also removes
            // this activity.
            Intent mainIntent = new Intent(MapsActivity.this,
                    MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Enables the location layer only if the map already exists; if the grant arrives
                // before the map is ready, nothing happens here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                }
            default: {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calls ensureMap again on resume; the mapRequested flag keeps it from requesting the map
        // a second time.
        ensureMap();
    }
}
