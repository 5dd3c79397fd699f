/*
 * Talks to the report server over HTTP GET: each request URL starts from buildBaseUrl and adds
 * parameters read from default SharedPreferences. Three AsyncTasks send a diary report, send a
 * diary event or request sighting points in a rectangle; each reads the whole reply and hands it
 * to parseResponse on the UI thread. parseResponse dispatches on the first field of every line,
 * stores returned ids in preferences under keys built from the shared eventKey and eventIndex, and
 * forwards results to MainActivity or MapsActivity. An event should be sent only after its
 * report's id has been stored.
 */
package com.ralsaria.zecke;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * This singleton class does the server interaction to upload/receive data
 *
 */
public class ZeckeServer {

    /* A point received from the server */
    public class SightingPoint {
        public LatLng position;
        double scoreA;
        String name;
        double scoreB;
        int sampleCount;
        /**
         * Takes longitude before latitude but stores them in LatLng order; parseResponse passes
         * them in that order.
         */
        SightingPoint(double longitude, double latitude, double scoreA, String name, double scoreB, int sampleCount) {
            this.position = new LatLng(latitude, longitude);
            this.scoreA = scoreA;
            this.name = name;
            this.scoreB = scoreB;
            this.sampleCount = sampleCount;
        }
    }
    /**
     * Rebound by every getInstance call; tasks and parseResponse use whichever activity is current
     * when they run, and instanceof checks decide which callbacks fire.
     */
    Activity activity; // Reference to the activity

    /**
     * Appended to preference keys by parseResponse; set when a send starts and again when its
     * reply arrives, since another send may have changed it in between.
     */
    String eventKey = ""; //Diary-key of bite
    /**
     * Used only in the event-id key written for message type 3.
     */
    int eventIndex; //EventID within this bite

    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static ZeckeServer instance = null;

