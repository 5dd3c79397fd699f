// Stand-in for the Google Maps SDK's GoogleMap over a plain blank view: it holds the camera, applies camera
// updates, reports them, and hands the device's last known location to the my-location listener.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.view.View;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraListener;
    private OnMyLocationChangeListener myLocationListener;
    private boolean myLocationEnabled = false;

    GoogleMap(View view) {
        this.view = view;
        setMapType(MAP_TYPE_NORMAL);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Normal: a light blank map; any other type (satellite, hybrid): a dark one. */
    public void setMapType(int type) {
        // Only recolours the blank view, while the SDK draws map tiles of the chosen type.
        view.setBackgroundColor(type == MAP_TYPE_NORMAL ? Color.rgb(236, 232, 220) : Color.rgb(40, 70, 40));
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Accepts only ACCESS_FINE_LOCATION, while the SDK also allows the my-location layer with
        // ACCESS_COARSE_LOCATION alone.
        if (enabled && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION");
        }
        myLocationEnabled = enabled;
        reportMyLocation();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
        reportMyLocation();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
    }

    /**
     * Jumps to the new position at once, unlike the SDK, which animates the camera there over
     * time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void reportMyLocation() {
        if (!myLocationEnabled || myLocationListener == null) {
            return;
        }
        // Posts one report each time my-location is enabled or the listener is set, while the SDK
        // keeps reporting as the location changes.
        view.post(new Runnable() {
            @Override
            public void run() {
                Location location = FusedLocationProviderApi.newestLastKnownLocation(view.getContext());
                if (myLocationEnabled && myLocationListener != null && location != null) {
                    myLocationListener.onMyLocationChange(location);
                }
            }
        });
    }
}
