/*
 * Builds each screen as an HTML string from bundled assets, picked by the host MainActivity's
 * docName, and shows it in a WebView whose JavaScript can reach a BiteDiary through the "Android"
 * bridge. onCreateView configures the WebView, registers the bridge and calls loadPage. After a
 * page finishes loading, and on every resume, injectInitialization passes the diary's current
 * values to the page's initialize function. Other public methods push transmission results, risk
 * images or a shared screenshot to and from the page. Every method that reads docName requires
 * getActivity() to be a MainActivity.
 */
package com.ralsaria.zecke;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class MainActivityFragment extends Fragment {

    WebView webView;
    /**
     * Created in onCreateView and shared with the page as the JavaScript bridge object, so it is
     * null until the view exists; checkUnsentEvents and injectInitialization both dereference it.
     */
    BiteDiary diaryStore;
    /**
     * Cache for getLanguageSuffix: the empty string means not yet computed; being static, the
     * first result is shared by every instance for the life of the process.
     */
    public static String languageSuffix = "";
    /**
     * Static, so the resend check in getPageClass runs at most once per process: the first time a
     * page falls through to the "main" class.
     */
    static boolean unsentCheckPending = true;


    /**
     * Entries whose report type is 1 are skipped entirely, as are entries that were never
     * transmitted themselves. For every other entry, each event not yet marked transmitted is
     * sent, passing the entry index as a string and the event index; e.g. entry 2 with its event 1
     * unsent gives sendEvent("2", 1).
     */
    private void checkUnsentEvents() {
        Log.v("zecke", "Check unsent events");
        int diaryCount = diaryStore.getDiaryCount();
        for(int i= 0; i< diaryCount;i++) {
            if (diaryStore.getReportType(i) != 1) {
                // skip diaryEntries that where not transmitted
                if (!diaryStore.getTransmitted(i)) {
                    continue;
                }
                int ei = 0;
                int ne = diaryStore.getEventCount(i);
                while (ei<ne) {
                 if (!diaryStore.getIsDiaryEntryEventTransmitted(i,ei)) {
                    ZeckeServer.getInstance(getActivity()).sendEvent(""+i, ei);
                 }
                 ei++;
            }
            }
        }
    }

    /**
     * Any language other than French, German or Italian ends up as "_en". Because the result is
     * cached in languageSuffix, a locale change is not picked up until the process restarts; e.g.
     * a German device always gets "_de" and loads "doc/Info_de.html".
     */
    public static String getLanguageSuffix() {
        if (languageSuffix.equals("")) {
            languageSuffix = "_en";
            Locale currentLocale = Locale.getDefault();
            if (currentLocale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
                languageSuffix = "_fr";
            }
            if (currentLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                languageSuffix = "_en";
            }
            if (currentLocale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
                languageSuffix = "_de";
            }
            if (currentLocale.getLanguage().equals(Locale.ITALIAN.getLanguage())) {
                languageSuffix = "_it";
            }
        }
        return languageSuffix;
    }

    /**
     * Reads the whole asset as text, joining lines with '\n'. readLine strips terminators, so
     * "\r\n" endings become "\n", and the result has no trailing newline. On any IOException the
     * method logs and returns null, which loadPage's string concatenation inserts as the text
     * null.
     */
    private String readAssetText(Context context, String docName) {
        String line;
        String res = null;
        BufferedReader reader = null;
        try {
            final StringBuilder builder = new StringBuilder();
            InputStream is = context.getAssets().open(docName);
            reader = new BufferedReader(new InputStreamReader(is));
            boolean firstLine = true;
            while ((line = reader.readLine()) != null) {
                // The flag puts a separator only between lines, never before the first one.
                if (firstLine) {
                    firstLine = false;
                } else {
                    builder.append('\n');
                }
                builder.append(line);
            }
            res = builder.toString();
        } catch (IOException e) {
            Log.e("zecke", "Error opening asset " + docName);
        } finally {
            // reader stays null when opening the asset failed, so there is nothing to close.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("zecke", "Error closing asset " + docName);
                }
            }
        }
        return res;
    }

    /**
     * Calls the page's successfulTransmission function with the numeric id; the page must define
     * it, and the script result is ignored.
     */
    @SuppressLint("NewApi")
    public void notifySuccessfulTransmission(int bite_id) {
        String script = "successfulTransmission(" + bite_id + ");";
        webView.evaluateJavascript(script, null);
    }

    @Override
    public void onResume() {
        // Runs initialize again on each resume, so the page gets the diary's current values even
        // when the WebView did not reload.
        injectInitialization();
        super.onResume();
    }

    /**
     * The page is built as one string and loaded with the htmlassets folder as base URL, so
     * relative stylesheet, script, image and asset paths resolve there. docName values starting
     * with "image" get a bare image page. All others wrap a localized document from doc/ plus any
     * page scripts, then have page-specific placeholders rewritten.
     */
    public void loadPage() {
        String data;
        if (((MainActivity) getActivity()).getDocName().startsWith("image")) {
            data = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"style-iphone.css\">" +
                    "<style type=\"text/css\">* { -webkit-touch-callout: none; -webkit-user-select: none; -webkit-tap-highlight-color:transparent; } </style>" +
                    "<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /></head><body>";
            data += "<div class=\"" + getPageClass() + "\">";
            data += "<img class=bigimage src=\"" + TextUtils.htmlEncode(((MainActivity) getActivity()).getDocName().substring(8)) + "\">";
            data += "</div></body></html>";
            // Image pages turn on zoom and the wide viewport that onCreateView switched off; the
            // other branch does not switch them back.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(true);
        } else {
            String header = "";
            // Each of these pages gets its own script; all of them are AngularJS pages.
            if (((MainActivity) getActivity()).getDocName().equals("Tagebuch_form")) {
                header = "<script src=\"javascript/diaryform.js\"></script>";
            }
            else if (((MainActivity) getActivity()).getDocName().equals("Tagebuch_tableView")) {
                header = "<script src=\"javascript/bitediary.js\"></script>";
            }
            else if (((MainActivity) getActivity()).getDocName().startsWith("Tagebuch_sichtung")) {
                header = "<script src=\"javascript/diarysichtungform.js\"></script>";
            }
            else if (((MainActivity) getActivity()).getDocName().startsWith("Tagebuch_warn")) {
                header =
                        "<script src=\"javascript/checklist-model.js\"></script>" +
                        "<script src=\"javascript/diarywarn.js\"></script>";
            }
            else if (((MainActivity) getActivity()).getDocName().startsWith("Tagebuch_zecke_einsenden")) {
                header =
                        "<link href=\"https://fonts.googleapis.com/css?family=Annie+Use+Your+Telescope\" rel=\"stylesheet\">" +
                        "<script src=\"javascript/transmittick.js\"></script>";
            }
            // The Angular library is prepended only when a page script was chosen, so it loads
            // before the scripts that use it.
            if (!header.equals(""))
                header = "<script src=\"javascript/angular.min1.7.8.js\"></script>" + header;
            data = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"style-iphone.css\">" +
                    "<style type=\"text/css\">* { -webkit-touch-callout: none; -webkit-user-select: none; -webkit-tap-highlight-color:transparent; } </style>" +
                    header + "<meta charset=\"utf-8\"/>" +
                    "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" /></head><body>";
            // getPageClass is called only for pages without a script header, so only those pages
            // recolor the action bar or can trigger the one-time unsent-event check.
            if (header.equals("")) {
                data += "<div class=\"" + getPageClass() + "\">";
            }
            if (((MainActivity) getActivity()).getDocName().startsWith("Tagebuch_warn")) {
                // The warn pages carry a numeric suffix that injectInitialization parses, but they
                // all share one document; e.g. "Tagebuch_warn3" on a French device loads
                // "doc/Tagebuch_warn_fr.html".
                data += readAssetText(getActivity(), "doc/Tagebuch_warn" + getLanguageSuffix() + ".html");
            } else {
                data += readAssetText(getActivity(), "doc/" + ((MainActivity) getActivity()).getDocName() + getLanguageSuffix() + ".html");
            }
            data += "</div></body></html>";
            if (((MainActivity) getActivity()).getDocName().startsWith("Tagebuch_zecke_einsenden")) {
                // Replaces the document's empty ng-init attribute with a call init(zeckenId), so
                // the transmit page starts with the activity's current tick id.
                data = data.replace("ng-init=\"\"", "ng-init=\"init(" + ((MainActivity) getActivity()).zeckenId + ")\"");
            }
            if (((MainActivity) getActivity()).getDocName().startsWith("stich_richtig-entfernen")) {
                // Points this video's source at an absolute path in the app's files directory
                // instead of the asset base URL.
                data = data.replace("<source src=\"stich_zecke-ziehnen_detail.m4v\" type=\"video/mp4\">",
                        "<source src=\"" + getActivity().getFilesDir().getAbsolutePath() + "/stich_zecke-ziehnen_detail.m4v" + "\" type=\"video/mp4\">");
            }
            if (((MainActivity) getActivity()).getDocName().startsWith("marketing-beitragen") ||
                ((MainActivity) getActivity()).getDocName().startsWith("Info")) {
                // Fill in version number
                String version = "2.3.2";
                // Removing a "?" placeholder first means both "<span id="version">?" and a bare
                // span end up as "<span id="version">2.3.2".
                data = data.replace("<span id=\"version\">?","<span id=\"version\">");
                data = data.replace("<span id=\"version\">","<span id=\"version\">"+version);
            }
        }
        webView.loadDataWithBaseURL("file:///android_asset/htmlassets/", data, "text/html", "UTF-8", null);
    }

    @SuppressLint("NewApi")
    public void onSendFailed() {
        webView.evaluateJavascript("transmissionError();", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.KeineVerbindung)
                .setPositiveButton(
                        "Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                            }
                        }
                );
        builder.show();
    }

    @SuppressLint("NewApi")
    public void onWebPageFinished() {
        injectInitialization();
    }

    public void refreshAfterResult() {
        // Rebuilds the whole page from assets, so any state held only in the page's DOM is lost.
        loadPage();
    }


    @SuppressLint("NewApi")
    public void updateRiskState(int state) {
        String script = "document.getElementById('tstate').outerHTML ='<img id=\"tstate\" src=\"risiko"+state+".png\">';";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Maps the docName prefix to a CSS class and colors the action bar to match; the first
     * matching test wins. "Map" is matched case-sensitively, while "gefahrenpotenzial" is compared
     * in lowercase, so "Gefahrenpotenzial_x" also gives "map".
     */
    public String getPageClass() {
        String docName = ((MainActivity) getActivity()).getDocName();
        if (docName.startsWith("stich")) {
            ((MainActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#961D4A")));
            return "bite";
        }
        else if (docName.startsWith("Map") ||
                 docName.toLowerCase().startsWith("gefahrenpotenzial"))  {
            ((MainActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EC9938")));
            return "map";
        }
        else if (docName.startsWith("schuetzen") ||
                docName.startsWith("draussen") ) {
            ((MainActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#6EAC4C")));
            return "prepare";
        }
        else if (docName.startsWith("Tagebuch") ||
                docName.startsWith("Warn")) {
            ((MainActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F24066")));
            return "diary";
        } else if (docName.startsWith("wissen")) {
            ((MainActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#6E82E0")));
            return "info";
        }
        else if (docName.startsWith("marketing")) {
            ((MainActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#AD9DE4")));
            return "contribute";
        }
        else  {
            // The flag is cleared after the check, and being static it keeps later instances from
            // repeating it.
            if (unsentCheckPending) {
                checkUnsentEvents();
                unsentCheckPending = false;
            }
            return "main";
        }
    }

    /**
     * Builds a call to the page's initialize function by concatenating JavaScript literals. Name
     * and note are passed through UrlOverrideClient.encodeParam inside single quotes. Every other
     * value is inserted raw, so its getter must return valid JavaScript: a number, a boolean, a
     * quoted-safe string or JSON. Pages other than these four get no script.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void injectInitialization() {
        String script = null;
        String docName =  ((MainActivity) getActivity()).getDocName();
        if (docName.equals("Tagebuch_form")) {
            script = "initialize('" + diaryStore.getMapSrc() + "'," +
                    "'" + UrlOverrideClient.encodeParam(diaryStore.getDiaryEntryName()) + "'," +
                    diaryStore.getDiaryEntryWhen() +
                    "," + "'" + diaryStore.getBodyPart() + "'," +
                    "'" + diaryStore.getBodyPartText() + "'," +
                    diaryStore.getDiaryEntryAlarm() +
                    "," + "'" + UrlOverrideClient.encodeParam(diaryStore.getDiaryEntryNote()) + "'," +
                    diaryStore.getEventsJSON() +
                    "," + diaryStore.getTranslationsTable() +
                    "," + diaryStore.getBiteId() + "," + diaryStore.getTransmitStatistics() + "," + diaryStore.getTransmitted() + ");";
        } else if (docName.startsWith("Tagebuch_warn")) {
            // Strips the prefix and parses the rest, e.g. "Tagebuch_warn2" gives 2; a warn docName
            // without a numeric remainder throws NumberFormatException.
            int tstateId = Integer.parseInt(((MainActivity) getActivity()).getDocName().replace("Tagebuch_warn", ""));
            script = "initialize(" + tstateId + ","+ diaryStore.getTranslationsTable() + ");";
        } else if (docName.equals("Tagebuch_tableView")) {
            script = "initialize(" + diaryStore.getBites() + "," + diaryStore.getDiaryCount() + "," + diaryStore.getTranslationsTable() + ");";
        } else if (docName.equals("Tagebuch_sichtung_form")) {
            script = "initialize('" + diaryStore.getMapSrc() + "'," + diaryStore.getDiaryEntryWhen() +
                    ","+diaryStore.getWirtType() + "," + diaryStore.getPickupType() + ","+ diaryStore.getTransmitted() + "," +  diaryStore.getTranslationsTable() + ");";
        }
        if (script != null) {
            Log.v("zecke", "Initialization ="+script);
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * Renders the page at its full content height into a bitmap, not just the visible part, and
     * writes it as a quality-100 JPEG at the same path every time. It then offers that file to
     * other apps through a FileProvider URI with read permission granted. Any failure is only
     * logged; the user sees no message.
     */
    public void shareDiaryImage() {
        // Calculate the total size of the webview
        final float scale = getResources().getDisplayMetrics().density;
        // getContentHeight is in CSS pixels, so it is scaled by density; e.g. 1200 × 2.0 gives a
        // 2400-pixel-high bitmap.
        int height = (int) (webView.getContentHeight() * scale);
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        webView.draw(canvas);
        // save file in files directory
        try {
            File file = new File(getActivity().getFilesDir(), "images");
            file.mkdirs();
            String capturefile = getActivity().getFilesDir() + "/images/" + "tagebucheintrag.jpg";
            FileOutputStream fos = new FileOutputStream(capturefile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            // Repoints file to the same path written through capturefile; getUriForFile needs the
            // File, and the authority string has to match the app's declared provider.
            file = new File(file, "tagebucheintrag.jpg");
            Uri srcdata = FileProvider.getUriForFile(getContext(), "com.ralsaria.fileprovider", file);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, srcdata);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("image/jpeg");
            startActivity(Intent.createChooser(share, "Tagebucheintrag teilen"));
        } catch (Exception e) {
            Log.e("zecke", "Sharing the diary entry failed", e);
        }
    }

        /**
         * The WebView is configured and the bridge registered before loadPage, so page scripts can
         * reach "Android" from the very first load.
         */
        @Override
    @TargetApi(16)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        webView = rootView.findViewById(R.id.webView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets draw() render parts of the document outside the screen, which shareDiaryImage
            // relies on for its full-height capture.
            webView.enableSlowWholeDocumentDraw();
        }
        webView.setWebViewClient(new UrlOverrideClient((MainActivity) getActivity()));
        webView.getSettings().setJavaScriptEnabled(true);
        WebView.setWebContentsDebuggingEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // Alerts from page scripts get the default handling.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Each call to onCreateView creates a new BiteDiary and binds it as the bridge.
        diaryStore = new BiteDiary((MainActivity) getActivity());
        webView.addJavascriptInterface(diaryStore, "Android");
        loadPage();

        return rootView;

    }
}
