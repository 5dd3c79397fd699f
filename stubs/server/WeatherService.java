// Stand-in for the weather service (GET /index.php?locsearchtype=latlon&lat=..&lon=..): answers with
// the weather of the nearest station in stations.csv.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class WeatherService implements HttpHandler {
    // Fields: name, latitude, longitude, rh, sun, tt, rain per interval, temperature per interval.
    private static final List<String[]> STATIONS = load();

    private static List<String[]> load() {
        List<String[]> stations = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                StandInServers.class.getResourceAsStream("stations.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    stations.add(line.split(";"));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return stations;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServers.query(ex);
        if (!"latlon".equals(q.get("locsearchtype")) || !isNumber(q.get("lat")) || !isNumber(q.get("lon"))) {
            StandInServers.send(ex, 400, StandInServers.TEXT, "expected locsearchtype=latlon and numeric lat, lon\n");
            return;
        }
        double lat = num(q.get("lat")), lon = num(q.get("lon"));
        String[] s = Collections.min(STATIONS, Comparator.comparingDouble(f -> {
            double dx = (num(f[2]) - lon) * Math.cos(Math.toRadians(lat)), dy = num(f[1]) - lat;
            return dx * dx + dy * dy;
        }));
        String[] rain = s[6].trim().split(" +"), temp = s[7].trim().split(" +");
        List<String> intervals = new ArrayList<>();
        for (int i = 0; i < rain.length; i++) {
            intervals.add("{\"rrr\":" + num(rain[i]) + ",\"tt\":" + num(temp[i]) + "}");
        }
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        StandInServers.send(ex, 200, "application/json", "{\"LocationWeather\":{\"location\":{\"name\":\"" + s[0]
                + "\"},\"observation\":{\"intervals\":[" + String.join(",", intervals)
                + "]},\"latestobservation\":{\"latests\":[{\"rh\":" + num(s[3]) + ",\"sun\":" + num(s[4])
                + ",\"tt\":" + num(s[5]) + ",\"dateTime\":\"" + now + "\"}]}}}");
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private static boolean isNumber(String s) {
        try {
            return Double.isFinite(num(s));
        } catch (NullPointerException | NumberFormatException e) {
            return false;
        }
    }
}
