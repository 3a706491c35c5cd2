/*
 * Exercises the audio screen's context menu end to end. Each test launches Audio187777 through
 * TestHost, picks menu actions by group and row through select, and checks the dialogs, toasts,
 * shares and broadcasts that follow. Stream tests run a local HTTP server whose status code and
 * page the test changes between calls through volatile fields. Track tags reach the metadata
 * retriever shadow through the asset's file offset, and ringtone checks read the system default
 * URI back through the content resolver.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;

/** Track info, ringtones, share and rotation through the audio screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Prefix of the ringtone service's extra names and broadcast actions; AUDIO_ITEM,
     * RINGTONE_TYPE, ERROR and RINGTONE_SET are appended to it.
     */
    private static final String RINGTONE = "com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.SetRingtoneService.";
    private final Application app = TestHost.app();
    private HttpServer server;
    /**
     * status and page are read on the server's own thread, so volatile makes the test's later
     * changes visible to the next request; the status is 404 until a test sets it.
     */
    private volatile int status = 404;
    private volatile String page = "";

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        Audio187777 activity = start();
        tag("track1.wav");
        // null marks the album and stream-status rows as hidden, since tag sets no album and the
        // track is not a stream.
        assertRows(info(activity, 0), "Tag Title", "Tag Artist", null, "1999", null, "Placeholder tone at 440 Hz.");
    }

    @Test
    public void streamInfoShowsTheStatusPageOrTheItemTitle() throws Exception {
        Audio187777 activity = startWithStream();
        status = 200;
        page = "<html><body>12,1,40,100,9,128,Morning Show</body></html>";
        // Traced from the page: 12 becomes the listeners, 9 the unique count, 40 the peak, 100 the
        // maximum and 128 the bitrate, and the last field is added to the title after a blank
        // line; the 1 in the second field appears nowhere.
        assertRows(info(activity, 0), "Radio\n\nMorning Show", null, null, null,
                "Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps", "Live talk.");
        status = 500;
        // A 500 reply hides the status row and leaves the plain playlist title.
        assertRows(info(activity, 0), "Radio", null, null, null, null, "Live talk.");
        // A stream whose status failed is not asked again.
        status = 200;
        assertRows(info(activity, 0), "Radio", null, null, null, null, "Live talk.");
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheSystemDefaults() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the app op at MODE_DEFAULT, the WRITE_SETTINGS permission grant decides, and it is
        // not granted until the settings screen below returns.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        Audio187777 activity = start();
        ShadowActivity screen = shadowOf(activity);
        // Group 1, row 0 sets the ringtone; the positive button of the dialog it raises leads to
        // the write-settings screen.
        select(activity, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.pump();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Granting before receiveResult acts as the user switching the setting on in that screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Robolectric records a run-time permission request but never answers it, so
        // onRequestPermissionsResult is called by hand below.
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav");
        // Both permissions are now held, so groups 2 and 3 set the notification and alarm sounds
        // from rows 1 and 2 with no further dialog.
        select(activity, 2, 1);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track2.wav");
        select(activity, 3, 2);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track3.wav");
    }

    @Test
    public void shareSendsTheListeningToText() {
        Audio187777 activity = start();
        // Group 4 is share: row 1 gives Recording 2, and the options-menu share item, which takes
        // no row, gives Recording 1.
        select(activity, 4, 1);
        assertShared(activity, "Listening to Recording 2");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertShared(activity, "Listening to Recording 1");
    }

    @Test
    public void rotationBringsTheInfoDialogBackWithItsFields() throws Exception {
        // Builds the launcher activity through a controller, not TestHost.launch, so the test can
        // recreate it; install still has to run first.
        TestHost.install();
        ActivityController<Audio187777> controller = Robolectric.buildActivity(Audio187777.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        TestHost.until(() -> !TestHost.rowTitles(controller.get()).isEmpty());
        tag("track1.wav");
        info(controller.get(), 0);
        // recreate saves state, destroys the activity and creates a new instance, as a rotation
        // does; controller.get then returns the new one.
        controller.recreate();
        TestHost.pump();
        // Robolectric keeps shown dialogs out of the state that Activity.onRestoreInstanceState
        // brings back, so the restore of the managed dialog 2 is done here.
        controller.get().showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The owner shows the dialog belongs to the recreated activity, not the destroyed one.
        assertEquals(controller.get(), dialog.getOwnerActivity());
        assertRows(dialog, "Tag Title", "Tag Artist", null, "1999", null, "Placeholder tone at 440 Hz.");

        // Rotated while the info is fetched: dialog 3 comes back before the manager hands the playlist over.
        controller.get().removeDialog(2);
        TestHost.until(() -> !TestHost.rowTitles(controller.get()).isEmpty());
        // Group 6 is track info; recreating straight after leaves the fetch running while the
        // progress dialog 3 is up.
        select(controller.get(), 6, 0);
        controller.recreate();
        // Dialog 3 is shown by hand for the same reason as dialog 2 above.
        controller.get().showDialog(3);
        // The title view exists only in the info layout, so this waits until the fetch has ended
        // and the info dialog has replaced the progress one.
        TestHost.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertRows(ShadowDialog.getLatestDialog(), "Tag Title", "Tag Artist", null, "1999", null, "Placeholder tone at 440 Hz.");
    }

    @Test
    public void untaggedTrackBadStatusPageAndLiveStreamRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio187777 activity = startWithStream();
        // Row 1, the untagged asset, shows only its playlist title and description.
        assertRows(info(activity, 1), "Untagged", null, null, null, null, "No tags.");
        status = 200;
        // A 200 page without the comma list ends like a failed status: no status row.
        page = "<html><body>Server is down</body></html>";
        assertRows(info(activity, 0), "Radio", null, null, null, null, "Live talk.");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 is the alarm type; on row 0, the live stream, it is refused with a toast.
        select(activity, 3, 0);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneNeedsExternalStorageAndAKnownType() {
        // With storage removed, group 2, the notification type, stops with a toast before any file
        // is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Audio187777 activity = start();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(activity, 2, 0);
        assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(RINGTONE + "AUDIO_ITEM", new AudioItem(AudioItem.Type.ASSET, "track1.wav", "Recording 1", null));
        // 3 is none of RingtoneManager's single types (1 ringtone, 2 notification, 4 alarm), so
        // the service must broadcast ERROR and never RINGTONE_SET.
        intent.putExtra(RINGTONE + "RINGTONE_TYPE", 3);
        // TestHost.pump delivers this intent with onStartCommand, since it is not a registered
        // bind intent.
        app.startService(intent);
        TestHost.until(() -> TestHost.lastBroadcast(RINGTONE + "ERROR") != null);
        assertNull(TestHost.lastBroadcast(RINGTONE + "RINGTONE_SET"));
    }

    private Audio187777 start() {
        Audio187777 activity = (Audio187777) TestHost.launch();
        TestHost.until(() -> !TestHost.rowTitles(activity).isEmpty());
        return activity;
    }

    /** Starts on a saved playlist (where the screen loads it from) of a local stream server and an untagged asset. */
    private Audio187777 startWithStream() throws Exception {
        // Port 0 lets the system pick a free port, which the playlist below reads back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request reads the current status and page, so a test can change the reply between
        // info calls without restarting the server.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("streams", "Streams");
        // The arrays line up by index: row 0 is this server's stream titled Radio, row 1 is
        // track1.wav titled Untagged.
        builder.addTracks(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "track1.wav"},
                new String[]{"Radio", "Untagged"}, new String[]{"Live talk.", "No tags."}, new String[]{"stream", "asset"});
        // Saved before start, so the launch shows these two rows instead of the bundled playlist.
        new Playlist.PlaylistStorage(builder.build()).save(app, "Audio187777_playlist.json");
        return start();
    }

    /** What the retriever reports for a bundled track, found by its offset in the app's assets. */
    private void tag(String asset) throws Exception {
        // The shadow names a file-descriptor source by this string, so keyed on the offset, the
        // app's own openFd of the same asset gives the same DataSource as the one built below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source;
        try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
            // Only the offset string is kept, so closing the descriptor does not lose the source.
            source = DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
        // No album is added, which is why the info dialog hides its album row.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private static void select(Activity activity, int group, int row) {
        // RoboMenuItem takes row as the item id and the group picks the action, so the screen must
        // read the row from the item id.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * "Track info" on a row: the progress dialog, then the info dialog. Android prepares a managed
     * dialog on every showDialog, Robolectric only when it creates it, so an earlier one is dropped.
     */
    private static Dialog info(Activity activity, int row) {
        activity.removeDialog(2);
        select(activity, 6, row);
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog must come first; until then waits for any newer dialog, which is the
        // info one.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        TestHost.until(() -> ShadowDialog.getLatestDialog() != progress);
        return ShadowDialog.getLatestDialog();
    }

    /** The info dialog's title, artist, album, year, stream status and description; null for a hidden row. */
    private static void assertRows(Dialog dialog, String... rows) {
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        String[] shown = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView view = dialog.findViewById(ids[i]);
            // A view that is GONE or INVISIBLE counts as null, so rows must give null for every
            // hidden field.
            shown[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }
        assertArrayEquals(rows, shown);
    }

    /** The type's default opens a media entry in the type's public folder holding the track's bytes. */
    private void assertDefault(int type, String folder, String asset) throws Exception {
        // Waits for a RINGTONE_SET of this type, because an earlier set of another type stays in
        // the broadcast list.
        TestHost.until(() -> {
            Intent set = TestHost.lastBroadcast(RINGTONE + "RINGTONE_SET");
            return set != null && set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0) == type;
        });
        // The default URI must open the copy the service made, byte for byte equal to the asset.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream copy = app.getContentResolver().openInputStream(uri); InputStream track = app.getAssets().open(asset)) {
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // RELATIVE_PATH ends with a slash, so the folder is compared with a slash added.
            assertEquals(folder + "/", row.getString(0));
            assertEquals(asset, row.getString(1));
        }
    }

    private static void assertShared(Activity activity, String text) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so two calls in a row
        // check two separate shares.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
