/*
 * Keeps every diary entry as flat preference values whose keys end in the entry number, and event
 * values also end in "-" and the event number, so one entry is every key that shares that suffix.
 * Getters read either the open entry, through openEntryKey, or a given number i, and build the
 * pages' JSON by hand. saveBite and saveSichtung write through editOpenEntry, which also raises
 * the count for a new entry and stores a picked place. deleteEntry renumbers all later keys so
 * that numbers stay dense, which getBites relies on. activity.diaryEntry must hold a key before
 * any open-entry call.
 */
package com.ralsaria.zecke;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The diary of tick bites and sightings, kept in the default SharedPreferences. The entries are
 * numbered 0 to count-1; an entry's key is its number as a string, and MainActivity.diaryEntry is the
 * key of the open entry. The diary pages get their data from it and send their commands to it.
 */
public class BiteDiary {

    /**
     * Every key starts with this; ENTRY_KEY requires it, so a value stored without it would never
     * be renumbered by deleteEntry.
     */
    private static final String PREFIX = "com.ralsaria.zecke.";
    /**
     * getBites divides elapsed milliseconds by this with integer division, so whole days are
     * rounded down: 4.9 days count as 4.
     */
    private static final long DAY_MILLIS = 24L * 3600 * 1000;
    // A stored value of one entry: name, entry number, and for an event "-" and the event number
    private static final Pattern ENTRY_KEY = Pattern.compile("(" + Pattern.quote(PREFIX) + "[A-Za-z]+)(\\d+)(-\\d+)?");

    private final MainActivity activity;
    private final SharedPreferences prefs;

