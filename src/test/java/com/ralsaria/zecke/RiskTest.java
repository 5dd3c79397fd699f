/*
 * Tests the tick risk level that joins a grid level per place with cached weather. It runs end to
 * end from a last known location to the main screen image, and rule by rule with weather written
 * straight into the cache. It also covers the negative states for not ready and failed, a reply
 * missing its data, and cache keys and expiry. The helpers put a ready entry with eight equal past
 * intervals under a key and ask for the risk at a point that maps back to that key.
 */
package com.ralsaria.zecke;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

public class RiskTest extends AppTest {

    @Test
    public void mainScreenShowsRiskOfGridAndNearestStationsWeather() throws Exception {
        startServers();
        Location zurich = new Location(LocationManager.GPS_PROVIDER);
        zurich.setLatitude(47.377);
        zurich.setLongitude(8.540);
        zurich.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, zurich);

        MainActivity main = start(null, null);
        WeatherCache weather = WeatherCache.getInstance();
        // The weather arrives off the main thread: the test waits for any ready entry, then runs a
        // second of main-looper time so posted and delayed updates reach the page.
        waitFor(() -> weather.entries.values().stream().anyMatch(entry -> entry.ready));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Grid level 2; humid (82 %), 4 mm of rain at 16 °C: one up
        assertEquals("document.getElementById('tstate').outerHTML ='<img id=\"tstate\" src=\"risiko3.png\">';", script(main));
    }

    @Test
    public void riskRulesOfGridAndWeather() {
        TickRiskMap map = TickRiskMap.getInstance(start(null, null));
        // North: grid level 2, needs full sun; south: grid level 4
        String north = "47.36,8.54", south = "46.48,9.82";
        // humidity
        assertEquals(0, risk(map, north, 40, 0, 15, 0, 15));
        assertEquals(1, risk(map, north, 60, 0, 15, 0, 15));
        assertEquals(2, risk(map, north, 80, 0, 15, 0, 15));
        // rain: 2 to 15 mm in the last 8 intervals while warm
        assertEquals(3, risk(map, north, 80, 0, 15, 0.5, 15));
        assertEquals(2, risk(map, north, 80, 0, 15, 2, 15));
        // heat: over 30 °C, with strong sun, or 8 hot intervals
        assertEquals(1, risk(map, north, 80, 0, 32, 0, 15));
        assertEquals(0, risk(map, north, 80, 60, 32, 0, 15));
        assertEquals(0, risk(map, north, 80, 0, 25, 0, 31));
        // cold intervals: with full sun less, else none
        assertEquals(2, risk(map, north, 80, 70, 9, 0.5, 5));
        assertEquals(1, risk(map, north, 80, 40, 9, 0.5, 5));
        assertEquals(0, risk(map, north, 80, 10, 9, 0.5, 5));
        assertEquals(0, risk(map, south, 80, 70, 9, 0.5, 5));
        // cold now
        assertEquals(1, risk(map, north, 80, 60, 6, 0, 15));
        assertEquals(0, risk(map, north, 80, 30, 6, 0, 15));
        assertEquals(0, risk(map, south, 80, 60, 6, 0, 15));
        assertEquals(2, risk(map, south, 80, 0, 10, 0, 15));
        // clamped to 0..4
        assertEquals(4, risk(map, south, 80, 0, 15, 0.5, 15));
        assertEquals(0, risk(map, north, 40, 60, 32, 0, 15));

        WeatherCache cache = WeatherCache.getInstance();
        // 47.375, 8.545 falls under the north key, so marking that entry not ready gives -1.
        cache.entries.get(north).ready = false;
        assertEquals(-1, map.getRiskLevel(47.375, 8.545));
        // The failed flag gives -2 even though the entry is also not ready.
        cache.downloadFailed = true;
        assertEquals(-2, map.getRiskLevel(47.375, 8.545));
    }

    @Test
    public void incompleteWeatherAnswerIsReportedAsFailed() throws Exception {
        // Listens on the port in the http.proxyPort property, so the app's weather request is
        // answered here with an empty LocationWeather object.
        HttpServer weather = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        weather.createContext("/", ex -> {
            byte[] body = "{\"LocationWeather\":{}}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        weather.start();
        try {
            TickRiskMap map = TickRiskMap.getInstance(start(null, null));
            // The empty reply must end in the failed state -2 rather than leave the place waiting
            // at -1.
            waitFor(() -> map.getRiskLevel(47.377, 8.540) == -2);
        } finally {
            weather.stop(0);
        }
    }

    @Test
    public void weatherCacheRoundsKeysAndClearsOldEntries() {
        WeatherCache cache = WeatherCache.getInstance();
        // A three-hour-old entry is kept, and 47.379, 8.531 rounds down to its key.
        weather("47.36,8.52", 50, 0, 15, 0, 15).timestamp = System.currentTimeMillis() - 3 * 3600 * 1000;
        assertEquals("47.36,8.52", cache.getEntryKey(47.379, 8.531));
        assertEquals(1, cache.entries.size());
        // At four hours old the same lookup removes it, so expiry runs inside getEntryKey.
        cache.entries.get("47.36,8.52").timestamp = System.currentTimeMillis() - 4 * 3600 * 1000;
        cache.getEntryKey(47.379, 8.531);
        assertEquals(0, cache.entries.size());
    }

    /** The risk at the middle of the weather key's place, with that weather ready in the cache */
    static int risk(TickRiskMap map, String key, double humidity, double sun, double temperature, double rain,
                    double pastTemperature) {
        weather(key, humidity, sun, temperature, rain, pastTemperature);
        String[] place = key.split(",");
        // Adds 0.015 and 0.005 to the key's values, for example 47.36,8.54 becomes 47.375,8.545,
        // which rounds back to the same key.
        return map.getRiskLevel(Double.parseDouble(place[0]) + 0.015, Double.parseDouble(place[1]) + 0.005);
    }

    /** Ready weather under the cache key, as a download leaves it, with 8 equal intervals */
    static WeatherCache.WeatherEntry weather(String key, double humidity, double sun, double temperature, double rain,
                                            double pastTemperature) {
        // WeatherEntry is an inner class, so it is created through the cache instance.
        WeatherCache.WeatherEntry entry = WeatherCache.getInstance().new WeatherEntry();
        entry.ready = true;
        entry.timestamp = System.currentTimeMillis();
        entry.humidity = humidity;
        entry.sun = sun;
        entry.temperature = temperature;
        // nCopies gives a fixed list, so it is copied into an ArrayList that can change.
        entry.temperatures = new ArrayList<>(Collections.nCopies(8, pastTemperature));
        entry.rainHistory = new ArrayList<>(Collections.nCopies(8, rain));
        WeatherCache.getInstance().entries.put(key, entry);
        return entry;
    }
}