    /** Private constructor */
    private ZeckeServer(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the an UTC date string
     *
     * @return The date string with UTC time, in the format yyyy-MM-ddTHH:mm:ss
     */
    private String formatTimestamp() {
        // Locale.US keeps the digits ASCII whatever the device locale, and the UTC zone gives the
        // same string on every device at a given moment.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date()); // Creates a string representing the current UTC date and time
    }

    /**
     * This method generates an MD5 hash
     *
     * @param toBeHashed The pre-image to be hashed
     * @return the md5-hashed String
     */
    private String md5Hex (String toBeHashed) {
        MessageDigest md = null;
        byte[] bytes = null;

        try {
            // Try to generate md5 hash
            md = MessageDigest.getInstance("MD5");
            // The UTF-8 bytes of the input are hashed; both checked exceptions become
            // RuntimeException, so callers never see them.
            bytes = md.digest(toBeHashed.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        // Each byte is written as two lowercase hex digits; bytes below 0x10 get a leading 0, so
        // 0x0a becomes "0a" and the 16-byte digest gives 32 characters.
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString();
    }

    /**
     * Parses the response from the server
     *
     * @param result the server response, one "|"-separated message per line
     */
    private void parseResponse(String result) {
        // Points from type-1 lines are collected here and handed over only when a type-999 line
        // follows; a reply without one drops them.
        String input[]  = result.split("\n");
        ArrayList<SightingPoint> sightingPoints = new ArrayList<SightingPoint>();

        for (int i = 0; i < input.length; ++i) {
            String line = input[i];

            // Lines shorter than three characters, including the empty one after the final
            // newline, are skipped.
            if (line.length() < 3) continue;

            // An HTML line stops parsing of the whole reply, so points gathered so far are not
            // delivered.
            if (line.contains("<html")) {
                Log.v("zecke", "Problem while parsing server response: Line contains <html>-Tag; Server problem? Line: " + line);
                return;
            }

            // Split by "|"
            String[] es = line.split("\\|",-1);
            // The split above uses limit -1 to keep trailing empty fields, so an empty id still
            // yields es[1] as an empty string.
            Log.v("zecke", "Line = " + line);
            double longitude, latitude;

            // Get message type (index 0)
            int messageType = Integer.parseInt(es[0]);

            // es[0] must parse as an integer; a NumberFormatException, like an out-of-range index
            // into es, propagates to the task's onPostExecute, which catches it.
            switch (messageType) {
                case 0: {
                    // Error
                    Log.v("zecke", "The server replied with an error message: " + es[2]);
                    // Error reply: on MainActivity the report for eventKey is marked unsent and
                    // the fragment is told; es[2] holds the message text.
                    if (activity instanceof MainActivity) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).fragment.onSendFailed();
                                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("com.ralsaria.zecke.sentToServer" + eventKey, false).apply();
                                }
                            }
                        });
                    }
                    break;
                }
                case 1: {
                    // particular point
                    latitude = Double.parseDouble(es[2]);
                    // Fields 2 and 3 are latitude and longitude, 6 to 9 scoreA, name, scoreB and
                    // sample count; fields 1, 4 and 5 are not read.
                    longitude = Double.parseDouble(es[3]);
                    double scoreA = Double.parseDouble(es[6]);
                    String name = es[7];
                    double scoreB = Double.parseDouble(es[8]);
                    int sampleCount = Integer.parseInt(es[9]);
                    sightingPoints.add(new SightingPoint(longitude, latitude, scoreA, name, scoreB, sampleCount));
                    break;
                }
                case 2:
                {
                    // entry_id received from the server!
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    // The report counts as sent as soon as a type-2 line arrives, even when its id
                    // field is empty.
                    preferences.edit().putBoolean("com.ralsaria.zecke.sentToServer" + eventKey, true).apply();

                    int id = -1;
                    if (es[1] == null || es[1].isEmpty()) {
                        Log.v("zecke", "No id");
                    } else {
                        // The stored id is what EventSendTask later reads as entry_id for the same
                        // diary key.
                        id = Integer.parseInt(es[1]);
                        Log.v("zecke", "Id = " + id);
                        preferences.edit().putInt("com.ralsaria.zecke.id" + eventKey, id).apply();
                    }

                    if (activity instanceof MainActivity) {
                        // On MainActivity the fragment gets the id, or -1 when none was given.
                        final int newId = id;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ((MainActivity) activity).fragment.notifySuccessfulTransmission(newId);
                            }
                        });
                    }
                    break;
                }
                case 3: {
                    //Event ID received from the server!
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

                    if (es[1] == null || es[1].isEmpty()) {
                        Log.v("zecke", "No EventId");
                    } else {
                        int eventServerID = Integer.parseInt(es[1]);
                        Log.v("zecke", "EventID = " + eventServerID);
                        // The key combines eventKey and eventIndex, so it belongs to the last send
                        // that set them.
                        preferences.edit().putInt("com.ralsaria.zecke.eventServerID" + eventKey+"-"+eventIndex, eventServerID).apply();
                    }

                    break;
                }
                case 999: {
                    // End of file
                    if (activity instanceof MapsActivity && sightingPoints.size() != 0) {

                        //Give the found events to the mapsActivity
                        ((MapsActivity) activity).setOverlayItems(sightingPoints);
                    }
                }
            }
        }
    }

    /**
     * returns the instance of the singleton object
     *
     * @param activity Your application's activity
     * @return the instance of the object
     */
    public static ZeckeServer getInstance(Activity activity) {
        if(instance == null) {
            instance = new ZeckeServer(activity);
        }
        // Rebinding here lets later replies reach the activity that is current now.
        instance.activity = activity;
        return instance;
    }

    /**
     * Builds a basic server url, adding time, UDID, and authentication.
     *
     * @return the url to add filters and send.
     */
    public String buildBaseUrl() {
        // Each URL gets a fresh timestamp, so the auth value, an MD5 of that timestamp joined with
        // a fixed string, changes whenever the second changes.
        String udid = getOrCreateUdid();
        String time = formatTimestamp();
        String url = "http://server.example/zecke.php?time=" + time
                + "&auth=" + md5Hex(time + "AUTH_SECRET_PLACEHOLDER") + "&uuid=" + udid;
        return url;
    }

    /**
     * Requests the points within a rectangle from the server;
     * the answer is handed to parseResponse.
     */
    public void requestArea(int x0, int y0, int x1, int y1) {
        // Returns at once; the reply is parsed later on the UI thread and shown only through a
        // MapsActivity.
        new RequestAreaTask(x0, y0, x1, y1).execute();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Refusing clone keeps callers from copying the singleton through Object.clone.
        throw new CloneNotSupportedException();
    }

    /**
     * Returns a UDID to identify this user
     *
     * @return UDID string
     */
    public String getOrCreateUdid() {
        // Stored in Activity.getPreferences, which is private to the current activity class; an
        // empty string means none exists yet, so a random UUID is created and committed
        // synchronously before it is returned.
        String uuid = activity.getPreferences(Activity.MODE_PRIVATE).getString("udid", "");
        if (uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("udid", uuid).commit();
        }
        return uuid;
    }


    /**
     * Sends the report to the server
     */
    private class DiaryReportTask extends AsyncTask<Void, Void, String> {
        String diaryKey;
        int reportType;
        SharedPreferences prefs;

        DiaryReportTask(String key) {
            diaryKey = key;
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // reportType is read on the calling thread at construction; the other parameters are
            // read in doInBackground.
            reportType = prefs.getInt( "com.ralsaria.zecke.diaryReportType" + key, 0);
        }

        protected String doInBackground(Void... nothing) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

            //Get all bite parameters
            float latitude = preferences.getFloat("com.ralsaria.zecke.diaryLatitude" + diaryKey, 0);
            float longitude = preferences.getFloat("com.ralsaria.zecke.diaryLongitude" + diaryKey, 0);
            // The stored float position is converted to CH1903 with toGridCoord and sent alongside
            // latitude and longitude; missing keys default to 0.
            ScreenPoint p = TickRiskMap.toGridCoord(latitude, longitude);
            long ch1903x = p.x;
            long ch1903y = p.y;
            int accuracy = (int) preferences.getFloat("com.ralsaria.zecke.diaryRadius" + diaryKey, 0);
            String biteDate = BiteDiary.getStringFromTimeStamp(preferences.getLong("com.ralsaria.zecke.diaryWhen" + diaryKey, 0));
            // Read as a long and widened to double, so it is sent with a decimal part, for example
            // 3 becomes "3.0".
            double dateAccuracy = preferences.getLong("com.ralsaria.zecke.diaryAccuracy" + diaryKey, 0);

            String bodyPart = preferences.getString("com.ralsaria.zecke.diaryBodypart" + diaryKey, "0");

            // Reports from builds whose version name ends with a letter are marked as test reports
            String comment = "";
            if (Character.isLetter("2.3.2".charAt(4))) {
                comment = "androidtest";
            }

            int ageType = preferences.getInt("com.ralsaria.zecke.diaryAge" + diaryKey, 0);
            int genderType = preferences.getInt("com.ralsaria.zecke.diaryGender" + diaryKey, 0);
            int pickup = preferences.getInt("com.ralsaria.zecke.diaryPickup" + diaryKey, 0);
            int wirtType = preferences.getInt("com.ralsaria.zecke.wirtType" + diaryKey, 0);

            //Add bite parameters to URL
            String url = buildBaseUrl() + "&type=report";
            // Parameters are appended by plain string concatenation after the base query, in this
            // order.
            url += "&latitude=" + latitude;
            url += "&longitude=" + longitude;
            url += "&ch1903_x=" + ch1903x;
            url += "&ch1903_y=" + ch1903y;
            url += "&accuracy=" + accuracy;
            url += "&bite_date=" + biteDate;
            url += "&date_accuracy=" + dateAccuracy;
            url += "&body_part=" + bodyPart;
            url += "&report_type=" + reportType;
            url += "&host_type=" + wirtType;
            url += "&pickup=" + pickup;
            url += "&gender_type=" + genderType;
            url += "&age_type=" + ageType;
            url += "&comment=" + comment;

            Log.v("zecke", "URLString=" + url);
            URL aurl;
            try {
                aurl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }

            HttpURLConnection urlConnection;
            try {
                urlConnection = (HttpURLConnection) aurl.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // The reply is rebuilt line by line with "\n" so parseResponse can split it again; any
            // failure returns null, and the finally block always releases the connection.
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                String res = sb.toString();
                reader.close();
                in.close();
                return res;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                urlConnection.disconnect();
            }
        }

        protected void onPostExecute(String result) {
            Log.v("zecke", "Successfull loaded, now parsing");
            // eventKey is restored to this report's key because a send started meanwhile may have
            // changed it, and parseResponse builds its keys from it.
            eventKey = diaryKey;

            if (result != null) {
                try {
                    // Parse errors are caught and logged so a malformed reply does not end the UI
                    // thread.
                    parseResponse(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A null result means the request failed: on MainActivity the report is marked
                // unsent and the fragment's failure callback runs.
                activity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        if (activity instanceof MainActivity) {
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("com.ralsaria.zecke.sentToServer" + eventKey, false).apply();
                            ((MainActivity) activity).fragment.onSendFailed();
                        }
                    }
                });
            }
        }

    }

    /**
     * This sends the report for a given diary entry
     *
     * @param diaryKey the key referencing the event
     */
    public void sendDiaryReport(String diaryKey) {
        // The task's constructor reads reportType with the current activity before execute starts
        // the background work.
        DiaryReportTask diaryReport = new DiaryReportTask(diaryKey);
        eventKey = diaryKey;
        diaryReport.execute();
    }

    /**
     * This sends the event for a given diary entry
     *
     * @param diaryKey the key referencing the event
     * @param eventNum the event number
     */
    public void sendEvent(String diaryKey, int eventNum) {

        // The task reads its parameters from preferences now, including the entry id stored by an
        // acknowledged report for this diary key.
        EventSendTask eventSendTask = new EventSendTask(diaryKey, eventNum);
        eventKey = diaryKey;
        eventIndex = eventNum;
        eventSendTask.execute();
    }

    private class EventSendTask extends AsyncTask<Void, Void, String> {
        String diaryKey;
        int eventNum;
        int eventType;
        String eventDate;
        int entryId;

        EventSendTask(String diaryKey, int eventNum) {
            this.diaryKey = diaryKey;
            this.eventNum = eventNum;
            //Get Parameters
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // Stored by parseResponse on a type-2 reply; 0 when the report has not been
            // acknowledged.
            entryId = preferences.getInt("com.ralsaria.zecke.id" + diaryKey, 0);
            // Event keys append "-" and the event number to the diary key.
            eventType = preferences.getInt("com.ralsaria.zecke.eventtype" + diaryKey+"-"+eventNum, 0);
            eventDate = BiteDiary.getStringFromTimeStamp(preferences.getLong("com.ralsaria.zecke.eventwhen"+ diaryKey+"-"+eventNum, 0));
        }
        protected String doInBackground(Void... nothing) {

            //Add event parameters to URL
            String url = buildBaseUrl() + "&type=event";
            url += "&event_date=" + eventDate;
            url += "&event_type=" + eventType;
            url += "&entry_id=" + entryId;

            Log.v("zecke", "URLString=" + url);
            URL aurl;
            try {
                aurl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }

            HttpURLConnection urlConnection;
            try {
                urlConnection = (HttpURLConnection) aurl.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                String res = sb.toString();
                reader.close();
                in.close();
                return res;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                urlConnection.disconnect();
            }
        }

        protected void onPostExecute(String result) {
            Log.v("zecke", "Successfull sent Event, answer: " + result);
            // Both shared fields are restored before parsing so a type-3 reply stores its id under
            // this event's key; a null result is only logged here, with no failure callback.
            eventKey = diaryKey;
            eventIndex = eventNum;
            if (result != null) {
                try {
                    parseResponse(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a background process that will request events in an area.
     */
    private class RequestAreaTask extends AsyncTask<Void, Void, String> {
        int x0, x1;
        int y0, y1;

        public RequestAreaTask(int x0, int y0, int x1, int y1) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
        }

        protected String doInBackground(Void... nothing) {
            // The rectangle corners are sent as given; no ordering of x0/x1 or y0/y1 is enforced
            // here.
            String url = buildBaseUrl() + "&type=request&x0=" + x0 + "&y0=" + y0 + "&x1=" + x1 + "&y1=" + y1;
            URL aurl;
            try {
                aurl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }

            HttpURLConnection urlConnection;
            try {
                urlConnection = (HttpURLConnection) aurl.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                String res = sb.toString();
                reader.close();
                in.close();
                return res;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                urlConnection.disconnect();
            }
        }

        protected void onPostExecute(String result) {
            // A failed request produces no callback.
            if (result != null) {
                try {
                    parseResponse(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
