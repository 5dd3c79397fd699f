package com.ralsaria.zecke;

import android.os.AsyncTask;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import download.JsonFetcher;

public class WeatherCache {

    /**
     * Created eagerly at class load. With the private constructor this is the only instance, so
     * all callers share one map and one set of sums.
     */
    private static WeatherCache instance = new WeatherCache();

    // Class represents one weather entry
    public class WeatherEntry {

        // Has all data been downloaded?
        boolean ready = false;

        // Time of the latest observation contained in this entry
        long timestamp = 0;

        double temperature = 0;
        double humidity = 0;
        double sun = 0;
        String city = "";

        // Temperature history, one entry per observation interval
        ArrayList<Double> temperatures;

        // Rain amount per observation interval
        ArrayList<Double> rainHistory;

        /**
         * Only usable once a download has filled the lists. On a fresh placeholder, temperatures
         * and rainHistory are still null and the loops below throw.
         */
        @Override
        public String toString() {

            String result = "Weather Entry:\n";

            result += "Ready: " + ready + "\n";

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy'--'HH:mm:ss");
            result += "Timestamp: " + sdf.format(new Date(timestamp)) + "\n";
            result += "Temperature: " + temperature + "\n";
            result += "Humidity: " + humidity + "\n";
            result += "Sun: " + sun + "\n";
            result += "City: " + city + "\n";

            result += "Temperature History: ";
            for (int i=0; i<temperatures.size(); i++) {
                result += String.valueOf(temperatures.get(i)) + ";";
            }

            result += "\nRain History: ";
            for (int i=0; i<rainHistory.size(); i++) {
                result += String.valueOf(rainHistory.get(i)) + ";";
            }

            return result;
        }
    }

    // This is set to true, when downloading weather data failed
    boolean downloadFailed = false;

    // This is used to compute the average over all rainHistories (over their last 8 entries)
    double rainSum = 0;
    /**
     * rainSum gains eight values for every counted entry while rainCount gains one. Two entries
     * whose last eight intervals are 0.5 each give rainSum 8.0 and rainCount 2. clear() resets
     * neither.
     */
    int rainCount = 0;

    // This is used to compute the average over all temperatures
    double tempSum = 0;
    /**
     * Only readings that carry "tt" are counted, so the -99.999 fallback never enters the sum.
     */
    int tempCount = 0;

    // Store the downloaded weather stamp(s)
    HashMap<String, WeatherEntry> entries = new HashMap<String, WeatherEntry>();

    // This class starts the download of the weather data
    private class WeatherFetchTask extends AsyncTask<String, String, JSONObject> {

        /**
         * The key ties the result back to the placeholder that startDownload put into entries.
         */
        String url;
        String key;

        public WeatherFetchTask(String url, String key) {
            this.url = url;
            this.key = key;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return new JsonFetcher().fetchJson(url);
        }

