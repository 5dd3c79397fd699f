/*
 * Follows a place from the picker map back into a diary form and into its saved entry, and checks
 * where the picker opens. It opens at a stored entry's place and zoom, or over Switzerland at zoom
 * 8 for an entry without one. The form starts the picker for a result; the test builds the picker
 * from that very Intent, moves its camera, presses OK and hands the result back to the form by
 * hand.
 */
package com.ralsaria.zecke;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PlacePickerTest extends AppTest {

    static PlacePickerActivity picker(Intent intent) {
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, intent).setup().get();
        idle();
        return picker;
    }

    static GoogleMap map(PlacePickerActivity picker) {
        // getMapAsync delivers the map through a callback, so a one-element array catches it and
        // idle() comes before the read.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.placePickerMap))
                .getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    @Test
    public void pickedPlaceReachesTheFormAndTheSavedEntry() {
        MainActivity form = start("Tagebuch_form", "0");
        open(form, "pickmap://bite");
        Intent toPicker = shadowOf(form).getNextStartedActivityForResult().intent;
        PlacePickerActivity picker = picker(toPicker);
        map(picker).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.5, 8.0), 15));
        picker.findViewById(R.id.okButton).performClick();

        // receiveResult matches the picker's code and Intent to the request the form started, as
        // if the system had returned them.
        shadowOf(form).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(46.5, form.latitude, 0);
        assertEquals(8.0, form.longitude, 0);
        assertEquals(15, form.zoomLevel);
        // The 120 dp ring over a 320 dp wide map: 60/320 of the 1052 m that zoom 15 shows there
        assertEquals(197, form.radius, 2);

        // The other fields are empty or zero; only the picked place matters, stored under keys
        // ending in 0, the entry index given to start.
        open(form, "savebite://?name=&when=0&bodyparturl=&alarm=false&note=&pickup=0&transmitstatistics=false&age=0&gender=0");
        // The values are stored as floats, and 46.5 and 8.0 are exact in float, so they compare
        // with no tolerance.
        assertEquals(46.5f, prefs().getFloat(P + "diaryLatitude0", 0), 0);
        assertEquals(8.0f, prefs().getFloat(P + "diaryLongitude0", 0), 0);
        assertEquals(15, prefs().getInt(P + "diaryZoom0", 0));
        assertEquals(form.radius, prefs().getFloat(P + "diaryRadius0", 0), 0);
    }

    @Test
    public void pickerOpensAtStoredPlaceOrOverSwitzerland() {
        // commit() writes at once, so the stored entry is there before the form starts.
        prefs().edit().putInt(P + "diaryCount", 1).putFloat(P + "diaryLatitude0", 46.25f)
                .putFloat(P + "diaryLongitude0", 6.5f).putInt(P + "diaryZoom0", 13).commit();
        MainActivity stored = start("Tagebuch_form", "0");
        open(stored, "pickmap://bite");
        CameraPosition camera = map(picker(shadowOf(stored).getNextStartedActivityForResult().intent)).getCameraPosition();
        assertEquals(46.25, camera.target.latitude, 0);
        assertEquals(6.5, camera.target.longitude, 0);
        assertEquals(13, camera.zoom, 0);

        // Entry 1 has nothing stored, so the picker takes the default centre and zoom 8, and the
        // sighting link sets the sighting title.
        MainActivity none = start("Tagebuch_sichtung_form", "1");
        open(none, "pickmap://sichtung");
        PlacePickerActivity picker = picker(shadowOf(none).getNextStartedActivityForResult().intent);
        camera = map(picker).getCameraPosition();
        assertEquals(46.81, camera.target.latitude, 0.001);
        assertEquals(8.23, camera.target.longitude, 0.001);
        assertEquals(8, camera.zoom, 0);
        assertEquals(picker.getString(R.string.pick_place_sichtung), picker.getSupportActionBar().getTitle());
    }
}
