/*
 * Turns links clicked in the activity's web page into app actions. The actions include opening
 * further MainActivity screens with a document name extra, saving or transmitting diary data
 * through activity.fragment.diaryStore, launching the map or place picker, finishing the activity
 * with a result, and handing web and mail links to other apps. shouldOverrideUrlLoading tests the
 * URL scheme against each case in turn. onPageFinished tells the fragment when a page has loaded.
 * The static helpers decode and encode query values as UTF-8.
 */
package com.ralsaria.zecke;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlOverrideClient extends WebViewClient {

    private MainActivity activity = null;

    UrlOverrideClient(MainActivity mainActivity) {
        super();
        activity = mainActivity;
    }

    /**
     * Returns null for null input. Otherwise '+' becomes a space and %XX escapes become
     * characters, so "a+b%21" gives "a b!". If UTF-8 were unsupported, the input comes back
     * unchanged.
     */
    public static String decodeParam(String value) {

        if (value == null)
            return null;

        String result;
        try {
            result = URLDecoder.decode(value, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            result = value;
        }

        return result;

    }
    /**
     * URLEncoder writes spaces as '+', so the first replacement turns them into %20. A literal '+'
     * in the input is already %2B and is not affected. The other replacements restore !, ', (, )
     * and ~ so they stay unescaped, which matches JavaScript's encodeURIComponent. For example, "a
     * b!" becomes "a+b%21" and then "a%20b!".
     */
    public static String encodeParam(String value) {

        String result = "";
        try {
            result = URLEncoder.encode(value, "UTF-8");

            // Don't encode SPACE, +, !, ', (, ), ~
            result = result.replaceAll("\\+","%20");
            result = result.replaceAll("\\%21", "!");
            result = result.replaceAll("\\%27", "'");
            result = result.replaceAll("\\%28", "(");
            result = result.replaceAll("\\%29", ")");
            result = result.replaceAll("\\%7E", "~");

        } catch (UnsupportedEncodingException e) {
            result = value;
        }

        return result;

    }


    @Override
    public void onPageFinished(WebView view, String url) {
        // The fragment is notified before the base class handles the event.
        activity.fragment.onWebPageFinished();

        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Log.v("zecke", "URL=" + url);

        Uri uri = Uri.parse(url);
        String schema = uri.getScheme();
        String host = uri.getHost();

        if (schema.equals("diary")) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("com.ralsaria.zecke.docName", "Tagebuch_tableView");
            activity.startActivity(intent);
        }

        if (schema.equals("transmitbite")) {
            activity.fragment.diaryStore.transmitBite();
        }

        if (schema.equals("transmitsichtung")) {
            activity.fragment.diaryStore.transmitSichtung();
        }

        if (schema.equals("savebite")) {
            Log.v("zecke", "Save a bite");

            // Boolean.parseBoolean yields false for a missing alarm or transmitstatistics.
            // Integer.parseInt throws on a missing or non-numeric pickup, age or gender, so those
            // three must arrive as integers. The pickup value is passed on as archived.
            String bodyparturl = decodeParam(uri.getQueryParameter("bodyparturl"));
            String when= decodeParam(uri.getQueryParameter("when"));
            String name= decodeParam(uri.getQueryParameter("name"));
            String notestring = decodeParam(uri.getQueryParameter("note"));
            boolean alarm= Boolean.parseBoolean(decodeParam(uri.getQueryParameter("alarm")));
            int archived = Integer.parseInt(decodeParam(uri.getQueryParameter("pickup")));
            boolean transmitstatistics = Boolean.parseBoolean(decodeParam(uri.getQueryParameter("transmitstatistics")));
            int age = Integer.parseInt(decodeParam(uri.getQueryParameter("age")));
            int gender = Integer.parseInt(decodeParam(uri.getQueryParameter("gender")));

            activity.fragment.diaryStore.saveBite(name, when, bodyparturl, alarm, notestring, age, gender, archived, transmitstatistics);
        }

        if (schema.equals("savesichtung")) {
            Log.v("zecke", "Save a sichtung");

            // Here pickup stays a string and is passed to saveSichtung without parsing.
            String archived = decodeParam(uri.getQueryParameter("pickup"));
            String what= decodeParam(uri.getQueryParameter("what"));
            String when = decodeParam(uri.getQueryParameter("when"));

            activity.fragment.diaryStore.saveSichtung(what, when, archived);
        }

        if (schema.equals("addevent")) {
            Log.v("zecke", "Add event");

            if (host != null && !host.equals("")) {
                activity.fragment.diaryStore.addEvent(host);
            }
        }


        if (schema.equals("diarydetail")) {


            // Get status of clicked diary
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // The warn state is stored per diary entry under the prefix plus host and defaults to
            // 0. States 1, 3 and 5 pick a warning document and advance to the next even number.
            // Every other state opens the normal form. For example, state 3 shows Tagebuch_warn10
            // and stores 4, so the next click on that entry opens the form.
            int warnState = preferences.getInt("com.ralsaria.zecke.diaryWarnState"+host, 0);
            int oldWarnState = warnState;

            Intent intent = new Intent(activity, MainActivity.class);

            String type = uri.getQueryParameter("type");

            switch (warnState) {
                case 1: {
                    intent.putExtra("com.ralsaria.zecke.docName", "Tagebuch_warn5");
                    warnState++;
                    break;
                }
                case 3: {
                    intent.putExtra("com.ralsaria.zecke.docName", "Tagebuch_warn10");
                    warnState++;
                    break;
                }
                case 5: {
                    intent.putExtra("com.ralsaria.zecke.docName", "Tagebuch_warn28");
                    warnState++;
                    break;
                }
                default: {
                    intent.putExtra("com.ralsaria.zecke.docName", "Tagebuch_form");
                    break;
                }
            }

            intent.putExtra("com.ralsaria.diaryEntry", host);
            // With type=1 the sichtung form replaces whichever document the switch chose, but any
            // warn state advance is still stored below.
            if (type != null && type.equals("1"))
                intent.putExtra("com.ralsaria.zecke.docName", "Tagebuch_sichtung_form");

            // If warnstate has changed, store it
            if (oldWarnState != warnState) {
                // apply writes the value asynchronously. It is written only when the switch
                // changed the state, so entries showing the form cause no write.
                preferences.edit().putInt("com.ralsaria.zecke.diaryWarnState"+host, warnState).apply();
            }


            activity.startActivity(intent);

        }

        //zeckeeinsenden
        if (schema.equals("zeckeeinsenden")) {
            Log.v("zecke", "Zecke einsenden");

            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("com.ralsaria.zecke.docName", "Tagebuch_zecke_einsenden");
            intent.putExtra("com.ralsaria.zeckenId", host);
            activity.startActivity(intent);

        }

        if (schema.equals("image")) {

            Intent intent = new Intent(activity, MainActivity.class);
            // The whole URL, including the image scheme, is passed as the document name.
            intent.putExtra("com.ralsaria.zecke.docName", url);
            activity.startActivity(intent);
        }

        if (schema.equals("push")) {

            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("com.ralsaria.zecke.docName", host);
            activity.startActivity(intent);
        }

        // startsWith covers both http and https, which open in an external viewer. The WebView
        // never loads them itself.
        if (schema.startsWith("http")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
        }

        if (schema.equals("map")) {
            Intent i = new Intent(activity, MapsActivity.class);
            activity.startActivity(i);
        }

        if (schema.equals("choose")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // commit finishes writing before the activity returns result code 2 and closes. This
            // lets the screen that started it (the letchoose case uses request code 1) read the
            // chosen body part from the preferences.
            preferences.edit().putString("com.ralsaria.zecke.chosenBodyPart", host).commit();

            activity.setResult(2);
            activity.finish();
        }

        if (schema.equals("letchoose")) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("com.ralsaria.zecke.docName", host);
            activity.startActivityForResult(intent, 1);
        }

        if (schema.equals("close")) {
            activity.finish();
        }

        if (schema.equals("showwarningandclose")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Because the dialog cannot be cancelled, Ok is the only way out, and it finishes the
            // activity.
            builder.setMessage(R.string.arzt)
                    .setTitle(R.string.hinweis)
                    .setCancelable(false)
                    .setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    activity.finish();
                                }
                            });
            builder.show();
        }

        if (schema.equals("share")) {
            activity.fragment.shareDiaryImage();
        }

        if (schema.equals("deleteandclose")) {
            // The entry is deleted before the screen closes.
            activity.fragment.diaryStore.deleteEntry();
            activity.finish();
        }

        if (schema.equals("pickmap")) {
            Intent intent = new Intent(activity, PlacePickerActivity.class);

            // A latitude of exactly 0 is taken to mean the activity holds no map state. In that
            // case the per-entry coordinates and zoom saved in preferences are used, which default
            // to 0.
            float latitude = (float)activity.latitude;
            float longitude = (float)activity.longitude;
            int zoom = activity.zoomLevel;

            // If location is not set: State for map has never been set. Try to read from
            // shared prefs
            if (latitude == 0) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                latitude = prefs.getFloat("com.ralsaria.zecke.diaryLatitude" + activity.diaryEntry, 0);
                longitude = prefs.getFloat("com.ralsaria.zecke.diaryLongitude" + activity.diaryEntry, 0);
                zoom = prefs.getInt("com.ralsaria.zecke.diaryZoom" + activity.diaryEntry, 0);
            }

            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("zoom", zoom);
            // The host "sichtung" marks the pick as being for a sighting rather than a bite.
            if (host.equals("sichtung"))
                intent.putExtra("sichtung", true);

            // Request code 2 identifies the place picker result to the activity.
            activity.startActivityForResult(intent, 2);
        }

        // This tests the whole URL, not the scheme. The address in the mailto link is ignored, and
        // a fixed recipient and subject are sent through a chooser.
        if (url.startsWith("mailto:")) {

            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@mailbox.example"});
            i.putExtra(Intent.EXTRA_SUBJECT,"Versandbox vollgesogenes Zeckenweibchen");
            i.setType("message/rfc822");
            activity.startActivity(Intent.createChooser(i, "E-Mail:"));



        }
        // Returning true for every URL, including unmatched schemes, means the WebView never
        // navigates on its own. All handling happens in the branches above.
        return true;
    }


}
