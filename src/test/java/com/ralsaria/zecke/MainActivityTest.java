/*
 * Checks the first launch of the main screen: the risk image starts at level 0, both videos are
 * copied into the files folder and the health warning shows. A second launch must then neither
 * copy a video again nor show a second dialog.
 */
package com.ralsaria.zecke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsMainScreenCopiesVideosAndWarnsOncePerDay() throws Exception {
        MainActivity main = start(null, null);

        assertTrue(page(main).contains("<img id=\"tstate\" src=\"risiko0.png\">"));
        assertTrue(new File(main.getFilesDir(), "stich_zecke-ziehnen_detail.m4v").length() > 0);
        assertTrue(new File(main.getFilesDir(), "ticktwister-human.m4v").length() > 0);
        assertEquals(main.getString(R.string.healthwarning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Copied once: a later launch leaves the copy alone
        File video = new File(main.getFilesDir(), "ticktwister-human.m4v");
        // A single byte marks the copy, so a length of 1 after the next start shows that the start
        // left the file alone.
        Files.write(video.toPath(), new byte[] {7});
        start(null, null);
        assertEquals(1, video.length());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
