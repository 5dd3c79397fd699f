/*
 * Base for Robolectric tests of the app's screens. resetAppState clears static state before each
 * test, because static fields keep their values between tests in one JVM. Helpers start
 * MainActivity with a document name and diary entry, feed links to the page's WebViewClient and
 * read the last HTML or script the page got. Servers run only for tests that call startServers and
 * are stopped after each test.
 */
package com.ralsaria.zecke;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import java.util.function.BooleanSupplier;

import server.StandInServers;

/** Starts the app's screens as Android does, with the stand-in servers behind the http proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The same prefix that the app puts before its preference keys and intent extras.
     */
    static final String P = "com.ralsaria.zecke.";
    StandInServers servers;

    @Before
    public void resetAppState() {
        MainActivityFragment.unsentCheckPending = true;
        MainActivityFragment.languageSuffix = "";
        WeatherCache.getInstance().entries.clear();
        WeatherCache.getInstance().downloadFailed = false;
    }

    @After
    public void stopServers() {
        if (servers != null) {
            servers.stop();
        }
    }

    void startServers() throws Exception {
        servers = StandInServers.start(Integer.getInteger("http.proxyPort"));
    }

    static MainActivity start(String docName, String diaryEntry) {
        // diaryEntry may be null, as for the list page, which has no open entry.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(P + "docName", docName);
        intent.putExtra("com.ralsaria.diaryEntry", diaryEntry);
        return start(intent);
    }

    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the screen that the activity started last. */
    static MainActivity next(Activity from) {
        // Robolectric records started activities instead of starting them; this takes the last
        // recorded intent and starts it.
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** A link that the page opens */
    static void open(MainActivity activity, String url) {
        // Calls the client's shouldOverrideUrlLoading directly with the link, then runs what it
        // posted to the main looper.
        shadowOf(activity.fragment.webView).getWebViewClient().shouldOverrideUrlLoading(activity.fragment.webView, url);
        idle();
    }

    static String page(MainActivity activity) {
        return shadowOf(activity.fragment.webView).getLastLoadDataWithBaseURL().data;
    }

    static String script(MainActivity activity) {
        return shadowOf(activity.fragment.webView).getLastEvaluatedJavascript();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        // Runs every main-looper task that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work (downloads, server answers) and runs what it posts to the main thread. */
    static void waitFor(BooleanSupplier done) {
        // A deadline of ten seconds of real time; it polls every 10 ms and idles the looper
        // between checks, so answers posted from background threads get delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** What the view draws */
    static ShadowCanvas draw(View view) {
        // The bitmap takes the view's current size, so the view must already be laid out with a
        // non-zero width and height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }
}
