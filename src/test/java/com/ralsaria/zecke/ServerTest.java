/*
 * Tests sending diary entries and events to the server and reading reported sightings back. A sent
 * bite stores its server id and sent flag in preferences and calls the page's script. A failed
 * send shows the no-connection dialog, events follow their entry, and parseResponse, reached by
 * reflection, is fed replies that must not store an id. The sending tests call startServers()
 * first; the failure test runs without it.
 */
package com.ralsaria.zecke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Switch;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

public class ServerTest extends AppTest {

    /** The bite form of a new entry 0, saved with a place picked near Zürich */
    static MainActivity savedBite() {
        MainActivity form = start("Tagebuch_form", "0");
        // The place is set on the form's fields directly instead of through the picker.
        form.latitude = 47.377;
        form.longitude = 8.540;
        open(form, "savebite://?name=Wald&when=" + System.currentTimeMillis()
                + "&bodyparturl=6&alarm=false&note=&pickup=0&transmitstatistics=true&age=3&gender=1");
        return form;
    }

    /** A bite that has reached the server, as transmitbite:// sends it */
    MainActivity sentBite() throws Exception {
        startServers();
        MainActivity form = savedBite();
        open(form, "transmitbite://");
        // The send finishes in the background, so the test waits until the id key appears.
        waitFor(() -> prefs().contains(P + "id0"));
        return form;
    }

    @Test
    public void sendingABiteStoresItsIdAndHandsItToThePage() throws Exception {
        MainActivity form = sentBite();
        assertEquals(1, prefs().getInt(P + "id0", 0));
        assertTrue(prefs().getBoolean(P + "sentToServer0", false));
        // The server's id 1 reaches the page as the argument of successfulTransmission.
        assertEquals("successfulTransmission(1);", script(form));
    }

    @Test
    public void failedSendShowsNoConnectionDialog() {
        MainActivity form = savedBite();
        open(form, "transmitbite://");
        // With no server started the send fails, the page gets transmissionError() and the entry
        // stays marked as not sent.
        waitFor(() -> "transmissionError();".equals(script(form)));
        assertEquals(form.getString(R.string.KeineVerbindung),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs().getBoolean(P + "sentToServer0", true));
    }

    @Test
    public void eventOfSentEntryIsSent() throws Exception {
        MainActivity form = sentBite();
        open(form, "addevent://1");
        waitFor(() -> prefs().contains(P + "eventServerID0-0"));
        assertEquals(1, prefs().getInt(P + "eventServerID0-0", 0));
    }

    @Test
    public void mainScreenSendsEventsThatMissedTheServer() throws Exception {
        sentBite();
        // Event 0 of entry 0 has no server id, so the next start of the main screen must send it.
        prefs().edit().putInt(P + "diaryEventCount0", 1).putInt(P + "eventtype0-0", 2)
                .putLong(P + "eventwhen0-0", System.currentTimeMillis()).commit();
        start(null, null);
        waitFor(() -> prefs().contains(P + "eventServerID0-0"));
    }

    @Test
    public void reportedSightingsReachTheMapLayer() throws Exception {
        sentBite();
        MapsActivity maps = MapsTest.mapOverZurich();
        ((Switch) maps.findViewById(R.id.switch1)).setChecked(true);
        OverlayView overlay = maps.findViewById(R.id.overlayView);
        // Sightings load in the background once the switch is on; the sent bite returns as one
        // sighting with scoreA 1 near its place, drawn as one circle.
        waitFor(() -> !overlay.sightings.isEmpty());
        assertEquals(1, overlay.sightings.get(0).scoreA, 0);
        assertEquals(47.377, overlay.sightings.get(0).position.latitude, 1e-3);
        assertEquals(1, draw(overlay).getCirclePaintHistoryCount());
    }

    @Test
    public void answersThatTheSendRestsOn() throws Exception {
        MainActivity form = savedBite();
        ZeckeServer server = ZeckeServer.getInstance(form);
        server.eventKey = "0";
        Method parse = ZeckeServer.class.getDeclaredMethod("parseResponse", String.class);
        parse.setAccessible(true);

        // An HTML error page ahead of the reply lines stores no id.
        parse.invoke(server, "<html><body>Internal error</body></html>\n2|7\n");
        idle();
        assertFalse(prefs().contains(P + "id0"));

        // An empty id field gives -1 to the page and stores nothing.
        parse.invoke(server, "2||\n");
        idle();
        assertEquals("successfulTransmission(-1);", script(form));
        assertFalse(prefs().contains(P + "id0"));

        // A first field of 0 counts as a failure: the page gets transmissionError() and
        // sentToServer0 is written as false.
        parse.invoke(server, "0|1|authentication failed\n");
        idle();
        assertEquals("transmissionError();", script(form));
        assertFalse(prefs().getBoolean(P + "sentToServer0", true));
    }
}
