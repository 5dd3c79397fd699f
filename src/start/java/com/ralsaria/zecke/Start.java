/*
 * Runs one JUnit test from main under Robolectric, prints each failure's trace and exits 0 on
 * success, 1 otherwise. The test starts StandInServers on the port in the http.proxyPort property,
 * sets a GPS last known location from the latitude and longitude properties, builds MainActivity
 * and then advances the main looper a second at a time until the page is given a risk script. It
 * prints the document name, the page's HTML, the latest dialog and the risk script; the servers
 * are stopped in finally even when a step fails.
 */
package com.ralsaria.zecke;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import server.StandInServers;

/**
 * Starts the app's launcher, MainActivity, under Robolectric as Android does, with the stand-in servers
 * answering behind the http proxy and the device at -Dlatitude/-Dlongitude, and prints what the main
 * screen shows. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void startApp() throws Exception {
        StandInServers servers = StandInServers.start(Integer.getInteger("http.proxyPort"));
        try {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // Both properties are required; a missing one makes Double.parseDouble throw a
            // NullPointerException.
            location.setLatitude(Double.parseDouble(System.getProperty("latitude")));
            location.setLongitude(Double.parseDouble(System.getProperty("longitude")));
            location.setTime(System.currentTimeMillis());
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The main screen checks the risk once a second, seven times at most, while the weather downloads
            String risk = null;
            // At most eight rounds: each sleeps a real second so background downloads can
            // progress, then idles the main looper for one second of looper time; it stops at the
            // first script containing "risiko".
            for (int second = 0; second < 8 && risk == null; second++) {
                Thread.sleep(1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                String script = shadowOf(main.fragment.webView).getLastEvaluatedJavascript();
                if (script != null && script.contains("risiko")) {
                    risk = script;
                }
            }
            System.out.println("Document: " + main.getDocName());
            // The HTML that was passed last to loadDataWithBaseURL.
            System.out.println(shadowOf(main.fragment.webView).getLastLoadDataWithBaseURL().data);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
            System.out.println("Risk level given to the page: " + (risk == null ? "none" : risk));
        } finally {
            servers.stop();
        }
    }
}
