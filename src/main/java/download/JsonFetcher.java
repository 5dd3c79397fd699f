/*
 * A blocking HTTP GET that returns a parsed JSONObject or null. It must not run on Android's main
 * thread, where network access is forbidden. Every failure is logged at verbose level under the
 * tag "zecke" rather than thrown.
 */
package download;

import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL with a plain HTTP GET and parses the body as a JSON object.
 */
public class JsonFetcher {

    /**
     * @return the parsed body, or null on any failure: no connection, an error status or a body
     * that is not a JSON object
     */
    public JSONObject fetchJson(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.v("zecke", "Download failed with status " + connection.getResponseCode());
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with '\n', so original line endings are lost; JSON parsing
                // ignores them.
                body.append(line).append('\n');
            }
            reader.close();
            return new JSONObject(body.toString());
        } catch (Exception e) {
            Log.v("zecke", "Download failed: " + e);
            return null;
        } finally {
            // The finally block runs on every path, including the early null return, so the
            // connection is always released once opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