    public BiteDiary(MainActivity activity) {
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** The preference key of a value of the open entry */
    private String openEntryKey(String name) {
        // The entry key is appended as it stands, e.g. entry "3" and "diaryNote" give the prefix
        // plus "diaryNote3"; event keys add "-e" after this.
        return PREFIX + name + activity.diaryEntry;
    }

    public static String getStringFromTimeStamp(long millis) {
        // A new formatter per call, so no SimpleDateFormat is shared between threads; the text is
        // in UTC and carries no zone suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(millis));
    }

    public int getDiaryCount() {
        return prefs.getInt(PREFIX + "diaryCount", 0);
    }

    public int getReportType(int i) {
        // 0 is a bite and 1 a sighting, as saveBite and saveSichtung write; a missing key also
        // reads as 0.
        return prefs.getInt(PREFIX + "diaryReportType" + i, 0);
    }

    public boolean getTransmitted(int i) {
        return prefs.getBoolean(PREFIX + "sentToServer" + i, false);
    }

    public int getEventCount(int i) {
        return prefs.getInt(PREFIX + "diaryEventCount" + i, 0);
    }

    public boolean getIsDiaryEntryEventTransmitted(int i, int e) {
        // An event counts as sent as soon as a server id is stored under eventServerID i-e; only
        // the key's presence is checked, not its value.
        return prefs.contains(PREFIX + "eventServerID" + i + "-" + e);
    }

    public boolean getTransmitted() {
        return prefs.getBoolean(openEntryKey("sentToServer"), false);
    }

    public String getDiaryEntryName() {
        return prefs.getString(openEntryKey("diaryName"), "");
    }

    /** The time of the bite or sighting in ms; now for a new entry */
    public long getDiaryEntryWhen() {
        return prefs.getLong(openEntryKey("diaryWhen"), System.currentTimeMillis());
    }

    /** The part just chosen in the body-part chooser, else the stored one */
    public String getBodyPart() {
        String chosen = prefs.getString(PREFIX + "chosenBodyPart", "");
        // A non-empty chosen value wins over the entry's stored part; both default to "", which
        // bodyPartText turns into "".
        return chosen.isEmpty() ? prefs.getString(openEntryKey("diaryBodypart"), "") : chosen;
    }

    public String getBodyPartText() {
        return bodyPartText(getBodyPart());
    }

    private String bodyPartText(String bodyPart) {
        // The stored part is a decimal index into R.array.body_parts, e.g. "6" picks the seventh
        // text; it must parse as an int within the array.
        return bodyPart.isEmpty() ? "" : activity.getResources().getStringArray(R.array.body_parts)[Integer.parseInt(bodyPart)];
    }

    public boolean getDiaryEntryAlarm() {
        return prefs.getBoolean(openEntryKey("diaryAlarm"), false);
    }

    public String getDiaryEntryNote() {
        return prefs.getString(openEntryKey("diaryNote"), "");
    }

    public String getEventsJSON() {
        StringBuilder json = new StringBuilder("[");
        // The entry's own event count bounds the loop, so events 0 to count-1 are read; with no
        // events the result is "[]".
        int count = prefs.getInt(openEntryKey("diaryEventCount"), 0);
        for (int e = 0; e < count; e++) {
            // Two events give [{"type":3,"when":…},{"type":1,"when":…}]; a missing value reads as
            // 0.
            json.append(e > 0 ? "," : "")
                    .append("{\"type\":").append(prefs.getInt(openEntryKey("eventtype") + "-" + e, 0))
                    .append(",\"when\":").append(prefs.getLong(openEntryKey("eventwhen") + "-" + e, 0)).append("}");
        }
        return json.append("]").toString();
    }

    /** The id that the server gave the entry, 0 while it has none */
    public int getBiteId() {
        return prefs.getInt(openEntryKey("id"), 0);
    }

    public boolean getTransmitStatistics() {
        return prefs.getBoolean(openEntryKey("diaryTransmitStatistics"), false);
    }

    public int getWirtType() {
        return prefs.getInt(openEntryKey("wirtType"), 0);
    }

    public int getPickupType() {
        return prefs.getInt(openEntryKey("diaryPickup"), 0);
    }

    /**
     * An image of the entry's place, the one just picked or else the stored one, with the place marked;
     * "" when there is none.
     */
    public String getMapSrc() {
        double latitude = activity.latitude;
        double longitude = activity.longitude;
        int zoom = activity.zoomLevel;
        // Latitude 0 means "no place" at both steps, so the stored zoom is only used together with
        // the stored place, never with a picked one.
        if (latitude == 0) {
            latitude = prefs.getFloat(openEntryKey("diaryLatitude"), 0);
            longitude = prefs.getFloat(openEntryKey("diaryLongitude"), 0);
            zoom = prefs.getInt(openEntryKey("diaryZoom"), 0);
        }
        if (latitude == 0) {
            return "";
        }
        // The numbers go in with Java's default double text, e.g. 46.5 and 7.25 give "46.5,7.25";
        // stored values are floats widened to double, which can show more digits than were picked.
        return "https://staticmap.openstreetmap.de/staticmap.php?center=" + latitude + "," + longitude
                + "&zoom=" + zoom + "&size=600x300&markers=" + latitude + "," + longitude + ",red-pushpin";
    }

    /** The texts that the pages' scripts show, in the device's language */
    public String getTranslationsTable() {
        // Each array is escaped by JSONArray, so quotes in a translated text cannot break the
        // object.
        return "{\"bodyParts\":" + jsonArray(R.array.body_parts) + ",\"eventTypes\":" + jsonArray(R.array.event_types)
                + ",\"hostTypes\":" + jsonArray(R.array.host_types) + "}";
    }

    private String jsonArray(int arrayId) {
        return new JSONArray(Arrays.asList(activity.getResources().getStringArray(arrayId))).toString();
    }

    /**
     * All entries for the diary's list. A bite with the alarm on first moves on to the next warning that
     * is due: 0 to 1 from 5 days after the bite, 2 to 3 from 10 days, 4 to 5 from 28 days.
     */
    public String getBites() {
        StringBuilder json = new StringBuilder("[");
        int count = getDiaryCount();
        // Every number from 0 to count-1 is read, so the keys must have no gaps; deleteEntry keeps
        // it so.
        for (int i = 0; i < count; i++) {
            int type = getReportType(i);
            long when = prefs.getLong(PREFIX + "diaryWhen" + i, 0);
            int warnState = prefs.getInt(PREFIX + "diaryWarnState" + i, 0);
            // Only bites (type 0) with the alarm on move, and at most one step per call; a bite 30
            // days old at state 0 becomes 1 here, and state 1 is never moved on in this method.
            if (type == 0 && prefs.getBoolean(PREFIX + "diaryAlarm" + i, false)) {
                long days = (System.currentTimeMillis() - when) / DAY_MILLIS;
                if ((warnState == 0 && days >= 5) || (warnState == 2 && days >= 10) || (warnState == 4 && days >= 28)) {
                    warnState++;
                    // commit writes at once, so the next list shows the stored state instead of
                    // taking the same step again.
                    prefs.edit().putInt(PREFIX + "diaryWarnState" + i, warnState).commit();
                }
            }
            // The key is written as a JSON string while type and when are numbers; name and body
            // part text go through JSONObject.quote, so quotes and backslashes in them are
            // escaped.
            json.append(i > 0 ? "," : "")
                    .append("{\"key\":\"").append(i).append("\",\"type\":").append(type)
                    .append(",\"name\":").append(JSONObject.quote(prefs.getString(PREFIX + "diaryName" + i, "")))
                    .append(",\"when\":").append(when)
                    .append(",\"bodyPart\":").append(JSONObject.quote(bodyPartText(prefs.getString(PREFIX + "diaryBodypart" + i, ""))))
                    .append(",\"warnState\":").append(warnState).append("}");
        }
        return json.append("]").toString();
    }

    /**
     * Starts storing the open entry: a new entry when its key equals the count, with the place, zoom and
     * radius that the activity holds when one was picked.
     */
    private SharedPreferences.Editor editOpenEntry() {
        SharedPreferences.Editor editor = prefs.edit();
        // The open entry is new exactly when its key equals the count, e.g. count 2 and key "2"
        // raise the count to 3, while keys "0" and "1" leave it.
        if (activity.diaryEntry.equals(String.valueOf(getDiaryCount()))) {
            editor.putInt(PREFIX + "diaryCount", getDiaryCount() + 1);
        }
        // Latitude 0 in the activity means no place was picked, so an entry's stored place is kept
        // unchanged.
        if (activity.latitude != 0) {
            editor.putFloat(openEntryKey("diaryLatitude"), (float) activity.latitude)
                    .putFloat(openEntryKey("diaryLongitude"), (float) activity.longitude)
                    .putInt(openEntryKey("diaryZoom"), activity.zoomLevel)
                    .putFloat(openEntryKey("diaryRadius"), activity.radius);
        }
        // The editor is returned uncommitted; the caller adds the entry's values and commits once,
        // so count and values are written together.
        return editor;
    }

    public void saveBite(String name, String when, String bodyparturl, boolean alarm, String note, int age, int gender,
                         int archived, boolean transmitstatistics) {
        // when must be decimal milliseconds and archived is stored as diaryPickup; a parse failure
        // throws before commit, so nothing is written.
        editOpenEntry().putInt(openEntryKey("diaryReportType"), 0)
                .putString(openEntryKey("diaryName"), name)
                .putLong(openEntryKey("diaryWhen"), Long.parseLong(when))
                .putString(openEntryKey("diaryBodypart"), bodyparturl)
                .putBoolean(openEntryKey("diaryAlarm"), alarm)
                .putString(openEntryKey("diaryNote"), note)
                .putInt(openEntryKey("diaryAge"), age)
                .putInt(openEntryKey("diaryGender"), gender)
                .putInt(openEntryKey("diaryPickup"), archived)
                .putBoolean(openEntryKey("diaryTransmitStatistics"), transmitstatistics)
                .commit();
    }

    public void saveSichtung(String what, String when, String archived) {
        // what is stored as wirtType; name, note and alarm are not written, so those keys keep any
        // earlier values or read as their defaults.
        editOpenEntry().putInt(openEntryKey("diaryReportType"), 1)
                .putInt(openEntryKey("wirtType"), Integer.parseInt(what))
                .putLong(openEntryKey("diaryWhen"), Long.parseLong(when))
                .putInt(openEntryKey("diaryPickup"), Integer.parseInt(archived))
                .commit();
    }

    /** Adds an event of the type, now, to the open entry, and sends it once the entry is on the server */
    public void addEvent(String type) {
        // The new event's number is the current count, so events stay numbered 0 to count-1 and
        // the count is raised in the same commit.
        int e = prefs.getInt(openEntryKey("diaryEventCount"), 0);
        prefs.edit().putInt(openEntryKey("eventtype") + "-" + e, Integer.parseInt(type))
                .putLong(openEntryKey("eventwhen") + "-" + e, System.currentTimeMillis())
                .putInt(openEntryKey("diaryEventCount"), e + 1)
                .commit();
        // The event is committed first and sendEvent gets the entry key and the number e; while
        // the entry has not been sent, the event is only stored.
        if (getTransmitted()) {
            ZeckeServer.getInstance(activity).sendEvent(activity.diaryEntry, e);
        }
    }

    public void transmitBite() {
        // Only the open entry's key is passed on, not its values.
        ZeckeServer.getInstance(activity).sendDiaryReport(activity.diaryEntry);
    }

    public void transmitSichtung() {
        ZeckeServer.getInstance(activity).sendDiaryReport(activity.diaryEntry);
    }

    /** Removes the open entry; the later entries move down one, so that the keys stay 0 to count-1. */
    public void deleteEntry() {
        // Example: count 3, deleting "1" removes every value of entries 1 and 2, puts entry 2's
        // values back under number 1 and sets the count to 2. Both passes walk one getAll
        // snapshot, so the moved values are the old ones.
        int deleted = Integer.parseInt(activity.diaryEntry);
        Map<String, ?> all = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : all.keySet()) {
            Matcher m = ENTRY_KEY.matcher(key);
            // Removes every numbered value at or above the deleted number, including the last
            // entry's, whose keys would otherwise be left over after the move.
            if (m.matches() && Integer.parseInt(m.group(2)) >= deleted) {
                editor.remove(key);
            }
        }
        for (Map.Entry<String, ?> value : all.entrySet()) {
            Matcher m = ENTRY_KEY.matcher(value.getKey());
            // Keys that do not match get -1 and are never moved; event keys keep their "-e"
            // suffix, so an entry's events move with it.
            int entry = m.matches() ? Integer.parseInt(m.group(2)) : -1;
            if (entry > deleted) {
                String movedKey = m.group(1) + (entry - 1) + (m.group(3) == null ? "" : m.group(3));
                Object v = value.getValue();
                // The put follows the stored value's type, so an int stays an int; any other value
                // is written as a String.
                if (v instanceof Integer) editor.putInt(movedKey, (Integer) v);
                else if (v instanceof Long) editor.putLong(movedKey, (Long) v);
                else if (v instanceof Float) editor.putFloat(movedKey, (Float) v);
                else if (v instanceof Boolean) editor.putBoolean(movedKey, (Boolean) v);
                else editor.putString(movedKey, (String) v);
            }
        }
        // The count drops only when the deleted number lay inside the diary; deleting a key equal
        // to the count, never saved, leaves it.
        if (deleted < getDiaryCount()) {
            editor.putInt(PREFIX + "diaryCount", getDiaryCount() - 1);
        }
        // A single commit writes the removals, the moved values and the count together.
        editor.commit();
    }
}
