// Stand-in for Google Play services' fused location provider: the newest last known location of
// Android's LocationManager (null when it has none), which Robolectric's location shadow supplies.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    public Location getLastLocation(GoogleApiClient client) {
        return newestLastKnownLocation(client.getContext());
    }

    /** Shared with the maps stand-in's my-location layer. */
    public static Location newestLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