        /**
         * Runs on the UI thread after doInBackground. Any JSONException from a required field ends
         * in the outer catch, which leaves the entry with ready false and reports the failed download.
         */
        @Override
        protected void onPostExecute(JSONObject json) {

            try{

                // The placeholder is gone if clear() ran while the download was in flight. The
                // result is then dropped.
                WeatherEntry weatherEntry = entries.get(key);
                if (weatherEntry == null) {
                    Log.v("zecke","Weather entry for hash does not exist");
                    return;
                }

                // The placeholder stays in the map with ready false, so getEntryKey starts no new
                // download for this key until the map is cleared.
                if (json == null) {
                    Log.v("zecke", "The weather download return an empty json");
                    downloadFailed = true;
                    return;
                }

                // Extract JSON object "LocationWeather"
                JSONObject locationWeather = json.getJSONObject("LocationWeather");

                JSONObject location = locationWeather.getJSONObject("location");
                JSONObject observation = locationWeather.getJSONObject("observation");
                JSONArray interval = observation.getJSONArray("intervals");
                JSONObject latestGroup = locationWeather.getJSONObject("latestobservation");
                JSONArray latests = latestGroup.getJSONArray("latests");
                // Only the first element of "latests" is read. An empty array throws and ends in
                // the outer catch.
                JSONObject latestObservation = latests.getJSONObject(0);

                try {
                    weatherEntry.humidity = latestObservation.getDouble("rh");
                } catch (JSONException e) {
                    // Missing readings get fixed fallbacks: humidity 50, sun 0, temperature
                    // -99.999.
                    weatherEntry.humidity = 50;
                }

                try {
                    weatherEntry.sun = latestObservation.getDouble("sun");
                } catch (JSONException e) {
                    weatherEntry.sun = 0;
                }

                try {
                    weatherEntry.temperature = latestObservation.getDouble("tt");
                    // This is used to compute the average over all temperatures
                    tempSum += weatherEntry.temperature;
                    tempCount++;
                } catch (JSONException e) {
                    weatherEntry.temperature = -99.999;
                }

                // dateTime is required; without it this throws. It is parsed in the device's
                // default time zone.
                String dateTime = latestObservation.getString("dateTime");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    Date date = sdf.parse(dateTime);
                    weatherEntry.timestamp = date.getTime();
                } catch (ParseException e) {
                    // The timestamp then stays 0, so the entry counts as older than 3.5 hours and
                    // the next getEntryKey for this key clears the cache.
                    Log.v("zecke", "Parsing Date from JSON failed");
                    e.printStackTrace();
                }
                weatherEntry.city = location.getString("name");

                // Fresh lists on every result. An interval missing "rrr" or "tt" is skipped only
                // in that list, so the lists can differ in length and their indices need not line
                // up.
                weatherEntry.temperatures = new ArrayList<Double>();
                weatherEntry.rainHistory = new ArrayList<Double>();
                for (int i=0; i<interval.length(); i++) {

                    JSONObject obj = interval.getJSONObject(i);

                    try{
                        weatherEntry.rainHistory.add(obj.getDouble("rrr"));
                    } catch (JSONException e) {
                    }

                    try{
                        weatherEntry.temperatures.add(obj.getDouble("tt"));
                    } catch (JSONException e) {
                    }
                }

                // Only take the last 8 entries of the rain history
                int rainHistorySize = weatherEntry.rainHistory.size();
                // Entries with fewer than eight rain values add nothing to rainSum or rainCount.
                if (rainHistorySize >= 8) {

                    for (int i=rainHistorySize-8; i<rainHistorySize; i++) {
                        // This is used to compute the average over all rainHistories (over their last 8 entries)
                        rainSum += weatherEntry.rainHistory.get(i);
                    }
                    rainCount++;
                }

                // The data has now been downloaded completely
                weatherEntry.ready = true;

                // Update the entries map with the latest results
                entries.put(key, weatherEntry);

            } catch(JSONException e) {
                e.printStackTrace();
                downloadFailed = true;
            }
        }
    }

    private WeatherCache() {}

    /**
     * The placeholder goes in before the task starts, so further calls for the same key find it
     * and start no second download. The request uses the unrounded coordinates; only the key is
     * rounded.
     */
    private void startDownload(double latitude, double longitude, String key) {

        // Create entry with 'not ready' status
        WeatherEntry weatherEntry = new WeatherEntry();
        weatherEntry.ready = false;
        entries.put(key, weatherEntry);

        String url = "http://lwf.meteogroup.de/index.php?customer=YOUR_CUSTOMER_ID&hash=YOUR_API_HASH&locsearchtype=latlon&lat=" + latitude + "&lon=" + longitude;
        WeatherFetchTask task = new WeatherFetchTask(url, key);
        task.execute();
    }
    public static WeatherCache getInstance() {
        return instance;
    }

    // Clear the entire history
    public void clear() {
        // Only entries are dropped; sums, counts and downloadFailed remain. Placeholders of
        // running downloads go too, and their results are then discarded.
        entries.clear();
    }

    // Returns the key for the entry which represents the closest geographical data for the given latitude
    // and longitude.
    // If not already in the hashmap, it issues a download.
    // Don't use this, if you expect the result immediately!
    public String getEntryKey(double latitude, double longitude) {

        // Round the coordinates to even hundredths of a degree, so nearby positions share one key
        int intLatitude = ((int)(latitude * 100)) & 0xFFFFFE;
        // The cast truncates toward zero and the mask clears the lowest bit, making the hundredths
        // even. Latitude 47.379 gives 4737, then 4736, then 47.36.
        double doubleLatitude = intLatitude / 100.0;

        int intLongitude = ((int)(longitude * 100)) & 0xFFFFFE;
        double doubleLongitude = intLongitude / 100.0;

        String key = String.format("%.2f,%.2f", doubleLatitude, doubleLongitude);

        WeatherEntry weatherEntry = entries.get(key);

        // If the weather entry has not yet been downloaded, issue the download
        if (weatherEntry == null) {
            startDownload(latitude, longitude, key);
        } else {

            // Is the observation of the weather entry older than 3.5 hours? Then clear the cache,
            // because it is out of date
            if (weatherEntry.ready) {

                long now = System.currentTimeMillis();
                // 3.5 hours is 12,600,000 ms. The whole map is cleared, not just this entry, and
                // no download starts in this call: the returned key has no entry until the next
                // call for it.
                if (now - weatherEntry.timestamp > 3.5 * 60 * 60 * 1000) {
                    entries.clear();
                }
            }
        }

        return key;
    }

    // Is the weatherEntry with this key ready (downloaded successfully)?
    public boolean isReady(String key) {

        // Keys never requested, or dropped by clear(), read as not ready.
        WeatherEntry weatherEntry = entries.get(key);
        if (weatherEntry == null)
            return false;

        return weatherEntry.ready;
    }

    // Was there a download failed so far?
    // If yes, clear the downloadFailed flag and return true
    public boolean takeDownloadFailed() {

        // Reading resets the flag, so several failures between two calls are reported once.
        if (downloadFailed) {
            downloadFailed = false;
            return true;
        }
        return false;
    }
}
