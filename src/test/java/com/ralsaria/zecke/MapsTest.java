/*
 * Drives the risk map activity through its controls: the grid overlay in general and off mode,
 * hiding the layer while the map is touched, the map type buttons, the legend link, and controls
 * used before the map has arrived. Results are read in two ways. One is the overlay view drawn
 * onto a Robolectric shadow canvas, counting the rectangles and circles it paints. The other is
 * the background colour of the first child of the map fragment's view.
 */
package com.ralsaria.zecke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

public class MapsTest extends AppTest {

    /** The risk map, its camera moved to zoom 14 over Zürich, where the grid holds level 2 */
    static MapsActivity mapOverZurich() {
        // As the last test shows, googleMap is still null until the activity is visible and idle()
        // has run, so both come before moveCamera.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        idle();
        maps.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.377, 8.540), 14));
        return maps;
    }

    static int cellsDrawn(MapsActivity maps) {
        // Counts the rectangles painted in one fresh draw of the overlay, which the tests take as
        // the number of risk cells shown.
        return draw(maps.findViewById(R.id.overlayView)).getRectPaintHistoryCount();
    }

    @Test
    public void generalModeDrawsTheGridLevelAndOffDrawsNothing() {
        MapsActivity maps = mapOverZurich();
        maps.findViewById(R.id.general).performClick();
        ShadowCanvas drawn = draw(maps.findViewById(R.id.overlayView));
        // The grid holds level 2 here, drawn in colorRiskMedium, so every rectangle must have that
        // colour. More than 100 of them means the view is tiled with cells.
        assertTrue(drawn.getRectPaintHistoryCount() > 100);
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            assertEquals(MapsActivity.colorRiskMedium, drawn.getDrawnRect(i).paint.getColor());
        }

        maps.findViewById(R.id.off).performClick();
        assertEquals(0, cellsDrawn(maps));
    }

    @Test
    public void touchHidesTheLayerUntilTheFingerLifts() {
        MapsActivity maps = mapOverZurich();
        View map = maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The touches go to the map fragment's view, not to the overlay, so this shows that
        // touching the map itself hides and restores the layer.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(0, cellsDrawn(maps));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(cellsDrawn(maps) > 0);
    }

    @Test
    public void mapTypeButtonsAndLegend() {
        MapsActivity maps = mapOverZurich();
        // The starting colour, named hybrid, must change with the map radio and come back exactly
        // with the satellite radio.
        int hybrid = mapColour(maps);
        maps.findViewById(R.id.showmapradio).performClick();
        assertTrue(mapColour(maps) != hybrid);
        maps.findViewById(R.id.showsateliteradio).performClick();
        assertEquals(hybrid, mapColour(maps));

        maps.findViewById(R.id.legendeTextView).performClick();
        // The legend opens a document page, named in the docName extra of the started Intent.
        assertEquals("gefahrenpotenzial_legende", shadowOf(maps).getNextStartedActivity().getStringExtra(P + "docName"));
    }

    @Test
    public void controlsWorkBeforeTheMapIsReady() {
        // Without visible() the map has not arrived, so the switch, time and map type controls are
        // used while googleMap is null and must not throw.
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).create().start().resume();
        MapsActivity maps = controller.get();
        assertNull(maps.googleMap);
        ((Switch) maps.findViewById(R.id.switch1)).setChecked(true);
        maps.findViewById(R.id.now).performClick();
        maps.findViewById(R.id.showmapradio).performClick();
        // Once the map arrives, the grid must still draw, so the earlier clicks left the activity
        // in a working state.
        controller.visible();
        idle();
        maps.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.377, 8.540), 14));
        maps.findViewById(R.id.general).performClick();
        assertTrue(cellsDrawn(maps) > 100);
    }

    /** The blank map stand-in shows its map type as its colour */
    static int mapColour(MapsActivity maps) {
        // The cast expects a ViewGroup whose first child has a ColorDrawable background, and it
        // fails if that layout changes.
        ViewGroup touchLayer = (ViewGroup) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        return ((ColorDrawable) touchLayer.getChildAt(0).getBackground()).getColor();
    }
}
