/*
 * Checks how the page activity reacts to links in its documents: push and image links open new
 * pages, web and mail links leave for other apps, and close finishes the page. It also checks that
 * the menu item switches between the info page and the main screen, and that a French device gets
 * the French main document.
 */
package com.ralsaria.zecke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

public class PagesTest extends AppTest {

    @Test
    public void pushAndImageLinksShowTheirDocuments() {
        MainActivity main = start(null, null);
        open(main, "push://Info");
        String info = page(next(main));
        assertTrue(info.contains("<span id=\"version\">2.3.2</span>"));

        open(main, "image://zecke_entfernen.png");
        // An image link opens a page that holds just that image, in the bigimage class.
        assertTrue(page(next(main)).contains("<img class=bigimage src=\"zecke_entfernen.png\">"));
    }

    @Test
    public void menuOpensInfoFromMainScreenAndMainScreenFromOtherPages() {
        MainActivity main = start(null, null);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals("Info", shadowOf(main).getNextStartedActivity().getStringExtra(P + "docName"));

        MainActivity other = start("stich_richtig-entfernen", null);
        shadowOf(other).clickMenuItem(R.id.action_settings);
        Intent home = shadowOf(other).getNextStartedActivity();
        // Going home from another page starts the main screen with no docName and with NEW_TASK
        // plus CLEAR_TASK, so the old stack of pages is dropped.
        assertNull(home.getStringExtra(P + "docName"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    @Test
    public void webLinksLeaveForBrowserMailOpensChooserCloseFinishes() {
        MainActivity page = start("Tagebuch_zecke_einsenden", null);
        open(page, "https://example.org/");
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/", browser.getDataString());

        open(page, "mailto:info@mailbox.example");
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail Intent sits inside the chooser as EXTRA_INTENT, with the address as the first
        // entry of its EXTRA_EMAIL array.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@mailbox.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        open(page, "close://");
        assertTrue(page.isFinishing());
    }

    @Test
    @Config(qualifiers = "fr")
    public void frenchDeviceGetsFrenchDocument() throws Exception {
        // Reads the French asset from the source tree, relative to the folder the test runs in,
        // and trims it, so the page must contain the file's text whole.
        String french = new String(Files.readAllBytes(Paths.get("src/main/assets/doc/mainscreen_fr.html")), "UTF-8");
        assertTrue(page(start(null, null)).contains(french.trim()));
    }
}
