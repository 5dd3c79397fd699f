// Stand-in for the app's report server (zecke.php): stores reports and events in memory and answers
// area requests with the stored reports grouped into 1 km cells of the Swiss grid.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ReportServer implements HttpHandler {
    private static final String SECRET = "AUTH_SECRET_PLACEHOLDER";

    private final List<Report> reports = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();

    private static final class Report {
        String uuid, biteDate, bodyPart, comment;
        double latitude, longitude, dateAccuracy;
        int x, y, accuracy, reportType, hostType, pickup, genderType, ageType;
    }

    private static final class Event {
        String uuid, date;
        int type, entryId;
    }

    private static final class Fail extends Exception {
        Fail(String line) {
            super(line);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String body;
        try {
            body = answer(StandInServers.query(ex));
        } catch (Fail f) {
            body = f.getMessage() + "\n";
        }
        StandInServers.send(ex, 200, StandInServers.TEXT, body);
    }

    private String answer(Map<String, String> q) throws Fail {
        String time = text(q, "time"), auth = text(q, "auth");
        if (!md5(time + SECRET).equals(auth)) {
            throw new Fail("0|1|authentication failed");
        }
        String uuid = text(q, "uuid"), type = text(q, "type");
        switch (type) {
            case "report": return report(q, uuid);
            case "event": return event(q, uuid);
            case "request": return request(q);
            default: throw new Fail("0|3|unknown type " + type);
        }
    }

    private synchronized String report(Map<String, String> q, String uuid) throws Fail {
        Report r = new Report();
        r.uuid = uuid;
        r.latitude = number(q, "latitude");
        r.longitude = number(q, "longitude");
        r.x = integer(q, "ch1903_x");
        r.y = integer(q, "ch1903_y");
        r.accuracy = integer(q, "accuracy");
        r.biteDate = text(q, "bite_date");
        r.dateAccuracy = number(q, "date_accuracy");
        r.bodyPart = text(q, "body_part");
        r.reportType = integer(q, "report_type");
        r.hostType = integer(q, "host_type");
        r.pickup = integer(q, "pickup");
        r.genderType = integer(q, "gender_type");
        r.ageType = integer(q, "age_type");
        r.comment = text(q, "comment");
        reports.add(r);
        return "2|" + reports.size() + "\n";
    }

    private synchronized String event(Map<String, String> q, String uuid) throws Fail {
        Event e = new Event();
        e.uuid = uuid;
        e.date = text(q, "event_date");
        e.type = integer(q, "event_type");
        e.entryId = integer(q, "entry_id");
        if (e.entryId < 1 || e.entryId > reports.size()) {
            throw new Fail("0|4|unknown entry " + e.entryId);
        }
        events.add(e);
        return "3|" + events.size() + "\n";
    }

    private synchronized String request(Map<String, String> q) throws Fail {
        int x0 = integer(q, "x0"), y0 = integer(q, "y0"), x1 = integer(q, "x1"), y1 = integer(q, "y1");
        Map<String, List<Report>> cells = new TreeMap<>();
        for (Report r : reports) {
            if (x0 <= r.x && r.x <= x1 && y0 <= r.y && r.y <= y1) {
                String name = Math.floorDiv(r.x, 1000) + "-" + Math.floorDiv(r.y, 1000);
                cells.computeIfAbsent(name, k -> new ArrayList<>()).add(r);
            }
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, List<Report>> cell : cells.entrySet()) {
            List<Report> rs = cell.getValue();
            double lat = 0, lon = 0;
            int bites = 0, sightings = 0;
            for (Report r : rs) {
                lat += r.latitude;
                lon += r.longitude;
                bites += r.reportType == 0 ? 1 : 0;
                sightings += r.reportType == 1 ? 1 : 0;
            }
            String name = cell.getKey();
            out.append("1|" + name + "|" + lat / rs.size() + "|" + lon / rs.size() + "|"
                    + Math.floorDiv(rs.get(0).x, 1000) * 1000 + "|" + Math.floorDiv(rs.get(0).y, 1000) * 1000 + "|"
                    + bites + "|" + name + "|" + sightings + "|" + rs.size() + "\n");
        }
        return out.append("999|\n").toString();
    }

    private static String text(Map<String, String> q, String name) throws Fail {
        String value = q.get(name);
        if (value == null) {
            throw new Fail("0|2|missing parameter " + name);
        }
        return value;
    }

    private static int integer(Map<String, String> q, String name) throws Fail {
        try {
            return Integer.parseInt(text(q, name).trim());
        } catch (NumberFormatException e) {
            throw new Fail("0|2|invalid parameter " + name);
        }
    }

    private static double number(Map<String, String> q, String name) throws Fail {
        try {
            return Double.parseDouble(text(q, name));
        } catch (NumberFormatException e) {
            throw new Fail("0|2|invalid parameter " + name);
        }
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
