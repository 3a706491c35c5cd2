/*
 * Drives the audio screen and the AudioService behind it under Robolectric, and checks that taps,
 * menu items and seek bar drags change the service state, the title, the play and pause buttons
 * and the time labels together. Each test launches the screen and waits until the track list has
 * rows. It then acts through the views and advances the main looper, so timers and media player
 * callbacks run before the asserts. The tracks play as five-second recordings titled "Recording 1"
 * to "Recording 3", and the time and completion checks depend on that. A last test checks
 * TimeFormatter on its own.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Play, pause, stop, previous, next, shuffle, repeat and seek through the audio screen, then the playback rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. The persistence test reads
     * both keys back from it, so a different name would make both reads return null.
     */
    private static final String PREFS = "com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioActivity";

    /**
     * Waits until the list has row titles, so that tapRow finds child views to click instead of an
     * empty recycler.
     */
    private static Activity launch() {
        Activity activity = TestHost.launch();
        TestHost.until(() -> !TestHost.rowTitles(activity).isEmpty());
        return activity;
    }

    /**
     * Each call asks TestHost again, so after a relaunch the asserts see whichever instance it
     * returns at that moment.
     */
    private static AudioService service() {
        return TestHost.service(AudioService.class);
    }

    /**
     * The recycler's first child is itself a ViewGroup whose children are the rows, so row indexes
     * count inside that inner group. Pumping after the click lets the service start the chosen
     * track before anything is asserted.
     */
    private static void tapRow(Activity activity, int row) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row).performClick();
        TestHost.pump();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestHost.pump();
    }

    /**
     * Calls onOptionsItemSelected directly with a fake item, so the menu never has to be inflated
     * or opened.
     */
    private static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        TestHost.pump();
    }

    /**
     * Moves the main looper clock forward by millis and runs every timer due in that window, such
     * as the half-second blink and progress updates. The pump afterwards settles any work those
     * timers posted.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestHost.pump();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown, so the blink checks hold whether the screen hides the label
     * with INVISIBLE or with GONE.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Fails unless the service is Playing and the title view shows the current item. It returns
     * that title so callers can compare it with an expected name.
     */
    private static String playing(Activity activity) {
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(service().getCurrentItem().title, text(activity, R.id.track_title));
        return service().getCurrentItem().title;
    }

    /**
     * Row 1 is the second track. A 5000 ms duration sets the bar maximum and shows as 0:05. After
     * 2500 ms the label reads 0:02 because part seconds are dropped. The bar only has to reach
     * 2000, not exactly 2500.
     */
    @Test
    public void tappingARowPlaysItAndTheControlsRun() {
        Activity activity = launch();
        tapRow(activity, 1);
        assertEquals("Recording 2", playing(activity));
        assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", text(activity, R.id.time_total));
        idle(2500);
        assertEquals("0:02", text(activity, R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);
    }

    @Test
    public void pausePlayAndStopFollowTheButtonsAndTheTimeBlinksWhilePaused() {
        TestHost.install();
        // The controller is built by hand instead of through launch, so the test keeps the
        // lifecycle handle for pause, stop, start and resume. The intent is the package's own
        // launcher intent.
        ActivityController<Audio187777> controller = Robolectric.buildActivity(Audio187777.class,
                TestHost.app().getPackageManager().getLaunchIntentForPackage(TestHost.app().getPackageName())).setup();
        Activity activity = controller.get();
        TestHost.until(() -> !TestHost.rowTitles(activity).isEmpty());
        tapRow(activity, 0);
        tap(activity, R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));
        // While paused, the label flips every 500 ms: hidden after the first tick, shown after the
        // second and hidden after the third. That is why the expected visibility is i % 2 == 1.
        for (int i = 0; i < 3; i++) {
            idle(500);
            assertEquals(i % 2 == 1, shown(activity, R.id.time_current));
        }
        // Leaving the screen stops the blinking; coming back to the paused track starts it again.
        controller.pause().stop();
        // With the screen stopped, two more ticks must leave the label visible the whole time.
        for (int i = 0; i < 2; i++) {
            idle(500);
            assertTrue(shown(activity, R.id.time_current));
        }
        controller.start().resume();
        TestHost.pump();
        // After resuming, the blink phase is not fixed, so the test only checks that two readings
        // 500 ms apart differ.
        idle(500);
        boolean before = shown(activity, R.id.time_current);
        idle(500);
        assertTrue(before != shown(activity, R.id.time_current));

        tap(activity, R.id.play);
        assertEquals("Recording 1", playing(activity));
        assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play) && shown(activity, R.id.time_current));
        // Once playing resumes the blinking stops, and a full second later the label is still
        // visible.
        idle(1000);
        assertTrue(shown(activity, R.id.time_current));

        // Stopping clears the title and resets the current time to 0:00, besides switching the
        // buttons back.
        menu(activity, R.id.stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    /**
     * A random order can match the sequential one, so the test turns shuffle on and tries next up
     * to 40 times until track 1 is followed by Recording 3 rather than Recording 2. Every pass
     * must still have prev return to Recording 1.
     */
    @Test
    public void prevAndNextMoveOneTrackInTheShuffleOrder() {
        Activity activity = launch();
        tapRow(activity, 0);
        boolean skipped = false;
        for (int i = 0; i < 40 && !skipped; i++) {
            tap(activity, R.id.indicator_shuffle);
            tap(activity, R.id.next);
            skipped = "Recording 3".equals(playing(activity));
            tap(activity, R.id.prev);
            assertEquals("Recording 1", playing(activity));
            if (!skipped) {
                // Switches shuffle back off, so the tap at the top of the loop turns it on again
                // rather than off.
                tap(activity, R.id.indicator_shuffle);
            }
        }
        assertTrue("shuffled next never left sequential order", skipped);
        // Shuffle stays on with the order 1, 3, 2. Two nexts go to 3 and then to 2, and a third
        // next wraps around to 1.
        tap(activity, R.id.next);
        tap(activity, R.id.next);
        assertEquals("Recording 2", playing(activity));
        tap(activity, R.id.next);
        assertEquals("Recording 1", playing(activity));
    }

    /**
     * Each indicator tap shows a toast and changes the service. Repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF, and its icon changes along with it. The menu items then set the modes
     * directly, and both are stored as enum names.
     */
    @Test
    public void shuffleAndRepeatChoicesShowPersistAndSurviveARelaunch() {
        Activity activity = launch();
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        tap(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Order.SHUFFLE, service().getOrder());
        tap(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(activity, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        tap(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Order.SEQUENTIAL, service().getOrder());

        menu(activity, R.id.shuffle_mode_on);
        menu(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals("SHUFFLE", TestHost.app().getSharedPreferences(PREFS, 0).getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", TestHost.app().getSharedPreferences(PREFS, 0).getString("REPEAT_MODE", null));

        // A fresh launch must report the stored modes from the service and show the repeat-one
        // icon on the new activity.
        Activity again = launch();
        assertEquals(Playlist.Order.SHUFFLE, service().getOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        ImageView repeatAgain = again.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeatAgain.getDrawable()).getCreatedFromResId());
    }

    /**
     * Calling the listener with fromUser true stands in for a drag. The service seeks to 3000 ms,
     * and the label and bar follow to 0:03 and 3000.
     */
    @Test
    public void draggingTheSeekBarSeeksAndTheTimeFollows() {
        Activity activity = launch();
        tapRow(activity, 0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        TestHost.pump();
        assertEquals(3000, service().getPosition());
        assertEquals("0:03", text(activity, R.id.time_current));
        assertEquals(3000, seekBar.getProgress());
    }

    /**
     * The last track is played through with repeat off, and the service stops because an automatic
     * advance does not pass the end. With ONE_TRACK the same track restarts near position 0.
     * ALL_TRACKS wraps to Recording 1, and OFF still moves on from the first track to the second.
     */
    @Test
    public void completionFollowsTheRepeatModeAndManualMovesWrapAtTheEnds() {
        Activity activity = launch();
        tapRow(activity, 2);
        idle(5000);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));

        menu(activity, R.id.repeat_mode_single);
        tapRow(activity, 2);
        idle(5000);
        assertEquals("Recording 3", playing(activity));
        assertTrue(service().getPosition() < 1000);
        menu(activity, R.id.repeat_mode_all);
        idle(5000);
        assertEquals("Recording 1", playing(activity));
        menu(activity, R.id.repeat_mode_off);
        idle(5000);
        assertEquals("Recording 2", playing(activity));

        // From Recording 2, prev goes to 1 and then wraps to 3, and next wraps back to 1. Manual
        // moves wrap even with repeat off.
        tap(activity, R.id.prev);
        tap(activity, R.id.prev);
        assertEquals("Recording 3", playing(activity));
        tap(activity, R.id.next);
        assertEquals("Recording 1", playing(activity));
    }

    /**
     * Before anything is prepared, position and duration are both -1. MediaInfo(5000, 1000) gives
     * a 5 s track that takes 1000 ms to prepare. During that time the state is Preparing, the
     * title is already set and the time shows 0:00.
     */
    @Test
    public void positionsAreUnknownUntilPreparedAndAFailedSourceStops() {
        Activity activity = launch();
        assertEquals(-1, service().getPosition());
        assertEquals(-1, service().getDuration());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        tapRow(activity, 0);
        assertEquals(AudioService.State.Preparing, service().getState());
        assertEquals(-1, service().getPosition());
        assertEquals(-1, service().getDuration());
        assertEquals("Recording 1", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        idle(1000);
        assertEquals("Recording 1", playing(activity));

        // With a provider that returns null, the next source cannot play. The service goes
        // straight to Stopped with position -1, shows the failure title and leaves play visible.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapRow(activity, 1);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals(-1, service().getPosition());
        assertEquals("Cannot play Recording 2", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.play));
    }

    /**
     * A pause during preparation does not stop preparation from finishing. The track stays Paused
     * at position 0 until play is tapped.
     */
    @Test
    public void pauseWhilePreparingHoldsTheTrackUntilPlay() {
        Activity activity = launch();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        tapRow(activity, 0);
        tap(activity, R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        idle(1000);
        assertTrue(service().isPrepared());
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals(0, service().getPosition());
        assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));
        tap(activity, R.id.play);
        assertEquals("Recording 1", playing(activity));
    }

    /**
     * Under an hour the format is M:SS with part seconds dropped, so 999 gives 0:00 and 3599999
     * gives 59:59. From 3600000 an hour field appears, and 36123000 is 10 h 2 min 3 s.
     */
    @Test
    public void timeFormatterWritesMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }
}
