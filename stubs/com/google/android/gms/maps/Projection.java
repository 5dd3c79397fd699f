// Stand-in for the Google Maps SDK's Projection: the visible region of a north-up camera over a view,
// in Web Mercator with 256-pixel tiles at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        // The world here is 256 view pixels wide at zoom 0, while the SDK's is 256 dp, so on dense
        // screens this region is wider than the real one.
        double worldSize = 256 * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180) / 360 * worldSize;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        LatLng southwest = toLatLng(x - width / 2.0, y + height / 2.0, worldSize);
        LatLng northeast = toLatLng(x + width / 2.0, y - height / 2.0, worldSize);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static LatLng toLatLng(double x, double y, double worldSize) {
        double longitude = x / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }
}
