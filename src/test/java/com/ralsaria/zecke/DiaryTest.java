package com.ralsaria.zecke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class DiaryTest extends AppTest {

    /**
     * One day ago, below the five-day warning, so a saved bite keeps warnState 0.
     */
    static final long WHEN = System.currentTimeMillis() - 24 * 3600 * 1000;

    static void saveBite(String key, String name) {
        // The note is encoded twice ("%2520"), so that after one decoding the stored note is
        // "Nach%20dem%20Wald", as the form check expects.
        open(start("Tagebuch_form", key), "savebite://?name=" + name + "&when=" + WHEN
                + "&bodyparturl=6&alarm=true&note=Nach%2520dem%2520Wald&pickup=1&transmitstatistics=true&age=3&gender=1");
    }

    @Test
    public void savedBiteWithPickedPlaceShowsInListAndForm() {
        MainActivity form = start("Tagebuch_form", "0");
        // Setting the place before saving makes editOpenEntry store it, so the form's map address
        // later shows 46.5, 7.25 and zoom 15.
        form.latitude = 46.5;
        form.longitude = 7.25;
        form.zoomLevel = 15;
        open(form, "savebite://?name=Wald&when=" + WHEN
                + "&bodyparturl=6&alarm=true&note=Nach%2520dem%2520Wald&pickup=1&transmitstatistics=true&age=3&gender=1");

        // bodyparturl 6 comes back as "Leg", and the 1 after the list is the diary count.
        assertTrue(script(start("Tagebuch_tableView", null)).startsWith("initialize([{\"key\":\"0\",\"type\":0,"
                + "\"name\":\"Wald\",\"when\":" + WHEN + ",\"bodyPart\":\"Leg\",\"warnState\":0}],1,{\"bodyParts\":"));
        assertTrue(script(start("Tagebuch_form", "0")).startsWith("initialize('https://staticmap.openstreetmap.de/"
                + "staticmap.php?center=46.5,7.25&zoom=15&size=600x300&markers=46.5,7.25,red-pushpin','Wald',"
                + WHEN + ",'6','Leg',true,'Nach%20dem%20Wald',[],{"));
    }

    @Test
    public void savedSightingShowsInListAndForm() {
        MainActivity form = start("Tagebuch_sichtung_form", "0");
        open(form, "savesichtung://?what=2&when=" + WHEN + "&pickup=1");

        assertTrue(script(start("Tagebuch_tableView", null)).startsWith("initialize([{\"key\":\"0\",\"type\":1,"));
        // No place was picked for the sighting, so its map address is ''.
        assertTrue(script(start("Tagebuch_sichtung_form", "0")).startsWith("initialize(''," + WHEN + ",2,1,false,{"));
    }

    @Test
    public void chosenBodyPartReachesTheForm() {
        MainActivity form = start("Tagebuch_form", "0");
        // The page-finished callbacks run before the link is opened.
        shadowOf(form.fragment.webView).performSuccessfulPageLoadClientCallbacks();
        open(form, "letchoose://Tagebuch_koerper");
        Intent toChooser = shadowOf(form).getNextStartedActivityForResult().intent;
        MainActivity chooser = start(toChooser);
        open(chooser, "letchoose://Tagebuch_koerper_unten");
        Intent toRegion = shadowOf(chooser).getNextStartedActivityForResult().intent;
        MainActivity region = start(toRegion);
        open(region, "choose://7");

        // Results are handed back by hand, innermost first: region to chooser, then chooser to
        // form.
        shadowOf(chooser).receiveResult(toRegion, shadowOf(region).getResultCode(), null);
        shadowOf(form).receiveResult(toChooser, shadowOf(chooser).getResultCode(), null);
        idle();
        // Choice 7 reaches the form as the stored index '7' with its text "Foot".
        assertTrue(script(form).contains(",'7','Foot',"));
    }

    @Test
    public void eventIsAddedToTheEntry() {
        saveBite("0", "Wald");
        open(start("Tagebuch_form", "0"), "addevent://3");
        assertTrue(script(start("Tagebuch_form", "0")).contains(",[{\"type\":3,\"when\":"));
    }

    @Test
    public void deletingTheMiddleEntryMovesTheLaterOneDown() {
        saveBite("0", "A");
        saveBite("1", "B");
        saveBite("2", "C");
        // An event on entry 2 before deleting entry 1 checks that event keys, with their "-0"
        // suffix, move down too; the last check reads it back from entry 1.
        open(start("Tagebuch_form", "2"), "addevent://1");
        open(start("Tagebuch_form", "1"), "deleteandclose://");

        String list = script(start("Tagebuch_tableView", null));
        assertTrue(list.contains("{\"key\":\"0\",\"type\":0,\"name\":\"A\""));
        assertTrue(list.contains("{\"key\":\"1\",\"type\":0,\"name\":\"C\""));
        // The 2 after the list is the count after the deletion.
        assertTrue(list.contains("],2,{"));
        assertTrue(script(start("Tagebuch_form", "1")).contains(",[{\"type\":1,"));
    }

    @Test
    public void warningsShowOnceEachAfter5And10And28Days() {
        saveBite("0", "Alt");
        // Backdated to 30 days, so all three thresholds are past; the test expects one warning
        // screen per visit, in order, then the plain form.
        prefs().edit().putLong(P + "diaryWhen0", System.currentTimeMillis() - 30 * 24 * 3600 * 1000L).commit();
        for (String document : new String[] {"Tagebuch_warn5", "Tagebuch_warn10", "Tagebuch_warn28", "Tagebuch_form"}) {
            MainActivity list = start("Tagebuch_tableView", null);
            open(list, "diarydetail://0?type=0");
            MainActivity detail = next(list);
            assertEquals(document, detail.getDocName());
        }
        // The warn10 page gets 10 as its first argument.
        assertTrue(script(start("Tagebuch_warn10", "0")).startsWith("initialize(10,{"));
    }

    @Test
    public void sendingInPageGetsTheId() {
        MainActivity form = start("Tagebuch_form", "0");
        // The id 42 from the link must reach the next page's ng-init.
        open(form, "zeckeeinsenden://42");
        assertTrue(page(next(form)).contains("ng-init=\"init(42)\""));
    }
}
