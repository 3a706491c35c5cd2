/*
 * Launches the app through TestHost and checks the first screen's class, its action bar title, its
 * play and seek controls, and the three rows it lists.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensTheAudioScreenWithTitleControlsAndRows() {
        Activity activity = TestHost.launch();
        assertEquals(Audio187777.class, activity.getClass());
        assertEquals("Recordings", activity.getActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.play));
        assertNotNull(activity.findViewById(R.id.seekbar));
        // Rows fill in asynchronously, so the test waits for any to appear before comparing the
        // list.
        TestHost.until(() -> !TestHost.rowTitles(activity).isEmpty());
        assertEquals(Arrays.asList("Recording 1", "Recording 2", "Recording 3"), TestHost.rowTitles(activity));
    }
}
